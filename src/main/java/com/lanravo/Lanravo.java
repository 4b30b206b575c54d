package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.RootUtil;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoTerminateService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main Lanravo class.
 * This class provides methods that allow the client developer to launch Lanravo. It is not meant to
 * be instantiated.
 */
public class Lanravo {
  public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";
  public static final int START_LANRAVO_CODE = 2455;
  public static final String TAG = "LANRAVO";
  /**
   * Serializes and parses with snake_case JSON keys, so a Java field named reportedAt maps to
   * "reported_at".
   */
  public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(
      FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

  /**
   * Set to true in handleLaunch before any Lanravo screen starts; it is never reset in this class.
   */
  public static boolean mIsLanravoActivityInForeground = false;
  /**
   * Cached by getMatchInfo and cleared only by finalizeMatch, so it holds the first match seen
   * until a score report or a match ID error.
   */
  private static MatchInfo mMatchInfo;
  /**
   * Built lazily on the first score update of a match and dropped in finalizeMatch, so server
   * settings are read once per match.
   */
  private static HeartbeatPreferences heartbeatPreferences;

  static {
    // Runs once on class load, so Match and Player are registered with the database helper before
    // any match is stored.
    LanravoDBHelper.register(Match.class, Player.class);
  }

  /** Lanravo should be used statically. */
  Lanravo () {
    // Throwing here keeps reflection or same-package code from making an instance; every member is
    // static.
    throw new RuntimeException("Lanravo is intended to be used statically");
  }

  public static void launch(@NonNull final Activity activity) {
    // The control center must exist before get() is called on the next line.
    LanravoControlCenter.create(activity);
    final LanravoControlCenter controlCenter = LanravoControlCenter.get();
    controlCenter.initialize(activity, new LanravoControlCenter.InitializationListener() {
      @Override public void onSuccess() {
        // Launch goes on only after initialization succeeds; on error the user sees a dialog and
        // no Lanravo activity starts.
        handleLaunch(activity);
      }

      @Override public void onError(String message) {
        ContraUtils.log(TAG, "e", message);
        controlCenter.showInitializationFailureDialog(activity, message);
      }
    });
  }

  static void handleLaunch(@NonNull final Activity activity) {
    // Marked before the UI work is posted, so code running in between already sees Lanravo as
    // foreground.
    mIsLanravoActivityInForeground = true;

    TrackManager.initTracker(activity.getApplicationContext());

    // Started on every launch; the service is expected to run cleanup if the app's task is
    // removed.
    activity.startService(new Intent(activity, LanravoTerminateService.class));

    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        LanravoControlCenter.get().cancelUnfinishedGameNotification(activity);

        ArrayList<String> errorList = AppUtils.checkVariables(activity);
        boolean isEmulator = AppUtils.isEmulator();

        // Environment and version checks run only when configuration errors are absent, since they
        // depend on those values.
        if (errorList.size() == 0) {
          AppUtils.checkEnvironment(activity);
          AppUtils.checkAppCodeVersion(activity);
        }

        Class newActivity = HomeActivity.class;
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);
        LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(activity);

        // Must run before the next screen is chosen so any match left aborted earlier is settled
        // first.
        AbortObserver.getInstance().checkForAbortedStates(activity);

        lanravoPreferences.setCurrentPresentationOrientation(null);

        // A skip flag from the game counts as having seen the first-run flow, so the next check
        // can bypass WelcomeActivity.
        if ("YES".equalsIgnoreCase(lanravoPreferences.getSkipFTUE())) {
          lanravoUserPreferences.setSeenFTUE(true);
        }

        // && binds tighter than ||: a missing grant always sends the user to WelcomeActivity, even
        // after the first-run flow was seen.
        if (!lanravoUserPreferences.hasSeenFTUE() && lanravoUserPreferences.isFirstLaunch() ||
            lanravoPreferences.getGrant() == null) {
          newActivity = WelcomeActivity.class;
        }

        // Test for root
        if (isDeviceRooted(activity)) {
          Log.w("Root", "Show root activity");
          newActivity = RootedDeviceDetected.class;
        }

        // Stored after routing is decided so the next launch can compare server, game and SDK
        // version with this one.
        lanravoPreferences.setLastKnownServerUrl(lanravoPreferences.getServerUrl());
        lanravoPreferences.setLastKnownGameId(lanravoPreferences.getGameId());
        lanravoPreferences.setLastKnownVersionCode(BuildConfig.VERSION_NAME);

        Intent introIntent = new Intent(activity, newActivity);

        // Only the home screen gets the welcome-back check; Welcome and the root screen never
        // receive the extra.
        if (newActivity == HomeActivity.class) {
          introIntent.putExtra("SHOULD_CHECK_WELCOME_BACK", true);
        }

        if (errorList.size() > 0) {
          introIntent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errorList);
        }

