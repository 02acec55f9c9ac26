/*
 * Holds one survey: id, title, time window, icon, display flags, channel id, ordering, deadline,
 * vote date, enter and done messages, whoIs and profile id, with plain get/set pairs. getImgName
 * is the only derived value: it builds a slash-prefixed path from the stored icon URL.
 */
package com.talbevan.android.db.pojo;

public class Survey {

	private long id;
	private String title;
	private long startTime;
	private long endTime;
	private String iconsURL;
	/**
	 * These Boolean flags start null, so unboxing a getter result before its setter has run throws
	 * NullPointerException.
	 */
	private Boolean showAudienceResult;
	private Boolean showVoterCount;
	private Boolean showPartialResult;
	private Boolean allowedMessage;
	/**
	 * idChannel is read and written only through getIdEvent and setIdEvent.
	 */
	private long idChannel;
	private int orderBy=0;
	private long deadline;
	private long voteDate;
	private String enterMessage;
	private String doneMessage;
	private int whoIs;
	private long idProfile;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * The IconURL accessors read and write iconsURL, which getImgName also reads.
	 */
	public String getIconURL() {
		return iconsURL;
	}
	public void setIconURL(String iconURL) {
		this.iconsURL = iconURL;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public long getIdEvent() {
		return idChannel;
	}
	public void setIdEvent(long idChannel) {
		this.idChannel = idChannel;
	}
	public Boolean getShowAudienceResult() {
		return showAudienceResult;
	}
	public void setShowAudienceResult(Boolean showAudienceResult) {
		this.showAudienceResult = showAudienceResult;
	}
	public Boolean getShowVoterCount() {
    return showVoterCount;
  }
  public void setShowVoterCount(Boolean showVoterCount) {
    this.showVoterCount = showVoterCount;
  }
  public Boolean getShowPartialResult() {
		return showPartialResult;
	}
	public void setShowPartialResult(Boolean showPartialResult) {
		this.showPartialResult = showPartialResult;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public Boolean getAllowedMessage() {
		return allowedMessage;
	}
	public void setAllowedMessage(Boolean allowedMessage) {
		this.allowedMessage = allowedMessage;
	}
	
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public int getWhoIs() {
		return whoIs;
	}
	public void setWhoIs(int whoIs) {
		this.whoIs = whoIs;
	}
	
	/**
	 * Returns "" for a null or empty icon, returns the icon as is when it starts with '/', and
	 * otherwise adds a leading '/', e.g. "img/a.png" gives "/img/a.png". Unlike
	 * Channel.getImgName, it reads the field and handles null.
	 */
	public String getImgName() {
    String filename="";
    if (iconsURL !=null && !iconsURL.equalsIgnoreCase("")) {
      if (iconsURL.startsWith("/"))
        filename = iconsURL;
      else
        filename = "/"+iconsURL;
    }
    return filename;
  }
  public int getOrderBy() {
    return orderBy;
  }
  public void setOrderBy(int orderBy) {
    this.orderBy = orderBy;
  }
  public String getDoneMessage() {
    return doneMessage;
  }
  public void setDoneMessage(String doneMessage) {
    this.doneMessage = doneMessage;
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
  public String getEnterMessage() {
    return enterMessage;
  }
  public void setEnterMessage(String enterMessage) {
    this.enterMessage = enterMessage;
  }
  public long getIdProfile() {
    return idProfile;
  }
  public void setIdProfile(long idProfile) {
    this.idProfile = idProfile;
  }

}
