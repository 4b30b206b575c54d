/*
 * Chooses and authenticates the React Native JavaScript bundle and theme JSON, prefers downloaded
 * OTA copies over the packaged ones, and starts their download. Local OTA files live under an
 * "ota" directory and are named after the SDK version and game id. getJsBundlePath and
 * getThemeJsonString pick a source in priority order and record it in mJsBundleSource and
 * mThemeSource, so getJsBundleSource and getThemeSource only reflect the latest selection. update
 * asks LanravoAssetManager to fetch both files, and the manager reports back through
 * onUpdateResult. Signature checks and download outcomes are reported to CognitoTrackManager as
 * analytics events.
 */
package com.lanravo.react;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.OtaPackageType;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.SecurityUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * This class provides the react native javascript bundle to be utilized within the ReactActivity.
 * Handles no-ota case, new ota-update applied, and old ota-update on startup. Handles updating /
 * downloading of the remote ota javascript bundle package (index.android.bundle) and theme.json
 */
@LanravoReactNativeController.LanravoReactNativeScope
class LanravoOTAPackage implements LanravoAssetManager.FileUpdateObserver {

    private static final String TAG = "LANRAVO_OTA_PACKAGE";

    /**
     * Values sent under the RESULT key for signature-check events; the two keys below choose
     * between the theme and JS bundle event names.
     */
    private static final String VALIDATION_PASSED = "VALIDATION_PASSED";
    private static final String VALIDATION_FAILED = "VALIDATION_FAILED";

    private static final String THEME_VALIDATION_RESULT = "THEME_VALIDATION_RESULT";
    private static final String JS_VALIDATION_RESULT = "JS_VALIDATION_RESULT";

    /**
     * Update outcomes for the JS bundle, picked from a status code by getJsBundleResultMessage.
     */
    private static final String CLIENT_FAILED_UPDATE = "CLIENT_FAILED_UPDATE";
    private static final String UPDATE_APPLIED = "UPDATE_APPLIED";
    private static final String UPDATE_FAILED = "UPDATE_FAILED";

    /**
     * Download outcomes for the theme, picked from a status code by getThemeResultMessage.
     */
    private static final String CLIENT_FAILED_DOWNLOAD = "CLIENT_FAILED_DOWNLOAD";
    private static final String DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
    private static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";

    /**
     * Shared by both result mappers for status 304.
     */
    private static final String NOT_REQUIRED = "NOT_REQUIRED";

    /**
     * Keys of the maps built by getSemanticVersions and read by isStaleVersion.
     */
    private static final String VERSION_MAJOR = "versionMajor";
    private static final String VERSION_MINOR = "versionMinor";
    private static final String VERSION_PATCH = "versionPatch";
    private static final String VERSION_BUILD = "versionBuild";

    /**
     * Remote file names appended to the base URLs, also used as the stem of the local OTA file
     * names.
     */
    @VisibleForTesting
    static final String INDEX_ANDROID_BUNDLE = "index.android.bundle";
    @VisibleForTesting
    static final String THEME_JSON = "theme.json";

    /**
     * Settings keys whose values are the remote base URLs for the bundle and the theme.
     */
    @VisibleForTesting
    static final String BASE_PACKAGE_URL = "theme.base.url";
    @VisibleForTesting
    static final String CUSTOM_THEME_URL = "theme.custom.url";

    @VisibleForTesting
    static final String JS_BUNDLE_FILE_NAME = "index_android_bundle";
    @VisibleForTesting
    static final String CUSTOM_THEME_JSON = "custom_theme.json";
    @VisibleForTesting
    static final String ASSETS_SCHEME = "assets://";

    /**
     * Keys shared by the remote URL map and the local path map, so the same key pairs a download
     * source with its target file.
     */
    private static final String PACKAGE_URL = "PACKAGE_URL";
    private static final String THEME_URL = "THEME_URL";

    /**
     * Minimum sizes passed to isMinimumFileSize; a local OTA file below its limit is ignored and
     * the packaged copy is used.
     */
    private static final int MINIMUM_JS_BUNDLE_SIZE = 4000000;
    private static final int MINIMUM_THEME_JSON_SIZE = 5000;

    private static final String RESULT = "result";
    private static final String UPDATE_JS_RESULT = "UPDATE_JS_RESULT";
    private static final String UPDATE_THEME_RESULT = "UPDATE_THEME_RESULT";

