/*
 * Stores image records in one SQLite table. SQLiteOpenHelper runs onCreate on first open and
 * onUpgrade when the version rises, and every other method fetches the writable database itself.
 * addImageItem writes one ImageData, and getImageItemList reads every row back into ImageData
 * objects by column position. getSize counts the rows, and the two deleteImageItem overloads
 * remove one ID or every row.
 */
package com.norbelor.ezygas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ImageDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "ImageDB.db";

	private final static int DATABASE_VERSION = 1;

	public final static String TABLE_NAME = "ImageTable";

	public static final String ID = "ID";
	public static final String IMG_URL = "url";
	public static final String IMG_METHOD = "method";
	public static final String IMG_PARAM = "param";

	public ImageDatabaseHelper(final Context context) {
		super(context, context.getFilesDir() + DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Maps each ImageData field to its column and inserts it. A null field breaks a NOT NULL
	 * column, so insertOrThrow throws and the catch leaves lastId at 0; a result of 0 means
	 * nothing was stored.
	 */
	public long addImageItem(final ImageData imageItem) {
		long lastId = 0;
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.put(ImageDatabaseHelper.ID, imageItem.getId());
			values.put(ImageDatabaseHelper.IMG_URL, imageItem.getImg_url());
			values.put(ImageDatabaseHelper.IMG_METHOD,
					imageItem.getImg_method());
			values.put(ImageDatabaseHelper.IMG_PARAM, imageItem.getImg_param());

			lastId = database.insertOrThrow(ImageDatabaseHelper.TABLE_NAME,
					null, values);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		return lastId; // return row no of inserted row
	}

	public long deleteImageItem(final String id) {
		final SQLiteDatabase database = this.getWritableDatabase();
		final String qry = "DELETE " + " FROM "
				+ ImageDatabaseHelper.TABLE_NAME + " where "
				+ ImageDatabaseHelper.ID + " =?";
		// The DELETE only runs when moveToFirst steps the cursor. The method returns 0 whatever
		// number of rows is removed.
		final Cursor csr = database.rawQuery(qry,
				new String[] { String.valueOf(id) });
		csr.moveToFirst();
		csr.close();
		return 0;
	}

	public void deleteImageItem() {
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			String qry = "DELETE FROM " + ImageDatabaseHelper.TABLE_NAME;
			database.execSQL(qry);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<ImageData> getImageItemList() {
		final SQLiteDatabase database = this.getWritableDatabase();
		// ID is TEXT, so the descending order compares strings: "9" sorts before "10", and "10"
		// before "1".
		final String qry = "SELECT " + " * FROM "
				+ ImageDatabaseHelper.TABLE_NAME + " order by "
				+ ImageDatabaseHelper.ID + " desc";
		final Cursor csr = database.rawQuery(qry, null);
		final ArrayList<ImageData> imageItemList = new ArrayList<>();

		try {
			if (csr.moveToFirst()) {
				do {
					final ImageData imageItem = new ImageData();

					// Indexes 0 to 3 follow the column order in onCreate. Adding or moving a
					// column there shifts every index here.
					imageItem.setId(csr.getString(0));
					imageItem.setImg_url(csr.getString(1));
					imageItem.setImg_method(csr.getString(2));
					imageItem.setImg_param(csr.getString(3));
					imageItemList.add(imageItem);
				} while (csr.moveToNext());
			}
		} finally {
			csr.close();
		}
		return imageItemList;
	}

	public int getSize() {
		final SQLiteDatabase database = this.getWritableDatabase();
		final String qry = "SELECT *" + " FROM "
				+ ImageDatabaseHelper.TABLE_NAME;
		int totalNumberOfRows = 0;
		final Cursor csr = database.rawQuery(qry, null);
		// Counts by stepping the cursor once per row, so an empty table gives 0 and three rows
		// give 3.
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

		// ID has no key or unique constraint, so repeated IDs are kept as separate rows.
		final String createTableScript = "CREATE TABLE "
				+ ImageDatabaseHelper.TABLE_NAME + "(" + ImageDatabaseHelper.ID
				+ " TEXT  NOT NULL," + ImageDatabaseHelper.IMG_URL
				+ " TEXT NOT NULL," + ImageDatabaseHelper.IMG_METHOD
				+ " TEXT NOT NULL," + ImageDatabaseHelper.IMG_PARAM
				+ " TEXT NOT NULL)";

		database.execSQL(createTableScript);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {

		// Runs only when DATABASE_VERSION is raised. Every stored row is lost and the table is
		// rebuilt empty.
		database.execSQL("DROP TABLE IF EXISTS "
				+ ImageDatabaseHelper.TABLE_NAME);
		this.onCreate(database);
	}

}
