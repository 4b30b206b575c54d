package com.lanravo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.R;
import com.lanravo.LanravoControlCenter;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.util.LanravoConstants;

/**
 * Activity shown when the app or binary has been disabled.
 */
public class AppDisabledActivity extends AppCompatActivity {

    private static final String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    private static final String BINARY_DISABLED_FRAGMENT = "BinaryDisabledFragment";
    private LanravoControlCenter mControlCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The control center is captured before super.onCreate so the retry listener created later
        // always has a reference.
        mControlCenter = LanravoControlCenter.get();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binary_disabled);
        // The launching intent must carry an "AppDisabledMode" extra; a missing extra gives null
        // and the equals call below throws.
        String appDisabledMode = this.getIntent().getStringExtra("AppDisabledMode");
        // Only the binary-disabled mode shows the dialog; every other mode value goes to the
        // app-disabled fragment with retry.
        if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name()))
        {
            showBinaryDisabled();
        }
        else
        {
            showAppDisabledFragment(appDisabledMode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In binary-disabled mode the dialog comes back when it is gone (its Update button closes
        // it); one that is still attached, such as after recreation, is not shown again.
        if (LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name().equals(getIntent().getStringExtra("AppDisabledMode"))
                && getSupportFragmentManager().findFragmentByTag(BINARY_DISABLED_FRAGMENT) == null)
        {
            BinaryDisabledDialog.newInstance().show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
        }
    }

    private void showBinaryDisabled()
    {
        // A recreated activity already has the dialog back from its saved state.
        if (getFragment(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT) == null) {
            BinaryDisabledDialog.newInstance().show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
        }
    }

    private void showAppDisabledFragment(String appDisabledMode)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null){
            // Skips adding a second copy when a fragment with this tag already exists, for example
            // after the activity is recreated.
            if (getFragment(fragmentManager, APP_DISABLED_FRAGMENT) == null) {
                // The retry listener asks the control center to fetch settings again; this
                // activity does not close itself here.
                AppDisabledFragment appDisabledFragment = AppDisabledFragment.newInstance(appDisabledMode, view -> mControlCenter.retryFetchSettings());
                // The fragment is added without a container view and is also pushed onto the back
                // stack.
                fragmentManager.beginTransaction().add(appDisabledFragment, APP_DISABLED_FRAGMENT).addToBackStack(APP_DISABLED_FRAGMENT).commit();
            }
        }
    }

    /**
     * Get fragment with the given tag
     *
     * @param fm fragment manager
     * @param tag fragment tag
     * @return fragment with the given tag
     */
    private Fragment getFragment(FragmentManager fm, String tag)
    {
        // Returns null for a null manager so callers can treat it the same as no fragment with
        // that tag.
        if (fm != null)
        {
            return fm.findFragmentByTag(tag);
        }
        return null;
    }
}
