package com.lanravo.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the Support List: one {@link SupportMessageHolder} per support ticket of the player.
 */
public class SupportMessageAdapter extends AbstractStateSavingAdapter<SupportMessageHolder> {

    /**
     * The list is empty until setTickets is called, so nothing binds before then.
     */
    private List<SupportTicket> mTickets = Collections.emptyList();

    public void setTickets(SupportTicket[] tickets) {
        // The list is backed by the given array without a copy, so later changes to the array show
        // in the rows. A null array throws.
        mTickets = Arrays.asList(tickets);
        notifyDataSetChanged();
    }

    @Override
    public SupportMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The list's context is the HomeActivity that a tapped row opens the ticket on.
        return new SupportMessageHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.skz_support_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SupportMessageHolder holder, int position) {
        SupportTicket ticket = mTickets.get(position);
        // The holder keeps the ticket so that a tap opens the ticket bound now. Recycled holders
        // get it replaced here.
        holder.supportTicket = ticket;
        holder.mDate.setText(ticket.getCreatedAt());
        holder.mSubject.setText(ticket.getSubject());
        // INVISIBLE keeps the indicator's space, so read and unread rows share one layout.
        holder.mUnreadIndicator.setVisibility(ticket.isUnread() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mTickets.size();
    }

    /** Nothing is kept: the list fetches the tickets again when it is made again. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
