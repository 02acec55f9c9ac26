/*
 * Parcelable value object for one coupon. The Parcel constructor reads idCoupon, couponImgUrl,
 * expire and status in the order writeToParcel writes them, and CREATOR rebuilds the coupon on the
 * receiving side.
 */
package com.talbevan.android.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon as getCoupons reads it; expire is in ms, 0 when it has none.
 */
public class Coupon implements Parcelable {

	private long idCoupon;
	private String couponImgUrl;
	private long expire;
	private int status;

	public Coupon() {
	}

	/**
	 * Any change to the field list must be made here and in writeToParcel together, keeping the
	 * long, string, long, int order.
	 */
	private Coupon(Parcel in) {
		idCoupon = in.readLong();
		couponImgUrl = in.readString();
		expire = in.readLong();
		status = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(idCoupon);
		dest.writeString(couponImgUrl);
		dest.writeLong(expire);
		dest.writeInt(status);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this field through its exact public static name when unparceling.
	 */
	public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
		public Coupon createFromParcel(Parcel in) {
			return new Coupon(in);
		}
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};

	public long getIdCoupon() {
		return idCoupon;
	}
	public void setIdCoupon(long idCoupon) {
		this.idCoupon = idCoupon;
	}
	public String getCouponImgUrl() {
		return couponImgUrl;
	}
	public void setCouponImgUrl(String couponImgUrl) {
		this.couponImgUrl = couponImgUrl;
	}
	public long getExpire() {
		return expire;
	}
	public void setExpire(long expire) {
		this.expire = expire;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
