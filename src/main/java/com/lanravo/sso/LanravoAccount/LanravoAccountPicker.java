package com.lanravo.sso.LanravoAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanravo.R;
import com.lanravo.sso.AccountAuthController;

import java.util.List;

/**
 * Lets the player choose one of the accounts stored on this device. The handler gets the chosen
 * account, or null when the player asks for a new account or dismisses the picker.
 */
public class LanravoAccountPicker {

    public interface AccountPickerHandler {
        void completion(LanravoAccount lanravoAccount);
    }

    public static void displayAccountPicker(Activity activity, final AccountPickerHandler handler) {
        // Read when the picker opens; later changes to the stored accounts do not reach it.
        final List<LanravoAccount> accounts = AccountAuthController.getInstance(activity).getLanravoAccounts();
        // Names keep the order of accounts, so the clicked index picks the matching account.
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }

        // Clicking an item or the button dismisses without cancelling, so the handler is called
        // once per display. With no stored accounts, only the new-account button is offered.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.skz_account_picker_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.completion(accounts.get(which));
                    }
                })
                .setNegativeButton(R.string.skz_account_picker_new, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.completion(null);
                    }
                })
                // Back or a touch outside cancels; that is no choice, like the new-account button.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.completion(null);
                    }
                })
                .show();
    }
}
