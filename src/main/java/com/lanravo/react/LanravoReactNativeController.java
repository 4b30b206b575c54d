package com.lanravo.react;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.ReactInstanceManager;
import com.lanravo.LanravoApplicationDelegate;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

import dagger.Subcomponent;

/**
 * Owns the SDK's React Native instance: picks the JS bundle and theme (over the air or built in)
 * when the instance is created, hosts the React root view in the home screen, sends device events
 * to the JS side and runs the over-the-air file upkeep.
 */
public interface LanravoReactNativeController extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoReactNativeController> {

    /** The instance manager, created with the chosen bundle and theme on first call. */
    ReactInstanceManager getReactInstanceManager();

    /** Puts a new React root view into the current activity and starts the React application. */
    void setupReactRootView(@Nullable Bundle initialProperties);

    /** True when the game points the SDK at a local JS packager (development). */
    boolean useDeveloperSupport();

    /** Downloads the bundle and theme from the settings' URLs, at once when force, else deferred. */
    void updateOTAPackage(boolean force);

    /**
     * The implementation only logs, since it registers no PayPal package.
     */
    void updatePayPalContext();

    void handlePayPalActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Billing activity results; the implementation drops them, since it registers no billing
     * package.
     */
    void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data);

    /** Sends a device event to the JS side; dropped while no React context is active. */
    void emit(String eventName, Object data);

    /** Deletes over-the-air files of older SDK versions and stale ETags (at SDK start). */
    void releaseStaleAssets();

    /**
     * The version of the over-the-air package, as that package reports it.
     */
    String getOTAVersion();

    @NonNull
    LanravoReactNativeControllerImpl.Source getJsBundleSource();

    @NonNull
    LanravoReactNativeControllerImpl.Source getThemeSource();

    /** The theme JSON the next React start would use (native screens read it before React runs). */
    @NonNull
    String getThemeJsonString();

    /** Takes the OTA version from the launch data JSON that the JS side hands over. */
    void onLaunchDataUpdated(String launchDataJson);

    /**
     * A subcomponent with its own scope, built from the app component to fill the implementation's
     * injected fields.
     */
    @LanravoReactNativeScope
    @Subcomponent
    interface Component {
        void inject(LanravoReactNativeControllerImpl controller);

        @Subcomponent.Builder
        interface Builder {
            Component build();
        }
    }

    /**
     * The scope of that subcomponent: objects bound in it are shared within one built Component.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LanravoReactNativeScope {
    }
}
