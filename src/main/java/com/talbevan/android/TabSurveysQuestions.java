/*
 * Hosts a tabbed screen for one event: it reads channel and event ids from fragment arguments or
 * the launching intent, resolves the event row, and, when an event is found, adds eight tab specs
 * to a TabHost. BuildViewTask decides which tab indicators show in two passes: first from flags on
 * the Channel on the UI thread, then from survey and question lookups run in the background.
 * onTabChanged creates each tab's child fragment on its first visit and records it in tabShowed
 * and fragmentMap; later visits tell the stored fragment to resume. It also tells the fragment of
 * the previously selected tab to pause. onEventSelected clears the content frames and reruns the
 * build for another event.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.BadgeView;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Tab indices 0 to 7 stand for alerts, survey, questionnaire, live, chat, twitter, sms and
 * gallery, in the order the specs are added; getTabString, BuildViewTask, onTabChanged and the
 * badges all rely on that order.
 */
@SuppressLint({ "UseValueOf", "UseSparseArrays" })
public class TabSurveysQuestions extends EvletoFragment implements
		OnTabChangeListener {

	// Ids of tabs whose child fragment has already been created; a listed id makes the next
	// selection resume the stored fragment instead of building a new one. onEventSelected replaces
	// it with an empty list.
	private ArrayList<String> tabShowed = new ArrayList<String>();
	private TabHost tabHost;
	private TabWidget tabs;
	private long channelID;
	private long eventID;
	// Row in the live-event list built by getEventsLive (first premium event placed first), used
	// when no event id is given.
	private int eventRowN;

	private TabSpec alerts;
	private TabSpec survey;
	private TabSpec questionnaire;
	private TabSpec live;
	private TabSpec chat;
	private TabSpec twitter;
	private TabSpec sms;
	private TabSpec gallery;

	// Badges over the survey and live indicators; customizeTab hides each one while its tab index
	// is current.
	private BadgeView badgeSurvey;
	private BadgeView badgeLive;

	// Passed through to child fragments and the saved state; this class does not otherwise read
	// it.
	private int positionGal;

	// Index of the selected tab and key into fragmentMap; notifyOnPauseToTab reads it before
	// onTabChanged overwrites it.
	public int tabSelection = 0;

	// Channel row for eventID, loaded before BuildViewTask runs; its flags decide which tabs are
	// shown.
	private Channel event;

	private View mRoot;

	// Set by onTabChanged when it creates a fragment or revisits alerts, otherwise null;
	// onBackPressed casts it to NoticeBoard when tabSelection is 0.
	private EvletoFragment fragment;

	// Tab index to child fragment; entries are replaced when a tab's fragment is created again
	// after tabShowed is reset.
	private HashMap<Integer, EvletoFragment> fragmentMap = new HashMap<Integer, EvletoFragment>();

	// Sets the flag from onResume back to false, so it reads false whenever this fragment is not
	// resumed.
	@Override
	public void onPause() {
		/* -- dataStore utility -- */
		storeBoolean("isInBackGround", false);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registers this instance with EvletoMGR and clears notifications while the screen is
		// visible. The flag below is true while resumed.
		EvletoMGR.setActivityForRefreshTabSurveysQuestions(this);
		cancelAllNotification();
		/* -- dataStore utility -- */
		storeBoolean("isInBackGround", true);
		super.onResume();
	}

	// Chooses the advertising layout only for an event whose advertising flag is set; with no
	// event it shows a plain background and no tab bar.
	@SuppressLint({ "UseValueOf", "UseSparseArrays" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setContextAndSettings(inflater);

		Bundle args = getArguments();

		// Arguments win over the intent; when neither has a key, the value defaults to 0.
		if (args == null) {
			channelID = getActivity().getIntent().getLongExtra("channelID", 0);
			eventID = getActivity().getIntent().getLongExtra("eventID", 0);
			positionGal = getActivity().getIntent().getIntExtra("positionGal",
					0);
			eventRowN = getActivity().getIntent().getIntExtra("eventRowN", 0);
		} else {
			channelID = args.getLong("channelID", 0);
			eventID = args.getLong("eventID", 0);
			positionGal = args.getInt("positionGal", 0);
			eventRowN = args.getInt("eventRowN", 0);
		}

		ChannelStore dbChannel = new ChannelStore(context);

		// An id of 0 means none was given, so one is picked from the channel's live events; the
		// result can still be 0.
		eventID = eventID == 0 ? getEventsLive() : eventID;

		if (eventID != 0) {
			event = dbChannel.getChannel(eventID);
			dbChannel.close();

			if (event.getAdvertising()) {
				mRoot = inflater.inflate(R.layout.tab_advartise_qs, null);
			} else {
				mRoot = inflater.inflate(R.layout.tab_qs, null);
			}
		} else {
			dbChannel.close();
			mRoot = inflater.inflate(R.layout.tab_qs, null);
		}

		tabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		tabs = (TabWidget) mRoot.findViewById(android.R.id.tabs);

		FrameLayout tabcontent = (FrameLayout) mRoot
				.findViewById(android.R.id.tabcontent);
		tabcontent.setOnClickListener(null);
		// The layout must give the content frame a LinearLayout parent, or this cast throws.
		LinearLayout tabcontentParent = (LinearLayout) tabcontent.getParent();

		tabcontentParent.setOnClickListener(null);

		// setup() is required before addTab when the TabHost is found with findViewById.
		tabHost.setup();

		// Each spec takes its label from a string, its icon from a drawable resource, and its
		// content from a view id inside the content frame.
		alerts = tabHost.newTabSpec("alerts");
		alerts.setIndicator(context.getString(R.string.notice), getResources()
				.getDrawable(R.layout.tab_alerts));
		alerts.setContent(R.id.alerts);

		survey = tabHost.newTabSpec("survey");
		survey.setIndicator(context.getString(R.string.surveys), getResources()
				.getDrawable(R.layout.tab_survey));
		survey.setContent(R.id.survey);

		questionnaire = tabHost.newTabSpec("questionnaire");
		questionnaire.setIndicator(
				context.getString(R.string.validationForm), getResources()
						.getDrawable(R.layout.tab_eval_form));
		questionnaire.setContent(R.id.questionnaire);

		live = tabHost.newTabSpec("live");
		live.setIndicator(context.getString(R.string.live), getResources()
				.getDrawable(R.layout.tab_live));
		live.setContent(R.id.live);

		chat = tabHost.newTabSpec("chat");
		chat.setIndicator(context.getString(R.string.chat), getResources()
				.getDrawable(R.layout.tab_social));
		chat.setContent(R.id.chat);

		twitter = tabHost.newTabSpec("twitter");
		twitter.setIndicator(context.getString(R.string.twitter), getResources()
				.getDrawable(R.layout.tab_twitter));
		twitter.setContent(R.id.twitter);

		sms = tabHost.newTabSpec("sms");
		sms.setIndicator(context.getString(R.string.sms), getResources()
				.getDrawable(R.layout.tab_sms));
		sms.setContent(R.id.sms);

		gallery = tabHost.newTabSpec("gallery");
		gallery.setIndicator(context.getString(R.string.gallery), getResources()
				.getDrawable(R.layout.tab_gallery));
		gallery.setContent(R.id.gallery);

		if (eventID != 0) {
			tabHost.addTab(alerts);
			tabHost.addTab(survey);
			tabHost.addTab(questionnaire);
			tabHost.addTab(live);
			tabHost.addTab(chat);
			tabHost.addTab(twitter);
			tabHost.addTab(sms);
			tabHost.addTab(gallery);

			// Tabs are added before the task starts, because onPreExecute hides and shows the
			// indicators by child index.
			new BuildViewTask().execute();

		} else {
			// No tabs are added here, so no child fragment is ever created for this view.
			mRoot.setBackgroundResource(R.drawable.home_landscape);
			tabs.setVisibility(View.GONE);
		}

		return mRoot;
	}

	// Returns the id of the live event at row eventRowN, or 0 when the query finds none. Only the
	// first premium event is kept and moved to the front; example: A, P1, B, P2 with P1 and P2
	// premium gives P1, A, B, and eventRowN 1 returns A's id.
	private long getEventsLive() {
		ArrayList<Channel> premium = new ArrayList<Channel>();
		ArrayList<Channel> events = new ArrayList<Channel>();

		ChannelStore dbChannel = new ChannelStore(context);

		ArrayList<Channel> allEvents = dbChannel.getEventsLive(
				(new Date()).getTime(), channelID);

		dbChannel.close();

		for (Channel channel : allEvents) {
			if (channel.getEventPremium()) {
				premium.add(channel);
			} else {
				events.add(channel);
			}
		}
		if (premium.size() > 0) {
			events.add(0, premium.get(0));
		}

		return events != null && events.size() > 0 ? events.get(eventRowN)
				.getId() : 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance, with its maps and fields, across configuration changes; the
		// listener is attached after onCreateView has built the tabs.
		setRetainInstance(true);
		tabHost.setOnTabChangedListener(this);
	}

	// Calls onTabChanged itself, so the child fragment logic runs even when no listener is
	// attached yet, as when the task starts from onCreateView.
	private void selectTab() {
		tabHost.setCurrentTab(tabSelection);
		onTabChanged(getTabString(tabSelection));
	}

	// Maps a tab index to its spec id; an index outside 0 to 7 throws
	// ArrayIndexOutOfBoundsException.
	private String getTabString(int tabSelection) {
		String[] tabs = new String[] { "alerts", "survey", "questionnaire",
				"live", "chat", "twitter", "sms", "gallery" };

		return tabs[tabSelection];
	}

	// Blocks, polling every 100 ms until the survey semaphore reports free, so it must run off the
	// UI thread, as it does in doInBackground. It is true when the event has a liking question.
	private boolean checkIfThereAreLive() {

		// wait until the survey semaphore is free
		while (!EvletoMGR.checkSurveySempahore(settings)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		SurveyStore dbSurvey = new SurveyStore(context);

		Question question = dbSurvey.getLikingQuestionForEvent(event.getId());

		dbSurvey.close();

		return question != null;

	}

	// false asks for ordinary surveys and true for evaluation forms; true when at least one is
	// stored for eventID.
	private boolean checkIfThereAreSurvey(Boolean isEvalForm) {

		// wait until the survey semaphore is free
		while (!EvletoMGR.checkSurveySempahore(settings)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		SurveyStore dbSurvey = new SurveyStore(context);

		ArrayList<Survey> surveys = dbSurvey.getSurveys(eventID, isEvalForm);

		dbSurvey.close();

		return surveys.size() > 0;
	}

	// Shows indicators that depend only on Channel fields first, then adds survey, questionnaire
	// and live once the database checks finish.
	private class BuildViewTask extends AsyncTask<Void, Void, Void> {

		private Boolean thereAreSurvey;
		private Boolean thereAreQuestionaire;
		private Boolean ifThereAreLive;
		/**
		 * Counts visible indicators across both phases; it is not reset in between, so
		 * onPostExecute adds to the count from onPreExecute.
		 */
		private int isVisibleTab = 0;

		@Override
		protected void onPreExecute() {
			// Selects the tab in tabSelection before any indicator is hidden, which creates that
			// tab's fragment.
			selectTab();

			tabs.setVisibility(View.GONE);

			if (event.getHasHome()) {
				tabs.getChildAt(0).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(0).setVisibility(View.GONE);
			}

			// Survey, questionnaire and live stay hidden until onPostExecute has the lookup
			// results.
			tabs.getChildAt(1).setVisibility(View.GONE);
			tabs.getChildAt(2).setVisibility(View.GONE);
			tabs.getChildAt(3).setVisibility(View.GONE);

			if (event.getAllowedMessage()) {
				tabs.getChildAt(4).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(4).setVisibility(View.GONE);
			}

			// Shown only when the handle has at least one non-whitespace character.
			if (event.getTwitter() != null
					&& !isWhitespace(event.getTwitter())) {
				tabs.getChildAt(5).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(5).setVisibility(View.GONE);
			}

			if (event.getSmsNumber() != null
					&& !event.getSmsNumber().equalsIgnoreCase("")) {
				tabs.getChildAt(6).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(6).setVisibility(View.GONE);
			}

			if (thereIsGallery(event)) {
				tabs.getChildAt(7).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(7).setVisibility(View.GONE);
			}

			// The bar appears only with two or more tabs; example: home and chat visible gives 2
			// and shows it, chat alone gives 1 and hides it.
			if (isVisibleTab > 1) {
				tabs.setVisibility(View.VISIBLE);
			} else {
				tabs.setVisibility(View.GONE);
			}

			customizeTab();

		}

		@Override
		protected Void doInBackground(Void... unused) {
			if (!isCancelled()) {
				thereAreSurvey = checkIfThereAreSurvey(false);
				thereAreQuestionaire = checkIfThereAreSurvey(true);
				ifThereAreLive = checkIfThereAreLive();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// The event's evaluation-form flag makes the survey and questionnaire tabs exclusive:
			// at most one of them shows.
			if (!event.getEventEvalForm() && thereAreSurvey) {
				tabs.getChildAt(1).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(1).setVisibility(View.GONE);
			}

			if (event.getEventEvalForm() && thereAreQuestionaire) {
				tabs.getChildAt(2).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(2).setVisibility(View.GONE);
			}

			if (ifThereAreLive) {
				tabs.getChildAt(3).setVisibility(View.VISIBLE);
				isVisibleTab++;
			} else {
				tabs.getChildAt(3).setVisibility(View.GONE);
			}

			// Without a home tab, tab 0 is hidden, so the first visible tab is selected instead;
			// example: only chat and twitter visible selects 4.
			if (!event.getHasHome()) {
				tabSelection = getFirstVisible();
				selectTab();
			}

			if (isVisibleTab > 1) {
				tabs.setVisibility(View.VISIBLE);
			} else {
				tabs.setVisibility(View.GONE);
			}

			customizeTab();
		}

		private boolean thereIsGallery(Channel event) {

			return event.getGalleryUrl() != null
					&& !event.getGalleryUrl().equalsIgnoreCase("");
		}

		/**
		 * Falls back to 0 when no indicator is visible.
		 */
		private int getFirstVisible() {
			for (int i = 0; tabs.getChildCount() > i; i++) {
				if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
					return i;
				}
			}

			return 0;

		}

	}

	// True for an empty or all-whitespace string such as " \t", false for null or any string with
	// another character.
	private boolean isWhitespace(String str) {
		if (str != null) {
			int sz = str.length();
			for (int i = 0; i < sz; i++) {
				if (!Character.isWhitespace(str.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys used for fragment arguments.
		outState.putLong("channelID", channelID);
		outState.putLong("eventID", eventID);
		outState.putInt("positionGal", positionGal);
	}

	// Requires each indicator to be a ViewGroup whose child 1 is a TextView. The current tab gets
	// a transparent background (color 0) and selected text color; the others get the bar drawable.
	private void customizeTab() {

		for (int i = 0; tabs.getChildCount() > i; i++) {

			ViewGroup tab = (ViewGroup) tabs.getChildAt(i);

			if (tabs.getChildAt(i) instanceof LinearLayout) {

				LinearLayout tabL = (LinearLayout) tabs.getChildAt(i);
				tabL.setPadding(1, 1, 1, 1);
				tabL.setGravity(Gravity.CENTER);
			}

			if (i == tabHost.getCurrentTab()) {
				tabs.getChildAt(i).setBackgroundColor(0);

				TextView text = (TextView) tab.getChildAt(1);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(context.getResources().getColor(
						R.color.tabTextSel));
			} else {
				tab.setBackgroundResource(R.drawable.nav_bar_down);

				TextView text = (TextView) tab.getChildAt(1);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(context.getResources().getColor(
						R.color.tabTextUnSel));
			}
		}

		// Posted to the UI thread, and skipped when the fragment has no activity.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (badgeSurvey != null && tabHost.getCurrentTab() == 1) {
						badgeSurvey.setVisibility(View.GONE);
					}
					if (badgeLive != null && tabHost.getCurrentTab() == 2) {
						badgeLive.setVisibility(View.GONE);
					}

				}
			});
		}
	}

	// The first eight branches run on a tab's first visit and create its fragment; the rest run on
	// revisits and resume the stored fragment. customizeTab runs first so styling follows the new
	// current tab.
	@Override
	public void onTabChanged(String tabId) {
		customizeTab();

		Bundle args = new Bundle();

		Integer placeHolder;

		fragment = null;

		Log.d("TabHome", "onTabChanged(): tabId=" + tabId);

		if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("alerts")) {
			tabSelection = 0;
			tabShowed.add(tabId);
			placeHolder = R.id.alerts;
			fragment = new NoticeBoard();
			fragmentMap.put(tabSelection, fragment);
			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("survey")) {

			// Pauses the fragment of the tab being left, since tabSelection still holds its index
			// here.
			notifyOnPauseToTab();

			tabSelection = 1;
			tabShowed.add(tabId);
			fragment = new SurveysQuestions();
			fragmentMap.put(tabSelection, fragment);
			placeHolder = R.id.survey;
			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("questionnaire")) {

			notifyOnPauseToTab();

			tabSelection = 2;
			tabShowed.add(tabId);
			fragment = new EventEvalForm();
			fragmentMap.put(tabSelection, fragment);
			placeHolder = R.id.questionnaire;
			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("live")) {

			notifyOnPauseToTab();

			tabSelection = 3;
			tabShowed.add(tabId);
			placeHolder = R.id.live;
			fragment = new Live();
			fragmentMap.put(tabSelection, fragment);
			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("chat")) {

			notifyOnPauseToTab();

			tabSelection = 4;
			tabShowed.add(tabId);
			placeHolder = R.id.chat;
			fragment = new Blog();

			fragmentMap.put(tabSelection, fragment);

			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("twitter")) {

			notifyOnPauseToTab();

			tabSelection = 5;
			tabShowed.add(tabId);
			placeHolder = R.id.twitter;
			fragment = new ShowTwitter();

			fragmentMap.put(tabSelection, fragment);

			// The twitter tab receives the event's handle; the sms and gallery branches below pass
			// the event's number, template and URL the same way.
			args.putString("EXTRA_TEXT", event.getTwitter());

			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("sms")) {

			notifyOnPauseToTab();

			tabSelection = 6;
			tabShowed.add(tabId);
			placeHolder = R.id.sms;
			fragment = new SmsSend();
			fragmentMap.put(tabSelection, fragment);

			args.putString("PHONE_NUMBER", event.getSmsNumber());
			args.putString("sms_body", event.getSmsTemplate());

			updateTab(args, fragment, placeHolder);
		} else if (!tabShowed.contains(tabId) && tabId.equalsIgnoreCase("gallery")) {

			notifyOnPauseToTab();

			tabSelection = 7;
			tabShowed.add(tabId);
			placeHolder = R.id.gallery;
			fragment = new GalleryGrid();
			fragmentMap.put(tabSelection, fragment);
			args.putString("jsonServiceURL", event.getGalleryUrl());
			updateTab(args, fragment, placeHolder);
		} else if (tabId.equalsIgnoreCase("alerts")) {

			notifyOnPauseToTab();

			tabSelection = 0;
			fragment = fragmentMap.get(tabSelection);
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("survey")) {

			notifyOnPauseToTab();

			tabSelection = 1;
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("questionnaire")) {

			notifyOnPauseToTab();

			tabSelection = 2;
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("live")) {

			notifyOnPauseToTab();

			tabSelection = 3;
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("chat")) {

			notifyOnPauseToTab();

			tabSelection = 4;
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("twitter")) {

			notifyOnPauseToTab();

			tabSelection = 5;
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("sms")) {

			notifyOnPauseToTab();

			tabSelection = 6;
			fragmentMap.get(tabSelection).notifyOnResume();
		} else if (tabId.equalsIgnoreCase("gallery")) {

			notifyOnPauseToTab();

			tabSelection = 7;
			fragmentMap.get(tabSelection).notifyOnResume();
		}

	}

	// Does nothing when the current index has no stored fragment.
	private void notifyOnPauseToTab() {
		if (fragmentMap.get(tabSelection) != null) {
			fragmentMap.get(tabSelection).notifyOnPause();
		}
	}

	// Adds the shared ids to args, then replaces whatever fills the placeholder frame; commit
	// schedules the change rather than running it at once.
	private void updateTab(Bundle args, Fragment fragment, Integer placeHolder) {

		setArgs(args);

		// Switch to a new Fragment as our tab content
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fragment.setArguments(args);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(placeHolder, fragment);
		transaction.commit();
	}

	private void setArgs(Bundle args) {
		args.putLong("eventID", eventID);
		args.putLong("channelID", channelID);
		args.putInt("positionGal", positionGal);
		args.putInt("eventRowN", eventRowN);
	}

	// Can be called from any thread; builds a new badge on tab indicator 1 on each call, showing
	// value as text.
	public void createBadgeSurvey(final int value) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				badgeSurvey = new BadgeView(context, tabs, 1);
				badgeSurvey.setText(value + "");
				badgeSurvey.toggle();

			}
		});

	}

	// Same as createBadgeSurvey, but attached to tab indicator 2.
	public void createBadgeLive(final int value) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				badgeLive = new BadgeView(context, tabs, 2);
				badgeLive.setText(value + "");
				badgeLive.toggle();

			}
		});
	}

	// The parameter shadows the field; 0 makes getEventsLive pick the live event at row position.
	public void onEventSelected(int position, long eventID) {
		tabSelection = 0;
		eventRowN = position;

		FrameLayout frame = null;

		// Clears the content frames of seven tabs so the old event's views are gone before new
		// fragments are added.
		frame = (FrameLayout) getActivity().findViewById(R.id.alerts);
		frame.removeAllViews();

		frame = (FrameLayout) getActivity().findViewById(R.id.survey);
		frame.removeAllViews();

		frame = (FrameLayout) getActivity().findViewById(R.id.questionnaire);
		frame.removeAllViews();

		frame = (FrameLayout) getActivity().findViewById(R.id.live);
		frame.removeAllViews();

		frame = (FrameLayout) getActivity().findViewById(R.id.chat);
		frame.removeAllViews();

		frame = (FrameLayout) getActivity().findViewById(R.id.twitter);
		frame.removeAllViews();

		frame = (FrameLayout) getActivity().findViewById(R.id.sms);
		frame.removeAllViews();

		ChannelStore dbChannel = new ChannelStore(context);

		eventID = eventID == 0 ? getEventsLive() : eventID;

		event = dbChannel.getChannel(eventID);

		dbChannel.close();

		// A fresh list makes every tab build a new fragment for this event on its next selection.
		tabShowed = new ArrayList<String>();

		this.eventID = eventID;

		new BuildViewTask().execute();

	}

	// True means the back press was handled here. The alerts tab hands it to its NoticeBoard; the
	// questionnaire tab blocks it with a toast while a question is on screen, and the other tabs
	// return false.
	public Boolean onBackPressed() {
		Boolean b = false;

		if (tabSelection == 0 && fragment != null) {
			NoticeBoard alertsTab = (NoticeBoard) fragment;
			b = alertsTab.backPressed();
		} else if (tabSelection == 2) {
			if (getActivity() != null
					&& getActivity().findViewById(R.id.questionnaire) != null
					&& getActivity().findViewById(R.id.questionnaire)
							.findViewById(R.id.questionTextCont) != null) {

				EvletoMGR.toastInCenter(context, R.string.haveToFinish);

				b = true;
			}
		}

		return b;

	}

}
