/*
 * Each test launches the app with storage granted and waits for the song download, then drives the
 * daily alarm against the local feed and checks what NotificationManager received.
 */
package edu.entertaiment.masokaraokeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import edu.entertaiment.masokaraokeoffline.broadcast_receivers.NotificationEventReceiver;
import edu.entertaiment.masokaraokeoffline.notifications.NotificationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.ContentServer;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	Play play;
	ShadowNotificationManager notifications;

	@Before
	public void launch() throws Exception {
		// lastUniqueId is static and outlives earlier tests in this JVM; resetting it makes the
		// first alarm post the feed's first line.
		NotificationIntentService.lastUniqueId = "";
		play = Host.launch(true);
		Host.finishTasks();
		notifications = shadowOf((NotificationManager) play.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void eachDailyAlarmPostsTheNextFeedLine() throws Exception {
		AlarmManager alarms = (AlarmManager) play.getSystemService(Context.ALARM_SERVICE);
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		Host.fireAlarm();
		// Every post uses id 1, so a later notification replaces the earlier one.
		Notification first = notifications.getNotification(1);
		assertEquals("Bài hát mới: Anh Bạn", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Hát ngay bài Anh Bạn cùng bạn bè.", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(Play.class.getName(), tap.getComponent().getClassName());
		assertEquals("song=1001", tap.getStringExtra("Options"));
		assertEquals(NotificationEventReceiver.class.getName(), shadowOf(first.deleteIntent).getSavedIntent().getComponent().getClassName());
		// Posting also saved the shown line's id under LastUniqueID.
		assertEquals("n1", AppUtils.getPreference("LastUniqueID", play, ""));

		Host.fireAlarm();
		Notification second = notifications.getNotification(1);
		assertEquals("Top karaoke tuần này", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A line without the optional expanded text leaves EXTRA_BIG_TEXT unset.
		assertNull(second.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

		// n2 is the last feed line, so loadNotificationData returns null and nothing new is
		// posted: the notification and the saved id stay as they were.
		Host.fireAlarm();
		assertEquals(second, notifications.getNotification(1));
		assertEquals("n2", AppUtils.getPreference("LastUniqueID", play, ""));
	}

	@Test
	public void unreachableFeedPostsNothing() throws Exception {
		// With the server stopped the feed request fails, and the alarm must post nothing.
		ContentServer.stop();
		Host.fireAlarm();
		assertEquals(0, notifications.size());
	}
}
