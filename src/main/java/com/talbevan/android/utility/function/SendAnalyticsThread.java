/*
 * Waits ten seconds, then sends analytics through EvletoMGR only if none of six stored on-screen
 * flags is true. A flag that is absent counts as false.
 */
package com.talbevan.android.utility.function;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.utility.EvletoMGR;

public class SendAnalyticsThread implements Runnable {
	private Context context;
	private SharedPreferences settings;

	public SendAnalyticsThread(Context context, SharedPreferences settings) {
		this.context = context;
		this.settings = settings;
	}

	@Override
	public void run() {
		try {
			// An interrupt only shortens the delay, and the flag check still runs.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The flags are read once after the delay, so a change made after this check has no
		// effect.
		if (!EvletoMGR.getBoolean("AccountSettingsFragIsOnScreen", false,
				this.settings)
				&& !EvletoMGR.getBoolean("homeFragIsOnScreen", false,
						this.settings)
				&& !EvletoMGR.getBoolean(
						"EventAndSurveyFragIsOnScreen", false,
						this.settings)
				&& !EvletoMGR.getBoolean(
						"SecondScreenHomeFragIsOnScreen", false,
						this.settings)
				&& !EvletoMGR.getBoolean("SecondScreenFragIsOnScreen",
						false, this.settings)
				&& !EvletoMGR.getBoolean("fidelityFragIsOnScreen", false,
						this.settings)) {

			EvletoMGR.sendAnalytics(this.context, this.settings);
		}
	}

}
