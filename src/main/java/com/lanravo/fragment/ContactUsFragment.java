/*
 * Shows a contact-support form that fetches ticket subjects from the server, fills a spinner with
 * them, and sends the typed message as a support ticket. The factory used picks one of three
 * modes: a plain form, a report about a given user profile, or a prefilled ticket driven by a
 * string map. onCreate reads those arguments, and onAttach obtains the API clients and the current
 * user. onCreateView builds the views and either restores the subjects or requests them; the
 * subjects callback then applies any preset selection and text. The send listener builds the
 * ticket from the form plus the mode's fields and posts it, and success shows a dialog that pops
 * the back stack.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.Arrays;
import java.util.HashMap;

import retrofit.SkillzError;

public class ContactUsFragment extends BaseHomeFragment {
    /**
     * Keys of the mapping given to newSupportTicketInstance; the send listener and
     * setViewsForPassedReport read them back from that map.
     */
    public static final String OPTIONS_MATCH_ID = "matchId";
    public static final String OPTIONS_MESSAGE_ID = "reportedMessageId";
    public static final String OPTIONS_INITIAL_TEXT = "initialText";

    /**
     * Must hold an integer string, since it goes through Integer.parseInt when sending; it also
     * becomes mUserToReport, which turns on the presets.
     */
    public static final String REPORTED_PLAYER_ID = "reportedPlayerId";
    public static final String OPTIONS_INITIAL_FUNCTION = "initialFunction";
    public static final String MESSAGE_PLACEHOLDER_TEXT = "messagePlaceholderText";


    public static final String USER_TO_REPORT_PROFILE = "USER_TO_REPORT_PROFILE";
    public static final String SUPPORT_TICKET_MAPPING = "SUPPORT_TICKET_MAPPING";
    /**
     * Saved-state keys; the match id and message are only written when the message is non-empty.
     */
    private static final String TICKET_SUBJECTS = "ticket_subjects";
    private static final String SUPPORT_MATCH_ID = "support_match_id";
    private static final String SUPPORT_MESSAGE = "support_message";
    /**
     * Subject title selected in profile-report mode via getIndex; if no subject equals it, index 0
     * is selected.
     */
    private static final String REPORT_A_CRASH = "Report a Crash";


    private UserApi mUserApi;
    private LanravoApi mLanravoApi;
    private User mUser;

    private Spinner mSpinner;
    private EditText mMatchId;
    private EditText mMessage;
    private String[] mTicketSubjects;
    private LanravoPreferences prefs;
    /**
     * Appended after the regular subjects only when preferences report GDPR enabled.
     */
    private String[] mGDPRTicketSubjects;

    /**
     * Subject sent with the ticket, kept in step with the spinner by the listener below.
     */
    private String mSubject;
    /**
     * Profile username or the mapping's reportedPlayerId string; null means no preset is applied
     * after subjects load.
     */
    private String mUserToReport;
    private UserProfile mUserToReportProfile;
    private HashMap<String, String> mSupportTicketMapping;


    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mTicketSubjects directly, which holds because
                    // setSpinnerAdapter builds the adapter from that same array.
                    mSubject = mTicketSubjects[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mSubject = mTicketSubjects[0];
                }
            };

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        public void onClick(View v) {
            int reportedPlayerId;
            String matchId = mMatchId.getText().toString();
            String message = mMessage.getText().toString();
            String reportedMessageId = null;

            // In mapping mode the player, match and message ids all come from the map, so a match
            // id typed into the field is ignored.
            if (null != mSupportTicketMapping){
                reportedPlayerId = Integer.parseInt(mSupportTicketMapping.get(REPORTED_PLAYER_ID));
                matchId = mSupportTicketMapping.get(OPTIONS_MATCH_ID);
                reportedMessageId = mSupportTicketMapping.get(OPTIONS_MESSAGE_ID);
            } else {
                // -1 stands for no reported player when no profile was passed.
                reportedPlayerId = mUserToReportProfile != null ? Integer.parseInt(mUserToReportProfile.getId()) : -1;
            }
            // Only a zero-length message is rejected, so a message of spaces is still sent.
            if (!TextUtils.isEmpty(message)) {
                showProgressModal();
                SupportTicket ticket = SupportTicket.createContactUsSupportTicket(mSubject, message, matchId, reportedPlayerId, reportedMessageId);
                // The progress modal shown above is hidden by the callback on both success and
                // failure.
                mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());
            } else {
                GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error,
                        false, true).show(getFragmentManager());
            }
        }
    };

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    /**
     * A null mapping leaves the fragment without arguments, so it behaves like newInstance().
     */
    public static ContactUsFragment newSupportTicketInstance(HashMap<String, String> mapping) {
        ContactUsFragment frag = new ContactUsFragment();
        if (null != mapping){
            Bundle args = new Bundle();
            args.putSerializable(SUPPORT_TICKET_MAPPING, mapping);
            frag.setArguments(args);
        }
        return frag;
    }

    /**
     * A null profile gives an argument-less fragment, the same as newInstance().
     */
    public static ContactUsFragment newInstance(UserProfile userToReportProfile) {
        ContactUsFragment frag = new ContactUsFragment();
        if (userToReportProfile != null) {
            // we are reporting another user:
            Bundle args = new Bundle();
            args.putParcelable(USER_TO_REPORT_PROFILE, userToReportProfile);
            frag.setArguments(args);
        }
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile is checked before the mapping, and at most one of mUserToReportProfile and
        // mSupportTicketMapping gets set; that choice decides the mode used by the send listener
        // and setViewsForPassedReport.
        if (getArguments() == null) {
            mUserToReport = null;
        } else if (getArguments().getParcelable(USER_TO_REPORT_PROFILE) != null) {
            mUserToReportProfile = getArguments().getParcelable(USER_TO_REPORT_PROFILE);
            mUserToReport = mUserToReportProfile.getUsername();
        } else if (getArguments().getSerializable(SUPPORT_TICKET_MAPPING) != null) {
            mSupportTicketMapping = (HashMap<String,String>)getArguments().getSerializable(SUPPORT_TICKET_MAPPING);
            mUserToReport = mSupportTicketMapping.get(REPORTED_PLAYER_ID);
        } else {
            mUserToReport = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so mLanravoApi is ready when the subjects are
        // requested there.
        ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        mUserApi = apiClient.user();
        mLanravoApi = apiClient.api();
        mUser = LanravoUserPreferences.instance(context).getUser();

        // Preferences come from the HomeActivity instance rather than the context passed in.
        prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        byIdWithClick(view, R.id.SUBMIT, mSendListener);
        mSpinner = byId(view, R.id.skz_contact_us_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mMatchId = byId(view, R.id.match_id_text);
        mMessage = byId(view, R.id.ticket_text);

        // On restore the subjects come from the saved state instead of a network call, so
        // TICKET_SUBJECTS must be saved in onSaveInstanceState; when none were saved (the request
        // was pending or failed), they are fetched again.
        if (savedInstanceState != null && savedInstanceState.getStringArray(TICKET_SUBJECTS) != null) {
            mMatchId.setText(savedInstanceState.getString(SUPPORT_MATCH_ID));
            mMessage.setText(savedInstanceState.getString(SUPPORT_MESSAGE));
            mTicketSubjects = savedInstanceState.getStringArray(TICKET_SUBJECTS);
            setSpinnerAdapter();
        } else {
            // Hidden again by either branch of the subjects callback.
            showProgressModal();
            mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Still null while the subjects request is pending or after it failed; onCreateView then
        // treats the restore as missing and fetches again.
        outState.putStringArray(TICKET_SUBJECTS, mTicketSubjects);
        String matchId = mMatchId.getText().toString();
        String message = mMessage.getText().toString();
        // A match id typed without a message is not saved.
        if (!TextUtils.isEmpty(message)) {
            outState.putString(SUPPORT_MATCH_ID, matchId);
            outState.putString(SUPPORT_MESSAGE, message);
        }
        super.onSaveInstanceState(outState);
    }

    private void setSpinnerAdapter() {
        // Reads mTicketSubjects at call time, so it must run after that array is assigned.
        ArrayAdapter<CharSequence> staticAdapter = new ArrayAdapter<CharSequence>(
                getActivity(), R.layout.ticket_subject_spinner_item, mTicketSubjects);
        staticAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(staticAdapter);
    }

    private retrofit.Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo result) {
                // With GDPR on, server subjects are widened to hold both lists; for example 3
                // regular and 2 GDPR subjects give a 5-entry array with the GDPR ones at positions
                // 3 and 4.
                mTicketSubjects = result.getTicketSubjects();
                if (prefs.isGDPREnabled()) {
                    mGDPRTicketSubjects = result.getGDPRTicketSubjects();
                    String[] temp = Arrays.copyOf(mTicketSubjects, mTicketSubjects.length + mGDPRTicketSubjects.length);
                    System.arraycopy(mGDPRTicketSubjects, 0, temp, mTicketSubjects.length, mGDPRTicketSubjects.length);
                    mTicketSubjects = temp;
                }
                setSpinnerAdapter();
                hideProgressModal();
                // Runs after the adapter is set so the setSelection positions exist; the restore
                // path in onCreateView does not call it.
                setViewsForPassedReport();
            }

            @Override
            public void failure(SkillzError error) {
                hideProgressModal();
            }
        };
    }

    private void setViewsForPassedReport() {
        // Profile-report mode selects the crash-report subject and puts the reported username into
        // the message hint.
        if (null != mUserToReport && null == mSupportTicketMapping){
            mSpinner.setSelection(getIndex(REPORT_A_CRASH));
            mMessage.setHint(getString(R.string.skz_report_player_message_format, mUserToReport));
        } else if (null != mUserToReport){
            // Mapping mode treats initialFunction as a spinner position, so it must be an integer
            // string within the subjects' range.
            mSpinner.setSelection(Integer.parseInt(mSupportTicketMapping.get(OPTIONS_INITIAL_FUNCTION)));
            mMatchId.setText(mSupportTicketMapping.get(OPTIONS_MATCH_ID));
            // Initial text fills the field; without it, the placeholder is shown as a hint
            // instead.
            if (null != mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT)){
                mMessage.setText(mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT));
            } else {
                mMessage.setHint(mSupportTicketMapping.get(MESSAGE_PLACEHOLDER_TEXT));
            }

        }

    }

    private retrofit.Callback<SupportTicket> getSendSupportTicketCallback() {
        // Captured when Send is pressed, so the later OK button pops that same back stack.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<SupportTicket>(getActivity(), false) {

            @Override
            public void success(SupportTicket result) {
                hideProgressModal();
                // Not cancelable, so the dialog closes only through Ok, which also removes this
                // screen.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.skz_contact_us_success_title)
                        .setMessage(R.string.skz_contact_us_success_message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, id) -> fragmentManager.popBackStack())
                        .show();
            }

            @Override
            public void failure(SkillzError error) {
                // The form keeps its contents on failure, so the user can resend.
                Toast.makeText(getContext(), "Failed to submit request", Toast.LENGTH_LONG).show();
                hideProgressModal();
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * Linear scan where the last equal entry wins and no match returns 0; for example ["A",
     * "Report a Crash"] gives 1.
     */
    private int getIndex(String subject) {
        int index = 0;
        for(int i = 0; i < mTicketSubjects.length; i++){
            if(mTicketSubjects[i].equals(subject)){
                index = i;
            }
        }
        return index;
    }
}
