package com.lanravo.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import org.json.JSONException;
import org.json.JSONObject;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import dagger.Lazy;

/**
 * The React controller of the SDK process. The over-the-air package is made on first use (it
 * tracks through analytics, which needs the server settings), so the controller itself can be
 * injected before the settings are fetched.
 */
public class LanravoReactNativeControllerImpl implements LanravoReactNativeController {

    /** Where the JS bundle or the theme in use came from. */
    public enum Source {
        /**
         * The OTA package reports these; this class only logs them and passes them on.
         */
        ASSETS, NONE, OTA, RAW, LOCAL
    }

    private static final String TAG = "LANRAVO_REACT_CONTROLLER";
    /** The app key the JS bundle registers its root component under. */
    public static final String REACT_APP_NAME = "Lanravo";
    /** The launch data's key for the version of the running JS bundle. */
    static final String LAUNCH_DATA_OTA_VERSION = "otaVersion";

    /**
     * Lazy, so the OTA package is created on the first get(), after the settings it tracks through
     * exist.
     */
    @Inject
    Lazy<LanravoOTAPackage> mOtaPackage;

    @Inject
    Context mContext;

    /**
     * A Provider read on each call, so the current activity is used and not the one present at
     * injection.
     */
    @Inject
    @Named("Current")
    Provider<Activity> mActivity;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * Created once, by getReactInstanceManager, and never reset in this class.
     */
    private ReactInstanceManager mReactInstanceManager;
    /**
     * The root view last set up; the next setupReactRootView unmounts and replaces it.
     */
    private ReactRootView mReactRootView;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, LanravoReactNativeController controller) {
        // Builds the React subcomponent from the app component and fills this object's @Inject
        // fields.
        component.reactControllerBuilder().build().inject(this);
    }

    @Override
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            LanravoOTAPackage otaPackage = mOtaPackage.get();
            String jsBundle = otaPackage.getJsBundlePath();
            // The built-in bundle ships inside the signed app; a downloaded one is checked again
            // here and refused (deleted, the screen closed) when its signature fails.
            if (!jsBundle.startsWith(LanravoOTAPackage.ASSETS_SCHEME)) {
                otaPackage.handleJsBundleFileAuthentication();
            }
            // Set before the instance is built, so ReactStyleManagerModule's constants match the
            // theme chosen alongside this bundle.
            ReactStyleManagerModule.setTheme(otaPackage.getThemeJsonString());
            mReactInstanceManager = ReactInstanceManager.builder()
                    .setApplication((Application) mContext.getApplicationContext())
                    .setJSBundleFile(jsBundle)
                    .addPackage(new LanravoReactPackage())
                    .build();
            ContraUtils.log(TAG, "d", "React instance: bundle " + getJsBundleSource() + ", theme " + getThemeSource());
        }
        return mReactInstanceManager;
    }

    @Override
    public void setupReactRootView(@Nullable Bundle initialProperties) {
        Activity activity = mActivity.get();
        if (activity == null) {
            ContraUtils.log(TAG, "w", "No activity to host the React root view");
            return;
        }
        // Unmount and detach the old view first, so only one root view runs the app and the old
        // container no longer holds it.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            if (mReactRootView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mReactRootView.getParent()).removeView(mReactRootView);
            }
        }
        mReactRootView = new ReactRootView(activity);
        ViewGroup container = activity.findViewById(R.id.contents_container);
        // Without the container the app still starts, in a view that is attached nowhere and so
        // not shown.
        if (container != null) {
            container.addView(mReactRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            ContraUtils.log(TAG, "w", "Activity has no contents_container for the React root view");
        }
        // The first call here may create the instance manager, and with it pick the bundle and
        // theme.
        mReactRootView.startReactApplication(getReactInstanceManager(), REACT_APP_NAME, initialProperties);
    }

    @Override
    public boolean useDeveloperSupport() {
        return mLanravoPreferences.useLocalPackager();
    }

    @Override
    public void updateOTAPackage(boolean force) {
        mOtaPackage.get().update(force);
    }

    // No PayPal or billing SDK is part of this build (neither is served nor stood in for), so no
    // React package of theirs is registered and their context and results have nowhere to go.
    @Override
    public void updatePayPalContext() {
        ContraUtils.log(TAG, "d", "No PayPal package registered: context not updated");
    }

    @Override
    public void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
        ContraUtils.log(TAG, "d", "No PayPal package registered: result " + requestCode + "/" + resultCode + " dropped");
    }

    @Override
    public void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
        ContraUtils.log(TAG, "d", "No billing package registered: result " + requestCode + "/" + resultCode + " dropped");
    }

    @Override
    public void emit(String eventName, Object data) {
        // Does not create the instance, so events sent before getReactInstanceManager has run are
        // dropped.
        ReactContext context = mReactInstanceManager == null ? null : mReactInstanceManager.getCurrentReactContext();
        // A context that exists but has no active Catalyst instance cannot take JS calls, so the
        // event is dropped then too.
        if (context == null || !context.hasActiveCatalystInstance()) {
            ContraUtils.log(TAG, "d", "No active React context: event " + eventName + " dropped");
            return;
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }

    @Override
    public void releaseStaleAssets() {
        mOtaPackage.get().releaseStaleAssets();
    }

    @Override
    public String getOTAVersion() {
        return mOtaPackage.get().getOTAVersion();
    }

    @NonNull
    @Override
    public Source getJsBundleSource() {
        return mOtaPackage.get().getJsBundleSource();
    }

    @NonNull
    @Override
    public Source getThemeSource() {
        return mOtaPackage.get().getThemeSource();
    }

    @NonNull
    @Override
    public String getThemeJsonString() {
        return mOtaPackage.get().getThemeJsonString();
    }

    @Override
    public void onLaunchDataUpdated(String launchDataJson) {
        try {
            JSONObject launchData = new JSONObject(launchDataJson);
            // Launch data without otaVersion, or JSON that cannot be parsed, leaves the OTA
            // version unchanged.
            if (launchData.has(LAUNCH_DATA_OTA_VERSION)) {
                mOtaPackage.get().onLaunchDataUpdated(launchData.getString(LAUNCH_DATA_OTA_VERSION));
            }
        } catch (JSONException e) {
            ContraUtils.log(TAG, "w", "Unreadable launch data: " + e.getMessage());
        }
    }
}
