/*
 * Runnable wrapper for EvletoMGR's survey sync. DoSynchForPush starts it on its own thread beside
 * ChannelSynch once both semaphore checks pass.
 */
package com.talbevan.android.utility.synch;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.utility.EvletoMGR;

public class SurveySynch implements Runnable{

	private SharedPreferences settings;
	private Context context;

	public SurveySynch(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}
	@Override
	public void run() {
	    EvletoMGR.surveySynch(context, settings);
	}
}
