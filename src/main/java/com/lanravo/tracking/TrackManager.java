/*
 * Static wrapper around the Kochava Tracker. initTracker configures it at most once, and only in
 * the production environment. The send methods forward identity links and events only after that,
 * counting skipped and forwarded calls in static fields that the getters expose. All state is
 * process-wide, shared by every caller.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.kochava.base.Tracker;
import com.lanravo.storage.LanravoPreferences;

public class TrackManager {

    public static String SKZ_KOCHAVA_IDENTITY_USERID = "lanravo_userId";
    private static String SKZ_KOCHAVA_PARTNER_NAME = "lanravo";
    public static String SKZ_KOCHAVA_EVENT_NAME_LEVELS_ADD_NEW_GAME = "PlayerLevelsAddNewGame";
    public static String SKZ_KOCHAVA_EVENT_NAME_VIRTUAL_PURCHASE = "VirtualPurchase";
    public static String SKZ_KOCHAVA_EVENT_NAME_DEPOSIT = "Deposit";
    public static String SKZ_KOCHAVA_EVENT_NAME_IDENTITY_USERID = "IdentityUserId";
    public static String SKZ_KOCHAVA_EVENT_LEVELS_ADD_NEW_GAME = "player_levels_add_new_game";
    public static String SKZ_KOCHAVA_EVENT_VIRTUAL_PURCHASE = "virtual_purchase";
    public static String SKZ_KOCHAVA_EVENT_DEPOSIT = "deposit";
    private static String SKZ_KOCHAVA_GAME_ID = "partnerId";
    /**
     * Boxed counters: each ++ unboxes the value and stores a new Integer.
     */
    private static Integer eventsAttempted = 0;
    private static Integer identityLinksSkipped = 0;
    private static Integer eventsSkipped = 0;
    private static Integer identityLinksMade = 0;
    /**
     * Stays "0" until the first identity link is forwarded.
     */
    private static String lastLinkedId = "0";

    private static boolean isInited = false;

    /**
     * Initializes the Kochava API sdk if in production mode
     */
    public static void initTracker(Context context) {

        // A second call does nothing. Outside production, isInited never becomes true, so every
        // later send is counted as skipped.
        if (isInited || !LanravoPreferences.instance(context).isProductionEnvironment()) {
            return;
        }

        Tracker.configure(new Tracker.Configuration(context)
                .setPartnerName(SKZ_KOCHAVA_PARTNER_NAME)
                .addCustom(SKZ_KOCHAVA_GAME_ID, LanravoPreferences.instance(context).getGameId())
                .setLogLevel(3));
        isInited = true;
    }

    public static void sendIdentityLinkEvent(String userId){
        // A link is skipped before initialisation or for a null or empty ID; for example, "" only
        // increments identityLinksSkipped.
        if(!isInited || userId == null || userId.length() == 0){
            TrackManager.identityLinksSkipped++;
        } else {
            Tracker.setIdentityLink(new Tracker.IdentityLink().add(SKZ_KOCHAVA_IDENTITY_USERID, userId));
            TrackManager.identityLinksMade++;
            TrackManager.lastLinkedId = userId;
        }
    }

    public static void sendEvent(String name, String data){
        if(!isInited){
            eventsSkipped++;
        } else {
            Tracker.sendEvent(name, data);
            // Counts calls handed to the Tracker, not confirmed deliveries.
            TrackManager.eventsAttempted++;
        }
    }

    public static String getKochavaID(){
        // Calls the Tracker directly, without checking isInited, as getAttributionData also does.
        return Tracker.getDeviceId();
    }

    public static Boolean getIsKochavaInitialized(){
        return TrackManager.isInited;
    }

    public static Integer getSkippedLinks(){
        return TrackManager.identityLinksSkipped;
    }

    public static Integer getSkippedEvents(){
        return TrackManager.eventsSkipped;
    }
    public static String getAttributionData() { return Tracker.getAttribution(); }

    public static Integer getEventsAttempted(){
        return TrackManager.eventsAttempted;
    }

    public static String getLastLinkedId(){
        return TrackManager.lastLinkedId;
    }

    public static Integer getIdentityLinksMade(){
        return TrackManager.identityLinksMade;
    }
}
