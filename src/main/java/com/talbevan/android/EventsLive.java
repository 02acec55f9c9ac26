/*
 * Shows the live events of one channel as a list. onCreateView takes the channel id from the
 * fragment's arguments or from the activity's intent, loads that Channel, and starts
 * BuildViewTask. The task runs getEventsLive off the UI thread, then fills or refreshes the
 * EventLiveAdapter. Premium events share the first row; with two or more of them a
 * RotatePremiumEventThread is started, and rotate swaps that row on the UI thread under the lock
 * getEventsLive holds. A row click either shows a profile dialog first or goes straight to goNext,
 * which saves the event as shown and reports it to the host activity. onResume opens an Analytic
 * record that onPause completes and hands to EvletoMGR.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.EventLiveAdapter;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.RotatePremiumEventThread;
import com.talbevan.android.utility.profile.PopulateProfile;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("UseValueOf")
public class EventsLive extends EvletoFragment{

	/**
	 * Implemented by the host activity; onAttach casts the activity to this type and goNext calls
	 * it.
	 */
	public interface OnEventSelectedListener {
		/**
		 * eventID is the id of the selected event's Channel; position is its row in the list.
		 */
		public void onEventSelected(int position, long eventID);
	}
	private LinearLayout linear;
	private EventLiveAdapter eventsLiveAdapter;
	private ListView listview;
	private View noEventsView;
	/**
	 * Rows the adapter shows: after getEventsLive, a premium event at index 0 when any exist, then
	 * the non-premium events in the order the store returned them.
	 */
	private ArrayList<Channel> events = new ArrayList<Channel>();
	private View viewEvent;
	private RelativeLayout bar;
	private RelativeLayout homeView;
	private Thread rotatePremiumEvent;
	/**
	 * Premium events from the last load; rotate acts only when this holds two or more.
	 */
	private ArrayList<Channel> premium = new ArrayList<Channel>();
	/**
	 * Index into premium of the event shown at row 0; it survives reloads, so a refresh does not
	 * restart the cycle.
	 */
	private int countScrollPremium = 0;
	/**
	 * Passed to the adapter when it is created; goNext clears it on tablets.
	 */
	private boolean firstTime = true;
	private OnEventSelectedListener mCallback;
	private long channelID;
	private Channel channel;
	private Analytic analytic;
	/**
	 * Row of the last selected event; stored by onSaveInstanceState and read back in onCreateView
	 * when there are no arguments.
	 */
	private int eventToShow = 0;
	/**
	 * Set when the user accepts the alert and ChannelPremReq opens, so onResume does not show the
	 * alert again.
	 */
	private boolean isFromReg;
	private Channel eventClicked;
	private int positionEvent;
	
	public EventsLive(){}
	
	 @Override
	 public void onAttach(Activity activity) {
	     super.onAttach(activity);
	     try {
	         // A host that does not implement OnEventSelectedListener fails here with a
	         // ClassCastException carrying the activity's string.
	         mCallback = (OnEventSelectedListener) activity;
	     } catch (ClassCastException e) {
	         throw new ClassCastException(activity.toString());
	     }
	 }
	
	@Override
	public void onPause(){
		// The shared analytics store may not exist yet, so it is created before the record from
		// onResume is added.
		if(EvletoMGR.analyticsOfChannels == null){
			EvletoMGR.inizializeAnalytics();
		}
		analytic.setOnPauseTime(new Date().getTime());
		EvletoMGR.analyticsOfChannels.addAnalytic(analytic);
		// Cleared so each resume starts a fresh record.
		analytic = null;
		storeBoolean("isInBackGround", false);
		EvletoMGR.disconnect(2);
		super.onPause();
	}

	@Override
	public void onResume() {
		analytic = new Analytic();
		analytic.setId(channelID);
		analytic.setVisited(1);
		analytic.setOnCreateTime(new Date().getTime());
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// The alert needs a channel of category 2 or 3, an auth status other than 3 and an event
		// not yet shown, and the user must not have just come back from the registration screen.
		if(!isFromReg && channel.getCategory() > 1 && channel.getCategory() < 4 && channel.getStatusAuth() != 3 && !channel.getEventShowed()){
			// Always on a tablet; on a phone only when the activity has no tabs view.
			if(!isTablet() && getActivity().findViewById(android.R.id.tabs) == null || isTablet()){
				// Status 0 offers registration and 1 or 2 offers a status check; any other status
				// shows nothing.
				if(channel.getStatusAuth() == 0){
					showAlert(R.string.privateDisclaimer, R.string.registerMe1);
				} else if(channel.getStatusAuth() == 1 || channel.getStatusAuth() == 2){
					showAlert(R.string.privateDisclaimerWait, R.string.verifyStatus);
				}
			}
		}
		super.onResume();
	}
	
	/**
	 * Shows a dialog that cannot be cancelled with the given message. The positive button opens
	 * ChannelPremReq for this channel; the neutral one only closes the dialog.
	 */
	private void showAlert(int text, int textButton) {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.text, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);
		TextView title = ((TextView) promptsView.findViewById(R.id.text));
		title.setText(text);
		title.setTextSize(16);
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setCancelable(false)
		.setPositiveButton(textButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isFromReg = true;
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = new ChannelPremReq();
				Bundle args = new Bundle();
				args.putLong("channelID", channelID);
				fragment.setArguments(args);
				FragmentTransaction transaction = fm.beginTransaction();
				// On phones the request screen is stacked over the list in fragment_container and
				// Back returns to the list; on tablets it goes into the tab container with no
				// back-stack entry.
				if(!isTablet()){
					transaction.add(R.id.fragment_container, fragment);
					transaction.addToBackStack(null);
				}else
					transaction.add(R.id.tab_surveys_fragment, fragment);
				transaction.commit();
			}
		})
		.setNeutralButton(R.string.noThanks,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.events_live, container, false); 
		setContextAndSettings(inflater);    
		EvletoMGR.setActivityForRefreshEventsLive(this);
		Bundle args = getArguments();
		// With no arguments the channel id comes from the intent (0 if it is missing) and the last
		// selected row comes from stored settings.
		if(args == null){
			firstTime = true;
			channelID = getActivity().getIntent().getLongExtra("channelID", 0);
			
			eventToShow = getInt("mCurrentPosition", 0);
		} else {
			channelID = args.getLong("channelID", 0);
		}
		// The Channel loaded here is read later by onResume, menuMGR and the adapter's creation.
		ChannelStore dbChannel = new ChannelStore(context);
		channel = dbChannel.getChannel(channelID);
		dbChannel.close();
		homeView = (RelativeLayout) view.findViewById(R.id.homeView);
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		linear = (LinearLayout) view.findViewById(R.id.eventLst);
		listview = (ListView)view.findViewById(R.id.listview);
		listview.setOnItemClickListener(clickListener());
		addProfileDialog();
		// The list fills asynchronously; until BuildViewTask ends, startProgress shows the bar and
		// turns off clicks.
		new BuildViewTask().execute();
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // The row goes to stored settings rather than outState, because onCreateView reads it
	        // from there.
	        storeInt("mCurrentPosition", eventToShow);
	        outState.putLong("channelID", channelID);
	}

	private AdapterView.OnItemClickListener clickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Clicks are ignored while the activity holds a questionnaire or while
				// isInCompilingProfileInShoulderRight reports true.
				if(!isInCompiling() && !isInCompilingProfileInShoulderRight()){
					eventClicked = eventsLiveAdapter.getItem(position);
					idProfile = eventClicked.getIdProfile();
					positionEvent = position;
					viewEvent = v;
					// When the event has a nonzero profile id that checkProfile rejects, the
					// dialog is titled with the event name and PopulateProfile runs in place of
					// goNext.
					if(idProfile != 0 && !checkProfile(idProfile)){
						alertDialog.setTitle(getResources().getString(R.string.event)+" "+eventClicked.getName());
						new PopulateProfile(EventsLive.this).execute();
					} else{
						goNext();
					}
				}
			}
		};
	}
	
	@Override
	public void goNext(){
		// On tablets the list stays beside the detail, so an arrow marks the chosen row: it is
		// hidden on the other visible rows and shown on the clicked one.
		if(isTablet()){
			firstTime = false;
			for (int i = 0; (listview.getChildCount() - 1) > i; ++i) {
				if(listview.getChildAt(i) != null)
					listview.getChildAt(i).findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
			}
			viewEvent.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		}
		eventToShow = positionEvent;
		// The shown flag is saved to the database before the host hears of the selection; labelNew
		// then redraws the row's labels.
		eventClicked.setEventShowed(true);
		ChannelStore dbChannel = new ChannelStore(context);
		dbChannel.updateChannel(eventClicked);
		dbChannel.close();
		mCallback.onEventSelected(positionEvent, eventClicked.getId());
		eventsLiveAdapter.labelNew(viewEvent.findViewById(R.id.eventStartDate), viewEvent.findViewById(R.id.isNew), viewEvent.findViewById(R.id.isNew1), eventClicked);
	}
	
	public boolean isInCompiling(){
		// True when the activity currently holds a questionnaire view containing a question text.
		return getActivity() != null && getActivity().findViewById(R.id.questionnaire) != null && getActivity().findViewById(R.id.questionnaire).findViewById(R.id.questionText) != null;
	}	
	
	/**
	 * Opens the account screen with fromWhere set to 1 and this channel's id.
	 */
	public void addAccount() {
		Intent i =new Intent(context, AccountEvleto.class);
		i.putExtra("fromWhere", 1);
		i.putExtra("channelID", channelID);
		startActivity(i);
	}
	
	/**
	 * Runs on the AsyncTask background thread. Both lists are rebuilt from the database on each
	 * call, while the rotation waits. The current premium event goes at index 0, chosen by
	 * countScrollPremium, which starts again at 0 when fewer premium events are left.
	 */
	private synchronized void getEventsLive(){
		premium = new ArrayList<Channel>();
		events = new ArrayList<Channel>();
		ChannelStore dbChannel = new ChannelStore(context);
		ArrayList<Channel> allEvents = dbChannel.getEventsLive(new Date().getTime(), channelID);
		dbChannel.close();
		for (Channel channel : allEvents) {
			if (channel.getEventPremium()) {
				premium.add(channel);
			} else {
				events.add(channel);
			}
		}
		if (premium.size() > 0) {
			if (countScrollPremium >= premium.size()) countScrollPremium = 0;
			// With premium events A, B and C and countScrollPremium at 1, the list becomes B
			// followed by the regular events.
			events.add(0, premium.get(countScrollPremium));
		}
		// The rotation thread is started once, and only when there are at least two premium
		// events and the fragment is still in its activity.
		if (premium.size() > 1 && rotatePremiumEvent == null && getActivity() != null) {
			rotatePremiumEvent = new Thread(new RotatePremiumEventThread(this));
			rotatePremiumEvent.start();
		}
	}
	
	/**
	 * Can be called from any thread: the task is started on the UI thread, as AsyncTask requires,
	 * and nothing happens once the fragment is detached.
	 */
	public void refresh(){
		if(getActivity() != null)
			getActivity().runOnUiThread(new Runnable(){
				public void run(){
					new BuildViewTask().execute();
				}
			});
	}
	

	/**
	 * Clicks are off during a reload so that no row is picked while the adapter's data changes;
	 * stopProgress installs a fresh listener.
	 */
	public void startProgress(){
		getActivity().setProgressBarIndeterminateVisibility(true);
		listview.setOnItemClickListener(null);
		bar.setVisibility(View.VISIBLE);
	}
	
	public void stopProgress(){
		listview.setOnItemClickListener(clickListener());
		bar.setVisibility(View.GONE);
		homeView.setVisibility(View.VISIBLE);
		getActivity().setProgressBarIndeterminateVisibility(false);
	}
	
	private class BuildViewTask extends AsyncTask<Void, Void, Void> {
		
		 protected void onPreExecute() {
			 Log.i("EventLive", "BuldViewTask started");
			 startProgress();
		 }

		protected Void doInBackground(Void... unused) {
			if (!isCancelled()) {
				getEventsLive();
			}
			return (null);
		}
		
		protected void onPostExecute(Void unused) {
			// Nothing is shown once the fragment has left its activity.
			if (getActivity() == null) return;
			// An empty result adds the no-events message view; a later non-empty result removes it
			// and restores fill gravity.
			if (events.size()==0) {
				noEvents();
			}else {
				if (noEventsView!=null) {
					linear.setGravity(Gravity.FILL_VERTICAL);
					linear.removeView(noEventsView);
				}
			}
			// The adapter is created once and refilled after that, so the list keeps the same
			// adapter across reloads.
			if (eventsLiveAdapter!=null) {
				eventsLiveAdapter.clear();
				for (Channel channel : events) {
					eventsLiveAdapter.add(channel);
				}
				eventsLiveAdapter.notifyDataSetChanged();
			} else {
				eventsLiveAdapter = new EventLiveAdapter(context, R.layout.channels, events, firstTime, channel.getName());
				listview.setAdapter(eventsLiveAdapter);
			}
			stopProgress();
			Log.i("EventLive", "BuldViewTask finished");
		}
	}


	private void noEvents(){
		noEventsView = inflater.inflate(R.layout.void_view, null);
		TextView msg = (TextView)noEventsView.findViewById(R.id.msg);
		msg.setText(R.string.noEventsChannelLive);
		linear.setGravity(Gravity.CENTER);
		linear.addView(noEventsView);
	}

	/**
	 * Entry point for a rotation step; it does nothing while fewer than two premium events are
	 * loaded.
	 */
	public void rotate() {
		if (premium.size()>1) {
			rotateEventPremium();
		}
	}
	
	private void rotateEventPremium(){
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Cycles through premium events: with 3 of them, the index goes 0, 1, 2, 0. Runs
				// on the UI thread because it changes adapter data, and not while getEventsLive
				// rebuilds the lists, which may leave fewer than two premium events.
				synchronized (EventsLive.this) {
					if (premium.size() < 2) return;
					if (premium.size()-1 > countScrollPremium) {
						countScrollPremium++;
					} else {
						countScrollPremium =0;
					}
					// The premium slot at index 0 of the list shown is replaced, so the list
					// length stays the same.
					eventsLiveAdapter.remove(eventsLiveAdapter.getItem(0));
					eventsLiveAdapter.insert(premium.get(countScrollPremium), 0);
					eventsLiveAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// The rotation thread needs the activity, so it ends with the fragment.
		if (rotatePremiumEvent != null)
			rotatePremiumEvent.interrupt();
		super.onDestroy();
	}

	public long getChannelID(){
		return channelID;
	}
	
	/**
	 * Event of the last clicked row, or null before any click.
	 */
	public Channel getEventClicked(){
		return eventClicked;
	}
	
	public int getEventToShow(){
		return eventToShow;
	}
	
	/**
	 * Clears the options menu and titles the action bar with the channel's name.
	 */
	protected void menuMGR() {
		optionsMenu.clear();
		ActionBar actionbar =((EvletoActivity)getActivity()).getSupportActionBar();
		actionbar.setTitle(channel.getName());
	}

}