        if (isEmulator) {
          introIntent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }

        // START_LANRAVO_CODE lets the host activity recognize the result when Lanravo finishes.
        activity.startActivityForResult(introIntent, START_LANRAVO_CODE);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        // Handle possible deep link intent.
        final Intent intent = activity.getIntent();
        // Deep links are handled only once the home screen is the target, so they cannot skip
        // sign-in or the root block.
        if (canProcessDeepLink(newActivity, intent)) LanravoControlCenter.get().processDeepLinkIntent(intent);
      }
    });

    // Runs on the calling thread, possibly before the posted UI block above has executed.
    LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
  }

  /** Identifies whether or not a deep link intent should be processed. */
  private static boolean canProcessDeepLink(Class activityClazz, Intent intent) {
    final String homeActivityClassName = HomeActivity.class.getSimpleName();
    // Compares simple class names, ignoring case; a link needs either URI data or a "pushMessage"
    // extra.
    return activityClazz.getSimpleName().equalsIgnoreCase(homeActivityClassName) &&
        intent != null && (intent.getData() != null || intent.hasExtra("pushMessage"));
  }

  /**
   * Reports the score returned by the client when the game is completed.
   * Once the score has been reported, control returns to Lanravo and the match is cleaned up.
   * Does nothing if no match is in progress.
   * @param activity the current activity object.
   * @param score    the calculated BigDecimal score the player earned during the match.
   */
  public static void reportScore(@NonNull final Activity activity, final BigDecimal score) {
    // If match is null just return.
    if (LanravoContext.getCurrentMatch() == null) {
      return;
    }

    final LanravoControlCenter controlCenter = LanravoControlCenter.get();
    // Registered before reporting so the control center holds the current activity for its return
    // and cleanup.
    controlCenter.registerActivity(activity);

    controlCenter.reportScore(activity, score, new ReportScoreManager.ReportScoreListener() {
      @Override public void onScoresReported() {
        // Order matters: return to Lanravo, then clean up the game, then drop the match state that
        // both may still read.
        controlCenter.returnToLanravo(activity);
        controlCenter.executeGameCleanup(activity);
        finalizeMatch();
      }
    });
  }

  /**
   * Reports the score returned by the client when the game is completed.
   * Once the score has been reported, control returns to Lanravo and the match is cleaned up.
   * Does nothing if no match is in progress.
   * <p> If <code>matchId</code> is not the ID of the current match, the current match is aborted,
   * the player is returned to Lanravo, and the match ID error is passed on with the given
   * <code>matchId</code>.
   * </p>
   * @param activity the current activity object.
   * @param score    the calculated BigDecimal score the player earned during the match.
   * @param matchId  the match ID to be checked against the current match.
   */
  public static void reportScore(@NonNull final Activity activity, final BigDecimal score,
                                 final String matchId) {
    // If match is null just return.
    if (LanravoContext.getCurrentMatch() == null) {
      return;
    }

    // If the matchId is not equal to the current match GUID then abort match and return.
    final String currentMatchGuid = getMatchInfo(activity).getId();
    // matchId must not be null here, or equals throws; a mismatch aborts the whole match instead
    // of reporting.
    if (!matchId.equals(currentMatchGuid)) {
      handleMatchIdError(activity, matchId);
      return;
    }

    final LanravoControlCenter controlCenter = LanravoControlCenter.get();
    controlCenter.registerActivity(activity);

    controlCenter.reportScore(activity, score, new ReportScoreManager.ReportScoreListener() {
      @Override public void onScoresReported() {
        controlCenter.returnToLanravo(activity);
        controlCenter.executeGameCleanup(activity);
        finalizeMatch();
      }
    });
  }

  /**
   * Immediate match exit. Reports a null score for the current match.
   * @param activity the current activity object.
   */
  public static void abortMatch(Activity activity) {
    // A null score marks the match as aborted; with no match in progress nothing happens.
    Lanravo.reportScore(activity, null);
  }

  /**
   * Immediate match exit. Reports a null score for the current match.
   * The client must validate via <code>matchId</code> that the abortMatch method is
   * intended for the current match. The validation is further explained in the
   * <code>reportScore</code> documentation.
   * @see com.lanravo.Lanravo#reportScore
   * @param activity the current activity object.
   * @param matchId  the match ID to be checked against the current match.
   */
  public static void abortMatch(Activity activity, final String matchId) {
    // If the matchId is not equal to the current match GUID then abort match and return.
    final String currentMatchGuid = getMatchInfo(activity).getId();
    if (!matchId.equals(currentMatchGuid)) {
      handleMatchIdError(activity, matchId);
      return;
    }

    Lanravo.reportScore(activity, null);
  }

  /**
   * Performs Lanravo cleanup after a match is completed.
   */
  private static void finalizeMatch() {
    // After this, isMatchInProgress returns false and getMatchInfo rebuilds from whatever match is
    // current next.
    LanravoContext.clearCurrentMatch();
    mMatchInfo = null;
    // Clear the heartbeat preferences so that they are reloaded for the next match.
    heartbeatPreferences = null;
  }

  /**
   * Sets the Lanravo game id via Crossplatform delegate.
   * @param activity the current activity object.
   * @param gameId   the game id.
   */
  public static void setCrossplatformGameId(Activity activity, String gameId) {
    // The instance call makes sure preferences exist before the static setter writes into them.
    LanravoPreferences.instance(activity);
    LanravoPreferences.setCrossplatformGameId(gameId);
  }

  /**
   * Sets the Lanravo game environment via Crossplatform delegate.
   * @param activity    the current activity object.
   * @param environment the game environment.
   */
  public static void setCrossplatformGameEnvironment(Activity activity, String environment) {
    LanravoPreferences.instance(activity);
    LanravoPreferences.setCrossplatformGameEnvironment(environment);
  }

  /**
   * Sets the Lanravo game orientation via Crossplatform delegate.
   * @param activity    the current activity object.
   * @param orientation the game orientation.
   */
  public static void setCrossplatformGameOrientation(Activity activity, String orientation) {
    LanravoPreferences.instance(activity);
    LanravoPreferences.setCrossplatformGameOrientation(orientation);
  }

  /**
   * Sets the cordovaDelegate field in <code>LanravoPreferences</code>.
   * @param activity the current activity object.
   * @param delegate the reference to the CordovaDelegate
   */
  public static void setCordovaDelegate(Activity activity, Object delegate) {
    LanravoPreferences.instance(activity);
    LanravoPreferences.setCordovaDelegate(delegate);
  }

  /**
   * Checks for active match. Wraps calls to {@link LanravoContext#getCurrentMatch()}
   * @return true if lanravo is currently mid-match (this match could be partially completed, but not
   * have begun game play)
   */
  public static boolean isMatchInProgress() {
    return LanravoContext.getCurrentMatch() != null;
  }

  /**
   * Returns the random number generator for the current match.
   * @return A LanravoRandom instance
   */
  public static LanravoRandom getRandom() {
    // Each match has its own generator, so all players of a match draw the same sequence.
    return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
  }

  /**
   * Registers a push token for the current user.
   * @param context the initiating game context
   * @param token   the push registration token
   */
  public static void registerPushToken(Context context, String token) {
    PushRegistrationService.register(context, token);
  }

  /**
   * Allows developer to provide updates to the player's current in-game score. If heartbeats are
   * enabled and the heartbeat interval has elapsed, the score is sent to the server.
   * @param activity the current Lanravo activity object
   * @param score    the player's abstract in-progress score to be used for the current match
   */
  public static void updatePlayersCurrentScore(Activity activity, final BigDecimal score) {
    // Built once per match; the send time starts at zero, so the first enabled update always sends
    // at once.
    if (heartbeatPreferences == null) {
      heartbeatPreferences = new HeartbeatPreferences(activity);
    }

    if (!heartbeatPreferences.enabled) {
      // Heartbeat is disabled for this game (for this reward type).
      return;
    }

    // Wall-clock milliseconds; a clock moved backward can delay the next heartbeat.
    long now = new Date().getTime();
    if (heartbeatPreferences.shouldSendHeartbeat(now)) {
      ApiClient client = LanravoApplicationDelegate.getApiClient();
      UserApi.HeartbeatScore heartbeatScore = new UserApi.HeartbeatScore();
      heartbeatScore.score = score;
      heartbeatScore.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

      LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(
          activity.getApplicationContext());
      // Needs a current match and a stored user with a player in it; otherwise this throws.
      client.user().createHeartbeatScore(userPreferences.getUser().getId(),
          LanravoContext.getCurrentMatch().getId(),
          LanravoContext.getCurrentMatch().getPlayerByUser(userPreferences.getUser()).getId(),
          heartbeatScore, new Callback<Heartbeat>() {
            // Results are ignored; a failed heartbeat is not retried, and the next one waits a
            // full interval.
            @Override public void success(Heartbeat heartbeat, Response response) {
            }

            @Override public void failure(RetrofitError error) {
            }
          });

      // Set when the request is sent, not when it succeeds, so the pace stays fixed despite
      // failures.
      heartbeatPreferences.heartbeatTimestamp = now;
    }
  }

  /**
   * Allows developer to provide updates to the player's current in-game score. If heartbeats are
   * enabled and the heartbeat interval has elapsed, the score is sent to the server.
   * The client must validate via <code>matchId</code> that updatePlayersCurrentScore is
   * intended for the current match. The validation is further explained in the
   * <code>reportScore</code> documentation.
   * @see com.lanravo.Lanravo#reportScore
   * @param activity the current Lanravo activity object
   * @param score    the player's abstract in-progress score to be used for the current match
   * @param matchId  the match ID to be checked against the current match
   */
  public static void updatePlayersCurrentScore(Activity activity, BigDecimal score, String matchId) {
    // If the matchId is not equal to the current match GUID then abort match and return.
    final String currentMatchGuid = getMatchInfo(activity).getId();
    if (!matchId.equals(currentMatchGuid)) {
      handleMatchIdError(activity, matchId);
      return;
    }

    if (heartbeatPreferences == null) {
      heartbeatPreferences = new HeartbeatPreferences(activity);
    }

    if (!heartbeatPreferences.enabled) {
      // Heartbeat is disabled for this game (for this reward type).
      return;
    }

    long now = new Date().getTime();
    if (heartbeatPreferences.shouldSendHeartbeat(now)) {
      ApiClient client = LanravoApplicationDelegate.getApiClient();
      UserApi.HeartbeatScore heartbeatScore = new UserApi.HeartbeatScore();
      heartbeatScore.score = score;
      heartbeatScore.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

      LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(
          activity.getApplicationContext());
      client.user().createHeartbeatScore(userPreferences.getUser().getId(),
          LanravoContext.getCurrentMatch().getId(),
          LanravoContext.getCurrentMatch().getPlayerByUser(userPreferences.getUser()).getId(),
          heartbeatScore, new Callback<Heartbeat>() {
            @Override public void success(Heartbeat heartbeat, Response response) {
            }

            @Override public void failure(RetrofitError error) {
            }
          });

      heartbeatPreferences.heartbeatTimestamp = now;
    }
  }

  /**
   * Returns rules for the current match that players should be aware of.
   * @see Match#getRules()
   * @return the rules for the current match, keyed by rule name.
   */
  public static Map<String, String> getMatchRules() {
    Map<String, String> rules = new HashMap<>();
    // Throws if no match is in progress; a rule name seen twice keeps the last value.
    for (Tournament.Rule rule : LanravoContext.getCurrentMatch().getRules()) {
      rules.put(rule.getName(), rule.getValue());
    }
    return rules;
  }

  /** Identifies the tournament and match the current game is running in. */
  @Nullable
  public static MatchInfo getMatchInfo(Activity activity) {
    // A null tournament or match is passed straight in; the result is cached even then until
    // finalizeMatch.
    if (mMatchInfo == null) {
      LanravoPreferences.instance(activity);
      Tournament tournament = LanravoContext.getCurrentTournament();
      mMatchInfo = new MatchInfo(tournament, LanravoContext.getCurrentMatch());
    }

    return mMatchInfo;
  }

  /** Sends key/value pairs for a match in progress for logging in Cognito Events. */
  @SuppressWarnings("unchecked")
  public static void addMetadataForMatchInProgress(Map<?, ?> keysAndValues, boolean isTest) {
    Map<String, String> metadata = new HashMap<>();
    // Up to 10 key value pairs are allowed.
    if (keysAndValues != null && keysAndValues instanceof HashMap) {
      for (Map.Entry<?, ?> entry : keysAndValues.entrySet()) {
        Object key = entry.getKey();
        Object value = entry.getValue();
        // Non-string pairs are skipped and after 10 pairs the rest are ignored; which 10 depends
        // on HashMap order.
        if (key instanceof String && value instanceof String && metadata.size() < 10) {
          metadata.put((String) key, (String) value);
        }
      }

      LanravoApplicationDelegate.getCognitoTrackManager()
          .trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT, metadata, null, isTest);
    }
  }

  /** Sends key/value pairs for a Unity match in progress for logging in Cognito Events. */
  public static void addMetadataForUnityMatchInProgress(String jsonString, boolean isTest)
      throws JSONException {
    HashMap<String, String> keysAndValues = new HashMap<>();
    JSONObject json = new JSONObject(jsonString);
    Iterator keyIt = json.keys();
    while (keyIt.hasNext()) {
      String key = (String) keyIt.next();
      // getString turns numbers and booleans into text, so every JSON value comes through as a
      // string.
      keysAndValues.put(key, json.getString(key));
    }
    addMetadataForMatchInProgress(keysAndValues, isTest);
  }

  /** Returns the current user's username, or an empty string if there is no user. */
  public static String currentUserDisplayName(Activity activity) {
    LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(
        activity.getApplicationContext());
    User user = userPreferences.getUser();

    return (user == null) ? "" : user.getUsername();
  }

  /**
   * Returns the player object for the user that is currently playing the game. The method will
   * return null if the method is called outside of an active match
   */
  public static @Nullable Player player(Activity activity) {
    // Reads the user even with no match, so missing preferences fail here before the match check.
    User user = LanravoUserPreferences.instance(activity).getUser();
    if (LanravoContext.getCurrentMatch() != null) {
      return LanravoContext.getCurrentMatch().getPlayerByUser(user);
    }
    return null;
  }

  /**
   * Public LanravoPlayer accessor. LanravoPlayer is a simplified User Object that allows
   * Developers to access user data in a developer friendly format.
   */
  public static LanravoPlayer getPlayerDetails(Activity activity) {
    User user = null;
    // Preferences not set up yet show up as a NullPointerException; the player is then built with
    // a null user.
    try {
      user = LanravoUserPreferences.instance(activity).getUser();
    } catch (NullPointerException ex) {
      // Lanravo may not be initialized yet; fall back to a player without a user.
      ContraUtils.log("Lanravo", "w", "Attempt to getPlayerDetails before Lanravo has initialized");
    }
    return new LanravoPlayer(user);
  }

  /** Returns the MatchInfo object as a JSON string. */
  private static String getMatchInfoJsonString(Activity activity) {
    // Plain Gson with default field names, unlike the snake_case GSON above.
    return new Gson().toJson(getMatchInfo(activity));
  }

  private static String getMetadata(final String name, Activity activity) {
    String metadata = null;
    try {
      ApplicationInfo applicationInfo = activity.getPackageManager()
          .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if (applicationInfo.metaData != null) {
        Object object = applicationInfo.metaData.get(name);
        if (object != null) {
          // Any metadata type is turned to text, so a boolean true becomes "true" for the parse in
          // getServerUrl.
          metadata = String.valueOf(object);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // If NameNotFoundException is thrown, return null.
      ContraUtils.log("Lanravo", "e", e, "Could not get metadata with name " + name);
    }
    return metadata;
  }

  private static String getServerUrl(Activity activity) {
    LanravoPreferences prefs = LanravoPreferences.instance(activity);
    String serverUrl = prefs.getServerUrl();
    // A null or empty stored URL falls back to production or sandbox by the "lanravo_production"
    // flag; missing metadata means sandbox.
    if (serverUrl == null || "".equals(serverUrl)) {
      boolean isProduction = Boolean.parseBoolean(getMetadata("lanravo_production", activity));
      serverUrl = isProduction ? "https://production.example" : "https://sandbox.example";
    }
    return serverUrl;
  }

  private static void handleMatchIdError(Activity activity, String invalidMatchId) {

    // Cleared so the home screen resumes normally after the forced exit.
    LanravoPreferences.instance(activity).setSuspendHomeActivityState(false);

    LanravoControlCenter controlCenter = LanravoControlCenter.get();
    controlCenter.registerActivity(activity);
    controlCenter.returnToLanravo(activity);
    controlCenter.executeGameCleanup(activity);
    // Same order as a normal score report, then the error with the bad ID is passed on to the
    // React layer.
    finalizeMatch();

    LanravoModule.handleMatchIdError(invalidMatchId);
  }

  private static boolean isDeviceRooted(Activity activity) {
    // Root is checked only on the production server, so sandbox builds run on rooted devices.
    return shouldBlockDevice(activity) && RootUtil.isDeviceRooted(activity);
  }

  private static boolean shouldBlockDevice(Activity activity) {
    String serverUrl = getServerUrl(activity);
    return serverUrl.equals("https://production.example");
  }

  @SuppressWarnings("unused")
  public static String SDKVersionShort() {
    return BuildConfig.VERSION_NAME;
  }

  /** Heartbeat status and interval config pulled from the server or cached in LanravoPreferences */
  private static class HeartbeatPreferences {
    String heartbeatStatus;
    boolean enabled;
    Integer heartbeatSeconds;
    long heartbeatTimestamp;

    HeartbeatPreferences(Activity activity) {
      LanravoPreferences prefs = LanravoPreferences.instance(activity);
      this.heartbeatStatus = prefs.getSetting(GameSetting.HEARTBEAT_STATUS);
      // "OFF" always disables it; "CASH" enables it only in cash tournaments; any other value,
      // including null, enables it.
      this.enabled = (!"CASH".equals(heartbeatStatus) || LanravoContext.getCurrentTournament()
          .isCash()) && !"OFF".equals(heartbeatStatus);
      // Throws NumberFormatException if the setting is absent or not an integer.
      this.heartbeatSeconds = Integer.parseInt(prefs.getSetting(GameSetting.HEARTBEAT_SECONDS));
      this.heartbeatTimestamp = 0;
    }

    boolean shouldSendHeartbeat(long now) {
      // Check if it's time to send another heartbeat.
      int waitNext = heartbeatPreferences.heartbeatSeconds * 1000;
      return now - heartbeatPreferences.heartbeatTimestamp >= waitNext;
    }
  }
}
