/*
 * Shows the welcome screen over a gradient background, then leads into the first-time-user flow
 * (FTUE). If the argument says no user exists yet, it first creates a user and logs in. After
 * login it fires two fetches at once, for game settings and for ad units. Each success stores its
 * result in preferences and decrements one shared counter. When the counter reaches zero,
 * FTUEFragment replaces this fragment in the same container, right away if the fragment is resumed
 * or else on the next onResume. A failure shows a connection-error dialog whose positive button
 * retries the step that failed.
 */
package com.lanravo.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

public class WelcomeFragment extends BaseLanravoFragment {

    /**
     * Argument key: true skips user creation and goes straight to FTUE.
     */
    public final static String IS_USER_CREATED = "IS_USER_CREATED";
    public final static String TAG = "WELCOME_ACTIVITY";
    /**
     * Set in onCreateView and used by loadFTUE as the replace target, so FTUE cannot be loaded
     * before the view exists.
     */
    public int mContainerId = -1;
    private FragmentActivity mActivity;
    private LanravoPreferences prefGlobal;

    /**
     * Number of fetches (settings and ad units) that must succeed before FTUE starts; each success
     * callback decrements it.
     */
    private int proceedCounter = 2;
    private boolean userCreated = false;

    private LanravoApi mLanravoApi;

    /**
     * Stores the flag in the fragment arguments so it survives the fragment being recreated.
     */
    public static WelcomeFragment newInstance(boolean userCreated) {
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_USER_CREATED, userCreated);
        welcomeFragment.setArguments(bundle);
        return welcomeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = getActivity();
        }
        mLanravoApi = LanravoApplicationDelegate.getApiClient().api();
        prefGlobal = LanravoPreferences.instance(getActivity());

        // Without arguments, userCreated stays false and a new user is created.
        if (getArguments() != null) {
            userCreated = getArguments().getBoolean(IS_USER_CREATED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View welcomeView = inflater.inflate(R.layout.welcome_fragment, container, false);
        // The container must be non-null here because its id is read directly.
        mContainerId = container.getId();
        setupBackgroundByGradient(welcomeView);
        if (!userCreated) {
            LanravoApplicationDelegate.getApiClient().createUserAndLogIn(getCompletionCallback(mActivity), mActivity);
        } else {
            loadFTUE();
        }
        return welcomeView;
    }

    private LanravoCallback getCompletionCallback(final FragmentActivity activity) {
        return new LanravoCallback(activity) {
            @Override
            public void success(Object o) {
                // If the activity is gone or finishing, no fetch is fired, so the counter never
                // reaches zero and FTUE does not start.
                if(activity != null && !activity.isFinishing()) {
                    LanravoDBHelper.getInstance(activity).clearDBOnExists();
                    mLanravoApi.getSettings(mSettingCallback);
                    mLanravoApi.getMoPubUnits(mMopubCallback);
                }
            }

            @Override
            public void failure(SkillzError error) {
                error.printStackTrace();
                // Only RetrofitError failures show a dialog. The empty message makes the positive
                // button skip both fetch retries and reach the network-error retry branch.
                if (error instanceof RetrofitError) {
                    showErrorDialog("", error);
                }
            }
        };
    }

    /**
     * Returns false and leaves the layout's own background when no gradient is registered under
     * the key; onCreateView ignores the result.
     */
    private boolean setupBackgroundByGradient(View welcomeView) {
        int [] gradientColors = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient");
        if (gradientColors == null) return false;
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        welcomeView.setBackgroundDrawable(drawable);
        ContraUtils.log(TAG, "d", "Succesfully setup layout by gradient");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers fetches that finished while the fragment was paused: the callbacks skip loadFTUE
        // when not resumed, so this call starts it.
        if (proceedCounter <= 0) {
            loadFTUE();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadFTUE() {
        // Registers for push, then swaps FTUEFragment into the welcome container. The back-stack
        // entry "welcome" lets Back return to this fragment.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushRegistrationService.register(getActivity());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(mContainerId, new FTUEFragment(), "SKZ_FTUE_FRAGMENT")
                        .addToBackStack("welcome")
                        .commit();
            }
        });
    }

    private final Callback<SettingCell[]> mSettingCallback = new Callback<SettingCell[]>() {
        @Override
        public void success(SettingCell[] settingCells, Response response) {
            prefGlobal.updateSettings(settingCells);
            // Only the second success, whichever fetch it is, reaches zero and starts FTUE; while
            // paused, onResume starts it instead.
            if (--proceedCounter <= 0 && isResumed()) {
                loadFTUE();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // This message text is what showErrorDialog matches to retry only the settings fetch.
            showErrorDialog("Error getting Game Settings", null);
        }
    };

    /**
     * Mirrors the settings callback but stores ad units; either callback can be the one that
     * brings the counter to zero.
     */
    private final LanravoCallback<MoPubAdUnits[]> mMopubCallback = new LanravoCallback<MoPubAdUnits[]>(mActivity) {
        @Override
        public void success(MoPubAdUnits[] moPubAdUnits) {
            prefGlobal.updateMopubAdUnits(moPubAdUnits);
            if (--proceedCounter <= 0 && isResumed()) {
                loadFTUE();
            }
        }

        @Override
        public void failure(SkillzError error) {
            showErrorDialog("Error getting MoPub settings", null);
        }
    };

    /**
     * The positive button picks its retry by comparing errorMessage with the two literal strings
     * the fetch callbacks pass, so those strings must stay identical. Any other message falls
     * through to the error check, and only a NETWORK-kind RetrofitError re-runs user creation, and
     * only while no user was created. Other errors leave the dialog open. The negative button only
     * dismisses the dialog.
     */
    private void showErrorDialog(final String errorMessage, final SkillzError error) {
        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                if (errorMessage.equals("Error getting MoPub settings")) {
                    dialog.dismiss();
                    mLanravoApi.getMoPubUnits(mMopubCallback);
                } else if (errorMessage.equals("Error getting Game Settings")) {
                    dialog.dismiss();
                    mLanravoApi.getSettings(mSettingCallback);
                } else if (error instanceof RetrofitError) {
                    if (((RetrofitError) error).getKind() == RetrofitError.Kind.NETWORK) {
                        dialog.dismiss();
                        if (!userCreated) {
                            LanravoApplicationDelegate.getApiClient().createUserAndLogIn(getCompletionCallback(mActivity), mActivity);
                        }
                    }
                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        };
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                null,
                GeneralAlertDialogType.HTTP_CONNECTION_ERROR,
                listener
        );
        // Called as a static method on GeneralAlertDialog rather than on this dialog instance.
        GeneralAlertDialog.setShowCancelButton(false);
        dialog.show(mActivity.getSupportFragmentManager());
    }
}
