/*
 * Holds one survey question: its id, survey id, text, icon URL, answer type, the answer voted,
 * ordering, deadline and vote date, with plain get/set pairs and no validation. orderBy starts at
 * 0, discovered starts null, and the other reference fields start null.
 */
package com.talbevan.android.db.pojo;

public class Question {

	private long id;
	private long idSurvey;
	private String question;
	private String iconsURL;
	private String answerType;
	/**
	 * The voted answer is kept as a String; nothing here checks it against answerType.
	 */
	private String answerVoted;
	private int orderBy=0;
	private Boolean discovered;
	private long deadline;
	private long voteDate;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * The IconURL accessors read and write the iconsURL field.
	 */
	public String getIconURL() {
		return iconsURL;
	}
	public void setIconURL(String iconURL) {
		this.iconsURL = iconURL;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public long getIdSurvey() {
		return idSurvey;
	}
	public void setIdSurvey(long idSurvey) {
		this.idSurvey = idSurvey;
	}
	
	public String getAnswerType() {
		return answerType;
	}
	public void setAnswerType(String answerType) {
		this.answerType = answerType;
	}
	
	public String getAnswerVoted() {
		return answerVoted;
	}
	public void setAnswerVoted(String answerVoted) {
		this.answerVoted = answerVoted;
	}
	public Boolean getDiscovered() {
		return discovered;
	}
	public void setDiscovered(Boolean discovered) {
		this.discovered = discovered;
	}
	public int getOrderBy() {
    return orderBy;
  }
  public void setOrderBy(int orderBy) {
    this.orderBy = orderBy;
  }
  public long getDeadline() {
    return deadline;
  }
  public void setDeadline(long deadline) {
    this.deadline = deadline;
  }
  
  public long getVoteDate() {
    return voteDate;
  }
  public void setVoteDate(long voteDate) {
    this.voteDate = voteDate;
  }
  
}
