package com.talbevan.android.db.pojo;

import twitter4j.Status;

/**
 * Tweet (Pojo per la gestione dei tweet)
 */
public class Tweet {
	
	/**
	 * the text of the tweet
	 */
	private String text;
	
	/**
	 * screen name of the user who posted the tweet
	 */
	private String from_user;
	
	/**
	 * user name of the user who posted the tweet
	 */
	private String from_user_name;
	
	/**
	 * the time the tweet was created
	 */
	private String created_at;
	
	/**
	 * the screen name of the user who posted a retweet... null if tweet is not a retweet
	 */
	private String reTweetFromUser;
	
	/**
	 * the id of the tweet
	 */
	private long id;
	
	/**
	 * total number of times tweet has been retweeted
	 */
	private long reTweetCount;
	
	/**
	 * url of the avatar for the user
	 */
	private String imgUrl;
	
	/**
	 * flag per distinguere i tweet da parte dell utente loggato o da altri
	 */
	private int whoIs;
		
	/**
	 * Holds the twitter4j Status next to the copied fields. The setters never keep the two in
	 * step.
	 */
	private Status status;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFromUser() {
		return from_user;
	}

	public void setFromUser(String from) {
		this.from_user = from;
	}

	public String getFromUserName() {
		return from_user_name;
	}

	public void setFromUserName(String from_user_name) {
		this.from_user_name = from_user_name;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	/**
	 * Stays null until set, so callers must handle null for non-retweets.
	 */
	public String getReTweetFromUser() {
		return reTweetFromUser;
	}

	public void setReTweetFromUser(String reTweetFromUser) {
		this.reTweetFromUser = reTweetFromUser;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Stored as long, so large retweet counts fit without overflow.
	 */
	public long getReTweetCount() {
		return reTweetCount;
	}

	public void setReTweetCount(long reTweetCount) {
		this.reTweetCount = reTweetCount;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * The meaning of each whoIs value is not defined in this class.
	 */
	public int getWhoIs() {
		return whoIs;
	}

	public void setWhoIs(int whoIs) {
		this.whoIs = whoIs;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

}
