/*
 * Creates or refreshes the channel named after the package on every call. It then builds and posts
 * a high-importance notification whose tap opens an activity through a PendingIntent.
 */
package notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.elvonia.core.CoreApplication;

/**
 * Posts a notification on the app's channel that opens the given intent (the launch intent when
 * null).
 */
public abstract class NotificationHelper {

	/**
	 * Type 2 notifications belong to the object objectId, so a later one for the same object
	 * replaces the earlier one; type 0 notifications each stand alone.
	 */
	public static void show(Context context, String title, String body, Intent intent, int type, String objectId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = context.getPackageName();
		manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
		if (intent == null)
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The same id is both the notification id and the PendingIntent request code. A type 2
		// notification without an objectId falls back to the millisecond clock, truncated to int.
		int id = (type == 2 && objectId != null) ? objectId.hashCode() : (int) System.currentTimeMillis();
		int icon = CoreApplication.getNotifIcon();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (body != null && body.length() > 0)
			builder.setContentText(body.replaceAll("\\<.*?>", ""));
		manager.notify(id, builder.build());
	}
}
