/*
 * Runs a full reset in the background behind a modal progress dialog. doInBackground waits for the
 * channel check to pass and clears the channel store, then waits for the survey check and clears
 * the survey store. It then zeroes the stored synch values and starts survey, channel and profile
 * synch threads. It waits on the channel check once more before onPostExecute refreshes the
 * channel grid and dismisses the dialog.
 */
package com.talbevan.android.utility.function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talbevan.android.R;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.synch.ChannelSynch;
import com.talbevan.android.utility.synch.ProfileSynch;
import com.talbevan.android.utility.synch.SurveySynch;

public class ResetTask extends AsyncTask<Void, Void, Void> {
	private ProgressDialog progressDialog;
	private Context context;
	private SharedPreferences settings;

	public ResetTask(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate and cannot be cancelled, and onPostExecute dismisses it.
		// AsyncTask calls onPreExecute first, so progressDialog is set by the time onPostExecute
		// runs.
		progressDialog = ProgressDialog.show(this.context,
				this.context.getString(R.string.loading),
				this.context.getString(R.string.pleaseWait), true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// AGGRESSIVE RESET

		// wait until the channel semaphore is free
		while (!EvletoMGR.checkChannelSempahore(settings)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and the loop goes on polling once per second.
				e.printStackTrace();
			}
		}

		// Each store is opened, reset and closed before the next wait begins.
		ChannelStore dbChannel = new ChannelStore(context);
		dbChannel.onResetChannel();
		dbChannel.close();

		while (!EvletoMGR.checkSurveySempahore(settings)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		SurveyStore dbSurvey = new SurveyStore(context);
		dbSurvey.onResetSurvey();
		dbSurvey.close();

		resetSynchParams(settings);

		// The three synch threads are started but never joined.
		Thread surveySynh = new Thread(new SurveySynch(context, settings));
		surveySynh.start();

		Thread channelSynh = new Thread(new ChannelSynch(context, settings));
		channelSynh.start();

		Thread profileSynh = new Thread(new ProfileSynch(context, settings));
		profileSynh.start();

		// Only the channel check is awaited here, so the survey and profile threads may still be
		// running when onPostExecute runs.
		while (!EvletoMGR.checkChannelSempahore(settings)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Aggressive reset: clears all stored synch parameters.
	 */
	public static void resetSynchParams(SharedPreferences settings) {
		// Because this method is public and static, it can reset the stored values without running
		// a task.
		EvletoMGR.thereIsMod = true;
		EvletoMGR.storeInt("channel", 0, settings);
		EvletoMGR.storeInt("survey", 0, settings);
		EvletoMGR.storeInt("profile", 0, settings);
		EvletoMGR.storeInt("badge", 0, settings);
		EvletoMGR.storeInt("channelSemaphore", 0, settings);
	}

	@Override
	protected void onPostExecute(Void param) {
		// thereIsMod stays true only for the refreshChannelGrid call and is cleared right after
		// it.
		EvletoMGR.thereIsMod = true;
		EvletoMGR.refreshChannelGrid();
		EvletoMGR.thereIsMod = false;
		this.progressDialog.dismiss();
	}
}
