/*
 * Shows a dialog that cannot be dismissed, saying this build is disabled, with one button to get
 * an update. On Samsung devices it uses a Samsung-specific message, and the button first tries the
 * Samsung store page for this package. If no app can open that link, or on any other device, the
 * button opens the games web URL with the stored game id appended.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;

/**
 * Non-cancelable dialog telling the user that this build is disabled
 *   and offering a link to update the game.
 */
public class BinaryDisabledDialog extends DialogFragment {
    /**
     * Static; it is overwritten from the application context each time onCreateDialog runs, and
     * the click handler reads it.
     */
    public static String packageName = "";
    public static final String SAMSUNG_URL = "samsungapps://ProductDetail/";
    public static final String LANRAVO_GAMES_URL = "http://games.gameplatform.example/game/";
    public static BinaryDisabledDialog newInstance() {
        return new BinaryDisabledDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        packageName = getActivity().getApplicationContext().getPackageName();
        int msgResId = R.string.skz_binary_disabled_copy;
        // The manufacturer check ignores case, and the same check in onClick chooses the store
        // link.
        if ( Build.MANUFACTURER.equalsIgnoreCase("samsung") )
            msgResId = R.string.skz_binary_disabled_copy_samsung;

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_binary_disabled_title)
                .setMessage(msgResId)
                .setCancelable(false)
                .setPositiveButton(R.string.skz_binary_disabled_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if ( Build.MANUFACTURER.equalsIgnoreCase("samsung") ) {
                            // sasmung case
                            // if Samsung device -> use this link:
                            // samsungapps://ProductDetail/package.name

                            // samsung Phones may not have the Store install
                            //   so try kicking the web-link if the call fails
                            try{
                                String samsungStr = SAMSUNG_URL + packageName;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(samsungStr));
                                // A new task is requested for the store activity started from this
                                // dialog.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // Returns so the web fallback runs only when no activity handled
                                // the Samsung link.
                                return ;
                            } catch (ActivityNotFoundException ex) {
                                // will just skip to the normal call
                            }
                        }

                        // The game id from preferences is appended unchanged to the base URL.
                        String idStr = LanravoPreferences.instance().getGameId();
                        String url = BinaryDisabledDialog.LANRAVO_GAMES_URL+ idStr;
                        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browseIntent);
                    }
                })
                .create();
        // DialogFragment applies its own cancelable flag to the dialog, so this call also blocks
        // Back and outside touches, not just the builder setting.
        super.setCancelable(false);
        return dialog;
    }
}
