/*
 * Creates and upgrades the local SQLite file "suite.db" that holds the course, course structure
 * and resource tables read and written by DBManager.
 */
package com.fendario.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "suite.db";
	
	public DBHelper(Context context) {
		// A null cursor factory means the default cursors are used. Raising DATABASE_VERSION is
		// what makes SQLiteOpenHelper call onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// DBManager's INSERT statements pass values by position, so their order has to match the
		// column order declared here.
		db.execSQL("CREATE TABLE IF NOT EXISTS TCourse (_id integer primary key autoincrement, courseKey VARCHAR, courseTitle VARCHAR, courseImage VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS TCourseStructure (_id integer primary key autoincrement, courseStructureKey VARCHAR, courseKey VARCHAR, courseStructureTitle VARCHAR, parentKey VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS TResource (_id integer primary key autoincrement, resKey VARCHAR, courseStructureKey VARCHAR, downLoadUrl VARCHAR, fileName VARCHAR, isDownload integer,isResManagement integer,referenceId VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds an "other" column to each of the three tables on any upgrade call, whatever
		// oldVersion and newVersion are.
		db.execSQL("ALTER TABLE TCourse ADD COLUMN other STRING");
        db.execSQL("ALTER TABLE TCourseStructure ADD COLUMN other STRING");
        db.execSQL("ALTER TABLE TResource ADD COLUMN other STRING");
	}

}
