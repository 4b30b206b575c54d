package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiClientImpl;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.api.UserApi;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoAssetManagerImpl;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.CognitoTrackManagerImpl;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Provides;
import okhttp3.OkHttpClient;

/**
 * Holds the SDK's dependency graph ({@link AppComponent}) for the process and the activity that is
 * current for it ({@code @Named("Current")}), and hands out its shared objects to code that is not
 * injected.
 */
public class LanravoApplicationDelegate {

    /**
     * Built once per process by initDagger and null before that. Getters below that dereference it
     * without a check require initDagger to have run.
     */
    private static AppComponent sComponent;
    private static Context sContext;
    /**
     * Weak, so being current never keeps a destroyed activity alive. It starts empty, so get()
     * returns null rather than the field being null.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    private LanravoApplicationDelegate() {
    }

    /**
     * Implemented by objects that inject themselves from a component, usually by building their own
     * subcomponent from it.
     */
    public interface LanravoComponentInitializer<C, T> {
        /**
         * The component is passed in so the implementation can build its own subcomponent from it
         * before injecting itself.
         */
        void inject(C component, T self);
    }

    @Singleton
    @dagger.Component(modules = {AppModule.class, HomeActivity.HomeModule.class})
    public interface AppComponent {
        PreferencesManager.LanravoManager.Component.Builder lanravoPreferencesManagerBuilder();
        PreferencesManager.UserManager.Component.Builder userPreferencesManagerBuilder();
        PreferencesManager.DefaultManager.Component.Builder defaultPreferencesManagerBuilder();

        PreferencesManager.LanravoManager lanravoPreferencesManager();
        DeviceUtils deviceUtils();
        PermissionUtils permissionUtils();
        LocationUtils locationUtils();

        ApiClient.Component.Builder apiClientBuilder();
        LanravoAssetManager.Component.Builder assetManagerBuilder();
        LanravoAssetManager.ThemeManager.Component.Builder themeBuilder();
        ApiClient apiClient();
        LanravoAssetManager assetManager();
        LanravoInterceptor.ETagInterceptor eTagInterceptor();

        CognitoTrackManager cognitoTrackManager();

        ReportScoreManager reportScoreManager();

        LanravoReactNativeController.Component.Builder reactControllerBuilder();
        LanravoReactNativeController reactController();

        // Control center, welcome, home, deep links, the React module
        LanravoControlCenter.Component.Builder controlCenterBuilder();
        WelcomeActivity.Component.Builder welcomeActivityBuilder();
        HomeActivity.Component.Builder homeActivityBuilder();
        DeepLinkDispatcherActivity.Component.Builder deepLinkActivityBuilder();
        LanravoModule.Component.Builder lanravoModuleBuilder();
        DeepLinkUtil deepLinkUtil();

        @dagger.Component.Builder
        interface Builder {
            /**
             * initDagger binds the application context, so singletons can keep it without holding
             * an activity.
             */
            @BindsInstance Builder context(Context context);
            AppComponent build();
        }
    }

    @dagger.Module
    static class AppModule {
        /**
         * Unscoped: each injection reads the weak reference again. It may be null once the
         * activity is gone or has been unregistered.
         */
        @Provides
        @Nullable
        @Named("Current")
        static Activity provideCurrentActivity() {
            return sCurrentActivity.get();
        }

        @Provides
        @Singleton
        static PreferencesManager.LanravoManager provideLanravoManager(AppComponent component) {
            // The manager injects itself from the component, which must already be usable here.
            // Dagger can provide the component to its own modules.
            PreferencesManager.LanravoManager manager = new PreferencesManagerImpl.LanravoManagerImpl();
            manager.inject(component, manager);
            return manager;
        }

        @Provides
        @Singleton
        static PreferencesManager.UserManager provideUserManager(AppComponent component) {
            PreferencesManager.UserManager manager = new PreferencesManagerImpl.UserManagerImpl();
            manager.inject(component, manager);
            return manager;
        }

        @Provides
        @Singleton
        static PreferencesManager.DefaultManager provideDefaultManager(AppComponent component) {
            PreferencesManager.DefaultManager manager = new PreferencesManagerImpl.DefaultManagerImpl();
            manager.inject(component, manager);
            return manager;
        }

        // The game-server client (set up on creation) and the APIs it serves
        @Provides
        @Singleton
        static ApiClient provideApiClient(AppComponent component) {
            ApiClient client = new ApiClientImpl();
            client.inject(component, client);
            // Singleton, so init() runs once per graph, and only after the client has injected
            // itself.
            client.init();
            return client;
        }

        @Provides
        static UserApi provideUserApi(ApiClient client) {
            // Unscoped, but it delegates to the singleton client, so each injection gets what that
            // client returns at the time.
            return client.user();
        }