    private static final String ROOTED_DEVICE_DETECTED = "Rooted Device Detected!";

    /**
     * Ids returned by getFileUpdateId in update; onUpdateResult compares incoming ids against them
     * to tell the two downloads apart. Both stay 0 until update runs.
     */
    private int mJsBundleRequestCode;
    private int mThemeRequestCode;

    /**
     * Set as a side effect by getJsBundlePath; it starts as ASSETS, the fallback that method
     * returns.
     */
    private LanravoReactNativeControllerImpl.Source mJsBundleSource = LanravoReactNativeControllerImpl.Source.ASSETS;
    /**
     * Set as a side effect by getThemeJsonString and its helpers; NONE until a theme has been
     * selected.
     */
    private LanravoReactNativeControllerImpl.Source mThemeSource = LanravoReactNativeControllerImpl.Source.NONE;

    /**
     * OTA version reported by getOTAVersion; taken from preferences at construction and replaced
     * by onLaunchDataUpdated.
     */
    private String mVersion;

    @Inject
    @NonNull
    LanravoAssetManager mAssetManager;

    @Inject
    @NonNull
    Context mContext;

    @Inject
    @NonNull
    CognitoTrackManager mCognitoTrackManager;

    /**
     * Supplies the activity in front, if any; it is used only to block the app after a failed JS
     * bundle signature check.
     */
    @Inject
    @Named("Current")
    @Nullable
    Provider<Activity> mActivity;

    private PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    LanravoOTAPackage(PreferencesManager.LanravoManager lanravoPreferences) {
        mLanravoPreferences = lanravoPreferences;
        mVersion = lanravoPreferences.getOTAVersion();
    }

    /**
     * Deletes OTA files built for an older SDK version, then drops the stored ETag of any remote
     * URL whose file is no longer in use. Nothing happens when the settings hold no remote URLs.
     */
    void releaseStaleAssets() {
        Map<String, String> remotePaths = getRemoteUrls();

        if (!arePathsValid(remotePaths)) {
            return;
        }

        // Each name in the ota directory is parsed for a version. For example, a file made for SDK
        // 22.0.18 and game id 42 parses as 22.0.18 with build 42, so it is not older than the
        // current 22.0.18 with build 0.
        for (String file : mAssetManager.getDirectoryFileNames("ota")) {
            HashMap<String, Integer> localVersions = getSemanticVersions(file);
            // The current version is rebuilt from getSDKVersionCode without a build number, so its
            // build is 0.
            HashMap<String, Integer> remoteVersions = getSemanticVersions(getSDKVersionCode());

            if (isStaleVersion(localVersions, remoteVersions)) {
                // File version expired, remove file
                if (!mAssetManager.deleteLocalFile("ota" + File.separator + file)) {
                    ContraUtils.log(TAG, "d", "Unable to delete local file: " + file);
                }
            }
        }

        // If the bundle falls back to the assets copy, invalidate the etag (package url)
        if (getJsBundlePath().equals(ASSETS_SCHEME + JS_BUNDLE_FILE_NAME)) {
            mLanravoPreferences.removeETag(getRemoteUrls().get(PACKAGE_URL));
        }

        // If no OTA theme is in use, invalidate the etag (theme url)
        Object json = getThemeJsonPath(false);

        // A String path means an OTA theme is selected; the raw resource id and the custom asset
        // theme both mean the downloaded theme is unused.
        if (json instanceof Integer && (int) json == R.raw.theme ||
                (ASSETS_SCHEME + CUSTOM_THEME_JSON).equals(json)) {
            mLanravoPreferences.removeETag(getRemoteUrls().get(THEME_URL));
        }
    }

    /**
     * Returns true when the local version sorts strictly before the remote one. Each version
     * becomes one number: 22.0.18 with build 42 gives 22*10000 + 0*100 + 18 + 42*0.01 = 220018.42.
     * The build adds only hundredths, so it matters only when major, minor and patch are equal.
     */
    private boolean isStaleVersion(HashMap<String, Integer> localVersions, HashMap<String, Integer> remoteVersions) {
        // Multiply major by 100^2 (10000), minor by 100^1 (100), patch by 100^0 (1)
        double majorMinorPatch;
        majorMinorPatch = localVersions.get(VERSION_MAJOR) * 10000;
        majorMinorPatch += localVersions.get(VERSION_MINOR) * 100;
        majorMinorPatch += localVersions.get(VERSION_PATCH);

        double local = majorMinorPatch;
        local += localVersions.get(VERSION_BUILD) * .01;

        majorMinorPatch = remoteVersions.get(VERSION_MAJOR) * 10000;
        majorMinorPatch += remoteVersions.get(VERSION_MINOR) * 100;
        majorMinorPatch += remoteVersions.get(VERSION_PATCH);

        double remote = majorMinorPatch;
        remote += remoteVersions.get(VERSION_BUILD) * .01;

        // Equal versions are not stale, so a file for the current SDK is kept.
        return local < remote;
    }

