package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Support: ContactUsFragment on home, subjects and tickets through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private HomeTestSupport hub;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        hub = new HomeTestSupport();
        home = hub.openHome();
    }

    @After
    public void tearDown() {
        hub.close();
    }

    /** Opens contact us with the JS side's data and waits for the server's subjects. */
    private ContactUsFragment contactUs(WritableMap data) throws InterruptedException {
        hub.module().gotoDestination("ContactUs", data, null);
        hub.idle();
        ContactUsFragment page = (ContactUsFragment) home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        Spinner subjects = page.getView().findViewById(R.id.skz_contact_us_spinner);
        ApiTestSupport.await(() -> subjects.getAdapter() != null);
        return page;
    }

    private JsonObject lastTicket() throws Exception {
        JsonArray tickets = hub.get("/v1/users/" + hub.userId() + "/support_tickets").getAsJsonArray();
        return tickets.get(tickets.size() - 1).getAsJsonObject();
    }

    private void send(ContactUsFragment page) throws InterruptedException {
        int shown = ShadowDialog.getShownDialogs().size();
        page.getView().findViewById(R.id.SUBMIT).performClick();
        ApiTestSupport.await(() -> ShadowDialog.getShownDialogs().size() > shown);
    }

    @Test
    public void anEmptyMessageIsRefusedAndATicketReachesTheServerThenTheSuccessDialogLeaves() throws Exception {
        ContactUsFragment page = contactUs(null);
        Spinner subjects = page.getView().findViewById(R.id.skz_contact_us_spinner);
        assertEquals("General question", subjects.getAdapter().getItem(0));
        FragmentManager fm = home.getSupportFragmentManager();

        page.getView().findViewById(R.id.SUBMIT).performClick();
        hub.idle();
        GeneralAlertDialog refused = (GeneralAlertDialog) fm.findFragmentByTag("GeneralAlertDialog");
        assertEquals(home.getString(R.string.skz_contact_us_empty_message_error),
                shadowOf((AlertDialog) refused.getDialog()).getMessage().toString());

        subjects.setSelection(2);
        ((EditText) page.getView().findViewById(R.id.ticket_text)).setText("My score was lost");
        send(page);
        JsonObject ticket = lastTicket();
        assertEquals("My score was lost", ticket.get("message").getAsString());
        assertEquals("Match problem", ticket.get("subject").getAsString());

        android.support.v7.app.AlertDialog success = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.skz_contact_us_success_message),
                ((TextView) success.findViewById(android.R.id.message)).getText().toString());
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        hub.idle();
        assertTrue(fm.findFragmentById(R.id.contents_container) instanceof ReactHomeFragment);
    }

    @Test
    public void reportsCarryTheReportedPlayerAndAPrefilledTicketItsMatchAndText() throws Exception {
        WritableMap profile = Arguments.createMap();
        profile.putString("id", "42");
        profile.putString("username", "rival");
        WritableMap report = Arguments.createMap();
        report.putMap("userProfile", profile);
        ContactUsFragment page = contactUs(report);
        EditText message = page.getView().findViewById(R.id.ticket_text);
        assertEquals(home.getString(R.string.skz_report_player_message_format, "rival"), message.getHint().toString());
        message.setText("Rude in chat");
        send(page);
        assertEquals(42, lastTicket().get("reported_player_id").getAsInt());
        assertEquals("Report a Crash", lastTicket().get("subject").getAsString());

        WritableMap prefilled = Arguments.createMap();
        prefilled.putDouble(ContactUsFragment.REPORTED_PLAYER_ID, 43);
        prefilled.putString(ContactUsFragment.OPTIONS_MATCH_ID, "m-9");
        prefilled.putDouble(ContactUsFragment.OPTIONS_INITIAL_FUNCTION, 1);
        prefilled.putString(ContactUsFragment.OPTIONS_INITIAL_TEXT, "He quit early");
        page = contactUs(prefilled);
        assertNotNull(page);
        send(page);
        JsonObject ticket = lastTicket();
        assertEquals(43, ticket.get("reported_player_id").getAsInt());
        assertEquals("m-9", ticket.get("match_id").getAsString());
        assertEquals("Report a player", ticket.get("subject").getAsString());
        assertEquals("He quit early", ticket.get("message").getAsString());
    }

    @Test
    public void supportMessagesListThePlayersTicketsAndATapOpensOne() throws Exception {
        hub.server.addSupportMessage(hub.userId(), "Your refund", "We sent your 10 Z back");
        hub.module().gotoDestination("SupportMessages", null, null);
        hub.idle();
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.contents_container).getView();
        ApiTestSupport.await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Your refund", ((TextView) row.findViewById(R.id.skz_message_subject)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.skz_message_unread_indicator).getVisibility());

        row.performClick();
        hub.idle();
        View details = home.getSupportFragmentManager().findFragmentById(R.id.contents_container).getView();
        assertEquals("We sent your 10 Z back", ((TextView) details.findViewById(R.id.skz_page_body)).getText().toString());
    }

    private View recreatedPage() {
        hub.controller.recreate();
        hub.idle();
        return hub.controller.get().getSupportFragmentManager().findFragmentById(R.id.contents_container).getView();
    }

    @Test
    public void aRecreatedContactUsKeepsMessageAndHintAndSurvivesSubjectsThatNeverCame() throws Exception {
        ContactUsFragment page = contactUs(null);
        ((EditText) page.getView().findViewById(R.id.ticket_text)).setText("Lost my Z");
        EditText message = recreatedPage().findViewById(R.id.ticket_text);
        assertEquals("Lost my Z", message.getText().toString());
        assertEquals(home.getString(R.string.skz_contact_us_message_hint), message.getHint().toString());

        hub.server.stop();
        hub.module().gotoDestination("ContactUs", null, null);
        hub.idle();
        assertNotNull(recreatedPage().findViewById(R.id.ticket_text));
    }
}
