/*
 * Declares the contract for reading and updating app-local files, assets and raw resources, plus
 * the dependency-injection wiring its implementation needs. An implementation receives the
 * application component through the inherited initializer. That call builds the nested Component
 * subcomponent, binding the manager instance and a ManagerModule, and then injects the
 * implementation's fields. ManagerModule supplies the job-scheduling wrapper and the alarm
 * service, each held once per LanravoAssetManagerScope component. Update requests carry a request
 * code that links them to FileUpdateObserver callbacks, which onFileUpdateResult later feeds.
 * ThemeManager repeats the same initializer and subcomponent pattern under its own scope.
 */
package com.lanravo.storage;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.XmlParseHelper;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

import org.xmlpull.v1.XmlPullParserException;

public interface LanravoAssetManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoAssetManager> {

    /**
     * Log tag the implementation uses when it rejects an update request whose url or path is null.
     */
    String TAG = "LANRAVO_ASSET_MANAGER";

    @NonNull
    String[] getDirectoryFileNames(String path);

    boolean deleteLocalFile(String path);

    /**
     * In the implementation, the id is a small positive number handed out once per name, so
     * repeated calls with the same name return the same id.
     */
    int getFileUpdateId(String fileName);

    void updateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, OtaPackageType type);

    void updateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, boolean shouldBackup, OtaPackageType type);

    void forceUpdateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, OtaPackageType type);

    void forceUpdateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, boolean shouldBackup, OtaPackageType type);

    /**
     * Delivers the outcome for a request code to the observers that the update methods registered
     * under that same code.
     */
    void onFileUpdateResult(int requestCode, Integer updateResult);

    boolean existsLocalFile(@NonNull String path);

    boolean isMinimumFileSize(@NonNull String path, int minimumSize);

    @NonNull
    String getFileAbsolutePath(String path);

    @NonNull
    String getLocalFileDataString(@NonNull String path);

    @NonNull
    String getResourceFileDataString(int resourceId);

    @Nullable
    <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int resourceId, Class<T> cls) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException;

    @LanravoAssetManagerScope
    @Subcomponent(modules = {ManagerModule.class})
    interface Component {
        void inject(LanravoAssetManagerImpl manager);

        @Subcomponent.Builder
        interface Builder {
            Component build();

            @BindsInstance
            Builder lanravoAssetManager(LanravoAssetManager assetManager);

            @BindsInstance
            Builder managerModule(ManagerModule module);
        }
    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LanravoAssetManagerScope {
    }

    /**
     * The one method callers need from JobScheduler; the provided instance does its own version
     * and null checks, so callers just call schedule.
     */
    interface IJobScheduler {
        void schedule(JobInfo job);
    }

    @dagger.Module
    class ManagerModule {
        @LanravoAssetManagerScope
        @Provides
        @NonNull
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        IJobScheduler provideScheduler(Context context) {
            // The lambda checks the SDK level again each time it runs and looks up the
            // JobScheduler service on every call; if the service is null, the job is dropped
            // without an error.
            return (job) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (scheduler != null) {
                        scheduler.schedule(job);
                    }
                }
            };
        }

        @LanravoAssetManagerScope
        @Provides
        @Nullable
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        AlarmManager provideAlarmManager(Context context) {
            // May return null, which is why the field it feeds is marked nullable and the
            // pre-Lollipop update path checks it before use.
            return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
    }

    /**
     * The implementation keeps observers until the result for their request code arrives, and for
     * that reason it refuses observers that are a Context.
     */
    interface FileUpdateObserver {
        void onUpdateResult(int requestCode, int result);
    }

    interface ThemeManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ThemeManager> {

        @ThemeScope
        @Subcomponent(modules = {ManagerModule.class})
        interface Component {
            void inject(LanravoAssetManagerImpl.ThemeManagerImpl manager);

            @Subcomponent.Builder
            interface Builder {
                Component build();

                @BindsInstance
                Builder themeManager(ThemeManager themeManager);

                @BindsInstance
                Builder managerModule(ManagerModule module);
            }
        }

        @Scope
        @Documented
        @Retention(RetentionPolicy.RUNTIME)
        @interface ThemeScope {
        }

        @dagger.Module
        class ManagerModule {

        }
    }
}
