/*
 * Reads, adds and deletes rows of a SQLite table named Question, each row holding QrefNo, Question
 * and ExpectedA. The constructor only builds the helper, so open() must be called first to get the
 * writable database that every query method uses. close() releases the database through the
 * helper. Rows come back either as a list of Question objects built by cursorToQuestion or as a
 * raw cursor.
 */
package com.norbelor.ezygas.PDC;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RegisterDataSource {

	// Database fields
	private SQLiteDatabase database;
	private RegisterDataBaseHelperPDC databaseHelper;
	/**
	 * Order matters: cursorToQuestion reads indexes 0, 1 and 2 as QrefNo, Question and
	 * ExpectedA.
	 */
	private String[] columns = { "QrefNo", "Question", "ExpectedA" };

	public RegisterDataSource(Context context) {
		Log.v("constructor",
				"Inside onconstructor of RegisterDataSource");
		databaseHelper = new RegisterDataBaseHelperPDC(context);

	}

	// Converting Cursor to Object
	private Question cursorToQuestion(Cursor cursor) {
		Log.v("cursorToQuestion",
				"Inside cursorToQuestion of RegisterDataSource");
		Question question = new Question();

		// Reads by column position; getAllQuestions uses SELECT *, so there the table's own column
		// order must be QrefNo, Question, ExpectedA.
		question.setQrefNo(cursor.getString(0));
		question.setQdesc(cursor.getString(1));

		question.setCorrectAnswer(cursor.getString(2));
		
		return question;
	}

	public void close() {
		Log.v("close", "Inside close of RegisterDataSource");
		databaseHelper.close();
	}

	public void delete(int id) {
		Log.v("delete", "Inside delete of RegisterDataSource id=" + id);
		// Compares QrefNo with the id as a number and removes every row that matches; if none
		// match, nothing changes.
		database.delete("Question",
				"QrefNo = " + id, null);
	}

	public void deleteAllQuestions() {
		database.execSQL("delete from Question");
		// Closes the database handle too, so open() must be called again before any further query.
		database.close();
	}

	// Adding all the questions into a list from Database
	public List<Question> getAllQuestions() {
		Log.v("getAllQuestions",
				"Inside getAllQuestions of RegisterDataSource");
		List<Question> questions = new ArrayList<Question>();

		Cursor cursor = database.rawQuery("SELECT * FROM Question", null);

		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Question qdetails = cursorToQuestion(cursor);
			questions.add(qdetails);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return questions;
	}

	public Cursor getAllQuestionsCursor() {
		Log.v("getAllQuestionsCursor",
				"Inside getAllQuestionsCursor of RegisterDataSource");
		Cursor cursor = database.query(
				"Question", columns, null, null,
				null, null, null, null);
		Log.v("Cursor", cursor.toString());
		// The cursor is left open; the caller owns it and must close it.
		return cursor;
	}

	public long insertQuestion(Question question) {
		Log.v("insertQuestion",
				"Inside insertQuestion of RegisterDataSource");
		ContentValues values = new ContentValues();

		values.put("QrefNo", question.getQrefNo());
		values.put("Question", question.getQdesc());
		values.put("ExpectedA", question.getCorrectAnswer());
		
		// Returns the new row ID, or -1 if the insert fails.
		return database.insert("Question", null,
				values);
	}

	public void open() {
		Log.v("open", "Inside open of RegisterDataSource");
		database = databaseHelper.getWritableDatabase();
	}
}
