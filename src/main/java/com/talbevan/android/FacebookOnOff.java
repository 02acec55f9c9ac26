/*
 * Shows the user's profile picture, a greeting and an on/off button. Their state is copied from
 * the host activity through OnClickSwitchListener, with values saved by the last
 * onSaveInstanceState as a fallback. onCreateView loads the saved values, finds the views and
 * fills them once. If the greeting still reads the loading text, a CountDownTimer repeats the fill
 * every second for ten seconds. A click on the button hands all three views to the host, which
 * decides what the switch does.
 */
package com.talbevan.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

public class FacebookOnOff extends EvletoFragment {

	/**
	 * Greeting text, button text and profile id from the last save; used only where the host has
	 * no value.
	 */
	private String lastText;
	private TextView greeting;
	private Button onOff;
	private String onOffText;
	private String profileId;
	private ProfilePictureView profilePictureView;
	private OnClickSwitchListener mCallback;
	/**
	 * Created only when the greeting shows the loading text; cancelled in onDestroyView.
	 */
	private CountDownTimer pollTimer;

	// Container Activity must implement this interface
	public interface OnClickSwitchListener {
		/**
		 * Receives this fragment's own views, so the host can change them directly.
		 */
		public void onClickSwitchListener(ProfilePictureView profilePictureView, TextView greeting, Button onOff);
		/**
		 * Source views whose state getComponentFromActivity copies; any of them may be null or
		 * empty.
		 */
		public ProfilePictureView getProfilePictureView();
		public String getGreetingText();
		public Button getOnOff();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement OnClickSwitchListener fails here with a
			// ClassCastException carrying the activity's string.
			mCallback = (OnClickSwitchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContextAndSettings(inflater);
		lastText = getString("lastText", "");
		onOffText = getString("onOffText", "");
		profileId = getString("profileId", "");
		View view = inflater.inflate(R.layout.facebook_on_off, container, false);
		profilePictureView = (ProfilePictureView) view.findViewById(R.id.profilePicture) ;
		greeting = (TextView) view.findViewById(R.id.greeting);
		onOff = (Button) view.findViewById(R.id.onOff);
		// Guarda i dati dall'activity padre
		getComponentFromActivity();
		// The timer runs for 10000 ms with 1000 ms ticks, so it copies from the host about ten
		// times and then stops with no further action.
		if(greeting.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.loading))){
			pollTimer = new CountDownTimer(10000, 1000) {
				public void onTick(long millisUntilFinished) {
					getComponentFromActivity();
				}
				public void onFinish() {}
			};
			pollTimer.start();
		}
		// Click listener
		onOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Callback all'activity padre
				mCallback.onClickSwitchListener(profilePictureView, greeting, onOff);
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// The polling stops with the views it fills.
		if(pollTimer != null)
			pollTimer.cancel();
		super.onDestroyView();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Values go to stored settings rather than outState; onCreateView reads them back as
		// fallbacks.
		storeString("lastText", greeting.getText().toString());
		storeString("onOffText", onOff.getText().toString());
		storeString("profileId", profilePictureView.getProfileId());
	}


	/**
	 * Each view takes the host's value first and falls back to the saved one.
	 */
	private void getComponentFromActivity(){
		if(mCallback.getProfilePictureView() != null && mCallback.getProfilePictureView().getProfileId() != null){
			profilePictureView.setProfileId(mCallback.getProfilePictureView().getProfileId());
			profilePictureView.setVisibility(View.VISIBLE);
		} else {
			if(profileId != null && !profileId.equalsIgnoreCase("")){
				profilePictureView.setProfileId(profileId);
				profilePictureView.setVisibility(View.VISIBLE);
			}
		}
		if(mCallback.getGreetingText() != null && !mCallback.getGreetingText().equalsIgnoreCase("")){
			greeting.setText(mCallback.getGreetingText()); 
		} else {
			greeting.setText(lastText);
		}
		// When the host's button has non-empty text, both its text and all four of its compound
		// drawables are copied.
		if(mCallback.getOnOff() != null && mCallback.getOnOff().getText() != null && !mCallback.getOnOff().getText().toString().equalsIgnoreCase("")){
			onOff.setText(mCallback.getOnOff().getText());
			onOff.setCompoundDrawables(mCallback.getOnOff().getCompoundDrawables()[0], mCallback.getOnOff().getCompoundDrawables()[1], mCallback.getOnOff().getCompoundDrawables()[2], mCallback.getOnOff().getCompoundDrawables()[3]);
		} else {
			// Saved text OFF gets the white bar below it and any other text gets the green bar;
			// with no saved text the button shows OFF with the white bar.
			if(onOffText != null && !onOffText.equalsIgnoreCase("")){
				onOff.setText(onOffText);
				if(onOffText.equalsIgnoreCase("OFF"))
					onOff.setCompoundDrawablesWithIntrinsicBounds( null, null, null, getActivity().getResources().getDrawable(R.drawable.bar_white));
				else
					onOff.setCompoundDrawablesWithIntrinsicBounds( null, null, null, getActivity().getResources().getDrawable(R.drawable.bar_green));
			} else {
				if(onOffText == null || onOffText.equalsIgnoreCase("")){
					onOff.setText("OFF");
					onOff.setCompoundDrawablesWithIntrinsicBounds( null, null, null, getActivity().getResources().getDrawable(R.drawable.bar_white));
				}
			}
		}
	}

	/**
	 * Tablets put the name in the subtitle and phones in the title.
	 */
	protected void menuMGR() {
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity)getActivity()).getSupportActionBar();
		if(isTablet())
			actionbar.setSubtitle(R.string.facebook);
		else
			actionbar.setTitle(R.string.facebook);
	}

}
