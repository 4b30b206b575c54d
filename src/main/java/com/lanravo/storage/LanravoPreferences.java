package com.lanravo.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushMessage;
import com.lanravo.util.GameSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's process-wide preferences for the game: its configuration, the server it talks to, the
 * server settings, the OAuth grant and device flags. Stored in the SharedPreferences file "lanravo",
 * which {@link LanravoUserPreferences} shares for the signed-in user's data.
 * <p>
 * The game's configuration is read from the host application's manifest {@code <meta-data>}
 * ("lanravo_production", "lanravo_game_id", "lanravo_orientation", "lanravo_game_activity",
 * "lanravo_exit_activity", "lanravo_allow_exit", "lanravo_skip_ftue",
 * "lanravo_local_packager_ip"); wrappers (Unity, Cordova) may set game id, environment and
 * orientation at run time instead.
 */
public class LanravoPreferences {

    static final String PREFS_NAME = "lanravo";

    static final String SANDBOX_URL = "https://sandbox.example";
    static final String PRODUCTION_URL = "https://production.example";
    static final String PRODUCTION = "Production";
    static final String SANDBOX = "Sandbox";

    private static final String META_PRODUCTION = "lanravo_production";
    private static final String META_GAME_ID = "lanravo_game_id";
    private static final String META_ORIENTATION = "lanravo_orientation";
    private static final String META_GAME_ACTIVITY = "lanravo_game_activity";
    private static final String META_EXIT_ACTIVITY = "lanravo_exit_activity";
    private static final String META_ALLOW_EXIT = "lanravo_allow_exit";
    private static final String META_SKIP_FTUE = "lanravo_skip_ftue";
    private static final String META_LOCAL_PACKAGER_IP = "lanravo_local_packager_ip";

    // Device and game configuration: kept when the preferences are cleared on log out or log in.
    private static final String SERVER_URL = "server_url";
    private static final String CROSSPLATFORM_GAME_ID = "crossplatform_game_id";
    private static final String CROSSPLATFORM_ENVIRONMENT = "crossplatform_environment";
    private static final String CROSSPLATFORM_ORIENTATION = "crossplatform_orientation";
    private static final String FIRST_INSTALL_TIME = "first_install_time";
    private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";
    private static final String LAST_KNOWN_GAME_ID = "last_known_game_id";
    private static final String LAST_KNOWN_VERSION_CODE = "last_known_version_code";
    private static final String LOGGING = "logging_enabled";
    private static final String YOJIMBO_LOGGING = "yojimbo_logging_enabled";
    private static final String SYNC_ANALYTICS = "sync_analytics_status";
    private static final String PUSH_ENABLED = "push_enabled";

    // Grant of the signed-in user: kept by clearPrefsExceptGrantInfo.
    static final String GRANT = "grant";
    static final String GRANT_SAVED_AT = "grant_saved_at";

    static final String CURRENT_USER_ID = "current_user_id";
    private static final String SETTINGS = "settings";
    private static final String ETAGS = "etags";
    private static final String MOPUB_AD_UNITS = "mopub_ad_units";
    private static final String PUSH_MESSAGES = "push_messages";
    private static final String OTA_VERSION = "ota_version";
    private static final String CURRENT_PRESENTATION_ORIENTATION = "current_presentation_orientation";
    private static final String DENIED_PERMISSIONS = "denied_permissions";
    private static final String LAST_LOCATION = "last_location";
    private static final String ON_SAVE_ACCOUNT_SCREEN = "on_save_account_screen";
    private static final String SHOULD_FORCE_SAVE_ACCOUNT = "should_force_save_account";
    private static final String SUSPEND_HOME_ACTIVITY_STATE = "suspend_home_activity_state";
    // Written under these names by LanravoModule.disableTutorialsForLogin.
    private static final String FTUE_PLAY_TAB_TUTORIAL = "SKZFTUETabTutorialViewed";
    private static final String FTUE_MATCH_STREAM_TUTORIAL = "SKZFTUEMatchStreamTutorialViewed";

