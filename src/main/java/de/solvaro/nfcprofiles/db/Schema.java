/*
 * Holds the database name and version, and the layout of its single table, "tags". Each row stores
 * one tag's profile as JSON text.
 */
package de.solvaro.nfcprofiles.db;

import android.provider.BaseColumns;

public abstract class Schema {
	
	// If you change the database schema, you must increment the database version
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "TagProfiles.db";

	// Define the table structure
	public static abstract class TagEntry implements BaseColumns {
		public static final String TABLE_NAME = "tags";
		public static final String COLUMN_TAG_ID = "tagid";
		public static final String COLUMN_JSON_DATA = "data";
	}
	
	public static abstract class TagTable {
		/**
		 * The UNIQUE constraint on tagid allows at most one profile row per tag. _ID comes from
		 * BaseColumns.
		 */
		public static final String SQL_CREATE_ENTRIES = 
			"CREATE TABLE " + TagEntry.TABLE_NAME + " (" +
			TagEntry._ID + " integer primary key autoincrement," +
			TagEntry.COLUMN_TAG_ID + " integer unique," +
			TagEntry.COLUMN_JSON_DATA + " text not null " +
			");";

		public static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + TagEntry.TABLE_NAME;
	}
}
