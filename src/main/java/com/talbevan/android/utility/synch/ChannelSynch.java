/*
 * Runnable wrapper that runs EvletoMGR's channel sync with the given context and settings.
 * DoSynchForPush starts it on its own thread.
 */
package com.talbevan.android.utility.synch;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.utility.EvletoMGR;

public class ChannelSynch implements Runnable{

	private SharedPreferences settings;
	private Context context;

	public ChannelSynch(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}
	@Override
	public void run() {
	    EvletoMGR.channeleSynch(context, settings);
	}
}
