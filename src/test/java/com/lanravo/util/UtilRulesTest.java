package com.lanravo.util;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.lanravo.TestStatics;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    public static class Rules implements XmlParseHelper.XmlParsable {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onStartTag(String name, Map<String, String> attributes) {
            seen.add(name + attributes);
        }
    }

    @Test
    public void xmlTagsReachTheParsableWithPlainAttributeNames() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<full-backup-content xmlns:android='a'>"
                + "<exclude android:domain='file' path='ota'/></full-backup-content>"));

        Rules rules = new XmlParseHelper().parse(parser, Rules.class);

        assertEquals("[full-backup-content{}, exclude{domain=file, path=ota}]", rules.seen.toString());
    }

    @Test
    public void debugLinesNeedLoggingSwitchedOnButErrorsAlwaysShow() {
        TestStatics.reset();
        LanravoPreferences prefs = LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        ShadowLog.clear();

        ContraUtils.log("T", "d", "hidden");
        ContraUtils.log("T", "e", new RuntimeException("x"), "shown");
        prefs.toggleLoggingStatus();
        ContraUtils.log("T", "d", "now shown");

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            messages.add(item.msg);
        }
        assertEquals("[shown, now shown]", messages.toString());
    }
}
