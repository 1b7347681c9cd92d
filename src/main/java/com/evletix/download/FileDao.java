/*
 * Persists download tasks as rows of the filedown table through the shared FileOpenHelper, looking
 * rows up by the softid text column. Writers take a DownloadTask2, or a softid plus a few fields,
 * and bind them as SQL parameters. Readers turn rows back into DownloadTask2 objects with
 * fromCursor, or return single columns, maps or counts. Each column is paired with the same
 * DownloadTask2 property on insert, update and read. The writers and getAll bracket their work
 * with the helper's openDatabase and closeDatabase, so the shared connection stays open while
 * calls overlap.
 */
package com.evletix.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evletix.manager.DownloadTask2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDao {

	private static String dbName = "FileDB";
	/**
	 * Shared FileOpenHelper singleton; its open counter keeps one connection alive across the
	 * calls below.
	 */
	private FileOpenHelper dbHelper = null;
	Context context;
	private static FileDao instance;
	/**
	 * Public, so a second FileDao can exist beside the singleton; both share the helper and its
	 * counter, but not the monitor that the synchronized methods lock.
	 */
	public FileDao(Context context) {
		dbHelper = FileOpenHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * The Context from the first call is kept, and later Contexts are ignored.
	 */
	public static synchronized FileDao getInstance(Context context) {
		if (instance == null) {
			instance = new FileDao(context);
		}
		return instance;
	}

	/**
	 * Reads every row in whatever order SQLite returns, since there is no order by, and returns an
	 * empty list, never null, when the table is empty.
	 */
	public synchronized List<DownloadTask2> getAll() {
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db.rawQuery(
				"select id,softid,sessionid,downstatus,"
						+ "packagename,path,softname,url,source,iconurl,progress,filesize,alreadydownsize,"
						+ "issigndif,display,markettype from filedown", null);
		List<DownloadTask2> list = new ArrayList<DownloadTask2>();
		// moveToFirst is false for an empty result, which skips the do-while so no row is read
		// from a cursor that has none.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				DownloadTask2 downloadTask = fromCursor(cursor);
				list.add(downloadTask);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// Balances openDatabase; the helper closes the connection only when this brings its
		// counter back to zero.
		dbHelper.closeDatabase();
		return list;
	}

	/**
	 * Overwrites the row whose softid equals downloadTask.getId(); a null task does nothing and an
	 * unknown softid adds no row. issigndif is not written, so the value from insertFile stays.
	 */
	public synchronized void updateFile(DownloadTask2 downloadTask) {
		if (downloadTask != null) {
			SQLiteDatabase db = dbHelper.openDatabase();
			db.beginTransaction();
			try {
				// With a null package name the second statement leaves the stored packagename as
				// it is instead of overwriting it with null.
				if (downloadTask.getPackageName() != null) {
					// Parameters bind in placeholder order: sessionid from getTempPath, path from
					// getIconUrl, iconurl from getVersionName, progress from getErrorCode,
					// filesize from getProgress, alreadydownsize from getFileSize, markettype from
					// getSummary, display from getExtraInfo; fromCursor reads each back into the
					// matching setter.
					db.execSQL(
							"update filedown set sessionid=?, downstatus=?,"
									+ "packagename=?,path=?,softname=?,url=?,source=?,iconurl=?,progress=?,"
									+ "filesize=?,alreadydownsize=?,markettype=?,display=? "
									+ "where softid=?",
							new Object[] { downloadTask.getTempPath(),
									downloadTask.getStatus(),
									downloadTask.getPackageName(),
									downloadTask.getIconUrl(),
									downloadTask.getTitle(),
									downloadTask.getDownloadUrl(),
									downloadTask.getSourceTag(),
									downloadTask.getVersionName(),
									downloadTask.getErrorCode(),
									downloadTask.getProgress(),
									downloadTask.getFileSize(),
									downloadTask.getSummary(),
									downloadTask.getExtraInfo(),
									downloadTask.getId(), });
				} else {
					db.execSQL(
							"update filedown set sessionid=?, downstatus=?,"
									+ "path=?,softname=?,url=?,source=?,iconurl=?,progress=?,"
									+ "filesize=?,alreadydownsize=?,markettype=?,display=? "
									+ "where softid=?",
							new Object[] { downloadTask.getTempPath(),
									downloadTask.getStatus(),
									downloadTask.getIconUrl(),
									downloadTask.getTitle(),
									downloadTask.getDownloadUrl(),
									downloadTask.getSourceTag(),
									downloadTask.getVersionName(),
									downloadTask.getErrorCode(),
									downloadTask.getProgress(),
									downloadTask.getFileSize(),
									downloadTask.getSummary(),
									downloadTask.getExtraInfo(),
									downloadTask.getId(), });
				}
				// Without this flag endTransaction rolls the update back; if execSQL throws, the
				// flag is never set and the finally block discards the change.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dbHelper.closeDatabase();
		}
	}

	/**
	 * Touches only downstatus, progress and alreadydownsize; the progress column is the one
	 * fromCursor loads into setErrorCode, and alreadydownsize goes into setFileSize.
	 */
	public synchronized void updateProgress(String softId, String status,
			int progress, double alreadyDownSize) {
		SQLiteDatabase db = dbHelper.openDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"update filedown set downstatus=?,progress=?,alreadydownsize=? "
							+ "where softid=?", new Object[] { status,
							progress, alreadyDownSize, softId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		dbHelper.closeDatabase();
	}

	public synchronized void updateStatus(String softId, String status) {
		SQLiteDatabase db = dbHelper.openDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update filedown set downstatus=? where softid=?",
					new Object[] { status, softId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		dbHelper.closeDatabase();
	}

	public synchronized void updateStatusAndPath(String softId, String status,
			String path) {
		SQLiteDatabase db = dbHelper.openDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update filedown set downstatus=? ,path=? where softid=?",
					new Object[] { status, path, softId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		dbHelper.closeDatabase();
	}

	/**
	 * Same as updateProgress but also overwrites packagename, even when packageName is null.
	 */
	public synchronized void updatePackageProgress(String softId, String status,
			String packageName, int progress, double alreadyDownSize) {
		SQLiteDatabase db = dbHelper.openDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"update filedown set downstatus=?,packagename=?,progress=?,alreadydownsize=? "
							+ "where softid=?", new Object[] { status,
							packageName, progress, alreadyDownSize, softId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		dbHelper.closeDatabase();
	}

	/**
	 * Adds a row without checking for an existing softid; the only key is the autoincrement id, so
	 * inserting the same task twice gives two rows. filesize and alreadydownsize are left unset.
	 */
	public synchronized void insertFile(DownloadTask2 downloadTask) {
		if (downloadTask != null) {
			SQLiteDatabase db = dbHelper.openDatabase();
			// Stored as the text "1" when isReady() is true and "0" otherwise; fromCursor maps
			// only "1" back to true.
			String isSignDiff = "0";
			if (downloadTask.isReady()) {
				isSignDiff = "1";
			}
			db.execSQL(
					"insert into filedown(softid, sessionid, downstatus,"
							+ "packagename,path,softname,url,source,iconurl,progress,"
							+ "issigndif,display,markettype) "
							+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { downloadTask.getId(),
							downloadTask.getTempPath(),
							downloadTask.getStatus(),
							downloadTask.getPackageName(),
							downloadTask.getIconUrl(),
							downloadTask.getTitle(),
							downloadTask.getDownloadUrl(),
							downloadTask.getSourceTag(),
							downloadTask.getVersionName(),
							downloadTask.getErrorCode(), isSignDiff,
							downloadTask.getExtraInfo(),
							downloadTask.getSummary() });

			dbHelper.closeDatabase();
		}
	}

	/**
	 * Returns null, not an empty array, when no row has this status.
	 */
	public synchronized String[] getSoftIdsByStatus(String status) {
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db.rawQuery(
				"select softid from filedown where downstatus=?",
				new String[] { status });
		String[] softIds = null;
		if (cursor != null && cursor.moveToFirst()) {
			// Sized from getCount before the loop, so i runs from 0 to count-1 as the cursor steps
			// through the rows.
			softIds = new String[cursor.getCount()];
			int i = 0;
			do {
				softIds[i] = cursor.getString(0);
				i++;
			} while (cursor.moveToNext());
			cursor.close();
		}
		return softIds;
	}

    /**
     * 获取Map<softId,downStatus>
     */
	public synchronized Map<String, String> getSoftIdStatusMap() {
		// Returns null for an empty table; if a softid appears twice, the row read last wins in
		// the map.
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db.rawQuery(
				"select softid,downstatus from filedown", null);
		Map<String, String> map = new HashMap<String, String>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				map.put(cursor.getString(0), cursor.getString(1));
			} while (cursor.moveToNext());
			cursor.close();
		}else {
			map = null;
		}
		return map;
	}
	
	/**
	 * Removes every row with this softid, including any duplicates that insertFile created;
	 * nothing happens when none match.
	 */
	public synchronized void deleteFile(String softId) {
		SQLiteDatabase db = dbHelper.openDatabase();
		db.execSQL("delete from filedown where softid=?", new Object[] { softId });
		dbHelper.closeDatabase();
	}

	/**
	 * 统计该包名下状态为2、3、4的任务数
	 */
	public int countActiveByPackage(String packageName) {
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from filedown where packagename=? " +
								"and downstatus in(?,?,?,?)",
						new String[] { packageName, "2", "3", "4" });
		// Counts the matching rows by fetching them with select * and taking getCount; stays 0
		// when rawQuery gives no cursor.
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * 查看包名下状态为5的文件路径
	 */
	public String getPathByPackage(String packageName){
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db
				.rawQuery(
						"select path from filedown where packagename=? and downstatus=?",
						new String[] { packageName, "5" });
		String path = null;
		// With several status-5 rows for the package, only the first path returned is used; the
		// result is null when there are none.
		if (cursor != null && cursor.moveToFirst()) {
			path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}
	
	/**
	 * 获取文件的路径和下载链接
	 */
	public Map<String, String> getPathAndUrl(String softId){
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db
				.rawQuery(
						"select path,url from filedown where softid=?",
						new String[] { softId});
		// Keys are the literal strings "path" and "url"; the map is null when no row has this
		// softid, and only the first row is read if there are several.
		Map<String, String> map = new HashMap<String, String>();
		if (cursor != null && cursor.moveToFirst()) {
			map.put("path", cursor.getString(0));
			map.put("url", cursor.getString(1));
			cursor.close();
		}else{
			map = null;
		}
		return map;
	}
	
	/**
	 * 按包名获取文件的软件id和路径
	 */
	public Map<String, String> getSoftIdAndPathByPackage(String packageName){
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor cursor = db
				.rawQuery(
						"select softid,path from filedown where packagename=?",
						new String[] { packageName });
		// Same shape as getPathAndUrl, keyed "softid" and "path", taking the first row for the
		// package whatever its status.
		Map<String, String> map = new HashMap<String, String>();
		if (cursor != null && cursor.moveToFirst()) {
			map.put("softid", cursor.getString(0));
			map.put("path", cursor.getString(1));
			cursor.close();
		}else{
			map = null;
		}
		return map;
	}

	/**
	 * When no row matches, the empty DownloadTask2 from its no-argument constructor is returned
	 * instead of null.
	 */
	public DownloadTask2 getFile(String softId) {
		SQLiteDatabase db = dbHelper.openDatabase();
		DownloadTask2 downloadTask = new DownloadTask2();
		Cursor cursor = db.rawQuery(
				"select id,softid,sessionid,downstatus,"
						+ "packagename,path,softname,url,source,iconurl,progress,filesize,alreadydownsize,"
						+ "issigndif,display,markettype "
						+ "from filedown where softid=?",
				new String[] { softId });
		if (cursor != null && cursor.moveToFirst()) {
			downloadTask = fromCursor(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return downloadTask;
	}

	/**
	 * Finds each column by name with getColumnIndex, so the cursor must include every column named
	 * in the selects of getAll and getFile; the row's autoincrement id goes into setVersionCode.
	 */
	public static DownloadTask2 fromCursor(Cursor cursor) {
		DownloadTask2 downloadTask = new DownloadTask2();
		downloadTask.setVersionCode(cursor.getInt(cursor.getColumnIndex("id")));
		downloadTask.setId(cursor.getString(cursor.getColumnIndex("softid")));
		downloadTask.setTempPath(cursor.getString(cursor
				.getColumnIndex("sessionid")));
		downloadTask.setStatus(cursor.getString(cursor
				.getColumnIndex("downstatus")));
		downloadTask.setPackageName(cursor.getString(cursor
				.getColumnIndex("packagename")));
		downloadTask.setIconUrl(cursor.getString(cursor
				.getColumnIndex("path")));
		downloadTask.setTitle(cursor.getString(cursor
				.getColumnIndex("softname")));
		downloadTask.setDownloadUrl(cursor.getString(cursor
				.getColumnIndex("url")));
		downloadTask.setSourceTag(cursor.getString(cursor
				.getColumnIndex("source")));
		downloadTask.setVersionName(cursor.getString(cursor
				.getColumnIndex("iconurl")));
		downloadTask.setErrorCode(cursor.getInt(cursor
				.getColumnIndex("progress")));
		downloadTask.setProgress(cursor.getDouble(cursor
				.getColumnIndex("filesize")));
		downloadTask.setFileSize(cursor.getDouble(cursor
				.getColumnIndex("alreadydownsize")));
		downloadTask.setExtraInfo(cursor.getString(cursor
				.getColumnIndex("display")));
		downloadTask.setSummary(cursor.getString(cursor
				.getColumnIndex("markettype")));

		String isSignDif = cursor.getString(cursor
				.getColumnIndex("issigndif"));
		// null or any text other than "1", such as the "0" that insertFile writes, gives false.
		if (isSignDif != null && "1".equals(isSignDif)) {
			downloadTask.setReady(true);
		} else {
			downloadTask.setReady(false);
		}
		return downloadTask;
	}

}
