/*
 * Builds a notification that opens an activity when tapped, and posts it through the system
 * NotificationManager.
 */
package me.garsavio.healthtool.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import me.garsavio.healthtool.R;

public class UIUtils {

	/**
	 * Posts a notification under the id, with the app's icon; a tap starts the intent's activity
	 * and clears the notification.
	 */
	public static void displayNotification(Context context, int id, Intent intent, String title, String content) {
		// The notification id is also the PendingIntent request code, so each id gets its own
		// pending intent. FLAG_UPDATE_CURRENT makes a later call with the same id replace the
		// extras of the earlier one.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under the same id replaces the shown notification rather than adding a
		// second one.
		nm.notify(id, notification);
	}
}
