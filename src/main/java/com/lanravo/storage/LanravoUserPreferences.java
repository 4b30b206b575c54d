package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.model.User;

import java.util.Locale;

/**
 * The signed-in user's preferences: the user record, first-run and tutorial flags, volumes and
 * badge counts. They share the "lanravo" file with {@link LanravoPreferences}, so clearing those
 * preferences on log out or log in clears these too. Keys are grouped as "@@@GROUP@@@name", the
 * form {@code LanravoModule.disableTutorialsForLogin} writes the store tutorial flag in.
 */
public class LanravoUserPreferences {

    private static final String USER = "@@@USER@@@user";
    private static final String GENERATED_PASSWORD = "@@@USER@@@generatedPassword";
    private static final String FIRST_LAUNCH = "@@@FTUE@@@isFirstLaunchSKZ";
    private static final String SEEN_FTUE = "@@@FTUE@@@hasSeenFTUESKZ";
    private static final String SEEN_FTUE_INTRO = "@@@FTUE@@@hasSeenFTUEIntroSKZ";
    private static final String SEEN_MAIN_TUTORIAL = "@@@FTUE@@@hasSeenMainTutorialSKZ";
    private static final String SEEN_STORE_TUTORIAL = "@@@FTUE@@@hasSeenStoreTutorialSKZ";
    private static final String SEEN_CASH_TUTORIAL = "@@@FTUE@@@hasSeenCashTutorialSKZ";
    private static final String SEEN_TROPHIES = "@@@FTUE@@@hasSeenTrophiesSKZ";
    // The match stream tutorial flag is the one LanravoModule.disableTutorialsForLogin sets.
    private static final String SEEN_MATCH_STREAM_TUTORIAL = "SKZFTUEMatchStreamTutorialViewed";
    private static final String MUSIC_VOLUME = "@@@AUDIO@@@musicVolume";
    private static final String SFX_VOLUME = "@@@AUDIO@@@sfxVolume";
    private static final String UNREAD_CHAT_MESSAGES = "@@@BADGE@@@unreadChatMessages";
    private static final String UNCLAIMED_TROPHIES = "@@@BADGE@@@unclaimedTrophies";
    private static final String UNREAD_SUPPORT_MESSAGES = "@@@BADGE@@@unreadSupportMessages";

    /**
     * Used both for the defaults written on a fresh install and for reads of an absent key, so a
     * missing volume always plays at full volume.
     */
    private static final float DEFAULT_VOLUME = 1.0f;

    private static LanravoUserPreferences sInstance;

    private final SharedPreferences mPrefs;

