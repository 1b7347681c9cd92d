/*
 * Owns downfile.db and its filedown table, handed out as one process-wide helper by getInstance.
 * openDatabase and closeDatabase reference-count a single writable connection: the first open
 * fetches it and the close that brings the count to zero closes it, so callers pair each open with
 * one close. Upgrading from any older version drops the table and loses the stored tasks.
 */
package com.evletix.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evletix.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class FileOpenHelper extends SQLiteOpenHelper {
	private static final String dbName = "downfile.db";
	private static final int dbVersion = 4;
	private String tag = "FileOpenHelper";
	
	private SQLiteDatabase database;
	/**
	 * Number of callers currently between openDatabase and closeDatabase; both methods are also
	 * synchronized, so the count and the database field change together.
	 */
	private AtomicInteger openCount = new AtomicInteger();
	public synchronized SQLiteDatabase openDatabase(){
		if(openCount.incrementAndGet() == 1){
			// Uses the static instance rather than this; they are the same object when the helper
			// was built through getInstance.
			database = instance.getWritableDatabase();
		}
		return database;
	}
	
	public synchronized void closeDatabase(){
		// Closing at zero lets the next first open get a new connection from getWritableDatabase.
		if(openCount.decrementAndGet() == 0){
			database.close();
		}
	}
	
	private FileOpenHelper(Context context){
		super(context, dbName, null, dbVersion);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
	        // Enable WAL logging on API 11 and up.
			getWritableDatabase().enableWriteAheadLogging();
	      }
		Logger.logDebug(tag + ":FileOpenHelper");
	}
	private static FileOpenHelper instance;
	/**
	 * The first Context passed is kept, and later ones are ignored.
	 */
	public static FileOpenHelper getInstance(Context context){
		if(instance == null){
			instance = new FileOpenHelper(context);
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS filedown (id integer primary key autoincrement,softid text not null,sessionid text,downstatus text,"
				+ "packagename text,path text,softname text,url text,source text,iconurl text,"
				+ "progress INTEGER,display text,filesize DOUBLE,alreadydownsize DOUBLE,"
				+ "markettype text,issigndif text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS filedown");
		onCreate(db);
	}
}
