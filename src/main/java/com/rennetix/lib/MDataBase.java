/*
 * Opens rennetix_sdk.db, whose two tables are created on first open. UpdateTc is read oldest first
 * and deleted by id. TransactionValidation is appended to and read newest first.
 */
package com.rennetix.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** The SDK's local store: update-TC requests waiting to be sent, and the last card payment (date, amount, card). */
public class MDataBase extends SQLiteOpenHelper {

	public MDataBase(Context context) {
		super(context, "rennetix_sdk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE UpdateTc (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, requestMessage TEXT,"
				+ " deviceId TEXT, image TEXT)");
		db.execSQL("CREATE TABLE TransactionValidation (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, amount TEXT,"
				+ " pan TEXT)");
	}

	/**
	 * Empty, so a raised version would keep the old tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertUpdateTcReq(String url, String requestMessage, String deviceId, String image) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("requestMessage", requestMessage);
		values.put("deviceId", deviceId);
		values.put("image", image);
		getWritableDatabase().insert("UpdateTc", null, values);
	}

	/** The oldest waiting request (keys id, url, requestMessage, deviceId, image); empty when none waits. */
	public HashMap<String, String> getUpdateTcReq() {
		HashMap<String, String> request = new HashMap<String, String>();
		// Autoincrement ids rise with each insert, so the lowest id is the oldest waiting request.
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT id, url, requestMessage, deviceId, image FROM UpdateTc ORDER BY id LIMIT 1", null);
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Every value, id included, is stored as text under its column name;
				// deleteUpdateTcReq takes that id string.
				request.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		cursor.close();
		return request;
	}

	public void deleteUpdateTcReq(String id) {
		getWritableDatabase().delete("UpdateTc", "id = ?", new String[] { id });
	}

	public int getDataCount() {
		// Number of waiting update-TC rows; only deleteUpdateTcReq removes one.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "UpdateTc");
	}

	public void insertTransactionValidationDetails(String date, String amount, String pan) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("amount", amount);
		values.put("pan", pan);
		// Rows are only added here; this class never updates or deletes one.
		getWritableDatabase().insert("TransactionValidation", null, values);
	}

	/** The last payment: [0] date (dd-MM-yyyy:HH:mm:ss), [1] amount, [2] card; empty when none. */
	public ArrayList<String> fetchDetails() {
		ArrayList<String> details = new ArrayList<String>();
		// The latest row is the one with the highest id, the last inserted, not the one with the
		// latest date text.
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT date, amount, pan FROM TransactionValidation ORDER BY id DESC LIMIT 1", null);
		if (cursor.moveToFirst()) {
			details.add(cursor.getString(0));
			details.add(cursor.getString(1));
			details.add(cursor.getString(2));
		}
		cursor.close();
		return details;
	}
}
