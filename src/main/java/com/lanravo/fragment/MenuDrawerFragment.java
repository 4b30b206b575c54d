/*
 * Builds the side-menu drawer. When the view is created, it paints the background, reads
 * preferences to decide which rows to show, wires the row clicks, starts a user-then-profile fetch
 * that refreshes the badges, and applies theme fonts and colours. Most rows share one listener
 * that passes the clicked view id and the badgeCounts map to the host activity through
 * NavigationDrawerCallbacks. The chat and profile rows instead close the drawer, send a
 * DisplayOTAFromSideMenu device event and pop the back stack. The legal row asks for confirmation
 * before opening a URL.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host activity must implement NavigationDrawerCallbacks, or onAttach throws.
 */
public class MenuDrawerFragment extends Fragment {

    /**
     * Keys under which badge counts are stored in badgeCounts, the map handed to the host on each
     * shared-listener click.
     */
    public static final String TROPHIES = "TROPHIES";
    public static final String CHAT = "CHAT";
    public static final String HELP = "HELP";
    /**
     * Counts above MAX_BADGE_COUNT are shown as this text, so 12 appears as "9+" while 9 stays
     * "9".
     */
    public static final String BADGE_OVERFLOW_STRING = "9+";
    public static final int MAX_BADGE_COUNT = 9;
    /**
     * Scaled in themeSingleIcon by xdpi / DENSITY_DEFAULT (160), so on a 320 xdpi screen the icon
     * corners get a 10 px radius.
     */
    private static final float CORNER_RADIUS = 5.0f;

    /**
     * Set in onAttach and cleared in onDetach; mListener checks it for null before forwarding a
     * click.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private View mRootView;

    /**
     * Both flags are read once in assignGlobalFields, and both row visibility and listener wiring
     * depend on them.
     */
    private boolean isVCOnly;
    private boolean isChatEnabled;

    /**
     * A new map is made on every onCreateView and fills only as badge updates run, so the host can
     * receive it empty or without CHAT.
     */
    private HashMap<String, Integer> badgeCounts;

    private TextView badgeAchievementsCell;
    private TextView badgeChatCell;
    private TextView badgeHelpCell;