    /** Server setting keys (from GET /v1/settings) read by the flags below. */
    static final String SETTING_VIRTUAL_CURRENCY_ONLY = "virtual.currency.only";
    static final String SETTING_GDPR_ENABLED = "gdpr.enabled";
    static final String SETTING_REPLAY_BETA = "replay.beta.enabled";

    /**
     * Keys outside this list are removed on log out and log in, so a new device or game key must
     * be added here.
     */
    private static final String[] KEPT_ON_CLEAR = {SERVER_URL, CROSSPLATFORM_GAME_ID,
            CROSSPLATFORM_ENVIRONMENT, CROSSPLATFORM_ORIENTATION, FIRST_INSTALL_TIME,
            LAST_KNOWN_SERVER_URL, LAST_KNOWN_GAME_ID, LAST_KNOWN_VERSION_CODE, LOGGING,
            YOJIMBO_LOGGING, SYNC_ANALYTICS, PUSH_ENABLED};

    /** Debug-menu cycle of the sync analytics status: off, all, client API, internal, JNI bridge. */
    private static final int[] SYNC_ANALYTICS_CYCLE = {0, -1, 1, 2, 3};

    /**
     * Stored field names are snake case (savedAt is stored as saved_at), so renaming a field of a
     * stored type loses its stored value.
     */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static LanravoPreferences sInstance;
    /** The Cordova wrapper's delegate object; only lives as long as the process. */
    private static Object sCordovaDelegate;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Bundle mMetaData;

    private LanravoPreferences(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mMetaData = readMetaData(context);
    }

