/*
 * Parcelable value object for one gift. The private Parcel constructor and writeToParcel move its
 * seven fields in one fixed order, so gifts can be passed in intents or bundles, and CREATOR
 * rebuilds them. Apart from that, the class only stores what the reader sets.
 */
package com.talbevan.android.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gift of a fidelity card as getGiftList reads it. giftType 0 asks for an address.
 */
public class Gift implements Parcelable {

	private long idGift;
	private long idProfile;
	private String giftImgUrl;
	private String descr;
	private int points;
	private int giftType;
	private long expirationDate;

	public Gift() {
	}

	/**
	 * Must mirror writeToParcel exactly: long, long, string, string, int, int, long. Swapping
	 * descr and giftImgUrl in only one of the two places would silently exchange the two strings.
	 */
	private Gift(Parcel in) {
		idGift = in.readLong();
		idProfile = in.readLong();
		giftImgUrl = in.readString();
		descr = in.readString();
		points = in.readInt();
		giftType = in.readInt();
		expirationDate = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(idGift);
		dest.writeLong(idProfile);
		dest.writeString(giftImgUrl);
		dest.writeString(descr);
		dest.writeInt(points);
		dest.writeInt(giftType);
		dest.writeLong(expirationDate);
	}

	@Override
	public int describeContents() {
		// Only plain values are written, so there are no special contents to report.
		return 0;
	}

	/**
	 * Required public static field; Android looks it up by this name when reading a Gift from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>() {
		public Gift createFromParcel(Parcel in) {
			return new Gift(in);
		}
		public Gift[] newArray(int size) {
			return new Gift[size];
		}
	};

	public long getIdGift() {
		return idGift;
	}
	public void setIdGift(long idGift) {
		this.idGift = idGift;
	}
	public long getIdProfile() {
		return idProfile;
	}
	public void setIdProfile(long idProfile) {
		this.idProfile = idProfile;
	}
	public String getGiftImgUrl() {
		return giftImgUrl;
	}
	public void setGiftImgUrl(String giftImgUrl) {
		this.giftImgUrl = giftImgUrl;
	}
	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public int getGiftType() {
		return giftType;
	}
	public void setGiftType(int giftType) {
		this.giftType = giftType;
	}
	public long getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
}
