package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.ViewUtils;

/**
 * Sign in to an existing account with a username and password (OAuth password grant through
 * LoginUtil). Over the intro it is added without a container and shows as a dialog; in a container
 * (WelcomeActivity, home) it is the screen's content. A successful sign in stores the account on
 * the device and opens home; a failed one leaves the form up with LoginUtil's message.
 */
public class SignInFragment extends DialogFragment {
    private static final String TAG = "SignInFragment";
    private static final String LAST_STATE = "LAST_STATE";

    private OnViewDestroyListener mListener;
    private EditText mUsername;
    private EditText mPassword;
    private TextView mError;
    private Button mSubmit;

    /** Told when the form's view goes away, so the intro can start its slides again. */
    public interface OnViewDestroyListener {
        void onViewDestroyListener();
    }

    /** @param lastState the intro's state when sign in was chosen, logged when the form closes */
    static SignInFragment newInstance(FTUEFragment.FTUEState lastState) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        // lastState must not be null.
        args.putString(LAST_STATE, lastState.name());
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnViewDestroyListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only matters when shown as a dialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_sign_in, container, false);
        mUsername = ViewUtils.byId(view, R.id.skz_sign_in_username);
        mPassword = ViewUtils.byId(view, R.id.skz_sign_in_password);
        mError = ViewUtils.byId(view, R.id.skz_sign_in_error);
        mSubmit = ViewUtils.byId(view, R.id.skz_sign_in_submit);

        mSubmit.setOnClickListener(v -> signIn());
        ViewUtils.byId(view, R.id.skz_sign_in_cancel).setOnClickListener(v -> close());
        ViewUtils.byId(view, R.id.skz_sign_in_forgot).setOnClickListener(v ->
                ForgotLoginDialog.newInstance().show(getFragmentManager(), ForgotLoginDialog.FORGOT_LOGIN_DIALOG_KEY));
        return view;
    }

    private void signIn() {
        // Captured now; the login callbacks use it even after the form has closed.
        final FragmentActivity activity = getActivity();
        // Only the username is trimmed: spaces may be part of a password.
        final String username = mUsername.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (activity == null) {
            return;
        }
        // A username of only spaces counts as empty.
        if (username.isEmpty() || password.isEmpty()) {
            mError.setText(R.string.skz_sign_in_fields_empty);
            mError.setVisibility(View.VISIBLE);
            return;
        }
        mError.setVisibility(View.GONE);
        // Stops a second login while one is running. Only the failure callback enables it again.
        mSubmit.setEnabled(false);

        final LoginUtil util = LoginUtil.getInstance(activity);
        util.login(username, password, () -> {
            // Stored under the name the server knows (the typed one may be an email), so the
            // picker and silent sign in find it next time.
            User user = LanravoUserPreferences.instance(activity).getUser();
            // Without a stored user no account is added, but home is still opened.
            if (user != null) {
                AccountAuthController.getInstance(activity).addAccount(user, password);
            }
            util.checkDeferredFriendTournament(() -> {
                // On home this is an account switch: home is brought back to the top with the
                // new user instead of being finished.
                boolean onHome = activity instanceof HomeActivity;
                LoginUtil.launchHomeAfterSignInNoFtue(activity, !onHome, onHome, !onHome);
            });
        }, () -> {
            // LoginUtil has shown the reason (wrong name/password or service unavailable).
            if (isAdded()) {
                mSubmit.setEnabled(true);
                // The username is kept for another try.
                mPassword.setText("");
            }
        }, true);
    }

    private void close() {
        // True when added without a container (over the intro); in a container it was pushed and
        // is popped.
        if (getShowsDialog()) {
            dismiss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Logged each time the view goes, including when it is recreated.
        ContraUtils.log(TAG, "d", "Sign in closed; intro state before it: "
                + (getArguments() == null ? null : getArguments().getString(LAST_STATE)));
        if (mListener != null) {
            // Also runs when the form is cancelled or a sign in succeeds.
            mListener.onViewDestroyListener();
        }
    }
}
