/*
 * Owns the downfilelog.db file and its filedownlog table, which FileLogDao uses. Any version
 * change drops the table and recreates it empty, so saved thread offsets are lost on upgrade. The
 * constructor opens the database at once to turn on write-ahead logging on API 11 and above, so
 * the file is created or upgraded during construction.
 */
package com.evletix.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evletix.util.Logger;

@SuppressLint("NewApi")
public class FileLogOpenHelper extends SQLiteOpenHelper {
	private static final String dbName = "downfilelog.db";
	private static final int dbVersion = 2;
	private String tag = "FilelogOpenHelper";
	
	public FileLogOpenHelper(Context context){
		super(context, dbName, null, dbVersion);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
	        // Enable WAL logging on API 11 and up.
			getWritableDatabase().enableWriteAheadLogging();
	      }
		Logger.logDebug(tag + ":FilelogOpenHelper");
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.logDebug(tag + ":onCreate");
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (softid text not null,threadid INTEGER, downlength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS filedownlog");
		onCreate(db);
	}
}
