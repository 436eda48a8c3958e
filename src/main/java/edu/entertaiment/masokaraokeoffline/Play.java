/*
 * Launch activity: stores itself and its app-specific external files folder in static fields,
 * schedules the daily notification alarm, then starts fetching the song archive; once the download
 * reports back, it opens the song database unpacked beside it.
 */
package edu.entertaiment.masokaraokeoffline;

import android.app.Activity;
import android.os.Bundle;

import edu.entertaiment.masokaraokeoffline.broadcast_receivers.NotificationEventReceiver;

import unnamed.DownloadCallback;
import unnamed.DownloadTask;
import unnamed.HistoryDatabase;

public class Play extends Activity implements DownloadCallback {
	public static Play instance;
	public static String storagePath;
	static final String ARCHIVE_NAME = "songs.zip";
	static final String DATABASE_NAME = "songs.db";
	HistoryDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		storagePath = getExternalFilesDir(null).getAbsolutePath();
		NotificationEventReceiver.setupAlarm(this);
		String url = getString(R.string.song_data_url);
		new DownloadTask(this, url, this).startDownload(url, ARCHIVE_NAME, DATABASE_NAME);
	}

	@Override
	public void onDownloadFinished(String result) {
		// A null result means the download succeeded; an error message leaves database null.
		if (result == null) {
			database = new HistoryDatabase(this, storagePath + "/" + DATABASE_NAME, null, 1);
		}
	}
}
