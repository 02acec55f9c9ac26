/*
 * Holds one notice's title, text, release time and order. The boxed Long and Integer fields stay
 * null when no value has been set.
 */
package com.talbevan.android.db.pojo;

/**
 * A notice of an event as getNotice reads it; orderBy is the reply's "n".
 */
public class Notice {

	private Long releaseTime;
	private String text;
	private String title;
	private Integer orderBy;

	public void setReleaseTime(Long releaseTime) {
		this.releaseTime = releaseTime;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(Integer orderBy) {
		this.orderBy = orderBy;
	}
}
