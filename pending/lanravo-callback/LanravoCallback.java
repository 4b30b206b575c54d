package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * PENDING (delete when src/main/java/com/lanravo/api/LanravoCallback.java leaves the pom excludes,
 * i.e. once GeneralAlertDialog, SwitchAccounts, AppDisabledFragment and getReportScoreUtils()
 * exist): the same constructors and delegation as the real LanravoCallback, without its error
 * dialogs, so that ApiCommon and its callers compile and run until then.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    public LanravoCallback(Context context, FragmentManager fragmentManager, boolean showDefaultErrorDialog, boolean allowSignOn) {
    }

    public LanravoCallback(FragmentActivity activity, boolean showDefaultErrorDialog, boolean allowSignOn) {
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
        failure(new SkillzError(originalFailure));
    }
}
