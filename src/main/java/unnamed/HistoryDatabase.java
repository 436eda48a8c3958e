/*
 * Opens a SQLite database holding a History table of keyed entries with encrypted content, and
 * reads songs from the Music and COMPOSER tables joined on COMPOSERID. Song lookups decrypt name,
 * lyric, file path and composer with CryptoUtils, backslash-escape double quotes and return each
 * row as a String[]. History writes encrypt the content and the history readers decrypt it. Every
 * query method catches exceptions, prints them and returns the rows collected so far, so callers
 * get a possibly empty list instead of an error.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryDatabase extends SQLiteOpenHelper{

	public HistoryDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// key is the primary key, so insertHistory fails for a second entry with a key that is
		// already stored.
		db.execSQL("CREATE TABLE History (key VARCHAR(32) PRIMARY KEY,"
				+ "title TEXT,"
				+ "time BigInt,"
				+ "type NVARCHAR(20),"
				+ "content TEXT"
				+ ")");
		// Serves the type filter used by getHistoryByType.
		db.execSQL("CREATE INDEX IF NOT EXISTS type_idx ON History (type);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored history, because the table is dropped and rebuilt
		// empty.
		db.execSQL("DROP TABLE IF EXISTS History");
		onCreate(db);
	}
		
	/**
	 * Matches songs of one type whose USONGNAME starts with the whole keyword or fits an initials
	 * pattern built from its first word, and returns at most 20 ordered by USONGNAME.
	 */
	public ArrayList searchSongsByType(String keyword,String type) {
		ArrayList resultList = new ArrayList();
		try {
			SQLiteDatabase db = getReadableDatabase();

			String[] columns = new String[] { "SONGID", "SONGNAME",
					"FILERINGTONE", "FILEPATH", "LYRIC", "TYPELIST", "COMPOSERNAME" };
            String[] wordArray = keyword.split(" ");
			String selection = "(USONGNAME like ? or USONGNAME like ?) and TYPELIST = ? and Music.COMPOSERID = COMPOSER.COMPOSERID";
			String fuzzy = "";
			// Each non-space character of the first word becomes c% and these are joined by
			// spaces; keyword "abc def" gives the patterns "abc def%" and "a% b% c%".
			for(char c : wordArray[0].toCharArray()){
				if(!(c+"").trim().equals("")){
					if(fuzzy.equals(""))
						fuzzy+=c+"%";
					else
						fuzzy+=" "+c+"%";
				}
			}



			// type is upper-cased and prefixed, so "pop" matches TYPELIST "KARAOKE_POP".
			String[] selectionArgs = new String[] { keyword+"%",fuzzy, "KARAOKE_"+type.toUpperCase()};
			// The limit is appended to the orderBy string because this query overload takes no
			// separate limit argument.
			Cursor cursor = db.query("Music,COMPOSER", columns, selection, selectionArgs, null, null,"USONGNAME ASC limit 20");
			
			while (cursor.moveToNext()) {

				String songId = cursor.getString(cursor
						.getColumnIndexOrThrow("SONGID"));
				String songName = cursor.getString(cursor
						.getColumnIndexOrThrow("SONGNAME"));

				String lyric = cursor.getString(cursor
						.getColumnIndexOrThrow("LYRIC"));

				String filePath = cursor.getString(cursor
						.getColumnIndexOrThrow("FILEPATH"));

				String fileRingtone = cursor.getString(cursor
						.getColumnIndexOrThrow("FILERINGTONE"));

				String typeList = cursor.getString(cursor
						.getColumnIndexOrThrow("TYPELIST"));
                
                
                String composerName = cursor.getString(cursor
                        .getColumnIndexOrThrow("COMPOSERNAME"));
                

                
                // The array order is id, name, lyric, file path, ringtone, type list, composer,
                // which differs from the column order; ringtone and type list are returned as
                // stored.
                resultList.add(new String[] {
						songId,
						CryptoUtils.decryptWithKey( songName, "<SONG_DATA_KEY>", "<SONG_DATA_IV>" ).replace("\"", "\\\""),						
						CryptoUtils.decryptWithKey( lyric, "<SONG_DATA_KEY>", "<SONG_DATA_IV>" ).replace("\"", "\\\""),
						CryptoUtils.decryptWithKey( filePath, "<SONG_DATA_KEY>", "<SONG_DATA_IV>" ).replace("\"", "\\\""),
						fileRingtone,
						typeList,
                        CryptoUtils.decryptWithKey(composerName, "<SONG_DATA_KEY>", "<SONG_DATA_IV>").replace("\"", "\\\"")});
			}
            cursor.close();
			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Rows use the same seven-entry layout and decryption as searchSongsByType, but every exact
	 * match is returned, ordered by SONGNAME, with no limit.
	 */
	public ArrayList findSong(String idOrName) {
		ArrayList resultList = new ArrayList();
		try {		
			SQLiteDatabase db = getReadableDatabase();
	
			String[] columns = new String[] { "SONGID", "SONGNAME",
					"FILERINGTONE", "FILEPATH" , "LYRIC", "TYPELIST", "COMPOSERNAME"};

			// idOrName is matched against either SONGID or USONGNAME.
			String selection = "(SONGID = ? or USONGNAME = ?) and Music.COMPOSERID = COMPOSER.COMPOSERID";
			String[] selectionArgs = new String[] { idOrName,idOrName};
			Cursor cursor = db.query("Music,COMPOSER", columns, selection,
					selectionArgs, null, null,
					"SONGNAME ASC");
			while (cursor.moveToNext()) {

				String songId = cursor.getString(cursor
						.getColumnIndexOrThrow("SONGID"));
				String songName = cursor.getString(cursor
						.getColumnIndexOrThrow("SONGNAME"));

				String lyric = cursor.getString(cursor
						.getColumnIndexOrThrow("LYRIC"));

				String filePath = cursor.getString(cursor
						.getColumnIndexOrThrow("FILEPATH"));

				String fileRingtone = cursor.getString(cursor
						.getColumnIndexOrThrow("FILERINGTONE"));

				String typeList = cursor.getString(cursor
						.getColumnIndexOrThrow("TYPELIST"));
                
                
                String composerName = cursor.getString(cursor
                        .getColumnIndexOrThrow("COMPOSERNAME"));
                

                
                resultList.add(new String[] {
						songId,
						CryptoUtils.decryptWithKey( songName, "<SONG_DATA_KEY>", "<SONG_DATA_IV>" ).replace("\"", "\\\""),						
						CryptoUtils.decryptWithKey( lyric, "<SONG_DATA_KEY>", "<SONG_DATA_IV>" ).replace("\"", "\\\""),
						CryptoUtils.decryptWithKey( filePath, "<SONG_DATA_KEY>", "<SONG_DATA_IV>" ).replace("\"", "\\\""),
						fileRingtone,
						typeList,
                        CryptoUtils.decryptWithKey(composerName, "<SONG_DATA_KEY>", "<SONG_DATA_IV>").replace("\"", "\\\"")});
			}
            cursor.close();
			
			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Returns the new row id, -1 when SQLiteDatabase.insert fails (for example on a duplicate
	 * key), or 0 when an exception is thrown. Only content is encrypted; key, title and type are
	 * stored as given.
	 */
	public long insertHistory(String key,String title,long time,String type,String content){
		try{
			SQLiteDatabase db = this.getWritableDatabase();

            // Creating content values
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("title", title);
            values.put("time", time);
            values.put("type", type);
            values.put("content", CryptoUtils.encrypt(content));

            return db.insert("History", null, values);
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Because key is the primary key, at most one row matches. It comes back as key, title,
	 * decrypted content, type; unlike getHistoryByType, quotes in content are not escaped.
	 */
	public ArrayList getHistoryByKey(String historyKey){
		ArrayList resultList = new ArrayList();
		try {
			SQLiteDatabase db = getReadableDatabase();
	
			String[] columns = new String[] { "key", "title",
					"type", "content"};

			String selection = "key = ? ";
			String[] selectionArgs = new String[] { historyKey};
			Cursor cursor = db.query("History", columns, selection,
					selectionArgs, null, null,
					"time DESC");
			while (cursor.moveToNext()) {

				String key = cursor.getString(cursor
						.getColumnIndexOrThrow("key"));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow("title"));

				String type = cursor.getString(cursor
						.getColumnIndexOrThrow("type"));

				String content = cursor.getString(cursor
						.getColumnIndexOrThrow("content"));
				

                
                resultList.add(new String[] {
						key,
						title,						
						CryptoUtils.decrypt(content),
						type});
			}
            cursor.close();
			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
		
		
	}
	
	/**
	 * Returns up to the 1000 newest entries of one type, with double quotes in the decrypted
	 * content escaped by a backslash.
	 */
	public ArrayList getHistoryByType(String historyType){
		ArrayList resultList = new ArrayList();
		try {
			SQLiteDatabase db = getReadableDatabase();
	
			String[] columns = new String[] { "key", "title",
					"type", "content"};

			String selection = "type = ? ";
			String[] selectionArgs = new String[] { historyType};
			Cursor cursor = db.query("History", columns, selection,
					selectionArgs, null, null,
					"time DESC","1000");
			while (cursor.moveToNext()) {

				String key = cursor.getString(cursor
						.getColumnIndexOrThrow("key"));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow("title"));

				String type = cursor.getString(cursor
						.getColumnIndexOrThrow("type"));

				String content = cursor.getString(cursor
						.getColumnIndexOrThrow("content"));
				

                
                resultList.add(new String[] {
						key,
						title,						
						CryptoUtils.decrypt(content).replace("\"", "\\\""),
						type});
			}
            cursor.close();
			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
		
		
	}


}