    /**
     * Opens the chat lobby on the React Native side instead of going through the host callback.
     */
    protected View.OnClickListener mChatListener = view -> {
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END);
        WritableMap event = new WritableNativeMap();
        event.putString("otaEvent", "LaunchChatLobby");
        HomeActivity.emitRCTDeviceEvent("DisplayOTAFromSideMenu", event);
        // Exit the fragment
        getFragmentManager().popBackStack();
    };

    /**
     * Logs and tracks the tap, then asks the user to confirm before leaving the app for the legal
     * page.
     */
    protected View.OnClickListener mLegalListener = view -> {
        ContraUtils.log(getClass().getSimpleName(), "d", "trackEventForUser: MENU_LEGAL");
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_LEGAL");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.legal_dialog_message)
                .setTitle(R.string.legal_dialog_title)
                .setPositiveButton(R.string.legal_dialog_confirm, (dialog, id) -> {
                    try {
                        String url = getResources().getString(R.string.legal_dialog_url);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), getResources().getString(R.string.legal_dialog_error), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(R.string.legal_dialog_cancel, null);

        AlertDialog dialog = builder.create();
        // A touch outside does not dismiss the dialog, so the user has to choose a button; the
        // back key still cancels it because setCancelable keeps its default.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    };

    /**
     * Shared by the friends, achievements, account, replay beta, help and exit rows. The navigator
     * is reset to its root first, and then the host decides what to do from the view id.
     */
    protected View.OnClickListener mListener = view -> {
        HomeActivity.emitRCTDeviceEvent("PopMainNavigatorToRoot");
        if (mCallbacks != null) {
            mCallbacks.onNavItemSelected(view.getId(), badgeCounts);
        }
    };

    /**
     * Same close, emit and pop sequence as mChatListener, but it asks for the player profile.
     */
    protected View.OnClickListener mProfilePageListener = view -> {
        ContraUtils.log(getClass().getSimpleName(), "d", "trackEventForUser: MENU_PROFILE");
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_PROFILE");
        //Open user profile page
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END);
        WritableMap event = new WritableNativeMap();
        event.putString("otaEvent", "ShowPlayerProfile");
        HomeActivity.emitRCTDeviceEvent("DisplayOTAFromSideMenu", event);

        // Exit the fragment
        getFragmentManager().popBackStack();
    };

    /**
     * The calls below must stay in this order: assignGlobalFields fills the flags and badge views
     * that every later step reads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        ColorDrawable background = new ColorDrawable();
        // An alpha of 1.0 makes the theme's primary colour fully opaque.
        double alpha = 1.0;
        background.setColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(), alpha));
        mRootView.setBackground(background);

        assignGlobalFields();
        setupStateBasedViews();
        setViewClickListeners();
        updateBadgeCountIfUserExists();
        themeCells();

        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Throws if the host does not implement the interface, so a bad host fails when the
            // fragment attaches rather than at the first click.
            mCallbacks = (NavigationDrawerCallbacks) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " +
                    "NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    private void assignGlobalFields() {
        badgeCounts = new HashMap<>();

        isVCOnly = LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
        Map<String, String> gameSettings = LanravoPreferences.instance(getContext()).getSettings();
        // containsKey guards the get against a missing key. The match is case-sensitive, so a
        // value of "true" leaves chat disabled.
        isChatEnabled = gameSettings.containsKey("playerChat.enabled") && gameSettings.get("playerChat.enabled").equals("TRUE");

        // Set up badges
        badgeAchievementsCell =  ViewUtils.byId(mRootView, R.id.achievements_badge_text);
        badgeChatCell =  ViewUtils.byId(mRootView, R.id.chat_badge_text);
        badgeHelpCell =  ViewUtils.byId(mRootView, R.id.help_badge_text);
    }

    /**
     * Badges start INVISIBLE so their space stays reserved. Rows for disabled features become GONE
     * together with their dividers, and the exit row has only its frame hidden.
     */
    private void setupStateBasedViews() {

        LanravoPreferences preferences = LanravoPreferences.instance(getActivity());

        badgeAchievementsCell.setVisibility(View.INVISIBLE);
        badgeChatCell.setVisibility(View.INVISIBLE);
        badgeHelpCell.setVisibility(View.INVISIBLE);

        if (isVCOnly) {
            mRootView.findViewById(R.id.menu_friends).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_friends).setVisibility(View.GONE);
        }
        if( !isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_chat).setVisibility(View.GONE);

        }
        if (!preferences.isExitAllowed()) {
            mRootView.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
        }
        if (!preferences.replayBetaEnabled()) {
            mRootView.findViewById(R.id.menu_replay_beta).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_replay_beta).setVisibility(View.GONE);
        }
    }

    /**
     * The friends and chat listeners are attached only when those rows are visible; every other
     * row always gets a listener.
     */
    private void setViewClickListeners()
    {
        if( !isVCOnly) {
            mRootView.findViewById(R.id.menu_friends).setOnClickListener(mListener);
        }
        if( isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setOnClickListener(mChatListener);
        }

        // Set up click listeners
        mRootView.findViewById(R.id.menu_legal).setOnClickListener(mLegalListener);
        mRootView.findViewById(R.id.menu_profile).setOnClickListener(mProfilePageListener);
        mRootView.findViewById(R.id.menu_achievements).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_account).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_replay_beta).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_help).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_exit).setOnClickListener(mListener);
    }

    /**
     * Runs two requests in a chain: fetch the user and store it in LanravoUserPreferences, then
     * fetch that user's profile. On profile success the badges are refreshed from stored
     * preferences, not from the UserProfile object. Either failure leaves the badges hidden as
     * setupStateBasedViews left them.
     */
    private void updateBadgeCountIfUserExists() {
        LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(getActivity()).updateUser(user);

                //get user profile...
                LanravoApplicationDelegate.getApiClient().user().getUserProfile(user.getId(), new Callback<UserProfile>() {
                    @Override
                    public void success(UserProfile userProfile, Response response) {
                        updateBadgeCount();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        //no profile, do nothing
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                //no user, do nothing
            }
        });
    }

    /**
     * Public so the host can refresh only the chat badge. The badge is hidden first, so a count
     * that drops to zero clears it.
     */
    public void updateChatBadgeCount()
    {
        TextView chatBadgeText = (TextView) mRootView.findViewById(R.id.chat_badge_text);
        chatBadgeText.setVisibility(View.INVISIBLE);



        // With chat disabled, the CHAT key is never put into badgeCounts and the badge stays
        // hidden.
        if (isChatEnabled) {
            int chatBadge = LanravoUserPreferences.instance(getContext()).getUnreadChatMessageCount();
            badgeCounts.put(CHAT, chatBadge);
            if (chatBadge > 0) {
                showBadgeCount(chatBadgeText, String.valueOf(chatBadge));
            }
        }
    }

    /**
     * Refreshes the trophy and help badges from stored preferences and then the chat badge, so one
     * call updates all three. Zero counts are still written into badgeCounts, but their views stay
     * hidden.
     */
    public void updateBadgeCount() {
        TextView trophyBadgeText = (TextView) mRootView.findViewById(R.id.achievements_badge_text);
        TextView helpBadgeText = (TextView) mRootView.findViewById(R.id.help_badge_text);

        trophyBadgeText.setVisibility(View.INVISIBLE);
        helpBadgeText.setVisibility(View.INVISIBLE);

        int trophyBadge = Math.round(LanravoUserPreferences.instance(getContext()).getUnclaimedTrophies());
        int helpBadge = Math.round(LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages());

        badgeCounts.put(TROPHIES, trophyBadge);
        badgeCounts.put(HELP, helpBadge);

        if (trophyBadge > 0) {
            showBadgeCount(trophyBadgeText, String.valueOf(trophyBadge));
        }
        if (helpBadge > 0) {
            showBadgeCount(helpBadgeText, String.valueOf(helpBadge));
        }

        updateChatBadgeCount();
    }

    /**
     * The count arrives as a decimal string and is parsed back to compare it with the cap. Callers
     * pass only counts above zero, so a view is never shown for zero or a negative count.
     */
    private void showBadgeCount(TextView badgeView, String badgeCount) {
        // Trim the count if greater than max
        if (Integer.parseInt(badgeCount) > MAX_BADGE_COUNT) {
            badgeCount = BADGE_OVERFLOW_STRING;
        }
        badgeView.setVisibility(View.VISIBLE);
        badgeView.setText(badgeCount);
    }

    /**
     * Puts the shadow on the END edge, the same edge the listeners close with Gravity.END.
     */
    public void setUp(DrawerLayout drawerLayout) {
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
    }

    /**
     * Applies the theme to three view groups: the icons, the item titles and the smaller
     * subtitles.
     */
    private void themeCells() {
        themeIcons();
        themeText();
        themeSubtext();
    }

    private void themeIcons()
    {
        themeSingleIcon(R.id.menu_profile_icon);
        themeSingleIcon(R.id.menu_achievements_icon);
        themeSingleIcon(R.id.menu_legal_icon);
        themeSingleIcon(R.id.menu_chat_icon);
        themeSingleIcon(R.id.menu_friends_icon);
        themeSingleIcon(R.id.menu_account_icon);
        themeSingleIcon(R.id.menu_replay_beta_icon);
        themeSingleIcon(R.id.menu_help_icon);
    }

    private void themeSingleIcon(int id)
    {
        // Each icon gets a rounded background using the theme's second button gradient, tinted
        // with that button style's text colour.
        GradientDrawable circle = ThemeStyleManager.getBtnGradientTwo();
        circle.setCornerRadius(CORNER_RADIUS * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        int iconColor = ThemeStyleManager.getBtnTextColorTwo();

        ImageView iconImageView = (ImageView) mRootView.findViewById(id);
        iconImageView.setColorFilter(iconColor);
        iconImageView.setBackground(circle);
    }

    /**
     * Covers eight title views, including the replay beta title.
     */
    private void themeText()
    {
        themeSingleTextView(R.id.nav_drawer_profile_text);
        themeSingleTextView(R.id.nav_drawer_achievements_text);
        themeSingleTextView(R.id.nav_drawer_legal_text);
        themeSingleTextView(R.id.nav_drawer_chat_text);
        themeSingleTextView(R.id.nav_drawer_friends_text);
        themeSingleTextView(R.id.nav_drawer_account_text);
        themeSingleTextView(R.id.nav_drawer_help_text);
        themeSingleTextView(R.id.nav_drawer_replay_beta_text);
    }

    private void themeSingleTextView(int id)
    {
        Typeface font = ThemeStyleManager.getFontSecondary(getContext());
        // TextView.setTextSize with one argument treats the number as scaled pixels, so the
        // theme's H4 size follows the user's font-scale setting.
        int fontSize = ThemeStyleManager.getFontSizeH4();
        int fontColor = ThemeStyleManager.getTextColorPrimary();
        TextView menuItem = ViewUtils.byId(mRootView, id);
        menuItem.setTypeface(font);
        menuItem.setTextSize(fontSize);
        menuItem.setTextColor(fontColor);
    }

    /**
     * Covers seven subtitle views; the replay beta row is not among them.
     */
    private void themeSubtext()
    {
        themeSingleSubTextView(R.id.nav_drawer_profile_subtext);
        themeSingleSubTextView(R.id.nav_drawer_achievements_subtext);
        themeSingleSubTextView(R.id.nav_drawer_legal_subtext);
        themeSingleSubTextView(R.id.nav_drawer_chat_subtext);
        themeSingleSubTextView(R.id.nav_drawer_friends_subtext);
        themeSingleSubTextView(R.id.nav_drawer_account_subtext);
        themeSingleSubTextView(R.id.nav_drawer_help_subtext);
    }

    private void themeSingleSubTextView(int id)
    {
        Typeface font = ThemeStyleManager.getFontPrimaryItalic(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH5();
        int fontColor = ThemeStyleManager.getTextColorPrimary();
        TextView menuSubItem = ViewUtils.byId(mRootView, id);
        menuSubItem.setTypeface(font);
        menuSubItem.setTextSize(fontSize);
        menuSubItem.setTextColor(fontColor);
    }

    /**
     * Implemented by the host activity, which receives the clicked view id together with the
     * current badge counts.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavItemSelected(int id, HashMap<String, Integer> badgeCounts);
    }
}
