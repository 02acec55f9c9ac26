/*
 * Shows the linked Twitter account and an ON/OFF button that toggles it. Each onResume starts
 * CheckStatus with from set to 1, which works out on a background thread whether credentials
 * exist. It then fills the name, screen name, avatar and button, and attaches the button listener.
 * A button click starts CheckStatus with from set to 2, which clears the stored credentials if
 * authenticated or otherwise opens PrepareRequestToken. The checkStatus field holds the latest
 * task so onSaveInstanceState can cancel it, and the progress bar is shown and hidden around each
 * run.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.twitter.TwitterUtils;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import twitter4j.Twitter;

@SuppressLint("UseValueOf")
public class TwitterOnOff extends EvletoFragment{

	/* Widget views */
	private Button onOff;
	private TextView screenName;
	private TextView accountUser;
	private RelativeLayout twitterView;
	private View bar;
	private ImageView avatarAccount;

	/* Task for check twitter status */
	private AsyncTask<Void, Void, Void> checkStatus;

	/**
	 * Read from the intent extra EXTRA_TEXT on first creation and carried across recreation in the
	 * saved bundle together with eventID.
	 */
	private String eventTwitter;
	private long eventID;
	
	/**
	 * Set on the background thread by CheckStatus when TwitterUtils.isAuthenticated returns an
	 * instance; it stays null otherwise.
	 */
	public Twitter twitter = null;
	/**
	 * True when the launching intent carries isFromTwitterOAuth, which makes onCreateView show the
	 * account sync dialog instead of the loading placeholder.
	 */
	private boolean isFromTwitter;

	@Override
	public void onPause() {
		// Paired with onResume, which stores true under the same key.
		storeBoolean("isInBackGround",false);
		super.onPause();
	}

	/**
	 * Crea la view con tutti i dati
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_on_off, container, false);
		// Must run before alertDialog and CheckStatus, which use the inherited context, inflater
		// and settings fields.
		setContextAndSettings(inflater);
		twitterView = (RelativeLayout) view.findViewById(R.id.twitterOnOffView);
		bar = view.findViewById(R.id.progress);

		// A null bundle means first creation, so values come from the launching intent; on
		// recreation they come from what onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			eventTwitter = getActivity().getIntent().getStringExtra("EXTRA_TEXT");
			eventID = getActivity().getIntent().getLongExtra("eventID",0);
			isFromTwitter = getActivity().getIntent().getBooleanExtra("isFromTwitterOAuth", false);

		} else {
			eventID = savedInstanceState.getLong("eventID",0);
			eventTwitter = savedInstanceState.getString("EXTRA_TEXT");
			isFromTwitter = savedInstanceState.getBoolean("isFromTwitterOAuth", false);
		}

		onOff = (Button) view.findViewById(R.id.onOff);
		screenName = (TextView) view.findViewById(R.id.screenName);
		accountUser = (TextView) view.findViewById(R.id.accountUser);
		avatarAccount = (ImageView) view.findViewById(R.id.avatarAccount);
		
		// Either branch is only a starting state; the CheckStatus run started in onResume replaces
		// it.
		if(isFromTwitter)
			alertDialog();
		else{
			screenName.setText(R.string.loading);
			onOff.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_green));
			onOff.setText("ON");
		}
		
		return view;
	}

	/**
	 * Controlla lo stato del twitter
	 */
	@Override
	public void onResume(){
		cancelAllNotification();
		storeBoolean("isInBackGround",true);	
		// A new task starts on every resume, and the field is overwritten without cancelling any
		// earlier task.
		checkStatus = new CheckStatus(1).execute();
		super.onResume();
	}

	/**
	 * Mostra un popup
	 */
	private void alertDialog(){
		View promptsView = inflater.inflate(R.layout.text, null);

		// Crea l'alertDialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// definisce la vista per l'alertDialog
		alertDialogBuilder.setView(promptsView);
		final TextView title = (TextView) promptsView.findViewById(R.id.text);
		title.setText(R.string.synchAccountMsg);
		title.setTextSize(16);
		// Aggiunge stringa per il titolo
		alertDialogBuilder.setTitle(R.string.information);
		// Not cancellable, so only the OK button dismisses the dialog.
		alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();	
	}

	/**
	 * Salva le string
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A cancelled AsyncTask skips onPostExecute, so this task no longer updates the views once
		// state has been saved.
		if(checkStatus != null)
			checkStatus.cancel(true);

		outState.putString("EXTRA_TEXT", eventTwitter);
		outState.putLong("eventID",eventID);
	}

	//Mostro la progress bar
	@Override
	public void startProgress() {
		bar.setVisibility(View.VISIBLE);
	}

	//Nascondo la progress bar
	@Override
	public void stopProgress() {
		bar.setVisibility(View.GONE);
		// The account view is made visible here, so it appears once the first check finishes.
		twitterView.setVisibility(View.VISIBLE);
	}

	/**
	 * gestore personalizzato del menu
	 */
	@Override
	protected void menuMGR() {
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) (getActivity())).getSupportActionBar();
		if(isTablet())
			actionbar.setSubtitle(R.string.twitter);
		else
			actionbar.setTitle(R.string.twitter);
	}
	
	/**
	 * Listener per il bottone di Logout
	 *
	 */
	public class LogoutBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each click starts a fresh task and replaces the stored reference.
			checkStatus = new CheckStatus(2).execute();
		}
	}

	/**
	 *  Controlla lo stato di twitter.
	 *  Con from == 1 (onResume) aggiorna la vista con lo stato attuale.
	 *  Con from == 2 (click sul bottone) se è abilitato lo disabilita, altrimenti apre l'activity per abilitarlo.
	 */
	private class CheckStatus extends AsyncTask<Void, Void, Void> {

		private boolean isAuthenticated;
		private Bitmap image;
		private int from;

		public CheckStatus(int from) {
			this.from = from;
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			if(!isCancelled()){
				// A stored authenticated flag skips the full check; otherwise
				// TwitterUtils.isAuthenticated returns a Twitter instance or null.
				isAuthenticated = TwitterUtils.isAuthBool(settings);
				if(!isAuthenticated){
					twitter = TwitterUtils.isAuthenticated(context, settings);
					if (twitter != null) {
						isAuthenticated = true;
						// An exception here is only printed: isAuthenticated stays true and image
						// may remain null. The profileImageURL value is read after showUser
						// returns.
						try {
							TwitterUtils.showUser(twitter, twitter.getScreenName(), true, settings);
							image = EvletoMGR.loadBitmap(getString("profileImageURL", ""));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
						isAuthenticated = false;

				}
				else{
					// A logout click (from 2) never shows the avatar, so the bitmap download is
					// skipped.
					if(from != 2)
						image = EvletoMGR.loadBitmap(getString("profileImageURL", ""));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			stopProgress();
			// The listener is attached only here, so the button does nothing until the first
			// resume check completes.
			if(from == 1){//in Onresume
				if (!isAuthenticated) {
					screenName.setText(R.string.notLogged);
					avatarAccount.setVisibility(View.GONE);
					accountUser.setText("");
					onOff.setText("OFF");
					onOff.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_white));
				} 
				else {
					screenName.setText(getString("name", ""));
					accountUser.setText(getString("screenName", ""));
					avatarAccount.setImageBitmap(image);
					avatarAccount.setVisibility(View.VISIBLE);
					onOff.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_green));
					onOff.setText("ON");		
				}
				onOff.setOnClickListener(new LogoutBtnClick());
			}
			else if(from == 2){//in action
				// Example: from 2 with isAuthenticated false opens PrepareRequestToken; on
				// returning, onResume runs a from 1 check that redraws the state.
				if(isAuthenticated){
					onOff.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_white));
					onOff.setText("OFF");
					screenName.setText(R.string.notLogged);
					avatarAccount.setVisibility(View.GONE);
					accountUser.setText("");
					TwitterUtils.clearCredentials(settings);
				}
				else{
					Intent intent = new Intent(getActivity(), PrepareRequestToken.class);
					startActivity(intent);
				}
			}
		}
	}

}
