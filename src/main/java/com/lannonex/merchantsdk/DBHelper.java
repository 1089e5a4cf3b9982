/*
 * Keeps a local record of payment transactions in one SQLite table whose columns are named by the
 * string constants. insertTransaction adds a row from a Map of column name to value. Later calls
 * find rows by merchant transaction number to overwrite server results, refund status or token.
 * Reads return either a raw Cursor or a JSONArray with one JSONObject per row and every column as
 * a string. Rows are removed by insert date, or all at once.
 */
package com.lannonex.merchantsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores payment transactions in one table. Every read and write opens the database and closes it
 * again before returning, except getData, whose cursor stays open for the caller to close.
 */
public class DBHelper extends SQLiteOpenHelper {

	// Database Name
	public static final String DATABASE_NAME = "PaymentTransactions.db";
	/**
	 * Each column constant below is also the key insertTransaction looks up in its Map and the
	 * JSON key in query results.
	 */
	public static final String TABLE_NAME = "transactions";
	public static final String RESPONSECODE = "responseCode";
	public static final String RESPDESCRIPTION = "respDescription";
	public static final String TOKEN = "token";
	public static final String MERCHANTID = "merchantId";
	public static final String MERCHANTTXNNO = "merchantTxnNo";
	public static final String TXNSTATUS = "txnStatus";
	public static final String TXNRESPONSECODE = "txnResponseCode";
	public static final String TXNID = "txnID";
	public static final String PAYMENTDATETIME = "paymentDateTime";
	public static final String PAYMENTID = "paymentID";
	public static final String ADDLPARAM1 = "addlParam1";
	public static final String INSERTDATE= "insertDate";
	public static final String AUTHID= "authID";
	public static final String POGOTXNSTATUS= "pogoTxnStatus";
	public static final String INVOICENO= "invoiceNo";
	public static final String AMOUNT= "amount";
	public DBHelper(Context context) {
		// Schema version 1; raising it makes onUpgrade drop the table and lose every stored row.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns have no types or constraints, so SQLite keeps each value with the type it was
		// bound with and no column is a key; several rows may share one merchant transaction
		// number.
		db.execSQL("create table " + TABLE_NAME
						+ "("+ RESPONSECODE + ","+ RESPDESCRIPTION +"," + MERCHANTID +
						"," + MERCHANTTXNNO + "," + TXNSTATUS + "," + TXNRESPONSECODE + ","+ TXNID+  ","
						+ PAYMENTDATETIME + "," + PAYMENTID + "," + ADDLPARAM1 + "," + INSERTDATE + "," + TOKEN + "," + INVOICENO
						+ "," + AMOUNT + "," + POGOTXNSTATUS + "," + AUTHID + " )"

		);
	}

