/*
 * Defines the single SQLite database file that holds one table of messages with type, place,
 * coordinates, distance, timestamps, source and icon columns. Android calls onCreate when the file
 * is first created and onUpgrade when its stored version is below the declared one. The upgrade
 * drops the table and rebuilds it empty, so saved rows are lost. The column name constants are
 * package-visible for queries elsewhere.
 */
package com.velvovex.alfa.titoyo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class TiToYoSQLiteOpenHelper extends SQLiteOpenHelper implements BaseColumns {

	private static final String DATABASE_NAME = "tm.db";
	/**
	 * Raising this value makes the next open run onUpgrade, which deletes all stored rows.
	 */
	private static final int DATABASE_VERSION = 14;
	
	static final String TM_TABLE_NAME = "tmessages";
	static final String TM_TYPE = "type";
	static final String TM_LOCATION = "location";
	static final String TM_DESCRIPTION = "description";
	static final String TM_LATITUDE = "latitude";
	static final String TM_LONGITUDE = "longitude";
	static final String TM_DISTANCE = "distance";
	static final String TM_DISTANCESTRING = "distancestring";
	static final String TM_FIRSTRECORDTIME = "firstrecordtime";
	static final String TM_VALIDFROMTIME = "validfromtime";
	static final String TM_LASTCONFIRMATIONTIME = "lastconfirmationtime";
	static final String TM_SOURCE = "source";
	static final String TM_ICONID = "iconid";
	static final String TM_IDTM = "idtm";

	/**
	 * The _ID column comes from BaseColumns, and as INTEGER PRIMARY KEY it gets a value
	 * automatically when an insert leaves it out.
	 */
	private static final String TM_TABLE_CREATE =
                "CREATE TABLE " + TM_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                TM_TYPE + " TEXT," +
                TM_LOCATION + " TEXT," +
                TM_DESCRIPTION + " TEXT," +
                TM_LATITUDE + " REAL," +
                TM_LONGITUDE + " REAL," +
                TM_DISTANCE + " REAL," +
                TM_DISTANCESTRING + " TEXT," +
                TM_FIRSTRECORDTIME + " TEXT," +
                TM_VALIDFROMTIME + " TEXT," +
                TM_LASTCONFIRMATIONTIME + " TEXT," +
                TM_SOURCE + " TEXT," +
                TM_ICONID + " INTEGER," +
                TM_IDTM + " INTEGER" +
                ");";
	
	public TiToYoSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TM_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(null,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS keeps this from failing when the table is absent.
		db.execSQL("DROP TABLE IF EXISTS " + TM_TABLE_NAME);
		onCreate(db);
	}	
}
