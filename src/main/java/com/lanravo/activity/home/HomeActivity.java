package com.lanravo.activity.home;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.api.SingletonBus;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SupportMessagesFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRoutingService;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoBaseActivity;
import com.lanravo.util.LanravoBaseCordovaActivity;
import com.lanravo.util.LanravoBaseNativeActivity;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.squareup.otto.Subscribe;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Scope;

import dagger.Binds;
import dagger.Provides;
import dagger.Subcomponent;

/**
 * The home screen: the React home ({@link ReactHomeFragment}) in the contents container, native
 * screens pushed over it ({@link #navigateTo}), the side menu ({@link MenuDrawerFragment}) in the
 * drawer, in-app push banners, and the React module's entry points into native screens. The live
 * instance is kept by {@link HomeActivityHelper}; the React module and deep links reach it through
 * {@link #getHomeActivity()}, often off the UI thread, so those calls post to it.
 */
public class HomeActivity extends LanravoInternalActivity implements MenuDrawerFragment.NavigationDrawerCallbacks,
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, HomeActivity> {

    private static final String TAG = "HomeActivity";

    // Launch extras (Lanravo.handleLaunch, LanravoControlCenter.returnToLanravo, LoginUtil, FTUE,
    // the push notification and the in-app banner)
    public static final String SHOULD_CHECK_WELCOME_BACK = "SHOULD_CHECK_WELCOME_BACK";
    /**
     * The runner reads this same key, "plow_type", from the intent that returns to home.
     */
    public static final String PLOW_TYPE = "plow_type";
    public static final String PLOW_MATCH = "plow_match";
    public static final String USER_DID_LOGIN = "USER_DID_LOGIN";
    public static final String LAUNCH_SSO = "LAUNCH_SSO";
    public static final String BEGIN_FTUE_MATCH = "BEGIN_FTUE_MATCH";
    public static final String FTUE_TOURNAMENT = "FTUE_TOURNAMENT";
    public static final String LOCAL_NOTIFICATION = "LANRAVO_LOCAL_NOTIFICATION";
    /**
     * The same key PushRoutingService uses, so its intents and the ones built here are read the
     * same way.
     */
    public static final String PUSH_MESSAGE = PushRoutingService.EXTRA_PUSH_MSG;

    /** Event carrying the launch options of an intent that reaches the running home screen. */
    static final String LAUNCH_OPTIONS_UPDATED = "LaunchOptionsUpdated";
    /** Event asking the JS side to show a destination it owns. */
    static final String NAVIGATE_TO_DESTINATION = "NavigateToDestination";

    private static final String REACT_HOME_TAG = "ReactHome";
    private static final String MENU_DRAWER_TAG = "MenuDrawer";

    /** Galaxy S8-class phone and orientation, read by TrophyTutorialDialog to place its overlay. */
    public static boolean mIsGalaxyS8;
    public static boolean mIsLandscape;

    /** What the home screen hands to the React controller and the push helpers. */
    public interface Controller {
        void setActivity(HomeActivity activity);

        void setupSystemUiVisibility(String model);

        void setInitialUiVisibility(String model);

        void handleStoredNotifications();

        void handlePushNotifications();

        void handlePushMessageDeepLink(PushMessage pushMessage);

        void handlePendingPushMessageDeepLink();

        void onPushAvailable(PushMessage pushMessage);

        void onChatClientConnectionChanged(boolean isConnected);

        void clearPushNotifications();

        String getChatRoom(PushMessage pushMessage);

        ReactInstanceManager getReactInstanceManager();

        void setupReactRootView(@javax.annotation.Nullable Bundle bundle);

        boolean useDeveloperSupport();

        void updateOTAPackage(boolean runReactApp);

        void updatePayPalContext();

        void handlePayPalActivityResult(int requestCode, int resultCode, Intent data);

        void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Objects scoped to this live as long as the subcomponent built for one HomeActivity instance.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface HomeActivityScope { }

    @HomeActivityScope
    @Subcomponent
    public interface Component {
        void inject(HomeActivity activity);

        @Subcomponent.Builder
        interface Builder {
            Component build();
        }
    }

    /**
     * App-graph bindings of the home screen: the controller (its implementation is package-private)
     * and the live activity, which is not scoped because it changes (null while there is none).
     */
    @dagger.Module
    public abstract static class HomeModule {
        @Binds
        abstract Controller bindController(HomeActivityControllerImpl controller);

        @Provides
        @Nullable
        static HomeActivity provideHomeActivity() {
            return getHomeActivity();
        }
    }

    @Inject
    Controller mController;
    @Inject
    DeepLinkUtil mDeepLinkUtil;
    @Inject
    LanravoActionManager mActionManager;

    private DrawerLayout mDrawer;
    /**
     * Volatile because the React module reports mount changes and reads this state from threads
     * other than the UI thread.
     */
    private volatile boolean mHomeScreenMounted;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Held here: the preferences keep their listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mUserListener = (prefs, key) -> showZBalance();

    /**
     * A separate subscriber object, so the push bus can be joined only while resumed, while `this`
     * stays on SingletonBus from create to destroy.
     */
    private final Object mPushSubscriber = new Object() {
        @Subscribe
        public void onPushMessage(PushMessage pushMessage) {
            mController.onPushAvailable(pushMessage);
        }
    };

    @Nullable
    public static HomeActivity getHomeActivity() {
        return HomeActivityHelper.getActivity();
    }

    public static void emitRCTDeviceEvent(String eventName) {
        emitRCTDeviceEvent(eventName, null);
    }

    /** Sends a device event to the JS side from any thread; dropped while React is not running. */
    public static void emitRCTDeviceEvent(String eventName, @Nullable Object data) {
        // Before initDagger there is no React controller to ask, so the event is logged and
        // dropped.
        if (LanravoApplicationDelegate.getComponent() == null) {
            ContraUtils.log(TAG, "d", "No app graph: event " + eventName + " dropped");
            return;
        }
        LanravoApplicationDelegate.getReactController().emit(eventName, data);
    }

    /** The chat room open in the JS chat, whose pushes get no banner. */
    public static void setCurrentChatRoomName(String roomName) {
        HomeActivityControllerImpl.setChatRoom(roomName);
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, HomeActivity activity) {
        // Builds a fresh subcomponent for each call, so @HomeActivityScope objects are per
        // activity instance.
        component.homeActivityBuilder().build().inject(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injected before super.onCreate, which uses the injected preferences manager.
        LanravoApplicationDelegate.initDagger(this);
        // Not null here, because initDagger has just built the graph.
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Comes before handlePushIntent and the push helpers below, which act through the
        // controller.
        mController.setActivity(this);
        updateDeviceFlags(getResources().getConfiguration());
        mDrawer = byId(R.id.drawer_layout);

        // On recreation the fragment manager restores the React home and the menu itself; adding
        // them again would duplicate them.
        if (savedInstanceState == null) {
            MenuDrawerFragment menu = new MenuDrawerFragment();
            // The React home is added, not replaced, so navigateTo can stack native screens above
            // it in the same container.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contents_container, ReactHomeFragment.newInstance(launchOptions(getIntent())), REACT_HOME_TAG)
                    .replace(R.id.menu_drawer_container, menu, MENU_DRAWER_TAG)
                    .commit();
            menu.setUp(mDrawer);
        }
        SingletonBus.INSTANCE.register(this);
        prefs().registerListener(mUserListener);
        // Shows the current balance now; mUserListener handles later changes.
        showZBalance();
        mController.setupSystemUiVisibility(Build.MODEL);
        // Covers the launching intent; intents that arrive later go through onNewIntent.
        handlePushIntent(getIntent());
        mController.handleStoredNotifications();
        // Not forced: the bundle and theme are fetched in the background for the next React start.
        mController.updateOTAPackage(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls see the newest intent.
        setIntent(intent);
        // A tapped push is handled natively. Any other intent's extras go to JS as an event,
        // because React already has its initial options.
        if (!handlePushIntent(intent)) {
            emitRCTDeviceEvent(LAUNCH_OPTIONS_UPDATED, toMap(launchOptions(intent)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home is the screen in front again (it may have been replaced while it was away).
        mController.setActivity(this);
        // Paired with the unregister in onPause, so push banners are raised only while home is in
        // front.
        PushRoutingService.PUSH_MESSAGE_BUS.register(mPushSubscriber);
        SingletonBus.INSTANCE.setPaused(false);
        // Paired with onPauseSession in onPause.
        LanravoApplicationDelegate.getCognitoTrackManager().onResumeSession();
        mController.updatePayPalContext();
        mController.setInitialUiVisibility(Build.MODEL);
        mController.handlePushNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PushRoutingService.PUSH_MESSAGE_BUS.unregister(mPushSubscriber);
        LanravoApplicationDelegate.getCognitoTrackManager().onPauseSession();
    }

    @Override
    protected void onDestroy() {
        SingletonBus.INSTANCE.unregister(this);
        prefs().unregisterListener(mUserListener);
        // Notifications are cleared only when home is leaving for good, not when it is recreated
        // for a configuration change.
        if (isFinishing()) {
            mController.clearPushNotifications();
        }
        HomeActivityHelper.clearActivity(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDeviceFlags(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A Lanravo screen started for a result from here hands its result on to whoever started home.
        if (requestCode == Lanravo.START_LANRAVO_CODE) {
            setResult(resultCode, data);
        }
        // Every result is also offered to the payment and billing handlers, whatever its request
        // code.
        mController.handlePayPalActivityResult(requestCode, resultCode, data);
        mController.onBillingPackageActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The drawer opens from the END edge. Back closes it first, and only a second Back leaves.
        if (mDrawer != null && mDrawer.isDrawerOpen(Gravity.END)) {
            mDrawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /** The footer's Z balance, the stored user's. */
    private void showZBalance() {
        User user = prefs().getUser();
        // With no stored user, the footer keeps whatever it already shows.
        if (user != null) {
            this.<TextView>byId(R.id.skz_home_footer_z).setText(String.valueOf(user.getZBalance()));
        }
    }

    private void updateDeviceFlags(Configuration configuration) {
        // The model never changes, but orientation is recomputed on each configuration change.
        mIsGalaxyS8 = Build.MODEL != null && Build.MODEL.contains("SM-G95");
        mIsLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A tapped push (system notification or in-app banner): true when the intent was one. */
    private boolean handlePushIntent(Intent intent) {
        PushMessage pushMessage = intent.getParcelableExtra(PUSH_MESSAGE);
        // Both the LOCAL_NOTIFICATION flag and a message are required. A push extra without the
        // flag is not treated as a tap.
        if (!intent.getBooleanExtra(LOCAL_NOTIFICATION, false) || pushMessage == null) {
            return false;
        }
        mController.handlePushMessageDeepLink(pushMessage);
        return true;
    }

    /** The launch extras as the React application's initial properties. */
    static Bundle launchOptions(Intent intent) {
        Bundle options = new Bundle();
        options.putBoolean("shouldCheckWelcomeBack", intent.getBooleanExtra(SHOULD_CHECK_WELCOME_BACK, false));
        options.putBoolean("userDidLogin", intent.getBooleanExtra(USER_DID_LOGIN, false));
        options.putBoolean("launchSSO", intent.getBooleanExtra(LAUNCH_SSO, false));
        options.putBoolean("beginFTUEMatch", intent.getBooleanExtra(BEGIN_FTUE_MATCH, false));
        if (intent.hasExtra(FTUE_TOURNAMENT)) {
            options.putString("ftueTournament", intent.getStringExtra(FTUE_TOURNAMENT));
        }
        // The match of the post-match flow comes only in the extra: the current match is cleared
        // once the score is reported.
        Match plowMatch = (Match) intent.getSerializableExtra(PLOW_MATCH);
        if (intent.hasExtra(PLOW_TYPE) && plowMatch != null) {
            options.putInt("plowType", intent.getIntExtra(PLOW_TYPE, 0));
            // The match goes to JS as a JSON string, serialized with Lanravo.GSON.
            options.putString("plowMatch", Lanravo.GSON.toJson(plowMatch));
        }
        return options;
    }

    /**
     * Booleans and Integers keep their type. Other non-null values become their toString(), e.g. a
     * Long 5 becomes "5". Null values are left out.
     */
    private static WritableMap toMap(Bundle bundle) {
        WritableMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value != null) {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    // Welcome back: the JS side posts the matches that finished while the user was away.
    @Subscribe
    public void onMatchSummary(final MatchSummaryEvent event) {
        // Posted because bus events may arrive off the UI thread. A finishing activity or an empty
        // list shows no dialog.
        runOnUiThread(() -> {
            if (isFinishing() || event.matches == null || event.matches.isEmpty()) {
                return;
            }
            // The argument order (count, cash, Z, ticketz) must match the placeholders of
            // skz_welcome_back_results.
            GeneralAlertDialog.newInstance(getString(R.string.skz_welcome_back_results, event.matches.size(),
                    event.totalCash, event.totalZ, event.totalTicketz), false, true)
                    .show(getSupportFragmentManager());
        });
    }

    /** The manager that home's dialogs (progress modal, alerts) are shown on. */
    public FragmentManager getHomeFragmentManager() {
        return getSupportFragmentManager();
    }

    /** Pushes a native screen over the React home; Back returns to what was below. */
    @Override
    public void navigateTo(final Fragment content) {
        // Runs at once on the UI thread; from any other thread it is posted.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            closeDrawer();
            // The tag and back-stack name are the class's simple name, so the same screen pushed
            // twice shares one tag.
            String tag = content.getClass().getSimpleName();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contents_container, content, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        });
    }

    /** Takes every pushed native screen off, back to the React home. */
    public void clearFragments() {
        runOnUiThread(() -> {
            FragmentManager fm = getSupportFragmentManager();
            // Popping after state is saved would throw, so the pushed screens stay in that case.
            // An empty stack needs no pop.
            if (!fm.isStateSaved() && fm.getBackStackEntryCount() > 0) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    public void gotoHome() {
        clearFragments();
        runOnUiThread(this::closeDrawer);
        // The pop and the drawer close are posted, so this event can reach JS before they run.
        emitRCTDeviceEvent("PopMainNavigatorToRoot");
    }

    /** After the avatar pick shown on home: back to the root, with the user summary refreshed. */
    public void navigateHome() {
        gotoHome();
        emitRCTDeviceEvent("UpdateUserSummary");
    }

    public void navigateHomeToTab(ReactHomeFragment.Tab tab) {
        gotoHome();
        emitRCTDeviceEvent("switchToTab", tab.getTabNumber());
    }

    private void closeDrawer() {
        if (mDrawer != null) {
            mDrawer.closeDrawer(Gravity.END);
        }
    }

    /**
     * Goes to a named destination (the React module's Destinations, deep-link targets): native
     * screens are shown here, home tabs are switched to, the rest is handed to the JS side.
     * Callable from any thread.
     *
     * @param passProps the destination's data (React's dataMap), may be null
     * @param params    its further parameters (React's uiConfigMap; a friend tournament's
     *                  userId, matchId and matchCode from a deep link), may be null
     */
    public void gotoDestination(final String destination, @Nullable final ReadableMap passProps,
                                @Nullable final ReadableMap params) {
        // Posted because showDestination touches fragments and dialogs.
        runOnUiThread(() -> showDestination(destination, passProps, params));
    }

    private void showDestination(String destination, @Nullable ReadableMap passProps, @Nullable ReadableMap params) {
        ContraUtils.log(TAG, "d", "gotoDestination: " + destination);
        FragmentManager fm = getSupportFragmentManager();
        // Switching on a null String throws NullPointerException, so destination must not be null.
        switch (destination) {
            case "ContactUs":
                navigateTo(contactUsFor(passProps));
                return;
            case "HelpCenterMenu":
                navigateTo(ContactUsFragment.newInstance());
                return;
            case "SupportMessages":
                navigateTo(new SupportMessagesFragment());
                return;
            case "FAQ":
                FAQFragment faq = new FAQFragment();
                if (passProps != null && passProps.hasKey("pageTitle")) {
                    faq.setInitialPageTitle(passProps.getString("pageTitle"));
                }
                navigateTo(faq);
                return;
            case "ChangePassword":
                new UpdatePasswordDialog().show(fm, "UpdatePasswordDialog");
                return;
            case "ChangeUsername":
                UpdateUsernameDialog.newInstance(new DefaultUsernameUpdateListener(this)).show(fm, "UpdateUsernameDialog");
                return;
            case "SwitchAccounts":
                new SwitchAccounts().show(fm, "SwitchAccounts");
                return;
            case "Logout":
                mActionManager.logOut();
                return;
            case "Withdraw":
                if (!mActionManager.canWithdraw(this)) {
                    GeneralAlertDialog.newInstance(R.string.skz_withdraw_verify_email, false, true).show(fm);
                    return;
                }
                // A permitted withdraw leaves the switch so the JS side shows the withdraw flow.
                break;
            default:
                // Any destination that is not a native screen or a home tab falls through to the
                // JS side below.
                ReactHomeFragment.Tab tab = ReactHomeFragment.Tab.forDestination(destination);
                if (tab != null) {
                    navigateHomeToTab(tab);
                    return;
                }
        }
        WritableMap event = new WritableNativeMap();
        event.putString("destination", destination);
        event.putMap("passProps", passProps);
        event.putMap("params", params);
        emitRCTDeviceEvent(NAVIGATE_TO_DESTINATION, event);
    }

    /**
     * Contact us in its variant: a pre-filled ticket when the data names a reported player id, a
     * player report when it carries the player's profile ("userProfile"), else a general ticket.
     */
    private ContactUsFragment contactUsFor(@Nullable ReadableMap data) {
        // When both are present, a reported player id wins over "userProfile".
        if (data != null && data.hasKey(ContactUsFragment.REPORTED_PLAYER_ID)) {
            HashMap<String, String> mapping = new HashMap<>();
            for (Map.Entry<String, Object> entry : data.toHashMap().entrySet()) {
                Object value = entry.getValue();
                // JS numbers arrive as doubles; ids and indexes are whole numbers.
                if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                    value = ((Double) value).longValue();
                }
                mapping.put(entry.getKey(), value == null ? null : value.toString());
            }
            return ContactUsFragment.newSupportTicketInstance(mapping);
        }
        if (data != null && data.hasKey("userProfile")) {
            // Round-trips through Gson (map to JSON to UserProfile), so the JS keys must match
            // UserProfile's JSON field names.
            UserProfile profile = Lanravo.GSON.fromJson(Lanravo.GSON.toJson(data.getMap("userProfile").toHashMap()),
                    UserProfile.class);
            return ContactUsFragment.newInstance(profile);
        }
        return ContactUsFragment.newInstance();
    }

    @Override
    public void onNavItemSelected(int id, HashMap<String, Integer> badgeCounts) {
        closeDrawer();
        // Exit is handled natively, before any destination or badges are built.
        if (id == R.id.menu_exit) {
            GameUtils.exitLanravo(this);
            return;
        }
        String destination;
        if (id == R.id.menu_friends) {
            destination = "InviteFriends";
        } else if (id == R.id.menu_achievements) {
            destination = "AchievementsMenu";
        } else if (id == R.id.menu_account) {
            destination = "AccountMenu";
        } else if (id == R.id.menu_replay_beta) {
            destination = "ReplayBeta";
        } else if (id == R.id.menu_help) {
            destination = "HelpCenterMenu";
        } else {
            // Menu ids not listed here are ignored.
            return;
        }
        // The badge counts become the destination's passProps.
        WritableMap badges = new WritableNativeMap();
        for (Map.Entry<String, Integer> badge : badgeCounts.entrySet()) {
            badges.putInt(badge.getKey(), badge.getValue());
        }
        // Calls showDestination without posting, so this must run on the UI thread.
        showDestination(destination, badges, null);
    }

    // Mount state of the JS home, and what waited for it

    public void onHomeScreenMountChanged(boolean mounted) {
        // Stored when unmounting too, so isHomeScreenMounted turns false.
        mHomeScreenMounted = mounted;
        if (!mounted) {
            return;
        }
        // Posted: the React module marks the deep-link helper mounted right after this call.
        mMainHandler.post(() -> {
            mController.handlePendingPushMessageDeepLink();
            if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
                mDeepLinkUtil.processPendingDeepLinkHost(false);
            }
        });
    }

    public boolean isHomeScreenMounted() {
        return mHomeScreenMounted;
    }

    public void onChatClientConnectionChanged(boolean isConnected) {
        mController.onChatClientConnectionChanged(isConnected);
        if (isConnected) {
            // A chat push parked until chat connected can open now.
            mMainHandler.post(mController::handlePendingPushMessageDeepLink);
        }
    }

    /** Opens what a push points to, the way its deep link does. */
    public void navigatePushMessage(PushMessage pushMessage) {
        // Built in the same shape handlePushIntent checks, so the deep-link code treats it like a
        // tapped notification.
        Intent intent = new Intent()
                .putExtra(LOCAL_NOTIFICATION, true)
                .putExtra(PUSH_MESSAGE, pushMessage);
        mDeepLinkUtil.processDeepLinkIntent(intent);
    }

    public void showInAppNotification(InAppNotification inAppNotification) {
        // A finishing activity shows no banner. commitAllowingStateLoss lets a banner raised after
        // state is saved be dropped instead of throwing.
        if (isFinishing()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(inAppNotification, InAppNotification.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    // Screens the React module opens

    /**
     * Opens the match's replay video: {@code config}'s "url". From the post-match flow the same
     * viewer opens; Back returns to it.
     */
    public void gotoReplay(Match match, @Nullable ReadableMap config, @Nullable ReadableMap navConfig) {
        // Without a config or a "url", this only logs and nothing opens.
        if (config == null || !config.hasKey("url")) {
            ContraUtils.log(TAG, "w", "No replay url for match " + (match == null ? null : match.getId()));
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(config.getString("url")), "video/*");
        if (view.resolveActivity(getPackageManager()) != null) {
            startActivity(view);
        } else {
            ContraUtils.log(TAG, "w", "No video player for the replay");
        }
    }

    public void gotoReplayFromPLOW(Match match, @Nullable ReadableMap config, @Nullable ReadableMap navConfig) {
        gotoReplay(match, config, navConfig);
    }

    /**
     * Starts the game for a match the JS side has joined (the server's match, with its
     * "tournament"): it becomes the current match, a real-time one marks the game's activity for
     * the sync overlay, then the game is launched and home is left.
     */
    public void startMatch(ReadableMap matchMap) {
        // Parsed on the caller's thread. Without a "tournament" entry, tournament stays null and
        // no sync flags are set.
        final Match match = Match.createFromReadableMap(matchMap);
        final Tournament tournament = matchMap.hasKey("tournament")
                ? Tournament.createFromReadableMap(matchMap.getMap("tournament")) : null;
        runOnUiThread(() -> {
            // Set before the game starts, so the match is current when the game reports its score.
            LanravoContext.setCurrentMatch(match, tournament);
            // All three base activity kinds are flagged, because the game's activity may extend
            // any of them.
            if (tournament != null && tournament.isSynchronous()) {
                LanravoBaseActivity.setSyncMatchInProgress();
                LanravoBaseNativeActivity.setSyncMatchInProgress();
                LanravoBaseCordovaActivity.setSyncMatchInProgress();
            }
            GameUtils.startGame(this);
        });
    }

    /**
     * The system share sheet with the title, message and link. No QR encoder is part of the
     * build, so a QR request shares the link as text too.
     */
    public void presentShareView(String title, String message, String link, String image, boolean useQRCode) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, link == null ? message : message + " " + link);
        // A null title falls back to the skz_share_chooser string.
        startActivity(Intent.createChooser(send, title == null ? getString(R.string.skz_share_chooser) : title));
    }

    public void showPromoCodeCongrats(ReadableMap promoArgs) {
        // Prefers "description", then "code", then an empty string.
        String what = promoArgs.hasKey("description") ? promoArgs.getString("description")
                : promoArgs.hasKey("code") ? promoArgs.getString("code") : "";
        runOnUiThread(() -> GeneralAlertDialog.newInstance(getString(R.string.skz_promo_code_congrats, what), false, true)
                .show(getSupportFragmentManager()));
    }

    /** Loads and shows the ad unit's interstitial; the callback gets true when the ad was clicked. */
    public void showInterstitialForAdUnit(final String adUnitID, final Callback promise) {
        runOnUiThread(() -> {
            final MoPubInterstitial interstitial = new MoPubInterstitial(this, adUnitID);
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                // A new listener is made for each call, so this flag belongs to one interstitial
                // only.
                private boolean mClicked;

                @Override
                public void onInterstitialLoaded(MoPubInterstitial ad) {
                    // Shown as soon as it loads.
                    ad.show();
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode errorCode) {
                    ContraUtils.log(TAG, "d", "Interstitial failed: " + errorCode);
                    ad.destroy();
                    // A React Native callback may be invoked once. Only the two terminal events,
                    // failure and dismissal, call it, each destroying the ad first.
                    promise.invoke(false);
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial ad) {
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial ad) {
                    mClicked = true;
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial ad) {
                    ad.destroy();
                    promise.invoke(mClicked);
                }
            });
            interstitial.load();
        });
    }

    /**
     * The device contacts for inviting friends, on the caller's worker thread: an array of
     * {name, phoneNumbers[], emails[]}; empty without the contacts permission.
     */
    public void fetchDeviceContacts(Callback callback, ReactApplicationContext context) {
        // LinkedHashMap keeps first-seen order, which follows the query's DISPLAY_NAME ASC sort,
        // so the result comes out alphabetical.
        Map<Long, WritableMap> contacts = new LinkedHashMap<>();
        Map<Long, WritableArray[]> details = new HashMap<>();
        // Without the permission nothing is queried, and the callback gets an empty array.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                    ContactsContract.Data.MIMETYPE + " IN (?, ?)", new String[]{phone, email},
                    ContactsContract.Data.DISPLAY_NAME + " ASC")) {
                while (cursor != null && cursor.moveToNext()) {
                    // Columns are read by their position in the projection: 0 id, 1 name, 2
                    // mimetype, 3 data1.
                    long id = cursor.getLong(0);
                    // A contact has one row per phone number or email. Its first row creates the
                    // entry and supplies the name.
                    if (!contacts.containsKey(id)) {
                        WritableMap contact = new WritableNativeMap();
                        contact.putString("name", cursor.getString(1));
                        contacts.put(id, contact);
                        details.put(id, new WritableArray[]{new WritableNativeArray(), new WritableNativeArray()});
                    }
                    // Slot 0 holds phones and slot 1 emails. The selection admits only these two
                    // MIME types, so every non-phone row is an email.
                    details.get(id)[phone.equals(cursor.getString(2)) ? 0 : 1].pushString(cursor.getString(3));
                }
            }
        }
        WritableArray result = new WritableNativeArray();
        for (Map.Entry<Long, WritableMap> contact : contacts.entrySet()) {
            contact.getValue().putArray("phoneNumbers", details.get(contact.getKey())[0]);
            contact.getValue().putArray("emails", details.get(contact.getKey())[1]);
            result.pushMap(contact.getValue());
        }
        // Invoked once on the calling thread, even when the array is empty.
        callback.invoke(result);
    }
}
