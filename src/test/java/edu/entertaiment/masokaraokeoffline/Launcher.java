/*
 * Each step depends on the one before: Play.storagePath is set only once launch has created Play,
 * and fireAlarm finds the alarm that Play scheduled.
 */
package edu.entertaiment.masokaraokeoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric: `mvn -B test -Dtest=Launcher`. Prints what the screen showed
 * during the song data download, the files it left, and the notification of the first alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Host.launch(true);
		Host.finishTasks();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Every shown dialog is cast to AlertDialog; the download's ProgressDialog is one.
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The shadow keeps the toast's text in a private field, read here by reflection.
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (File file : new File(Play.storagePath).listFiles()) {
			System.out.println("file: " + file.getName() + " (" + file.length() + " bytes)");
		}
		Host.fireAlarm();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Only the short text is printed; the expanded text sits under EXTRA_BIG_TEXT.
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
