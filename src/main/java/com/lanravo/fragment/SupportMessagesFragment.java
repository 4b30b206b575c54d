/*
 * Lists the signed-in player's support tickets: onCreateView builds the RecyclerView in code,
 * gives it and an empty adapter to the base class, then asks the API for the user's tickets, and
 * the success callback fills the adapter.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.support.SupportMessageAdapter;

import retrofit.SkillzError;

/** The player's support tickets, pushed on home (the "SupportMessages" destination); a tap opens one. */
public class SupportMessagesFragment extends RecyclerViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The rows' dark text is made for the light panel.
        list.setBackgroundResource(R.color.lanravo_panel);
        SupportMessageAdapter adapter = new SupportMessageAdapter();
        setAdapter(adapter);
        setRecyclerView(list);

        // Reads the stored user directly, so the screen expects a signed-in player; the id selects
        // whose tickets are fetched.
        String userId = LanravoUserPreferences.instance(getContext()).getUser().getId();
        LanravoApplicationDelegate.getApiClient().user().getSupportTickets(userId, new LanravoCallback<SupportTicket[]>(getActivity()) {
            @Override
            public void success(SupportTicket[] tickets) {
                // Until this runs the list stays empty; it may run after the view is gone, since
                // the request is not cancelled here.
                adapter.setTickets(tickets);
            }

            @Override
            public void failure(SkillzError error) {
                // The standard error dialog has told the player.
            }
        });
        return list;
    }
}
