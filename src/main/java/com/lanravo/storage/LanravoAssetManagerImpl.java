package com.lanravo.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.util.SparseArray;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.BundleUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.XmlParseHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParserException;

public class LanravoAssetManagerImpl implements LanravoAssetManager {

    /**
     * These names become extras in every update intent and job bundle, so whatever reads those
     * intents must use the same names.
     */
    static final String REQUEST_CODE = "REQUEST_CODE";
    static final String URL = "URL";
    static final String PATH = "PATH";
    static final String BACKUP = "BACKUP";
    static final String TYPE = "TYPE";
    static final String LAZY = "LAZY";
    static final String OTA_PACKAGE_TYPE = "OTA_PACKAGE_TYPE";

    private static final String ASSETS_SCHEME = "assets://";
    /**
     * Static, so ids are shared by every instance for the life of the process and are never
     * persisted.
     */
    private static final Map<String, Integer> FILE_UPDATE_IDS = new HashMap<>();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so pre-Lollipop lazy updates fire 30 minutes after they are
     * requested.
     */
    private static final long FILE_UPDATE_DELAY_MILLIS = 30 * 60 * 1000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; the job runs within one hour even if the idle condition is
     * never met.
     */
    private static final long FILE_UPDATE_OVERRIDE_DEADLINE_MILLIS = 60 * 60 * 1000;
    @VisibleForTesting
    Component mAssetManagerComponent;
    @Inject
    Context mContext;

    @Inject
    @Nullable
    AlarmManager mAlarmManager;

    @Inject
    @NonNull
    IJobScheduler mJobScheduler;

    @Inject
    @NonNull
    XmlParseHelper mXmlParseHelper;

