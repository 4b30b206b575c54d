package com.lanravo;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.GameUtils;

import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Semaphore;

/** Drops the process-wide singletons between tests (Robolectric makes a new application each test). */
public final class TestStatics {

    private TestStatics() {
    }

    /**
     * Call first in a test, before anything touches these singletons.
     */
    public static void reset() {
        clear(LanravoPreferences.class, "sInstance");
        clear(LanravoPreferences.class, "sCordovaDelegate");
        clear(LanravoUserPreferences.class, "sInstance");
        clear(LanravoApplicationDelegate.class, "sComponent");
        clear(LanravoApplicationDelegate.class, "sContext");
        clear(LanravoDBHelper.class, "sInstance");
        LanravoContext.clearCurrentMatch();
        clear(ReactStyleManagerModule.class, "sTheme");
        // The live home, queued push banners, push subscribers, the control center
        try {
            set(Class.forName("com.lanravo.activity.home.HomeActivityHelper"), "sActivity", new WeakReference<>(null));
            Class<?> push = Class.forName("com.lanravo.activity.home.PushNotificationHelper");
            ((Collection<?>) get(push, "mPushMessages")).clear();
            set(push, "mNotificationsHandler", new Handler(Looper.getMainLooper()));
            set(push, "mShowingNotification", null);
            set(push, "mChatRoom", "");
            set(push, "mPushPendingDeepLink", null);
        } catch (ClassNotFoundException e) {
            // A renamed or removed class makes the reset fail loudly rather than leave state
            // behind.
            throw new AssertionError(e);
        }
        ((Map<?, ?>) get(Bus.class, "handlersByType", PushRoutingService.PUSH_MESSAGE_BUS)).clear();
        clear(LanravoControlCenter.class, "mControlCenter");
        clear(Lanravo.class, "mMatchInfo");
        clear(Lanravo.class, "heartbeatPreferences");
        // The app in front again, with no activity of earlier tests counted as started
        set(com.lanravo.util.ApplicationBackgroundMonitor.class, "sActivityStopped", false);
        ((Collection<?>) get(com.lanravo.util.ApplicationBackgroundMonitor.class, "sStarted")).clear();
        // LoginUtil keeps the activity it was last given
        clear(com.lanravo.util.LoginUtil.class, "mInstance");
        // The audio engine (and its player) and the music a game set in an earlier test
        for (String name : new String[]{"instance", "prefs", "audioEngine", "newMusicFileName"}) {
            clear(com.lanravo.util.music.LanravoAudioController.class, name);
        }
        // Permits of games made ready in earlier tests
        ((Semaphore) get(GameUtils.class, "sSemaphore")).drainPermits();
        // Receivers of earlier tests' game activities (a replay's stop goes to every one of them)
        clear(LocalBroadcastManager.class, "mInstance");
    }

    /**
     * A null target reads a static field.
     */
    private static Object get(Class<?> cls, String name) {
        return get(cls, name, null);
    }

    private static Object get(Class<?> cls, String name, Object target) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // A field renamed in the app turns into a test failure here.
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields only: an instance field throws NullPointerException here, and a static
            // final one IllegalAccessException, even after setAccessible.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> cls, String name) {
        set(cls, name, null);
    }
}
