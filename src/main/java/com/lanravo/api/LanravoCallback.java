package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.storage.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * A Callback wrapper that applies the standard Lanravo error handling before delegating to the subclass.
 *
 */
public abstract class LanravoCallback<T> implements Callback<T> {
    /**
     * Only a 403 that also carries the error name PERMISSION_DENIED counts as the app being
     * blocked; any other 403 falls through to the later branches.
     */
    private final int LANRAVO_APP_BLOCK_HTTP_ERROR = 403;
    private final Context applicationContext;
    private final FragmentManager fragmentManager;

    /**
     * Different behavior to consider for the error dialog when the players gets an error response:
     *  true = show the standard error dialog
     *  false = call {@link #failure(SkillzError)} directly, do not show the standard error dialog
     */
    private final boolean showDefaultErrorDialog;

    /**
     * Different behavior to consider for the error dialog when the players gets an error response:
     *  true = show the switch accounts dialog
     *  false = do not show the switch account dialog
     */
    private final boolean allowSignOn;

    public LanravoCallback(Context context, FragmentManager fragmentManager, boolean showDefaultErrorDialog, boolean allowSignOn) {
        applicationContext = context;
        this.fragmentManager = fragmentManager;
        this.showDefaultErrorDialog = showDefaultErrorDialog;
        this.allowSignOn = allowSignOn;
    }

    /**
     * A null activity leaves the context and fragment manager null, so failure() skips every
     * dialog and only calls the subclass.
     */
    public LanravoCallback(FragmentActivity activity, boolean showDefaultErrorDialog, boolean allowSignOn) {
        if (activity != null) {
            this.applicationContext = activity.getApplicationContext();
            this.fragmentManager = activity.getSupportFragmentManager();
        } else {
            this.applicationContext = null;
            this.fragmentManager = null;
        }
        this.showDefaultErrorDialog = showDefaultErrorDialog;
        this.allowSignOn = allowSignOn;
    }

    public LanravoCallback(FragmentActivity activity) {
        this(activity, true, true);
    }

    public LanravoCallback(FragmentActivity activity, boolean showDefaultErrorDialog) {
        this(activity, showDefaultErrorDialog, true);
    }

    public abstract void success(T data);

    public abstract void failure(SkillzError error);

    @Override
    public void success(T t, Response response) {
        success(t);
    }

    @Override
    public void failure(RetrofitError originalFailure) {
        com.lanravo.model.Error error = GeneralAlertDialog.errorFromRetrofitError(originalFailure);
        Response response = originalFailure.getResponse();

        // Fragment transactions on a destroyed manager would throw, so the dialogs are skipped
        // when the host is gone.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            LanravoPreferences preferences = LanravoPreferences.instance(applicationContext);

            if (response != null && error != null && response.getStatus() == LANRAVO_APP_BLOCK_HTTP_ERROR && "PERMISSION_DENIED".equals(error.name)) {
                // the app is disabled so display the app disabled fragment
                fragmentManager.beginTransaction()
                        .add(new AppDisabledFragment(), "appDisabledFragment")
                        .commit();
            } else if (allowSignOn && (RetrofitError.Kind.CONVERSION.equals(originalFailure.getKind()) || preferences.getGrant() == null)) {
                // switch accounts if the response could not be converted or there is no grant
                SwitchAccounts dialog = new SwitchAccounts();
                // Cancelling the switch-accounts dialog exits, because without a grant or a
                // readable response the user cannot go on.
                dialog.setExitOnCancel(true);
                // commitAllowingStateLoss lets the dialog appear even after the activity state has
                // been saved; in that case the dialog can be lost on restore.
                fragmentManager.beginTransaction()
                        .add(dialog, "dialog")
                        .commitAllowingStateLoss();
            } else if (showDefaultErrorDialog && !LanravoApplicationDelegate.getReportScoreUtils().isPostingMatchScore()) {
                // no specific condition is met so display the error
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(originalFailure);
                dialog.show(fragmentManager);
            }
        }

        // delegate the error handling to the callback subclass
        failure(new SkillzError(originalFailure));
    }
}
