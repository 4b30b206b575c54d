/*
 * Exercises GeneralAlertDialog in two ways: built from a GeneralAlertDialogType with a click
 * listener, and built from a Retrofit HTTP error whose JSON body supplies the name and text. Both
 * go through the show helper, which uses the dialog's own show(FragmentManager), whose fragment
 * the first test looks up under the tag "GeneralAlertDialog", and then idles the looper so the
 * AlertDialog exists. The shared listener writes each button press into clicks.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.TestStatics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class GeneralAlertDialogTest {

    private FragmentActivity activity;
    /**
     * Presses are kept in order, so a single equality check proves both which button fired and
     * that it fired only once.
     */
    private final List<String> clicks = new ArrayList<>();
    private final GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
        @Override public void onDialogPositiveClick(DialogFragment d) { clicks.add("ok"); }
        @Override public void onDialogNegativeClick(DialogFragment d) { clicks.add("cancel"); }
    };

    @Before
    public void setUp() {
        TestStatics.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * No tag is passed here; the first test expects the fragment under "GeneralAlertDialog" and
     * expects it gone after OK.
     */
    private AlertDialog show(GeneralAlertDialog dialog) {
        dialog.show(activity.getSupportFragmentManager());
        // Idling runs the pending transaction, without which getDialog would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void connectionAlertShowsTypeTextsAndOkReportsToListener() {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR, listener);
        // A static setting, called after newInstance but before show, so the dialog reads it when
        // it is built and hides its negative button.
        GeneralAlertDialog.setShowCancelButton(false);
        AlertDialog alert = show(dialog);

        assertEquals(activity.getString(R.string.skz_http_connection_error_title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.skz_http_connection_error_message), shadowOf(alert).getMessage().toString());
        // The hidden cancel button is still present but GONE, so getButton does not return null.
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ok"), clicks);
        // OK both closes the window and removes the fragment from the manager.
        assertFalse(alert.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GeneralAlertDialog"));
    }

    @Test
    public void refusalShowsTheServersMessage() {
        // A server refusal body: "name" is what errorFromRetrofitError returns as the error's
        // name, "message" is the text the dialog shows.
        byte[] body = "{\"name\":\"USERNAME_TAKEN\",\"message\":\"That name is taken\"}".getBytes();
        Response response = new Response("http://127.0.0.1/v1/users/1", 409, "Conflict",
                Collections.<Header>emptyList(), new TypedByteArray("application/json", body));
        // The GsonConverter lets the error body be converted later; the last argument is the
        // success type, unused for an HTTP error.
        RetrofitError error = RetrofitError.httpError(response.getUrl(), response, new GsonConverter(new Gson()), null);

        assertEquals("USERNAME_TAKEN", GeneralAlertDialog.errorFromRetrofitError(error).name);
        // This test sets no cancel-button option itself, yet the negative button is still expected
        // to be GONE for a server refusal.
        AlertDialog alert = show(GeneralAlertDialog.newInstance(error));
        assertEquals("That name is taken", shadowOf(alert).getMessage().toString());
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
