/*
 * Static helpers: a runtime permission check and request on Play, string values kept in the
 * private AppPreferences SharedPreferences file, and extraction of a zip archive into the folder
 * that holds it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import edu.entertaiment.masokaraokeoffline.Play;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {
	static final String PREFERENCES = "AppPreferences";

	public static void requestPermission(Play activity, String permission) {
		if (!hasPermission(activity, permission)) {
			// Request code 1; the user's answer arrives later through the activity's permission
			// result callback, not as a return value here.
			activity.requestPermissions(new String[] { permission }, 1);
		}
	}

	public static boolean hasPermission(Play activity, String permission) {
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getPreference(String key, Context context, String defaultValue) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void savePreference(String key, String value, Context context) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following getPreference already sees the value.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/**
	 * Unpacks the archive into its own folder; false if it can't be read or written.
	 */
	public static boolean unzip(String zipPath) {
		File folder = new File(zipPath).getParentFile();
		byte[] buffer = new byte[4096];
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream output = new FileOutputStream(target)) {
					int count;
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one file.
					while ((count = zip.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
