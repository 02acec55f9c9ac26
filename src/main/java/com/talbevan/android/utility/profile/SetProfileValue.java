/*
 * Hands the picks in the fragment's profiles list to EvletoMGR.setProfileValue in the background,
 * then acts on the returned code. Code 0 marks the profile complete and moves on, code 6 shows the
 * needAccount message and opens settings page 0, and any other code reports a network problem.
 */
package com.talbevan.android.utility.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talbevan.android.R;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoFragment;

public class SetProfileValue extends AsyncTask<String, Void, String> {

	private EvletoFragment evletoFragment;
	private long idProfile;
	private SharedPreferences settings;
	private Context context;
	int actionResult;

	public SetProfileValue(EvletoFragment evletoFragment) {
		this.evletoFragment = evletoFragment;
		context = EvletoFragment.getAppContext();
		settings = context.getSharedPreferences("settings", 0);
		idProfile = evletoFragment.getIdProfile();
	}

	@Override
	protected void onPreExecute() {
		evletoFragment.startProgress();
	}

	@Override
	protected String doInBackground(String... params) {
		if (!isCancelled())
			actionResult = EvletoMGR.setProfileValue(context,
					evletoFragment.profiles);
		return null;
	}

	@Override
	protected void onPostExecute(final String unused) {
		evletoFragment.stopProgress();
		if (actionResult == 0) {
			// Completed ids are kept in one string, each wrapped in dollar signs. Profile 12 added
			// to an empty value gives $12$, and a later 7 gives $12$$7$.
			EvletoMGR.storeString("completeProfiles", EvletoMGR.getString("completeProfiles", "", settings) + "$" + idProfile + "$", settings);
			evletoFragment.goNext();
		} else if (actionResult == 6) {
			EvletoMGR.toastInCenter(context, R.string.needAccount);
			evletoFragment.goToOneSettingPage(0);
		} else
			EvletoMGR.networkProblem();
	}
}
