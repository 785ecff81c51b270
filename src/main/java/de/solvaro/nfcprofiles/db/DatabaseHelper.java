package de.solvaro.nfcprofiles.db;

import static de.solvaro.nfcprofiles.db.Schema.TagTable.SQL_CREATE_ENTRIES;
import static de.solvaro.nfcprofiles.db.Schema.TagTable.SQL_DELETE_ENTRIES;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.solvaro.nfcprofiles.Global;
import de.solvaro.nfcprofiles.db.Schema.TagEntry;
import de.solvaro.nfcprofiles.model.TagProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each profile as a JSON string in one row keyed by tag id. Every method opens the database
 * itself and closes it before returning.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// All columns we want to read from the database
	private static final String[] PROJECTION = {
		TagEntry.COLUMN_TAG_ID,
		TagEntry.COLUMN_JSON_DATA
	};

	private static final String TAG = "TagDbHelper";

	public DatabaseHelper(Context context) {
		super(context, Schema.DATABASE_NAME, null, Schema.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
		Log.d(TAG, "Database created");
	}

	/**
	 * Because this is empty, raising DATABASE_VERSION keeps the existing table and data unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing, since db version is fixed
	}
	
	/**
	 * Returns the new row's _ID, not the tag id. SQLiteDatabase.insert returns -1 on failure, for
	 * example when a row for this tag id already exists.
	 */
	public long storeTagProfile(TagProfile settings) {
		if(settings == null) {
			throw new IllegalArgumentException("The passed argument must not be null");
		}
		
		// Get the database object for reading and writing
		SQLiteDatabase db = getWritableDatabase();

		// Convert the object to json
		String jsonData = Global.gson.toJson(settings);
		
		// Create a new map of values
		ContentValues values = new ContentValues();
		values.put(TagEntry.COLUMN_TAG_ID, settings.getTagId());
		values.put(TagEntry.COLUMN_JSON_DATA, jsonData);


		// Insert the new row, returning the primary key value of the new row
		long newRowId = db.insert(TagEntry.TABLE_NAME, null, values);
		db.close();
		
		return newRowId;
	}

	/**
	 * Rewrites the row whose tag id matches. Returns 0 if no row exists, since no row is inserted
	 * here.
	 */
	public int updateTagProfile(TagProfile s) {
		
		// Get the database object for reading and writing
		SQLiteDatabase db = getWritableDatabase();

		// Convert the object to json
		String jsonData = Global.gson.toJson(s);
		
		// Create a new map of values
		ContentValues values = new ContentValues();
		values.put(TagEntry.COLUMN_TAG_ID, s.getTagId());
		values.put(TagEntry.COLUMN_JSON_DATA, jsonData);

		// Which row to update, based on tag id
		String where = TagEntry.COLUMN_TAG_ID + " LIKE ?";
		String[] whereArgs = { String.valueOf(s.getTagId()) };

		int numRows = db.update(TagEntry.TABLE_NAME, values, where, whereArgs);
		db.close();
		Log.d(TAG, "Updated " + numRows + " row(s)");
		return numRows;
	}

	/**
	 * Returns null when no row matches the tag id.
	 */
	public TagProfile getTagProfile(long tagId) {
		// Get the database object for reading
		SQLiteDatabase db = getReadableDatabase();

		// Which row to query, based on tag id
		String selection = TagEntry.COLUMN_TAG_ID + " LIKE ?";
		String[] selectionArgs = { String.valueOf(tagId) };

		Cursor cursor = db.query(
			TagEntry.TABLE_NAME,        	// Table to query
			PROJECTION,                     // Array of columns to return
			selection,                      // Columns for the WHERE clause
			selectionArgs,                  // Values for the WHERE clause
			null,                           // Do not group rows
			null,                           // Do not filter by row groups
			null);                          // Do not sort

		TagProfile result = null;
		// If we found a row for this id
		if(cursor != null && cursor.moveToFirst()) {
			// Get json data
			int columnIdx = cursor.getColumnIndexOrThrow(TagEntry.COLUMN_JSON_DATA);
			String json = cursor.getString(columnIdx);

			// Close resources
			cursor.close();
			db.close();

			// Parse json and convert it to settings object
			result = Global.gson.fromJson(json, TagProfile.class);
			// The id passed in is set on the result and replaces whatever id the JSON holds.
			result.setTagId(tagId);
		} else {
			// close database connections
			if (cursor != null) cursor.close();
			db.close();
		}

		return result;
	}

	public int deleteTagProfile(long tagId) {
		// Get the database object for writing
		SQLiteDatabase db = getWritableDatabase();

		// Define 'where' part of query.
		String selection = TagEntry.COLUMN_TAG_ID + " LIKE ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(tagId) };

		// Issue SQL statement.
		int numRows = db.delete(TagEntry.TABLE_NAME, selection, selectionArgs);
		db.close();
		Log.d(TAG, "Deleted " + numRows + " row(s)");
		return numRows;
	}

	/**
	 * Returns every profile ordered by tag id, highest first. An empty table gives an empty list,
	 * never null.
	 */
	public List<TagProfile> getAll() {
		// Create empty list that will hold all settings stored in the database
		List<TagProfile> tagSettings = new ArrayList<TagProfile>();

		// Sort result by tag id
		String sortOrder = TagEntry.COLUMN_TAG_ID + " DESC";


		// Get the database object for reading
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(
		    TagEntry.TABLE_NAME,         	// Table to query
		    PROJECTION,                     // Array of columns to return
		    null,                           // Columns for the WHERE clause
		    null,                           // Values for the WHERE clause
		    null,                           // Do not group rows
		    null,                           // Do not filter by row groups
		    sortOrder);                     // Sort order

		// If there is at least one row
		if(cursor != null && cursor.moveToFirst()) {
			
			// Get column indices from cursor
			int jsonIdx = cursor.getColumnIndexOrThrow(TagEntry.COLUMN_JSON_DATA);
			int idIdx = cursor.getColumnIndexOrThrow(TagEntry.COLUMN_TAG_ID);

			// For all rows in the list
			while(!cursor.isAfterLast()) {

				// Get json data and tag id
				String json = cursor.getString(jsonIdx);

				// Parse json and convert it to settings object
				TagProfile settings = Global.gson.fromJson(json, TagProfile.class);

				long tagId = cursor.getLong(idIdx);
				// The tag id from its own column is set on each profile, overriding the id in the
				// JSON.
				settings.setTagId(tagId);

				// Add the settings to the list
				tagSettings.add(settings);

				// Move to next row
				cursor.moveToNext();
			}
		}
		if (cursor != null) cursor.close();
		db.close();
		return tagSettings;
	}
	
	/**
	 * Empties the table by dropping it and creating it again with the same schema.
	 */
	public void deleteAll() {
		// Get the database object for deleting
		SQLiteDatabase db = getWritableDatabase();
		
		// Delete all entries by dropping the table and creating it again empty
		db.execSQL(SQL_DELETE_ENTRIES);
		db.execSQL(SQL_CREATE_ENTRIES);
		db.close();
	}
}
