/*
 * Service run by the daily alarm: it hands itself to a NotificationTask and offers
 * loadNotificationData, which picks the next feed line using the static lastUniqueId; onCreate
 * keeps the application context in a static field.
 */
package edu.entertaiment.masokaraokeoffline.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import edu.entertaiment.masokaraokeoffline.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import unnamed.NotificationTask;

public class NotificationIntentService extends IntentService {
	public static String lastUniqueId = "";
	public static Context appContext;

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new NotificationTask().execute(this);
	}

	/**
	 * The feed holds a notification a line, its fields tab-separated: text, unique id, Options and
	 * an optional expanded text. Returns the line after the one whose id is lastUniqueId, the first
	 * line when none matches, or null when the matching line is the last.
	 */
	public String[] loadNotificationData() throws IOException {
		URL url = new URL(getString(R.string.notification_url));
		// try-with-resources closes the stream on the early return too.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			String[] first = null;
			boolean matched = false;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				if (matched) {
					return fields;
				}
				if (first == null) {
					first = fields;
				}
				// Only the line just before counts, since matched is overwritten on every line.
				// With ids n1, n2: an empty id returns the n1 line, n1 returns the n2 line, n2
				// returns null; an empty feed also gives null. Every line needs a tab.
				matched = fields[1].equals(lastUniqueId);
			}
			return matched ? null : first;
		}
	}
}
