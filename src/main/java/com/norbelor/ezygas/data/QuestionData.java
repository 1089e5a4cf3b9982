/*
 * Holds one QuestionTable row as thirteen strings and does not parse flags, ratings or versions.
 * getQuestionItemList fills the fields from columns 0 to 12 in declaration order, and
 * addQuestionItem writes each one back. Every column is NOT NULL, so all thirteen must be set
 * before an insert, or it fails and returns 0.
 */
package com.norbelor.ezygas.data;

public class QuestionData {

	/**
	 * Not a database key: QuestionTable's ID is TEXT with no unique constraint, so duplicates are
	 * stored as separate rows.
	 */
	private String id;
	private String qrefno;
	private String qtype;
	private String qdesc;
	private String anscntrltype;
	private String cntrlstring;
	/**
	 * Stored and returned as text; nothing here checks its value.
	 */
	private String ismandatory;
	private String rating;
	private String correctanswer;
	private String languagecode;
	private String version;
	private String isactive;
	/**
	 * Last column, read at index 12.
	 */
	private String insptype;

	public String getAnscntrltype() {
		return anscntrltype;
	}

	public String getCntrlstring() {
		return cntrlstring;
	}

	public String getCorrectanswer() {
		return correctanswer;
	}

	public String getId() {
		return id;
	}

	public String getInsptype() {
		return insptype;
	}

	public String getIsactive() {
		return isactive;
	}

	public String getIsmandatory() {
		return ismandatory;
	}

	public String getLanguagecode() {
		return languagecode;
	}

	public String getQdesc() {
		return qdesc;
	}

	public String getQrefno() {
		return qrefno;
	}

	public String getQtype() {
		return qtype;
	}

	public String getRating() {
		return rating;
	}

	public String getVersion() {
		return version;
	}

	public void setAnscntrltype(final String anscntrltype) {
		this.anscntrltype = anscntrltype;
	}

	public void setCntrlstring(final String cntrlstring) {
		this.cntrlstring = cntrlstring;
	}

	public void setCorrectanswer(final String correctanswer) {
		this.correctanswer = correctanswer;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setInsptype(final String insptype) {
		this.insptype = insptype;
	}

	public void setIsactive(final String isactive) {
		this.isactive = isactive;
	}

	public void setIsmandatory(final String ismandatory) {
		this.ismandatory = ismandatory;
	}

	public void setLanguagecode(final String languagecode) {
		this.languagecode = languagecode;
	}

	public void setQdesc(final String qdesc) {
		this.qdesc = qdesc;
	}

	public void setQrefno(final String qrefno) {
		this.qrefno = qrefno;
	}

	public void setQtype(final String qtype) {
		this.qtype = qtype;
	}

	public void setRating(final String rating) {
		this.rating = rating;
	}

	public void setVersion(final String version) {
		this.version = version;
	}
}
