/*
 * Drives username and password sign-in from an Activity, plus a few related startup steps. login
 * shows a progress spinner and calls apiClient.login. On success it clears the database when a
 * different user was stored, then fetches the user through userCallback. That callback resets
 * local data, saves the user, starts a check-in and requests settings. Every path dismisses the
 * spinner and ends in the caller's onFinish or onFailed, with a toast on failure. Static helpers
 * build an error dialog, launch HomeActivity with first-run flags set, and look up a deferred
 * friend tournament on fresh installs.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * A process-wide singleton, made again for each Activity that asks for it, so it always holds the
 * caller's Activity.
 */
public class LoginUtil {
    private static LoginUtil mInstance;
    private Activity activity;
    private ApiClient apiClient;
    private LanravoApi lanravoApi;
    private UserApi userApi;
    /**
     * One dialog per instance, bound to the held activity; login shows it and each outcome
     * dismisses it.
     */
    private ProgressDialog progress;
    private LanravoUserPreferences mPrefs;
    private LanravoPreferences prefGlobal;

    private LoginUtil (Activity activity) {
        this.activity = activity;
        apiClient = LanravoApplicationDelegate.getApiClient();
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        progress = new ProgressDialog(this.activity);
        mPrefs = LanravoUserPreferences.instance(this.activity);
        prefGlobal = LanravoPreferences.instance(this.activity);
    }

    /**
     * A call from another activity than the held one makes a new instance for it, so dialogs and
     * toasts target the caller. This is not thread-safe.
     */
    public static LoginUtil getInstance(Activity act) {
        if (mInstance == null || mInstance.activity != act) {
            mInstance = new LoginUtil(act);
        }
        return mInstance;
    }

