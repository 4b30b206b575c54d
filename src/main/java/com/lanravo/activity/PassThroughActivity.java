package com.lanravo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.util.ContraUtils;

/**
 * Base activity sub-class for all paths used to launch
 * the Lanravo SDK. Started activities are launched for a result,
 * which is passed back through the
 * {@link #onActivityResult(int, int, Intent)}
 * delegate method.
 */
public abstract class PassThroughActivity extends LanravoInternalActivity {

    @Override
    public void startActivity(Intent intent) {
        // Copies every extra from the launching intent into the started one, so existing keys in
        // the outgoing intent can be overwritten.
        intent.putExtras(getIntent());
        // Request code 2455 is the one matched in onActivityResult so the result can be passed on.
        startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Lanravo.START_LANRAVO_CODE) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("START_LANRAVO_CODE result: %s", resultCode));

            // Passes the child's result code and data on to whoever started this activity.
            setResult(resultCode, data);

            // Finishes only when ads are not marked ready; otherwise this activity stays open
            // after the result arrives.
            if (!AdProviderMoPub.readyToDisplayAds) {
                AdProviderMoPub.readyToDisplayAds = false;
                finish();
            }
        }
    }

    @Override
    public void navigateTo(Fragment fragment) {
        // Pass-through activities host no fragments, so navigation requests are only logged.
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("navigateTo(%s) -> NULL OP", fragment.getClass().getSimpleName()));
    }
}
