/*
 * Decides what a user sees when the app starts. Startup errors passed in the intent are shown in a
 * dialog that exits the app. Otherwise the activity asks for storage permission if needed, then
 * `checkUserState` picks one of four paths: a welcome fragment, an account picker, a
 * connection-error dialog, or an automatic login with the stored credential. `onStart` and
 * `onStop` register and unregister the event bus and start and stop background music as a pair. A
 * Dagger subcomponent injects the crash-reporting helper before the superclass `onCreate` runs.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.SKZCrashlyticsUtils;
import com.lanravo.util.music.LanravoAudioController;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Scope;

public class WelcomeActivity extends PassThroughActivity implements ForgotLoginDialog.ResetPasswordListener, LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, WelcomeActivity> {

    private LanravoPreferences globalPref;

    /**
     * Intent extra key for a list of error strings. A non-empty list makes `onCreate` show the
     * error dialog and stop there.
     */
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    public static String EMULATOR_ERROR = "lanravo_emulator_error";

    private LanravoUserPreferences mPref;
    public User mUser;
    private LanravoAudioController lanravoAudioController;
    private LoginUtil util;
    private final static String REDBOX_PERMISSION_MESSAGE = "Overlay permissions needs to be granted in order for react native apps to run in dev mode";

    public static final String WELCOME_ACTIVITY = "WELCOME_ACTIVITY";
    public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";
    /**
     * Intent extra read by `checkUserState`. When it is true, a stored account goes straight to
     * `WelcomeFragment.newInstance(true)` instead of the picker or an automatic login.
     */
    public static final String IS_BACK_FROM_FTUE = "IS_BACK_FROM_FTUE";
    public static final String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";

    /**
     * Set by `inject`. It is used only after a successful automatic login, to refresh
     * crash-reporting data.
     */
    @NonNull
    @Inject
    SKZCrashlyticsUtils mSKZCrashlyticsUtils;

    /**
     * Builds the subcomponent with this activity bound as an instance and an empty
     * `ActivityModule`, keeps it in `mWelcomeActivityComponent`, and injects this activity's
     * fields through it.
     */
    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, WelcomeActivity welcomeActivity){
        mWelcomeActivityComponent = component
                .welcomeActivityBuilder()
                .welcomeActivity(welcomeActivity)
                .activityModule(new ActivityModule())
                .build();
        mWelcomeActivityComponent.inject(this);
    }

    /**
     * Volatile so that a thread other than the main one, reading `isOnDestroyCalled()`, sees the
     * flag once `onDestroy` has set it.
     */
    private volatile boolean isOnDestroyCalled = false;
    private Component mWelcomeActivityComponent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger is set up and this activity injected before `super.onCreate`, so injected fields
        // are already set while the superclass `onCreate` runs.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);
        this.util = LoginUtil.getInstance(this);

        ArrayList<String> errors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);

        // The early return leaves `mPref`, `globalPref` and `lanravoAudioController` null and
        // never reaches `checkUserState`. `onStart` and `onStop` check the audio controller for
        // null because of this path.
        if (errors != null && errors.size() > 0) {
            showErrorAlertDialogue(errors);
            return;
        }

        this.mPref = LanravoUserPreferences.instance(this);
        this.globalPref = LanravoPreferences.instance(this);
        this.mUser = this.mPref.getUser();
        this.lanravoAudioController = LanravoAudioController.getInstance(this);
        //Ask for write_external storage permission if it is not granted yet
        if (!this.mPermissions.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The observer calls `checkUserState` whether the permission was granted or denied, so
            // the flow goes on in both cases.
            this.mPermissions.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,  new PermissionUtils.PermissionObserver() {
                @Override
                public void onPermissionResult(String permission, boolean isGranted) {
                    checkUserState();
                }
            });
            return; //Continue once the permission result arrives.
        }
        checkUserState();
    }

    /**
     * The message is built from the list's `toString`. For example, `["a", "b"]` becomes `"[a,
     * b]"`, then `"a\n b"`: brackets are removed and each comma becomes a line break, leaving a
     * leading space on the later lines. A comma inside a message also becomes a line break.
     */
    private void showErrorAlertDialogue(ArrayList<String> errors) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.skz_integration_menu_alert)
                .setMessage(
                        getString(R.string.skz_integration_menu_failure_dialog) + "\n" +
                                errors.toString().replace("[", "").replace("]", "").replace(",", "\n")
                )
                .setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging a startup error always leaves Lanravo; there is no path
                        // back into the welcome flow.
                        GameUtils.exitLanravo(WelcomeActivity.this);
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.warnIfSandbox(this);
    }

    /**
     * Runs on the main path after the permission step, and again each time the connection-error
     * dialog's OK is pressed. Whenever a grant is stored but no user is logged in, the dialog is
     * shown again, with no cancel button and a negative action that does nothing.
     */
    public void checkUserState() {
        if (!this.mPref.isLoggedIn() && this.globalPref.getGrant() != null) { //No token
            GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    checkUserState();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    //We do not allow exit
                }
            };

            GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
            alertDialog.setListener(listener);
            alertDialog.setShowCancelButton(false);
            alertDialog.setShowOkButton(true);
            alertDialog.show(getSupportFragmentManager());
        } else {
            boolean isBackFromFtue = getIntent().getBooleanExtra(IS_BACK_FROM_FTUE, false);
            AccountAuthController authController = AccountAuthController.getInstance(this, true);

            // The order of checks matters. Zero accounts returns first, so the picker and `get(0)`
            // only run with at least one account. The last branch is reached only when the count
            // is exactly 1 and the environment is not sandbox. For example, one account in sandbox
            // opens the picker, while one account outside sandbox logs in automatically.
            if (authController.getAccountCount() == 0) {
                setFragment(new WelcomeFragment());
            } else if (isBackFromFtue || this.mPref.isLoggedIn()) {
                setFragment(WelcomeFragment.newInstance(true));
            } else if (authController.getAccountCount() > 1 ||
                    (authController.getAccountCount() >= 1 && this.globalPref.isSandboxEnvironment())) {
                LanravoAccountPicker.displayAccountPicker(this, new LanravoAccountPicker.AccountPickerHandler() {
                    @Override
                    public void completion(LanravoAccount lanravoAccount) {
                        handleSelectedAccount(lanravoAccount);
                    }
                });
            } else {
                LanravoAccount lastLoggedInUser = authController.getLanravoAccounts().get(0);

                // Logs in with the single account's name and its stored credential. The first
                // runnable runs on success, the second on failure.
                this.util.login(lastLoggedInUser.getName(),
                        authController.getUserCredential(lastLoggedInUser.getName()),
                        new Runnable() {
                            @Override
                            public void run() {
                                LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                                mSKZCrashlyticsUtils.updateCrashlyticsData();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // The failure path falls back to the welcome screen in its
                                // not-logged-in form instead of retrying.
                                ContraUtils.log(getClass().getSimpleName(), "e", "Welcome failed to login user");
                                // User failed to log in, let the user log in again
                                setFragment(WelcomeFragment.newInstance(false));
                            }
                        },

                        true);
            }
        }
    }

    /**
     * Handles the picker's result. A null account resets the seen-first-time-experience flag and
     * shows the welcome screen. A non-null account logs in with its stored credential. On success,
     * the deferred friend tournament check runs before home is launched. On failure, a dialog
     * offers either the forgot-password dialog or the sign-in fragment.
     */
    private void handleSelectedAccount(LanravoAccount lanravoAccount) {
        if (lanravoAccount != null) {
            String accountName = lanravoAccount.getName();
            String userPassword = AccountAuthController.getInstance(WelcomeActivity.this).getUserCredential(accountName);
            this.util.login(accountName,
                    userPassword,
                    new Runnable() {
                        @Override
                        public void run() {
                            util.checkDeferredFriendTournament(new Runnable() {
                                @Override
                                public void run() {
                                    // This progress modal stays up while home launches.
                                    // `onDestroy` dismisses it.
                                    ProgressModalDialog.show(getSupportFragmentManager());
                                    LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);

                                }
                            });
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(WelcomeActivity.this)
                                    .setTitle(R.string.skz_sign_in_error_title)
                                    .setMessage(R.string.skz_sign_in_error_prompt)
                                    .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            launchForgotPassword();
                                        }
                                    })
                                    .setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setFragment(new SignInFragment());
                                        }
                                    });
                            dialog.create().show();
                        }
                    },
                    true);
        } else {
            this.mPref.setSeenFTUE(false);
            setFragment(WelcomeFragment.newInstance(false));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // not set when onCreate stopped early to show startup errors
        if (lanravoAudioController == null) {
            return;
        }
        // Registered here, as onStop unregisters, so the bus delivers again after the app returns.
        SingletonBus.INSTANCE.register(this);
        // Paired with `setPaused(true)` in `onStop`.
        SingletonBus.INSTANCE.setPaused(false);
        lanravoAudioController.playLanravoBackgroundMusic(this);
        // Music and sound-effect volumes are set back to full on every start.
        lanravoAudioController.setLanravoMusicVolume(1f);
        lanravoAudioController.setSFXVolume(1f);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lanravoAudioController != null) {
            lanravoAudioController.stopLanravoBackgroundMusic();
        }
        // Bus exceptions are printed and swallowed so `onStop` always finishes. On the
        // startup-error path, `onStart` returned before registering this activity.
        try {
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before `super.onDestroy`, so it is already true while teardown runs.
        isOnDestroyCalled = true;
        super.onDestroy();
        AdProviderMoPub.onDestroy();
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    public boolean isOnDestroyCalled() {
        return isOnDestroyCalled;
    }

    /**
     * Does nothing once the activity is destroyed, because login callbacks can arrive late.
     * `commitAllowingStateLoss` lets the replace run after the state has been saved without
     * throwing. Each call adds a "welcome" back stack entry and replaces the fragment tagged
     * "SKZ_WELCOME_FRAGMENT".
     */
    private void setFragment(Fragment frag) {
        if (isDestroyed()) {
            return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contents_container, frag, "SKZ_WELCOME_FRAGMENT")
                .addToBackStack("welcome")
                .commitAllowingStateLoss();
    }

    /**
     * Back is ignored only while the first-time-experience fragment is shown and its back button
     * is gone. In every other case the app exits. `super.onBackPressed` is never called, so the
     * back stack entries added by `setFragment` are not popped by Back.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment main = fm.findFragmentByTag("SKZ_FTUE_FRAGMENT");
        if (main != null) {
            View view = main.getView();
            if (view != null) {
                View backButton = view.findViewById(R.id.skz_ftue_back_btn);
                if (backButton.getVisibility() == View.GONE) {
                    return;
                }
            }
        }

        // Back from any other state exits Lanravo after 300 ms and finishes this activity
        // immediately.
        GameUtils.exitLanravoWithDelay(this, 300);

        finish();
    }

    /**
     * Callback from `ForgotLoginDialog` once a reset request has been sent. It shows a
     * confirmation dialog.
     */
    @Override
    public void resetPasswordRequestSent() {
        GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false).show(getSupportFragmentManager());
    }

    /**
     * Cancelling the forgot-password dialog leads to the sign-in fragment, the same place as the
     * sign-in error dialog's OK button.
     */
    private void launchForgotPassword() {
        ForgotLoginDialog dialog = ForgotLoginDialog.newInstance();
        dialog.setOnCancelRunnable(new Runnable() {
            @Override
            public void run() {
                setFragment(new SignInFragment());
            }
        });
        dialog.show(getSupportFragmentManager(), "forgot_login_dialog");
    }


    /**
     * Empty module, supplied to the builder in `inject`.
     */
    @dagger.Module
    public class ActivityModule { }

    @WelcomeActivityScope
    @Subcomponent(modules = {ActivityModule.class})
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder welcomeActivity(WelcomeActivity welcomeActivity);

            Builder activityModule(ActivityModule module);

            Component build();
        }
        void inject(WelcomeActivity activity);
    }

    /**
     * Scope annotation for `Component`, kept at runtime.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface WelcomeActivityScope {
    }
}
