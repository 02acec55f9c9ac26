/*
 * Holds one channel's data as plain fields with get/set pairs; every setter stores its argument
 * unchanged, with no checks. Ints and longs start at 0, Strings at null, and Booleans at null
 * unless given a default. getImgName is a standalone path helper that reads no field. The object
 * can also keep an ArrayAdapter of channels, set and read through its own accessors.
 */
package com.talbevan.android.db.pojo;

import android.widget.ArrayAdapter;

public class Channel {
  private long id;
  private String appURl;
  private String name;
  private long idParent;
  private long idPrivateGroup;
  private long idProfile;
  /**
   * countOpenEvents and countOpenEventsLastAccess are stored independently; nothing in this class
   * compares them or derives one from the other.
   */
  private int countOpenEvents;
  private int countOpenEventsLastAccess;
  /**
   * isFavorite and the other Boolean wrapper fields without an initializer start as null, so
   * unboxing their getter results into a boolean throws NullPointerException until a setter has
   * run.
   */
  private Boolean isFavorite;
  private long startTime;
  private long endTime;
  private String description;
  private int genre;
  private String twitter;
  private int category;
  private String smsNumber;
  private Boolean advertising;
  private String iconURL;
  /**
   * whoIs, statusAuth, orderBy, genre and category are plain ints that start at 0, and this class
   * attaches no meaning to their values.
   */
  private int whoIs;
  private int statusAuth;
  private int orderBy;
  private Boolean eventPublic;
  private Boolean eventPremium;
  private Boolean eventShowed;
  private String legalEntityInfo;
  private String accessCode;
  private String checkAccessCode;
  private Boolean allowedMessage;
  private Boolean showStartTime;
  private Boolean eventEvalForm;
  private String facebookURL;
  /**
   * isFake, showName and hasHome are the only Boolean fields with defaults (false, true, false),
   * so their getters return non-null values unless a setter passes null.
   */
  private Boolean isFake = false;
  private Boolean showName = true;
  private Boolean hasHome = false;
  private String smsUrlSmartphone;
  private String smsUrlTablet;
  private String smsTemplate;
  private String galleryUrl;
  public long getId() {
    return id;
  }
  public void setId(long id) {
    this.id = id;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public long getIdParent() {
    return idParent;
  }
  public void setIdParent(long idParent) {
    this.idParent = idParent;
  }
  public long getIdPrivateGroup() {
    return idPrivateGroup;
  }
  public void setIdPrivateGroup(long idPrivateGroup) {
    this.idPrivateGroup = idPrivateGroup;
  }
  public int getCountOpenEvents() {
    return countOpenEvents;
  }
  public void setCountOpenEvents(int countOpenEvents) {
    this.countOpenEvents = countOpenEvents;
  }
  public Boolean getIsFavorite() {
    return isFavorite;
  }
  public void setIsFavorite(Boolean isFavorite) {
    this.isFavorite = isFavorite;
  }
  public long getStartTime() {
    return startTime;
  }
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }
  public long getEndTime() {
    return endTime;
  }
  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  public int getGenre() {
    return genre;
  }
  public void setGenre(int genre) {
    this.genre = genre;
  }
  
  public String getTwitter() {
    return twitter;
  }
  /**
   * The parameter name differs from the field, but the value is stored in twitter as given.
   */
  public void setTwitter(String twitterAccount) {
    this.twitter = twitterAccount;
  }
  public int getCategory() {
    return category;
  }
  public void setCategory(int category) {
    this.category = category;
  }
  public String getSmsNumber() {
    return smsNumber;
  }
  public void setSmsNumber(String smsNumber) {
    this.smsNumber = smsNumber;
  }
  public Boolean getAdvertising() {
    return advertising;
  }
  public void setAdvertising(Boolean advertising) {
    this.advertising = advertising;
  }
  
