/*
 * Base for activities that host Lanravo fragments: it sets the shared layout, receives an injected
 * preferences manager, permission helper and control center, and watches the app's activity
 * lifecycle through a registered monitor. Between onStart and onStop the activity is registered
 * with LanravoApplicationDelegate. Each key release feeds an eight-key buffer, and a fixed
 * volume-key pattern opens DebugMenuFragment. Permission results go to PermissionUtils, and
 * onResume uses its comingBackFromSettingsCount to report a permission changed in system settings
 * as if it were a normal request result. Subclasses supply navigateTo.
 */
package com.lanravo.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.KeySequence;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ViewUtils;

import javax.inject.Inject;

/**
 * Base class for internal Lanravo activities
 * that host Lanravo fragments.
 */
public abstract class LanravoInternalActivity extends AppCompatActivity {

    /**
     * May stay null, so onCreate checks it before use.
     */
    @Inject
    @Nullable
    PreferencesManager.LanravoManager mLanravoPreferencesManager;
    /**
     * Public and set in onCreate; prefs() returns the same object.
     */
    public LanravoUserPreferences mLanravoUserPreferences;
    @Inject
    @NonNull
    PermissionUtils mPermissions;
    @Inject
    @NonNull
    LanravoControlCenter mControlCenter;
    /**
     * Capacity 8 matches the length of the debug key pattern in onKeyUp.
     */
    private KeySequence lastKeySequence = new KeySequence(8);
    /**
     * Kept in a field so onDestroy unregisters the same object that onCreate registered.
     */
    private ApplicationBackgroundMonitor backgroundMonitor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, unlike DeepLinkDispatcherActivity, which injects first.
        LanravoApplicationDelegate.initDagger(this);
        setContentView(R.layout.lanravo_activity);
        mLanravoUserPreferences = LanravoUserPreferences.instance(this);
        backgroundMonitor = new ApplicationBackgroundMonitor();
        // Registered on the Application, so it sees every activity's lifecycle until onDestroy
        // removes it.
        getApplication().registerActivityLifecycleCallbacks(backgroundMonitor);
        if (mLanravoPreferencesManager != null) {
            // Only done when the optional manager was injected.
            mLanravoPreferencesManager.updateIsFreshInstall(getApplicationContext(), getPackageName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only while the activity is started; onStop undoes it.
        LanravoApplicationDelegate.registerDaggerActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LanravoApplicationDelegate.unregisterDaggerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(backgroundMonitor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so a return from the settings screen is noticed here.
        checkComingBackFromSettings();
    }

    public LanravoUserPreferences prefs() {
        return mLanravoUserPreferences;
    }

    /**
     * The return type is inferred at the call site, e.g. TextView t = byId(R.id.title).
     */
    public <T extends View> T byId(int id) {
        return ViewUtils.byId(this, id);
    }

    public <T extends View> T byId(View v, int id){
        return ViewUtils.byId(v, id);
    }

    /**
     * Turn on and off a loading indicator.
     *
     * @param toggleOn {@code true} to turn on the indicator,
     *                 {@code false} to turn off the indicator
     */
    public void toggleLoadingIndicator(boolean toggleOn) {
        if (toggleOn) {
            // The dialog is shown and dismissed through the support fragment manager.
            ProgressModalDialog.show(getSupportFragmentManager());
        } else {
            ProgressModalDialog.dismiss(getSupportFragmentManager());
        }
    }

    /**
     * Open the debug menu if the user has pressed
     * [Volume Up] [Volume Up] [Volume Down] [Volume Down] [Volume Up] [Volume Down] [Volume Up] [Volume Down]
     *
     * @param keyCode   the key code
     * @param keyEvent  the key event
     * @return          the result of the default key up handling
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // record key press
        lastKeySequence.addKeyPress(keyCode);

        // if key sequence was pressed
        if (lastKeySequence.equals(new Integer[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})) {
            // turn on menu
            DebugMenuFragment menu = new DebugMenuFragment();
            // Replaces the contents container with the debug menu and adds it to the back stack,
            // so Back returns to the previous fragment.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contents_container, menu, "item")
                .addToBackStack("item")
                .commit();
        }
        // The default result is returned whether or not the menu opened.
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // All results are forwarded unchanged to the shared PermissionUtils.
        mPermissions.onRequestPermissionsResult(requestCode,
            permissions,
            grantResults);
    }

    /**
     * Two-step counter: at 1, a resume only bumps it to 2; at 2, the next resume checks
     * settingPermissionToCheck, reports it as request code 151 and resets to 0. Any other value
     * does nothing.
     */
    private void checkComingBackFromSettings() {
        if (mPermissions.comingBackFromSettingsCount == 1) {
            mPermissions.comingBackFromSettingsCount++;
        } else if (mPermissions.comingBackFromSettingsCount == 2) {
            String[] permissions = {mPermissions.settingPermissionToCheck};
            // The current permission state becomes a one-element result, GRANTED or DENIED, that
            // matches the one-element permissions array.
            int[] grantResults = mPermissions.hasPermission(mPermissions.settingPermissionToCheck) ?
                new int[]{PackageManager.PERMISSION_GRANTED} : new int[]{PackageManager.PERMISSION_DENIED};
            mPermissions.onRequestPermissionsResult(151,
                permissions,
                grantResults);
            // Reset so later resumes do not report the result again.
            mPermissions.comingBackFromSettingsCount = 0;
        }
    }

    /**
     * Navigate to a new fragment view context
     *
     * @param content   new content view to transition to
     */
    public abstract void navigateTo(Fragment content);
}
