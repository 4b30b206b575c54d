package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoConstants;

/**
 * Full-screen page that blocks the SDK: the game has been turned off by the server (no mode), or
 * the settings could not be fetched because the game must be updated or the server is out of
 * reach. The last two offer Retry, which runs the given listener and closes the hosting screen so
 * the settings fetch shows its progress (a new failure opens this page again).
 */
public class AppDisabledFragment extends OverlayDialogFragment {

    private static final String ARG_MODE = ".appDisabledMode";

    private View.OnClickListener mRetryListener;

    public static AppDisabledFragment newInstance(String appDisabledMode, View.OnClickListener onRetry) {
        AppDisabledFragment fragment = new AppDisabledFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, appDisabledMode);
        fragment.setArguments(args);
        // A listener cannot go in the arguments Bundle, so it is held in a field.
        fragment.mRetryListener = onRetry;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do not close the page; only Retry leaves it.
        setCancelable(false);
        setFullscreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the dialog window (no title, transparent) before this view becomes its content.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.skz_app_disabled, container, false);
        // Any other mode, null included, keeps the general disabled title and message.
        String mode = getArguments() == null ? null : getArguments().getString(ARG_MODE);

        int title = R.string.skz_app_disabled_title;
        int message = R.string.skz_app_disabled_message;
        // The mode is passed as the enum constant's name.
        if (LanravoConstants.AppDisabledMode.FORCE_UPDATE_DISABLED.name().equals(mode)) {
            title = R.string.skz_force_update_title;
            message = R.string.skz_force_update_message;
        } else if (LanravoConstants.AppDisabledMode.NO_NETWORK_MODE.name().equals(mode)) {
            title = R.string.skz_http_connection_error_title;
            message = R.string.skz_http_connection_error_message;
        }
        ((TextView) byId(view, R.id.skz_app_disabled_title)).setText(title);
        ((TextView) byId(view, R.id.skz_app_disabled_message)).setText(message);

        View retry = byIdWithClick(view, R.id.skz_app_disabled_retry, v -> {
            // The listener runs before the hosting activity is finished.
            mRetryListener.onClick(v);
            getActivity().finish();
        });
        // The listener does not survive recreation; without one there is nothing to retry.
        retry.setVisibility(mRetryListener == null ? View.GONE : View.VISIBLE);
        return view;
    }
}
