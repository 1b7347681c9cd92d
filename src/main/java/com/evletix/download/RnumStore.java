/*
 * Keeps a list of unique rnum strings in rnum.db under MarketApi.APP_ROOT_DIR on external storage,
 * which each call opens anew and closes. When the SD card is not mounted, openRnumDatabase returns
 * null, so getLastRnum returns null and saveRnum does nothing. Exceptions are caught and dropped,
 * so callers see only a null result.
 */
package com.evletix.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;

import java.io.File;

public class RnumStore {
	
	public static SQLiteDatabase openRnumDatabase(){
		SQLiteDatabase database = null;
		if(AppUtils.isSdCardMounted()){
			// 创建存储文件目录
			File rfile = new File(MarketApi.EXTERNAL_STORAGE_ROOT);
			if (!rfile.exists())
			{
				rfile.mkdirs();
			}
		
			// openOrCreateDatabase creates the file on first use and the if-not-exists statement
			// creates the table, so each call works even on a fresh card.
			database = SQLiteDatabase.openOrCreateDatabase(MarketApi.APP_ROOT_DIR + "rnum.db", null); 
			database.execSQL("CREATE TABLE IF NOT EXISTS [rnum] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
							+ "[rnum] NVARCHAR(100)  NOT NULL UNIQUE)");
		}
		return database;
	}
	public static String getLastRnum(){
		SQLiteDatabase database = null;
		String rnum = null;
		try {
			database = openRnumDatabase();
			if (null != database) {
				Cursor cursor = database.rawQuery(
						"select * from rnum", null);
				// Keeps overwriting rnum so the last row the query returns wins; with no order by,
				// SQLite chooses that order.
				while (cursor.moveToNext()) {
					rnum = cursor.getString(cursor
							.getColumnIndex("rnum"));
				}
				cursor.close();
				database.close();
			}
		} catch (Exception e) {
		}
		return rnum;
	}
	
	public static void saveRnum(String rnum){
		SQLiteDatabase database = null;
		try {
			database = openRnumDatabase();
			if (null != database) {
				// The unique constraint with insert or ignore makes saving an existing value a
				// no-op that leaves its row where it is.
				database.execSQL(
						"insert or ignore into rnum(rnum)values(?)",
						new Object[] { rnum });
				database.close();
			}
		} catch (Exception e) {
		}
	}
	
}
