/*
 * Stores per-thread download offsets in the filedownlog table, one row per softid and thread id
 * holding that thread's downloaded length. updateLog only changes rows that insertLog already
 * created, so insertLog must run first for a softid; getThreadProgress reads the rows back and
 * deleteLog drops them. Unlike FileDao, it gets connections from getReadableDatabase and
 * getWritableDatabase and does not close them.
 */
package com.evletix.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class FileLogDao {
	private static String dbName = "FileLogDB";
	private FileLogOpenHelper dbHelper = null;
	private static FileLogDao instance;

	/**
	 * Builds its own FileLogOpenHelper, so every separately constructed FileLogDao has its own
	 * helper; getInstance shares one.
	 */
	public FileLogDao(Context context) {
		dbHelper = new FileLogOpenHelper(context);
	}

	public static synchronized FileLogDao getInstance(Context context) {
		if (instance == null) {
			instance = new FileLogDao(context);
		}
		return instance;
	}

	/**
	 * Returns an empty map, never null, when the softid has no rows; if a thread id repeats, the
	 * last row read wins.
	 */
	public synchronized Map<Integer, Integer> getThreadProgress(String softId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select threadid, downlength from filedownlog where softid=?",
				new String[] { softId });
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data.put(cursor.getInt(0), cursor.getInt(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}

	public synchronized void insertLog(String softId,
			Map<Integer, Integer> threadData) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// All inserts share one transaction, so a failure partway keeps none of this map's
			// rows; the table has no key, so calling this twice for a softid duplicates its rows.
			for (Map.Entry<Integer, Integer> entry : threadData.entrySet()) {
				db.execSQL(
						"insert into filedownlog(softid, threadid, downlength) values(?,?,?)",
						new Object[] { softId, entry.getKey(), entry.getValue() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void updateLog(String softId,
			Map<Integer, Integer> threadData) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Thread ids with no existing row for this softid are not updated and no row is added
			// for them.
			for (Map.Entry<Integer, Integer> entry : threadData.entrySet()) {
				db.execSQL(
						"update filedownlog set downlength=? where softid=? and threadid=?",
						new Object[] { entry.getValue(), softId, entry.getKey() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void deleteLog(String softId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from filedownlog where softid=?",
				new Object[] { softId });
	}

}