    /**
     * Also sets mJsBundleSource to OTA or ASSETS. The OTA file is used only if it exists, is not
     * older than the SDK version and has at least MINIMUM_JS_BUNDLE_SIZE.
     */
    @NonNull
    // Returns updated file if it exists and it hasn't expired, or returns the default file
    public String getJsBundlePath() {
        Map<String, String> localPaths = getLocalPaths();

        if (isValidLocalFile(localPaths, PACKAGE_URL, MINIMUM_JS_BUNDLE_SIZE)) {
            mJsBundleSource = LanravoReactNativeControllerImpl.Source.OTA;
            return mAssetManager.getFileAbsolutePath(localPaths.get(PACKAGE_URL));
        }

        mJsBundleSource = LanravoReactNativeControllerImpl.Source.ASSETS;
        return ASSETS_SCHEME + JS_BUNDLE_FILE_NAME;
    }

    /**
     * Helper method to make sure JS bundle file has signature check first
     */
    @SuppressLint("StaticFieldLeak")
    void handleJsBundleFileAuthentication() {
        // The check runs on the AsyncTask thread pool because it reads the whole bundle;
        // onPostExecute then reports the result on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                String packagePath = getJsBundlePath();
                String packageJson = mAssetManager.getLocalFileDataString(packagePath);
                boolean signatureValid = SecurityUtil.verifyJsBundleSignature(packageJson);

                if (!signatureValid) {
                    // Only a downloaded bundle is deleted, and getJsBundlePath returns an absolute
                    // path for it, so java.io.File can reach it. The packaged asset copy cannot be
                    // deleted, but a bad signature there still returns false.
                    if (!packagePath.equals(ASSETS_SCHEME + JS_BUNDLE_FILE_NAME)) {
                        // Delete the invalid OTA bundle file
                        boolean isDeleteSuccessful = false;

                        File staleJsBundle = new File(packagePath);
                        if (staleJsBundle.exists()) {
                            isDeleteSuccessful = staleJsBundle.delete();
                        }


                        ContraUtils.log(TAG, "w", "Invalid OTA JS bundle detected: deleting file, success: " + isDeleteSuccessful);
                    }

                    // Returning false makes onPostExecute report the failure and block the app.
                    return false;
                }

                return true;
            }

