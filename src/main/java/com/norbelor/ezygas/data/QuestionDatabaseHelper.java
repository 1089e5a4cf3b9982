/*
 * Stores question records, thirteen text columns each, in one SQLite table. SQLiteOpenHelper runs
 * onCreate on first open and onUpgrade when DATABASE_VERSION rises, and every other method fetches
 * the writable database itself. addQuestionItem inserts one QuestionData, getQuestionItemList
 * reads every row back by column position, and getSize counts rows. There is no single-row update
 * or delete, so replacing the set takes deleteQuestionItem followed by one addQuestionItem per
 * question.
 */
package com.norbelor.ezygas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class QuestionDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "QuestionsDB.db";

	private final static int DATABASE_VERSION = 1;

	public final static String TABLE_QUESTION = "QuestionTable";

	public static final String ID = "ID";
	public static final String QREFNO = "qrefno";
	public static final String QTYPE = "qtype";
	public static final String QDESC = "qdesc";
	public static final String ANSCNTRLTYPE = "anscntrltype";
	public static final String CNTRLSTRING = "cntrlstring";
	public static final String ISMANDATORY = "ismandatory";
	public static final String RATING = "rating";
	public static final String CORRECTANSWER = "correctanswer";
	public static final String LANGUAGECODE = "languagecode";
	public static final String VERSION = "version";
	public static final String ISACTIVE = "isactive";
	public static final String INSPTYPE = "insptype";

	public QuestionDatabaseHelper(final Context context) {
		super(context, context.getFilesDir() + DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Maps all thirteen fields by column name. A null in any of them breaks a NOT NULL column; the
	 * exception is caught and printed and 0 is returned, so a result of 0 means the question was
	 * not stored.
	 */
	public long addQuestionItem(final QuestionData questionItem) {
		long lastId = 0;
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.put(QuestionDatabaseHelper.ID, questionItem.getId());
			values.put(QuestionDatabaseHelper.QREFNO, questionItem.getQrefno());
			values.put(QuestionDatabaseHelper.QTYPE, questionItem.getQtype());
			values.put(QuestionDatabaseHelper.QDESC, questionItem.getQdesc());
			values.put(QuestionDatabaseHelper.ANSCNTRLTYPE,
					questionItem.getAnscntrltype());
			values.put(QuestionDatabaseHelper.CNTRLSTRING,
					questionItem.getCntrlstring());
			values.put(QuestionDatabaseHelper.ISMANDATORY,
					questionItem.getIsmandatory());
			values.put(QuestionDatabaseHelper.RATING, questionItem.getRating());
			values.put(QuestionDatabaseHelper.CORRECTANSWER,
					questionItem.getCorrectanswer());
			values.put(QuestionDatabaseHelper.LANGUAGECODE,
					questionItem.getLanguagecode());
			values.put(QuestionDatabaseHelper.VERSION, questionItem.getVersion());
			values.put(QuestionDatabaseHelper.ISACTIVE,
					questionItem.getIsactive());
			values.put(QuestionDatabaseHelper.INSPTYPE,
					questionItem.getInsptype());

			// The returned value is SQLite's implicit rowid, since ID is a plain TEXT column and
			// not the key.
			lastId = database.insertOrThrow(QuestionDatabaseHelper.TABLE_QUESTION,
					null, values);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		return lastId; // return row no of inserted row
	}

	/**
	 * Removes all rows in one statement and keeps the table. Errors are caught and printed, so
	 * callers get no signal of failure.
	 */
	public void deleteQuestionItem() {
		try {
			final SQLiteDatabase database = this.getWritableDatabase();
			String qry = "DELETE FROM " + QuestionDatabaseHelper.TABLE_QUESTION;
			database.execSQL(qry);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<QuestionData> getQuestionItemList() {
		final SQLiteDatabase database = this.getWritableDatabase();
		// ID is TEXT, so the descending order compares strings: "9" sorts before "10", and "10"
		// before "1".
		final String qry = "SELECT " + " * FROM "
				+ QuestionDatabaseHelper.TABLE_QUESTION + " order by "
				+ QuestionDatabaseHelper.ID + " desc";
		// No arguments are bound, because the query is built only from constants.
		final Cursor csr = database.rawQuery(qry, null);
		final ArrayList<QuestionData> questionItemList = new ArrayList<>();

		try {
			if (csr.moveToFirst()) {
				do {
					final QuestionData questionItem = new QuestionData();

					// Indexes 0 to 12 follow the column order in onCreate. Adding or moving a
					// column there shifts every index here.
					questionItem.setId(csr.getString(0));
					questionItem.setQrefno(csr.getString(1));
					questionItem.setQtype(csr.getString(2));
					questionItem.setQdesc(csr.getString(3));
					questionItem.setAnscntrltype(csr.getString(4));
					questionItem.setCntrlstring(csr.getString(5));
					questionItem.setIsmandatory(csr.getString(6));
					questionItem.setRating(csr.getString(7));
					questionItem.setCorrectanswer(csr.getString(8));
					questionItem.setLanguagecode(csr.getString(9));
					questionItem.setVersion(csr.getString(10));
					questionItem.setIsactive(csr.getString(11));
					questionItem.setInsptype(csr.getString(12));

					questionItemList.add(questionItem);
				} while (csr.moveToNext());
			}
		} finally {
			csr.close();
		}

		return questionItemList;
	}

	public int getSize() {
		final SQLiteDatabase database = this.getWritableDatabase();
		final String qry = "SELECT *" + " FROM "
				+ QuestionDatabaseHelper.TABLE_QUESTION;
		int totalNumberOfRows = 0;
		final Cursor csr = database.rawQuery(qry, null);
		// Counts by stepping the cursor once per row, so an empty table gives 0. The finally block
		// closes the cursor even if stepping throws.
		try {
			if (csr.moveToFirst()) {
				do {
					totalNumberOfRows++;
				} while (csr.moveToNext());
			}
		} finally {
			csr.close();
		}
		return totalNumberOfRows;
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {

		final String createTableScript = "CREATE TABLE "
				+ QuestionDatabaseHelper.TABLE_QUESTION + "("
				+ QuestionDatabaseHelper.ID + " TEXT  NOT NULL,"
				+ QuestionDatabaseHelper.QREFNO + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.QTYPE + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.QDESC + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.ANSCNTRLTYPE + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.CNTRLSTRING + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.ISMANDATORY + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.RATING + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.CORRECTANSWER + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.LANGUAGECODE + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.VERSION + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.ISACTIVE + " TEXT NOT NULL,"
				+ QuestionDatabaseHelper.INSPTYPE + " TEXT NOT NULL)";

		database.execSQL(createTableScript);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {

		// Drops every stored question and rebuilds the empty table. This is reached only when
		// DATABASE_VERSION is raised above 1.
		database.execSQL("DROP TABLE IF EXISTS "
				+ QuestionDatabaseHelper.TABLE_QUESTION);
		this.onCreate(database);
	}

}
