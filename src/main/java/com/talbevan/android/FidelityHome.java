/*
 * Hosts the fidelity card screens: the card list in FidelityCard and a detail pane in
 * ShoulderRightFidelity. Each selection callback looks for a detail fragment already placed under
 * shoulder_right_fidelity_fragment and forwards to it if found. Otherwise it builds a new
 * ShoulderRightFidelity whose arguments carry a displayedChild page and the selected item, and
 * places it in fragment_container with a back-stack entry. Back refreshes the list after a card
 * registration or a gift, and inside the detail it leaves the regulation view before leaving the
 * screen. Analytics start in onResume and are sent in onPause under one key.
 */
package com.talbevan.android;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.talbevan.android.db.pojo.Card;
import com.talbevan.android.db.pojo.Coupon;
import com.talbevan.android.db.pojo.Gift;
import com.talbevan.android.utility.view.EvletoActivity;

public class FidelityHome extends EvletoActivity implements FidelityCard.OnCardSelectedListener, FidelityCard.OnGiftSelectedListener, FidelityCard.OnCouponSelectedListener, FidelityCard.OnClickTabListener{

	/**
	 * Card list, set only in layouts that have fragment_container.
	 */
	private FidelityCard firstFragment;
	/**
	 * Detail fragment from the last onCardSelected; the gift and coupon handlers use a local
	 * variable and leave this field unchanged.
	 */
	private ShoulderRightFidelity secondFragment;

	@Override
	public void onResume(){
		inizializeAnalytics("fidelityFragIsOnScreen");
		super.onResume();
	}

	@Override
	public void onPause(){
		sendAnalytics("fidelityFragIsOnScreen");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Stored flags mean the list is out of date, and each is cleared after its refresh; card
		// registration is handled first when both are set.
		if(firstFragment != null && getBoolean("cardRegistered", false)){
			firstFragment.refreshCard();
			storeBoolean("cardRegistered", false);
		} else if(firstFragment != null && getBoolean("giftGet", false)){
			firstFragment.refreshCardForGift();
			storeBoolean("giftGet", false);
		}
		// While the regulation view shows, Back returns the flipper to child 1 and resets the menu
		// rather than popping the screen.
		if(secondFragment != null && secondFragment.isRegulationVis()){
			secondFragment.getViewFlipper().setDisplayedChild(1);
			secondFragment.menuMGR();
			secondFragment.setRegulationVis(false);
		} else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContextAndSettings();
		setContentView(R.layout.container_fidelity_card);
		// Only layouts with fragment_container get the card list added here. A recreated activity
		// (a rotation) gets back the list, and any detail over it, from the fragment manager.
		if (findViewById(R.id.fragment_container) != null && savedInstanceState != null) {
			// Found by the tag it was given when first created.
			firstFragment = (FidelityCard) getSupportFragmentManager().findFragmentByTag("cards");
		} else if (findViewById(R.id.fragment_container) != null) {
			firstFragment = new FidelityCard();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.replace(R.id.fragment_container, firstFragment, "cards");
			//commit changes
			transaction.commit();
		}
	}

	@Override
	public void onCardSelected(Card card) {
		// In a two-pane layout the detail already exists and only updates; otherwise the new
		// detail replaces the list, and Back brings the list back.
		secondFragment = (ShoulderRightFidelity) getSupportFragmentManager().findFragmentById(R.id.shoulder_right_fidelity_fragment);
		if(secondFragment != null){
			secondFragment.onCardSelected(card);
		} else {
			secondFragment = new ShoulderRightFidelity();
			Bundle args = new Bundle();
			//Create initial fragment
			args.putInt("displayedChild", 1);
			args.putParcelable("card", card);
			secondFragment.setArguments(args);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, secondFragment);
			transaction.addToBackStack(null);
			//commit changes
			transaction.commit();
		}
	}

	@Override
	public void onGiftSelected(Gift gift, Card card) {
		ShoulderRightFidelity secondFragment = (ShoulderRightFidelity) getSupportFragmentManager().findFragmentById(R.id.shoulder_right_fidelity_fragment);
		if(secondFragment != null){
			secondFragment.onGiftSelected(gift, card);
		} else {
			secondFragment = new ShoulderRightFidelity();
			Bundle args = new Bundle();
			// Displayed child depends on the gift type
			args.putInt("displayedChild", gift.getGiftType() == 0 ? 3 : 4);
			args.putParcelable("gift", gift);
			args.putParcelable("card", card);
			secondFragment.setArguments(args);
			//transaction.add and transaction.addToBackStack true, is to not dismiss current fragment
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, secondFragment);
			transaction.addToBackStack(null);
			//commit changes
			transaction.commit();
		}
	}

	@Override
	public void onCouponSelected(Coupon coupon) {
		ShoulderRightFidelity secondFragment = (ShoulderRightFidelity) getSupportFragmentManager().findFragmentById(R.id.shoulder_right_fidelity_fragment);
		if(secondFragment != null){
			secondFragment.onCouponSelected(coupon);
		} else {
			secondFragment = new ShoulderRightFidelity();
			Bundle args = new Bundle();
			// Coupons always open child 5.
			args.putInt("displayedChild", 5);
			args.putParcelable("coupon", coupon);
			secondFragment.setArguments(args);
			//transaction.add and transaction.addToBackStack true, is to not dismiss current fragment
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, secondFragment);
			transaction.addToBackStack(null);
			//commit changes
			transaction.commit();
		}
	}

	@Override
	public void onClickTabListener(int selectedN) {
		// Tab clicks act only in a two-pane layout; with no detail pane they are dropped.
		ShoulderRightFidelity secondFragment = (ShoulderRightFidelity) getSupportFragmentManager().findFragmentById(R.id.shoulder_right_fidelity_fragment);
		if(secondFragment != null){
			secondFragment.onClickTabListener(selectedN);
		}
	}

}
