package com.lanravo.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.lanravo.util.XmlParseHelper;

import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class FullBackupContentTest {
    @Test
    public void rulesMatchOnDomainAndPath() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<full-backup-content>"
                + "<include domain=\"sharedpref\" path=\"ota\"/>"
                + "<exclude domain=\"file\" path=\"ota\"/>"
                + "</full-backup-content>"));

        FullBackupContent content = new XmlParseHelper().parse(parser, FullBackupContent.class);

        assertTrue(content.getExcludes().contains("file", "ota"));
        assertFalse(content.getIncludes().contains("file", "ota"));
        assertFalse(content.getExcludes().contains("database", "ota"));
    }
}
