/*
 * Exercises GameUtils.startGame and exitLanravo from a plain activity playing the SDK screen.
 * setUp resets shared statics, builds that activity and sets the current match "m9", which the
 * start tests look for in the launched intent or the delegate's calls. meta() installs manifest
 * meta-data before the preferences are made, choosing the game activity, the exit activity or the
 * exit policy that GameUtils follows. The tests cover a native, a Cordova and a Unity game being
 * opened, and exiting with or without an exit activity.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.lanravo.LanravoControlCenter;
import com.lanravo.TestStatics;
import com.lanravo.activity.UnityGameActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game's activity opened for the match, and the way back out of the SDK. */
@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {
    private Activity sdk;

    @Before
    public void setUp() {
        TestStatics.reset();
        sdk = Robolectric.buildActivity(Activity.class).setup().get();
        // The id m9 is what the game's intent extra and the Cordova delegate's match info are
        // checked for.
        LanravoContext.setCurrentMatch(new Gson().fromJson("{id:'m9'}", Match.class), new Tournament());
    }

    /** The game's manifest meta-data, read when the preferences are first made. */
    private void meta(String... pairs) {
        Bundle metaData = new Bundle();
        // Arguments are read as key, value, key, value: ("lanravo_allow_exit", "false",
        // "lanravo_game_id", "7") gives two entries; an odd count would index past the end at
        // pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            metaData.putString(pairs[i], pairs[i + 1]);
        }
        // The meta-data is written onto Robolectric's package info for this app, where the package
        // manager reads it.
        shadowOf(sdk.getPackageManager()).getInternalMutablePackageInfo(sdk.getPackageName())
                .applicationInfo.metaData = metaData;
        // Must follow the meta-data write; preferences made any earlier would not see it.
        LanravoPreferences.instance(sdk);
    }

    @Test
    public void nativeGameOpensForTheMatch() {
        meta("lanravo_game_activity", GameHostingTest.Game.class.getName());
        GameUtils.startGame(sdk);

        Intent game = shadowOf(sdk).getNextStartedActivity();
        assertEquals(GameHostingTest.Game.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("com.lanravo.sdk.START_MATCH", false));
        assertTrue(game.getBooleanExtra("com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG", false));
        assertEquals("m9", ((Match) game.getSerializableExtra("com.lanravo.sdk.MATCH_DATA")).getId());
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(game.getBooleanExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", true));
        // Starting the game must also finish the SDK activity.
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void cordovaDelegateHearsOfTheMatchAndOfTheExit() {
        meta("lanravo_game_activity", GameHostingTest.CordovaGame.class.getName());
        CordovaDelegate delegate = new CordovaDelegate();
        LanravoPreferences.setCordovaDelegate(delegate);

        GameUtils.startGame(sdk);
        assertEquals(GameHostingTest.CordovaGame.class.getName(),
                shadowOf(sdk).getNextStartedActivity().getComponent().getClassName());
        GameUtils.exitLanravo(sdk);

        // Exactly two delegate calls, in order: the match start, then the exit.
        assertEquals(2, delegate.calls.size());
        // The match info is matched as text holding "m9" in quotes, as JSON of the match would;
        // the first call is the failure message.
        assertTrue(delegate.calls.get(0), delegate.calls.get(0).matches("match \\{.*\"m9\".*"));
        assertEquals("exit", delegate.calls.get(1));
    }

    @Test
    public void unityGameGetsTheMatchMessages() {
        meta("lanravo_game_activity", UnityGameActivity.class.getName());
        LanravoPreferences.setCrossplatformGameId("7");
        // UnityPlayer's sent messages build up across tests, so this count marks where this test's
        // messages begin.
        int sent = UnityPlayer.getSentMessages().size();

        GameUtils.startGame(sdk);
        Intent game = shadowOf(sdk).getNextStartedActivity();
        GameUtils.exitLanravo(sdk);

        assertEquals(UnityGameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("com.lanravo.sdk.START_MATCH", false));
        // Default true again: the extra must be present and false, as no replay setting is stored
        // in this test.
        assertFalse(game.getBooleanExtra("com.lanravo.sdk.RECORD_REPLAY", true));
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.getSentMessages().subList(sent, UnityPlayer.getSentMessages().size())) {
            assertEquals("LanravoDelegate", message[0]);
            methods.add(message[1]);
        }
        // Both start messages must come before both exit messages, each sent to the
        // LanravoDelegate object.
        assertEquals("[OnMatchWillBegin, LanravoMatchStarted, OnLanravoWillExit, LanravoExited]", methods.toString());
    }

    @Test
    public void exitOpensTheExitActivity() {
        meta("lanravo_exit_activity", GameHostingTest.Game.class.getName());
        GameUtils.exitLanravo(sdk);

        Intent exit = shadowOf(sdk).getNextStartedActivity();
        assertEquals(GameHostingTest.Game.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("com.lanravo.sdk.EXIT_MATCH", false));
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void exitWithoutAnExitActivityRelaunchesWhenLeavingIsNotAllowed() {
        // No exit activity is named and leaving is not allowed, so exit is expected to bring up
        // the control center while finishing the SDK activity.
        meta("lanravo_allow_exit", "false", "lanravo_game_id", "7");
        GameUtils.exitLanravo(sdk);

        assertNotNull(LanravoControlCenter.get());
        assertTrue(sdk.isFinishing());
    }

    /** A Cordova game's delegate, called through reflection. */
    public static class CordovaDelegate {
        /**
         * Tags each callback in call order so the test can check order and content.
         */
        final List<String> calls = new ArrayList<>();

        public void onMatchWillBegin(String matchInfo) {
            // The match info is kept after a "match " prefix, which the test's pattern expects.
            calls.add("match " + matchInfo);
        }

        public void onLanravoWillExit() {
            calls.add("exit");
        }
    }
}
