/*
 * Implements the three preference managers as thin wrappers that delegate to storage objects
 * injected by their Dagger subcomponents. In each implementation, inject must be called first: it
 * builds the subcomponent from the app component, binds the given manager and a new ManagerModule,
 * then fills the @Inject field that every other method dereferences. Most methods forward
 * directly. The exceptions are game-id parsing, ETag lookups on the returned map, the
 * fresh-install check against the package manager, and the write to the default preferences.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Implementation for Preferences interface containing 3 preference managers.
 *
 * {@link LanravoManagerImpl} accesses Lanravo preferences through {@link LanravoPreferences}
 * {@link UserManagerImpl} accesses user preferences through {@link LanravoUserPreferences}
 * {@link DefaultManagerImpl} accesses the default {@link SharedPreferences}
 * @see LanravoPreferences
 */
public class PreferencesManagerImpl implements PreferencesManager {

    /**
     * Forwards Lanravo settings to LanravoPreferences and adds only an in-memory fresh-install
     * flag.
     */
    public static class LanravoManagerImpl implements LanravoManager {

        /**
         * Holds the built subcomponent, which owns the scoped LanravoPreferences that is injected
         * below.
         */
        @VisibleForTesting
        Component mLanravoComponent;

        @Inject @NonNull
        LanravoPreferences mLanravoPreferences;

        /**
         * Kept in memory only; stays false until updateIsFreshInstall finds a newer package
         * install time.
         */
        private boolean isFreshInstall =  false;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoManager lanravoManager) {
            // The manager bound into the graph is the argument, not necessarily this object; the
            // field injection below always targets this instance.
            mLanravoComponent = appComponent.lanravoPreferencesManagerBuilder().lanravoManager(lanravoManager)
                    .managerModule(new LanravoManager.ManagerModule())
                    .build();

            mLanravoComponent.inject(this);
        }

        /// region Simple Get Methods

        @Override
        public boolean isProductionEnvironment() {
            return mLanravoPreferences.isProductionEnvironment();
        }

        @Override
        public boolean useLocalPackager() {
            return mLanravoPreferences.useLocalPackager();
        }

        @Override
        public String getLocalPackagerIp() {
            return mLanravoPreferences.getLocalPackagerIp();
        }

        @Override
        public void setOnSaveAccountScreen(final boolean isOnSaveAccountScreen) {
            mLanravoPreferences.setOnSaveAccountScreen(isOnSaveAccountScreen);
        }

        @Override
        public boolean isVirtualCurrencyOnly() {
            return mLanravoPreferences.isVirtualCurrencyOnly();
        }

        @Override
        public boolean hasSeenFTUEPlayTabTutorial() {
            return mLanravoPreferences.hasSeenFTUEPlayTabTutorial();
        }

        @Override
        public boolean hasSeenFTUEMatchStreamTutorial() {
            return mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
        }

        @Override
        public boolean hasDeniedPermission(String permission) {
            return mLanravoPreferences.hasDeniedPermission(permission);
        }

        @Override
        public void setHasDeniedPermission(final String permission) {
            mLanravoPreferences.setHasDeniedPermission(permission);
        }

        @Override
        public boolean isExitAllowed() {
            return mLanravoPreferences.isExitAllowed();
        }