	/**
	 * pogoTxnStatus fills both the POGOTXNSTATUS and TXNSTATUS columns, and TXNRESPONSECODE keeps
	 * its value. Every row with the given merchantTxnNo changes; nothing changes if none matches.
	 */
	public void UpdateTransctionWithServerResp(String txnID, String responseCode, String pogoTxnStatus, String respDescription, String merchantTxnNo, String paymentId, String paymentDate){
		SQLiteDatabase db = this.getWritableDatabase();
		String strSQL = "UPDATE " + TABLE_NAME + " SET " + RESPONSECODE + "=?,"
				+ RESPDESCRIPTION + "=?,"
				 + POGOTXNSTATUS + "=?,"
				+ TXNSTATUS + "=?,"
				+ PAYMENTID + "=?,"
				+ PAYMENTDATETIME + "=?,"
				+ TXNID + "=?"+ " WHERE "
				+ MERCHANTTXNNO + "= ? ";
		System.out.println("strSQL====" + strSQL);
		// Array order must match the placeholders: seven SET values, then merchantTxnNo for the
		// WHERE clause.
		db.execSQL(strSQL, new Object[]{responseCode, respDescription, pogoTxnStatus, pogoTxnStatus, paymentId, paymentDate, txnID, merchantTxnNo});

		db.close();
		System.out.println("Updated====");
	}
	/**
	 * Same update as UpdateTransctionWithServerResp, except txnStatus goes to TXNSTATUS and
	 * POGOTXNSTATUS is left alone; the SQL text and a completion marker go to
	 * Utility.saveDataToFile.
	 */
	public void UpdateTransctionWithServerRespAadhaar(String txnID, String responseCode, String txnStatus, String respDescription, String merchantTxnNo, String paymentId, String paymentDate){
		SQLiteDatabase db = this.getWritableDatabase();
		String strSQL = "UPDATE " + TABLE_NAME + " SET " + RESPONSECODE + "=?,"
				+ RESPDESCRIPTION + "=?,"
				+ TXNSTATUS + "=?,"
				+ PAYMENTID + "=?,"
				 + PAYMENTDATETIME + "=?,"
				+ TXNID + "=?"+ " WHERE "
				+ MERCHANTTXNNO + "= ? ";
		System.out.println("strSQL====" + strSQL);
		Utility.saveDataToFile("db query string", "/sdcard/Test/", strSQL);
		db.execSQL(strSQL, new Object[]{responseCode, respDescription, txnStatus, paymentId, paymentDate, txnID, merchantTxnNo});

		db.close();
		Utility.saveDataToFile("db stat",  "/sdcard/Test/", "Updated");
	}

