/*
 * Covers the song download that Play starts: success, denied storage, a server error, a truncated
 * archive and both answers to the cancel dialog. Tests that work the dialogs first block
 * AsyncTask's serial executor with holdDownloads, so the download stays queued until the latch is
 * released.
 */
package edu.entertaiment.masokaraokeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContentServer;
import unnamed.AppUtils;
import unnamed.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	@Test
	public void downloadsAndUnpacksTheSongDatabase() throws Exception {
		Play play = Host.launch(true);
		// launch doesn't wait for tasks, so the progress dialog is still the latest one.
		assertEquals("Downloading..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		Host.finishTasks();
		assertTrue(ShadowToast.showedToast("Unziping...!"));
		assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Play.storagePath, "songs.db").exists());
		// The archive is gone after unpacking, and the database's file name maps to "1" in the
		// preferences.
		assertFalse(new File(Play.storagePath, "songs.zip").exists());
		assertEquals("1", AppUtils.getPreference("songs.db", play, ""));
		assertNotNull(play.database);
	}

	@Test
	public void deniedStorageFetchesNothing() throws Exception {
		Play play = Host.launch(false);
		Host.finishTasks();
		assertEquals("Access Denied. Thanks you!", ShadowToast.getTextOfLatestToast());
		// Without the permission nothing is written to the storage folder.
		assertEquals(0, new File(Play.storagePath).list().length);
		assertNull(play.database);
	}

	@Test
	public void missingFileReportsTheServerError() throws Exception {
		Play play = Host.launch(true);
		Host.finishTasks();
		List<String> results = new ArrayList<>();
		// Only the path changes, to one the local server answers with 404; results::add serves as
		// the DownloadCallback.
		String url = play.getString(R.string.song_data_url).replace("songs.zip", "missing.zip");
		new DownloadTask(play, url, results::add).startDownload(url, "missing.zip", "missing.db");
		Host.finishTasks();
		assertEquals("Server returned HTTP 404 Not Found", results.get(0));
		// The error text follows the toast's prefix with no space between.
		assertEquals("Error! Please reopen the application again.Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBrokenArchiveIsFetchedAgainOnTheNextStart() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.song_data_url);
		int port = new URL(url).getPort();
		ContentServer.start(port);
		// Fetches the full archive once so the broken server can serve its first half.
		byte[] archive = new URL(url).openStream().readAllBytes();
		ContentServer.stop();
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		broken.createContext("/", exchange -> {
			// Content-Length matches the half that is sent, so the transfer itself ends cleanly
			// and only unpacking fails.
			exchange.sendResponseHeaders(200, archive.length / 2);
			exchange.getResponseBody().write(archive, 0, archive.length / 2);
			exchange.close();
		});
		broken.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Built directly, not through Host.launch, whose ContentServer.start would try to bind the
		// port the broken server holds.
		Play first = Robolectric.buildActivity(Play.class).setup().get();
		Host.finishTasks();
		// No error text is appended here, unlike in the 404 case.
		assertEquals("Error! Please reopen the application again.", ShadowToast.getTextOfLatestToast());
		assertNull(first.database);
		broken.stop(0);
		// The next start fetches again, so the broken archive was not kept as done.
		Play play = Host.launch(true);
		Host.finishTasks();
		assertEquals("1003", ((String[]) play.database.findSong("1003").get(0))[0]);
	}

	@Test
	public void cancellingAsksAndYesStopsTheDownload() throws Exception {
		// Blocks the executor before launch, so the download queues behind it while the dialogs
		// are handled.
		CountDownLatch hold = holdDownloads();
		Play play = Host.launch(true);
		AlertDialog confirm = cancelProgress();
		// Yes cancels; releasing the hold then lets the queued task run, and nothing may finish.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		hold.countDown();
		Host.finishTasks();
		assertFalse(ShadowToast.showedToast("Finished!"));
		assertFalse(new File(Play.storagePath, "songs.db").exists());
		assertNull(play.database);
	}

	@Test
	public void cancellingAndNoShowsTheProgressAgain() throws Exception {
		CountDownLatch hold = holdDownloads();
		Play play = Host.launch(true);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		AlertDialog confirm = cancelProgress();
		// Cancelling hides the progress dialog while the confirm dialog shows; No shows it again
		// and the download goes on.
		assertFalse(progress.isShowing());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isShowing());
		hold.countDown();
		Host.finishTasks();
		assertNotNull(play.database);
	}

	/** Keeps AsyncTask's serial executor busy until the latch is counted down. */
	static CountDownLatch holdDownloads() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	static AlertDialog cancelProgress() {
		// Cancels the latest dialog, the progress dialog, and idles the main looper so its cancel
		// handling can show the confirm dialog.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm!", shadowOf(confirm).getTitle());
		return confirm;
	}
}
