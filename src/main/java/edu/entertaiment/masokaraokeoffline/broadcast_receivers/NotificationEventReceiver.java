/*
 * Schedules a wake-up alarm that fires at once and then daily, and builds the broadcasts that it
 * and dismissed notifications send back to this receiver, which turns only the start action into a
 * service launch.
 */
package edu.entertaiment.masokaraokeoffline.broadcast_receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.entertaiment.masokaraokeoffline.notifications.NotificationIntentService;

/**
 * Starts NotificationIntentService on the daily alarm's start action. The delete action, sent
 * when a notification is dismissed, needs nothing done.
 */
public class NotificationEventReceiver extends BroadcastReceiver {
	static final String ACTION_START = "ACTION_START_NOTIFICATION_SERVICE";
	static final String ACTION_DELETE = "ACTION_DELETE_NOTIFICATION";

	public static void setupAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent equals the one from any earlier call, so a later call replaces
		// the existing alarm instead of adding a second.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, getIntent(context, ACTION_START));
	}

	public static PendingIntent getDeleteIntent(Context context) {
		return getIntent(context, ACTION_DELETE);
	}

	static PendingIntent getIntent(Context context, String action) {
		Intent intent = new Intent(context, NotificationEventReceiver.class);
		intent.setAction(action);
		// Both actions share request code 0, but intents with different actions are distinct
		// PendingIntents, so FLAG_UPDATE_CURRENT never merges the start and delete ones.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_START.equals(intent.getAction())) {
			context.startService(new Intent(context, NotificationIntentService.class));
		}
	}
}
