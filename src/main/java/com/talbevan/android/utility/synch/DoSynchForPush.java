/*
 * Waits until the channel semaphore check and then the survey semaphore check pass, polling each
 * once a second. It then starts the channel and survey syncs on two new threads and does not wait
 * for them.
 */
package com.talbevan.android.utility.synch;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.utility.EvletoMGR;

public class DoSynchForPush implements Runnable{
	private SharedPreferences settings;
	private Context context;
	public DoSynchForPush(Context context, SharedPreferences settings) {
		super();
		this.context = context;
		this.settings = settings;
	}
	@Override
	public void run() {
		while (!EvletoMGR.checkChannelSempahore(settings))
		{
			try {
				// An interrupt is only printed, so the loop keeps polling until the check passes.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (!EvletoMGR.checkSurveySempahore(settings))
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        Thread channelThread = new Thread(new ChannelSynch(context, settings));
        channelThread.start();
        Thread surveyThread = new Thread(new SurveySynch(context, settings));
        surveyThread.start();
	}
	
}
