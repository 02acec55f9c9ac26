/*
 * Holds one message: text, author nickname, profile image, time, id, ordering, title and vote
 * data, with plain get/set pairs. Two setters differ from the rest. setOrderBy maps a null Integer
 * to 0, and the vote average is a primitive float behind Float accessors.
 */
package com.talbevan.android.db.pojo;

public class Message {
  private String text;
  private String nikname;
  private String imageProfile;
  private long time;
  private long idMessage;
  private int whoIs;
  private int orderBy;
  private String title;
  private int cntVote;
  private float avgVote;
  /**
   * hasAnswers starts false; the other reference fields start null and the numbers start at 0.
   */
  private Boolean hasAnswers = false;
  
  public String getText() {
    return text;
  }
  public void setText(String text) {
    this.text = text;
  }
  public String getNikname() {
    return nikname;
  }
  public void setNikname(String nikname) {
    this.nikname = nikname;
  }
  public String getImageProfile() {
    return imageProfile;
  }
  public void setImageProfile(String imageProfile) {
    this.imageProfile = imageProfile;
  }
  public long getTime() {
    return time;
  }
  public void setTime(long time) {
    this.time = time;
  }
  public int getWhoIs() {
    return whoIs;
  }
  public void setWhoIs(int whoIs) {
    this.whoIs = whoIs;
  }
  public int getOrderBy() {
    return orderBy;
  }
  public void setOrderBy(Integer orderBy) {
    // The field is a primitive int, so null becomes 0 here instead of failing when unboxed.
    this.orderBy = orderBy==null ? 0 : orderBy;
  }
  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public int getCntVote() {
    return cntVote;
  }
  public void setCntVote(int cntVote) {
    this.cntVote = cntVote;
  }
  public Float getAvgVote() {
    // The float is autoboxed, so this never returns null.
    return avgVote;
  }
  public void setAvgVote(Float avgVote) {
    // Unboxing a null Float here throws NullPointerException; unlike setOrderBy, this setter has
    // no null check.
    this.avgVote = avgVote;
  }
  public long getIdMessage() {
    return idMessage;
  }
  public void setIdMessage(long idMessage) {
    this.idMessage = idMessage;
  }
  public Boolean getHasAnswers() {
    return hasAnswers;
  }
  public void setHasAnswers(Boolean hasAnswers) {
    this.hasAnswers = hasAnswers;
  }
}
