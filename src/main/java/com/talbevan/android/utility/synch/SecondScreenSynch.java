/*
 * Runnable wrapper for EvletoMGR's second screen sync. GetAppConfigSynch starts it on a new thread
 * after clearing the stored secondScreenSynchFinish flag.
 */
package com.talbevan.android.utility.synch;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.utility.EvletoMGR;

public class SecondScreenSynch implements Runnable{
	private SharedPreferences settings;
	private Context context;
	public SecondScreenSynch(Context context, SharedPreferences settings) {
		super();
		this.context = context;
		this.settings = settings;
	}
	@Override
	public void run() {
	    EvletoMGR.synchSecondScreen(context, settings);
	}
	
	
}
