package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.InputEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the engine's view, shipped only inside a Unity export's
 * unity-classes.jar; on no registry). The engine is native and cannot run on the JVM, so this is
 * the engine's Java face without a game: a FrameLayout holding the SurfaceView the game would
 * render into, taking input until it is destroyed, and keeping the messages sent to game objects.
 * A test observes {@link #getSentMessages()} ({gameObject, method, message} in order).
 */
public class UnityPlayer extends FrameLayout {
    /** The activity hosting the engine, set when the player is made. */
    public static Activity currentActivity;

    private static final List<String[]> sSentMessages = new ArrayList<>();

    private boolean mDestroyed;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addView(new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Queues a message for the method of a game object, as the engine does. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only recorded here, never delivered; in Unity the message reaches the named method of
        // the game object.
        synchronized (sSentMessages) {
            sSentMessages.add(new String[] {gameObject, methodName, message});
        }
    }

    /** The messages sent so far, each {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (sSentMessages) {
            return new ArrayList<>(sSentMessages);
        }
    }

    /** Stops the engine; it takes no more input. */
    public void destroy() {
        mDestroyed = true;
    }

    /** Hands an input event to the game, which takes it until the engine is destroyed. */
    public boolean injectEvent(InputEvent event) {
        return !mDestroyed;
    }
}
