package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.XmlParseHelper;

import java.lang.ref.WeakReference;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Provides;

/**
 * Holds the SDK's dependency graph ({@link AppComponent}) for the process and the activity that is
 * current for it ({@code @Named("Current")}), and hands out its shared objects to code that is not
 * injected.
 */
public class LanravoApplicationDelegate {

    private static AppComponent sComponent;
    private static Context sContext;
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    private LanravoApplicationDelegate() {
    }

    /**
     * Implemented by objects that inject themselves from a component, usually by building their own
     * subcomponent from it.
     */
    public interface LanravoComponentInitializer<C, T> {
        void inject(C component, T self);
    }

    @Singleton
    @dagger.Component(modules = AppModule.class)
    public interface AppComponent {
        PreferencesManager.LanravoManager.Component.Builder lanravoPreferencesManagerBuilder();
        PreferencesManager.UserManager.Component.Builder userPreferencesManagerBuilder();
        PreferencesManager.DefaultManager.Component.Builder defaultPreferencesManagerBuilder();

        PreferencesManager.LanravoManager lanravoPreferencesManager();
        PreferencesManager.UserManager userPreferencesManager();
        PreferencesManager.DefaultManager defaultPreferencesManager();
        DeviceUtils deviceUtils();
        PermissionUtils permissionUtils();
        LocationUtils locationUtils();
        ConcurrencyUtil concurrencyUtil();
        XmlParseHelper xmlParseHelper();

        @dagger.Component.Builder
        interface Builder {
            @BindsInstance Builder context(Context context);
            AppComponent build();
        }
    }

    @dagger.Module
    static class AppModule {
        @Provides
        @Nullable
        @Named("Current")
        static Activity provideCurrentActivity() {
            return sCurrentActivity.get();
        }

        @Provides
        @Singleton
        static PreferencesManager.LanravoManager provideLanravoManager(AppComponent component) {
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
        }
        registerDaggerActivity(activity);
    }

    @Nullable
    public static AppComponent getComponent() {
        return sComponent;
    }

    /** Makes {@code activity} the current one ({@code @Named("Current")}). */
    public static void registerDaggerActivity(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
    }

    /** Forgets {@code activity} if it is still the current one. */
    public static void unregisterDaggerActivity(Activity activity) {
        if (sCurrentActivity.get() == activity) {
            sCurrentActivity = new WeakReference<>(null);
        }
    }

    /** The application context, once {@link #initDagger(Activity)} has run. */
    public static Context getContext() {
        return sContext;
    }

    @Nullable
    public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
        return sComponent == null ? null : sComponent.lanravoPreferencesManager();
    }

    public static DeviceUtils getDeviceUtils() {
        return sComponent.deviceUtils();
    }

    public static PermissionUtils getPermissionUtils() {
        return sComponent.permissionUtils();
    }

    public static LocationUtils getLocationUtils() {
        return sComponent.locationUtils();
    }
}