    /** The shared instance, created on first call; later calls may pass a null context. */
    public static synchronized LanravoPreferences instance(Context context) {
        // The context is only read on the first call, which must pass a non-null one.
        if (sInstance == null) {
            sInstance = new LanravoPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The shared instance, or null when no context has created it yet. */
    @Nullable
    public static LanravoPreferences instance() {
        return sInstance;
    }

    /**
     * A client property from the stored server settings as an int; -1 when there are no
     * preferences yet or the property is unset or not a number.
     */
    public static int getIntClientProperty(String key) {
        // Reads the instance without creating it, so calls before instance(Context) get -1.
        // Example: " 30 " gives 30 and "3.5" gives -1; a stored -1 cannot be told from an unset
        // property.
        LanravoPreferences preferences = sInstance;
        String value = preferences == null ? null : preferences.getSetting(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void setCrossplatformGameId(String gameId) {
        // Needs instance(Context) to have run first. In the getters, the wrapper's values win over
        // the manifest meta-data.
        sInstance.mPrefs.edit().putString(CROSSPLATFORM_GAME_ID, gameId).apply();
    }

    public static void setCrossplatformGameEnvironment(String environment) {
        sInstance.mPrefs.edit().putString(CROSSPLATFORM_ENVIRONMENT, environment).apply();
    }

    public static void setCrossplatformGameOrientation(String orientation) {
        sInstance.mPrefs.edit().putString(CROSSPLATFORM_ORIENTATION, orientation).apply();
    }

    public static void setCordovaDelegate(Object delegate) {
        sCordovaDelegate = delegate;
    }

    private static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data; an empty Bundle saves every
            // lookup a null check.
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No meta-data: every value falls back to its default.
        }
        return new Bundle();
    }

    @Nullable
    private String getMetaData(String name) {
        Object value = mMetaData.get(name);
        // Android gives manifest values typed (a game id of 1234 comes back as an Integer, true as
        // a Boolean), so they are turned into strings here.
        return value == null ? null : String.valueOf(value);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /// region Game configuration

    public String getGameId() {
        String gameId = mPrefs.getString(CROSSPLATFORM_GAME_ID, null);
        // An empty wrapper id counts as unset and falls back to the manifest.
        return isEmpty(gameId) ? getMetaData(META_GAME_ID) : gameId;
    }

    /** A Unity wrapper gives the game id at run time; a Cordova game has a delegate instead. */
    public boolean isUnity() {
        // Cordova takes precedence: with a delegate set, this is false even when a game id is
        // stored.
        return !isCordova() && !isEmpty(mPrefs.getString(CROSSPLATFORM_GAME_ID, null));
    }

    public boolean isCordova() {
        return sCordovaDelegate != null;
    }

    public Object getCordovaDelegateClass() {
        return sCordovaDelegate;
    }

    public String getGameActivityPackageName() {
        return mContext.getPackageName();
    }

    /** The configured game activity, else the game's launcher activity, else "". */
    public String getGameActivityClassName() {
        String name = getMetaData(META_GAME_ACTIVITY);
        if (!isEmpty(name)) {
            return name;
        }
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        return launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : "";
    }

    @Nullable
    public String getExitActivityClassName() {
        return getMetaData(META_EXIT_ACTIVITY);
    }

    /** Whether the player may leave the SDK for the game; allowed unless the game says "false". */
    public boolean isExitAllowed() {
        // Missing meta-data gives null and so allows exit; a Boolean false in the manifest reads
        // as "false".
        return !"false".equalsIgnoreCase(getMetaData(META_ALLOW_EXIT));
    }

    public String getSkipFTUE() {
        return getMetaData(META_SKIP_FTUE);
    }

    public String getApplicationVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /// endregion

    /// region Environment and server

    /** "Production" or "Sandbox": a wrapper's environment, else the "lanravo_production" meta-data. */
    @NonNull
    public String getEnvironmentName() {
        String environment = mPrefs.getString(CROSSPLATFORM_ENVIRONMENT, null);
        if (!isEmpty(environment)) {
            // Any non-empty wrapper value other than "production", in any case, means Sandbox.
            return PRODUCTION.equalsIgnoreCase(environment) ? PRODUCTION : SANDBOX;
        }
        // Missing or unparsable meta-data parses as false, so the default environment is Sandbox.
        return Boolean.parseBoolean(getMetaData(META_PRODUCTION)) ? PRODUCTION : SANDBOX;
    }

    public boolean isProductionEnvironment() {
        return PRODUCTION.equals(getEnvironmentName());
    }

    public boolean isSandboxEnvironment() {
        return !isProductionEnvironment();
    }

    /** The server URL set for this device; "" when none is set. */
    public String getServerUrl() {
        return mPrefs.getString(SERVER_URL, "");
    }

    /** Points the SDK at another game server; null or "" goes back to the environment's server. */
    public void setServerUrl(String serverUrl) {
        // Stores "" rather than null, so there is one unset value for the getters to test.
        mPrefs.edit().putString(SERVER_URL, serverUrl == null ? "" : serverUrl).apply();
    }

    /** The game server: the URL set for this device, else the environment's server. */
    public String getLanravoGameUrl() {
        String serverUrl = getServerUrl();
        if (isEmpty(serverUrl)) {
            // A URL set for the device outranks the environment; changing the environment does not
            // move such a device.
            return isProductionEnvironment() ? PRODUCTION_URL : SANDBOX_URL;
        }
        return serverUrl;
    }

    /** The real-time sync server of sync matches from the server settings; "" when none is set. */
    public String getSyncServerAddress() {
        String address = getSetting(GameSetting.SYNC_SERVER_ADDRESS);
        return address == null ? "" : address;
    }

    /** Payments are served by the game server. */
    public String getLanravoPaymentUrl() {
        return getLanravoGameUrl();
    }

    public void setLastKnownServerUrl(String serverUrl) {
        mPrefs.edit().putString(LAST_KNOWN_SERVER_URL, serverUrl).apply();
    }

    public void setLastKnownGameId(String gameId) {
        mPrefs.edit().putString(LAST_KNOWN_GAME_ID, gameId).apply();
    }

    public void setLastKnownVersionCode(String versionCode) {
        mPrefs.edit().putString(LAST_KNOWN_VERSION_CODE, versionCode).apply();
    }

    // What the last launch stored (AppUtils compares); null before it
    @Nullable
    public String getLastKnownServerUrl() {
        return mPrefs.getString(LAST_KNOWN_SERVER_URL, null);
    }

    @Nullable
    public String getLastKnownGameId() {
        return mPrefs.getString(LAST_KNOWN_GAME_ID, null);
    }

    /** The SDK version name of the last launch. */
    @Nullable
    public String getLastKnownVersionCode() {
        return mPrefs.getString(LAST_KNOWN_VERSION_CODE, null);
    }

    /**
     * Set by meta-data only; any non-empty IP switches the local packager on.
     */
    public boolean useLocalPackager() {
        return !isEmpty(getLocalPackagerIp());
    }

    public String getLocalPackagerIp() {
        return getMetaData(META_LOCAL_PACKAGER_IP);
    }

    /** Never null: it is sent as a header. */
    @NonNull
    public String getOTAVersion() {
        return mPrefs.getString(OTA_VERSION, "0");
    }

    /// endregion

    /// region Orientation

    public void setCurrentPresentationOrientation(@Nullable String orientation) {
        mPrefs.edit().putString(CURRENT_PRESENTATION_ORIENTATION, orientation).apply();
    }

    /** The SDK's present orientation: "landscape" while presenting the game so, else "portrait". */
    @NonNull
    public String getLanravoOrientation() {
        // Any other stored value, or none (as after a clear), reads as "portrait".
        return "landscape".equalsIgnoreCase(mPrefs.getString(CURRENT_PRESENTATION_ORIENTATION, null))
                ? "landscape" : "portrait";
    }

    public boolean hasLandscapeGamePresentationOrientation() {
        String orientation = mPrefs.getString(CROSSPLATFORM_ORIENTATION, null);
        // The wrapper's orientation outranks the manifest's; an empty one counts as unset.
        if (isEmpty(orientation)) {
            orientation = getMetaData(META_ORIENTATION);
        }
        return "landscape".equalsIgnoreCase(orientation);
    }

    /// endregion

    /// region Server settings

    public void updateSettings(SettingCell[] settings) {
        // Replaces all stored settings. Null input stores "{}"; cells without a key are skipped,
        // and of cells with the same key the last wins.
        Map<String, String> map = new HashMap<>();
        if (settings != null) {
            for (SettingCell cell : settings) {
                if (cell != null && cell.getKey() != null) {
                    map.put(cell.getKey(), cell.getValue());
                }
            }
        }
        mPrefs.edit().putString(SETTINGS, GSON.toJson(map)).apply();
    }

    /** The stored server settings, key to String value; empty before the first fetch. */
    @NonNull
    public Map getSettings() {
        // Parsed again on every call and returned as a new map, so changes made to it are not
        // stored.
        Map<String, String> settings = GSON.fromJson(mPrefs.getString(SETTINGS, "{}"),
                new TypeToken<HashMap<String, String>>() {}.getType());
        return settings == null ? new HashMap<String, String>() : settings;
    }

    @Nullable
    public String getSetting(String key) {
        return (String) getSettings().get(key);
    }

    @Nullable
    public String getSetting(GameSetting setting) {
        return getSetting(setting.getKey());
    }

    private boolean isSettingOn(String key) {
        // Only "true", in any case, turns a flag on; a missing setting is off.
        return "true".equalsIgnoreCase(getSetting(key));
    }

    public boolean isVirtualCurrencyOnly() {
        return isSettingOn(SETTING_VIRTUAL_CURRENCY_ONLY);
    }

    public boolean isGDPREnabled() {
        return isSettingOn(SETTING_GDPR_ENABLED);
    }

    public boolean replayBetaEnabled() {
        return isSettingOn(SETTING_REPLAY_BETA);
    }

    public void updateMopubAdUnits(MoPubAdUnits[] adUnits) {
        mPrefs.edit().putString(MOPUB_AD_UNITS, GSON.toJson(adUnits)).apply();
    }

    @Nullable
    public MoPubAdUnits[] getMopubAdUnits() {
        // Null when no ad units were ever stored.
        return GSON.fromJson(mPrefs.getString(MOPUB_AD_UNITS, null), MoPubAdUnits[].class);
    }

    /// endregion

    /// region ETags

    @NonNull
    public Map<String, String> getETags() {
        Map<String, String> eTags = GSON.fromJson(mPrefs.getString(ETAGS, "{}"),
                new TypeToken<HashMap<String, String>>() {}.getType());
        return eTags == null ? new HashMap<String, String>() : eTags;
    }

    public void updateETag(String url, String eTag) {
        Map<String, String> eTags = getETags();
        eTags.put(url, eTag);
        mPrefs.edit().putString(ETAGS, GSON.toJson(eTags)).apply();
    }

    public void removeETag(String url) {
        Map<String, String> eTags = getETags();
        if (eTags.remove(url) != null) {
            mPrefs.edit().putString(ETAGS, GSON.toJson(eTags)).apply();
        }
    }

    /// endregion

    /// region OAuth grant

    /** The stored grant of the signed-in user, or null (the API then uses the game's Basic auth). */
    @Nullable
    public OAuthApi.Grant getGrant() {
        // Gson gives null for a missing value, so with no stored grant this returns null.
        return GSON.fromJson(mPrefs.getString(GRANT, null), OAuthApi.Grant.class);
    }

    public void updateGrant(OAuthApi.Grant grant, long savedAtMillis) {
        // The grant and its time go in one edit, so they are stored and cleared together.
        mPrefs.edit().putString(GRANT, GSON.toJson(grant)).putLong(GRANT_SAVED_AT, savedAtMillis).apply();
    }

    public void clearGrant() {
        mPrefs.edit().remove(GRANT).remove(GRANT_SAVED_AT).apply();
    }

    /// endregion

    /// region User and session

    /** Id of the signed-in user, written by {@link LanravoUserPreferences#updateUser}. */
    @Nullable
    public String getCurrentUserId() {
        // Null before a user is stored, and after a clear.
        return mPrefs.getString(CURRENT_USER_ID, null);
    }

    public void setOnSaveAccountScreen(boolean isOnSaveAccountScreen) {
        mPrefs.edit().putBoolean(ON_SAVE_ACCOUNT_SCREEN, isOnSaveAccountScreen).apply();
    }

    public void setShouldForceSaveAccount(boolean shouldForceSaveAccount) {
        mPrefs.edit().putBoolean(SHOULD_FORCE_SAVE_ACCOUNT, shouldForceSaveAccount).apply();
    }

    public void setSuspendHomeActivityState(boolean suspend) {
        mPrefs.edit().putBoolean(SUSPEND_HOME_ACTIVITY_STATE, suspend).apply();
    }

    public boolean hasSeenFTUEPlayTabTutorial() {
        return mPrefs.getBoolean(FTUE_PLAY_TAB_TUTORIAL, false);
    }

    public boolean hasSeenFTUEMatchStreamTutorial() {
        return mPrefs.getBoolean(FTUE_MATCH_STREAM_TUTORIAL, false);
    }

    /** Clears everything but the device and game configuration (log out). */
    public void clearPrefs() {
        clearExcept(KEPT_ON_CLEAR);
    }

    /** Clears like {@link #clearPrefs()} but keeps the grant of the user signing in. */
    public void clearPrefsExceptGrantInfo() {
        // copyOf pads with nulls, then the last two slots take the grant keys: 12 kept keys become
        // 14.
        String[] kept = Arrays.copyOf(KEPT_ON_CLEAR, KEPT_ON_CLEAR.length + 2);
        kept[kept.length - 2] = GRANT;
        kept[kept.length - 1] = GRANT_SAVED_AT;
        clearExcept(kept);
    }

    private void clearExcept(String[] kept) {
        Set<String> keep = new HashSet<>(Arrays.asList(kept));
        SharedPreferences.Editor editor = mPrefs.edit();
        // getAll covers every key in the file, so this also clears what LanravoUserPreferences
        // keeps in it, along with the current user id and the tutorial flags.
        for (String key : mPrefs.getAll().keySet()) {
            if (!keep.contains(key)) {
                editor.remove(key);
            }
        }
        // commit writes to disk before returning, unlike apply, so the clear is stored by the time
        // log out or log in goes on.
        editor.commit();
    }

    /// endregion

    /// region Device

    public long getFirstInstallTime() {
        // 0 until setFirstInstallTime has run.
        return mPrefs.getLong(FIRST_INSTALL_TIME, 0L);
    }

    public void setFirstInstallTime(long firstInstallTime) {
        mPrefs.edit().putLong(FIRST_INSTALL_TIME, firstInstallTime).apply();
    }

    public boolean hasDeniedPermission(String permission) {
        // A denial is remembered until the next clear, since DENIED_PERMISSIONS is not in
        // KEPT_ON_CLEAR.
        return mPrefs.getStringSet(DENIED_PERMISSIONS, new HashSet<String>()).contains(permission);
    }

    public void setHasDeniedPermission(String permission) {
        // The set returned by getStringSet must not be modified, so a copy is changed and stored.
        Set<String> denied = new HashSet<>(mPrefs.getStringSet(DENIED_PERMISSIONS, new HashSet<String>()));
        denied.add(permission);
        mPrefs.edit().putStringSet(DENIED_PERMISSIONS, denied).apply();
    }

    @Nullable
    public String getLastLocation() {
        return mPrefs.getString(LAST_LOCATION, null);
    }

    public void setLastLocation(String location) {
        mPrefs.edit().putString(LAST_LOCATION, location).apply();
    }

    public boolean isPushEnabled() {
        // Push is on until it is turned off.
        return mPrefs.getBoolean(PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(PUSH_ENABLED, enabled).apply();
    }

    /** Keeps a push message that arrived outside the home screen until it is shown. */
    public synchronized void savePushMessage(PushMessage message) {
        // Synchronized with getPushMessages, so a message saved during a hand-over is neither lost
        // nor handed over twice.
        List<PushMessage> messages = new ArrayList<>(Arrays.asList(readPushMessages()));
        messages.add(message);
        mPrefs.edit().putString(PUSH_MESSAGES, GSON.toJson(messages)).apply();
    }

    /** Hands over the kept push messages in arrival order and forgets them. */
    @NonNull
    public synchronized PushMessage[] getPushMessages() {
        PushMessage[] messages = readPushMessages();
        // Removed under the same lock as the read, so the next call gets only newer messages.
        mPrefs.edit().remove(PUSH_MESSAGES).apply();
        return messages;
    }

    private PushMessage[] readPushMessages() {
        PushMessage[] messages = GSON.fromJson(mPrefs.getString(PUSH_MESSAGES, null), PushMessage[].class);
        // Nothing stored gives an empty array, never null.
        return messages == null ? new PushMessage[0] : messages;
    }

    /// endregion

    /// region Debug menu

    public boolean getLoggingStatus() {
        return mPrefs.getBoolean(LOGGING, false);
    }

    public void toggleLoggingStatus() {
        mPrefs.edit().putBoolean(LOGGING, !getLoggingStatus()).apply();
    }

    public boolean getYojimboLoggingStatus() {
        return mPrefs.getBoolean(YOJIMBO_LOGGING, false);
    }

    public void toggleYojimboLoggingStatus() {
        mPrefs.edit().putBoolean(YOJIMBO_LOGGING, !getYojimboLoggingStatus()).apply();
    }

    /** -1 all sync analytics, 0 off, 1 client API, 2 internal, 3 JNI bridge. */
    public int getSyncAnalyticsStatus() {
        return mPrefs.getInt(SYNC_ANALYTICS, 0);
    }

    public void toggleSyncAnalyticsStatus() {
        // Example: status 3 sits at the last index, so (4 + 1) % 5 gives index 0, which is status
        // 0. A status not in the cycle also goes to 0.
        int status = getSyncAnalyticsStatus();
        int next = 0;
        for (int i = 0; i < SYNC_ANALYTICS_CYCLE.length; i++) {
            if (SYNC_ANALYTICS_CYCLE[i] == status) {
                next = SYNC_ANALYTICS_CYCLE[(i + 1) % SYNC_ANALYTICS_CYCLE.length];
            }
        }
        mPrefs.edit().putInt(SYNC_ANALYTICS, next).apply();
    }

    /// endregion
}
