package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Runtime permissions for the SDK's screens. A request goes through the current activity, whose
 * {@code onRequestPermissionsResult} hands the answer back here; observers waiting for a permission
 * are told once and dropped. A permission the player refused for good can be granted in the app's
 * system settings: the activity counts its resumes in {@link #comingBackFromSettingsCount} and
 * reports {@link #settingPermissionToCheck} when the player is back.
 */
@Singleton
public class PermissionUtils {

    public interface PermissionObserver {
        void onPermissionResult(String permission, boolean isGranted);
    }

    static final int PERMISSION_REQUEST_CODE = 150;

    /** 1 once the settings screen was opened, 2 after the first resume; 0 otherwise. */
    public int comingBackFromSettingsCount;
    /** The permission the player was sent to the settings screen for. */
    public String settingPermissionToCheck;

    private final Context mContext;
    private final Provider<Activity> mActivity;
    private final Map<String, List<PermissionObserver>> mObservers = new HashMap<>();

    @Inject
    PermissionUtils(Context context, @Named("Current") @Nullable Provider<Activity> activity) {
        mContext = context;
        mActivity = activity;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, PermissionObserver observer) {
        requestPermission(permission, null, null, null, observer);
    }

    /**
     * Asks for the permission. With a title given, a permission refused before (and no longer
     * offered by the system dialog) gets an explanation whose button opens the app's settings.
     */
    public void requestPermission(String permission, @Nullable String title, @Nullable String explanation,
                                  @Nullable String goToSettings, PermissionObserver observer) {
        // Answered synchronously and not stored, so the observer may run before this call returns.
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
            return;
        }
        final Activity activity = mActivity == null ? null : mActivity.get();
        if (activity == null) {
            observer.onPermissionResult(permission, false);
            return;
        }
        // Read before the list is added. Only the first observer of a permission starts a request;
        // later ones wait for the same answer.
        boolean alreadyAsking = mObservers.containsKey(permission);
        List<PermissionObserver> observers = mObservers.get(permission);
        if (observers == null) {
            observers = new ArrayList<>();
            mObservers.put(permission, observers);
        }
        observers.add(observer);
        if (alreadyAsking) {
            return;
        }
        // shouldShowRequestPermissionRationale is false both before the first ask and after "don't
        // ask again". hasDeniedPermission tells these apart.
        if (title != null && LanravoPreferences.instance(mContext).hasDeniedPermission(permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showSettingsDialog(activity, permission, title, explanation, goToSettings);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
        }
    }

    private void showSettingsDialog(final Activity activity, final String permission, String title,
                                    String explanation, String goToSettings) {
        // Not cancelable, so one of the two buttons always runs. Until then the observers stay
        // registered.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(goToSettings, (dialog, which) -> {
                    // The observers stay registered; the activity reports this permission once the
                    // player is back from settings.
                    settingPermissionToCheck = permission;
                    comingBackFromSettingsCount = 1;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> notifyObservers(permission, false))
                .setCancelable(false)
                .show();
    }

    /** Tells the observers of each answered permission whether it was granted. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the shorter array. Empty arrays, as for an interrupted request, tell no one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            notifyObservers(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void notifyObservers(String permission, boolean granted) {
        // Removed before the calls, so an observer that asks again for the same permission starts
        // a new request instead of joining this finished list.
        List<PermissionObserver> observers = mObservers.remove(permission);
        if (observers != null) {
            for (PermissionObserver observer : observers) {
                observer.onPermissionResult(permission, granted);
            }
        }
    }
}
