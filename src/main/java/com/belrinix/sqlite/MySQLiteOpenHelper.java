/*
 * Opens "smart.db" at version 1, and creates the devices, test1 and temporary tables when the
 * database file is first made. onUpgrade does nothing, so raising DATABASE_VERSION leaves existing
 * tables unchanged.
 */
package com.belrinix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "smart.db";
	private static final int DATABASE_VERSION = 1;

	public MySQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//remoteId: 远程服务器上的设备ID，默认为0
		String sql = "CREATE TABLE IF NOT EXISTS devices(deviceId varchar PRIMARY KEY,groupType integer,deviceType integer,deviceModel integer default 1,deviceName varchar,ssid varchar,mac varchar,remoteId long default 0,state integer default 0);";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS test1(deviceId varchar PRIMARY KEY,deviceName varchar,ssid varchar);";
		db.execSQL(sql);
		// Same columns as devices, minus remoteId and state.
		sql = "CREATE TABLE IF NOT EXISTS temporary(deviceId varchar PRIMARY KEY,groupType integer,deviceType integer,deviceModel integer default 1,deviceName varchar,ssid varchar,mac varchar);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
