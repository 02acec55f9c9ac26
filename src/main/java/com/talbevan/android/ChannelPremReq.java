package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment class. When the channel is premium type, this class activates the button for the permission request or its erase.
 * To send a request the user account must be active; otherwise the account button redirects the user to the account settings.
 * 
 * @see Fragment
 */
@SuppressLint("UseValueOf")
public class ChannelPremReq extends EvletoFragment {
	
	private Channel channelClicked;
	 
	private long channelID;
	
	private TextView title;
	
	private RelativeLayout registerView;
	private RelativeLayout bar;
	
	private ImageView avatar;
	
	private TextView statusValue;
	
	private TextView privacyDisclaimerPrivate;
	private TextView privacyDisclaimerPrivateFirst;
	
	private TableRow accountTabelRow;
	
	private Button accountBtn;
	private Button requestBtn;
	
	private Account user;
	
	private Timer timer;
	
	private AsyncTask<String, Void, String> getAccount;
	private AsyncTask<Void, Void, Void> sendRequest;  
	private AsyncTask<Void, Void, Void> eraseRequest;  
	
	
	@Override
	public void onPause() {
		storeBoolean("isInBackGround", false);		
		super.onPause();
		// A cancelled Timer cannot take new tasks, so it is dropped here and onResume builds a new
		// one each time.
		if (timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	
	@Override
	public void onResume() { 
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		checkAccountAndChannelStatePeriodically();
		super.onResume();
	}


	@Override
	public View onCreateView(LayoutInflater inflaterIn, ViewGroup container, Bundle savedInstanceState) {
		
		setContextAndSettings(inflaterIn);
		
		/** Get extra value from the activity intent or from fragment argument */
		Bundle args = getArguments();
		// With no fragment arguments, the id comes from the activity intent; 0 is used when it is
		// absent in either place.
		if(args == null) {	/** get from the activity intent */
			channelID = getActivity().getIntent().getLongExtra("channelID",0);
		} else {
			channelID = args.getLong("channelID", 0);
		}
		
		View view = inflaterIn.inflate(R.layout.register, container, false);

		/** Take the Channel, clicked in the community tab, from db */	
		ChannelStore dbChannel = new ChannelStore(context);
		channelClicked = dbChannel.getChannel(channelID);
		dbChannel.close();
		
		/** Set channel data */
		title = (TextView) view.findViewById(R.id.title);
		registerView = (RelativeLayout) view.findViewById(R.id.registerView);
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		title.setText(channelClicked.getName());
		
		
		/** Get avatar channel name, check if exist and set it */
		avatar = (ImageView) view.findViewById(R.id.avatar);
		if (channelClicked.getImgUrl() != null && !channelClicked.getImgUrl().equalsIgnoreCase("")){
			ImageLoader imgLoader = new ImageLoader(context);		
			imgLoader.DisplayImage(context.getString(R.string.appURL)+channelClicked.getImgUrl(), avatar);
		}
		
		statusValue = (TextView) view.findViewById(R.id.statusValue);
		
		/** Set disclaimer with privacy information data */
		privacyDisclaimerPrivate = (TextView) view.findViewById(R.id.privacyDisclaimerPrivate);
		// A null legal entity info is concatenated as the text "null"; the replace removes it,
		// along with any other "null" in the text.
		privacyDisclaimerPrivate.setText((privacyDisclaimerPrivate.getText()+" "+channelClicked.getLegalEntityInfo()).replace("null","")); 
		privacyDisclaimerPrivateFirst = (TextView) view.findViewById(R.id.privacyDisclaimerPrivateFirst);

		/** Get the account row and the buttons, and set the listener to the account button */
		accountTabelRow = (TableRow) view.findViewById(R.id.accountTabelRow);
		accountBtn = (Button) view.findViewById(R.id.accountBtn);
		requestBtn = (Button) view.findViewById(R.id.btn1);
		
		accountBtn.setOnClickListener(openAccountRegister());
		
		/** If status is 0 (unregistered) then activate send and set a listener for sending the request to the server, 
		 * else activate erase and set listener to eraseMe */
		
		if (channelClicked.getStatusAuth() == 0){
			requestBtn.setText(R.string.registerMe);
			// Position 0 sends a permission request, position 2 erases it; these are the only
			// values OnClickButton handles.
			requestBtn.setOnClickListener(new OnClickButton(0));
			((EvletoActivity)getActivity()).getSupportActionBar().setTitle(R.string.registerLblDialogTitle);
		} else {
			((EvletoActivity)getActivity()).getSupportActionBar().setTitle(R.string.titleRequestChannelJustSend);
			requestBtn.setText(R.string.eraseMe);
			requestBtn.setOnClickListener(new OnClickButton(2));
			privacyDisclaimerPrivateFirst.setVisibility(View.GONE);
			privacyDisclaimerPrivate.setText((privacyDisclaimerPrivate.getText().toString()).replace(context.getString(R.string.holdChar),context.getString(R.string.newChar))); 	
			accountTabelRow.setVisibility(View.GONE);
		}
		

		return view;
		
	}
	
	
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
	      super.onSaveInstanceState(outState);
	      if(getAccount != null)  getAccount.cancel(true);
	      // The connection is closed before each running request task is cancelled.
	      if(sendRequest != null){
	    	  EvletoMGR.disconnect();
	    	  sendRequest.cancel(true);
	      }
	      if(eraseRequest != null){
	    	  EvletoMGR.disconnect();
	    	  eraseRequest.cancel(true);
	      }
	      /** Save the current channelID */	     
	      outState.putLong("channelID", channelID );	     
	  }
	
	
	/** Get channel status from db and update local status variable to show current state of the permission in the view */
	private void setStatusLabel(){
		String lbl = context.getString(R.string.noActive);
		int color = Color.RED;
		
		ChannelStore dbChannel = new ChannelStore(context);
		channelClicked = dbChannel.getChannel(channelClicked.getId());
		dbChannel.close();
		
		Log.i("ChannelPremiumReq","get and set StatusLabel "+channelClicked.getStatusAuth());
		// Status codes: 1 request sent, 2 validation, 3 active, 5 revoked; any other value,
		// including 0, keeps the red "not active" label.
		if (channelClicked.getStatusAuth() == 1){
			lbl = context.getString(R.string.requestSend);
			color = Color.MAGENTA;
		} else if (channelClicked.getStatusAuth() == 2){
			lbl = context.getString(R.string.validation);
			color = Color.MAGENTA;
		} else if (channelClicked.getStatusAuth() == 3){
			lbl = context.getString(R.string.active);
			color = Color.GREEN;
		} else if (channelClicked.getStatusAuth() == 5){
			lbl = context.getString(R.string.revocated);
			color = Color.RED;
		}
		
		statusValue.setTextColor(color);
		statusValue.setText(lbl);
		
	}
	
	
	/** Every 20 seconds check the account state (from db, or from the server when not active) and refresh the channel status label */
	private void checkAccountAndChannelStatePeriodically(){
		// Created in onResume on the main thread, so posted runnables run on the main thread while
		// the timer itself runs on its own thread.
		final Handler handler = new Handler();

		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {       
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
					          // Runs on the main thread through the handler, so the views and the
					          // fields shared with the buttons are only touched there.
					          try {
					        	  AccountStore dbProfile = new AccountStore(context);
					        	  user = dbProfile.getProfile(0);
					        	  dbProfile.close();
					        	  
					        	  // The server is queried only when the stored profile is missing,
					        	  // its privacy flag is not set, or it is not active (3);
					        	  // otherwise a new GetAccountStatus starts on every tick.
					        	  if(user != null && user.getPrivacyAccept() && user.getStatusAuth() == 3){
									accountBtn.setText(R.string.active);
									accountBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.voted), null);
								} else {
									getAccount = new GetAccountStatus().execute();
								}	  
					        	  
					        	  // Re-read from the db on every tick, so "loading" set after a
					        	  // request is replaced by the stored state within one period.
					        	  setStatusLabel();
					        	  
					          } catch (Exception e) {
					          }
					}
				});
			}
		};

		// First check runs at once (delay 0), then every 20000 ms, i.e. every 20 seconds, until
		// onPause cancels the timer.
		timer.schedule(doAsynchronousTask, 0, 20000);   
	
	}

	
	/** Redirect the user to the settings tab, where he will perform the check on the account data */
	private View.OnClickListener openAccountRegister() {
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = new AccountEvleto();
				Bundle args = new Bundle();
			    // The account screen gets the channel id as its fragment argument.
			    args.putLong("channelID", channelClicked.getId());
				fragment.setArguments(args);
				FragmentTransaction transaction = fm.beginTransaction();
				// On tablets, and on phones outside Settings (the account page needs Settings as its
				// host), the settings open as a separate activity instead of this fragment.
				if(isTablet()){
					Intent i = new Intent(context,SettingsLandscape.class);
					startActivity(i);
				} else if (!(getActivity() instanceof Settings)) {
					goToOneSettingPage(0);
				} else {
					transaction.add(R.id.fragment_container, fragment);
				     transaction.addToBackStack(null);
				}
				transaction.addToBackStack(null);
				transaction.commit();
			}
		};
	}
	
	
	/** Show the progress bar, to show that an action is running */
	@Override
	public void startProgress(){
		bar.setVisibility(View.VISIBLE);
	}
	
	
	 @Override
	 public void stopProgress() {
		 bar.setVisibility(View.GONE);
		 registerView.setVisibility(View.VISIBLE);
	 }
	 
	 
	private class GetAccountStatus extends AsyncTask<String, Void, String> {
		
		private Account fromServer;
		
		@Override
		protected String doInBackground(String... param) {	
			if(!this.isCancelled()){
				// One fetch per periodic check; a failed one (null) is left to the next tick. The
				// account reaches user on the main thread, where the buttons read it.
				fromServer = EvletoMGR.getAccountStat(context);
			}
			return null;	
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			if(fromServer == null) return;
			user = fromServer;
			
			Log.i("ChannelPremiumReq","getStatusAuth "+user.getStatusAuth());
			
			if(user.getStatusAuth() == 3){
				accountBtn.setText(R.string.active);
				accountBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.voted), null);
				// Statuses 1, 2 and 3 mark the privacy as accepted; only a stored active account
				// with this flag stops the periodic server queries.
				user.setPrivacyAccept(true);
			}else if(user.getStatusAuth() == 1 || user.getStatusAuth() == 2){
				user.setPrivacyAccept(true);
				accountBtn.setText(R.string.validation);
				accountBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.wait), null);
			}else{
				accountBtn.setText(R.string.checkAccountNok);
				accountBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.nok), null);
			}
		
			/** Update account data in the db */
			AccountStore dbProfile = new AccountStore(context);
			Account u = dbProfile.getProfile(0);
			// The profile is always kept under id 0, the same id the periodic check reads back.
			user.setID(0);				
			// Insert on the first fetch, update afterwards, so there is never more than one
			// profile row.
			if (u == null) dbProfile.addProfile(user);
			else dbProfile.updateProfile(user);
			dbProfile.close();
		}
	
	} 
	
	
	/** Listener for channel permission request */
	public class OnClickButton implements View.OnClickListener {

		private int position;

		public OnClickButton(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// A request goes out only when checkInput passes; otherwise the mandatory-account
			// alert is shown.
			if (position == 0 && checkInput()){	
					
					sendRequest = new SendRequest().execute();

			} else if (position == 2){
					
					eraseRequest = new SendEraseRequest().execute();
					
			} else {
				alert(R.string.checkMandatoryChannel);
			}

		}
		
		private class SendRequest extends AsyncTask<Void, Void, Void> {
			
			private int actionResult;
			
			@Override
			protected void onPreExecute() {
				startProgress();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				if(!this.isCancelled()){	 	
					actionResult = EvletoMGR.sendChannelPrivatePermissionRequest(context, channelClicked.getId());
				}
				return null;		
			}
	
			@Override
			protected void onPostExecute(Void presult) {
				stopProgress();
				// A result of 0 or 1 counts as success; the label shows "loading" until the next
				// periodic check reads the real state from the db.
				if (actionResult == 0 || actionResult == 1){ 
					statusValue.setTextColor(Color.BLACK);
					statusValue.setText(R.string.loading);
					alert(R.string.requestSendOk);
				} else {
					alert(R.string.requestSendNok);
				}
			}
		}
		
		
		private class SendEraseRequest extends AsyncTask<Void, Void, Void> {
			
			private int actionResult = 1;
			
			@Override
			protected void onPreExecute() {
				startProgress();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				if(!this.isCancelled()){	 	
					actionResult = EvletoMGR.sendChannelPrivatePermissionErase(context, channelClicked.getId());
				}
				return null;		
			}
	
			@Override
			protected void onPostExecute(Void presult) {
				stopProgress();
				if (actionResult == 0 || actionResult == 1){ 
					statusValue.setTextColor(Color.BLACK);
					statusValue.setText(R.string.loading);
					alert(R.string.channelRegErased);
				} else {
					alert(R.string.requestEraseNok);
				}
			}
		}
		
		
		private boolean checkInput(){
			// Stays false until the periodic check has loaded an account and that account is
			// active (3).
			if(user != null){
				if(user.getStatusAuth()==3){ 
					return true;
				}
			}
			return false;
		}
		
		/** Show message in a modal dialog with a simple information **/
		private void alert(int text){
			// get correct view element 
			View promptsView = inflater.inflate(R.layout.text, null);
	 
			// create alert dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	 
			// set correct view to alertdialog builder
			alertDialogBuilder.setView(promptsView);
	 
			TextView title = (TextView) promptsView.findViewById(R.id.text);
			// set dialog message
			title.setText(text);
			title.setTextSize(16f);
	
			alertDialogBuilder.setTitle(R.string.information);
	
			// Not cancelable, so the view switches below happen only through the OK button.
			alertDialogBuilder.setCancelable(false)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						// Sends the user to the account settings, the same action as pressing the
						// account button.
						if (text == R.string.checkMandatoryChannel){ 
							accountBtn.performClick();
						} else if (text == R.string.requestSendOk){
							((EvletoActivity)getActivity()).getSupportActionBar().setTitle(R.string.titleRequestChannelJustSend);
							requestBtn.setText(R.string.eraseMe);
							requestBtn.setOnClickListener(new OnClickButton(2));
							privacyDisclaimerPrivateFirst.setVisibility(View.GONE);
							privacyDisclaimerPrivate.setText((privacyDisclaimerPrivate.getText().toString()).replace(context.getString(R.string.holdChar),context.getString(R.string.newChar))); 	
							accountTabelRow.setVisibility(View.GONE);
						} else if (text == R.string.channelRegErased){
							privacyDisclaimerPrivate.setText((privacyDisclaimerPrivate.getText()+" "+channelClicked.getLegalEntityInfo()).replace("null","")); 	
							requestBtn.setText(R.string.registerMe);
							requestBtn.setOnClickListener(new OnClickButton(0));
							((EvletoActivity)getActivity()).getSupportActionBar().setTitle(R.string.registerLblDialogTitle);
							privacyDisclaimerPrivateFirst.setVisibility(View.VISIBLE);
							accountTabelRow.setVisibility(View.VISIBLE);
						}
					}
				});		
			AlertDialog alertDialog = alertDialogBuilder.create();
	
			alertDialog.show();	
		}
		
	} 


}
