package com.lanravo.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Reads an XML document (e.g. an app XML resource) into an {@link XmlParsable} object.
 */
public class XmlParseHelper {

    /**
     * A type that builds itself from the start tags of an XML document.
     */
    public interface XmlParsable {
        /** Called by parse() for each start tag, in document order, with its attributes by plain name. */
        void onStartTag(String name, Map<String, String> attributes);
    }

    @Inject
    public XmlParseHelper() {
    }

    /**
     * Creates a {@code cls} with its no-arg constructor and hands it every start tag of the
     * parser's document, with attribute names stripped of their namespace prefix.
     */
    public <T extends XmlParsable> T parse(XmlPullParser parser, Class<T> cls)
            throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        // The class needs an accessible no-arg constructor; otherwise InstantiationException or
        // IllegalAccessException is thrown.
        T result = cls.newInstance();
        // Starts from the parser's current event, so a parser already partway through yields only
        // the remaining tags.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                Map<String, String> attributes = new LinkedHashMap<>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = parser.getAttributeName(i);
                    // Two attributes with the same name under different prefixes share one key,
                    // and the later one wins.
                    int colon = name.indexOf(':');
                    // For example, "android:layout_width" becomes "layout_width".
                    attributes.put(colon >= 0 ? name.substring(colon + 1) : name, parser.getAttributeValue(i));
                }
                // End tags and text are not reported, so nesting is not conveyed.
                result.onStartTag(parser.getName(), attributes);
            }
            event = parser.next();
        }
        return result;
    }
}
