/*
 * Asks for a username or email and sends a password-reset request. The buttons are wired inside
 * the show listener because AlertDialog buttons only exist once the dialog is shown. Replacing
 * their click handlers there keeps the dialog open when the input is blank. A successful request
 * notifies the host activity, if it implements ResetPasswordListener, and closes the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.util.ViewUtils;

import retrofit.Callback;
import retrofit.SkillzError;
import retrofit.client.Response;

public class ForgotLoginDialog extends DialogFragment {
	public static final String FORGOT_LOGIN_DIALOG_KEY = "forgot_login_dialog";

	public static ForgotLoginDialog newInstance() {
		return new ForgotLoginDialog();
	}

	private EditText usernameInput;
	private Runnable mOnCancelRunnable;
	private ResetPasswordListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Hosts that do not implement the interface leave mListener null, and success then only
		// dismisses the dialog.
		if ( activity instanceof ResetPasswordListener )
			mListener = (ResetPasswordListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(true);
	}

	@NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(inflater.inflate(R.layout.forgot_login_dialog, null))
                .setTitle(R.string.skz_sign_in_forgot_title)
                .setNegativeButton(R.string.skz_sign_in_forgot_cancel, null)
                .setPositiveButton(R.string.skz_sign_in_forgot_submit, null)
                .create();
        // The input field and buttons are only found here, after show, so usernameInput is null
        // until the dialog is displayed.
        dlg.setOnShowListener(dialog -> {
			usernameInput = (EditText) dlg.findViewById(R.id.username);
			usernameInput.setContentDescription("UsernameOrEmail");

			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
				// The check trims the text, but sendResetPasswordRequest sends the text as typed;
				// whitespace-only input shows the toast instead.
				if (usernameInput.getText().toString().trim().length() > 0) {
					sendResetPasswordRequest();
					// The dialog closes right after sending, before the reply arrives.
					dlg.dismiss();
				} else {
					ViewUtils.placeholderToast(getActivity(),
							getString(R.string.skz_username_email_length_exceed_limit));
				}
			});

			// The Cancel button and the cancel listener below both run the optional runnable, so
			// Cancel, Back and outside touches all behave the same.
			dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
				if (null != mOnCancelRunnable)
					mOnCancelRunnable.run();
				dlg.dismiss();
			});

			dlg.setOnCancelListener(canceledDialog -> {
				if (null != mOnCancelRunnable)
					mOnCancelRunnable.run();
				dlg.dismiss();
			});
        });
		return dlg;
	}

	/**
	 * The runnable is kept only in a field, so it is not restored if the fragment is recreated.
	 */
	public void setOnCancelRunnable(Runnable r) {
		this.mOnCancelRunnable = r;
	}

	private void sendResetPasswordRequest() {
		UserApi.ResetData resetData = new UserApi.ResetData();
		resetData.email_or_username = usernameInput.getText().toString();

		LanravoApplicationDelegate.getApiClient().oauth()
				.resetPassword(resetData, getResetRequestCallback());
	}

	private Callback<Response> getResetRequestCallback() {
		// The callback is tied to the current activity; success notifies the listener and then
		// dismisses the fragment.
		return new LanravoCallback<Response>(getActivity()) {
			@Override
			public void success(Response response) {
				if ( mListener != null ) {
					mListener.resetPasswordRequestSent();
				}
                dismiss();
			}

			@Override
			public void failure(SkillzError error) {
				// Handled by the callback.
			}
		};
	}

	/**
	 * The host activity implements this to learn that the reset email request was accepted.
	 */
	public interface ResetPasswordListener {
		void resetPasswordRequestSent();
	}
}