        @Override
        public int getGameId() {
            try {
                // The game id is stored as a string; a null or non-numeric value yields -1.
                // Example: "42" gives 42 and "abc" gives -1.
                return Integer.parseInt(mLanravoPreferences.getGameId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public boolean hasETag(final String endPoint) {
            // Fetches the whole ETag map on each call; getETag below returns null for an endpoint
            // that is not in the map.
            return mLanravoPreferences.getETags().containsKey(endPoint);
        }

        @Override
        public String getETag(final String endPoint) {
            return mLanravoPreferences.getETags().get(endPoint);
        }

        @Override
        public void updateETag(String endPoint, String eTag) {
            mLanravoPreferences.updateETag(endPoint, eTag);
        }

        @Override
        public void removeETag(String endPoint) {
            mLanravoPreferences.removeETag(endPoint);
        }

        @Override
        public String getSetting(final GameSetting gameSetting) {
            return mLanravoPreferences.getSetting(gameSetting);
        }

        @Override
        public String getSetting(final String gameSetting) {
            return mLanravoPreferences.getSetting(gameSetting);
        }

        @Override
        public boolean isFreshInstall() {
            return isFreshInstall;
        }

        @Override
        public void updateIsFreshInstall(Context context, String gamePackage) {
            try {
                // Compares the stored install time with the one the package manager reports.
                // Example: stored 1000 and package 2000 gives true; stored 2000 and package 2000
                // gives false.
                long recordedFirstInstallTime = mLanravoPreferences.getFirstInstallTime();
                final PackageManager packageManager = context.getPackageManager();
                final PackageInfo packageInfo = packageManager.getPackageInfo(gamePackage, 0);
                long firstInstallTime = packageInfo.firstInstallTime;

                // Because the new time is recorded right after, this is true only on the first
                // call after the package's install time moves forward.
                isFreshInstall = recordedFirstInstallTime < firstInstallTime;

                // Always update the recorded install time.
                mLanravoPreferences.setFirstInstallTime(firstInstallTime);

            } catch (PackageManager.NameNotFoundException e) {
                // When the package is not found, both the flag and the recorded time keep their
                // previous values.
                ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Could not determine first install time");
            }
        }

        /// region Get/Set Methods

        @NonNull
        @Override
        public String getEnvironmentName() {
            return mLanravoPreferences.getEnvironmentName();
        }

        @Override
        public String getOTAVersion() {
            return mLanravoPreferences.getOTAVersion();
        }

        @Override
        public String getApplicationVersion() {
            return mLanravoPreferences.getApplicationVersion();
        }

        @Override
        public void updateSettings(final SettingCell[] settings) {
            mLanravoPreferences.updateSettings(settings);
        }

        @Override
        public @NonNull Map<String, String> getSettings() {
            return mLanravoPreferences.getSettings();
        }

        @Override
        public String getLanravoGameUrl() {
            return mLanravoPreferences.getLanravoGameUrl();
        }

        @Override
        public @Nullable String getLastLocation() {
            return mLanravoPreferences.getLastLocation();
        }

        @Override
        public void setLastLocation(final String location) {
            mLanravoPreferences.setLastLocation(location);
        }
    }

    /**
     * Thin wrapper over LanravoUserPreferences for the user record and the FTUE flag.
     */
    public static class UserManagerImpl implements UserManager {

        @VisibleForTesting
        Component mUserComponent;

        @Inject @NonNull
        LanravoUserPreferences mUserPreferences;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent appComponent, UserManager userManager) {
            mUserComponent = appComponent.userPreferencesManagerBuilder().userManager(userManager)
                    .managerModule(new UserManager.ManagerModule())
                    .build();

            mUserComponent.inject(this);
        }

        @Override
        public User getUser() {
            return mUserPreferences.getUser();
        }

        @Override
        public void setSeenFTUE(final boolean seen) {
            mUserPreferences.setSeenFTUE(seen);
        }
    }

    /**
     * Manages preferences stored in the DefaultSharedPreferences.
     */
    public static class DefaultManagerImpl implements DefaultManager {
        /**
         * Key under which the debug host is written to the default SharedPreferences.
         */
        private static final String DEBUG_HTTP_HOST = "debug_http_host";

        @VisibleForTesting
        Component mDefaultComponent;

        /**
         * The Named qualifier selects the default SharedPreferences binding from
         * DefaultManager.ManagerModule.
         */
        @Inject @NonNull @Named("Default")
        SharedPreferences mDefaultPreferences;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent appComponent, DefaultManager defaultManager) {
            mDefaultComponent = appComponent.defaultPreferencesManagerBuilder().defaultManager(defaultManager)
                    .managerModule(new DefaultManager.ManagerModule())
                    .build();

            mDefaultComponent.inject(this);
        }

        @Override
        public void setDebugHttpHost(String host) {
            // apply updates the in-memory values at once and writes to disk asynchronously,
            // reporting no success or failure.
            mDefaultPreferences.edit().putString(DEBUG_HTTP_HOST, host).apply();
        }
    }
}
