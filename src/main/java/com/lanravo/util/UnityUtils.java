package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Helpers for games built with Unity: messages to the game's objects and the game's activity.
 */
public final class UnityUtils {
    private static final String TAG = "UnityUtils";
    /** The activity a Unity export starts when its manifest names no other. */
    private static final String UNITY_PLAYER_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    private UnityUtils() {
    }

    /** Calls a method of a game object in the Unity game (UnitySendMessage). */
    public static void sendUnityMessage(Activity activity, String gameObject, String method, String message) {
        // Only the object and method are logged, not the message.
        ContraUtils.log(TAG, "d", "UnitySendMessage " + gameObject + "." + method);
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    /** The Unity game's launcher activity, or Unity's player activity when it has none. */
    public static String getUnityActivityName(Context context) {
        // Null when the package declares no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            // The launcher entry may name any activity class, not only Unity's own.
            return launch.getComponent().getClassName();
        }
        return UNITY_PLAYER_ACTIVITY;
    }

    /** The activity running the Unity player, null when none has been made. */
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }
}
