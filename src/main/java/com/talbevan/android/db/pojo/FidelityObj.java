/*
 * Collects the cards, gifts and coupons of one fidelity reply together with its result code. The
 * add methods append to lists created along with the object.
 */
package com.talbevan.android.db.pojo;

import java.util.ArrayList;

/**
 * What the fidelity services return: the lists are never null, actionResult 0 is success.
 */
public class FidelityObj {

	private ArrayList<Card> cards = new ArrayList<Card>();
	private ArrayList<Gift> gifts = new ArrayList<Gift>();
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	private int actionResult;

	/**
	 * Returns the live list, so changes a caller makes to it show up here.
	 */
	public ArrayList<Card> getCards() {
		return cards;
	}
	public void addCard(Card card) {
		cards.add(card);
	}
	public ArrayList<Gift> getGifts() {
		return gifts;
	}
	public void addGift(Gift gift) {
		gifts.add(gift);
	}
	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}
	public void addCoupon(Coupon coupon) {
		coupons.add(coupon);
	}
	public int getActionResult() {
		return actionResult;
	}
	public void setActionResult(int actionResult) {
		this.actionResult = actionResult;
	}
}
