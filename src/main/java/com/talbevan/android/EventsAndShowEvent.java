/*
 * Hosts the event list, EventsLive, and then the surveys tab fragment, TabSurveysQuestions, for
 * one channel. onCreate reads the channel, event and gallery position from the intent or the saved
 * state and, while the stored flag cbop is true, puts EventsLive in the container. onEventSelected
 * sets cbop to false and either passes the choice to a TabSurveysQuestions already in the layout
 * or adds a new one on the back stack. Back sets cbop to true again and lets the surveys fragment
 * handle the key first.
 */
package com.talbevan.android;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;

/**
 * Events record ListView Activity
 * 
 * 
 */
public class EventsAndShowEvent extends EvletoActivity implements
EventsLive.OnEventSelectedListener{

	private TabSurveysQuestions secondFragment;
	private long channelID,eventID;
	private int positionGal;
	

	@Override
	public void onResume() {
		inizializeAnalytics("EventAndSurveyFragIsOnScreen");
		super.onResume();
	}
	@Override
	public void onPause() {
		sendAnalytics("EventAndSurveyFragIsOnScreen");
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContextAndSettings();

		setContentView(R.layout.container_es);
		
	    // Only layouts that have fragment_container get a fragment here.
	    if (findViewById(R.id.fragment_container) != null) {
	    	if (savedInstanceState == null) {
	    		
	    		channelID = getIntent().getLongExtra("channelID",0);
				eventID = getIntent().getLongExtra("eventID",0);
				positionGal = getIntent().getIntExtra("positionGal",0);
				
	    	}
	    	else{
	    		channelID = savedInstanceState.getLong("channelID", 0);	    		
	    		eventID = savedInstanceState.getLong("eventID", 0);
	    		positionGal = savedInstanceState.getInt("positionGal",0);
	    	}
	    	
	    	// cbop defaults to true and is false once an event has been chosen, so a recreated
	    	// activity does not put EventsLive over the surveys fragment.
	    	if(getBoolean("cbop", true)){
	    		EventsLive firstFragment = new EventsLive();
		    	Bundle args = new Bundle();
	    	    args.putLong("channelID", channelID);
	    	    args.putInt("positionGal", positionGal);
	    	    firstFragment.setArguments(args);
	    	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, firstFragment);
				transaction.commit();
	    	}
		    
	    }
	}

	@Override
	public void onEventSelected(int position, long eventID) {
		this.eventID=eventID;
		storeBoolean("cbop", false);
		// tab_surveys_fragment is found only when the layout holds a second pane.
		secondFragment = (TabSurveysQuestions)getSupportFragmentManager().findFragmentById(R.id.tab_surveys_fragment);

		if ( secondFragment != null) {
			// If the surveys fragment is available, we're in two-pane layout...
			secondFragment.onEventSelected(position,eventID);

		} else {
			// Otherwise, we're in the one-pane layout and must swap frags...

			// Create fragment and give it arguments for the selected event
			secondFragment = new TabSurveysQuestions();
			Bundle args = new Bundle();
			args.putLong("channelID", channelID);
			args.putInt("positionGal",positionGal);
			args.putLong("eventID",eventID);
			secondFragment.setArguments(args);

			// Add this fragment to the fragment_container view,
			// and add the transaction to the back stack so the user can navigate back
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Using add rather than replace keeps EventsLive underneath, and Back pops back to it.
			transaction.add(R.id.fragment_container, secondFragment);
			transaction.addToBackStack(null);

			// Commit the transaction
			transaction.commit();
		}

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("channelID", channelID);
		outState.putLong("eventID", eventID);
		outState.putInt("positionGal", positionGal);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// This removes the stored mCurrentPosition key.
			EvletoMGR.removeKey("mCurrentPosition", settings);
			storeBoolean("cbop", true);
			
			// On tablets the pane is read again from the fragment manager, since the field is
			// unset after the activity is recreated.
			if (isTablet() && getSupportFragmentManager().findFragmentById(R.id.tab_surveys_fragment) instanceof TabSurveysQuestions) {
				secondFragment = (TabSurveysQuestions)getSupportFragmentManager().findFragmentById(R.id.tab_surveys_fragment);
			}
			
			if (secondFragment != null) {

				// Returning false when the surveys fragment handles Back skips the activity's
				// default handling.
				if (secondFragment.onBackPressed()) {
					return false;
				}
			}
		
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
