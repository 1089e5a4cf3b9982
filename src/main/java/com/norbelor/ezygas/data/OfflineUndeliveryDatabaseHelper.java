/*
 * Queues offline undelivery records, each a consumer number, URL and epoch timestamp, in one
 * SQLite table keyed by an integer ID. SQLiteOpenHelper runs onCreate on first open and onUpgrade
 * when the version rises, and each method fetches the writable database itself. Rows are added
 * with addOfflineItem, listed in descending ID order and removed one at a time by ID.
 * deletePreviousRecords clears them once their day has passed.
 */
package com.norbelor.ezygas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class OfflineUndeliveryDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "smartLPGOfflineUndelivery.db";

	private final static int DATABASE_VERSION = 1;

	public final static String TABLE_UNDELIVERY_OFFLINE = "UnDeliveryOffline";

	public static final String ID = "ID";
	public static final String CONSUMER_NO = "consumerNo";
	public static final String URL = "url";
	public static final String TIME_STAMP = "timeStamp";

	public OfflineUndeliveryDatabaseHelper(final Context context) {
		super(context, context.getFilesDir() + DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public long addOfflineItem(final OfflineUndeliveryData offlineItem) {
		long lastId = 0;
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			final ContentValues values = new ContentValues();

			// The ID is passed in here: null lets SQLite assign the next key. An existing ID fails
			// the primary key, and the caught exception leaves 0 as the result.
			values.put(OfflineUndeliveryDatabaseHelper.ID, offlineItem.getID());
			values.put(OfflineUndeliveryDatabaseHelper.CONSUMER_NO,
					offlineItem.getConsumerNo());
			values.put(OfflineUndeliveryDatabaseHelper.URL, offlineItem.getUrl());
			values.put(OfflineUndeliveryDatabaseHelper.TIME_STAMP,
					offlineItem.getTimeStamp());

			lastId = database.insertOrThrow(
					OfflineUndeliveryDatabaseHelper.TABLE_UNDELIVERY_OFFLINE,
					null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return lastId; // return row no of inserted row
	}

	public void deleteOfflineItem(final String id) {

		try {
			final SQLiteDatabase database = this.getWritableDatabase();

			final String qry = "delete from "
					+ OfflineUndeliveryDatabaseHelper.TABLE_UNDELIVERY_OFFLINE
					+ " where " + OfflineUndeliveryDatabaseHelper.ID + "=?";

			// An ID with no matching row deletes nothing. Errors are printed, not thrown.
			database.execSQL(qry, new Object[] { String.valueOf(id) });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void deletePreviousRecords() {

		try {
			final SQLiteDatabase database = this.getWritableDatabase();

			// Compares UTC calendar days as YYYYMMDD strings, so a row stamped late yesterday is
			// deleted and one stamped early today is kept.
			final String qry = "DELETE FROM "
					+ OfflineUndeliveryDatabaseHelper.TABLE_UNDELIVERY_OFFLINE
					+ " where "
					+ " strftime('%Y%m%d',Date("
					+ OfflineUndeliveryDatabaseHelper.TIME_STAMP
					+ ", 'unixepoch')) <  strftime('%Y%m%d', Date('now') )";

			database.execSQL(qry);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public ArrayList<OfflineUndeliveryData> getOfflineItemList() {
		final SQLiteDatabase database = this.getWritableDatabase();
		// Descending AUTOINCREMENT IDs list the most recently assigned keys first.
		final String qry = "SELECT " + " * FROM "
				+ OfflineUndeliveryDatabaseHelper.TABLE_UNDELIVERY_OFFLINE + " order by "
				+ OfflineUndeliveryDatabaseHelper.ID + " desc";
		final Cursor csr = database.rawQuery(qry, null);
		final ArrayList<OfflineUndeliveryData> offlineItemList = new ArrayList<>();

		try {
			if (csr.moveToFirst()) {
				do {
					final OfflineUndeliveryData offlineItem = new OfflineUndeliveryData();

					// Indexes 0 to 3 follow the onCreate column order: ID, consumerNo, url,
					// timeStamp.
					offlineItem.setID(csr.getString(0));
					offlineItem.setConsumerNo(csr.getString(1));
					offlineItem.setUrl(csr.getString(2));
					offlineItem.setTimeStamp(csr.getString(3));

					offlineItemList.add(offlineItem);
				} while (csr.moveToNext());
			}
		} finally {
			csr.close();
		}
		return offlineItemList;
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {

		// timeStamp is TEXT holding epoch seconds, which deletePreviousRecords converts with
		// 'unixepoch'.
		final String createTableScript = "CREATE TABLE "
				+ OfflineUndeliveryDatabaseHelper.TABLE_UNDELIVERY_OFFLINE
				+ "(" + OfflineUndeliveryDatabaseHelper.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL,"
				+ OfflineUndeliveryDatabaseHelper.CONSUMER_NO + " TEXT NOT NULL,"
				+ OfflineUndeliveryDatabaseHelper.URL + " TEXT NOT NULL,"
				+ OfflineUndeliveryDatabaseHelper.TIME_STAMP + " TEXT NOT NULL)";

		database.execSQL(createTableScript);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {

		// Runs only when DATABASE_VERSION is raised. Every queued row is lost and the table is
		// rebuilt empty.
		database.execSQL("DROP TABLE IF EXISTS "
				+ OfflineUndeliveryDatabaseHelper.TABLE_UNDELIVERY_OFFLINE);
		this.onCreate(database);
	}

}
