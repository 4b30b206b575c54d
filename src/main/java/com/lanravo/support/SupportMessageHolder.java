/*
 * Binds one row of the support ticket list: the constructor finds the date, subject and
 * unread-indicator views and attaches a click listener. The listener opens a details screen for
 * whatever ticket is in supportTicket at the moment of the click.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.SupportMessageDetailsFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.widget.FontTextView;

/**
 * Sets up the UI and onClick behavior for Item in Support List
 */
public class SupportMessageHolder extends RecyclerView.ViewHolder {

    ImageView      mUnreadIndicator;
    FontTextView   mDate;
    FontTextView   mSubject;
    /**
     * Not assigned in this class; the listener reads it at click time, so the ticket set most
     * recently before the click is the one opened.
     */
    SupportTicket supportTicket;

    public SupportMessageHolder(View itemView) {
        super(itemView);
        mDate = itemView.findViewById(R.id.skz_message_date);
        mSubject = itemView.findViewById(R.id.skz_message_subject);
        mUnreadIndicator = itemView.findViewById(R.id.skz_message_unread_indicator);
        // Field initializers run right after super(), so mListener is already assigned here even
        // though it is declared further down.
        itemView.setOnClickListener(mListener);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SupportMessageDetailsFragment supportMessageDetailsFragment = SupportMessageDetailsFragment.newInstance(supportTicket);
            ((HomeActivity)view.getContext()).navigateTo(supportMessageDetailsFragment);
        }
    };

}