    private LanravoUserPreferences(Context context) {
        mPrefs = context.getSharedPreferences(LanravoPreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each make an instance. The application context is
     * kept so the singleton never holds on to an activity.
     */
    public static synchronized LanravoUserPreferences instance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoUserPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Writes the defaults of a fresh install: first launch, full volumes. Present values stay. */
    public void initLanravoPref() {
        // Every default goes through one editor and one apply, so they land together. The contains
        // checks keep stored values, so a saved volume of 0 or a first-launch flag of false is
        // never reset.
        SharedPreferences.Editor editor = mPrefs.edit();
        if (!mPrefs.contains(FIRST_LAUNCH)) {
            editor.putBoolean(FIRST_LAUNCH, true);
        }
        if (!mPrefs.contains(MUSIC_VOLUME)) {
            editor.putFloat(MUSIC_VOLUME, DEFAULT_VOLUME);
        }
        if (!mPrefs.contains(SFX_VOLUME)) {
            editor.putFloat(SFX_VOLUME, DEFAULT_VOLUME);
        }
        editor.apply();
    }

    /// region User

    /**
     * Stores the user and makes it the current one (its id is the current user id), with the badge
     * counts it came with.
     */
    public void updateUser(User user) {
        // A null user clears the current user id and sets both badge counts to 0. Badge counts are
        // stored as floats, and the float getters below must be used to read them.
        mPrefs.edit()
                .putString(USER, LanravoPreferences.GSON.toJson(user))
                .putString(LanravoPreferences.CURRENT_USER_ID, user == null ? null : user.getId())
                .putFloat(UNCLAIMED_TROPHIES, user == null ? 0f : user.getUnclaimedTrophies())
                .putFloat(UNREAD_SUPPORT_MESSAGES, user == null ? 0f : user.getUnreadSupportMessages())
                .apply();
    }

    /** The listener hears each change of these preferences, the stored user's among them. */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences does not keep the listener from being garbage collected, so the caller
        // must hold its own reference to it.
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Nullable
    public User getUser() {
        // Returns null when no user is stored. The JSON is parsed again on each call, so changes
        // to the returned object are not saved until updateUser is called.
        return LanravoPreferences.GSON.fromJson(mPrefs.getString(USER, null), User.class);
    }

    @Nullable
    public String getUsername() {
        User user = getUser();
        return user == null ? null : user.getUsername();
    }

    /** A user is stored on this device. */
    public boolean isLoggedIn() {
        // Parses the stored user on every call.
        return getUser() != null;
    }

    /** The password made for an account created on this device. */
    public void setGeneratedPassword(String password) {
        mPrefs.edit().putString(GENERATED_PASSWORD, password).apply();
    }

    /** The device language as an Accept-Language value, e.g. "en-US"; never null. */
    @NonNull
    public String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // The locale en_US gives "en-US". A locale with no country gives the language alone, for
        // example "fr".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /// endregion

    /// region First run and tutorials

    public boolean isFirstLaunch() {
        // An absent flag counts as a first launch, matching what initLanravoPref writes.
        return mPrefs.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        mPrefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean hasSeenFTUE() {
        return mPrefs.getBoolean(SEEN_FTUE, false);
    }

    public void setSeenFTUE(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_FTUE, seen).apply();
    }

    /** The same flag as {@link #setSeenFTUE(boolean)}. */
    public void setHasSeenFTUE(boolean seen) {
        setSeenFTUE(seen);
    }

    public boolean hasSeenFTUEIntro() {
        return mPrefs.getBoolean(SEEN_FTUE_INTRO, false);
    }

    public void setHasSeenFTUEIntro(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_FTUE_INTRO, seen).apply();
    }

    public boolean hasSeenMatchStreamTutorial() {
        return mPrefs.getBoolean(SEEN_MATCH_STREAM_TUTORIAL, false);
    }

    public void setSeenMainTutorial(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, seen).apply();
    }

    public void setSeenStoreTutorial(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_STORE_TUTORIAL, seen).apply();
    }

    public void setSeenCashTutorial(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_CASH_TUTORIAL, seen).apply();
    }

    public void setSeenTrophies(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_TROPHIES, seen).apply();
    }

    /// endregion

    /// region Audio

    public float getLanravoMusicVolume() {
        return mPrefs.getFloat(MUSIC_VOLUME, DEFAULT_VOLUME);
    }

    public void setLanravoMusicVolume(float volume) {
        mPrefs.edit().putFloat(MUSIC_VOLUME, volume).apply();
    }

    public float getSFXVolume() {
        return mPrefs.getFloat(SFX_VOLUME, DEFAULT_VOLUME);
    }

    public void setSFXVolume(float volume) {
        mPrefs.edit().putFloat(SFX_VOLUME, volume).apply();
    }

    /// endregion

    /// region Badges

    public int getUnreadChatMessageCount() {
        // This count is stored as an int, unlike the two float badges below. Reading a key with a
        // getter of another type throws ClassCastException.
        return mPrefs.getInt(UNREAD_CHAT_MESSAGES, 0);
    }

    public float getUnclaimedTrophies() {
        return mPrefs.getFloat(UNCLAIMED_TROPHIES, 0f);
    }

    public float getUnreadSupportMessages() {
        return mPrefs.getFloat(UNREAD_SUPPORT_MESSAGES, 0f);
    }

    /// endregion
}