  /**
   * The image URL accessors read and write the iconURL field; no other member of the class uses
   * it.
   */
  public String getImgUrl() {
		return iconURL;
	}
	public void setImgUrl(String imgUrl) {
		this.iconURL = imgUrl;
	}
	/**
	 * Returns the argument with a slash in front unless it already starts with one, e.g. "a.png"
	 * becomes "/a.png" and "/a.png" is returned as is. A null argument throws NullPointerException
	 * from startsWith.
	 */
	public String getImgName(String imgName) {
	    // The empty initial value is always replaced by one of the two branches.
	    String filename="";
	    if (imgName.startsWith("/"))
	      filename = imgName;
	    else
	      filename = "/"+imgName;
	    return filename;
	  }
	/**
	 * The matching getter for appURl is at the end of the class.
	 */
	public void setAppURl(String appURl) {
	  this.appURl = appURl;
  }
  public int getWhoIs() {
    return whoIs;
  }
  public void setWhoIs(int whoIs) {
    this.whoIs = whoIs;
  }
  public int getStatusAuth() {
    return statusAuth;
  }
  public void setStatusAuth(int statusAuth) {
    this.statusAuth = statusAuth;
  }
  public Boolean getEventPremium() {
    return eventPremium;
  }
  public void setEventPremium(Boolean eventPremium) {
    this.eventPremium = eventPremium;
  }
  public Boolean getEventPublic() {
    return eventPublic;
  }
  public void setEventPublic(Boolean eventPublic) {
    this.eventPublic = eventPublic;
  }
  /**
   * The int field is autoboxed to Integer here, so the result is never null even though the return
   * type allows it.
   */
  public Integer getCountOpenEventsLastAccess() {
    return countOpenEventsLastAccess;
  }
  public void setCountOpenEventsLastAccess(int countOpenEventsLastAccess) {
    this.countOpenEventsLastAccess = countOpenEventsLastAccess;
  }
  public Boolean getEventShowed() {
    return eventShowed;
  }
  public void setEventShowed(Boolean eventShowed) {
    this.eventShowed = eventShowed;
  }
  public String getLegalEntityInfo() {
    return legalEntityInfo;
  }
  public void setLegalEntityInfo(String legalEntityInfo) {
    this.legalEntityInfo = legalEntityInfo;
  }
  public String getAccessCode() {
    return accessCode;
  }
  public void setAccessCode(String accessCode) {
    this.accessCode = accessCode;
  }
  public Boolean getAllowedMessage() {
    return allowedMessage;
  }
  public void setAllowedMessage(Boolean allowedMessage) {
    this.allowedMessage = allowedMessage;
  }
  public String getCheckAccessCode() {
    return checkAccessCode;
  }
  public void setCheckAccessCode(String checkAccessCode) {
    this.checkAccessCode = checkAccessCode;
  }
  public Boolean getShowStartTime() {
    return showStartTime;
  }
  public void setShowStartTime(Boolean showStartTime) {
    this.showStartTime = showStartTime;
  }
  public int getOrderBy() {
    return orderBy;
  }
  public void setOrderBy(int orderBy) {
    this.orderBy = orderBy;
  }
  public Boolean getEventEvalForm() {
    return eventEvalForm;
  }
  public void setEventEvalForm(Boolean eventEvalForm) {
    this.eventEvalForm = eventEvalForm;
  }
  public String getFacebookURL() {
    return facebookURL;
  }
  public void setFacebookURL(String facebookURL) {
    this.facebookURL = facebookURL;
  }
  public Boolean getIsFake() {
    return isFake;
  }
  public void setIsFake(Boolean isFake) {
    this.isFake = isFake;
  }
  public Boolean getShowName() {
    return showName;
  }
  public void setShowName(Boolean showName) {
    this.showName = showName;
  }
  public long getIdProfile() {
    return idProfile;
  }
  public void setIdProfile(long idProfile) {
    this.idProfile = idProfile;
  }
  public Boolean getHasHome() {
    return hasHome;
  }
  public void setHasHome(Boolean hasHome) {
    this.hasHome = hasHome;
  }
  public String getSmsUrlSmartphone() {
    return smsUrlSmartphone;
  }
  public void setSmsUrlSmartphone(String smsUrlSmartphone) {
    this.smsUrlSmartphone = smsUrlSmartphone;
  }
  public String getSmsUrlTablet() {
    return smsUrlTablet;
  }
  public void setSmsUrlTablet(String smsUrlTablet) {
    this.smsUrlTablet = smsUrlTablet;
  }
  public String getSmsTemplate() {
    return smsTemplate;
  }
  public void setSmsTemplate(String smsTemplate) {
    this.smsTemplate = smsTemplate;
  }
  public String getGalleryUrl() {
    return galleryUrl;
  }
  public void setGalleryUrl(String galleryUrl) {
    this.galleryUrl = galleryUrl;
  }
  /**
   * Starts null and changes only through setAdapter; while set, this Channel keeps that adapter
   * reachable.
   */
  private ArrayAdapter<Channel> adapter;
  public ArrayAdapter<Channel> getAdapter() {
    return adapter;
  }
  public void setAdapter(ArrayAdapter<Channel> adapter) {
    this.adapter = adapter;
  }
  public String getAppURl() {
    return appURl;
  }
  
}
