/*
 * Holds the titolo, urlImg and urlVideo strings of one gallery entry, each with a plain getter and
 * setter.
 */
package com.talbevan.android.db.pojo;

public class Gallery {

	private String titolo;
	private String urlImg;
	private String urlVideo;

	public String getTitolo() {
		return titolo;
	}
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	public String getUrlImg() {
		return urlImg;
	}
	public void setUrlImg(String urlImg) {
		this.urlImg = urlImg;
	}
	public String getUrlVideo() {
		return urlVideo;
	}
	public void setUrlVideo(String urlVideo) {
		this.urlVideo = urlVideo;
	}
}
