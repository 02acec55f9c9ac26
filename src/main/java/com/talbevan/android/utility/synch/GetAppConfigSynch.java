/*
 * Runs the app config sync. Unless told not to, it then starts a second screen sync on a new
 * thread whenever the stored secondScreen flag is true.
 */
package com.talbevan.android.utility.synch;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.utility.EvletoMGR;

public class GetAppConfigSynch implements Runnable {

	private SharedPreferences settings;
	private Context context;
	/**
	 * Defaults to true, so the two-argument constructor allows the second screen follow-up.
	 */
	private Boolean checkSecondScreen = true;

	public GetAppConfigSynch(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}
	public GetAppConfigSynch(Context context, SharedPreferences settings, Boolean checkSecondScreen) {
		this.context = context;
		this.settings = settings;
		this.checkSecondScreen = checkSecondScreen;
	}
	@Override
	public void run() {
	    EvletoMGR.appConfigSynch(context, settings);
	    if (checkSecondScreen)
	    {
		    // Read after the config sync, so it sees what that sync stored.
		    // secondScreenSynchFinish is reset to false before the new thread starts.
		    if (EvletoMGR.getBoolean("secondScreen", false, settings))
		    {
		       EvletoMGR.storeBoolean("secondScreenSynchFinish",false,settings);
		       Thread secondScreenThread = new Thread(new SecondScreenSynch(context,settings));
		       secondScreenThread.start();
		    }
	    }
	}
	
	
}
