/*
 * Keeps sync records in a local SQLite table, one row of nineteen TEXT columns per SyncData, and
 * converts between rows and beans. Insert copies a bean's getters into ContentValues; the list
 * queries read each row back by column position, so the column order in onCreate and the indexes
 * used in the readers must stay in step. Status changes are UPDATE statements keyed on consumer
 * number, so each one rewrites every row for that consumer. Insert and delete-all print and
 * swallow exceptions, while the other methods let them propagate.
 */
package com.norbelor.ezygas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SyncDatabaseHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "SyncDB.db";
	/**
	 * Raising this version makes onUpgrade drop and recreate the table, losing every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column names; their order in the CREATE statement fixes the cursor positions 0 to 18 that
	 * the list queries read, with Close_type at 16 and Delivery_Date at 17.
	 */
	public static final String ID="ID";
	public static final String DISTRIBUTOR_CODE="Distributor_Code";
	public static final String CONSUMER_NO="Consumer_No_";
	public static final String CONSUMER_NAME="Consumer_Name";
	public static final String ORDER_NO="Order_No";
	public static final String ORDER_DATE="Order_Date";
	public static final String CASH_MEMO_NO="Cash_Memo_No";
	public static final String CASH_MEMO_DATE="Cash_Memo_Date";
	public static final String REFILL_QUANTITY="Refill_Quantity";
	public static final String REFILL_PRICE="Refill_Price";
	public static final String MOBILE_NO="Mobile_No_";
	public static final String EMAIL_ADDRESS="Email_Address";
	public static final String DAC_CODE="DAC_Code";
	public static final String SMARTCARDNUM="SmartCardno";
	public static final String STATUS="Status";
	public static final String REMARKS="Remarks";
	public static final String CLOSE_TYPE="Close_type";
	public static final String DELIVERY_DATE="Delivery_Date";
	public static final String UPDATE_TYPE="Update_type";

	/**
	 * onCreate spells this name as a literal, so renaming the table needs both places changed.
	 */
	public static final String TABLE_NAME = "SyncTable";
            
    public SyncDatabaseHelper(Context context)
    {
        // The database name is the files-directory path string with DATABASE_NAME appended
        // directly, with no separator added.
        super(context, context.getFilesDir()+DATABASE_NAME, null, DATABASE_VERSION); 
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT NOT NULL and no key or uniqueness is declared, so duplicate IDs are
        // accepted while any null value makes an insert fail.
        db.execSQL("CREATE TABLE SyncTable("
                    + ID+" TEXT  NOT NULL,"
                    + DISTRIBUTOR_CODE + " TEXT NOT NULL,"
                    + CONSUMER_NO + " TEXT NOT NULL,"
                    + CONSUMER_NAME + " TEXT NOT NULL,"
                    + ORDER_NO + " TEXT NOT NULL,"
                    + ORDER_DATE + " TEXT NOT NULL,"
                    + CASH_MEMO_NO + " TEXT NOT NULL,"
                    + CASH_MEMO_DATE + " TEXT NOT NULL,"
                    + REFILL_QUANTITY + " TEXT NOT NULL,"
                    + REFILL_PRICE + " TEXT NOT NULL,"
                    + MOBILE_NO + " TEXT NOT NULL,"
                    + EMAIL_ADDRESS + " TEXT NOT NULL,"
                    + DAC_CODE + " TEXT NOT NULL,"
                    + SMARTCARDNUM + " TEXT NOT NULL,"
                    + STATUS + " TEXT NOT NULL,"
                    + REMARKS + " TEXT NOT NULL,"
                    + CLOSE_TYPE + " TEXT NOT NULL,"
                    + DELIVERY_DATE + " TEXT NOT NULL,"
                    + UPDATE_TYPE + " TEXT NOT NULL)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all data rather than migrating it, then rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns the new row id from insertOrThrow, or 0 when anything throws, for example when a
     * bean getter returns null and hits a NOT NULL column; a 0 return is the only sign the insert
     * failed.
     */
    public long addSyncDataItem(SyncData syncdata){
		 long newId=0;
	        try {
	        	SQLiteDatabase db = this.getWritableDatabase();	        
		        ContentValues values = new ContentValues();
		        values.put(ID, syncdata.getID());
		        values.put(DISTRIBUTOR_CODE, syncdata.getDistributorcode());
		        values.put(CONSUMER_NO, syncdata.getConsumerno());
		        values.put(CONSUMER_NAME, syncdata.getConsumername());
		        values.put(ORDER_NO, syncdata.getOrderno());
		        values.put(ORDER_DATE, syncdata.getOrderdate());
		        values.put(CASH_MEMO_NO, syncdata.getCashmemono());
		        values.put(CASH_MEMO_DATE, syncdata.getCashmemodate());
		        values.put(REFILL_QUANTITY, syncdata.getRefillquantity());
		        values.put(REFILL_PRICE, syncdata.getRefillprice());
		        values.put(MOBILE_NO, syncdata.getMobileno());
		        values.put(EMAIL_ADDRESS, syncdata.getEmailaddress());
		        values.put(DAC_CODE, syncdata.getDaccode());
				values.put(SMARTCARDNUM, syncdata.getSmartCardno());
		        values.put(STATUS, syncdata.getStatus());
		        values.put(REMARKS, syncdata.getRemarks());
		        // Close type is always stored as an empty string, whatever the bean holds, which
		        // also keeps this NOT NULL column satisfied.
		        values.put(CLOSE_TYPE,"");
		        values.put(DELIVERY_DATE, syncdata.getDeliverydate());
		        values.put(UPDATE_TYPE, syncdata.getUpdate());
		        newId = db.insertOrThrow(TABLE_NAME, null, values);
	        }
	        catch (Exception e) {
				e.printStackTrace();
			}	        
	        return newId;	
	}

    public ArrayList<SyncData> getSyncDataItemList() {
        SQLiteDatabase db = this.getWritableDatabase();
        // ID is TEXT, so the descending sort compares characters, not numbers: IDs 9, 10 and 2
        // come back as 9, 2, 10.
        String query = "SELECT  * FROM " + TABLE_NAME+" order by ID desc";
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<SyncData> item = new ArrayList<SyncData>();
        try{
			// An empty table skips the loop and returns an empty list; the finally block closes
			// the cursor even if a read throws.
			if (cursor.moveToFirst()) {
				do{
					SyncData Items = new SyncData();
					Items.setID(cursor.getString(0));
					Items.setDistributorcode(cursor.getString(1));
					Items.setConsumerno(cursor.getString(2));
					Items.setConsumername(cursor.getString(3));
					Items.setOrderno(cursor.getString(4));
					Items.setOrderdate(cursor.getString(5));
					Items.setCashmemono(cursor.getString(6));
					Items.setCashmemodate(cursor.getString(7));
					Items.setRefillquantity(cursor.getString(8));
					Items.setRefillprice(cursor.getString(9));
					Items.setMobileno(cursor.getString(10));
					Items.setEmailaddress(cursor.getString(11));
					Items.setDaccode(cursor.getString(12));
					Items.setSmartCardno(cursor.getString(13));
					Items.setStatus(cursor.getString(14));
					Items.setRemarks(cursor.getString(15));
					// Delivery date is read from position 17 and close type from 16; position 18,
					// the update type, is not read here, so getUpdate stays null on these beans.
					Items.setDeliverydate(cursor.getString(17));
					Items.setCloseType(cursor.getString(16));
				    item.add(Items);
				}while(cursor.moveToNext());
			}
		}finally{
			cursor.close();
		}
        return item;
    }

    public ArrayList<SyncData> getSelectedSyncDataItemList(String consumerno) {
	    SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT  * FROM " + TABLE_NAME+" where "+CONSUMER_NO+ "= ?";
        // String.valueOf on a null argument yields the text "null", so a null consumer number
        // matches only rows holding that literal text.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(consumerno)});
        ArrayList<SyncData> item = new ArrayList<SyncData>();
        try{
			if (cursor.moveToFirst()) {
				do{
					SyncData Items = new SyncData();
					Items.setID(cursor.getString(0));
			        Items.setDistributorcode(cursor.getString(1));
			        Items.setConsumerno(cursor.getString(2));
			        Items.setConsumername(cursor.getString(3));
			        Items.setOrderno(cursor.getString(4));
			        Items.setOrderdate(cursor.getString(5));
			        Items.setCashmemono(cursor.getString(6));
			        Items.setCashmemodate(cursor.getString(7));
			        Items.setRefillquantity(cursor.getString(8));
			        Items.setRefillprice(cursor.getString(9));
					Items.setMobileno(cursor.getString(10));
					Items.setEmailaddress(cursor.getString(11));
					Items.setDaccode(cursor.getString(12));
					Items.setSmartCardno(cursor.getString(13));
					Items.setStatus(cursor.getString(14));
					Items.setRemarks(cursor.getString(15));
					Items.setDeliverydate(cursor.getString(17));
					Items.setCloseType(cursor.getString(16));
				    item.add(Items);
				}while(cursor.moveToNext());
			}
		}finally{
			cursor.close();
		}
        return item;
    }

    /**
     * Same row-to-bean mapping as the consumer query, filtered on the SmartCardno column instead;
     * no ORDER BY is given, so row order is whatever SQLite returns.
     */
    public ArrayList<SyncData> getSelectedSmartcardnumSyncDataItemList(String smartcardnumber) {
	    SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT  * FROM " + TABLE_NAME+" where "+SMARTCARDNUM+ "= ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(smartcardnumber)});
        ArrayList<SyncData> item = new ArrayList<SyncData>();
        try{
			if (cursor.moveToFirst()) {
				do{
					SyncData Items = new SyncData();
					Items.setID(cursor.getString(0));
					Items.setDistributorcode(cursor.getString(1));
					Items.setConsumerno(cursor.getString(2));
					Items.setConsumername(cursor.getString(3));
					Items.setOrderno(cursor.getString(4));
					Items.setOrderdate(cursor.getString(5));
					Items.setCashmemono(cursor.getString(6));
					Items.setCashmemodate(cursor.getString(7));
					Items.setRefillquantity(cursor.getString(8));
					Items.setRefillprice(cursor.getString(9));
					Items.setMobileno(cursor.getString(10));
					Items.setEmailaddress(cursor.getString(11));
					Items.setDaccode(cursor.getString(12));
					Items.setSmartCardno(cursor.getString(13));
					Items.setStatus(cursor.getString(14));
					Items.setRemarks(cursor.getString(15));
					Items.setDeliverydate(cursor.getString(17));
					Items.setCloseType(cursor.getString(16));
					item.add(Items);
				}while(cursor.moveToNext());
			}
		}finally{
			cursor.close();
		}
        return item;
    }

    /**
     * Filters by exact Status text, such as the 'D', 'U' or 'T' values the update methods below
     * write.
     */
    public ArrayList<SyncData> getStatusSelectedSyncDataItemList(String statusNo) {
	    SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT  * FROM " + TABLE_NAME+" where "+STATUS+ "= ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(statusNo)});
        ArrayList<SyncData> item = new ArrayList<SyncData>();
        try{
			if (cursor.moveToFirst()) {
				do{
					SyncData Items = new SyncData();
					Items.setID(cursor.getString(0));
			        Items.setDistributorcode(cursor.getString(1));
			        Items.setConsumerno(cursor.getString(2));
			        Items.setConsumername(cursor.getString(3));
			        Items.setOrderno(cursor.getString(4));
			        Items.setOrderdate(cursor.getString(5));
			        Items.setCashmemono(cursor.getString(6));
			        Items.setCashmemodate(cursor.getString(7));
			        Items.setRefillquantity(cursor.getString(8));
			        Items.setRefillprice(cursor.getString(9));
					Items.setMobileno(cursor.getString(10));
					Items.setEmailaddress(cursor.getString(11));
					Items.setDaccode(cursor.getString(12));
					Items.setSmartCardno(cursor.getString(13));
					Items.setStatus(cursor.getString(14));
					Items.setRemarks(cursor.getString(15));
					Items.setDeliverydate(cursor.getString(17));
					Items.setCloseType(cursor.getString(16));
					// Unlike the other list queries, this one also reads position 18, so its beans
					// carry the update type.
					Items.setUpdate(cursor.getString(18));
				    item.add(Items);
				}while(cursor.moveToNext());
			}
		}finally{
			cursor.close();
		}
        return item;
    }

    /**
     * Counts rows for one consumer whose Update_type is exactly 'DP'; updateFinalStatusnew changes
     * that column to 'DD', which takes those rows out of this count.
     */
    public  int getPendingUnDeliveredCount(String consumerno) {
    	SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME+" WHERE "+CONSUMER_NO+"=? AND "+UPDATE_TYPE+"='DP'";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(consumerno)});
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) 
        {
            cursor.moveToNext();
        }
        // The result comes from getCount(), so it does not depend on where the loop left the
        // cursor; no matching rows gives 0.
        int count = cursor.getCount();
        cursor.close();
        return count;
	}

    /**
     * Counts all rows by stepping the cursor once per row; an empty table gives 0.
     */
    public int getSize() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
    	Cursor cursor = db.rawQuery(query, null);
        int size = 0;
        if(cursor.moveToFirst())
        {
        	do {
        		++size;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return size;
	}

    // The UPDATE statements run through rawQuery; moveToFirst() makes them execute.
    public void updateDeliveryStatus(String consumerno,String deliverydate) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    // Sets status 'D' on every row with this consumer number, then writes the delivery date to
	    // the same rows in a second, separate statement.
	    String query = "UPDATE " + TABLE_NAME+" SET "+STATUS+" ='D' WHERE "+CONSUMER_NO+ "=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(consumerno)});
        if (cursor.moveToFirst()) {}
        cursor.close();
	    String query1 = "UPDATE " + TABLE_NAME+" SET "+DELIVERY_DATE+" =? WHERE "+CONSUMER_NO+ " = ?";
        Cursor cursor1 = db.rawQuery(query1, new String[]{String.valueOf(deliverydate), String.valueOf(consumerno)});
        if (cursor1.moveToFirst()) {}
        cursor1.close();
	}

	public void updateUnDeliveryStatus(String consumerno,String remarks) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Marks every row of the consumer 'U' and then stores the remarks on them, again as two
		// separate statements.
		String query = "UPDATE " + TABLE_NAME+" SET "+STATUS+" ='U' WHERE "+CONSUMER_NO+ " = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(consumerno)});
		if (cursor.moveToFirst()) {}
		cursor.close();
	    String query1 = "UPDATE " + TABLE_NAME+" SET "+REMARKS+" =? WHERE "+CONSUMER_NO+ " = ?";
        Cursor cursor1 = db.rawQuery(query1, new String[]{String.valueOf(remarks), String.valueOf(consumerno)});
        if (cursor1.moveToFirst()) {}
        cursor1.close();
	}

	public void updateFinalStatus(String consumerno) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Status 'T' for all of the consumer's rows.
		String query = "UPDATE " + TABLE_NAME+" SET "+STATUS+" ='T' WHERE "+CONSUMER_NO+ "=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(consumerno)});
        if (cursor.moveToFirst()) {}
        cursor.close();
	}

	public void updateFinalStatusnew(String consumerno) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Changes Update_type, not Status, to 'DD' for all the consumer's rows.
		String query = "UPDATE " + TABLE_NAME+" SET "+UPDATE_TYPE+" ='DD' WHERE "+CONSUMER_NO+ "=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(consumerno)});
        if (cursor.moveToFirst()) {}
        cursor.close();
	}

	public void updateStatus(String consumerno,String statusnew) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Writes any caller-supplied status text; a null status becomes the text "null" through
		// String.valueOf and so still satisfies NOT NULL.
		String query = "UPDATE " + TABLE_NAME+" SET "+STATUS+" =? WHERE "+CONSUMER_NO+ "=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(statusnew), String.valueOf(consumerno)});
        if (cursor.moveToFirst()) {}
        cursor.close();
	}

	/**
	 * Empties the table but keeps its definition; any exception is printed and swallowed, so the
	 * caller gets no signal of failure.
	 */
	public void deleteAllSyncItems() {
		try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String query = "DELETE FROM " + TABLE_NAME ;
	        db.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
