/*
 * Checks LanravoPreferences on the Robolectric application, with TestStatics.reset before each
 * test. The tests cover how the game and payment URLs are chosen, what survives clearPrefs, and
 * the push message queue.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.lanravo.TestStatics;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.PushMessage;
import com.lanravo.util.GameSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanravoPreferencesTest {

    private LanravoPreferences prefs;
    private Context context;

    @Before
    public void setUp() {
        TestStatics.reset();
        context = RuntimeEnvironment.getApplication();
        // The context is kept so the user preferences in the tests are taken from the same
        // application as prefs.
        prefs = LanravoPreferences.instance(context);
    }

    private static SettingCell[] cells(String json) {
        return new Gson().fromJson(json, SettingCell[].class);
    }

    /**
     * The default is SANDBOX_URL, and the PRODUCTION environment switches to PRODUCTION_URL. An
     * explicit server URL overrides both the game and payment URLs. clearPrefs removes the user
     * and user id but keeps that URL and the environment. Setting the URL back to null therefore
     * returns PRODUCTION_URL, not SANDBOX_URL.
     */
    @Test
    public void serverUrlSettingDrivesGameAndPaymentUrlsAndOutlivesClear() {
        assertEquals(LanravoPreferences.SANDBOX_URL, prefs.getLanravoGameUrl());
        LanravoPreferences.setCrossplatformGameEnvironment("PRODUCTION");
        assertEquals(LanravoPreferences.PRODUCTION_URL, prefs.getLanravoGameUrl());

        prefs.setServerUrl("http://127.0.0.1:4567");
        LanravoUserPreferences.instance(context).updateUser(new Gson().fromJson("{id:'7',username:'ann'}", User.class));
        assertEquals("7", prefs.getCurrentUserId());

        prefs.clearPrefs();

        assertNull(LanravoUserPreferences.instance(context).getUser());
        assertNull(prefs.getCurrentUserId());
        assertEquals("http://127.0.0.1:4567", prefs.getLanravoGameUrl());
        assertEquals("http://127.0.0.1:4567", prefs.getLanravoPaymentUrl());
        prefs.setServerUrl(null);
        assertEquals(LanravoPreferences.PRODUCTION_URL, prefs.getLanravoGameUrl());
    }

    @Test
    public void pushMessagesAreHandedOverOnceInArrivalOrder() {
        // getPushMessages returns the saved messages in the order saved and empties the store, so
        // a second call gives length 0.
        prefs.savePushMessage(new PushMessage("first"));
        prefs.savePushMessage(new PushMessage("second"));

        PushMessage[] messages = prefs.getPushMessages();

        assertArrayEquals(new String[]{"first", "second"}, new String[]{messages[0].action, messages[1].action});
        assertEquals(0, prefs.getPushMessages().length);
    }

}
