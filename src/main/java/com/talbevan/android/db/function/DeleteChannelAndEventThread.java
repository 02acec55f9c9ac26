/*
 * Deletes expired channels in one background pass: the channel store prunes by the current time
 * and the stored settings, and the survey store then prunes using whatever that channel pass
 * returned.
 */
package com.talbevan.android.db.function;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;

import java.util.Date;

/**
 * This thread check if a channel is expired and then delete, for expired channels, all events.
 * 
 * e.g. if channelA is expired the thread delete channelA and all events related to channelA
 */
public class DeleteChannelAndEventThread implements Runnable {

	private Context context;// context of thread
	private SharedPreferences settings;

	public DeleteChannelAndEventThread(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Begins execution of thread
	 */
	public void run() {

		ChannelStore dbChannel = new ChannelStore(context);
		SurveyStore dbSurvey = new SurveyStore(context);

		// The inner call runs first, so channels are always pruned before surveys; its return
		// value is the only input the survey pass gets besides the context.
		dbSurvey.deleteNoLive(context,dbChannel.deleteNoLive(context, new Date().getTime(), settings));

		dbChannel.close();
		dbSurvey.close();
	}
}
