/*
 * Queues push messages and shows them one at a time as in-app notifications through one Handler,
 * with all state kept in static fields that every caller shares. Messages enter through
 * onPushAvailable or handleStoredNotifications, and handlePushNotifications posts a show runnable.
 * That runnable takes the head of the queue, displays it unless it is filtered out, and
 * reschedules itself after DISPLAY_INTERVAL while messages remain. The current chat room and a
 * one-shot pending deep link are also held here.
 */
package com.lanravo.activity.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.storage.LanravoPreferences;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

class PushNotificationHelper {
    private static final String TAG = "PUSH_NOTIFICATION_HELPER";

    @NonNull
    @VisibleForTesting static Queue<PushMessage> mPushMessages = new LinkedList<>();
    @VisibleForTesting static Handler mNotificationsHandler = new Handler();
    @VisibleForTesting static InAppNotification mShowingNotification = null;
    @VisibleForTesting static String mChatRoom = "";

    private static final String ROOM_NAME = "roomName";
    private static final String PLAYER_LEVEL = "PLAYER_LEVEL";

    private static PushMessage mPushPendingDeepLink;

    @VisibleForTesting
    static Runnable mShowNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPushMessages.isEmpty()) {
                return;
            }

            // The message is removed even when showPushNotification filters it out, so a skipped
            // message still uses one DISPLAY_INTERVAL slot before the next one is shown.
            showPushNotification(mPushMessages.remove());
            handlePushNotifications(InAppNotification.DISPLAY_INTERVAL);
        }
    };

    @VisibleForTesting
    static Runnable mClearNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            mShowingNotification = null;
        }
    };

    private PushNotificationHelper() {
    }

    static void handleStoredNotifications() {
        PushMessage[] pendingNotifications = LanravoPreferences.instance().getPushMessages();
        Collections.addAll(mPushMessages, pendingNotifications);
        handlePushNotifications(0);
    }

    /**
     * Each runnable is removed before it is posted, so at most one copy of each is pending and a
     * later call replaces the earlier timing. The clear is timed from this call, not from the
     * show: with delay 0 the notification appears at once and is forgotten after DISPLAY_LENGTH.
     * An empty queue leaves pending runnables untouched.
     */
    static void handlePushNotifications(int delay) {
        if (mPushMessages.isEmpty()) {
            return;
        }

        mNotificationsHandler.removeCallbacks(mShowNotificationRunnable);
        mNotificationsHandler.postDelayed(mShowNotificationRunnable, delay);

        mNotificationsHandler.removeCallbacks(mClearNotificationRunnable);
        mNotificationsHandler.postDelayed(mClearNotificationRunnable,
                InAppNotification.DISPLAY_LENGTH);
    }

    private static void showPushNotification(PushMessage pushMessage) {
        if (pushMessage.action.equals(PLAYER_LEVEL) || isDeepLinkForCurrentChatRoom(pushMessage)) {
            return;
        }

        if (mShowingNotification != null) {
            mShowingNotification.dismissEarly();
        }

        InAppNotification inAppNotification = new InAppNotification();
        inAppNotification.setArguments(new Bundle());
        inAppNotification.getArguments().putParcelable("push_message",
                pushMessage);

        mShowingNotification = inAppNotification;
        HomeActivityControllerImpl.showInAppNotification(inAppNotification);
    }

    @VisibleForTesting
    static boolean isDeepLinkForCurrentChatRoom(PushMessage pushMessage) {
        return mChatRoom != null
                && !mChatRoom.equals("")
                && mChatRoom.equals(getChatRoom(pushMessage));
    }

    static String getChatRoom(PushMessage pushMessage) {
        if (pushMessage == null || pushMessage.deepLinkUrl == null) {
            return null;
        }

        String[] query = pushMessage.deepLinkUrl.split("\\?");
        String[] params = query[query.length - 1].split("&");

        for (String param : params) {
            if (param.startsWith(ROOM_NAME)) {
                // Returns the part between the first and second "=", e.g. "roomName=x" gives "x"
                // and "roomName=" gives ""; a param with no "=" throws
                // ArrayIndexOutOfBoundsException.
                return param.split("=", -1)[1];
            }
        }

        return null;
    }

    static void setChatRoom(String chatRoom) {
        mChatRoom = chatRoom;
    }

    static void setPushPendingDeepLink(PushMessage pushMessage) {
        mPushPendingDeepLink = pushMessage;
    }

    /**
     * Hands the pending deep link over once; a second call returns null until
     * setPushPendingDeepLink runs again.
     */
    static PushMessage retrievePushPendingDeepLink() {
        PushMessage pushMessage = mPushPendingDeepLink;
        mPushPendingDeepLink = null;
        return pushMessage;
    }

    static boolean isChatNotification(PushMessage pushMessage) {
        return "chat".equalsIgnoreCase(pushMessage.navigation);
    }

    static void onPushAvailable(PushMessage pushMessage) {
        mPushMessages.add(pushMessage);
        // Schedules only when the queue was empty before this add, because otherwise the pending
        // show chain picks the message up. Waits DISPLAY_INTERVAL if a notification is still on
        // screen, and shows at once if none is.
        if (mPushMessages.size() == 1) {
            PushNotificationHelper.handlePushNotifications(mShowingNotification == null
                    ? 0
                    : InAppNotification.DISPLAY_INTERVAL);
        }
    }

    static void clearPushNotifications() {
        mPushMessages.clear();
    }
}
