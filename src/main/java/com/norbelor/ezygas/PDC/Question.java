/*
 * Holds one question as a plain bean: reference number, description, the given answer in anser and
 * the correct answer, each set and read through an accessor with no checks.
 */
package com.norbelor.ezygas.PDC;

public class Question {

		String qrefNo;
		String qdesc;
		String anser;
		public String getAnser() {
			return anser;
		}

		public String getCorrectAnswer() {
			return correctAnswer;
		}

		String correctAnswer;
		public String getQdesc() {
			return qdesc;
		}

		public String getQrefNo() {
			return qrefNo;
		}


		public void setAnser(String anser) {
			this.anser = anser;
		}

		public void setCorrectAnswer(String correctAnswer) {
			this.correctAnswer = correctAnswer;
		}

		public void setQdesc(String qdesc) {
			this.qdesc = qdesc;
		}

		public void setQrefNo(String qrefNo) {
			this.qrefNo = qrefNo;
		}


	
}
