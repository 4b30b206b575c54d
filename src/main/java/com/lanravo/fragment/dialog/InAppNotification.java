package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;

/**
 * Banner at the top of the home screen for a push that arrives while it is showing (argument
 * "push_message"). It leaves by itself after DISPLAY_LENGTH, earlier when the next one comes, and
 * does not block the screen below. A tap hands the push back to the hosting activity the way a
 * tapped system notification does (extras LANRAVO_LOCAL_NOTIFICATION and pushMessage, single top).
 */
public class InAppNotification extends OverlayDialogFragment {

    /** Milliseconds between two banners. */
    public static final int DISPLAY_INTERVAL = 5000;
    /** Milliseconds a banner stays up. */
    public static final int DISPLAY_LENGTH = 4000;

    private static final String ARG_PUSH_MESSAGE = "push_message";

    /**
     * Bound to the main looper so the auto-dismiss runs on the UI thread, where a fragment may be
     * dismissed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel exactly the pending auto-dismiss.
     */
    private final Runnable mAutoDismiss = this::dismissEarly;

    /** Takes the banner down now; nothing happens if it is not showing. */
    public void dismissEarly() {
        // The timer is cancelled first, so it cannot fire again after a tap or an early dismissal.
        mHandler.removeCallbacks(mAutoDismiss);
        if (isAdded()) {
            // Allowing state loss lets the timer take the banner down even after the activity has
            // saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The argument is required: without it push is null and the next lines throw.
        final PushMessage push = getArguments().getParcelable(ARG_PUSH_MESSAGE);
        View view = inflater.inflate(R.layout.skz_in_app_notification, container, false);
        ((TextView) byId(view, R.id.skz_notification_title)).setText(push.title);
        ((TextView) byId(view, R.id.skz_notification_message)).setText(push.message);
        ImageView icon = byId(view, R.id.skz_notification_icon);
        // Zero means the push has no icon; the view is then hidden rather than left empty.
        if (push.icon != 0) {
            icon.setImageResource(push.icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        view.setOnClickListener(v -> openPush(push));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog there is no window to place; only the timer is set.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // No dimming, and touches outside the banner reach the screen below, so the banner
            // does not block it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        // onStart can run more than once; removing first keeps a single timer and restarts the
        // DISPLAY_LENGTH count.
        mHandler.removeCallbacks(mAutoDismiss);
        mHandler.postDelayed(mAutoDismiss, DISPLAY_LENGTH);
    }

    @Override
    public void onDestroy() {
        // Drops the pending timer so the handler does not hold this fragment after it is
        // destroyed.
        mHandler.removeCallbacks(mAutoDismiss);
        super.onDestroy();
    }

    private void openPush(PushMessage push) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Same activity class with SINGLE_TOP: when that activity is on top it receives the
            // intent instead of a new instance starting.
            Intent intent = new Intent(activity, activity.getClass());
            intent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);
            intent.putExtra("pushMessage", push);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        // The banner goes even when there is no activity to hand the push to.
        dismissEarly();
    }
}
