package com.lanravo;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;

/**
 * Interface for sync functionality for real time games.
 */
public final class LanravoSync {
    private static final String TAG = "LanravoSync";

    /**
     * Callbacks for sync events.
     */
    public interface SyncDelegate {
        /**
         * Called when the opponent sends data.
         *
         * @param dataPackage byte array representing the data sent by the opponent.
         */
        void onDidReceiveData(@NonNull byte[] dataPackage);


        /**
         * Called when the opponent leaves the match.
         *
         * @param playerId playerId of the opponent.
         */
        void onOpponentHasLeftMatch(long playerId);

        /**
         * Called when the current player left the match.
         */
        void onCurrentPlayerHasLeftMatch();

        /**
         * Called when current player has lost his connection.
         */
        void onCurrentPlayerHasLostConnection();

        /**
         * Called when current player has reconnected.
         */
        void onCurrentPlayerHasReconnected();

        /**
         * Called when opponent has lost his connection.
         */
        void onOpponentHasLostConnection(long playerId);

        /**
         * Called when opponent has reconnected.
         */
        void onOpponentHasReconnected(long playerId);

        /**
         * Called when the match has completed.
         */
        void onMatchCompleted();
    }

    /**
     * SyncDelegate that receives data wrapped in a {@link UnitySyncDataWrapper}.
     */
    public interface UnitySyncDelegate extends SyncDelegate {
        /**
         * Called when the opponent sends data.
         *
         * @param dataWrapper data sent by the opponent.
         */
        void onDidReceiveData(@NonNull UnitySyncDataWrapper dataWrapper);
    }

    /**
     * One delegate is shared by the whole process. Each registration replaces it, and passing null
     * clears it.
     */
    private static SyncDelegate syncDelegate;

    /**
     * Function to register the SyncDelegate.
     *
     * @param syncDelegate syncDelegate to be registered.
     */
    public synchronized static void registerSyncDelegate(SyncDelegate syncDelegate, Activity activity) {
        // Null is logged explicitly, because calling toString on a null delegate would throw.
        ContraUtils.log(TAG, "d", "registerSyncDelegate: " + (syncDelegate == null ? "null" : syncDelegate.toString()));
        LanravoSync.syncDelegate = syncDelegate;
        // The bridge is registered with the activity even when the delegate is null.
        YojimboSyncBridge.registerSyncDelegate(activity);
    }

    /**
     * Function to determine if the match has completed.
     */
    public static boolean isMatchCompleted() {
        return YojimboSyncBridge.isMatchCompleted();
    }

    /**
     * Function for sending data to your opponent. This data is rec-
     * eived by the opponent by a call to their SyncDelegate's on-
     * DidReceiveData function.
     *
     * @param data a byte array of your data serialized.
     */
    public static void sendData(@NonNull byte[] data) {
        YojimboSyncBridge.sendData(data);
    }

    /**
     * Function to get the connected player count.
     */
    public static int getConnectedPlayerCount() {
        return YojimboSyncBridge.getConnectedPlayerCount();
    }

    /**
     * Function to get the opponent's player id.
     */
    public static long getOpponentPlayerId() {
        return YojimboSyncBridge.getOpponentPlayerId();
    }

    /**
     * Function to get the current player id.
     */
    public static long getCurrentPlayerId() {
        return YojimboSyncBridge.getCurrentPlayerId();
    }

    /**
     * Function to get the server time.
     */
    public static double getServerTime() {
        return YojimboSyncBridge.getServerTime();
    }

    /**
     * Function to get the time left for a player's reconnection.
     *
     * @param playerId playerId of the player.
     * @return time left.
     */
    public static long getTimeLeftForReconnection(long playerId) {
        return YojimboSyncBridge.getTimeLeftForReconnection(playerId);
    }

    /**
     * Function to get the Sync Delegate.
     *
     * @return SyncDelegate
     */
    public static SyncDelegate getDelegate() {
        // Not synchronized, so a reader may see the delegate just before or just after a
        // concurrent registration. It can return null.
        return syncDelegate;
    }
}
