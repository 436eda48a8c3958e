/*
 * Builds both response bodies once in start, keeps them in memory and serves them until stop; a
 * second start while running is ignored, and a start after stop builds them again.
 */
package stubs;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's content server, which can't be had here: an HTTP server on this
 * machine's loopback. /songs.zip is a zip of one SQLite song database (Music and COMPOSER tables)
 * built from the readable rows of stubs/songs.tsv, its names, lyrics, paths and composers
 * encrypted with the song data key and IV that HistoryDatabase decrypts them with;
 * /notifications.txt is the feed in stubs/notifications.tsv. Any other path answers 404. It
 * writes the database with Android's SQLite, so it runs under Robolectric.
 */
public class ContentServer {
	static final String DATABASE_NAME = "songs.db";
	private static HttpServer server;

	public static synchronized void start(int port) throws Exception {
		if (server != null) {
			return;
		}
		Map<String, byte[]> files = new HashMap<>();
		files.put("/songs.zip", zip(DATABASE_NAME, songDatabase()));
		files.put("/notifications.txt", Files.readAllBytes(Paths.get("stubs", "notifications.tsv")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static byte[] songDatabase() throws Exception {
		File file = File.createTempFile("songs", ".db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE COMPOSER (COMPOSERID INTEGER PRIMARY KEY, COMPOSERNAME TEXT)");
		db.execSQL("CREATE TABLE Music (SONGID TEXT PRIMARY KEY, SONGNAME TEXT, USONGNAME TEXT, LYRIC TEXT,"
				+ " FILEPATH TEXT, FILERINGTONE TEXT, TYPELIST TEXT, COMPOSERID INTEGER)");
		Map<String, Long> composers = new HashMap<>();
		List<String> lines = Files.readAllLines(Paths.get("stubs", "songs.tsv"));
		for (String line : lines.subList(1, lines.size())) {
			// SONGID, SONGNAME, USONGNAME, LYRIC, FILEPATH, FILERINGTONE, TYPELIST, COMPOSERNAME
			String[] song = line.split("\t");
			if (!composers.containsKey(song[7])) {
				ContentValues composer = new ContentValues();
				composer.put("COMPOSERNAME", encrypt(song[7]));
				composers.put(song[7], db.insert("COMPOSER", null, composer));
			}
			ContentValues music = new ContentValues();
			music.put("SONGID", song[0]);
			music.put("SONGNAME", encrypt(song[1]));
			music.put("USONGNAME", song[2]);
			music.put("LYRIC", encrypt(song[3]));
			music.put("FILEPATH", encrypt(song[4]));
			music.put("FILERINGTONE", song[5]);
			music.put("TYPELIST", song[6]);
			music.put("COMPOSERID", composers.get(song[7]));
			db.insert("Music", null, music);
		}
		db.close();
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}

	static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] key = Arrays.copyOf("<SONG_DATA_KEY>".getBytes(StandardCharsets.UTF_8), 16);
		byte[] iv = Arrays.copyOf("<SONG_DATA_IV>".getBytes(StandardCharsets.UTF_8), 16);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	static byte[] zip(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
		}
		return bytes.toByteArray();
	}
}
