/*
 * Keeps a SQLite database with one table holding each question's reference number, text and
 * expected answer, and reads the question texts back as a list. SQLiteOpenHelper creates the table
 * on first open and drops and recreates it on a version change, so stored rows are lost then.
 */
package com.norbelor.ezygas.PDC;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class RegisterDataBaseHelperPDC extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "QUESTIONS.db";
	public static final int DATABASE_VERSION = 2;

	public static final String TABLE_QUESTIONS = "Question";
	public static final String COLUMN_QUESTIONNO = "QrefNo";
	public static final String COLUMN_QUESTION = "Question";
	public static final String COLUMN_EXPECTED_ANSWER = "ExpectedA";

	public RegisterDataBaseHelperPDC(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.v("constructor",
				"Inside constructor of RegisterDatabaseHelper");

	}

	@Override
	public void onCreate(SQLiteDatabase sqld) {

		try
		{
			// All three columns are text with no key, so duplicate reference numbers are accepted;
			// a creation error is only logged.
			sqld.execSQL("create table " + TABLE_QUESTIONS + " (" + COLUMN_QUESTIONNO
                + " text,"+COLUMN_QUESTION +" text ,"+COLUMN_EXPECTED_ANSWER+" text);");
				
		}
		catch(Exception e)
		{
			Log.i("create errorlog", (e.toString())+"");
		}


	}

	@Override
	public void onUpgrade(SQLiteDatabase sqld, int version_old, int current_version) {
		Log.v("onUpgrade",
				"Inside onUpgrade of RegisterDatabaseHelper");
		// An upgrade discards the existing questions before recreating the table.
		sqld.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);
		sqld.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);

		onCreate(sqld);
	}

	
	public ArrayList getQuestionTexts() {
		SQLiteDatabase SQ = this.getWritableDatabase();
		ArrayList array_list = new ArrayList();
		Cursor res = SQ.rawQuery("select * from Question ", null);
		// the cursor starts before the first row, so moveToNext visits every row
		while (res.moveToNext()) {
			// Column index 1 is Question, following the column order in onCreate's create
			// statement.
			array_list.add(res.getString(1));
		}
		res.close();
		SQ.close();
		return array_list;
	}
}
