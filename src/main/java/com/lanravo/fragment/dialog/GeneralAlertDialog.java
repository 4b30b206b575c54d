package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.model.Error;

import retrofit.RetrofitError;

/**
 * The SDK's plain alert: an optional title, a message, an OK and a Cancel button reporting to a
 * {@link NoticeDialogListener}. Callers configure the buttons and the listener through the static
 * setters between newInstance and show; each newInstance resets them to both buttons and no
 * listener, and show hands them to the dialog being shown.
 */
public class GeneralAlertDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private static final String TAG = "GeneralAlertDialog";
    private static final String ARG_TITLE = ".title";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_MESSAGE_TEXT = ".messageText";
    private static final String ARG_BUTTON = ".button";
    private static final String ARG_SHOW_CANCEL = ".showCancel";
    private static final String ARG_SHOW_OK = ".showOk";
    private static final String ARG_CANCELABLE = ".cancelable";

    /**
     * Shared by all instances: between one dialog's newInstance and show, another newInstance
     * resets these for both.
     */
    private static boolean sShowCancelButton = true;
    private static boolean sShowOkButton = true;
    private static NoticeDialogListener sListener;

    /**
     * Taken at show and not kept in the arguments. After recreation it is null, and the buttons
     * then only close the dialog.
     */
    private NoticeDialogListener mListener;

    public static void setShowCancelButton(boolean show) {
        sShowCancelButton = show;
    }

    public static void setShowOkButton(boolean show) {
        sShowOkButton = show;
    }

    public static void setListener(NoticeDialogListener listener) {
        sListener = listener;
    }

    public static GeneralAlertDialog newInstance(String message) {
        return create(0, 0, message, R.string.skz_ok, true);
    }

    public static GeneralAlertDialog newInstance(String message, boolean showCancel, boolean showOk) {
        // After newInstance, because create resets the buttons.
        GeneralAlertDialog dialog = newInstance(message);
        setShowCancelButton(showCancel);
        setShowOkButton(showOk);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(int messageRes, boolean showCancel, boolean showOk) {
        return newInstance(messageRes, showCancel, showOk, true);
    }

    /** As the three-argument form; a dialog that is not cancelable ignores Back and outside touches. */
    public static GeneralAlertDialog newInstance(int messageRes, boolean showCancel, boolean showOk, boolean cancelable) {
        // Setters come after create, which resets them.
        GeneralAlertDialog dialog = create(0, messageRes, null, R.string.skz_ok, cancelable);
        setShowCancelButton(showCancel);
        setShowOkButton(showOk);
        return dialog;
    }

    /** The type gives the title, and the text when {@code message} is null. */
    public static GeneralAlertDialog newInstance(String message, GeneralAlertDialogType type) {
        // Message resource 0 means the given text is shown. A given text replaces the type's
        // message.
        return create(type.getTitleRes(), message == null ? type.getMessageRes() : 0, message, R.string.skz_ok, true);
    }

    public static GeneralAlertDialog newInstance(String message, GeneralAlertDialogType type, NoticeDialogListener listener) {
        GeneralAlertDialog dialog = newInstance(message, type);
        // After newInstance, because create clears the listener.
        setListener(listener);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(int titleRes, int messageRes, int buttonRes) {
        return create(titleRes, messageRes, null, buttonRes, true);
    }

    /**
     * The standard alert for a failed request: a connection alert when the server was not
     * reached, else the server's own message (or the HTTP status line), with OK only.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error) {
        GeneralAlertDialog dialog;
        // NETWORK means no response reached the app.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            dialog = newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
        } else {
            Error body = errorFromRetrofitError(error);
            // A missing or empty server message falls back to the error's own text, for example
            // "404 Not Found".
            String message = body != null && body.message != null && !body.message.isEmpty()
                    ? body.message : error.getMessage();
            dialog = newInstance(message);
        }
        // After newInstance, which turns Cancel back on.
        setShowCancelButton(false);
        return dialog;
    }

    /** The error body the server sent with a refusal; null when there is none or it cannot be read. */
    public static Error errorFromRetrofitError(RetrofitError error) {
        if (error == null || error.getResponse() == null || error.getResponse().getBody() == null) {
            return null;
        }
        try {
            // An unreadable body throws at conversion; the alert then falls back to the error's
            // text.
            return (Error) error.getBodyAs(Error.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static GeneralAlertDialog create(int titleRes, int messageRes, String message, int buttonRes, boolean cancelable) {
        // Each new dialog starts with both buttons and no listener.
        sShowCancelButton = true;
        sShowOkButton = true;
        sListener = null;

        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        args.putString(ARG_MESSAGE_TEXT, message);
        args.putInt(ARG_BUTTON, buttonRes);
        // Stored so that show can apply it to the fragment.
        args.putBoolean(ARG_CANCELABLE, cancelable);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the dialog with the buttons and listener set since newInstance. State loss is allowed:
     * failure callbacks may arrive after the host saved its state.
     */
    public void show(FragmentManager fragmentManager) {
        // Written into the arguments so the button choice survives recreation.
        getArguments().putBoolean(ARG_SHOW_CANCEL, sShowCancelButton);
        getArguments().putBoolean(ARG_SHOW_OK, sShowOkButton);
        mListener = sListener;
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
        // Added under TAG without a back stack entry.
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title resource 0 means no title.
        if (args.getInt(ARG_TITLE) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        // A message resource takes precedence over the text.
        if (args.getInt(ARG_MESSAGE) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE));
        } else {
            builder.setMessage(args.getString(ARG_MESSAGE_TEXT));
        }
        // Defaults to true, so a dialog shown other than through show(FragmentManager) has both
        // buttons.
        if (args.getBoolean(ARG_SHOW_OK, true)) {
            // The AlertDialog closes after either button, with or without a listener.
            builder.setPositiveButton(args.getInt(ARG_BUTTON), (d, which) -> {
                if (mListener != null) {
                    mListener.onDialogPositiveClick(this);
                }
            });
        }
        if (args.getBoolean(ARG_SHOW_CANCEL, true)) {
            builder.setNegativeButton(R.string.skz_cancel, (d, which) -> {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(this);
                }
            });
        }
        return builder.create();
    }
}