            // isJsBundleFile is true, so a failed check closes the activity in front.
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                handleAuthenticationResults(success, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records a validation event for the theme or JS bundle with VALIDATION_PASSED or
     * VALIDATION_FAILED. Only a failed JS bundle check ends the visible activity; a failed theme
     * check is only tracked.
     */
    private void handleAuthenticationResults(boolean signatureValid, boolean isJsBundleFile) {
        String actionType = LanravoOTAPackage.THEME_VALIDATION_RESULT;
        if (isJsBundleFile) {
            actionType = LanravoOTAPackage.JS_VALIDATION_RESULT;
        }
        Map<String, String> metaData = new HashMap<>();
        metaData.put(RESULT, signatureValid ? VALIDATION_PASSED : VALIDATION_FAILED);
        mCognitoTrackManager.trackEvent(actionType, metaData, null);

        // With no visible activity, a failed check is tracked but nothing is shown.
        Activity visibleActivity = mActivity.get();
        if (!signatureValid && isJsBundleFile && visibleActivity != null) {
            // A plain Activity has no support fragment manager, so it gets a toast and is closed
            // at once; an AppCompatActivity gets a dialog instead.
            if (!(visibleActivity instanceof AppCompatActivity)) {
                Toast.makeText(visibleActivity, ROOTED_DEVICE_DETECTED, Toast.LENGTH_LONG).show();
                visibleActivity.finish();
            } else {
                showAuthenticationFailureDialog((AppCompatActivity) visibleActivity);
            }
        }
    }

    /**
     * Shows a dialog with no cancel button. Both button callbacks close the activity, so the user
     * cannot go on with the unverified bundle.
     */
    private void showAuthenticationFailureDialog(@NonNull final AppCompatActivity activity) {
        final GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(
                R.string.skz_block_unverified_code_title,
                R.string.skz_block_unverified_code_message,
                R.string.skz_ok
        );
        alertDialog.setShowCancelButton(false);
        alertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override public void onDialogPositiveClick(DialogFragment dialog) {
                activity.finish();
            }
            @Override public void onDialogNegativeClick(DialogFragment dialog) {
                activity.finish();
            }
        });
        alertDialog.show(activity.getSupportFragmentManager());
    }

    /**
     * Priority is a valid OTA theme file, then the custom theme in assets, then the raw theme
     * resource. mThemeSource is set to match, and an asset theme that fails authentication falls
     * back to the raw resource.
     */
    @NonNull
    // Returns the OTA or custom theme.json if available, otherwise the default theme resource
    public String getThemeJsonString() {
        Object json = getThemeJsonPath(false);

        // Integer means the raw resource id returned by getThemeJsonPath.
        if (json instanceof Integer) {
            mThemeSource = LanravoReactNativeControllerImpl.Source.RAW;
            return mAssetManager.getResourceFileDataString((int) json);
        } else if (json instanceof String && ((String) json).startsWith(ASSETS_SCHEME)){
                mThemeSource = LanravoReactNativeControllerImpl.Source.ASSETS;
                return getAuthenticatedThemeJsonString((String) json);
        } else if (json instanceof String) {
            mThemeSource = LanravoReactNativeControllerImpl.Source.OTA;
            return mAssetManager.getLocalFileDataString((String) json);
        }

        // getThemeJsonPath is @NonNull and returns only a String or an Integer, so this line runs
        // only if that changes.
        mThemeSource = LanravoReactNativeControllerImpl.Source.NONE;
        return "";
    }

    /**
     * Reports the check result through handleAuthenticationResults as a theme event, so a failure
     * never closes the activity. On failure the raw resource theme is returned instead.
     */
    private String getAuthenticatedThemeJsonString(String path) {
        String themeJson = mAssetManager.getLocalFileDataString(path);
        boolean authenticated = SecurityUtil.verifyThemeJsonSignature(themeJson);

        handleAuthenticationResults(authenticated, false);
        if (authenticated) {
            return getDecryptedThemeJson(themeJson);
        }

        return getResourceThemeJson();
    }

    /**
     * The text is decrypted only when SecurityUtil.isEncrypted says so; plain JSON is returned
     * unchanged.
     */
    @NonNull
    private String getDecryptedThemeJson(String themeJson) {
        String decryptedThemeJson = themeJson;
        if (SecurityUtil.isEncrypted(themeJson)) {
            decryptedThemeJson = SecurityUtil.getDecryptedThemeJson(themeJson);
        }

        mThemeSource = LanravoReactNativeControllerImpl.Source.ASSETS;
        return decryptedThemeJson;
    }

    /**
     * Calls getThemeJsonPath with skipOTA true, which returns the raw resource id, so neither the
     * OTA nor the custom theme can be picked again.
     */
    @NonNull
    private String getResourceThemeJson() {
        // Theme is not authenticated, switch to theme resource
        mThemeSource = LanravoReactNativeControllerImpl.Source.RAW;
        Object json = getThemeJsonPath(true);
        if (json instanceof Integer) {
            return mAssetManager.getResourceFileDataString((int) json);
        }

        return "";
    }

    @NonNull
    private Object getThemeJsonPath(boolean skipOTA) {
        Map<String, String> localPaths = getLocalPaths();

        if (!skipOTA) { // do not consider ota theme json
            if (isValidLocalFile(localPaths, THEME_URL, MINIMUM_THEME_JSON_SIZE)) {
                return localPaths.get(THEME_URL);
            } else if (mAssetManager.existsLocalFile(ASSETS_SCHEME + CUSTOM_THEME_JSON)) {
                return ASSETS_SCHEME + CUSTOM_THEME_JSON;
            }
        }

        // Reached when skipOTA is true or when neither OTA nor custom theme is available.
        return R.raw.theme;
    }

    /**
     * Starts downloads of both remote files into their local OTA paths. force picks
     * forceUpdateLocalFile over updateLocalFile. Nothing is requested when the settings give no
     * remote URLs.
     */
    void update(boolean force) {
        Map<String, String> remotePaths = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();

        if (!arePathsValid(remotePaths, localPaths)) {
            return;
        }

        String remoteJSPath = remotePaths.get(PACKAGE_URL);
        String localJSPath = localPaths.get(PACKAGE_URL);

        String remoteThemePath = remotePaths.get(THEME_URL);
        String localThemePath = localPaths.get(THEME_URL);

        // The ids must be stored before the requests start, so onUpdateResult can match callbacks
        // that arrive later.
        mJsBundleRequestCode = mAssetManager.getFileUpdateId(localJSPath);
        mThemeRequestCode = mAssetManager.getFileUpdateId(localThemePath);

        // The bundle and theme requests go out in the same call, each tagged with its
        // OtaPackageType.
        if (force) {
            mAssetManager.forceUpdateLocalFile(mJsBundleRequestCode, remoteJSPath, localJSPath, this, false, OtaPackageType.JsBundle);
            mAssetManager.forceUpdateLocalFile(mThemeRequestCode, remoteThemePath, localThemePath, this, false, OtaPackageType.Theme);
        } else {
            mAssetManager.updateLocalFile(mJsBundleRequestCode, remoteJSPath, localJSPath, this, false, OtaPackageType.JsBundle);
            mAssetManager.updateLocalFile(mThemeRequestCode, remoteThemePath, localThemePath, this, false, OtaPackageType.Theme);
        }
    }

    /**
     * Callback from LanravoAssetManager. The JS bundle id is checked first, so if both ids were
     * equal only a JS event would be tracked. An id matching neither request is ignored.
     */
    @Override
    public void onUpdateResult(int requestId, int status) {
        String action;
        Map<String, String> map = new HashMap<>();

        if (requestId == mJsBundleRequestCode) {
            action = UPDATE_JS_RESULT;
            map.put(RESULT, getJsBundleResultMessage(status));
            mCognitoTrackManager.trackEvent(action, map, null);
        } else if (requestId == mThemeRequestCode) {
            action = UPDATE_THEME_RESULT;
            map.put(RESULT, getThemeResultMessage(status));
            mCognitoTrackManager.trackEvent(action, map, null);
        }
    }

    /**
     * Returns null when LanravoPreferences has no instance or no settings. Otherwise both keys are
     * always present, with a null value when the base URL setting is missing.
     */
    @Nullable
    private Map<String, String> getRemoteUrls() {
        Map settings = null;
        if (LanravoPreferences.instance() != null) {
            settings = LanravoPreferences.instance().getSettings();
        }

        if (settings == null) {
            return null;
        }

        Map<String, String> remotePaths = new HashMap<>();
        String packagePath = null;
        String themePath = null;

        // A base URL "X" becomes "X/index.android.bundle"; the theme URL is built the same way
        // with theme.json.
        if (settings.containsKey(BASE_PACKAGE_URL)) {
            packagePath = (String) settings.get(BASE_PACKAGE_URL) + "/" + INDEX_ANDROID_BUNDLE;
        }

        if (settings.containsKey(CUSTOM_THEME_URL)) {
            themePath = (String) settings.get(CUSTOM_THEME_URL) + "/" + THEME_JSON;
        }

        // Both keys are put even with null values, because arePathsValid checks only that the keys
        // exist.
        remotePaths.put(PACKAGE_URL, packagePath);
        remotePaths.put(THEME_URL, themePath);

        return remotePaths;
    }

    /**
     * Never null; holds the versioned local file paths for the bundle and theme under the same
     * keys as getRemoteUrls.
     */
    @NonNull
    private Map<String, String> getLocalPaths() {
        Map<String, String> localPaths = new HashMap<>();
        localPaths.put(PACKAGE_URL, getFormattedFilePath(INDEX_ANDROID_BUNDLE));
        localPaths.put(THEME_URL, getFormattedFilePath(THEME_JSON));
        return localPaths;
    }

    @VisibleForTesting
    String getFormattedFilePath(String filename) {
        return String.format(Locale.getDefault(), "%s%s%s-%s.%d",
            "ota",
            File.separator,
            filename,
            getSDKVersionCode(),
            mLanravoPreferences.getGameId()
        );
    }

    /**
     * "22.0.18.1077" parses to major 22, minor 0, patch 18 and build 1077. The build is left out,
     * so the result is "22.0.18".
     */
    private String getSDKVersionCode() {
        Map<String, Integer> versions = getSemanticVersions("22.0.18.1077");
        return String.format(Locale.getDefault(), "%d.%d.%d", versions.get(VERSION_MAJOR), versions.get(VERSION_MINOR), versions.get(VERSION_PATCH));
    }

    /**
     * Reads the first "a.b.c" or "a.b.c.d" group found anywhere in the string. Build defaults to 0
     * when the fourth group is absent. With no match the map is empty.
     */
    @NonNull
    private HashMap<String, Integer> getSemanticVersions(String value) {
        HashMap<String, Integer> versions = new HashMap<>();
        String regex = "(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+))?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);

        if (matcher.find()) {
            versions.put(VERSION_MAJOR, toInt(matcher.group(1)));
            versions.put(VERSION_MINOR, toInt(matcher.group(2)));
            versions.put(VERSION_PATCH, toInt(matcher.group(3)));
            versions.put(VERSION_BUILD, 0);

            if (matcher.group(4) != null) {
                versions.put(VERSION_BUILD, toInt(matcher.group(4)));
            }
        }
        return versions;
    }

    /**
     * The regex only passes digits, so parsing fails only when a number is too large for int; the
     * part then becomes -1.
     */
    private int toInt(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A local file counts as usable only when the path map has both keys, the file exists, its
     * version is not older than the SDK version and it has at least the given size.
     */
    private boolean isValidLocalFile(Map<String, String> localPaths, String key, int filesize) {
        if (!arePathsValid(localPaths) || !mAssetManager.existsLocalFile(localPaths.get(key))) {
            return false;
        }

        HashMap<String, Integer> fileVersions = getSemanticVersions(localPaths.get(key));
        HashMap<String, Integer> currentVersions = getSemanticVersions(getSDKVersionCode());
        // The file's build number here is the game id taken from its name, while the current
        // version has build 0.
        return !isStaleVersion(fileVersions, currentVersions) &&
                mAssetManager.isMinimumFileSize(localPaths.get(key), filesize);
    }

    /**
     * Checks key presence only; a key mapped to null still passes.
     */
    private boolean arePathsValid(Map<String, String> paths) {
        return paths != null && paths.containsKey(PACKAGE_URL) && paths.containsKey(THEME_URL);
    }

    private boolean arePathsValid(Map<String, String> remotePaths, Map<String, String> localPaths) {
        return arePathsValid(remotePaths) && arePathsValid(localPaths);
    }

    /**
     * When the local packager is on, LOCAL is reported whatever the last bundle selection was.
     */
    @NonNull
    public LanravoReactNativeControllerImpl.Source getJsBundleSource() {
        return mLanravoPreferences.useLocalPackager() ? LanravoReactNativeControllerImpl.Source.LOCAL : mJsBundleSource;
    }

    @NonNull
    public LanravoReactNativeControllerImpl.Source getThemeSource() {
        return mThemeSource;
    }

    /**
     * Starts as the preference value and changes only through onLaunchDataUpdated.
     */
    public String getOTAVersion() {
        return mVersion;
    }

    /**
     * With the local packager on, the version passed in is ignored and the stored preference value
     * is kept.
     */
    public void onLaunchDataUpdated(String version) {
        mVersion = mLanravoPreferences.useLocalPackager() ? mLanravoPreferences.getOTAVersion() : version;
    }

    /**
     * -1 means the client failed, 200 means the update was applied and 304 means nothing changed;
     * any other code counts as a failed update.
     */
    private String getJsBundleResultMessage(int responseCode) {
        String message;
        switch (responseCode) {
            case -1:
                message = CLIENT_FAILED_UPDATE;
                break;
            case 200:
                message = UPDATE_APPLIED;
                break;
            case 304:
                message = NOT_REQUIRED;
                break;
            default:
                message = UPDATE_FAILED;
        }
        return message;
    }

    /**
     * Same code mapping as getJsBundleResultMessage, but with download outcome names for the theme
     * event.
     */
    private String getThemeResultMessage(int responseCode) {
        String message;
        switch (responseCode) {
            case -1:
                message = CLIENT_FAILED_DOWNLOAD;
                break;
            case 200:
                message = DOWNLOAD_SUCCESS;
                break;
            case 304:
                message = NOT_REQUIRED;
                break;
            default:
                message = DOWNLOAD_FAILED;
        }
        return message;
    }
}