        @Provides
        static LanravoApi provideLanravoApi(ApiClient client) {
            return client.api();
        }

        // Made on first use, once the settings name the Cognito region and pool
        @Provides
        @Singleton
        static CognitoTrackManager provideCognitoTrackManager(Context context, LocationUtils location,
                PreferencesManager.LanravoManager lanravoPreferences,
                PreferencesManager.UserManager userPreferences, DeviceUtils deviceUtils) {
            return new CognitoTrackManagerImpl(context, location, lanravoPreferences, userPreferences, deviceUtils);
        }

        @Provides
        @Singleton
        static LanravoAssetManager provideAssetManager(AppComponent component) {
            LanravoAssetManager manager = new LanravoAssetManagerImpl();
            manager.inject(component, manager);
            return manager;
        }

        // The process's React controller
        @Provides
        @Singleton
        static LanravoReactNativeController provideReactController(AppComponent component) {
            LanravoReactNativeController controller = new LanravoReactNativeControllerImpl();
            controller.inject(component, controller);
            return controller;
        }

        // The control center made by Lanravo.launch (injected into the SDK's activities)
        @Provides
        static LanravoControlCenter provideControlCenter(Context context) {
            // Made here when a screen opens before any launch (a deep link or a push tap starting the app).
            LanravoControlCenter.create(context);
            // Unscoped: each injection calls create and then returns whatever get() holds.
            return LanravoControlCenter.get();
        }
    }

    /**
     * Builds the graph on first call (from the application context of {@code activity}) and makes
     * {@code activity} the current one.
     */
    public static synchronized void initDagger(Activity activity) {
        if (sComponent == null) {
            sContext = activity.getApplicationContext();
            sComponent = DaggerLanravoApplicationDelegate_AppComponent.builder()
                    .context(sContext)
                    .build();
            // The foreground monitor by which pushes are routed (banner or notification)
            PushRoutingService.registerLifeCycleMonitor(sContext);
        }
        // Runs on every call, including the first, so the caller becomes current.
        registerDaggerActivity(activity);
    }

    @Nullable
    public static AppComponent getComponent() {
        return sComponent;
    }

    /** Makes {@code activity} the current one ({@code @Named("Current")}). */
    public static void registerDaggerActivity(Activity activity) {
        // Replaces the reference as a whole; the last caller wins.
        sCurrentActivity = new WeakReference<>(activity);
    }

    /** Forgets {@code activity} if it is still the current one. */
    public static void unregisterDaggerActivity(Activity activity) {
        // Compared by identity. If A was current and B registered after it, A's unregister leaves
        // B in place.
        if (sCurrentActivity.get() == activity) {
            sCurrentActivity = new WeakReference<>(null);
        }
    }

    /** The application context, once {@link #initDagger(Activity)} has run. */
    public static Context getContext() {
        // Null until initDagger has run.
        return sContext;
    }

    @Nullable
    public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
        // Null-checked, unlike most getters here, so it can be called before the graph exists.
        return sComponent == null ? null : sComponent.lanravoPreferencesManager();
    }

    public static DeviceUtils getDeviceUtils() {
        // Requires initDagger to have run; sComponent is dereferenced without a check.
        return sComponent.deviceUtils();
    }

    public static PermissionUtils getPermissionUtils() {
        return sComponent.permissionUtils();
    }

    public static LocationUtils getLocationUtils() {
        return sComponent.locationUtils();
    }

    private static OkHttpClient sOkHttpClient;

    public static ApiClient getApiClient() {
        return sComponent.apiClient();
    }

    /** Null until {@link #initDagger(Activity)} has run (e.g. in a service started cold). */
    @Nullable
    public static LanravoAssetManager getAssetManager() {
        return sComponent == null ? null : sComponent.assetManager();
    }

    /**
     * The shared OkHttp client for file downloads; usable before the graph exists (a service
     * started cold). Stored ETags are sent, and new ones kept, once the graph is built.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        // Synchronized lazy creation: one client per process, shared by all callers.
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        // The field is read on each request, not when the client is built. A
                        // client made before initDagger therefore still gets the ETag interceptor
                        // for requests made after the graph exists.
                        AppComponent component = sComponent;
                        return component == null ? chain.proceed(chain.request())
                                : component.eTagInterceptor().intercept(chain);
                    })
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sOkHttpClient;
    }

    public static CognitoTrackManager getCognitoTrackManager() {
        return sComponent.cognitoTrackManager();
    }

    public static ReportScoreManager getReportScoreUtils() {
        return sComponent.reportScoreManager();
    }

    public static LanravoReactNativeController getReactController() {
        return sComponent.reactController();
    }

    public static DeepLinkUtil getDeepLinkUtil() {
        return sComponent.deepLinkUtil();
    }
}
