/*
 * Stores recordings in one SQLite table, one row each with presentation name, file path and
 * timestamp. SQLiteOpenHelper creates the table on first open. On a version change it drops and
 * recreates the table, and all rows are lost. The add and delete methods close the database when
 * done. Deleting also removes the recording's file, and rows are matched by timestamp alone.
 */
package com.calretra.iclickr2.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "iclickrDB";
	private static final String TABLE_RECORDINGS = "recordings";
	private static final String KEY_PPTNAME = "pptName";
	/**
	 * Changing any column name needs a DATABASE_VERSION increase, because onCreate only runs for a
	 * new database.
	 */
	private static final String KEY_RECORDIN_PATH = "reocrdingPath";
	private static final String KEY_TIMESTAMP = "timeStamp";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE " + TABLE_RECORDINGS + "("
				+ KEY_PPTNAME + " TEXT," + KEY_RECORDIN_PATH + " TEXT,"
				+ KEY_TIMESTAMP + " INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDINGS);

		// Create tables again
		onCreate(db);
	}

	// All CRUD Operations

	public void addRecording(Recording recording) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_PPTNAME, recording.getPptName());
		values.put(KEY_RECORDIN_PATH, recording.getReocrdingPath());
		values.put(KEY_TIMESTAMP, recording.getTimeStamp());

		// Inserting Row
		db.insert(TABLE_RECORDINGS, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Columns are read by position 0, 1 and 2, so they depend on the column order in CREATE TABLE.
	 */
	public List<Recording> getAllRecordings() {
		List<Recording> recordingList = new ArrayList<Recording>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_RECORDINGS;

		// Unlike addRecording and deleteRecording, this leaves the database open and only closes
		// the cursor.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Recording recording = new Recording();
				recording.setPptName(cursor.getString(0));
				recording.setReocrdingPath(cursor.getString(1));
				recording.setTimeStamp(cursor.getLong(2));
				// Adding recording to list
				recordingList.add(recording);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return recording list
		return recordingList;
	}

	/**
	 * Counts by running a full SELECT and reading the cursor's row count. An empty table gives 0.
	 */
	public int getRecordingsCount() {
		String countQuery = "SELECT  * FROM " + TABLE_RECORDINGS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

	public void deleteRecording(Recording recording) {
		try
		{
			// File removal is best effort: any failure, including a null path, is swallowed and
			// the row is still deleted.
			File file = new File(recording.getReocrdingPath());
			if(file.exists())
				file.delete();
		}catch(Exception e){}
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every row with that timestamp. For example, two recordings both saved with
		// timestamp 1000 are removed together by one call.
		db.delete(TABLE_RECORDINGS, KEY_TIMESTAMP + " = ?",
				new String[] { String.valueOf(recording.getTimeStamp()) });
		db.close();
	}
}
