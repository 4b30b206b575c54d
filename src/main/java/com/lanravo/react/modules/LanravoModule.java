package com.lanravo.react.modules;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiCommon;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MopubPreloadInterstitialDelegate;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceDirector;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.SKZCrashlyticsUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.music.LanravoAudioController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Module to interface with react-native
 */
@SuppressWarnings({"Convert2MethodRef", "Convert2Lambda"})
public class LanravoModule extends ReactContextBaseJavaModule implements
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoModule> {

    public static final String TAG = "LANRAVO_MODULE";
    private static final String SERVER_URL = "SERVER_URL";
    private static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    private static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    private static final String APP_NAME = "Name";
    private static final String APP_VERSION = "AppVersion";
    private static final String ICON_PATH = "IconPath";
    private static final String LOCALE = "Locale";
    private static final String DISCONNECT_CHAT = "DisconnectChat";
    private static final String ORIENTATION = "Orientation";
    private static final String IS_LANDSCAPE = "IsLandscape";
    private static final String PORTRAIT = "PORTRAIT";
    private static final String LANDSCAPE = "LANDSCAPE";
    private static final String GAME_ID = "GameId";
    private static final String PACKAGE_ID = "PackageId";
    private static final String APP_KEY = "App";
    public static final String LIST_SORTED = "listSortedByName";
    public static final String COUNTRIES = "countries";
    public static final String COUNTRY_LIST = "SKZCountryList";
    static final String PRACTICE_CURRENCY_ICON_KEY = "practiceCurrencyFullIconLargeURI";
    /**
     * The AccountAuthController used for managing user credentials and authentication.
     */
    private AccountAuthController authController;
    private SaveAccountFlowListener saveAccountFlowCompletion;
    private MopubPreloadInterstitialDelegate mMopubDelegate;
    private static boolean userDidDeepLink;
    /**
     * Session start time, used to compute the session length.
     */
    protected static long sessionStartMillis = System.currentTimeMillis();
    /**
     * The most recently created instance of {@link LanravoModule}
     */
    private static LanravoModule sInstance = null;
    private static Dataset mDataset;

    @Inject
    @NonNull
    LanravoReactNativeController mReactController;
    @Inject
    @NonNull
    SKZCrashlyticsUtils mSKZCrashlyticsUtils;
    @Inject
    @NonNull
    ReportScoreManager mReportScoreManager;
    @Inject
    @NonNull
    NetworkConnectivityManager mNetworkConnectivityManager;
    @Inject
    @NonNull
    ConcurrencyUtil mConcurrencyUtil;
    @Inject
    @NonNull
    PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    @NonNull
    DeviceUtils mDeviceUtils;

    @Inject
    @NonNull
    UserApi mUserApi;

    @Inject
    @NonNull
    LocationUtils mLocationUtils;

    @Inject
    @NonNull
    DeepLinkUtil mDeepLinkUtil;

    private LanravoPicassoTarget mTarget;

    @VisibleForTesting
    Component mLanravoModuleComponent;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent applicationComponent, LanravoModule module) {
        // Builds the module's Dagger subcomponent from the application component and injects the
        // @Inject fields. The constructor calls this, so those fields are set before any bridge
        // method runs.
        mLanravoModuleComponent = applicationComponent
                .lanravoModuleBuilder()
                .lanravoModule(module)
                .providerModule(new ProviderModule())
                .build();
        mLanravoModuleComponent.inject(module);
    }

    @dagger.Module
    public class ProviderModule {

        /**
         * The ConnectivityManager is scoped to this subcomponent, so one instance is shared within
         * a module's component.
         */
        @LanravoModuleScope
        @Provides
        @Nullable
        ConnectivityManager provideConnectivityManager(Context context) {
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    @LanravoModuleScope
    @Subcomponent(modules = {ProviderModule.class})
    public interface Component {

        void inject(LanravoModule lanravoModule);

        @Subcomponent.Builder
        interface Builder {

            @BindsInstance
            Builder lanravoModule(LanravoModule lanravoModule);

            Builder providerModule(ProviderModule providerModule);

            Component build();
        }
    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LanravoModuleScope {}

    public interface SaveAccountFlowListener {
        void invokeCompletion();
    }

    // The auth controller is set and the static instance is recorded before injection, so static
    // helpers can reach this module's React context from the start.
    public LanravoModule(ReactApplicationContext context) {
        super(context);
        authController = AccountAuthController.getInstance(context);
        sInstance = this; // HACK: To save the react context for later use.
        inject(LanravoApplicationDelegate.getComponent(), this);
    }

    public static LanravoModule getInstance() {
        return sInstance;
    }

    /**
     * Passes the current user id to the second callback.
     */
    @ReactMethod
    public void getUserId(Callback errorCallback, Callback successCallback) {
        successCallback.invoke(LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId());
    }

    @Override
    @Nullable
    public Map<String, Object> getConstants() {

        final ReactApplicationContext context = getReactApplicationContext();
        final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);

        final Map<String, Object> moduleConstants = new HashMap<>();
        moduleConstants.put(SERVER_URL, lanravoPreferences.getLanravoGameUrl());
        moduleConstants.put(LOCALE, Locale.getDefault().getLanguage());
        moduleConstants.put(OTA_BASE_PACKAGE_URL, lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL));
        moduleConstants.put(CUSTOM_THEME_URL, LanravoStyleManager.getCustomThemeUrl(context));

        Map<String, Object> appConstants = new HashMap<>();
        Resources res = context.getResources();
        appConstants.put(APP_NAME, getAppLabel(context));
        appConstants.put(APP_VERSION, getAppVersion(context));
        // An icon value of 0 means the application has no icon, so ICON_PATH is left out of the
        // constants.
        int appIcon = context.getApplicationInfo().icon;
        if (appIcon != 0) {
            String appIconResourceName = res.getResourceName(appIcon);
            // getResourceName returns a name of the form "package:type/name". Taking the text
            // after the last ':' gives, for example, "mipmap/ic_launcher" from
            // "com.example:mipmap/ic_launcher".
            String[] appIconResourceNameArray = appIconResourceName.split(":");
            String appIconName = appIconResourceNameArray[appIconResourceNameArray.length - 1];
            // On Android 8.0 and later, "_foreground" is appended so JS looks up the foreground
            // layer of the adaptive icon, for example "mipmap/ic_launcher_foreground".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appIconName = appIconName + "_foreground";
            }
            appConstants.put(ICON_PATH, appIconName);
        }
        appConstants.put(GAME_ID, lanravoPreferences.getGameId());
        appConstants.put(PACKAGE_ID, context.getApplicationContext().getPackageName());
        appConstants.put(ORIENTATION, mDeviceUtils.getOrientation());
        appConstants.put(PACKAGE_ID, context.getApplicationContext().getPackageName());
        // Only the exact lowercase string "landscape" counts as landscape here.
        final boolean isLandscape = lanravoPreferences.getLanravoOrientation().equals("landscape");
        appConstants.put(IS_LANDSCAPE, isLandscape);
        moduleConstants.put(APP_KEY, appConstants);
        moduleConstants.put(COUNTRY_LIST, getCountriesMap());

        Map<String, String> destinations = new HashMap<>();
        // Every destination name maps to itself, so JS can refer to the destinations as named
        // constants.
        String[] destinationsArray = {"InviteFriends", "ReplayBeta", "AchievementsMenu", "AccountMenu", "HelpCenterMenu", "AccountBalance", "Withdraw", "ChangeUsername", "ChangePassword", "SwitchAccounts", "Logout", "GameTutorial", "FAQ", "ContactUs", "SupportMessages"};

        for (String value : destinationsArray) {
            destinations.put(value, value);
        }

        moduleConstants.put("Destinations", destinations);

        return moduleConstants;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // The static instance is cleared only if it still points at this module, so destroying an
        // old module does not clear a newer one.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    @NonNull
    public String getName() {
        return "LanravoModule";
    }

    /**
     * Get the application label, or "Unknown"
     * @param context Use application context
     * @return the readable name of the app
     */
    public static String getAppLabel(Context context) {
        PackageManager pacMan = context.getPackageManager();
        ApplicationInfo applicationInfo;

        try {
            applicationInfo = pacMan.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }

        return (String) (applicationInfo != null ? pacMan.getApplicationLabel(applicationInfo) : "Unknown");
    }

    /**
     * Returns the version of the app
     *
     * @param context application context
     * @return the version code of the app
     */
    public static int getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        int versionCode = 0;
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log("LanravoModule", "e", "Unable to get package info for name");
        }
        if (info != null) {
            versionCode = info.versionCode;
        }
        return versionCode;
    }

    public static void pushTicketzOTA() {
        if (getInstance() == null || !getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            return;
        }
        getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DisplayTicketz", "");
    }

    public static void pushPlayerProfileOTA() {
        if (getInstance() == null || !getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            return;
        }
        getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ProfileWasUpdated", "");
    }

    public static void disconnectChat() {
        HomeActivity.emitRCTDeviceEvent(DISCONNECT_CHAT, "");
    }


    /**
     * Tell RN to switch to a given tab.
     * @param tabNumber the number indicate the position of the tab to switch
     */
    public static void switchToTab(String tabNumber) {
        if (getInstance() == null || getInstance().getReactApplicationContext() == null) {
            return;
        }
        if (getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            getInstance().getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("switchToTab", tabNumber);
        }
    }

    /**
     * Update the user profile related UI in home screen.
     */
    public static void updateUser() {
        LanravoModule lanravoModule = getInstance();
        if (lanravoModule == null) {
            return;
        }
        final ReactApplicationContext context = lanravoModule.getReactApplicationContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("UpdateUserSummary", null);
        }
    }

    /**
     * Start sequence of tutorial views
     */
    public static void startTabTutorial() {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        final ReactApplicationContext context = lanravoModule.getReactApplicationContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("startTabTutorial", null);
        }
    }

    /**
     * Send an event to RN that a user chose to log out or the logout process was started
     * via the mobile game.
     */
    public static void sendUserLogOutEvent() {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        final ReactApplicationContext context = lanravoModule.getReactApplicationContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("UserHasChanged", null);
        }
    }

    /**
     * Event to let JS know that the app is in the foreground
     */
    public static void sendAppInForeground() {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        final ReactApplicationContext context = lanravoModule.getReactApplicationContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("AppInForeground", null);
        }
    }

    /**
     * Event to let JS know that native view controller is about to be displayed
     */
    public static void sendHomeScreenDidAppear() {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        final ReactApplicationContext context = lanravoModule.getReactApplicationContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("HomeScreenDidAppear", null);
        }
    }

    /**
     * Send an event via the react native module to the javascript side to cancel sync matchmaking.
     */
    public static void sendUserLogOutCancelSyncMatchmaking() {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            // If there is no module instance, nothing is cleared or emitted.
            return;
        }
        // Clear local notification listener
        lanravoModule.setLocalNotificationListener(null, null);
        // Cancel matchmaking
        ReactApplicationContext reactApplicationContext = lanravoModule.getReactApplicationContext();
        if (reactApplicationContext == null) {
            return;
        }
        if (reactApplicationContext.hasActiveCatalystInstance()) {
            reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("CancelMatchmaking", null);
        }
    }

    /** Sends event to JS to show the player's profile
     * @param userObjectDictionary A map with user properties, which should have key values of userID and userName
     */
    public static void sendShowPlayerDetails(WritableMap userObjectDictionary) {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        ReactApplicationContext reactApplicationContext = lanravoModule.getReactApplicationContext();
        if (reactApplicationContext == null) {
            return;
        }
        if (reactApplicationContext.hasActiveCatalystInstance()) {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ShowPlayerDetails", userObjectDictionary);
        }
    }

    /** Sends event to JS to suspend homeScreenState
     * @param shouldSuspend Determines if the home screen state should be suspended
     */
    public static void suspendHomeScreenState(boolean shouldSuspend) {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        ReactApplicationContext reactApplicationContext = lanravoModule.getReactApplicationContext();
        if (reactApplicationContext == null) {
            return;
        }
        if (reactApplicationContext.hasActiveCatalystInstance()) {
            WritableMap shouldSuspendMap = Arguments.createMap();
            shouldSuspendMap.putBoolean("shouldSuspend", shouldSuspend);
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("suspendHomeScreenState", shouldSuspendMap);
        }
    }

    /** Sends event to JS to throw this error to the end user
     * @param matchId The matchId in the error
     */
    public static void handleMatchIdError(String matchId) {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        ReactApplicationContext reactApplicationContext = lanravoModule.getReactApplicationContext();
        if (reactApplicationContext == null) {
            return;
        }
        if (reactApplicationContext.hasActiveCatalystInstance()) {
            WritableMap matchIdMap = Arguments.createMap();
            matchIdMap.putString("matchId", matchId);
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("MatchIdError", matchIdMap);
        }
    }

    /**
     * Disables native tutorial flags upon login, in case they were enabled on the Welcome screen.
     */
    public static void disableTutorialsForLogin(final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE).edit();
        editor.putBoolean("SKZFTUEMatchStreamTutorialViewed", true);
        editor.putBoolean("SKZFTUETabTutorialViewed", true);
        editor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);
        // commit() writes synchronously, so the flags are saved before login continues.
        editor.commit();
    }

    /**
     * Displays the Save Account flow, prompting the user to either create an account, or
     * simply login with their credentials.
     *
     * @param successListener stored and invoked later through
     *                        {@link #executeStoredSaveAccountFlowCompletion(Callback)}.
     */
    public static void displaySaveAccountFlow(@NonNull final WritableMap ageVerifyProps,
                                              @NonNull final WritableMap saveAccountProps,
                                              @NonNull final WritableMap emailVerifyProps,
                                              @NonNull final SaveAccountFlowListener successListener) {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        final ReactApplicationContext context = lanravoModule.getReactApplicationContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            // The listener is stored only when the event can actually be emitted. Otherwise the
            // call does nothing and the listener is never invoked.
            lanravoModule.saveAccountFlowCompletion = successListener;
            WritableMap saveAccountFlowPropsMap = Arguments.createMap();
            saveAccountFlowPropsMap.putMap("emailVerifyProps", emailVerifyProps);
            saveAccountFlowPropsMap.putMap("saveAccountProps", saveAccountProps);
            saveAccountFlowPropsMap.putMap("ageVerifyProps", ageVerifyProps);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DisplaySaveAccountFlow", saveAccountFlowPropsMap);
        }
    }

    /**
     * Helper methods to set the orientation.
     */
    private void setOrientation(final int orientation, final Promise promise) {
        // HomeActivity may not exist yet when JS asks for an orientation. The call retries every
        // 150 ms until it does, and the promise stays pending until then.
        if (HomeActivity.getHomeActivity() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setOrientation(orientation, promise);
                }
            }, 150);
            return;
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View decorView = HomeActivity.getHomeActivity()
                        .findViewById(android.R.id.content);

                // The promise resolves with lowercase "landscape" or "portrait", unlike
                // gamePresentationOrientation, which returns uppercase constants.
                final String presentationOrientation =
                        DeviceUtils.isLandscapeOrientation(orientation)
                        ? LANDSCAPE.toLowerCase(Locale.getDefault())
                        : PORTRAIT.toLowerCase(Locale.getDefault());
                final LanravoPreferences sharedPreferences = LanravoPreferences.instance();

                // The promise resolves on the next layout of the content view, that is, after the
                // orientation request has taken effect. That way JS sees the new size before it
                // continues.
                View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view,
                                               int left,
                                               int top,
                                               int right,
                                               int bottom,
                                               int oldLeft,
                                               int oldTop,
                                               int oldRight,
                                               int oldBottom) {
                        // The listener removes itself first so the promise is resolved only once,
                        // even if more layout passes follow.
                        decorView.removeOnLayoutChangeListener(this);
                        promise.resolve(presentationOrientation);
                    }
                };
                decorView.addOnLayoutChangeListener(layoutChangeListener);
                HomeActivity.getHomeActivity().setRequestedOrientation(orientation);
                // Already in that orientation, nothing turns and lays the view out again: ask for
                // a layout pass so the promise still resolves.
                if (DeviceUtils.isLandscapeOrientation(orientation) == (decorView.getResources().getConfiguration()
                        .orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    decorView.requestLayout();
                }
                // Only a landscape request is stored as the current presentation orientation. A
                // portrait request clears it to null.
                sharedPreferences.setCurrentPresentationOrientation(
                        DeviceUtils.isLandscapeOrientation(orientation)
                        ? presentationOrientation
                        : null);
            }
        });
    }

    /**
     * Helper method to enter "gameplay landscape" orientation
     * @param promise On success, the promise will resolve with "landscape" or "portrait",
     *                indicating what orientation we've resolved to.
     */
    @ReactMethod
    public void enterGamePresentationOrientation(Promise promise) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
        // When the game has no landscape presentation, nothing changes and the promise resolves
        // with "portrait" straight away.
        if (lanravoPreferences.hasLandscapeGamePresentationOrientation()) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, promise);
        } else {
            promise.resolve(PORTRAIT.toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Resets the current presentation orientation to portrait when the game presents in landscape
     * @param promise On success, the promise will resolve with "landscape" or "portrait",
     *                indicating what orientation we've resolved to.
     */
    @ReactMethod
    public void exitGamePresentationOrientation(Promise promise) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
        if (lanravoPreferences.hasLandscapeGamePresentationOrientation()) {
            // Leaving the game presentation returns to a fixed portrait orientation.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, promise);
        } else {
            promise.resolve(PORTRAIT.toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Returns the game's presentation orientation (which ignores the currently
     * presented orientation).
     *
     * This will return either "LANDSCAPE" or "PORTRAIT"
     * @param callback will be invoked with the string above
     */
    @ReactMethod
    public void gamePresentationOrientation(Callback callback) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
        if (lanravoPreferences.hasLandscapeGamePresentationOrientation()) {
            callback.invoke(LANDSCAPE);
        } else {
            callback.invoke(PORTRAIT);
        }
    }

    /**
     * Returns the game's currently presented orientation.
     *
     * This will return either "LANDSCAPE" or "PORTRAIT"
     * @param callback will be invoked with the string above
     */
    @ReactMethod
    public void currentPresentationOrientation(Callback callback) {
        // Reads the orientation requested on HomeActivity, which setOrientation updates, rather
        // than the physical device rotation.
        if (DeviceUtils.isLandscapeOrientation(HomeActivity.getHomeActivity().getRequestedOrientation())) {
            callback.invoke(LANDSCAPE);
        } else {
            callback.invoke(PORTRAIT);
        }
    }

    /**
     * RN module to allow javascript to communicate data to the native component.
     *
     * @param launchData - json string containing the Lanravo Launch Data
     */
    @ReactMethod
    public void onLaunchDataUpdated(String launchData) {
        mReactController.onLaunchDataUpdated(launchData);
    }

    @ReactMethod
    public void setupNotifications() {
    }

    /** Clears the value of {@link #saveAccountFlowCompletion} instance variable
     *  Act like a setter for <code>saveAccountFlowCompletion</code>
     */
    @ReactMethod
    public void clearStoredSaveAccountFlowCompletion() {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return;
        }
        // Only the current static instance's listener is cleared, which may not be the module this
        // method was called on.
        if (lanravoModule.saveAccountFlowCompletion != null) {
            lanravoModule.saveAccountFlowCompletion = null;
        }
    }

    /** Executes <code>saveAccountFlowCompletion</code> block and clears it when the
     * <code>restore history</code> request is completed
     * Act like a getter for <code>saveAccountFlowCompletion</code>
     *
     * @param callback is invoked with a boolean indicating whether if the
     * <code>restore history</code> request is completed
     */
    @ReactMethod
    public void executeStoredSaveAccountFlowCompletion(Callback callback) {
        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            callback.invoke(false);
            return;
        }
        // The completion runs at most once and is cleared straight after. The callback is true
        // only when a completion was present and invoked.
        if (lanravoModule.saveAccountFlowCompletion != null) {
            lanravoModule.saveAccountFlowCompletion.invokeCompletion();
            lanravoModule.saveAccountFlowCompletion = null;
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    /**
     * Set the soft keyboard manager for the native app.
     * @param toggle - current toggle for enabled keyboard manager. True when react-native is
     *               managing the on-screen keyboard manager. False when native should handle the
     *               on-screen keyboard manager.
     */
    @ReactMethod
    public void setEnabledKeyboardManager(final boolean toggle) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toggle)  {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });
    }

    /**
     * Reset the underlying TextInputView for the soft keyboard manager.
     * @param tag - current tag for the TextInput being used
     */
    @ReactMethod
    public void resetUnderlyingTextInput(final int tag) {
        // A UI block runs on the UI thread after pending view updates, so the tag resolves to the
        // current native view.
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(
                new UIBlock() {
                    @Override
                    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                        InputMethodManager imm = (InputMethodManager) HomeActivity.getHomeActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // restartInput makes the input method reconnect to the view with this
                            // tag.
                            imm.restartInput(nativeViewHierarchyManager.resolveView(tag));
                        }
                    }
                });
    }

    /**
     * Determines if a drawable identifier for a give file path exists in the app.
     *
     * @param filePath relative file path of an image placed in the native Android "drawable" res
     *                 folder. This can _only_ be an image and not a data file of some other type!
     * @param callback Invoked with whether the drawable exists and the normalized file path.
     */
    @ReactMethod
    public void doesFileExistAtPath(String filePath, Callback callback) {
        Resources res = getReactApplicationContext().getResources();

        filePath = filePath.replace(".png", "");
        filePath = filePath.replace("@2x", "");
        filePath = filePath.replace("_SKZ", "");


        // getIdentifier returns 0 when no drawable has that name. The callback gets that result
        // together with the normalized name.
        int resId = res.getIdentifier(filePath, "drawable", getReactApplicationContext().getPackageName());
        callback.invoke(resId != 0, filePath);
    }

    /**
     * Looks up a pre-made android fragment class by name
     */
    @ReactMethod
    public void showFragment(String fragmentName) {
        try {
            // The class name is built as "com.lanravo.react." + name + "Fragment". The class is
            // only looked up; nothing is shown or created from it.
            Class.forName("com.lanravo.react." + fragmentName + "Fragment");
        } catch (ClassNotFoundException e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "ClassNotFoundException");
        }
    }

    /**
     * Shows the FAQ Fragment with the given initial page title.
     */
    @ReactMethod
    public void showFAQWithPageTitle(String pageTitle) {
        FAQFragment faqFragment = new FAQFragment();
        faqFragment.setInitialPageTitle(pageTitle);
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().navigateTo(faqFragment);
        }
    }

    /**
     * Go to the given destination, retrying until the home activity exists
     */
    @ReactMethod
    public void gotoDestination(final String destinationString, final ReadableMap dataMap, final ReadableMap uiConfigMap) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoDestination(destinationString, dataMap, uiConfigMap);
        } else {
            // Keeps retrying every 200 ms until HomeActivity exists, so a destination requested
            // during startup is not lost.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoDestination(destinationString, dataMap, uiConfigMap);
                }
            }, 200);
        }
    }

    /**
     * Go to Home Screen
     */
    @ReactMethod
    public void gotoHome() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoHome();
        }
    }

    @ReactMethod
    public void gotoLeague() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        }
    }

    @ReactMethod
    public void gotoReplay(final ReadableMap match, final ReadableMap config, final ReadableMap navConfig) {
        Match skzMatch = Match.createFromReadableMap(match);

        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoReplay(skzMatch, config, navConfig);
        }
    }

    @ReactMethod
    public void gotoReplayFromPLOW(final ReadableMap match, final ReadableMap config, final ReadableMap navConfig) {
        Match skzMatch = Match.createFromReadableMap(match);

        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoReplayFromPLOW(skzMatch, config, navConfig);
        }
    }

    /**
     * Displays share view with given values
     * @param shareTitle title on share view
     * @param shareMessage message on share view
     * @param shareLink text or QR code link to join game
     * @param shareImage image on share view
     * @param useQRCode indicates whether or not to show QR code on share screen
     */
    @ReactMethod
    public void presentShareView(String shareTitle, String shareMessage, String shareLink, String shareImage, boolean useQRCode) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().presentShareView(shareTitle, shareMessage, shareLink, shareImage, useQRCode);
        }
    }

    /**
     * Show promo code congrats screen
     * @param promoArgs is a dictionary containing data about the promo code
     */
    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap promoArgs) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().showPromoCodeCongrats(promoArgs);
        }
    }


    /**
     * Display welcome back screen when user re-enters app
     *
     * @param matches the finished matches
     * @param totalMatchSummaries the prize totals of the finished matches
     */
    @ReactMethod
    public void displayWelcomeBackResults(ReadableArray matches, ReadableMap totalMatchSummaries) {
        ArrayList<Match> finishedMatches = new ArrayList<>();
        // Each JS match map is converted into a native Match before the summary event is posted on
        // the bus.
        for (int i = 0; i < matches.size(); i++) {
            finishedMatches.add(Match.createFromReadableMap(matches.getMap(i)));
        }

        MatchSummaryEvent matchSummaryEvent = new MatchSummaryEvent();
        // The summary takes the keys "cashPrize", "zPrize" and "ticketzPrize" from the totals map.
        matchSummaryEvent.totalCash = totalMatchSummaries.getDouble("cashPrize");
        matchSummaryEvent.totalZ = totalMatchSummaries.getInt("zPrize");
        matchSummaryEvent.totalTicketz = totalMatchSummaries.getInt("ticketzPrize");
        matchSummaryEvent.matches = finishedMatches;

        SingletonBus.INSTANCE.post(matchSummaryEvent);
    }

    /**
     * Returns the display language of the default locale
     *
     * @param callback invoked with the display language
     */
    @ReactMethod
    public void getLocale(Callback callback) {
        callback.invoke(Locale.getDefault().getDisplayLanguage());
    }

    /**
     * Builds the list of countries for the country picker dialog.
     * Also returns a map of the two-letter country code to the displayed value
     *
     * @return the results of getting country data
     */
    private WritableMap getCountriesMap() {
        String[] isoCountries = Locale.getISOCountries();

        List<String> countries = new ArrayList<>();
        Collections.addAll(countries, isoCountries);

        // Remove any instance of US and make sure it's at the top.
        countries.remove("US");
        countries.add(0, "US");

        WritableMap result = Arguments.createMap();
        WritableArray listSortedByName = Arguments.createArray();
        WritableMap countriesMap = Arguments.createMap();

        // The display names are in list order with US first, so despite its key name,
        // "listSortedByName" is ordered by ISO code after US. Country names are in the default
        // locale's language.
        for (int i = 0; i < countries.size(); i++) {
            Locale locale = new Locale("", countries.get(i));
            listSortedByName.pushString(locale.getDisplayCountry());
            // The map key is the two-letter code stored in the Locale, and the value is its
            // display name in the default locale.
            countriesMap.putString(locale.getCountry(), locale.getDisplayCountry());
        }

        result.putArray(LIST_SORTED, listSortedByName);
        result.putMap(COUNTRIES, countriesMap);

        return result;
    }

    /**
     * For mapping country names to ISO country codes in Registration View Model
     *
     * @param callback invoked with the country data
     */
    @ReactMethod
    public void getISOCountries(Callback callback) {
        callback.invoke(getCountriesMap());
    }

    /**
     * Update the user's balances that the React Native Profile / Hub page is using, so that when the user
     * returns to the native app, the native Profile / Hub page will have the updated info.
     *
     * @param cash - the user's cash balance
     * @param z - the use's Z balance
     * @param ticketz - ticketz value
     */
    @ReactMethod
    public void updateUserBalance(double cash, int z, double ticketz) {
        // Only the cash and Z balances are written to the stored user; the ticketz argument is not
        // stored.
        LanravoUserPreferences preferences = HomeActivity.getHomeActivity().prefs();
        User user = preferences.getUser();
        user.setCashBalance(cash);
        user.setZBalance(z);
        preferences.updateUser(user);
    }

    /**
     * For reset location retrieval in react native
     *
     * @param callback invoked with whether a location was retrieved
     */
    @ReactMethod
    public void resetLocationManager(final Callback callback) {
        // The callback receives true when a location came back from the forced update and false
        // when it was null.
        mLocationUtils.getForceUpdatedLocation(location -> callback.invoke(location != null));
    }

    /**
     * For use in react-native - displays the mopub interstitial,
     * and passes a bool if the interstitial was clicked (not dismissed)
     */
    @ReactMethod
    public void showInterstitialForAdUnit(String adUnitID, final Callback callback) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().showInterstitialForAdUnit(adUnitID, callback);
        }
    }

    /**
     * Method exposed to react-native to allow the application to refresh the native user instance.
     */
    @ReactMethod
    public void updateNativeUser() {
        updateNativeUserWithRetryCount(0);
    }

    // Makes up to four requests in total: the first call plus three retries, counted by retryCount
    // 0 to 3. Each attempt shows the progress dialog and dismisses it when it completes.
    private void updateNativeUserWithRetryCount(final int retryCount) {
        // Throws if HomeActivity does not exist yet, because its fragment manager is read right
        // away.
        ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        final Activity activity = HomeActivity.getHomeActivity();
        mUserApi.getUser(new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                // The activity captured at the start of the call is used for the preferences, even
                // if HomeActivity has changed by the time the response arrives.
                LanravoUserPreferences.instance(activity).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
                // The retry is started before this attempt's dialog is dismissed, so a new show
                // call comes before the dismiss call.
                if (retryCount < 3) {
                    updateNativeUserWithRetryCount(retryCount + 1);
                }
                ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
            }
        });
    }

    /**
     * RN module to allow JavaScript to request the device dynamic data.
     *
     * @param callback will be invoked with a serialized map of the device dynamic data model
     */
    @ReactMethod
    public void fetchDynamicDeviceInfo(Callback callback) {
        ReactApplicationContext context = this.getReactApplicationContext();
        Device deviceModel = new Device.Builder()
                .setID(DeviceDirector.getDeviceID())
                .setWiFi(DeviceDirector.getWiFi(context))
                .setRooted(DeviceDirector.getRooted(context))
                .setGPS(DeviceDirector.getGPS(context))
                .setNetworkLocation(DeviceDirector.getNetLocation(context))
                .setLocationServices(DeviceDirector.getLocationServices())
                .setMockLocation(DeviceDirector.getMockLocation())
                .create();

        // The bridge carries maps and plain values only, so the model goes as its serialized map.
        callback.invoke(deviceModel.toWritableMap());
    }

    /**
     * React adapter to fetch device contacts
     */
    @ReactMethod
    public void getDeviceContacts(Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetchDeviceContacts runs on this new worker thread. Looper.prepare lets code on
                // that thread create Handlers, which would otherwise throw on a thread without a
                // looper.
                Looper.prepare();
                HomeActivity.getHomeActivity().fetchDeviceContacts(callback, LanravoModule.this.getReactApplicationContext());
            }
        }
        ).start();
    }

    /**
     * Start loading the mopub interstitial prior to displaying it
     */
    @ReactMethod
    public void beginLoadingInterstitialForAdUnit(final String adUnit) {
        HomeActivity.getHomeActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier MoPub interstitial is destroyed before a new one is loaded, and the
                // new delegate replaces the stored one.
                AdProviderMoPub.onDestroy();
                mMopubDelegate = new MopubPreloadInterstitialDelegate(HomeActivity.getHomeActivity());
                AdProviderMoPub.displayAdForUnit(HomeActivity.getHomeActivity(), adUnit, mMopubDelegate);
            }
        });
    }

    /**
     * Display mopub interstitial once it's loaded on javascript side
     */
    @ReactMethod
    public void displayPreloadedInterstitialIfLoaded(final Callback doesUserDeepLinkCallback) {
        HomeActivity.getHomeActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before each display. After the interstitial finishes, the
                // callback reports whatever the flag holds at that moment.
                userDidDeepLink = false;
                // If there is no loaded interstitial or no preload delegate, the callback is
                // invoked with false so JS is never left waiting.
                if (AdProviderMoPub.mInterstitial != null) {
                    if (mMopubDelegate != null) {
                        mMopubDelegate.displayInterstitialIfLoaded(new Callback() {
                            @Override
                            public void invoke(Object... args) {
                                doesUserDeepLinkCallback.invoke(userDidDeepLink);
                            }
                        });
                    } else {
                        doesUserDeepLinkCallback.invoke(false);
                    }
                } else {
                    doesUserDeepLinkCallback.invoke(false);
                }
            }
        });
    }

    /**
     * Function to show coin shower image
     * @param coinShowParams Can burst any number of coins, bounded by params & pixels
     */
    @ReactMethod
    public void showCoinShower(ReadableMap coinShowParams) {
        final HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadImage(activity, coinShowParams);
            }
        });
    }

    private void loadImage(HomeActivity activity, ReadableMap params) {
        if (activity == null) {
            return;
        }
        // Loads the practice currency icon for the coin shower. The animation starts only from
        // onBitmapLoaded. If the load fails, only a log entry is written.
        Uri uri = LanravoStyleManager.getImageUri(PRACTICE_CURRENCY_ICON_KEY, activity, false);
        Picasso.get().load(uri).into(LanravoPicassoTarget.instance(activity, params, uri));
    }

    // Runs on the UI thread, called from the Picasso target once the coin bitmap has loaded. Every
    // coin gets its own ImageView, Path and animators. Any exception, such as a missing "endSize",
    // "startPoint" or "endPoint" map, is caught and printed, so a malformed params map shows no
    // coins instead of crashing the bridge call.
    private static void executeCoinShowAnimation(final ReadableMap params, final Bitmap coinImage, final HomeActivity activity) {
        try {
            // Calculate start and end points for the coin shower.
            WindowManager wm = activity.getWindowManager();
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            Random randomizer = new Random();
            // Total width of the target view (coin animation ends when scaled by this factor)
            double finalViewSize = params.getMap("endSize").getDouble("width");
            // JS sends sizes in density-independent units, so they are multiplied by the screen
            // density. For example, a width of 40 on a density 3.0 screen becomes 120 pixels.
            finalViewSize = finalViewSize * metrics.density; // convert size into pixels
            // Container view object for our image views.
            final FrameLayout windowFrame = HomeActivity.getHomeActivity().findViewById(R.id.frame_parent_layout);

            // Find the desired start point on screen
            ReadableMap desiredStart = params.getMap("startPoint");
            int startX = (int) (desiredStart.getDouble("x") * metrics.density);
            int startY = (int) (desiredStart.getDouble("y") * metrics.density);
            Point startPoint = new Point(startX, startY);

            // Find the desired end point on screen, offset by finalViewSize
            ReadableMap desiredEnd = params.getMap("endPoint");
            // Calculate the status bar height so end conversion from JS is correct
            final float statusBarHeight = (Float) LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext()
                    .getNativeModule(ExtraDimensionsModule.class).getConstants().get("STATUS_BAR_HEIGHT");

            // The end point is shifted up and left by the final coin size. With x = 100, y = 200,
            // density 3, a status bar of 72 px and a final size of 120 px, the end point is (180,
            // 408).
            int endX = (int) (desiredEnd.getDouble("x") * metrics.density - finalViewSize);
            int endY = (int) (desiredEnd.getDouble("y") * metrics.density - statusBarHeight - finalViewSize);
            Point endPoint = new Point(endX, endY);

            // Check to see how many coins we will burst, bounded by params & pixels
            final int MAX_COINS = 10;
            int numCoins = 0;
            // A numeric "coinCount" is capped at MAX_COINS, so 25 becomes 10. A missing value, a
            // non-numeric value or zero falls through to the random count below. A negative count
            // is kept as it is, and then the loop draws no coins.
            if (params.hasKey("coinCount") && params.getType("coinCount").equals(ReadableType.Number)) {
                numCoins = Math.min(params.getInt("coinCount"), MAX_COINS);
            }
            if (numCoins == 0) {
                // if numCoins isn't provided, we choose randomly from 5-10
                numCoins = 5 + randomizer.nextInt(MAX_COINS - 5 + 1);
            }
            for (int i = 0; i < numCoins; i++) {
                final ImageView counterView = new ImageView(activity);
                counterView.setImageBitmap(coinImage);
                counterView.setAlpha(1f);
                // randomize the starting point, so the group of coins have a variable spread
                int startRand_x = startPoint.x + (randomizer.nextInt(30)-10);
                int startRand_y = startPoint.y + (randomizer.nextInt(30)-10);
                Point randStartPoint = new Point(startRand_x, startRand_y);
                // These are the end coordinates of the coin curves as they snake around.
                // Handle portrait / landscape
                final Point middlePoint;
                // The control point of the quadratic curve sets the arc shape. In landscape it
                // sits 80 to 159 px left of and 120 to 199 px above the start point. In portrait
                // it sits 20 to 79 px right of and 180 to 239 px above the start point.
                if (LanravoApplicationDelegate.getDeviceUtils().isLandscapeOrientation()) {
                    int randLandscapeBunch_x = randStartPoint.x - (80 + randomizer.nextInt(80));
                    int randLandscapeBunch_y = randStartPoint.y - (120 + randomizer.nextInt(80));
                    middlePoint = new Point(randLandscapeBunch_x, randLandscapeBunch_y);
                } else {
                    int randPortrait_x = randStartPoint.x + (20 + randomizer.nextInt(60));
                    int randPortrait_y = randStartPoint.y - (180 + randomizer.nextInt(60));
                    middlePoint = new Point(randPortrait_x, randPortrait_y);
                }
                // The view must be added to the frame before its layout params, position and
                // animations take effect. The onAnimationEnd listener removes it again.
                windowFrame.addView(counterView);
                counterView.setVisibility(View.VISIBLE);
                // add some variance to the coin size
                int coinDimensions = (int) (finalViewSize + randomizer.nextInt(40));
                counterView.setLayoutParams(new FrameLayout.LayoutParams(coinDimensions, coinDimensions, Gravity.CENTER));
                // The gravity in the layout params does not decide the start position. setX and
                // setY place the coin at its randomized start point.
                counterView.setX(randStartPoint.x);
                counterView.setY(randStartPoint.y);
                counterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Now we create a Path with some peaks and valleys for pizzazz
                final Path curvePath = new Path();

                curvePath.moveTo(randStartPoint.x, randStartPoint.y);
                curvePath.quadTo(middlePoint.x, middlePoint.y, endPoint.x, endPoint.y);
                // setLastPoint pins the end of the curve exactly on the end point, matching the
                // quadTo end point.
                curvePath.setLastPoint(endPoint.x, endPoint.y);


                // delta is one of 0.00, 0.05, ... 0.45 seconds, which staggers coins randomly.
                double delta = randomizer.nextInt(10)/20f;
                double totalScale;
                // With numCoins capped at 10, only the 0.4 and 0.6 tiers can be reached here.
                if (numCoins < 5) {
                    totalScale = 0.4f;
                } else if (numCoins < 100) {
                    totalScale = 0.6f;
                } else if (numCoins < 500) {
                    totalScale = 1.0f;
                } else if (numCoins < 1000) {
                    totalScale = 1.2f;
                } else {
                    totalScale = 1.5f;
                }
                // Each successive coin is delayed by totalScale / numCoins seconds. For 10 coins
                // that is 0.06 s per index, so with the maximum delta the last coin (i = 9) takes
                // 0.9 + 0.45 + 0.54 = 1.89 s.
                double scale = totalScale / numCoins;

                final float duration = (float) (0.9f + delta + scale * i);

                ValueAnimator pathAnimator = ValueAnimator.ofFloat(0f, 1f);
                // The path animator runs for the total duration minus 0.2 s. For a duration of
                // 1.89 s it finishes after 1.69 s, while the coin is still fading.
                pathAnimator.setDuration((long) ((duration - 0.2) * 1000.0));

                pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    float[] point = new float[2];

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Float value = (Float) animator.getAnimatedValue();

                        // A new PathMeasure is built on every frame because getPosTan needs a
                        // measure of the curve. The value runs from 0 to 1 and is mapped onto the
                        // path length to get the on-screen position.
                        PathMeasure pathMeasure = new PathMeasure(curvePath, false);

                        // get a point on the path
                        float length = pathMeasure.getLength();

                        pathMeasure.getPosTan(value * length, point, null);

                        // set coordinates
                        counterView.setX(point[0]);
                        counterView.setY(point[1]);
                    }
                });

                // Fade out coins near end of animation
                ValueAnimator fadeOutCoin = ValueAnimator.ofFloat(1f, 0f);

                // The fade starts 0.4 s before the end and lasts 0.4 s, so the coin reaches zero
                // alpha exactly when the coin animation set ends.
                fadeOutCoin.setStartDelay((long) ((duration - 0.4f) * 1000f));
                fadeOutCoin.setDuration(400);

                fadeOutCoin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Float value = (Float) animator.getAnimatedValue();
                        counterView.setAlpha(value);
                    }
                });

                // Scale coins up initially as they begin to animate
                ValueAnimator scaleUpCoin = ValueAnimator.ofFloat(0.1f, 1.0f);

                scaleUpCoin.setDuration(200);

                scaleUpCoin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Float value = (Float) animator.getAnimatedValue();
                        counterView.setScaleX(value);
                        counterView.setScaleY(value);
                    }
                });

                // Scale coins down as they approach the destination
                ValueAnimator scaleDownCoin = ValueAnimator.ofFloat(1.0f, (float) (finalViewSize / coinDimensions));

                // The scale-down starts 0.6 s before the end and lasts 0.4 s, so it finishes at
                // duration minus 0.2 s, together with the path animator.
                scaleDownCoin.setStartDelay((long) ((duration - 0.6) * 1000.0));
                scaleDownCoin.setDuration(400);

                scaleDownCoin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Float value = (Float) animator.getAnimatedValue();
                        counterView.setScaleX(value);
                        counterView.setScaleY(value);
                    }
                });

                AnimatorSet coinAnimation = new AnimatorSet();

                coinAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The finished coin view is removed from the frame so the views added for
                        // each shower do not build up.
                        counterView.setVisibility(View.GONE);
                        windowFrame.removeView(counterView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // The set's duration and interpolator apply to the animators it plays, so the path
                // motion eases in and out over the full duration. The fade and scale animators are
                // started separately and keep their own timings.
                coinAnimation.setDuration((long) (duration * 1000f));
                coinAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                coinAnimation.play(pathAnimator);
                coinAnimation.start();
                fadeOutCoin.start();
                scaleUpCoin.start();
                scaleDownCoin.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Picasso only weakly holds the targets passed to into(). The static field keeps this target
    // reachable until its bitmap arrives, so that the animation actually runs.
    private static class LanravoPicassoTarget implements Target {
        private static LanravoPicassoTarget instance;
        private HomeActivity activity;
        private ReadableMap params;
        private Uri uri;

        private LanravoPicassoTarget(HomeActivity activity, ReadableMap params, Uri uri) {
            this.activity = activity;
            this.params = params;
            this.uri = uri;
        }

        public static Target instance(HomeActivity activity, ReadableMap params, Uri uri) {
            // A new target is made only when the activity or image URI changes. Otherwise the
            // cached target is reused together with the params it was first built with, and the
            // params from a later call are not used.
            if (instance == null || instance.activity != activity || !instance.uri.equals(uri)) {
                instance = new LanravoPicassoTarget(activity, params, uri);
            }
            return instance;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ContraUtils.log(TAG, "d", "Picasso onBitmapLoaded: " + bitmap);
            executeCoinShowAnimation(params, bitmap, activity);
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable placeHolderDrawable) {
            ContraUtils.log(TAG, "e", "Picasso Unable to fetch image for " + PRACTICE_CURRENCY_ICON_KEY);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ContraUtils.log(TAG, "d", "Picasso loading: " + uri);
        }
    }

    /**
     * Launches the sign in view.
     */
    @ReactMethod
    public void launchSignIn() {
        SignInFragment signinFragment = new SignInFragment();
        HomeActivity.getHomeActivity().navigateTo(signinFragment);
    }

    /**
     * Updates the user password.
     */
    @ReactMethod
    public void updateUserPassword(String userPassword, String newPassword) {
        authController.updateAccountPassword(userPassword, newPassword);
    }

    @ReactMethod
    public void setHomeScreenMounted(boolean isHomeScreenMounted) {
        HomeActivity.getHomeActivity().onHomeScreenMountChanged(isHomeScreenMounted);
        // Both the activity and the deep link handler are told about the mount state, so deep
        // links can wait until the home screen is mounted.
        mDeepLinkUtil.setHomeScreenMounted(isHomeScreenMounted);
    }

    @ReactMethod
    public void processDeepLinkIntent() {
        mDeepLinkUtil.processDeepLinkIntent();
    }

    /**
     * Allows the react native game engine to manage the wrong game error modal.
     *
     * @param wrongGameId ID of the game being actively displayed
     * @param wrongGameName Name of the game being actively displayed
     * @param sourceGameId ID of the game the deep link is trying to launch
     * @param deepLinkLocation Location code of the deep link
     */
    @ReactMethod
    public void handleWrongGameDeepLink(String wrongGameId, String wrongGameName, String sourceGameId, int deepLinkLocation) {
        mDeepLinkUtil.handleWrongGameDeepLink(wrongGameId, wrongGameName, sourceGameId, deepLinkLocation);
    }

    /**
     * Function to update the chat client
     *
     * @param isConnected whether chat service is connected
     */
    @ReactMethod
    public void setChatClientConnected(boolean isConnected) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().onChatClientConnectionChanged(isConnected);
        }
    }

    /**
     * Function to dismiss the progress modal dialog
     */
    @ReactMethod
    public void dismissProgressModalDialog() {
        if (HomeActivity.getHomeActivity() != null) {
            ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
        }
    }

    /**
     * Function to schedule local unfinished game notification
     *
     * @param notificationDelay time delay for the notification
     */
    @ReactMethod
    public void scheduleUnfinishedGameNotification(int notificationDelay) {
        new LocalNotificationService(getReactApplicationContext()).scheduleUnfinishedGameNotification(notificationDelay);
    }

    /**
     * Function to set current chat room name
     *
     * @param roomName The name of the current chat room
     */
    @ReactMethod
    public static void setCurrentChatRoomName(String roomName) {
        HomeActivity.setCurrentChatRoomName(roomName);
    }

    /**
     * Function to handle touch event on spotlight masked view.
     *
     * @param tag The tag number
     * @param spotlightFrame The spotlight view frame
     * @param isTransparentTouch The boolean to indicate the spotlight window is transparent
     * @param callback JS callback
     */
    @ReactMethod
    public void onSpotlightMaskTouch(int tag, ReadableMap spotlightFrame, boolean isTransparentTouch, Callback callback) {
        SpotlightMaskedViewManager.onSpotlightMaskTouch(tag, spotlightFrame, isTransparentTouch, callback);
    }

    /**
     * Function to check internet connectivity from javascript side
     *
     * @param callback JS callback
     */
    @ReactMethod
    public void pingTSOnceWithCallback(final Callback callback) {
        mConcurrencyUtil.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // pingServer runs on the background handler so the bridge thread is not blocked.
                // The result is passed to the callback from that thread.
                callback.invoke(mNetworkConnectivityManager.pingServer());
            }
        });
    }

    /**
     * Function to sync cognito data from both callbacks
     */
    public void syncCognito() {
        // Uses the dataset opened by syncCognitoValues. Returning false from the conflict, delete
        // and merge callbacks declines to resolve them here; only success and failure are logged.
        mDataset.synchronize(new Dataset.SyncCallback() {

            @Override
            public void onSuccess(Dataset dataset, List<Record> newRecords) {
                ContraUtils.log("Cognito", "d", "Cognito has synced successfully");
            }

            @Override
            public void onFailure(final DataStorageException dse) {
                ContraUtils.log("Cognito", "d", "Cognito failed to Sync");
            }

            @Override
            public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(final Dataset dataset, final String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(final Dataset dataset, final List<String> datasetNames) {
                return false;
            }
        });
    }

    /**
     * Function to sync cognito records.
     */
    @ReactMethod
    public void syncCognitoValues() {

        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());

        // The region and identity pool come from game settings, and the cached credentials
        // provider uses the Lanravo identity provider.
        Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider lanravoIdentityProvider = new LanravoIdentityProvider(HomeActivity.getHomeActivity(), null,
        prefs.getSetting(GameSetting.COGNITO_POOL_ID), region);

        final CognitoCachingCredentialsProvider credentialsProvider =
                new CognitoCachingCredentialsProvider(
                        HomeActivity.getHomeActivity(),
                        lanravoIdentityProvider,
                        region // Region
                );
        CognitoSyncManager syncClient = new CognitoSyncManager(
                HomeActivity.getHomeActivity().getApplicationContext(),
                region, credentialsProvider);

        // The "user.preferences" dataset is stored statically, so the get and set methods share it
        // across module instances.
        mDataset = syncClient.openOrCreateDataset("user.preferences");

        syncCognito();
    }

    /**
     * Function to get cognito value for key.
     * @param key key for value to be get
     * @param callback JS callback
     */
    @ReactMethod
    public void getCognitoValueForKey(String key, final Callback callback) {
        // mDataset is set only by syncCognitoValues, which must run first.
        String value = mDataset.get(key);
        callback.invoke(value);
    }

    /**
     * Function to set cognito value to a key in cognito.
     * @param key key for value to be set
     * @param value value to be set
     */
    @ReactMethod
    public void setCognitoKeyToValue(String key, String value) {
        // Every write is followed by a full sync.
        mDataset.put(key, value);
        syncCognito();
    }

    @ReactMethod
    public void setSideMenuPanEnabled(boolean enabled) {
        final HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            return;
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer == null) {
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disabling the pan gesture locks the drawer closed, not merely untouchable in its
                // current state.
                drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
    }

    @ReactMethod
    public void getFragmentBackStackCount(Callback callback) {
        FragmentManager fragmentManager = HomeActivity.getHomeActivity().getSupportFragmentManager();
        callback.invoke(fragmentManager.getBackStackEntryCount());
    }

    @ReactMethod
    public void popToRoot() {
        FragmentManager fragmentManager = HomeActivity.getHomeActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusively to the first back stack entry empties the whole fragment back
            // stack. When the stack is already empty, nothing happens.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // For deprecation warning
    @ReactMethod
    public void toggleSideMenuDrawer(String direction) {
        ContraUtils.log("LanravoModule", "i", "Side Menu is no longer Native. Please use the OTA version.");
    }

    /**
     * Sets Local Notification Listener so the local notification can be sent when the activity is stopped
     * @param notificationTitle the title of the notification
     * @param notificationBody the body of the notification
     */
    @ReactMethod
    public void setLocalNotificationListener(String notificationTitle, String notificationBody) {
        ApplicationBackgroundMonitor.setSyncNotificationTitle(notificationTitle);
        ApplicationBackgroundMonitor.setSyncNotificationBody(notificationBody);
        // If the activity is already stopped, the notification is sent right away instead of
        // waiting for the next stop.
        if (ApplicationBackgroundMonitor.isActivityStopped()) {
            ApplicationBackgroundMonitor.sendLocalNotification();
        }
    }

    /**
     * Checks if the activity is stopped
     * @param callback the callback to be called once this function completes if the activity is stopped or not.
     */
    @ReactMethod
    void isActivityBackgrounded(Callback callback) {
        callback.invoke(ApplicationBackgroundMonitor.isActivityStopped());
    }

    /**
     * Starts the game for the given match (the server's match, with its "tournament")
     * @param matchMap map representing the {@link Match}
     */
    @ReactMethod
    public void startMatch(ReadableMap matchMap) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().startMatch(matchMap);
        }
    }

    /**
     * Submits the player's score through the score manager
     * @param matchMap map representing the {@link Match}
     * @param score the player's score
     */
    @ReactMethod
    public void reportScore(ReadableMap matchMap, String score) {
        final Match match = Match.createFromReadableMap(matchMap);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        // The score string is parsed as a BigDecimal to keep decimal precision. A non-numeric
        // string throws NumberFormatException.
        mReportScoreManager.submit(user, match, new BigDecimal(score));
    }

    /**
     * Aborts the given match through the score manager
     * @param matchMap map representing the {@link Match}
     */
    @ReactMethod
    public void abortMatch(ReadableMap  matchMap) {
        final Match match = Match.createFromReadableMap(matchMap);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        mReportScoreManager.abort(user, match);
    }

    /**
     * Tells whether a match score is currently being posted
     * @param callback invoked with true while a match score is being posted
     */
    @ReactMethod
    public void isShowingNativeDialog(Callback callback) {
        callback.invoke(mReportScoreManager.isPostingMatchScore());
    }

    /**
     * Detects if app is deviceSamsung S8.
     * @param callback is invoked with boolean that is true if user's. device is Samsung S8.
     */
    @ReactMethod
    public void isDeviceSamsungS8(Callback callback) {
        // The device check is a substring match on the model name.
        callback.invoke(android.os.Build.MODEL.contains("SM-G95"));
    }

    /**
     * Requests Android Contacts Permission
     * @param callback is invoked with boolean that is true if permission was granted
     */
    @ReactMethod
    public void requestContactsPermission(final Callback callback) {
        final PermissionUtils permissionUtils = LanravoApplicationDelegate.getPermissionUtils();

        if (permissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            callback.invoke(true);
        } else {
            permissionUtils.requestPermission(
                    Manifest.permission.READ_CONTACTS,
                    getReactApplicationContext().getResources().getString(R.string.needs_permission_title),
                    getReactApplicationContext().getResources().getString(R.string.contacts_permission_explanation),
                    getReactApplicationContext().getResources().getString(R.string.go_to_contacts_permission_settings),
                    new PermissionUtils.PermissionObserver() {

                        @Override
                        public void onPermissionResult(String permission, boolean didGrantPermission) {
                            if (!didGrantPermission) {
                                // A denial is recorded in preferences before JS is told the
                                // result.
                                mLanravoPreferences.setHasDeniedPermission(Manifest.permission.READ_CONTACTS);
                            }

                            callback.invoke(didGrantPermission);
                        }
                    });
        }
    }

    // Exits Lanravo without delay
    @ReactMethod
    public void exitLanravo() {
        // The exit is always posted to the UI thread, even when this is called from the bridge
        // thread.
        UiThreadUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // A delay of 0 makes the exit immediate. The call is posted to the UI thread
                // because it works with the activity.
                GameUtils.exitLanravoWithDelay(HomeActivity.getHomeActivity(),0);
            }
        });
    }

    // Passes JSON values to Crashlytics so it can print related info
    @ReactMethod
    public void updateCrashlyticsValues(String valuesJSON) {
        mSKZCrashlyticsUtils.updateCrashlyticsData(valuesJSON);
    }

    // Used to determine number of ms since Lanravo should have started
    @ReactMethod
    public void getSessionLengthInMillis(Callback callback) {
        // The result is sent as a double because the bridge has no long type. The start time is
        // set when the class loads.
        callback.invoke((double)(System.currentTimeMillis() - sessionStartMillis));
    }

    /**
     * Plays win sound effect.
     */
    @ReactMethod
    public void playWinSound() {
        ReactApplicationContext context = getInstance().getReactApplicationContext();
        // The win sound uses the context of the current static instance, not of this module.
        LanravoAudioController.getInstance(context).playSFXSound(context);
    }

    /**
     * Modifies Lanravo BG volume.
     */
    @ReactMethod
    public void updateLanravoMusicVolume(float value) {
        ReactApplicationContext context = getInstance().getReactApplicationContext();
        LanravoAudioController.getInstance(context).updateLanravoMusicVolume(value);
    }

    /**
     * Changes volume for sound effects.
     */
    @ReactMethod
    public void updateSFXVolume(float value) {
        ReactApplicationContext context = getInstance().getReactApplicationContext();
        LanravoAudioController.getInstance(context).updateSFXVolume(value);
    }

    /**
     * Logs in the current user with given credentials for account verification purposes
     */
    @ReactMethod
    public void verifyUserWithPassword(final String username, final String password, final Callback callback) {
        ApiCommon.getInstance().login(username, password, new LanravoCallback(HomeActivity.getHomeActivity(), false) {
            @Override
            public void success(Object data) {
                // The callback follows the (error, result) convention: on success the error is
                // null and the result is true.
                callback.invoke(null, true);
            }

            @Override
            public void failure(SkillzError error) {
                // On failure the message is wrapped as responseObject.localizedDescription, and
                // the second argument is null.
                WritableMap response = new WritableNativeMap();
                WritableMap responseObject = new WritableNativeMap();
                responseObject.putString("localizedDescription", error.getLocalizedMessage());
                response.putMap("responseObject", responseObject);
                callback.invoke(response, null);
            }
        }, true);
    }

    /**
     * Uploads the given image data to a presigned URL with a PUT request
     */
    @ReactMethod
    public void uploadImageToPresignedURL(String imageString, String presignedUrl, Callback callback) {
        try {
            URL url = new URL(presignedUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Content-Length is the string's character count, and the body is written with the
            // platform default charset. The two match only when each character encodes to one
            // byte.
            connection.setRequestProperty("Content-Length", "" + imageString.length());

            OutputStreamWriter out = new OutputStreamWriter(
                    connection.getOutputStream());
            out.write(imageString);
            out.flush();
            out.close();
            // getResponseCode waits for the server's reply to the PUT. Any 2xx status counts as
            // success.
            ContraUtils.log("S3 upload", "d", "Image Picker call: (" + connection.getResponseCode() + ") " + connection.getResponseMessage());

            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                callback.invoke(null, true);
            } else {
                WritableMap response = new WritableNativeMap();
                WritableMap responseObject = new WritableNativeMap();
                responseObject.putString("localizedDescription", connection.getResponseMessage());
                response.putMap("responseObject", responseObject);
                callback.invoke(response, null);
            }
        } catch (MalformedURLException e) {
            ContraUtils.log("S3 upload", "d", "Image Picker error call: " + e.toString());

            WritableMap response = new WritableNativeMap();
            WritableMap responseObject = new WritableNativeMap();
            responseObject.putString("localizedDescription", e.toString());
            response.putMap("responseObject", responseObject);
            callback.invoke(response, null);
        } catch (IOException ioException) {
            ContraUtils.log("S3 upload", "d", "Image Picker error call: " + ioException.toString());

            WritableMap response = new WritableNativeMap();
            WritableMap responseObject = new WritableNativeMap();
            responseObject.putString("localizedDescription", ioException.toString());
            response.putMap("responseObject", responseObject);
            callback.invoke(response, null);
        }
    }
}
