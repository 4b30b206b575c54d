package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.storage.LanravoPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class GameUtils {
    /** Name of Unity's player activity. */
    private static final String defaultUnityPlayerActivity = "com.unity3d.player.UnityPlayerActivity";

    /**
     * Starts with zero permits, so waitForGame blocks until gameIsReady releases one.
     */
    private static Semaphore sSemaphore = new Semaphore(0);

    /**
     * Starts the game specified by the context.
     *
     * @param activity The system context.
     */
    public static void startGame(Activity activity) {
        LanravoPreferences preferences = LanravoPreferences.instance(activity);
        // Permits left over from an earlier match are cleared so the next wait really waits for
        // this game.
        sSemaphore.drainPermits();

        if (preferences.isUnity()) {
            ContraUtils.log("GameUtils", "i", "startGame, is Unity, finish activity");
            // For Unity the SDK activity is finished before the Unity activity is started, and the
            // match messages are only sent after the launch.
            activity.finish();
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            ContraUtils.log("GameUtils", "d", "startGame, call startMatch to start replay");
            ContraUtils.log("GameUtils", "d", "startGame, startActivity with Intent");

            GameUtils.startUnityActivity(activity);

            Gson gson = new Gson();
            String matchInfo = gson.toJson(Lanravo.getMatchInfo(activity));
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnMatchWillBegin", matchInfo);
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        } else {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(
                    new ComponentName(
                            preferences.getGameActivityPackageName(),
                            modifyPackage(
                                    preferences.getGameActivityPackageName(),
                                    preferences.getGameActivityClassName()
                            )
                    )
            );

            // Package the starting intent
            launchIntent.putExtra("com.lanravo.sdk.START_MATCH", true);
            // The replay is started before startActivity so recording begins with the game.
            launchIntent.putExtra("com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG", true);
            launchIntent.putExtra("com.lanravo.sdk.MATCH_DATA", LanravoContext.getCurrentMatch());
            launchIntent.putExtra(
                    "com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION",
                    preferences.hasLandscapeGamePresentationOrientation()
            );

            // Start the replay for the current match.
            ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());

            activity.startActivity(launchIntent);

            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            activity.finish();

            if (preferences.isCordova()) {
                //Get match json
                Gson g = new Gson();
                String matchInfo = g.toJson(Lanravo.getMatchInfo(activity));

                //Use reflection to call delegate method
                Object delegate = preferences.getCordovaDelegateClass();
                // A null Cordova delegate would throw a NullPointerException here; only reflection
                // failures are caught below.
                Class<?> cls = delegate.getClass();
                Method method;
                try {
                    method = cls.getMethod("onMatchWillBegin", String.class);
                    method.invoke(delegate, matchInfo);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves a class name in this order: empty gives the Unity player activity; an existing
     * fully qualified name is used as is; a name with a leading '.' is appended to the package;
     * otherwise package + "." + name. For example "com.x" and ".Main" give "com.x.Main".
     */
    public static String modifyPackage(String packageName, String className) {
        if (className == null || className.isEmpty()) {
            return defaultUnityPlayerActivity;
        } else if (classExists(className)) {
            return className;
        } else if (className != null
                && className.length() > 0
                && className.charAt(0) == '.') {
            if (classExists(packageName + className)) {
                return packageName + className;
            }
        }
        return className.charAt(0) == '.' ? packageName + className : packageName + "." + className;
    }

    public static String getGameActivityClassName(Context context) {
        LanravoPreferences preferences = LanravoPreferences.instance(context);
        ComponentName componentName;
            // Unity falls back to the activity name reported by UnityUtils when no class name is
            // configured.
            if (preferences.isUnity()) {
                componentName = new ComponentName(
                        preferences.getGameActivityPackageName(),
                        modifyPackage(
                                preferences.getGameActivityPackageName(),
                                (preferences.getGameActivityClassName() == null
                                        || "".equals(preferences.getGameActivityClassName()))
                                        ? UnityUtils.getUnityActivityName(context)
                                        : preferences.getGameActivityClassName()
                        )
                );
            } else {
                componentName = new ComponentName(
                        preferences.getGameActivityPackageName(),
                        modifyPackage(
                                preferences.getGameActivityPackageName(),
                                preferences.getGameActivityClassName()
                        )
                );
            }
        return componentName.getClassName();
    }

    public static void startUnityActivity(Activity activity) {
        LanravoPreferences preferences = LanravoPreferences.instance(activity);
        ComponentName gameActivity = new ComponentName(
                preferences.getGameActivityPackageName(),
                modifyPackage(
                        preferences.getGameActivityPackageName(),
                        (preferences.getGameActivityClassName() == null
                                || "".equals(preferences.getGameActivityClassName()))
                                ? UnityUtils.getUnityActivityName(activity)
                                : preferences.getGameActivityClassName()
                )
        );

        ContraUtils.log("GameUtils", "d", String.format("startGame for Unity, setComponent on intent %s", gameActivity.toString()));
        Intent launchIntent = new Intent();

        // Check whether replay recording is enabled for this match.
        boolean shouldRecord = ReplayUtil.isReplayRecordingEnabled(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        launchIntent.putExtra("com.lanravo.sdk.RECORD_REPLAY", shouldRecord);

        // Package the starting intent and launch the activity
        launchIntent.setComponent(gameActivity);
        launchIntent.putExtra("com.lanravo.sdk.START_MATCH", true);
        launchIntent.putExtra("com.lanravo.sdk.MATCH_DATA", LanravoContext.getCurrentMatch());
        activity.startActivity(launchIntent);

        // The replay is attached to the running Unity activity and started only when recording was
        // requested in the intent extra.
        if (shouldRecord) {
            ReplayUtil.startReplay(UnityUtils.getUnityActivity(), LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        }
    }

    /**
     * Checks during runtime if a class can be found with the given name
     *
     * @param className The fully classified name of the activity
     *
     * @return If the class exists or not
     */
    private static boolean classExists(String className) {
        if (className == null) return false;
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Exits from the game on the given {@link Activity} after a given number
     * of {@code millis} have passed.
     *
     * @param activity The current {@link Activity} to exit from.
     * @param millis   The milliseconds to wait before exiting from the game.
     */
    public static void exitLanravoWithDelay(final Activity activity, int millis) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitLanravo(activity);
            }
        }, millis);
    }

    /**
     * Exits from the game on the given {@link Activity}.
     *
     * @param activity The current {@link Activity} to exit from.
     */
    public static void exitLanravo(Activity activity) {
        ContraUtils.log("GameUtils", "i", "Exiting game in ExitLanravo");
        // This flag is cleared even when activity is null.
        Lanravo.mIsLanravoActivityInForeground = false;

        LanravoPreferences preferences = LanravoPreferences.instance(activity);

        if (activity != null) {
            // With no exit activity configured, Lanravo is relaunched unless exit is allowed;
            // either way the current activity finishes.
            if (preferences.getExitActivityClassName() == null || "".equals(preferences.getExitActivityClassName())) {
                if (!preferences.isExitAllowed()) {
                    Lanravo.launch(activity);
                }
            } else {
                Intent launchIntent = new Intent();
                launchIntent.putExtra("com.lanravo.sdk.EXIT_MATCH", true);
                launchIntent.setComponent(
                        new ComponentName(
                                preferences.getGameActivityPackageName(),
                                modifyPackage(
                                        preferences.getGameActivityPackageName(),
                                        preferences.getExitActivityClassName()
                                )
                        )
                );

                activity.startActivity(launchIntent);
            }
            activity.finish();
        }

        //If unity then call unity delegate methods
        if (preferences.isUnity()) {
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
        }

        //If cordova game, call the delegate method
        if (preferences.isCordova()) {
            //Use reflection to call the delegate method
            Object delegate = preferences.getCordovaDelegateClass();
            Class<?> cls = delegate.getClass();
            Method method;
            try {
                method = cls.getMethod("onLanravoWillExit");
                method.invoke(delegate);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public static void waitForGame() {
        // Blocks the calling thread, ignoring interrupts, until gameIsReady is called; each call
        // consumes one permit.
        sSemaphore.acquireUninterruptibly();
    }

    public static void gameIsReady() {
        sSemaphore.release();
    }
}
