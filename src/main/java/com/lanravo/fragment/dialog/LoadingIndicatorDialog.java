package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.lanravo.R;

/**
 * A plain spinner window over an activity, shown while the SDK fetches its settings; the user
 * cannot dismiss it.
 */
public class LoadingIndicatorDialog extends Dialog {

    public LoadingIndicatorDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        // Must come before setContentView; a window feature cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.skz_progress_modal);
        // Only the spinner shows; the layout's message text stays hidden.
        findViewById(R.id.skz_progress_message).setVisibility(View.GONE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Neither back nor a touch outside closes it; whoever showed it must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