    /**
     * A list per request code, so several callers can wait on the same code; an entry lives until
     * its result is delivered.
     */
    private SparseArray<List<FileUpdateObserver>> mObservers = new SparseArray<>();

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent owner, LanravoAssetManager assetManager) {
        // The component is built and kept, and the next line fills the @Inject fields; every other
        // method relies on those fields, so inject must run first.
        mAssetManagerComponent = owner.assetManagerBuilder().lanravoAssetManager(assetManager).managerModule(new ManagerModule()).build();
        mAssetManagerComponent.inject(LanravoAssetManagerImpl.this);
    }

    @Override
    @NonNull
    public String[] getDirectoryFileNames(String directoryPath) {
        // listFiles returns null when the directory is missing or is not a directory, which yields
        // an empty array; only direct children are named, in the order the file system gives them.
        File directory = directoryPath.startsWith("/") ? new File(directoryPath) : new File(this.mContext.getFilesDir(), directoryPath);
        File[] files = directory.listFiles();
        if (files == null) {
            return new String[0];
        }
        String[] fileNames = new String[files.length];
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = files[i].getName();
        }
        return fileNames;
    }

    @Override
    public boolean deleteLocalFile(String filePath) {
        // An absolute path is used as is, as existsLocalFile takes it; anything else is relative to
        // the files directory or the no-backup directory.
        if (!existsLocalFile(filePath)) {
            return false;
        }
        File file = filePath.startsWith("/") ? new File(filePath) : new File(this.mContext.getFilesDir(), filePath);
        if (!file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new File(mContext.getNoBackupFilesDir(), filePath).delete();
        }
        return file.exists() && file.delete();
    }

    @Override
    public int getFileUpdateId(String path) {
        // Ids are handed out sequentially, once per path
        if (!FILE_UPDATE_IDS.containsKey(path)) {
            // Example: the first new path gets 1 and the next gets 2; asking again for the first
            // still returns 1.
            FILE_UPDATE_IDS.put(path, FILE_UPDATE_IDS.size() + 1);
        }
        return FILE_UPDATE_IDS.get(path);
    }

    @Override
    public void updateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, OtaPackageType type) {
        // Backup defaults to true.
        updateLocalFile(requestCode, url, path, observer, true, type);
    }

    @Override
    public void updateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, boolean shouldBackup, OtaPackageType type) {
        if (url == null || path == null) {
            ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "(%s) updateLocalFile failed with invalid file path (url: %s, path: %s)", "FILE_UPDATE", url, path));
            return;
        }

        // The observer is stored before the request is scheduled, so a result can always find it;
        // a null url or path returns earlier and stores nothing.
        storeUpdateObserver(requestCode, observer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lazyUpdateLollipop(requestCode, url, path, shouldBackup, type);
        } else {
            lazyUpdatePreLollipop(requestCode, url, path, shouldBackup, type);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void lazyUpdateLollipop(int requestCode, String url, String path, boolean shouldBackup, OtaPackageType type) {
        ComponentName component = new ComponentName(mContext, FileUpdate.UpdateJobService.class);
        final Intent updateIntent = getUpdateIntent(requestCode, url, path, shouldBackup, type);
        // The intent is built only for its extras, converted because JobInfo accepts only a
        // PersistableBundle; unlike the pre-Lollipop path, no TYPE extra is added.
        PersistableBundle bundle = BundleUtils.toPersistable(updateIntent.getExtras());
        // The job id is the request code, so scheduling the same code again replaces a pending
        // job. The job waits for an idle device and any network, but the deadline lets it run
        // within an hour regardless.
        JobInfo.Builder builder = new JobInfo.Builder(requestCode, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(FILE_UPDATE_OVERRIDE_DEADLINE_MILLIS)
                .setRequiresDeviceIdle(true)
                .setExtras(bundle);

        mJobScheduler.schedule(builder.build());
    }

    private void lazyUpdatePreLollipop(int requestCode, String url, String path, boolean shouldBackup, OtaPackageType otaPackageType) {
        // Without the alarm service the request is dropped silently, although its observer has
        // already been stored.
        if (mAlarmManager == null) {
            return;
        }

        long trigger = SystemClock.elapsedRealtime() + FILE_UPDATE_DELAY_MILLIS;
        final Intent updateIntent = getUpdateIntent(requestCode, url, path, shouldBackup, otaPackageType);
        // Marks the intent as lazy; the immediate path in forceUpdateLocalFile sends the same
        // extras without this marker.
        updateIntent.putExtra(TYPE, LAZY);
        // The requestCode is the PendingIntent request code, so alarms sharing a code overwrite
        // each other, the latest url and path replacing the pending ones.
        PendingIntent service = PendingIntent.getService(mContext, requestCode, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME counts time spent asleep but does not wake the device, so the alarm
        // fires at the first wake after the trigger time.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME, trigger, service);
    }

    @Override
    public void forceUpdateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, OtaPackageType type) {
        forceUpdateLocalFile(requestCode, url, path, observer, true, type);
    }

    @Override
    public void forceUpdateLocalFile(int requestCode, @Nullable String url, @Nullable String path, @Nullable FileUpdateObserver observer, boolean shouldBackup, OtaPackageType type) {
        if (url == null || path == null) {
            ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "(%s) forceUpdateLocalFile failed with invalid file path (url: %s, path: %s)", "FILE_UPDATE", url, path));
            return;
        }

        storeUpdateObserver(requestCode, observer);
        // Starts the update service right away, with no job, alarm or network condition in
        // between.
        mContext.startService(getUpdateIntent(requestCode, url, path, shouldBackup, type));
    }

    private void storeUpdateObserver(int requestCode, @Nullable FileUpdateObserver observer) {
        if (observer == null) {
            return;
        }

        if (observer instanceof Context) {
            // The manager holds observers until a result arrives, so a Context would stay
            // referenced; it is refused before anything is stored.
            throw new IllegalArgumentException("Unable to report Long-Running Task result to Context. This is a memory leak.");
        }

        List<FileUpdateObserver> observers = mObservers.get(requestCode);
        if (observers == null) {
            observers = new ArrayList<>();
        }

        // There is no duplicate check: registering the same observer twice under one code notifies
        // it twice.
        observers.add(observer);
        mObservers.put(requestCode, observers);
    }

    @Override
    public void onFileUpdateResult(int requestCode, Integer updateResult) {
        List<FileUpdateObserver> observers = mObservers.get(requestCode);
        // Observers are called in registration order and then the whole list is removed, so
        // delivery happens once. A second result for the same code reaches nobody. If observers
        // exist, a null updateResult throws NullPointerException when it is unboxed to int.
        if (observers != null && observers.size() != 0) {
            for (FileUpdateObserver observer : observers) {
                observer.onUpdateResult(requestCode, updateResult);
            }

            mObservers.remove(requestCode);
        }
    }

    @Override
    public boolean existsLocalFile(@NonNull String path) {
        if (path.startsWith(ASSETS_SCHEME)) {
            String assetPathName = path.substring(ASSETS_SCHEME.length());
            try {
                return Arrays.asList(mContext.getResources().getAssets().list("")).contains(assetPathName);
            } catch (IOException e) {
                // A failed listing falls through to false.
                e.printStackTrace();
            }
        } else {
            File file = path.startsWith("/") ? new File(path) : new File(mContext.getFilesDir(), path);
            // Fall back to the no-backup directory when the file is not in the regular one
            if (!file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new File(mContext.getNoBackupFilesDir(), path).exists();
            }

            return file.exists();
        }
        return false;
    }

    @Override
    public boolean isMinimumFileSize(@NonNull String path, int minimumSizeInBytes) {
        // Same lookup order as existsLocalFile. Example: a 100-byte file passes a minimum of 100
        // and fails 101; a missing file is false even with a minimum of 0.
        File file = path.startsWith("/") ? new File(path) : new File(mContext.getFilesDir(), path);
        if (!file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            file = new File(mContext.getNoBackupFilesDir(), path);
        }

        return file.exists() && file.length() >= minimumSizeInBytes;
    }

    @Override
    @NonNull
    public String getFileAbsolutePath(String path) {
        File file;
        // This order is the reverse of existsLocalFile: the no-backup directory wins when the file
        // is there. If the file exists nowhere, the regular path is returned, so the result is
        // never null but may name a missing file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            file = new File(mContext.getNoBackupFilesDir(), path);
        }

        else {
            file = null;
        }

        if (file == null || !file.exists()) {
            file = path.startsWith("/") ? new File(path) : new File(mContext.getFilesDir(), path);
        }

        return file.getAbsolutePath();
    }

    @Override
    @NonNull
    public String getLocalFileDataString(@NonNull String path) {
        if (path.startsWith(ASSETS_SCHEME)) {
            return getAssetDataString(path.substring(ASSETS_SCHEME.length()));
        }

        // A copy in the no-backup directory is read in preference to the regular one; a missing
        // file ends as an empty string through getFileDataString.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(mContext.getNoBackupFilesDir(), path);
            if (file.exists()) {
                return getFileDataString(file.getAbsolutePath(), true);
            }
        }
        return path.startsWith("/") ? getFileDataString(path, true) : getFileDataString(path);
    }

    @Override
    @NonNull
    public String getResourceFileDataString(int resourceId) {
        return getResourceDataString(resourceId);
    }

    @Override
    @Nullable
    public <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int resourceId, Class<T> cls) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        // Unlike the string readers, parsing and I/O failures are thrown to the caller instead of
        // becoming an empty result.
        return mXmlParseHelper.parse(mContext.getResources().getXml(resourceId), cls);
    }

    @NonNull
    private String getAssetDataString(@NonNull String assetPath) {
        AssetManager assets = mContext.getResources().getAssets();
        BufferedReader reader = null;
        // If open throws, reader is still null and close receives null; the resulting
        // NullPointerException is caught there and printed.
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(assets.open(assetPath));
            reader = new BufferedReader(inputStreamReader);
            return getDataString(reader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }

        return "";
    }

    @NonNull
    private String getFileDataString(@NonNull String filePath) {
        return getFileDataString(filePath, false);
    }

    @NonNull
    private String getFileDataString(String filePath, boolean useFullPath) {
        File file = useFullPath ? new File(filePath) : new File(mContext.getFilesDir(), filePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return getDataString(reader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }

        return "";
    }

    @NonNull
    private String getResourceDataString(int resourceId) {
        Resources resources = mContext.getResources();
        BufferedReader reader = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(resources.openRawResource(resourceId));
            reader = new BufferedReader(inputStreamReader);
            return getDataString(reader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }

        return "";
    }

    @NonNull
    private static String getDataString(BufferedReader bufferedReader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                return stringBuilder.toString();
            }

            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(line);
        }
    }

    private void close(Closeable reader) {
        try {
            reader.close();
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @VisibleForTesting
    Intent getUpdateIntent(int requestCode, @NonNull String url, @NonNull String path, boolean shouldBackup, OtaPackageType type) {
        // The explicit target is FileUpdate.UpdateService; the job path reuses only these extras
        // and targets the job service instead. The enum is stored by its constant name.
        Intent intent = new Intent(mContext, FileUpdate.UpdateService.class);
        intent.putExtra(REQUEST_CODE, requestCode);
        intent.putExtra(URL, url);
        intent.putExtra(PATH, path);
        intent.putExtra(BACKUP, shouldBackup);
        intent.putExtra(OTA_PACKAGE_TYPE, type.name());

        return intent;
    }

    public static class ThemeManagerImpl implements ThemeManager {

        @VisibleForTesting
        ThemeManager.Component mThemeComponent;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent owner, ThemeManager themeManager) {
            // Same pattern as the outer inject: build the theme subcomponent with this manager and
            // a fresh module, then inject.
            mThemeComponent = owner.themeBuilder().themeManager(themeManager).managerModule(new ThemeManager.ManagerModule()).build();
            mThemeComponent.inject(ThemeManagerImpl.this);
        }
    }
}