    /**
     * Only builds the dialog; the caller must show it, and OK just dismisses it.
     */
    public static AlertDialog getAlertDialog(Activity act, String message) {
        return new AlertDialog.Builder(act).setTitle("Error").setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * @param mustLaunch whether the settings fetched after login should be stored
     */
    public void login(final String userName, final String password, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        // The spinner stays up through the user fetch, check-in and settings calls that follow a
        // successful login.
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        FragmentActivity fragmentActivity = null;
        // Left null for a plain Activity; it is only handed to LanravoCallback.
        if (this.activity instanceof FragmentActivity) {
            fragmentActivity = (FragmentActivity) this.activity;
        }

        apiClient.login(userName, password, new LanravoCallback(fragmentActivity, false, false) {
            @Override
            public void success (Object data) {
                // Clear database before login if login username doesn't match previously saved username
                if (LoginUtil.this.mPrefs.getUsername() != null && !LoginUtil.this.mPrefs.getUsername().equals(userName)) {
                    LanravoDBHelper.getInstance(LoginUtil.this.activity).clearDBOnExists();
                }
                // The same runnables are passed on, so the user fetch, not this callback, decides
                // how login ends.
                LoginUtil.this.userApi.getUser(LoginUtil.this.userCallback(LoginUtil.this.activity, onFinish, onFailed, mustLaunch));
            }

            @Override
            public void failure (SkillzError error) {
                progress.dismiss();
                onFailed.run();
                // The exact message "400 Bad Request" is taken as wrong credentials; any other
                // failure is logged and shown as the service being unavailable. onFailed runs
                // before either toast.
                if (error.getMessage().equals("400 Bad Request")) {
                    Toast.makeText(LoginUtil.this.activity, "Please enter the correct user name/password",
                                   Toast.LENGTH_LONG).show();
                } else {
                    ContraUtils.log("LoginUtils", "e", error.getMessage());
                    Toast.makeText(LoginUtil.this.activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The check-in runs alongside the settings request; the first of a check-in failure and a
     * settings result ends the login, so only one of onFinish and onFailed runs.
     */
    public Callback<User> userCallback (final Context context, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {

        return new Callback<User>() {
            @Override
            public void success (User user, Response response) {
                // The tracker is initialized before the identity event is sent with the user's id.
                TrackManager.initTracker(LoginUtil.this.activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());

                LanravoPreferences.instance(context).setShouldForceSaveAccount(false);

                final AtomicBoolean settled = new AtomicBoolean();
                // The check-in is not awaited; its success only logs and leaves the outcome to the
                // settings request.
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null) {
                    @Override
                    public void success (Response callbackResponse) {
                        ContraUtils.log(this.getClass().getSimpleName(), "i", "getUserCheckin success");
                    }

                    @Override
                    public void failure (SkillzError error) {
                        // Example: if the check-in fails first, settled flips to true here and
                        // onFailed runs. A later settings success then finds it set and returns,
                        // so onFinish never runs and the settings are not stored.
                        if (!settled.compareAndSet(false, true)) return;
                        LoginUtil.this.progress.dismiss();
                        ContraUtils.log("LoginUtils", "e", error.getMessage());
                        Toast.makeText(LoginUtil.this.activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });

                // delete all data
                if (checkDatabase(context)) {
                    LanravoDBHelper.getInstance(context).clearDB();
                }
                // This reset comes before the new user's details are written to mPrefs below.
                LanravoPreferences.instance(context).clearPrefsExceptGrantInfo();
                LanravoModule.disableTutorialsForLogin(activity);

                // updating user's Info
                mPrefs.updateUser(user);
                mPrefs.setFirstLaunch(false);
                mPrefs.setHasSeenFTUE(true);

                // Getting settings.
                lanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
                    @Override
                    public void success (SettingCell[] settings, retrofit.client.Response response) {
                        if (!settled.compareAndSet(false, true)) return;
                        if (mustLaunch) {
                            // Storing the fetched settings
                            prefGlobal.updateSettings(settings);
                        }
                        // Whether or not settings were stored, the spinner closes and onFinish
                        // runs.
                        progress.dismiss();
                        onFinish.run();
                    }

                    @Override
                    public void failure (RetrofitError error) {
                        if (!settled.compareAndSet(false, true)) return;
                        progress.dismiss();
                        ContraUtils.log("LoginUtils", "e", error.getMessage());
                        Toast.makeText(activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });
            }

            @Override
            public void failure (RetrofitError error) {
                // Failing to fetch the user ends login before any local data is cleared.
                progress.dismiss();
                ContraUtils.log("LoginUtils", "e", error.getMessage());
                Toast.makeText(activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                onFailed.run();
            }
        };
    }

    private boolean checkDatabase (Context context) {
        // getDatabasePath only builds the path, so existence is checked separately.
        File dbFile = context.getDatabasePath("lanravo.db");
        return dbFile.exists();
    }

    public static void launchHomeAfterSignInNoFtue (Activity activity, boolean finish, boolean singleTop, boolean pendingSSO) {
        // The tutorial and first-launch flags are written before HomeActivity is started.
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("USER_DID_LOGIN", true);
        if (pendingSSO) {
            intent.putExtra("LAUNCH_SSO", true);
        }
        // finish applies only to WelcomeActivity or HomeActivity callers; other activities stay on
        // the back stack.
        if (activity instanceof WelcomeActivity || activity instanceof HomeActivity) {
            if (finish) {
                activity.finish();
            }
        }
        if (singleTop) {
            // singleTop adds FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
            // HomeActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

    public void checkDeferredFriendTournament (final Runnable lanravoInitCompletionBlock) {
        PreferencesManager.LanravoManager lanravoManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
        // A null manager is treated like a fresh install, so the server is asked.
        if (lanravoManager == null || lanravoManager.isFreshInstall()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Checking for deferred friend tournament");
            userApi.getUserDeferredFriendTournament(new Callback<UserApi.DeferredTournamentResponse>() {
                @Override
                public void success (UserApi.DeferredTournamentResponse deferredTournamentResponse, Response response) {
                    // Only a response carrying both match_id and match_code becomes a deep link;
                    // otherwise nothing is opened.
                    if (deferredTournamentResponse.match_code != null && deferredTournamentResponse.match_id != null) {
                        final Intent deepLinkIntent = LanravoApplicationDelegate.getDeepLinkUtil().getDirectIntent(null,
                                deferredTournamentResponse.match_id, deferredTournamentResponse.match_code,
                                DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN);
                        LanravoApplicationDelegate.getDeepLinkUtil().processDeepLinkIntent(deepLinkIntent);
                    }

                    // The completion block runs once on every path: after success, after failure,
                    // or at once when the check is skipped.
                    lanravoInitCompletionBlock.run();
                }

                @Override
                public void failure (RetrofitError error) {
                    lanravoInitCompletionBlock.run();
                }
            });
        } else {
            lanravoInitCompletionBlock.run();
        }
    }
}
