package com.lanravo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.lanravo.activity.home.HomeActivity;

/**
 * Receives incoming Lanravo push notifications as background work and displays them.
 */
public class PushJobIntentService extends JobIntentService {
	/**
	 * Intent extra key holding the parcelled PushMessage, shared by this service, the routing
	 * intent and the launch intent.
	 */
	public static final String EXTRA_PUSH_MSG = "pushMessage";

	private static final String CHANNEL_ID = "lanravoNotification";
	private static final String CHANNEL_NAME = "lanravo notifications";

	/**
	 * Id for {@link PendingIntent}. Will increase with each new Intent to ensure that they are not consolidated
	 * together. It starts from the clock, so a restarted process does not reuse the codes of
	 * notifications still shown.
	 */
	public static int UNIQUE_REQUEST_CODE = (int) (System.currentTimeMillis() & 0xfffffff);
	public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PushJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
		PushMessage pushMsg = intent.getParcelableExtra(EXTRA_PUSH_MSG);
		if (pushMsg == null) {
			return;
		}

		systemNotificationWithChannelId(pushMsg);
    }

	/**
	 * Builds the notification for the given push and shows it.
	 *
	 * @param push The {@link PushMessage} which contains information such as title, icon and message.
	 */
	private void systemNotificationWithChannelId(PushMessage push) {

		Intent notificationIntent = new Intent(this, HomeActivity.class);
		notificationIntent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);

		// Masking to the low 28 bits keeps the value positive when cast to int, and the +1 keeps
		// the notification id from being zero.
		int id = (int) (System.currentTimeMillis() & 0xfffffff) + 1;
		notificationIntent.putExtra(EXTRA_PUSH_MSG, push);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
									Intent.FLAG_ACTIVITY_NEW_TASK);

		// Each pending intent gets its own request code
		PendingIntent pendingIntent = PendingIntent.getActivity(this, UNIQUE_REQUEST_CODE,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Static and not synchronized, so concurrent callers could reuse a code.
		UNIQUE_REQUEST_CODE++;

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, CHANNEL_ID)
					  .setContentIntent(pendingIntent)
					  .setSmallIcon(push.smallIcon)
					  .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
								push.icon))
					  .setAutoCancel(true)
					  .setPriority(Notification.PRIORITY_HIGH)
					  .setDefaults(Notification.DEFAULT_SOUND);

		// Messages over 45 characters also use the expandable big-text style so the full text is not
		// cut off; the collapsed notification shows the plain title and text.
		if (push.message != null && push.message.length() > 45) {
			builder.setContentTitle(push.title).setContentText(push.message)
					.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(push.title)
								   .bigText(push.message));
		} else {
			builder.setContentTitle(push.title).setContentText(push.message);
		}

		Notification notification = builder.build();

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later the channel must exist before notify, or the notification is not
		// shown.
		initializeNotificationChannel(this);
		notificationManager.notify(id, notification);
	}

	/**
	 * Creates the SDK's notification channel and returns its id; the local reminder and the sync
	 * matchmaking notification post on it too.
	 */
	public static String initializeNotificationChannel(Context context) {
		// Below O there is no channel API.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
		}
		return CHANNEL_ID;
	}
}
