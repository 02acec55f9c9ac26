/*
 * Records a visit analytic for the event id stored under "idEventSS" and shows the home layout.
 * onResume opens the Analytic with its start time and marks the screen as showing. onPause stamps
 * the pause time, adds the record to the shared home collection (created first if null), clears
 * the flag and starts a thread that sends analytics.
 */
package com.talbevan.android;

import android.os.Bundle;

import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.SendAnalyticsThread;
import com.talbevan.android.utility.view.EvletoActivity;

import java.util.Date;

public class SecondScreenHome extends EvletoActivity {

	private long eventID;
	private Analytic analytic;

	@Override
	public void onResume() {
		analytic = new Analytic();
		analytic.setId(eventID);

		analytic.setVisited(1);
		analytic.setOnCreateTime(new Date().getTime());
		storeBoolean("SecondScreenHomeFragIsOnScreen", true);
		isOnScreen = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		if (EvletoMGR.analyticsOfSecondScreenHome == null)
			EvletoMGR.inizializeAnalytics();
		analytic.setOnPauseTime(new Date().getTime());
		EvletoMGR.analyticsOfSecondScreenHome.addAnalytic(analytic);
		analytic = null;

		storeBoolean("SecondScreenHomeFragIsOnScreen", false);

		Thread t = new Thread(new SendAnalyticsThread(context, settings));
		t.start();
		isOnScreen = false;
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContextAndSettings();
		// eventID is set here, before onResume copies it into each new Analytic; it defaults to 1.
		eventID = getLong("idEventSS", 1);
		
		setContentView(R.layout.second_screen_home);

	}

}
