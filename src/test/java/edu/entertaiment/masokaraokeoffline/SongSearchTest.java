/*
 * Before each test the app is launched and the song download finished, so every test queries the
 * database built from the local server's song data; the history tests also write to it.
 */
package edu.entertaiment.masokaraokeoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.HistoryDatabase;

@RunWith(RobolectricTestRunner.class)
public class SongSearchTest {
	HistoryDatabase database;

	@Before
	public void downloadSongs() throws Exception {
		Play play = Host.launch(true);
		Host.finishTasks();
		database = play.database;
	}

	@Test
	public void searchMatchesInitialsOrPrefixWithinTheType() {
		// "ab" matches both "Ai Biết" and "Anh Bạn" by their initials, with 1002 first; rows come
		// back readable though the stored names are encrypted.
		List<String[]> songs = database.searchSongsByType("ab", "vn");
		assertArrayEquals(new String[] { "1002", "Ai Biết", "Ai biết chiều nay mưa rơi", "karaoke/1002.mp4",
				"ring/1002.mp3", "KARAOKE_VN", "Lê Thu Hà" }, songs.get(0));
		assertEquals("1001", songs.get(1)[0]);
		assertEquals(2, songs.size());
		assertEquals("2001", ids(database.searchSongsByType("ab", "en")));
		// A type with no songs gives an empty list.
		assertTrue(database.searchSongsByType("ab", "cn").isEmpty());
	}

	@Test
	public void findSongByIdOrName() {
		assertEquals("Biển Xanh", ((String[]) database.findSong("1003").get(0))[1]);
		// The Java literal is a backslash followed by a quote, so the lyric keeps those characters
		// as stored.
		assertEquals("Biển xanh \\\"sóng vỗ\\\"", ((String[]) database.findSong("1003").get(0))[2]);
		// A lower-case name without diacritics still finds 1001.
		assertEquals("1001", ids(database.findSong("anh ban")));
	}

	@Test
	public void historyIsStoredEncryptedAndReadBackByKey() {
		assertEquals(1, database.insertHistory("1001", "Anh Bạn", 100, "song", "Anh bạn ơi"));
		// A second insert with the same key returns -1 and leaves the first row, as the next line
		// checks.
		assertEquals(-1, database.insertHistory("1001", "Anh Bạn", 200, "song", "again"));
		assertArrayEquals(new String[] { "1001", "Anh Bạn", "Anh bạn ơi", "song" }, (String[]) database.getHistoryByKey("1001").get(0));
		Cursor cursor = database.getReadableDatabase().rawQuery("SELECT content FROM History WHERE key = ?", new String[] { "1001" });
		cursor.moveToFirst();
		// The stored content holds no plain text of the name.
		assertFalse(cursor.getString(0).contains("Anh"));
		cursor.close();
	}

	@Test
	public void historyByTypeIsNewestFirst() {
		database.insertHistory("1001", "Anh Bạn", 100, "song", "a");
		database.insertHistory("1002", "Ai Biết", 300, "song", "b");
		database.insertHistory("top", "Top", 200, "search", "c");
		// Sorted by the time value, 300 before 100; the search row is left out.
		assertEquals("1002,1001", ids(database.getHistoryByType("song")));
	}

	static String ids(List<String[]> rows) {
		List<String> ids = new ArrayList<>();
		for (String[] row : rows) {
			ids.add(row[0]);
		}
		// An empty list gives an empty string.
		return String.join(",", ids);
	}
}
