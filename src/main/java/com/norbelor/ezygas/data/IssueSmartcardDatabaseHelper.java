/*
 * Keeps issue smartcard records, each a consumer number and a URL, in one SQLite table with an
 * integer ID. SQLiteOpenHelper runs onCreate on first open and onUpgrade when the version rises,
 * and every other method fetches the writable database itself. addSmartcardItem inserts a row,
 * getSmartcardItemList lists rows in descending ID order and getSize counts them. The
 * deleteSmartcardItem overloads remove one ID or all rows.
 */
package com.norbelor.ezygas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class IssueSmartcardDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "IssueSmartcardDB.db";

	private final static int DATABASE_VERSION = 1;

	public final static String TABLE_NAME = "IssueSmartcardTable";

	public static final String ID = "ID";
	/**
	 * The consumer number is stored in the column named "method", so queries must go through this
	 * constant.
	 */
	public static final String ISSUE_CONSUMERNUM = "method";
	public static final String ISSUE_URL = "url";

	public IssueSmartcardDatabaseHelper(final Context context) {
		super(context, context.getFilesDir() + DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public long addSmartcardItem(final IssueSmartcardData smartcardItem) {
		long lastId = 0;
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			final ContentValues values = new ContentValues();
			// A null id lets SQLite assign the next integer key. An id that already exists fails
			// the primary key, so insertOrThrow throws and 0 is returned.
			values.put(IssueSmartcardDatabaseHelper.ID, smartcardItem.getId());
			values.put(IssueSmartcardDatabaseHelper.ISSUE_CONSUMERNUM,
					smartcardItem.getIssue_consumernum());
			values.put(IssueSmartcardDatabaseHelper.ISSUE_URL,
					smartcardItem.getIssue_url());

			lastId = database.insertOrThrow(
					IssueSmartcardDatabaseHelper.TABLE_NAME, null, values);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		return lastId; // return row no of inserted row
	}

	public long deleteSmartcardItem(final String id) {
		final SQLiteDatabase database = this.getWritableDatabase();
		final String qry = "DELETE " + " FROM "
				+ IssueSmartcardDatabaseHelper.TABLE_NAME + " where "
				+ IssueSmartcardDatabaseHelper.ID + " =?";
		// The DELETE only runs when moveToFirst steps the cursor. The method returns 0 whatever
		// number of rows is removed.
		final Cursor csr = database.rawQuery(qry,
				new String[] { String.valueOf(id) });
		csr.moveToFirst();
		csr.close();
		return 0;
	}

	public void deleteSmartcardItem() {
		// Unlike the single-ID overload, this one catches and prints any failure.
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			String qry = "DELETE FROM " + IssueSmartcardDatabaseHelper.TABLE_NAME;
			database.execSQL(qry);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<IssueSmartcardData> getSmartcardItemList() {
		final SQLiteDatabase database = this.getWritableDatabase();
		// With an AUTOINCREMENT key assigned by SQLite, descending ID puts the most recently added
		// rows first.
		final String qry = "SELECT " + " * FROM "
				+ IssueSmartcardDatabaseHelper.TABLE_NAME + " order by "
				+ IssueSmartcardDatabaseHelper.ID + " desc";
		final Cursor csr = database.rawQuery(qry, null);
		final ArrayList<IssueSmartcardData> smartcardItemList = new ArrayList<>();

		try {
			if (csr.moveToFirst()) {
				do {
					final IssueSmartcardData smartcardItem = new IssueSmartcardData();

					// Indexes 0 to 2 follow the onCreate column order: ID, then the "method"
					// column, then url.
					smartcardItem.setId(csr.getString(0));
					smartcardItem.setIssue_consumernum(csr.getString(1));
					smartcardItem.setIssue_url(csr.getString(2));

					smartcardItemList.add(smartcardItem);
				} while (csr.moveToNext());
			}
		} finally {
			csr.close();
		}
		return smartcardItemList;
	}

	public int getSize() {
		final SQLiteDatabase database = this.getWritableDatabase();
		final String qry = "SELECT *" + " FROM "
				+ IssueSmartcardDatabaseHelper.TABLE_NAME;
		int totalNumberOfRows = 0;
		final Cursor csr = database.rawQuery(qry, null);
		// Counts by stepping the cursor once per row, so an empty table gives 0.
		if (csr.moveToFirst()) {
			do {
				totalNumberOfRows++;
			} while (csr.moveToNext());
		}
		csr.close();
		return totalNumberOfRows;
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {

		final String createTableScript = "CREATE TABLE "
				+ IssueSmartcardDatabaseHelper.TABLE_NAME + "("
				+ IssueSmartcardDatabaseHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL,"
				+ IssueSmartcardDatabaseHelper.ISSUE_CONSUMERNUM + " TEXT NOT NULL,"
				+ IssueSmartcardDatabaseHelper.ISSUE_URL + " TEXT NOT NULL)";

		database.execSQL(createTableScript);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {

		// Runs only when DATABASE_VERSION is raised. Every stored row is lost and the table is
		// rebuilt empty.
		database.execSQL("DROP TABLE IF EXISTS "
				+ IssueSmartcardDatabaseHelper.TABLE_NAME);
		this.onCreate(database);
	}

}
