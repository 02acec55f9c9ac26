/*
 * Shows the surveys of one event as a list and opens a chosen survey in a VoteEvalForm fragment.
 * onCreateView reads the channel and event IDs from the fragment arguments or the activity intent,
 * loads the event and its parent channel from ChannelStore, and starts BuildViewTask. That task
 * reads the surveys from SurveyStore off the UI thread, then fills or refills the list adapter.
 * onPause, onResume and refresh share the buildViewTask field: pause cancels a running load, and
 * resume starts a new one only if the last one was cancelled. A tap either runs PopulateProfile
 * first, when the survey's profile fails checkProfile, or calls goNext, which picks a dialog from
 * the survey's compile state and start time.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.SurveysForEvalAdapter;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.profile.PopulateProfile;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("UseValueOf")
public class EventEvalForm extends EvletoFragment {

	/**
	 * bar is the progress view shown while a load runs; surveyView stays hidden until stopProgress
	 * first makes it visible.
	 */
	private RelativeLayout bar, surveyView;
	
	/**
	 * Each BuildViewTask replaces this list in doInBackground, and the click listener indexes it
	 * by row position, so it is expected to hold the rows the adapter shows.
	 */
	private ArrayList<Survey> surveys = new ArrayList<Survey>();
	/**
	 * Both IDs are 0 when neither the arguments nor the intent carry the key.
	 */
	private long eventID, channelID;
	private SurveysForEvalAdapter surveysAdapter;
	private ListView listView;
	private LinearLayout show;
	/**
	 * The latest list-loading task, which onPause may cancel and onResume may replace.
	 */
	private AsyncTask<Void, Void, Void> buildViewTask;
	/**
	 * The placeholder added to show for an empty list, kept so that a later non-empty load can
	 * remove it.
	 */
	private View noSurvey;
	/**
	 * The survey of the last tapped row, read by goNext and alertStart after the profile step.
	 */
	private Survey surveyClicked;
	/**
	 * event is the channel row for eventID and channel is its parent; menuMGR uses both names for
	 * the action bar.
	 */
	private Channel channel, event;
	

	@Override
	public void onPause() {
		storeBoolean("isInBackGround", false);
		if (buildViewTask != null && buildViewTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask skips onPostExecute, so no list or progress views are touched
			// after the pause; onResume loads the list again.
			buildViewTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Tab visibility is worked out again on every resume, because alertStart sets the tabs to
		// GONE when it opens a survey.
		getActivity().findViewById(android.R.id.tabs).setVisibility(checkTabVisibility());
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// A task that finished normally is not restarted here; only one cancelled during onPause
		// is.
		if (buildViewTask != null && buildViewTask.isCancelled())
			buildViewTask = new BuildViewTask().execute();
		if (surveysAdapter != null) {
			// This redraws the current rows without reading the database again.
			surveysAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setContextAndSettings(inflater);
		Bundle args = getArguments();

		// Without fragment arguments the IDs come from the hosting activity's intent; a missing
		// key gives 0 either way.
		if (args == null) {
			channelID = getActivity().getIntent().getLongExtra("channelID",0);
			eventID = getActivity().getIntent().getLongExtra("eventID", 0);
		} else {
			channelID = args.getLong("channelID", 0);
			eventID = args.getLong("eventID", 0);
		}
		
		View view = inflater.inflate(R.layout.event_eval_form, container,false);

		// The event is looked up by eventID and the channel by the event's parent ID, and the
		// store is closed once both reads are done.
		ChannelStore dbChannel = new ChannelStore(context);
		event = dbChannel.getChannel(eventID);
		channel = dbChannel.getChannel(event.getIdParent());
		dbChannel.close();

		show = (LinearLayout) view.findViewById(R.id.show);
		surveyView = (RelativeLayout) view.findViewById(R.id.surveyView);
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(clickListener());
		// This registers this instance so that EvletoMGR can later call refresh, before the first
		// load starts.
		EvletoMGR.setActivityForRefreshEventEvalForm(this);
		addProfileDialog();
		buildViewTask = new BuildViewTask().execute();
		return view;
	}
	
	/**
	 * click listener for listView
	 * 
	 * @return OnItemClickListener
	 */
	private AdapterView.OnItemClickListener clickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes surveys directly; startProgress removes this listener while
				// a load is replacing the list.
				surveyClicked = surveys.get(position);
				idProfile = surveyClicked.getIdProfile();
				// A profile ID of 0 skips the profile check; otherwise a failed checkProfile runs
				// PopulateProfile with this fragment instead of calling goNext.
				if(idProfile != 0L && !checkProfile(idProfile)){
					alertDialog.setTitle(R.string.information);
					new PopulateProfile(EventEvalForm.this).execute();
				}
				else{
					goNext();
				}
			}
		};
	}
	
	@Override
	public void goNext(){
			
		// The checks run in order: a questionnaire that is already compiled is reported even if it
		// has started; otherwise a start time earlier than now opens alertStart; otherwise the
		// not-started message shows. For example, a survey that is not compiled and started 1000
		// ms ago reaches alertStart.
		if (EvletoMGR.isQuestionnaireCompiled(context, surveyClicked)) {
			questionnaireNotVisble(R.string.information,R.string.voteResult7and8Eval);	
		} else if(surveyClicked.getStartTime() < new Date().getTime()){
			alertStart(surveyClicked);
		} else {
			questionnaireNotVisble(R.string.attention,R.string.notStartedQuestionnaireYet);
		}
	}

	/**
	 * PopUp alert start questionnaire
	 * 
	 * @param survey
	 */
	private void alertStart(final Survey survey) {

		// Setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// A non-null, non-empty enter message wins; otherwise a non-zero deadline selects
		// startEvalForm1 and a zero deadline selects startEvalForm2.
		if(survey.getEnterMessage() != null && ! survey.getEnterMessage().equalsIgnoreCase("")){
			alertDialogBuilder.setMessage(survey.getEnterMessage());
		} else if(survey.getDeadline() != 0){
			alertDialogBuilder.setMessage(context.getString(R.string.startEvalForm1));
		} else {
			alertDialogBuilder.setMessage(context.getString(R.string.startEvalForm2));
		}
		alertDialogBuilder.setTitle(R.string.attention);

		// When the "OK" button is clicked
		alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// On OK, VoteEvalForm replaces the questionnaire container with the event,
						// survey and channel IDs, and the back stack entry lets Back return to
						// this list.
						FragmentManager fm = getActivity().getSupportFragmentManager();

						Bundle args = new Bundle();
						args.putLong("eventID", eventID);
						args.putLong("surveyID", survey.getId());
						args.putLong("channelID", channelID);

						Fragment fragment = new VoteEvalForm();
						FragmentTransaction transaction = fm.beginTransaction();
						fragment.setArguments(args);
						transaction.replace(R.id.questionnaire, fragment);
						transaction.addToBackStack(null);
						transaction.commit();

						// The tabs stay hidden while the questionnaire shows; onResume sets them
						// again.
						getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
					}
				});

		// When the "Cancel" button is clicked
		alertDialogBuilder.setCancelable(false).setNegativeButton(
				R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		// Build a dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	
	/**
	 * Shows a dialog that cannot be cancelled by Back or by an outside tap, with one OK button;
	 * title and msg are string resource IDs.
	 */
	private void questionnaireNotVisble (int title, int msg){

		// Setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setMessage(context.getString(msg));
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		// Build a dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("channelID", channelID);
		outState.putLong("eventID", eventID);
	}

	/**
	 * @return return the eventID
	 */
	public long getEventID() {
		return eventID;
	}


	/**
	 * return surveys
	 * 
	 * @return ArrayList<Survey>
	 */
	private ArrayList<Survey> getSurveys(long eventID) {

		// This is called from doInBackground, so the database read runs off the UI thread, and the
		// store is closed before returning.
		SurveyStore dbSurvey = new SurveyStore(context);
		ArrayList<Survey> surveys = dbSurvey.getSurveys(eventID, true);
		dbSurvey.close();
		return surveys;
	}


	@Override
	public void startProgress() {
		// Taps are blocked while the list may be replaced; stopProgress installs a new listener.
		listView.setOnItemClickListener(null);
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void stopProgress() {
		listView.setOnItemClickListener(clickListener());
		bar.setVisibility(View.GONE);
		surveyView.setVisibility(View.VISIBLE);
	}

	private void noSurveys() {

		// The placeholder is inflated with no parent, so it takes no layout parameters from show.
		noSurvey = inflater.inflate(R.layout.void_view, null);

		TextView msg = (TextView) noSurvey.findViewById(R.id.msg);
		msg.setText(R.string.noSurveys);

		show.setGravity(Gravity.CENTER);
		show.addView(noSurvey);

	}

	public void refresh() {

		// AsyncTask must be started on the UI thread, and refresh may be called through EvletoMGR
		// from elsewhere, also once the fragment is detached: then nothing runs.
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				buildViewTask = new BuildViewTask().execute();
			}
		});
	}

	@SuppressLint("UseValueOf")
	// BuildViewTask ASYNC CLASS *************************************
	private class BuildViewTask extends AsyncTask<Void, Void, Void> {


		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// A task cancelled before this point skips the read and keeps the previous list.
			if (!isCancelled()) {
				surveys = getSurveys(eventID);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// An empty result shows the placeholder; a non-empty result after an earlier empty one
			// removes it and restores FILL_VERTICAL gravity.
			if (surveys.size() == 0)
				noSurveys();
			else if (noSurvey != null) {

				show.setGravity(Gravity.FILL_VERTICAL);
				show.removeView(noSurvey);
			}
			// The first load creates the adapter over the list; later loads clear and refill the
			// same adapter, so the ListView keeps it.
			if (surveysAdapter != null) {
				surveysAdapter.clear();
				for (Survey survey : surveys) {
					surveysAdapter.add(survey);
				}
				surveysAdapter.notifyDataSetChanged();
			} else {

				surveysAdapter = new SurveysForEvalAdapter(context,
						R.layout.channels, surveys);
				listView.setAdapter(surveysAdapter);
			}
			stopProgress();
		}
	
	}

	public Survey getSurveyClicked(){
		return surveyClicked;
	}

	@Override
	protected void menuMGR() {

		optionsMenu.clear();
		// On tablets the channel name is the title and the event name the subtitle; on phones only
		// the event name shows.
		ActionBar actionbar = ((EvletoActivity)getActivity()).getSupportActionBar();
		((EvletoActivity)getActivity()).setHasHomeVisible(true);
		actionbar.setHomeButtonEnabled(true);
		
		if(isTablet()){
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		}else{
			actionbar.setTitle(event.getName());
		}
		
	}

	/**
	 * These accessors return and set profilelayout and alertDialog, which this class uses but does
	 * not declare.
	 */
	@Override
	public LinearLayout getProfilelayout() {
		return profilelayout;
	}
	@Override
	public void setProfilelayout(LinearLayout profilelayout) {
		this.profilelayout = profilelayout;
	}

	@Override
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}
}
