/*
 * Prepares the SDK for a test and waits for asynchronous results. setUp resets static singletons,
 * fixes the device id, gives the package a small APK file, stores the server URL and game id, then
 * calls initDagger after that state is set. await polls a condition while draining the main
 * looper, so callbacks posted there run during the wait. Result stores a callback's outcome so get
 * can block on it through await and turn a failure into an AssertionError.
 */
package com.lanravo.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.TestStatics;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.stub.server.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Points the SDK at the game-server stand-in and waits for Retrofit callbacks (main looper). */
public final class ApiTestSupport {
    /** Resolves to loopback through the test hosts file (surefire argLine). */
    public static final String HOST = "api.gameserver.example";

    private ApiTestSupport() {
    }

    /** Fresh statics, game id 7, a device id, an APK to fingerprint, the server URL set. */
    public static void setUp(Activity activity, String serverUrl) throws Exception {
        TestStatics.reset();
        // AccountAuthController's cached instance is cleared by reflection so no instance from an
        // earlier test remains.
        Field accounts = AccountAuthController.class.getDeclaredField("sInstance");
        accounts.setAccessible(true);
        accounts.set(null, null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The APK is a temporary zip with a single one-byte classes.dex entry, set as the
        // package's publicSourceDir and deleted when the JVM exits.
        File apk = File.createTempFile("game", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
        }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.publicSourceDir = apk.getPath();
        LanravoPreferences.instance(activity).setServerUrl(serverUrl);
        LanravoPreferences.setCrossplatformGameId("7");
        LanravoApplicationDelegate.initDagger(activity);
    }

    /** http://api.gameserver.example:PORT for the server's port. */
    public static String serverUrl(GameServer server) {
        return "http://" + HOST + server.url().substring(server.url().lastIndexOf(':'));
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // The 15-second deadline is checked only between polls; each poll drains the main looper
        // and sleeps 10 ms so other threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A callback that keeps its result or its error. */
    public static class Result<T> extends LanravoCallback<T> {
        /**
         * An empty reference means no callback yet; await polls it from the test thread.
         */
        public final AtomicReference<Object> value = new AtomicReference<>();

        public Result() {
            super(null);
        }

        @Override
        public void success(T data) {
            // A null success is stored as the string "success" so the reference still leaves its
            // empty state; get turns a String value back into null.
            value.set(data == null ? "success" : data);
        }

        @Override
        public void failure(retrofit.SkillzError error) {
            value.set(error);
        }

        @SuppressWarnings("unchecked")
        public T get() throws InterruptedException {
            await(() -> value.get() != null);
            // A stored error that is a Throwable is rethrown wrapped in an AssertionError, failing
            // the test with it as the cause.
            if (value.get() instanceof Throwable) {
                throw new AssertionError((Throwable) value.get());
            }
            return value.get() instanceof String ? null : (T) value.get();
        }
    }
}
