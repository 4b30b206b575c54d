/*
 * Routes incoming deep links to screens and events in the React Native home UI, and builds links
 * that hand a friend tournament to another game. processDeepLinkIntent takes the URL from the
 * intent data or from an attached PushMessage. If setHomeScreenMounted(true) has not run yet, it
 * stores the intent in pendingDeepLinkIntent. Otherwise it matches the URL against the template,
 * promo and chat patterns in that order, and anything else goes to mapWebLink through its last
 * segment. The pending fields are replayed later through processDeepLinkIntent() or the
 * processPending methods, and mapWebLink and launchIntent clear them so that a replay does not
 * repeat a handled link.
 */
package com.lanravo.util.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.push.PushMessage;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Scoped as a singleton, so every injection site in that scope shares the same pending intent,
 * pending host and readiness flag.
 */
@Singleton
public class DeepLinkUtil {

    /**
     * Used as an intent extra key by getDirectIntent and the friend tournament branch, and as a
     * query key in the web invite URL.
     */
    private static final String TYPE = "type";
    /**
     * Intent extra and web query key for the inviting user; the React payload uses
     * INVITED_USER_ID_REACT for the same value.
     */
    public static final String INVITED_USER_ID = "user_id";
    public static final String INVITED_USER_ID_REACT = "userId";
    public static final String MATCH_ID_REACT = "matchId";
    /**
     * Holds the match id under the key "tournament_id", both as an intent extra and as a web query
     * parameter.
     */
    public static final String MATCH_ID = "tournament_id";
    private static final String MATCH_CODE = "matchCode";
    public static final String JOIN = "join";
    public static final String INVITE = "invite";
    /**
     * Type codes that getTypeAsString turns into "invite" or "join"; any other int maps to an
     * empty string.
     */
    public static final int WRONG_GAME_DEEP_LINK_FT_INVITE = 0;
    public static final int WRONG_GAME_DEEP_LINK_FT_JOIN = 1;
    private static final String HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK = "HighlightTournamentFromDeepLink";

    /**
     * Read and cleared by processPendingDeepLinkHost, which passes it straight to mapWebLink as
     * the parameter value.
     */
    public String pendingDeepLinkHost;
    /**
     * Holds the latest intent received before the home screen was ready, so a newer one replaces
     * an older one; it is cleared once a branch handles it.
     */
    public Intent pendingDeepLinkIntent;
    // Patterns to check for different deep links
    private static final Pattern PROMO_CODE_PATTERN = Pattern.compile("\\?link=.*\\?code=");
    private static final Pattern CHAT_ROOM_PATTERN = Pattern.compile("\\?link=.*\\?roomName=");
    private static final Pattern TOURNAMENT_TEMPLATE_PATTERN = Pattern.compile("\\?link=.+?\\?templateId=.+?\\&text=.*");

    @Inject
    @NonNull
    Context mContext;
    @Inject
    @NonNull
    PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    @NonNull
    PreferencesManager.UserManager mUserPreferences;
    /**
     * The provider can hand back null, and some callers check for that before using the activity.
     */
    @Inject
    @Nullable
    Provider<HomeActivity> mHomeActivity;

    // Deep link parameter values
    private static final String SKZ_DEEP_LINK_TROPHIES = "showTrophies";
    /**
     * Compared against the last URL segment that parseParam returns, in mapWebLink's switch.
     */
    private static final String SKZ_DEEP_LINK_NEWS = "showNews";
    private static final String SKZ_DEEP_LINK_INVITE = "showInviteFriend";
    private static final String SKZ_DEEP_LINK_LEADERBOARDS = "showLeaderboards";
    private static final String SKZ_DEEP_LINK_STORE = "showStore";
    private static final String SKZ_DEEP_LINK_MATCH_SELECT = "matchSelect";
    private static final String SKZ_DEEP_LINK_FRIEND_TOURNAMENT = "showFriendTournament";
    private static final String SKZ_DEEP_LINK_CHAT = "showChat";
    private static final String SKZ_DEEP_LINK_CHAT_FRIENDS = "showChatFriends";
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";
    private Intent deepLinkIntent;
    /**
     * Set only through setHomeScreenMounted; while false, processDeepLinkIntent defers instead of
     * dispatching.
     */
    private boolean isHomeScreenReady = false;

    @Inject
    DeepLinkUtil() {
    }

