/*
 * Creates and migrates the SQLite "precios" table, which holds per-day, per-hour prices for three
 * tariffs plus custom alarm data. A fresh database gets the full version-3 schema in onCreate, and
 * an existing one is brought up step by step in onUpgrade.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BDHelper extends SQLiteOpenHelper {

	/**
	 * Every helper opens this version, whatever version its caller passes, so that callers that
	 * name 2 or 3 share one database without a downgrade or a second upgrade.
	 */
	static final int DATABASE_VERSION = 3;

	/**
	 * New installs never run onUpgrade, so this schema must include every column the upgrades add.
	 * A new column needs this text, a new upgrade step and a higher DATABASE_VERSION.
	 */
	String sqlCreate = "CREATE TABLE precios" + " (_id INTEGER PRIMARY KEY, "
			+ "dia TEXT, " + "hora TEXT, " + "general TEXT, "
			+ "nocturna TEXT, " + "coche_electrico TEXT, " +
			"customalarm INTEGER, " +
			"customalarm_tarifa INTEGER, " +
			"custom_mensaje TEXT)";

	public BDHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, DATABASE_VERSION);
	}

	public int getDATABASE_VERSION() {
		return DATABASE_VERSION;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("VERSIONES", "Oldversion: "+oldVersion+" - NewVersion: "+newVersion);
		// Steps are cumulative: a version-1 file runs both blocks, a version-2 file only the
		// second. Existing rows get 0 in the added integer columns and NULL in custom_mensaje.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE precios ADD COLUMN customalarm INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE precios ADD COLUMN custom_mensaje TEXT");
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE precios ADD COLUMN customalarm_tarifa INTEGER DEFAULT 0");
		}
	}
}
