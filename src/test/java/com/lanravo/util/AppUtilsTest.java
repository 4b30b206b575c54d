package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.google.gson.Gson;
import com.lanravo.TestStatics;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void aBadGameIdIsOneErrorLineAndAnotherServerDropsTheStoredAccount() {
        TestStatics.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameId("seven");
        ArrayList<String> errors = AppUtils.checkVariables(activity);
        assertEquals(1, errors.size());
        assertEquals(-1, errors.get(0).indexOf(','));

        prefs.setServerUrl("http://a.example");
        prefs.setLastKnownServerUrl(prefs.getServerUrl());
        prefs.setLastKnownGameId(prefs.getGameId());
        prefs.updateGrant(new OAuthApi.Grant(), 1L);
        LanravoUserPreferences.instance(activity).updateUser(new Gson().fromJson("{id:'7'}", User.class));
        AppUtils.checkEnvironment(activity);
        assertNotNull(prefs.getGrant());

        prefs.setServerUrl("http://b.example");
        AppUtils.checkEnvironment(activity);
        assertNull(prefs.getGrant());
        assertNull(LanravoUserPreferences.instance(activity).getUser());
    }
}
