/*
 * Tests call launch first, then finishTasks to let the download and its callbacks finish;
 * fireAlarm delivers the daily alarm and, when that starts the notification service, runs it and
 * waits for its work too.
 */
package edu.entertaiment.masokaraokeoffline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import edu.entertaiment.masokaraokeoffline.notifications.NotificationIntentService;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ContentServer;

/**
 * Does Android's part for the launcher and the tests: starts the stand-in server, launches Play
 * from its launcher intent, waits for the AsyncTasks, fires the alarm and runs the service it starts.
 */
class Host {
	static Play launch(boolean grantStorage) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server listens on the port of the song data URL, so the app's requests reach it;
		// start returns at once when it already runs.
		ContentServer.start(new URL(app.getString(R.string.song_data_url)).getPort());
		if (grantStorage) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher comes from the manifest, so the cast below fails if it is not Play; setup
		// takes the activity through create, start and resume.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (Play) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so the latch counts down only
		// after every task queued before it; the 30 second timeout returns without failing.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		// Runs what the tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void fireAlarm() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services without running them, so the service is built and
		// its intent handled here; null means the receiver started none.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
			finishTasks();
		}
	}
}
