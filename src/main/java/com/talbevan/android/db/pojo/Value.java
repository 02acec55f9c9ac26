/*
 * Plain holder for one attribute value. code is a boxed Integer that stays null unless set, while
 * minValue and maxValue are plain ints that default to 0.
 */
package com.talbevan.android.db.pojo;

/**
 * One value of a profile attribute: a coded option (code, caption) or a range (minValue, maxValue).
 */
public class Value {

	private Integer code;
	private String caption;
	private int minValue;
	private int maxValue;

	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public int getMinValue() {
		return minValue;
	}
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
	public int getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
}
