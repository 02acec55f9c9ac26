/*
 * Value object for one fidelity card that flattens itself into a Parcel so it can travel in
 * intents and bundles. writeToParcel and the private Parcel constructor handle the same seven
 * fields in the same order. Android uses CREATOR to rebuild the card on the receiving side.
 */
package com.talbevan.android.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fidelity card as getFidelityCards reads it; passed between the fidelity screens as a Parcelable.
 */
public class Card implements Parcelable {

	private long idCard;
	private long idProfile;
	private String cardImgUrl;
	private int score;
	private int status;
	private String emailSupport;
	private long expirationDate;

	public Card() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: long, long, string, int, int, string, long.
	 * Adding or moving a field in one method but not the other shifts every later read; for
	 * example, score would receive status.
	 */
	private Card(Parcel in) {
		idCard = in.readLong();
		idProfile = in.readLong();
		cardImgUrl = in.readString();
		score = in.readInt();
		status = in.readInt();
		emailSupport = in.readString();
		expirationDate = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(idCard);
		dest.writeLong(idProfile);
		dest.writeString(cardImgUrl);
		dest.writeInt(score);
		dest.writeInt(status);
		dest.writeString(emailSupport);
		dest.writeLong(expirationDate);
	}

	@Override
	public int describeContents() {
		// Only plain values are written, so there are no special content flags to report.
		return 0;
	}

	/**
	 * Android finds this public static field by its name when recreating cards; newArray builds
	 * typed arrays for lists of them.
	 */
	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
		public Card createFromParcel(Parcel in) {
			return new Card(in);
		}
		public Card[] newArray(int size) {
			return new Card[size];
		}
	};

	public long getIdCard() {
		return idCard;
	}
	public void setIdCard(long idCard) {
		this.idCard = idCard;
	}
	public long getIdProfile() {
		return idProfile;
	}
	public void setIdProfile(long idProfile) {
		this.idProfile = idProfile;
	}
	public String getCardImgUrl() {
		return cardImgUrl;
	}
	public void setCardImgUrl(String cardImgUrl) {
		this.cardImgUrl = cardImgUrl;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getEmailSupport() {
		return emailSupport;
	}
	public void setEmailSupport(String emailSupport) {
		this.emailSupport = emailSupport;
	}
	public long getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
}
