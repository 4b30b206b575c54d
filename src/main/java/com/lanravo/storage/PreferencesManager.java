/*
 * Declares three preference-access interfaces, each paired with a Dagger subcomponent that
 * supplies its storage object. Each manager builds its component from the app component, binds
 * itself and a ManagerModule through the builder, and has its fields filled by the component's
 * inject method. Every module provider takes a Context that its subcomponent does not bind, so the
 * parent component must provide one. Each result is created once per subcomponent instance under
 * that manager's custom scope.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Scope;

/**
 * Preferences interface for the 3 preference managers described below.
 * <p>
 * {@link LanravoManager} accesses Lanravo preferences through {@link LanravoPreferences}
 * {@link UserManager} accesses user preferences through {@link LanravoUserPreferences}
 * {@link DefaultManager} accesses the default {@link SharedPreferences}
 * @see LanravoUserPreferences
 * @see LanravoPreferences
 */
public interface PreferencesManager {

    /**
     * Interface for the creation of a {@link LanravoPreferences} object used for loading Lanravo preferences
     */
    interface LanravoManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoManager> {
        /**
         * Returns the value set by the last updateIsFreshInstall call; it is not recomputed when
         * read.
         */
        boolean isFreshInstall();
        void updateIsFreshInstall(Context context, String gamePackage);
        String getApplicationVersion();

        /// region Simple Get Methods

        boolean isProductionEnvironment();
        /**
         * Declared non-null, unlike most of the getters here.
         */
        @NonNull String getEnvironmentName();
        boolean useLocalPackager();
        String getLocalPackagerIp();
        boolean isVirtualCurrencyOnly();
        /**
         * The implementation parses a stored string and returns -1 when it is not a number.
         */
        int getGameId();

        String getOTAVersion();
        String getLanravoGameUrl();

        /// endregion

        /// region Get/Set Methods

        void setOnSaveAccountScreen(final boolean isOnSaveAccountScreen);

        boolean hasSeenFTUEPlayTabTutorial();
        boolean hasSeenFTUEMatchStreamTutorial();

        String getSetting(final GameSetting gameSetting);
        String getSetting(final String gameSetting);
        void updateSettings(final SettingCell[] settings);
        @NonNull Map<String, String> getSettings();

        boolean hasDeniedPermission(String permission);
        void setHasDeniedPermission(final String permission);

        boolean isExitAllowed();

        /**
         * ETags are keyed by endpoint string, and FileUpdate removes them by full request URL, so
         * a tag is only cleared on failure if it was stored under that same URL form.
         */
        boolean hasETag(final String endPoint);
        String getETag(final String endPoint);
        void updateETag(final String endPoint, final String etag);
        void removeETag(final String endPoint);

        @Nullable String getLastLocation();
        void setLastLocation(final String location);

        /// endregion

        @LanravoPreferencesScope
        @Subcomponent(modules = {LanravoManager.ManagerModule.class})
        interface Component {
            // Fills the implementation's @Inject fields; none of them is set before this runs.
            void inject(PreferencesManagerImpl.LanravoManagerImpl lanravoManager);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance Builder lanravoManager(LanravoManager lanravoManager);
                @BindsInstance Builder managerModule(ManagerModule managerModule);
                Component build();
            }
        }

        @dagger.Module
        class ManagerModule {
            /**
             * Scoped, so one LanravoPreferences is built per subcomponent and reused for every
             * injection from it.
             */
            @LanravoPreferencesScope
            @Provides
            @NonNull LanravoPreferences provideLanravoPreferences(Context context) {
                return LanravoPreferences.instance(context);
            }
        }

        /**
         * Custom scope for bindings that live as long as one LanravoManager component.
         */
        @Scope
        @Documented
        @Retention(value = RetentionPolicy.RUNTIME)
        @interface LanravoPreferencesScope {}
    }

    /**
     * Interface for the creation of a {@link LanravoUserPreferences} object used for loading user preferences
     */
    interface UserManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, UserManager> {
        /**
         * The user record comes from LanravoUserPreferences through the implementation.
         */
        User getUser();
        void setSeenFTUE(final boolean seen);

        @UserPreferencesScope
        @Subcomponent(modules = {UserManager.ManagerModule.class})
        interface Component {
            void inject(PreferencesManagerImpl.UserManagerImpl userManager);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance Builder userManager(UserManager userManager);
                @BindsInstance Builder managerModule(ManagerModule managerModule);
                Component build();
            }
        }

        @dagger.Module
        class ManagerModule {
            /**
             * Scoped like the Lanravo module, so one LanravoUserPreferences exists per user
             * subcomponent.
             */
            @UserPreferencesScope
            @Provides
            @NonNull LanravoUserPreferences provideUserPreferences(Context context) {
                return LanravoUserPreferences.instance(context);
            }
        }

        @Scope
        @Documented
        @Retention(value = RetentionPolicy.RUNTIME)
        @interface UserPreferencesScope {}
    }


    /**
     * Exposes only a single setter on the platform default SharedPreferences.
     */
    interface DefaultManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DefaultManager> {
        // Change the host that http requests are directed to.
        void setDebugHttpHost(final String domain);

        @DefaultPreferencesScope
        @Subcomponent(modules = {DefaultManager.ManagerModule.class})
        interface Component {
            void inject(PreferencesManagerImpl.DefaultManagerImpl defaultManager);

            @Subcomponent.Builder
            interface Builder {
                Component build();
                @BindsInstance Builder defaultManager(DefaultManager defaultManager);
                @BindsInstance Builder managerModule(ManagerModule managerModule);
            }
        }

        @dagger.Module
        class ManagerModule {
            @DefaultPreferencesScope
            @Provides
            @Named("Default")
            @NonNull SharedPreferences provideDefaultPreferences(Context context) {
                return PreferenceManager.getDefaultSharedPreferences(context);
            }
        }

        @Scope
        @Documented
        @Retention(value = RetentionPolicy.RUNTIME)
        @interface DefaultPreferencesScope {}
    }
}
