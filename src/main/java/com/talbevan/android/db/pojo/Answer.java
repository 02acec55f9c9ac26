/*
 * Holds one answer's text together with its own ID and the ID of the question it belongs to.
 */
package com.talbevan.android.db.pojo;

public class Answer {

	private long idAnswer;
	private long idQuestion;
	private String answer;

	public long getIdAnswer() {
		return idAnswer;
	}
	public void setIdAnswer(long idAnswer) {
		this.idAnswer = idAnswer;
	}
	public void setIdQuestion(long idQuestion) {
		this.idQuestion = idQuestion;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
