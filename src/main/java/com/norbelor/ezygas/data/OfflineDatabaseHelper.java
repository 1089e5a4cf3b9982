/*
 * Queues offline records in an SQLite table whose integer ID SQLite assigns on insert. Each record
 * holds a consumer number, payment mode, amount, reference number, URL, epoch timestamp and flag.
 * SQLiteOpenHelper runs onCreate on first open, and each method fetches the writable database
 * itself. Rows are added with addOfflineItem, read back newest first with getOfflineItemList and
 * removed one at a time with deleteOfflineItem; deletePreviousRecords clears rows from earlier
 * days.
 */
package com.norbelor.ezygas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class OfflineDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "smartLPGOffline.db";

	private final static int DATABASE_VERSION = 1;

	public final static String TABLE_OFFLINE = "Offline";

	public static final String ID = "ID";
	public static final String CONSUMER_NO = "consumerNo";
	public static final String PAYMENT_MODE = "paymentMode";
	public static final String AMOUNT = "amount";
	public static final String TRANS_REFNO = "transRefNo";
	public static final String URL = "url";
	public static final String TIME_STAMP = "timeStamp";
	public static final String FLAG = "flag";

	public OfflineDatabaseHelper(final Context context) {
		super(context, context.getFilesDir() + DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * ID is left out, so SQLite assigns the next AUTOINCREMENT value and insertOrThrow returns it.
	 * A null in any field breaks a NOT NULL column; the exception is caught and 0 is returned.
	 */
	public long addOfflineItem(final OfflineData offlineItem) {
		long lastId = 0;
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			final ContentValues values = new ContentValues();

			values.put(OfflineDatabaseHelper.CONSUMER_NO,
					offlineItem.getConsumerNo());
			values.put(OfflineDatabaseHelper.PAYMENT_MODE,
					offlineItem.getPaymentMode());
			values.put(OfflineDatabaseHelper.AMOUNT, offlineItem.getAmount());
			values.put(OfflineDatabaseHelper.TRANS_REFNO,
					offlineItem.getTransRefNo());
			values.put(OfflineDatabaseHelper.URL, offlineItem.getUrl());
			values.put(OfflineDatabaseHelper.TIME_STAMP,
					offlineItem.getTimeStamp());
			values.put(OfflineDatabaseHelper.FLAG, offlineItem.getFlag());

			lastId = database.insertOrThrow(OfflineDatabaseHelper.TABLE_OFFLINE,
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
					+ OfflineDatabaseHelper.TABLE_OFFLINE + " where "
					+ OfflineDatabaseHelper.ID + "=?";

			// The ID is bound as a parameter. An ID with no matching row deletes nothing and
			// raises no error.
			database.execSQL(qry, new Object[] { String.valueOf(id) });

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void deletePreviousRecords() {

		try {
			final SQLiteDatabase database = this.getWritableDatabase();

			// Date with 'unixepoch' turns the epoch-seconds timestamp into a UTC calendar day, and
			// both sides become YYYYMMDD strings. The test therefore compares whole days: rows
			// from any earlier UTC day are deleted, and rows from today are kept whatever their
			// hour.
			final String qry = "DELETE FROM "
					+ OfflineDatabaseHelper.TABLE_OFFLINE
					+ " where "
					+ " strftime('%Y%m%d',Date("
					+ OfflineDatabaseHelper.TIME_STAMP
					+ ", 'unixepoch')) <  strftime('%Y%m%d', Date('now') )";

			database.execSQL(qry);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public ArrayList<OfflineData> getOfflineItemList() {
		final SQLiteDatabase database = this.getWritableDatabase();
		// Descending AUTOINCREMENT IDs put the most recently inserted rows first.
		final String qry = "SELECT " + " * FROM "
				+ OfflineDatabaseHelper.TABLE_OFFLINE + " order by "
				+ OfflineDatabaseHelper.ID + " desc";
		final Cursor csr = database.rawQuery(qry, null);
		final ArrayList<OfflineData> offlineItemList = new ArrayList<>();

		try {
			if (csr.moveToFirst()) {
				do {
					final OfflineData offlineItem = new OfflineData();

					// Indexes 0 to 6 follow the onCreate column order from ID through timeStamp.
					// Reordering columns there shifts every index here.
					offlineItem.setID(csr.getString(0));
					offlineItem.setConsumerNo(csr.getString(1));
					offlineItem.setPaymentMode(csr.getString(2));
					offlineItem.setAmount(csr.getString(3));
					offlineItem.setTransRefNo(csr.getString(4));
					offlineItem.setUrl(csr.getString(5));
					offlineItem.setTimeStamp(csr.getString(6));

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

		// timeStamp is TEXT, so deletePreviousRecords depends on the date functions reading the
		// stored numeric string as seconds.
		final String createTableScript = "CREATE TABLE "
				+ OfflineDatabaseHelper.TABLE_OFFLINE + "("
				+ OfflineDatabaseHelper.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL,"
				+ OfflineDatabaseHelper.CONSUMER_NO + " TEXT NOT NULL,"
				+ OfflineDatabaseHelper.PAYMENT_MODE + " TEXT NOT NULL,"
				+ OfflineDatabaseHelper.AMOUNT + " TEXT NOT NULL,"
				+ OfflineDatabaseHelper.TRANS_REFNO + " TEXT NOT NULL,"
				+ OfflineDatabaseHelper.URL + " TEXT NOT NULL,"
				+ OfflineDatabaseHelper.TIME_STAMP + " TEXT NOT NULL,"
				+ OfflineDatabaseHelper.FLAG + " TEXT NOT NULL)";

		database.execSQL(createTableScript);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {

		// Runs only when DATABASE_VERSION is raised. Every queued row is lost and the table is
		// rebuilt empty.
		database.execSQL("DROP TABLE IF EXISTS "
				+ OfflineDatabaseHelper.TABLE_OFFLINE);
		this.onCreate(database);
	}

}
