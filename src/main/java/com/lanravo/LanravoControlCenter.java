/*
 * Runs the SDK start-up sequence and match score reporting through one process-wide instance
 * created by create and fetched by get. initialize must come first: it builds the dependency
 * graph, fills the injected fields, checks the integration and then fetches settings from the
 * server. A successful fetch stores the settings, notifies waiting setup listeners and the
 * initialization listener. Network failures are retried on a delay, and a final failure opens a
 * disabled-app screen in a mode picked from the failure type. Score reporting takes a synchronous
 * path (disconnect, submit, poll) or an asynchronous one (delayed submit), chosen from the current
 * tournament in LanravoContext.
 */
package com.lanravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.LoadingIndicatorDialog;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * <p/>
 * Handles the SDK initialization flow, settings retrieval and score reporting.
 *
 */
public final class LanravoControlCenter implements
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoControlCenter> {

    private static final String TAG = "LANRAVO_CONTROL_CENTER";
    // For initialization callbacks
    InitializationListener callbackListener;
    private static final String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    /**
     * Extra attempts after a network failure, so one fetch makes at most three calls in total: the
     * first call plus two retries.
     */
    private static final int MAX_FETCH_SETTINGS_RETRIES = 2;
    private static final int RETRY_SETTINGS_DELAY_MS = 1000;
    /**
     * Settings key looked up in the body of a 403 response to decide whether the out-of-date
     * prompt is enabled.
     */
    private static final String OUT_OF_DATE_PROMPT = "out.of.date.prompt";
    /**
     * Static, so the last fetched settings stay visible to every instance; it is filled from the
     * preferences store after each successful fetch.
     */
    private static Map<String, String> settings;
    @Inject
    @NonNull
    LanravoApi mLanravoApi;
    @Inject
    @NonNull
    IntegrationVerification mIntegration;
    /**
     * Current activity supplied by the graph; the provider itself can be null, and so can what it
     * returns, so callers check both.
     */
    @Inject
    @Named("Current")
    @Nullable
    Provider<Activity> mActivity;
    @Inject
    @NonNull
    PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    @NonNull
    LanravoReactNativeController mReactController;
    @Inject
    @NonNull
    ReportScoreManager mReportScoreManager;
    @Inject
    @NonNull
    DeviceUtils mDeviceUtils;
    @Inject
    @NonNull
    DeepLinkUtil mDeepLinkUtil;
    /**
     * Singleton holder set once by create; get returns null until then.
     */
    @SuppressLint("StaticFieldLeak")
    private static LanravoControlCenter mControlCenter;
    private SharedPreferences mDefaultPreferences;
    private Component mControlCenterComponent;
    /**
     * Set only on a successful fetch and never cleared, so hasLaunchRequirements stays true for
     * the rest of the process.
     */
    private boolean settingsCallCompleted = false;
    /**
     * Starts true and can change only when a 403 body carries the out-of-date key; it then stays
     * in effect for later failures.
     */
    private boolean outOfDateEnabled = true;
    /**
     * Counts consecutive network retries; it returns to zero only when retrying stops and the
     * disabled screen opens.
     */
    private int fetchSettingsRetryCount = 0;

    /**
     * A null response map only logs the failure; any other map is serialized with null fields kept
     * and emitted to React Native as DisplayMatchResults.
     */
    private final ReportScoreManager.ReportScoreListener mReportScoreListener = new ReportScoreManager.ReportScoreListener() {
        @Override
        public void onReportResult(HashMap responseMap) {
            if (responseMap == null) {
                ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "SubmitScore for Match Failed: %s", responseMap));
            } else {
                mReactController.emit("DisplayMatchResults", new GsonBuilder().serializeNulls().create().toJson(responseMap));
            }
        }
    };
    /**
     * Waiting setup listeners; the list is emptied after each notification, so each registered
     * listener fires once.
     */
    private List<RequiredSetupListener> mRequirementsListeners = new ArrayList<>();
    /**
     * Static loading dialog shared across activities; showHideLoadingIndicator rebuilds it when
     * the current activity changes.
     */
    private static LoadingIndicatorDialog dialog;

    /**
     * Only the default preferences are set here; every injected field stays null until inject
     * runs.
     */
    private LanravoControlCenter(Context context) {
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent applicationComponent,
                       LanravoControlCenter controlCenter) {
        // Builds the control-center subcomponent from the app component, binding this instance
        // into it, and then fills the @Inject fields.
        mControlCenterComponent = applicationComponent
                .controlCenterBuilder()
                .controlCenter(controlCenter)
                .controlModule(new ControlModule())
                .build();
        mControlCenterComponent.inject(this);
    }

    /**
     * Creates the instance only once; later calls with another context change nothing.
     */
    static void create(Context context) {
        if (mControlCenter == null) mControlCenter = new LanravoControlCenter(context);
    }

    public static LanravoControlCenter get() {
        return mControlCenter;
    }

    /* Add a listener for when the required setup (settings fetch) has completed */
    public void addRequirementsListener(RequiredSetupListener requirementsListener) {
        // Listeners are notified only in onSettingsSuccess, so one added after a successful fetch
        // runs only when a later fetch succeeds.
        mRequirementsListeners.add(requirementsListener);
    }

    /* Callback at any point when we know Lanravo is ready to spin up */
    public interface RequiredSetupListener {
        void onRequirementsComplete();
    }

    /**
     * Sets up dependency injection, verifies the integration and starts the required setup.
     *
     * @param activity The currently opened activity this method is being called from
     */
    void initialize(Activity activity, InitializationListener callbackListener) {

        // Kept so that onSettingsSuccess can report success once the asynchronous fetch has
        // finished.
        this.callbackListener = callbackListener;

        // Init dagger
        LanravoApplicationDelegate.initDagger(activity);
        // Must run before mIntegration is used, because the injected fields are null until this
        // call.
        mControlCenter.inject(LanravoApplicationDelegate.getComponent(), mControlCenter);

        // First verify the integration
        boolean integrationValid = mIntegration.verify(callbackListener);
        // A failed verification stops here, so no settings are fetched and hasLaunchRequirements
        // stays false.
        if (!integrationValid) {
            return;
        }

        // Fetch settings
        requiredSetup();
    }

    /* Make calls and setup whatever needs to be done for the SDK to be launchable */
    private void requiredSetup() {
        fetchSettings();
    }

    /**
     * Public way back into the fetch; it is also the delayed task used by the automatic retry.
     */
    public void retryFetchSettings() {
        fetchSettings();
    }

    private void fetchSettings() {
        // Shown before the asynchronous call; both the success path and the final-failure path
        // hide it, but not the retry path, so it stays up across retries.
        showHideLoadingIndicator(true);

        mLanravoApi.getSettings(new Callback<SettingCell[]>() {

            @Override
            public void success(SettingCell[] settingCells, Response response) {
                onSettingsSuccess(settingCells);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "Error getting Game Settings: msg: %s, response: %s, url: %s, successType: %s, cause: %s",
                        error.getMessage(), error.getResponse(), error.getUrl(), error.getSuccessType(), error.getCause()));
                // A 403 is treated as forbidden: its body is read for the out-of-date flag first,
                // so the mode chosen in onSettingsFailure sees the new value.
                if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
                    setIsOutOfDateEnabled(error.getResponse().getBody());
                    onSettingsFailure(true, false);
                } else {
                    // Only a NETWORK-kind error can be retried; HTTP errors other than 403 go
                    // straight to the disabled screen.
                    onSettingsFailure(false, error.getKind() == RetrofitError.Kind.NETWORK);
                }
            }
        });
    }

    /**
     * Reads a JSON array of key/value objects and stops at the first entry whose key is the
     * out-of-date prompt.
     */
    private void setIsOutOfDateEnabled(TypedInput body) {
        try {
            InputStream in = body.in();
            Scanner s = new Scanner(in);
            // Only the first line of the body is parsed; an empty body becomes an empty string,
            // JSONArray then throws, and the flag keeps its previous value.
            String raw = s.hasNextLine() ? s.nextLine() : "";
            s.close();
            JSONArray result = new JSONArray(raw);
            for (int i = 0; i < result.length(); i++) {
                JSONObject object = result.getJSONObject(i);
                String key = object.getString("key");
                String value = object.getString("value");
                if (key.equals(OUT_OF_DATE_PROMPT)) {
                    // Boolean.valueOf returns true only for "true" in any case, so any other text,
                    // such as "1", turns the prompt off.
                    outOfDateEnabled = Boolean.valueOf(value);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showHideLoadingIndicator(boolean show) {
        // Without a current activity there is no window to attach to, so both show and hide are
        // skipped.
        if (mActivity == null || mActivity.get() == null) return;
        // The dialog is static; a show builds it again when it belongs to another activity than
        // the current one (that one may be gone), so it never shows on a dead window.
        if (dialog == null || show && dialog.getOwnerActivity() != mActivity.get()) dialog = new LoadingIndicatorDialog(mActivity.get());
        if (show) {
            dialog.show();
        } else {
            dialog.hide();
        }
    }

    /* Update all the listeners that requiredSetup is completed */
    private void updateRequirementsListeners() {

        // Listeners run before the settings are written to preferences in onSettingsSuccess.
        for (RequiredSetupListener requirementsListener : mRequirementsListeners) {
            requirementsListener.onRequirementsComplete();
        }
        mRequirementsListeners.clear();
    }

    private void onSettingsSuccess(SettingCell[] settings) {
        updateRequirementsListeners();
        showHideLoadingIndicator(false);
        // Settings are persisted first and then read back into the static map, so the map holds
        // what the preferences store returns, not the raw array.
        mLanravoPreferences.updateSettings(settings);
        this.settings = mLanravoPreferences.getSettings();
        settingsCallCompleted = true;

        // Stale React Native assets are released before the caller's onSuccess runs.
        prepareSDK();
        callbackListener.onSuccess();
    }

    private void onSettingsFailure(boolean isForbidden, boolean isNetworkError) {
        // Example with network errors only: the first failure sets the count to 1 and the second
        // to 2, each retrying after 1000 ms; the third finds 2 < 2 false, resets to 0 and opens
        // the disabled screen.
        if (isNetworkError && !isForbidden && fetchSettingsRetryCount < MAX_FETCH_SETTINGS_RETRIES) {
            fetchSettingsRetryCount++;
            ContraUtils.log(TAG, "w", "Settings call failed, retrying. Retry count: " + fetchSettingsRetryCount);
            // A new Handler binds to the calling thread's looper, so the retry runs on the thread
            // that handled the Retrofit callback.
            new Handler().postDelayed(this::retryFetchSettings, RETRY_SETTINGS_DELAY_MS);
        } else {
            fetchSettingsRetryCount = 0;
            showHideLoadingIndicator(false);
            // With no current activity (its screen has stopped since the fetch began) the screen
            // is started from the application context, in a task of its own.
            Context context = mActivity.get() != null ? mActivity.get() : LanravoApplicationDelegate.getContext();
            Intent intent = new Intent(context, AppDisabledActivity.class);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the flag is on and the response was a 403, the mode is BINARY_DISABLED. If the
            // flag is off, it is FORCE_UPDATE_DISABLED whatever the error. Every other case,
            // including non-403 HTTP errors, gets NO_NETWORK.
            if (outOfDateEnabled && isForbidden) {
                intent.putExtra("AppDisabledMode", LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name());
            } else if (!outOfDateEnabled) {
                intent.putExtra("AppDisabledMode", LanravoConstants.AppDisabledMode.FORCE_UPDATE_DISABLED.name());
            } else {
                intent.putExtra("AppDisabledMode", LanravoConstants.AppDisabledMode.NO_NETWORK_MODE.name());
            }
            context.startActivity(intent);
        }
    }

    /**
     * Returns null when there is no current activity or it is not a FragmentActivity.
     */
    private FragmentManager getSupportFragmentManager() {
        FragmentManager fm = null;
        Activity activity = mActivity.get();
        if (activity != null && activity instanceof FragmentActivity) fm = ((FragmentActivity) activity).getSupportFragmentManager();
        return fm;
    }

    /**
     * A null manager yields a null fragment, so callers can chain this after
     * getSupportFragmentManager.
     */
    private Fragment getFragment(FragmentManager fm, String fragmentText) {
        return fm != null ? fm.findFragmentByTag(fragmentText) : null;
    }

    /* Release stale React-Native assets */
    private void prepareSDK() {
        mReactController.releaseStaleAssets();
    }

    void processDeepLinkIntent(Intent intent) {
        mDeepLinkUtil.processDeepLinkIntent(intent);
    }

    void showInitializationFailureDialog(Activity activity, String message) {
        // Activities without AppCompat cannot host the alert fragment, so they get a long toast
        // and are finished at once.
        if (!(activity instanceof AppCompatActivity)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            // Either button of the dialog finishes the activity through
            // InitializationFailureDialog.
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(message,  false, true);
            dialog.setListener(new InitializationFailureDialog(activity));
            dialog.show(((AppCompatActivity) activity).getSupportFragmentManager());
        }
    }

    /**
     * Closes the given activity whichever button is pressed, so initialization failure always ends
     * that screen.
     */
    static class InitializationFailureDialog implements GeneralAlertDialog.NoticeDialogListener {
        private final Activity activity;

        InitializationFailureDialog(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
            activity.finish();
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {
            activity.finish();
        }
    }

    /**
     * Provides no bindings; the subcomponent builder still takes an instance of it.
     */
    @dagger.Module
    class ControlModule {
    }

    /**
     * Subcomponent whose builder binds the control center itself, so the graph can inject it into
     * its own fields.
     */
    @ControlCenterScope
    @Subcomponent(modules = ControlModule.class)
    public interface Component {
        void inject(LanravoControlCenter controlCenter);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder controlCenter(LanravoControlCenter controlCenter);
            Builder controlModule(ControlModule module);

            Component build();
        }
    }

    /**
     * Scope for objects that should live as long as the control-center subcomponent.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface ControlCenterScope {
    }

    /**
     * Registers the activity for dependency injection.
     *
     * @param activity the activity to register
     */
    void registerActivity(final Activity activity) {
        // Hands the activity to the delegate so the graph can supply it, for example through the
        // current-activity provider.
        LanravoApplicationDelegate.registerDaggerActivity(activity);
    }

    void cancelUnfinishedGameNotification(final Activity activity) {
        // Cancel the unfinished game alarm
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        // Rebuilds a PendingIntent with the same receiver and request code; AlarmManager.cancel
        // removes alarms whose intent matches it.
        PendingIntent canceller = PendingIntent.getBroadcast(activity, LocalNotificationService.UNFINISHED_GAME_REQUEST_CODE, intent, 0);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(canceller);
    }

    @SuppressLint("PrivateResource")
    void returnToLanravo(@NonNull final Activity activity) {
        final Intent intent = new Intent(activity, HomeActivity.class);
        // Sets the class loader used to unparcel the extras, such as the match object, when
        // HomeActivity reads them.
        intent.setExtrasClassLoader(Thread.currentThread().getContextClassLoader());
        intent.putExtra("plow_type", 123);
        intent.putExtra("plow_match", LanravoContext.getCurrentMatch());
        // Posted to the UI thread because starting an activity and setting its transition must
        // happen there, and callers may be on another thread.
        activity.runOnUiThread(() -> {
            activity.startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        });
    }

    void executeGameCleanup(@NonNull final Activity activity) {
        // Replay stops and the current match is cleared before the alarm is cancelled and the
        // orientation restored.
        ReplayUtil.stopReplay();
        LanravoContext.clearCurrentMatch();
        cancelUnfinishedGameNotification(activity);
        mDeviceUtils.sendPreviousOrientation();
    }

    private boolean isSyncTournament() {
        Tournament t = LanravoContext.getCurrentTournament();
        return t != null && t.isSynchronous();
    }

    void reportScore(@NonNull final Activity activity, final BigDecimal score, @NonNull final ReportScoreManager.ReportScoreListener listener) {
        // Only a synchronous tournament takes the sync path; no tournament or an async one reports
        // right away.
        if (isSyncTournament()) {
            reportSyncScore(activity, score, listener);
        } else {
            reportAsyncScore(activity, score, listener);
        }
        // Runs right after dispatch, while sync polling or the delayed async submit may still be
        // pending.
        mReportScoreManager.clearPendingMatch();
    }

    private void reportSyncScore(final @NonNull Activity activity, final BigDecimal score, final @NonNull ReportScoreManager.ReportScoreListener listener) {
        // A finished sync tournament disconnects, submits immediately and polls; one still in
        // progress is handed to the sync bridge.
        if (!isSyncTournamentPending()) {
            handleSyncShutdown();
            submitScore(activity, score);
            // Polling runs on the main looper whatever thread called reportScore.
            pollSyncScores(new Handler(Looper.getMainLooper()), activity, listener);
        } else {
            handleMatchCompleted(activity, score, listener);
        }
    }

    /**
     * True only for a synchronous tournament whose sync has not yet completed.
     */
    private boolean isSyncTournamentPending() {
        Tournament t = LanravoContext.getCurrentTournament();
        return t != null && t.isSynchronous() && !t.isSyncCompleted();
    }

    private void handleMatchCompleted(final @NonNull Activity activity, final BigDecimal score, final @NonNull ReportScoreManager.ReportScoreListener listener) {
        // The bridge later calls reportScore again, which re-checks the tournament state and
        // clears the pending match again.
        YojimboSyncBridge.handleMatchCompleted(() -> reportScore(activity, score, listener));
    }

    /**
     * Disconnects only for a synchronous tournament, which always holds on the reportSyncScore
     * path that calls it.
     */
    private void handleSyncShutdown() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        if (tournament != null && tournament.isSynchronous()) {
            ContraUtils.log(TAG, "d", "Lanravo received match completion. Shutting down yojimbo...");
            YojimboSyncBridge.disconnectClient();
        }
    }

    /**
     * Every 500 ms it asks for sync scores and reschedules itself until the manager reports the
     * scores as reported, then tells the listener once.
     */
    private void pollSyncScores(@NonNull final Handler h, final @NonNull Activity a, final @NonNull ReportScoreManager.ReportScoreListener l) {
        if (!mReportScoreManager.areScoresReported()) {
            mReportScoreManager.fetchSyncScores(a);
            h.postDelayed(() -> pollSyncScores(h, a, l), 500);
        } else {
            l.onScoresReported();
        }
    }

    private void reportAsyncScore(@NonNull final Activity activity, @Nullable final BigDecimal score, @NonNull final ReportScoreManager.ReportScoreListener listener) {
        // The async path passes a 500 ms delay and tells the listener at once, without waiting for
        // the submission result.
        submitScore(activity, score, 500);
        listener.onScoresReported();
    }

    private void submitScore(@NonNull final Activity activity, @Nullable final BigDecimal score) {
        submitScore(activity, score, 0);
    }

    /**
     * whenMS is passed through to the manager: 0 from the sync path, 500 from the async path.
     */
    private void submitScore(@NonNull final Activity activity, @Nullable final BigDecimal score, int whenMS) {
        AbortObserver abortObserver = AbortObserver.getInstance();

        Match match = LanravoContext.getCurrentMatch();
        User user = LanravoUserPreferences.instance(activity).getUser();
        // Without a current match or a stored user nothing is sent, and the caller's listener is
        // still notified by its own path.
        if (match == null || user == null) return;
        if (score != null) {
            mReportScoreManager.submit(user, match, score, mReportScoreListener, whenMS);
        } else {
            // A null score is reported as an abort, using the abort type recorded by the
            // AbortObserver singleton.
            mReportScoreManager.abort(user, match, mReportScoreListener, whenMS, abortObserver.getAbnormalAbortType());
        }
    }

    /**
     * True once any settings fetch has succeeded in this process.
     */
    public boolean hasLaunchRequirements() {
        return settingsCallCompleted;
    }

    /**
     * Informs the game developer about the result of initialization
     */
    public interface InitializationListener {
        void onSuccess();
        void onError(String errorMessage);
    }

}
