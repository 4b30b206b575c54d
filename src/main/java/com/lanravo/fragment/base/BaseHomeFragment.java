package com.lanravo.fragment.base;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.lanravo.fragment.dialog.ProgressModalDialog;

/**
 * A screen pushed on the home activity: it names its title for the home header and can block the
 * screen with the progress modal while it waits on the network.
 */
public abstract class BaseHomeFragment extends BaseLanravoFragment {

    /**
     * Kept from attach, so a network callback arriving after the fragment left can still take the
     * modal down from the manager that shows it.
     */
    private FragmentManager mModalManager;

    /**
     * Shown in the home header.
     */
    public abstract String getTitle();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // At attach this is the manager that added the fragment, the one the modal is shown in.
        mModalManager = getFragmentManager();
    }

    protected void showProgressModal() {
        ProgressModalDialog.show(mModalManager);
    }

    protected void hideProgressModal() {
        ProgressModalDialog.dismiss(mModalManager);
    }
}
