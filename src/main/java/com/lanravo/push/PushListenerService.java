/*
 * Filters incoming Firebase messages and turns those from the SDK's own sender into a routed
 * notification. onMessageReceived drops every message when no user is stored or push is disabled.
 * handleMessageReceived then splits by the sender field: other payloads are rebroadcast inside the
 * app's package, and the rest go to handleLanravoPush. That static path checks the game id against
 * preferences, parses a PushMessage and fills in a title and icons. Only when a title exists does
 * it hand the parcelled message on, choosing a plain start, the job queue or a foreground start by
 * API level and activity state.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Receives Firebase messages, forwards non-Lanravo ones to the host app as a broadcast, and routes
 * Lanravo ones into a notification.
 */
public class PushListenerService extends FirebaseMessagingService {
    public static final String TAG = "PUSH_LISTENER_SERVICE";
    public static final String LANRAVO = "lanravo";
    public static final String SENDER = "sender";
    public static final String GAME_ID = "gameId";
    private static final String PUSH_ACTION = "com.lanravo.sdk.PUSH_MESSAGE";


    /**
     * The Dagger members injector assigns this field directly from the same package, so it cannot
     * be made private.
     */
    @Inject
    @NonNull
    Context mContext;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both checks read stored preferences on every message; a missing user or disabled push
        // discards the payload without broadcasting it either.
        if (LanravoUserPreferences.instance(this).getUser() == null ||
                !LanravoPreferences.instance(PushListenerService.this).isPushEnabled()) {
            return;
        }
        handleMessageReceived(remoteMessage.getFrom(), remoteMessage.getData());
    }

    private void handleMessageReceived(String from, Map<String, String> data) {
        ContraUtils.log(this.getClass().getSimpleName(), "d",
                String.format("Message from :%s", from));

        String sender = data.get(SENDER);
        // Only senders whose value starts with "lanravo" are handled here; everything else,
        // including a missing sender, goes to the host app.
        if (sender == null || !sender.startsWith(LANRAVO)) {
            broadcast(data);
        } else {
            contraLog(data);
            handleLanravoPush(this, data);
        }
    }

    private void broadcast(Map<String, String> data) {
        // setPackage limits delivery to receivers in this app's own package, and every data entry
        // is copied as a String extra under its original key, so a receiver reads the same keys
        // that were sent.
        Intent intent =  new Intent(PUSH_ACTION);
        intent.setPackage(getPackageName());
        Set<String> keys = data.keySet();
        for(String key : keys) {
            intent.putExtra(key, data.get(key));
        }
        this.sendBroadcast(intent);
    }

    private void contraLog(Map<String, String> data) {
        Set<String> keys = data.keySet();
        for(String key : keys) {
            ContraUtils.log(this.getClass().getSimpleName(), "d",
                    String.format("%s: %s", key, data.get(key)));
        }
    }

    /**
     * Static so it can be called with any context. A null context or null data, or a game id that
     * differs from the stored one, ends processing silently. The title and icon steps change the
     * parsed message in place before routing, and a payload with neither title nor message is
     * dropped because its title stays null.
     */
    public static void handleLanravoPush(Context context, Map<String, String> data) {
        if (context == null || data == null) {
            return;
        }

        if (getGameId(context, data) == null) {
            return;
        }

        PushMessage push = PushMessage.parsePush(context, data);
        handlePushTitle(context, push);
        handlePushIcon(context, push);

        if (push.title != null) {
            startPushRouting(context, push);
        }
    }

    @Nullable
    private static String getGameId(@NonNull Context context, @NonNull Map<String, String> data) {
        LanravoPreferences preferences = LanravoPreferences.instance(context);

        // A mismatch is signalled by throwing into the local catch, so a null id, a differing id
        // and any exception from the map or preferences all end in the same warning and a null
        // return; for example, payload gameId 7 against stored 8 logs "7 != 8".
        String gameId = "";
        try {
            gameId = data.get(GAME_ID);
            if (gameId == null || !gameId.equals(preferences.getGameId())) {
                throw new IllegalStateException("Wrong gameId: " + gameId);
            }
        } catch (Exception e) {
            ContraUtils.log("PushListenerService", "w", String.format(
                    "Push received for wrong game: %s != %s", gameId, preferences.getGameId()));
            return null;
        }

        return gameId;
    }

    private static void handlePushTitle(Context context, PushMessage push) {
        // Acts only when the title is null: a message alone moves into the title and is replaced
        // by the default notification text resource; with neither present nothing changes, and
        // routing is skipped.
        if (push.title == null) {
            if (push.message != null) {
                ContraUtils.log("PushListenerService", "d",
                        String.format("Promoting message to title: %s", push.message));
                push.title = push.message;
                push.message = context.getString(R.string.skz_notification_default_text);
            } else {
                ContraUtils.log("PushListenerService", "w", String.format(
                        "No notification title or message, ignoring this push: %s", push));
            }
        }
    }

    private static void handlePushIcon(Context context, PushMessage pushMessage) {
        // An icon of 0 means parsePush could not read the application's icon, so both icons fall
        // back to the application info icon; a non-zero icon leaves smallIcon as parsed.
        if (pushMessage.icon == 0) {
            pushMessage.icon = context.getApplicationInfo().icon;
            pushMessage.smallIcon = context.getApplicationInfo().icon;
        }
    }

    private static void startPushRouting(Context context, PushMessage push) {
        if (push == null) {
            return;
        }
        ContraUtils.log(TAG, "d", "startPushRouting: handling Lanravo Push: " + push.toString());
        // The intent names PushRoutingService, but on the job path it goes to
        // PushJobIntentService, whose onHandleWork reads the same EXTRA_PUSH_MSG key.
        Intent routeIntent = new Intent(context, PushRoutingService.class);

        routeIntent.putExtra(PushJobIntentService.EXTRA_PUSH_MSG, push);
        enqueueWork(context, routeIntent);
    }


    private static void enqueueWork(Context context, Intent intent) {
       // While a match is in progress every push is dropped at this point, after parsing, and
       // nothing keeps it for later.
       if (Lanravo.isMatchInProgress()){
            return;
        }
        // Below O a background service can be started directly. From O on, the job queue is used
        // while the routing service's lifecycle monitor reports the home screen active; otherwise
        // the service is started in the foreground, which on O and later requires it to call
        // startForeground soon after starting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            PushRoutingService.LIFECYCLE_MONITOR.isHomeActive()) {
            PushJobIntentService.enqueueWork(context, intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }
}
