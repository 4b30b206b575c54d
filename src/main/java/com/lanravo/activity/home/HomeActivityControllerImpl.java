/*
 * Singleton controller that `HomeActivity` delegates to. It keeps the current activity in
 * `HomeActivityHelper`, which its other methods read back and treat as possibly null. It enables
 * system UI hiding for some device models in portrait. It routes push deep links: it defers them
 * while the home screen is not mounted, or for chat pushes while the chat client is disconnected.
 * Deferred links are replayed through `handlePendingPushMessageDeepLink`. React, OTA, PayPal and
 * billing calls are forwarded to the injected `LanravoReactNativeController`.
 */
package com.lanravo.activity.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.facebook.react.ReactInstanceManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.react.LanravoReactNativeController;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class HomeActivityControllerImpl implements HomeActivity.Controller {
    /**
     * Target of the forwarding methods and of the system UI helpers.
     */
    @NonNull
    @Inject
    LanravoReactNativeController mReactController;

    @Inject
    HomeActivityControllerImpl(){}

    /**
     * Starts false and changes only through `onChatClientConnectionChanged`. Until that reports
     * true, every chat push is stored as pending.
     */
    @VisibleForTesting
    boolean mIsChatClientConnected;

    @Override
    public void setActivity(HomeActivity activity){
       // The activity is held statically by the helper. The getters used below may return null
       // once it is cleared or never set.
       HomeActivityHelper.setActivity(activity);
    }

    /**
     * Check the model, landscape orientation, and current activity
     * Set the system ui visibility listener
     * Hide the system navigation initially
     */
    @Override
    public void setupSystemUiVisibility(String model) {

        HomeActivity activity = HomeActivityHelper.getActivity();

        // Recheck for whether activity is in landscape mode and that activity is not null
        if (isEnabled(model) && activity != null) {
            // The listener is installed first, then navigation is hidden once through
            // `setInitialUiVisibility`, which repeats the enabled and activity checks.
            SystemUiVisibilityHelper.setupSystemUiVisibilityListener(activity, mReactController);
            setInitialUiVisibility(model);
        }
    }

    /**
     * Check the activity, model and orientation
     * Hide the system navigation initially
     */
    @Override
    public void setInitialUiVisibility(String model) {

        HomeActivity activity = HomeActivityHelper.getActivity();

        if(isEnabled(model) && activity != null) {
            SystemUiVisibilityHelper.setInitialUiVisibility(activity, mReactController);
        }

    }

    @VisibleForTesting
    boolean isEnabled(String model) {

        // Enabled only for matching models that are not in landscape
        return (model.contains("SM-G95") && !isLandscape());
    }

    /**
     * Returns true if the orientation is landscape
     */
    @VisibleForTesting
    boolean isLandscape() {

        HomeActivity activity = HomeActivityHelper.getActivity();

        // With no activity this returns false, so `isEnabled` then depends on the model alone.
        if(activity == null) {
            return false;
        }

        // Landscape is reported if either the current resource configuration or the device
        // utilities say so.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || LanravoApplicationDelegate.getDeviceUtils().isLandscapeOrientation();
    }

    @Override
    public void handleStoredNotifications() {
        PushNotificationHelper.handleStoredNotifications();
    }

    @Override
    public void handlePushNotifications() {
        PushNotificationHelper.handlePushNotifications(0);
    }

    @Override
    public void handlePushMessageDeepLink(PushMessage pushMessage) {

        HomeActivity activity = HomeActivityHelper.getActivity();

        // Checking if activity is a valid instance. If not then return
        if (activity == null) {
            return;
        }

        // The indicator is turned on before deciding. When the push is deferred it stays on.
        activity.toggleLoadingIndicator(true);

        if (!activity.isHomeScreenMounted() ||
                // if it's a chat, check whether we are connected to the chat server
                (!mIsChatClientConnected && PushNotificationHelper.isChatNotification(pushMessage))) {
            // Stored and replayed later by `handlePendingPushMessageDeepLink`, which runs the same
            // checks again.
            PushNotificationHelper.setPushPendingDeepLink(pushMessage);
        } else {
            activity.navigatePushMessage(pushMessage);
            if (!PushNotificationHelper.isChatNotification(pushMessage)) { // if push is not a chat stop the indicator
                // Only non-chat pushes turn the indicator off here, 100 ms after navigating. `new
                // Handler()` binds to the calling thread's looper.
                new Handler().postDelayed(() -> activity.toggleLoadingIndicator(false), 100);
            }
        }
    }

    @Override
    public void handlePendingPushMessageDeepLink() {
        // A pending link goes back through `handlePushMessageDeepLink`, so it is stored again if
        // the conditions still fail.
        PushMessage pushMessage = PushNotificationHelper.retrievePushPendingDeepLink();
        if (pushMessage == null) {
            return;
        }
        handlePushMessageDeepLink(pushMessage);
    }

    @Override
    public void onPushAvailable(PushMessage pushMessage) {
        PushNotificationHelper.onPushAvailable(pushMessage);
    }

    @Override
    public void onChatClientConnectionChanged(boolean isConnected) {
        mIsChatClientConnected = isConnected;
    }

    @Override
    public void clearPushNotifications() {
        PushNotificationHelper.clearPushNotifications();
    }

    /**
     * Does nothing when no activity is set.
     */
    static void showInAppNotification(InAppNotification inAppNotification) {
        if (HomeActivityHelper.getActivity() == null) {
            return;
        }
        HomeActivityHelper.getActivity().showInAppNotification(inAppNotification);
    }

    @Override public String getChatRoom(PushMessage pushMessage) {
        return PushNotificationHelper.getChatRoom(pushMessage);
    }

    static void setChatRoom(String channelUrl) {
        PushNotificationHelper.setChatRoom(channelUrl);
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mReactController.getReactInstanceManager();
    }

    @Override
    public void setupReactRootView(@Nullable Bundle bundle) {
        mReactController.setupReactRootView(bundle);
    }

    @Override
    public boolean useDeveloperSupport() {
        return mReactController.useDeveloperSupport();
    }

    @Override
    public void updateOTAPackage(boolean runReactApp) {

        // Checking if activity is gone or finishing
        if (HomeActivityHelper.getActivity() == null || HomeActivityHelper.getActivity().isFinishing()) {
            return;
        }

        mReactController.updateOTAPackage(runReactApp);
    }

    @Override
    public void updatePayPalContext() {
        mReactController.updatePayPalContext();
    }

    @Override
    public void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
        mReactController.handlePayPalActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
        mReactController.onBillingPackageActivityResult(requestCode, resultCode, data);
    }
}