    /**
     * Processes the intent for a gamelink deep link
     *  @param intent intent that contains the deep link
     */
    public void processDeepLinkIntent(Intent intent) {
        this.deepLinkIntent = intent;
        String data = this.deepLinkIntent.getDataString();

        // If this is a deep link from a local notification, grab the deep link url from the message object
        if (intent.getBooleanExtra("LANRAVO_LOCAL_NOTIFICATION", false) || intent.hasExtra("pushMessage")) {
            PushMessage pushMessage = intent.getParcelableExtra("pushMessage");
            if (pushMessage != null) {
                data = pushMessage.deepLinkUrl;
            }
        }

        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link intent data: " + data);

        // Runs before the readiness gate, so the "seen FTUE" preference is set even when the link
        // is deferred; when home is ready, the final else branch maps the same value again.
        if (SKZ_DEEP_LINK_SKIP_FTUE.equals(parseParam(data))) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link skip ftue check");
            mapWebLink(parseParam(data), intent);
        }

        // If our home screen isn't ready, set pending deep link intent and close method
        if (!isHomeScreenReady) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link home screen isn't ready");
            pendingDeepLinkIntent = intent;
            return;
        }
        // Handled now, whichever branch below takes it, so a later replay does not repeat it.
        pendingDeepLinkIntent = null;

        // Closes any open React modals before the new destination is shown.
        HomeActivity.emitRCTDeviceEvent("closeOpenModals");

        // The template pattern is tested first, so a template URL never reaches the promo or chat
        // checks.
        if (TOURNAMENT_TEMPLATE_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link tournament template pattern");
            highlightTournamentWithDeepLink(data);
        } else if (PROMO_CODE_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link promo code pattern");
            // The link part becomes the event name and the code becomes its payload; for
            // "h/?link=promo/?code=ABC" the event "promo" is emitted with "ABC".
            HomeActivity.emitRCTDeviceEvent(parsePromoCodeData(data)[0], parsePromoCodeData(data)[1]);
        } else if (CHAT_ROOM_PATTERN.matcher(data).find()){
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link chat room pattern");
            showChatMenuWithRoom(data);
        } else {
            // Otherwise map the link parameter to a destination
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link other pattern");
            mapWebLink(parseParam(data), intent);
        }
    }

    /**
     * Takes the text after the last '='; for "h/?link=x?roomName=lobby" the room is "lobby".
     */
    private void showChatMenuWithRoom(String url){
        String roomName = url.substring(url.lastIndexOf("=") + 1);
        WritableMap event = new WritableNativeMap();
        event.putString("chatRoomName", roomName);
        HomeActivity.emitRCTDeviceEvent("ShowChatMenu", event);
    }
    /**
     * The link is the text between "?link=" and "/?code=", and the last match wins; without
     * "/?code=" the link stays empty. The code is whatever follows the last '=' in the URL.
     */
    private String[] parsePromoCodeData(String url){
        String[] output = new String[2];
        String promoCode = "";
        String link ="";

        Pattern p = Pattern.compile(Pattern.quote("?link=") + "(.*?)" + Pattern.quote("/?code="));
        Matcher m = p.matcher(url);
        while (m.find()) {
            link = m.group(1);
        }

        promoCode = url.substring(url.lastIndexOf("=") + 1);

        output[0] = link;
        output[1] = promoCode;
        return output;
    }

    /**
     * Clears the home fragments first, then reads the id between "/?templateId=" and "&text=" and
     * the title after the last '='. For "h/?link=t/?templateId=42&text=Spring%20Cup" it emits id
     * 42 and text "Spring Cup".
     */
    private void highlightTournamentWithDeepLink(String url){
        HomeActivity homeActivity = mHomeActivity.get();
        if (homeActivity != null) {
            homeActivity.clearFragments();
        }

        String templateId = "";
        String tournamentTitle ="";

        Pattern p = Pattern.compile(Pattern.quote("/?templateId=") + "(.*?)" + Pattern.quote("&text="));
        Matcher m = p.matcher(url);
        while (m.find()) {
            templateId = m.group(1);
        }

        tournamentTitle = url.substring(url.lastIndexOf("=") + 1);

        try {
            // Also turns '+' into a space; every Java platform must support UTF-8, so the catch is
            // not expected to run.
            tournamentTitle = URLDecoder.decode(tournamentTitle, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int id;
        try {
            id = Integer.parseInt(templateId);
        } catch (NumberFormatException e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link template id is not a number: " + templateId);
            // The fragments were already cleared above, so a bad id leaves home cleared with no
            // highlight event.
            return;
        }

        WritableMap event = new WritableNativeMap();
        event.putInt("id", id);
        event.putString("text", tournamentTitle);
        HomeActivity.emitRCTDeviceEvent(HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK, event);
    }

    // Process a pending deep link when the home fragment is mounted
    public void processDeepLinkIntent() {
        // Replays only when both conditions hold; a successful replay clears the pending intent,
        // so a second call just logs.
        if (isHomeScreenReady && pendingDeepLinkIntent != null) {
            ContraUtils.log(getClass().getSimpleName(), "d",
                    "Process pending deep link, home screen is ready and we have an intent");
            processDeepLinkIntent(pendingDeepLinkIntent);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d",
                    "Process pending deep link, home screen ready: " + String.valueOf(isHomeScreenReady));
            ContraUtils.log(getClass().getSimpleName(), "d",
                    "Process pending deep link, pending intent is null: " + String.valueOf(pendingDeepLinkIntent == null));
        }
    }

    /**
     * Returns the text after the last '=', or after the last '/' when there is none:
     * "h/?link=showStore" gives "showStore" and "h/showNews" gives "showNews".
     */
    private static String parseParam(String param) {
        if (param.contains("=")) {
            return param.substring(param.lastIndexOf("=") + 1);
        } else {
            return param.substring(param.lastIndexOf("/") + 1);
        }
    }

    /**
     * Maps a parameter value to a navigation call or React event; unknown values send the user
     * home.
     */
    private void mapWebLink(String parsedParam, @Nullable Intent intent) {
        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link map web link with param: " + parsedParam);
        switch (parsedParam) {
            case DeepLinkUtil.SKZ_DEEP_LINK_LEADERBOARDS: {
                launchIntent("Leagues");
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_MATCH_SELECT: {
                launchIntent("Play");
               break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_STORE: {
                launchIntent("Store");
               break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_INVITE: {
                launchIntent("Friends");
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_NEWS: {
                HomeActivity.emitRCTDeviceEvent("LaunchLanravoNews");
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_TROPHIES: {
                launchIntent("Trophies");
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_CHAT: {
                HomeActivity.emitRCTDeviceEvent("ShowChatMenu", new WritableNativeMap());
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_CHAT_FRIENDS: {
                HomeActivity.emitRCTDeviceEvent("ShowChatFriends", new WritableNativeMap());
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_SKIP_FTUE: {
                mUserPreferences.setSeenFTUE(true);
                break;
            }
            case DeepLinkUtil.SKZ_DEEP_LINK_FRIEND_TOURNAMENT: {
                // Host replays pass a null intent, so this branch logs and returns for them, and
                // skips the clearing at the end of the method.
                if (intent == null) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Deep link friend tournament intent is null");
                    return;
                }

                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link friend tournament");
                // A missing type reads as -1; getTypeAsString turns that into "", so the
                // destination is just "FT".
                int type = intent.getIntExtra(TYPE, -1);
                // retrieving user id, match id and match code from deep link
                String userId = intent.hasExtra(INVITED_USER_ID) ?
                        intent.getStringExtra(INVITED_USER_ID) : "";
                String matchId = intent.hasExtra(MATCH_ID) ?
                        intent.getStringExtra(MATCH_ID) : "";
                String matchCode = intent.hasExtra(MATCH_CODE) ?
                        intent.getStringExtra(MATCH_CODE) : "";
                WritableNativeMap params = new WritableNativeMap();
                params.putString(INVITED_USER_ID_REACT, userId);
                params.putString(MATCH_ID_REACT, matchId);
                params.putString("matchCode", matchCode);
                // For example, type 1 gives "FTjoin" and type 0 gives "FTinvite".
                String typeString = "FT" + DeepLinkUtil.getTypeAsString(type);

                launchIntent(typeString, null, params);
                break;
            }
            default: {
                HomeActivity homeActivity = mHomeActivity.get();
                if (homeActivity != null) {
                    homeActivity.gotoHome();
                }
            }
        }

        // Clearing both fields here keeps a later processDeepLinkIntent() from replaying a link
        // that was already handled.
        pendingDeepLinkIntent = null;
        deepLinkIntent = null;
    }

    private void launchIntent(String intentString) {
        launchIntent(intentString, null, null);
    }

    /**
     * While there is no home activity, or it is finishing, the call re-posts itself every 200 ms
     * with no limit on retries. The Handler is bound to the calling thread's Looper.
     */
    private void launchIntent(String intentString, ReadableMap passProps, ReadableMap params) {
        if (HomeActivity.getHomeActivity() == null || HomeActivity.getHomeActivity().isFinishing()) {
            new Handler().postDelayed(() -> {
                launchIntent(intentString, passProps, params);
            }, 200);
        } else {
            // Pops the React stack to home before the native destination is opened.
            HomeActivity.emitRCTDeviceEvent("popToHome");
            HomeActivity.getHomeActivity().gotoDestination(intentString, passProps, params);
        }

        pendingDeepLinkIntent = null;
        deepLinkIntent = null;
    }

    /**
     * Only records the state; callers must then call processDeepLinkIntent() or
     * processPendingDeepLinkIntent for a stored link to run.
     */
    public void setHomeScreenMounted(boolean homeScreenMounted) {
        isHomeScreenReady = homeScreenMounted;
    }

    /**
     * With scheduledGame, it shows a progress dialog and waits 1 s, or 3 s if home is not ready
     * yet, before replaying. If home is still not ready when the delay ends, the replay only logs
     * and the intent stays pending.
     */
    public void processPendingDeepLinkIntent(boolean scheduledGame) {
        if (scheduledGame) {
            if (pendingDeepLinkIntent != null) {
                // Show a progress dialog while waiting
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        processDeepLinkIntent();
                    }
                }, isHomeScreenReady ? 1000 : 3000);
            }
        } else {
            processDeepLinkIntent();
        }
    }

    public boolean hasPendingDeepLinkHost() {
        return pendingDeepLinkHost != null;
    }

    /**
     * Same delayed or immediate flow as processPendingDeepLinkIntent, but the stored host string
     * is used directly as the mapWebLink value.
     */
    public void processPendingDeepLinkHost(boolean scheduledGame) {
        if (scheduledGame) {
            if (pendingDeepLinkHost != null) {
                // Show a progress dialog while waiting
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        // Re-checked because the field can be cleared while the delay is running.
                        if (pendingDeepLinkHost != null) {
                            mapWebLink(pendingDeepLinkHost, null);
                            pendingDeepLinkHost = null;
                        }
                    }
                }, isHomeScreenReady ? 1000 : 3000);
            }
        } else {
            if (pendingDeepLinkHost != null) {
                mapWebLink(pendingDeepLinkHost, null);
                pendingDeepLinkHost = null;
            }
        }
    }

    /**
     * Tries the other game's direct link first. If nothing resolves it, Samsung devices open this
     * app's Galaxy Store page and other devices open the web invite URL.
     */
    public void handleWrongGameDeepLink(String lanravoGameId, String matchId, String matchCode, int type) {
        Intent intent = getDirectIntent(lanravoGameId, matchId, matchCode, type);
        if (!isAppInstalled(intent)) {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                // Launch Galaxy Store if the app isn't already installed
                intent = getSamsungIntent();
            } else {
                intent = getWebIntent(matchId, matchCode, type);
            }
        }

        // NEW_TASK lets startActivity run from the injected Context, which may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @NonNull
    public Intent getDirectIntent(String lanravoGameId, String matchId, String matchCode, int type) {
        String action = String.format(Locale.getDefault(),
                "lanravo.gamelinks.%s://gamelinks.example/?link=%s",
                lanravoGameId,
                DeepLinkUtil.SKZ_DEEP_LINK_FRIEND_TOURNAMENT);
        return new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(action))
                .putExtra(TYPE, type)
                .putExtra(INVITED_USER_ID, mUserPreferences.getUser().getId())
                .putExtra(MATCH_ID, matchId)
                .putExtra(MATCH_CODE, matchCode);
    }

    /**
     * resolveActivity returns null when no installed activity handles the intent.
     */
    private boolean isAppInstalled(Intent intent) {
        // Check if app is already installed by checking if anything resolves this deep link intent
        return (intent.resolveActivity(mContext.getPackageManager()) != null);
    }

    @NonNull
    private Intent getWebIntent(String matchId, String matchCode, int type) {
        // Locale.US keeps the %d digits ASCII. For game 7 and type 0 it gives
        // ".../invite/7?user_id=U&tournament_id=M&matchCode=C&type=invite".
        String action = String.format(Locale.US,
                "http://dl.gamelinks.example/invite/%d?" +
                        "%s=%s&" +
                        "%s=%s&" +
                        "%s=%s&" +
                        "%s=%s",
                mLanravoPreferences.getGameId(),
                DeepLinkUtil.INVITED_USER_ID,
                mUserPreferences.getUser().getId(),
                DeepLinkUtil.MATCH_ID,
                matchId,
                DeepLinkUtil.MATCH_CODE,
                matchCode,
                DeepLinkUtil.TYPE,
                DeepLinkUtil.getTypeAsString(type));
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(action));
    }

    @NonNull
    private Intent getSamsungIntent() {
        // Points the store at this app's own package name, not the target game.
        String action = "samsungapps://ProductDetail/" + mHomeActivity.get().getApplicationContext().getPackageName();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(action));
    }

    @NonNull
    private static String getTypeAsString(int type) {
        // Unmatched types fall through the switch and return this empty string.
        String typeString = "";
        switch (type) {
            case WRONG_GAME_DEEP_LINK_FT_INVITE:
                typeString = DeepLinkUtil.INVITE;
                break;
            case WRONG_GAME_DEEP_LINK_FT_JOIN:
                typeString = DeepLinkUtil.JOIN;
                break;
        }
        return typeString;
    }
}