	public void updateTransaction(){

	}
	public void deletTranscation(){
		SQLiteDatabase db = this.getWritableDatabase();
		// INSERTDATE holds yyyy-MM-dd text and date() returns the same form, so text comparison
		// orders by day; rows dated five or more days before the current UTC day are removed,
		// while rows with NULL INSERTDATE never match and stay.
		String strSQL = "DELETE FROM " + TABLE_NAME + " WHERE " + INSERTDATE + " <= date('now','-5 day')";
		db.execSQL(strSQL);
		db.close();
	}
	public void deleteTrans(){
		SQLiteDatabase db = this.getWritableDatabase();
		// No WHERE clause: every row goes but the table stays.
		String strSQL = "DELETE FROM " + TABLE_NAME;
	db.execSQL(strSQL);
		db.close();
	}
	public void dropTable(){
		SQLiteDatabase db = this.getReadableDatabase();
		// SQLiteOpenHelper runs onCreate only when the database file is first created, so every
		// query on this table fails after the drop.
		String strSQL = "DROP TABLE " + TABLE_NAME;
		db.execSQL(strSQL);
		db.close();
	}
	/**
	 * The database and cursor stay open; getCount forces the query to run so the row count can be
	 * printed.
	 */
	public Cursor getData() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME, null);
		int count = res.getCount();
		System.out.println("Count=====" + count);
	return res;
	}
	/**
	 * Builds one JSONObject per matching row, keyed by column name, with each value read as a
	 * string and NULL stored as an empty string. With no match, moveToFirst leaves the cursor past
	 * the end, so the loop is skipped and an empty array comes back. String.valueOf turns a null
	 * merchantTxnNo into the text null, which is matched literally.
	 */
	public JSONArray getPaymentTransactionByTransRefNo(String merchantTxnNo) {
		final JSONArray JResArray = new JSONArray();
		JSONObject deviceObj = new JSONObject();
		SQLiteDatabase db = this.getReadableDatabase();
		String qry = "select * from " + TABLE_NAME  + " WHERE " + MERCHANTTXNNO + "= ? ";
		System.out.println("Qry=====" + qry);
		Cursor c = db.rawQuery(qry, new String[]{String.valueOf(merchantTxnNo)});
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			int count = c.getColumnCount();

			JSONObject JObjRepresentative = new JSONObject();

			for (int i = 0; i < count; i++) {

				if (c.getColumnName(i) != null) {
					try {
						if (c.getString(i) != null) {
							Log.d("TAG_NAME", c.getString(i));
							JObjRepresentative.put(c.getColumnName(i), c.getString(i));
						} else {
							JObjRepresentative.put(c.getColumnName(i), "");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("TAG_NAME", e.getMessage());
						c.close();
						db.close();

					}
				}
			}
			JResArray.put(JObjRepresentative);
			c.moveToNext();
		}
		c.close();
		Log.d("TAG_NAME", JResArray.toString());
		db.close();
		return JResArray;
	}
	/**
	 * Walks every matching row and keeps the last row's token; returns an empty string when
	 * nothing matches and null when that column is NULL.
	 */
	public String getTokenFromMerchantTxn(String merchantTxnNo) {
		String token = "";
		SQLiteDatabase db = this.getReadableDatabase();
		String qry = "Select " + TOKEN + " from " + TABLE_NAME + " WHERE " + MERCHANTTXNNO + "= ? ";
		System.out.println(" qry====" + qry);
		Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(merchantTxnNo)});
		if (cursor.moveToFirst()) {
			do {
				token = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return token;
	}
	/**
	 * Same query and row-to-JSON conversion as getPaymentTransactionByTransRefNo.
	 */
	public JSONArray getTransactionsByMerchantTxn(String merchantTxnNo) {

		final JSONArray JResArray = new JSONArray();
		JSONObject deviceObj = new JSONObject();
		SQLiteDatabase db = this.getReadableDatabase();
		String qry = "select * from " + TABLE_NAME+ " WHERE " + MERCHANTTXNNO + "= ? ";
		System.out.println("Qry=====" + qry);
		Cursor c = db.rawQuery(qry, new String[]{String.valueOf(merchantTxnNo)});
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			int count = c.getColumnCount();

			JSONObject JObjRepresentative = new JSONObject();

			for (int i = 0; i < count; i++) {

				if (c.getColumnName(i) != null) {
					try {
						if (c.getString(i) != null) {
							Log.d("TAG_NAME", c.getString(i));
							JObjRepresentative.put(c.getColumnName(i), c.getString(i));
						} else {
							JObjRepresentative.put(c.getColumnName(i), "");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("TAG_NAME", e.getMessage());
						c.close();
						db.close();

					}
				}
			}
			JResArray.put(JObjRepresentative);
			c.moveToNext();
		}
		c.close();
		Log.d("TAG_NAME", JResArray.toString());
		db.close();
		return JResArray;
	}

	/**
	 * BETWEEN is inclusive and compares text, so fromDate and toDate must be yyyy-MM-dd like
	 * INSERTDATE; for example days 01 to 05 of one month return rows inserted on days 01 through
	 * 05. Rows without INSERTDATE never match.
	 */
	public JSONArray getTransactionsData(String fromDate, String toDate) {
		final JSONArray JResArray = new JSONArray();
		JSONObject deviceObj = new JSONObject();
		SQLiteDatabase db = this.getReadableDatabase();

		String qry = "select * from " + TABLE_NAME + " where " + INSERTDATE + " between ? and ? ";
		System.out.println("Qry=====" + qry);
		Cursor c = db.rawQuery(qry, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			int count = c.getColumnCount();

			JSONObject JObjRepresentative = new JSONObject();

			for (int i = 0; i < count; i++) {

				if (c.getColumnName(i) != null) {
					try {
						if (c.getString(i) != null) {
							Log.d("TAG_NAME", c.getString(i));
							JObjRepresentative.put(c.getColumnName(i), c.getString(i));
						} else {
							JObjRepresentative.put(c.getColumnName(i), "");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("TAG_NAME", e.getMessage());
						c.close();
						db.close();

					}
				}
			}
			JResArray.put(JObjRepresentative);
			c.moveToNext();
		}
		c.close();
		Log.d("TAG_NAME", JResArray.toString());
		db.close();
		return JResArray;
	}


	public void updateTransactionforRefund(String txnID,String merchantTxnNo){
		SQLiteDatabase db = this.getWritableDatabase();
		// Sets TXNSTATUS to the literal text Refund on every row with this merchantTxnNo.
		String strSQL = "UPDATE " + TABLE_NAME + " SET "  + TXNSTATUS + "='Refund'"
				+" WHERE " + MERCHANTTXNNO + "= ? ";
		System.out.println("strSQL====" + strSQL);
		db.execSQL(strSQL, new Object[]{merchantTxnNo});

		db.close();

	}
	/**
	 * Overwrites the token of every row with this merchantTxnNo; getTokenFromMerchantTxn later
	 * returns it.
	 */
	public void updateTokenTransaction(String strToken, String merchantTxnNo){
		SQLiteDatabase db = this.getWritableDatabase();
		String strSQL = "UPDATE " + TABLE_NAME + " SET " + TOKEN + " =?"
				+" WHERE " + MERCHANTTXNNO + "= ? ";
		System.out.println("strSQL====" + strSQL);
		db.execSQL(strSQL, new Object[]{strToken, merchantTxnNo});

		db.close();
	}
	/**
	 * RESPONSECODE, RESPDESCRIPTION, MERCHANTID and MERCHANTTXNNO must be in param, because
	 * toString on a missing value throws NullPointerException; every other key is optional and is
	 * skipped when absent, leaving that column NULL.
	 */
	public boolean insertTransaction(Map param) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(RESPONSECODE, param.get(RESPONSECODE).toString());
		contentValues.put(RESPDESCRIPTION, param.get(RESPDESCRIPTION).toString());
		contentValues.put(MERCHANTID, param.get(MERCHANTID).toString());
		contentValues.put(MERCHANTTXNNO, param.get(MERCHANTTXNNO).toString());
		if(param.get(TXNSTATUS) != null)
			contentValues.put(TXNSTATUS, param.get(TXNSTATUS).toString());
		if(param.get(TXNID) != null)
			contentValues.put(TXNID, param.get(TXNID).toString());
		if(param.get(TXNRESPONSECODE) != null)
			contentValues.put(TXNRESPONSECODE, param.get(TXNRESPONSECODE).toString());
		if(param.get(TOKEN) != null)
			contentValues.put(TOKEN, param.get(TOKEN).toString());
		if(param.get(AMOUNT) != null)
			contentValues.put(AMOUNT, param.get(AMOUNT).toString());
		if(param.get(INVOICENO) != null)
			contentValues.put(INVOICENO, param.get(INVOICENO).toString());
		if(param.get(POGOTXNSTATUS) != null)
			contentValues.put(POGOTXNSTATUS, param.get(POGOTXNSTATUS).toString());
		if(param.get(AUTHID) != null)
			contentValues.put(AUTHID, param.get(AUTHID).toString());
		if(param.get(PAYMENTDATETIME) != null)
			contentValues.put(PAYMENTDATETIME, param.get(PAYMENTDATETIME).toString());
		if(param.get(PAYMENTID) != null)
			contentValues.put(PAYMENTID, param.get(PAYMENTID).toString());
		if(param.get(ADDLPARAM1) != null)
			contentValues.put(ADDLPARAM1, param.get(ADDLPARAM1).toString());
		// INSERTDATE is today's date in the device's default time zone and is written only when a
		// payment date-time is given; rows without one are never selected by getTransactionsData
		// or removed by deletTranscation.
		if(param.get(PAYMENTDATETIME) != null) {
			String pattern = "yyyy-MM-dd";
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			String dateInString = format.format(new Date());
			contentValues.put(INSERTDATE, dateInString);
		}
		// insert returns -1 on failure instead of throwing; that value is not read here.
		db.insert("transactions", null, contentValues);
		return true;
	}

	public int numberOfRows(){
		SQLiteDatabase db = this.getReadableDatabase();
		int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		return numRows;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping and recreating discards every stored transaction on any version change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
