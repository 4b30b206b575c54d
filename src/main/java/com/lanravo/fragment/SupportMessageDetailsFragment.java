/*
 * Shows one support ticket kept in the fragment's arguments: newInstance stores it as a
 * Serializable, ticket() reads it back, onCreateView fills the title, date and message, and
 * getTitle gives the subject.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.SupportTicket;

/** One support ticket (a row of the support messages tapped): its subject, date and message. */
public class SupportMessageDetailsFragment extends BaseHomeFragment {
    private static final String ARG_TICKET = "support_ticket";

    public static SupportMessageDetailsFragment newInstance(SupportTicket ticket) {
        SupportMessageDetailsFragment fragment = new SupportMessageDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TICKET, ticket);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on the arguments set by newInstance; a fragment created without them has no ticket to
     * read.
     */
    private SupportTicket ticket() {
        return (SupportTicket) getArguments().getSerializable(ARG_TICKET);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_text_page, container, false);
        SupportTicket ticket = ticket();
        ((TextView) byId(view, R.id.skz_page_title)).setText(getTitle());
        ((TextView) byId(view, R.id.skz_page_subtitle)).setText(ticket.getCreatedAt());
        ((TextView) byId(view, R.id.skz_page_body)).setText(ticket.getMessage());
        return view;
    }

    @Override
    public String getTitle() {
        String subject = ticket().getSubject();
        // A ticket without a subject takes the help menu title, so the header still has text.
        return subject == null ? getString(R.string.skz_menu_help) : subject;
    }
}
