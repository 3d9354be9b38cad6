package eu.calroren.dianaphoto;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} holds a wake lock for this service while the
 * service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Every notification uses this one id, so a newer message replaces the one still shown instead
	 * of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; only regular messages
			 * produce a notification.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				sendNotification(extras);
				Log.i("", "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the broadcast receiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private NotificationManager mNotificationManager;

	// Put the message into a notification and post it.
	private void sendNotification(Bundle extras) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping the notification opens DianaActivity; request code and flags are both 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, DianaActivity.class), 0);
		String title = "Diana Photo";
		// Falls back to "Diana Photo" only when the key is absent; a present but null title stays
		// null.
		if (extras.containsKey("title")) {
			title = extras.getString("title");
		}
		String message = "";
		// "default" takes precedence over "message"; with neither key the body is an empty string.
		if (extras.containsKey("default")) {
			message = extras.getString("default");
		} else if (extras.containsKey("message")) {
			message = extras.getString("message");
		}
		// The sound comes from the raw resource in this package. The light blinks magenta one
		// second on, one second off. Auto-cancel removes the notification once tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_notif).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.pin))
				.setLights(Color.MAGENTA, 1000, 1000)
				.setAutoCancel(true)
				.setContentText(message);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
