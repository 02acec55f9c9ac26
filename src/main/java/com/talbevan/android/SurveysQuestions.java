/*
 * Fragment that shows an event's surveys in a swipeable ViewFlinger and the selected survey's
 * questions in a list, and opens a Vote fragment when a question is tapped. onCreateView reads the
 * channel id, event id and position from the arguments or the launching intent, loads the event
 * and its parent channel, and starts BuildViewTask. That task loads the surveys off the UI thread,
 * then fills the flinger or an empty-state view. A change of survey goes through
 * OnChangeSelectOnFlinger: it closes the current Analytic, opens one for the new position, sets
 * the end date and rebuilds the question list. refresh clears the flinger and runs the same task
 * again when surveys change.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.QuestionAdapter;
import com.talbevan.android.adapter.QuestionVoidAdapter;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.profile.PopulateProfile;
import com.talbevan.android.utility.view.ViewFlinger;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

@SuppressLint("UseValueOf")
public class SurveysQuestions extends EvletoFragment{

	/** callback when user changes surveys */
	private OnChangeSelectOnFlinger onChangeInFlinger;	
	private ViewFlinger flinger;
	private View surveyItem,noSurvey;
	/**
	 * Replaced by each BuildViewTask run; positionGal indexes into it.
	 */
	private ArrayList<Survey> surveys = new ArrayList<Survey>();
	private TextView endDate;
	/**
	 * Last survey shown; getSurveys uses it to keep the flinger on the same survey after a reload.
	 */
	private Survey surveyOldSelected;
	private boolean isOnScreen;
	private Channel event, channel;
	private RelativeLayout show, bar, surveyView;
	private ArrayList<Question> questions;
	private QuestionAdapter questionAdapter;
	private ListView list;
	private Question questionClicked; 
	/**
	 * The open visit record for the shown survey; notifyOnPause stamps its pause time and hands it
	 * to EvletoMGR.
	 */
	private Analytic analytic;
	/**
	 * positionGal is the index in surveys of the survey the flinger shows.
	 */
	private int positionGal = 0, newEvent = 0;
	private long channelID;
	private long eventID;
	/**
	 * Sum of the question counts of all surveys, added to in BuildViewTask.onPostExecute.
	 */
	private int questionTotal;
	
	@Override
	public void onPause() {
		/* if notify is not selected as tab this code is not started */
		if (EvletoMGR.tabSurveysQuestionsAct != null && EvletoMGR.tabSurveysQuestionsAct.tabSelection == 1){
			if(surveys.size()>0){
				notifyOnPause();
			}
		}
        // Stores "isInBackGround" false on pause and true on resume, as the launch activity does.
        storeBoolean("isInBackGround",false);
        isOnScreen = false;
        super.onPause();
	}	
	
	/**
	 * Stamps the pause time on the open analytic and adds it to the shared analyticsOfSurvey,
	 * creating that collection first if it is null; with no analytic yet, nothing is added.
	 */
	public void notifyOnPause(){
		if(analytic!=null){
	    	if(EvletoMGR.analyticsOfSurvey == null){
    			EvletoMGR.inizializeAnalytics();
    		}
			//popolate analytic 
			analytic.setOnPauseTime(new Date().getTime());
			//insert analytic into hashMap
			EvletoMGR.analyticsOfSurvey.addAnalytic(analytic);
		}
	}
	
	@Override
	public void onResume() {
		//Show or hide the tabs as required
		if(getActivity() != null && getActivity().findViewById(android.R.id.tabs) != null){
			// checkTabVisibility decides the tabs' visibility; this brings them back after goNext
			// hid them.
			getActivity().findViewById(android.R.id.tabs).setVisibility(checkTabVisibility());
		}
		//If notify is not selected as tab this code is not started 
		if (EvletoMGR.tabSurveysQuestionsAct != null && EvletoMGR.tabSurveysQuestionsAct.tabSelection == 1){
			if(surveys.size()>0){
				notifyOnResume();
			}
		}	
		cancelAllNotification();
        storeBoolean("isInBackGround", true);
        // The adapter exists only after a survey's questions have been shown. On resume the list
        // shows again the questions of the survey the flinger shows.
        if(questionAdapter!=null && surveys.size()>0){
        	questions = getQuestions(surveys.get(positionGal).getId());
        	questionAdapter = new QuestionAdapter(context, R.layout.home_old, questions);
        	list.setAdapter(questionAdapter);
        }        
        isOnScreen = true;
		super.onResume();
	}	

	/**
	 * Opens a new analytic for surveys[positionGal] with visited 1 and the creation time; with no
	 * surveys it only calls the parent.
	 */
	public void notifyOnResume(){
		if(surveys.size()>0){
	    	//create a new Analytic
			analytic = new Analytic();
			analytic.setId(surveys.get(positionGal).getId());
			analytic.setVisited(1);						
			analytic.setOnCreateTime(new Date().getTime());
		}
		super.notifyOnResume();				
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Retrieve context and settings
		setContextAndSettings(inflater);
    	Bundle arg = getArguments(); 
    	//try to restore fragment state
    	if(arg == null){
    		// Without arguments, the ids and position come from the launching intent, with 0 as
    		// each default.
    		channelID = getActivity().getIntent().getLongExtra("channelID",0);
        	eventID = getActivity().getIntent().getLongExtra("eventID",0);
        	positionGal = getActivity().getIntent().getIntExtra("positionGal",0);
    	}else{
    		channelID = arg.getLong("channelID", 0);
    		eventID = arg.getLong("eventID", 0);
    		positionGal = arg.getInt("positionGal", 0);
    	} 
        View view = inflater.inflate(R.layout.surveys, container, false);
		ChannelStore dbChannel = new ChannelStore(context);
		event = dbChannel.getChannel(eventID);
		// The event is looked up by eventID, and the channel by the event's parent id; menuMGR
		// shows both names.
		channel = dbChannel.getChannel(event.getIdParent());
		dbChannel.close();
		show = (RelativeLayout) view.findViewById(R.id.show);
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		surveyView = (RelativeLayout) view.findViewById(R.id.surveyView);
        flinger = (ViewFlinger) view.findViewById(R.id.flinger);
        endDate = (TextView) view.findViewById(R.id.endDate);
        list =  (ListView) view.findViewById(R.id.listview);        
        /** when user touches items on flinger */
        onChangeInFlinger = new OnChangeSelectOnFlinger();
        flinger.setOnScreenChangeListener(onChangeInFlinger);
        list.setOnItemClickListener(onClickInQuestion());
        
        EvletoMGR.setActivityForRefreshSurvey(this);
        
        addProfileDialog();
        // startProgress disables both listeners until the surveys are loaded.
        new BuildViewTask().execute();
		return view;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("channelID", channelID);
        outState.putLong("eventID", eventID);
    	// positionGal is saved only once the flinger has been set up.
    	if (flinger != null){
    		outState.putInt("positionGal",positionGal);
    	}
    }
	
	public long getEventID(){
		return eventID;
	}
	
	/**
	 * Copies the event's surveys from SurveyStore and moves positionGal to the index of
	 * surveyOldSelected if it is still present; for example, if the selected survey is now third,
	 * positionGal becomes 2. Runs on BuildViewTask's background thread.
	 */
	private ArrayList<Survey> getSurveys(long event){
		ArrayList<Survey> surveys = new ArrayList<Survey>();
		SurveyStore dbSurvey;
		dbSurvey= new SurveyStore(context);
		ArrayList<Survey> storedSurveys = dbSurvey.getSurveys(event,false);
		dbSurvey.close();		 
        for (Survey tmp : storedSurveys) {    
        	surveys.add(tmp);
        	//tab must remember old position in slider
            if(surveyOldSelected!=null && surveyOldSelected.getId()==tmp.getId()){
            	positionGal = surveys.size()-1;
            }
        }
        // A survey that is gone leaves the flinger on the nearest one still there.
        if(positionGal >= surveys.size()) positionGal = Math.max(0, surveys.size()-1);
		return surveys;
	}
	
	/**
	 * Opens and closes a store on every call; it is called for each survey after a load and on
	 * each survey change.
	 */
	private ArrayList<Question> getQuestions(long surveyID){
		SurveyStore dbSurvey;
		dbSurvey= new SurveyStore(context);
		ArrayList<Question> questions = dbSurvey.getQuestions(surveyID);
		dbSurvey.close();
		return questions;
	}
	
	/**
	 * Detaching the listeners keeps swipes and taps from indexing surveys while it is being
	 * replaced.
	 */
	public void startProgress(){
		flinger.setOnScreenChangeListener(null);
		list.setOnItemClickListener(null);
		bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Attaches a fresh item-click listener, hides the bar and shows the survey view.
	 */
	public void stopProgress(){
		flinger.setOnScreenChangeListener(onChangeInFlinger);		
		list.setOnItemClickListener(onClickInQuestion());		
		bar.setVisibility(View.GONE);
		surveyView.setVisibility(View.VISIBLE);
	}
	
	private void buildQuestions(){
		if(questions.size() > 0){
				questionAdapter = new QuestionAdapter(context, R.layout.home_old, questions);
				list.setAdapter(questionAdapter);
		}else{
			// With no questions, one empty Question is added so QuestionVoidAdapter has a single
			// row for the empty state.
			questions.add(new Question());
			list.setAdapter(new QuestionVoidAdapter(context, R.layout.home_old, questions));
		}
	}
	
	private AdapterView.OnItemClickListener onClickInQuestion(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				questionClicked = questions.get(position);
				// idProfile and alertDialog come from EvletoFragment; if the survey needs a
				// profile (non-zero id) that checkProfile rejects, PopulateProfile runs instead of
				// goNext.
				idProfile = surveys.get(positionGal).getIdProfile();
				if(idProfile!=0 && !checkProfile(idProfile)){
					alertDialog.setTitle(R.string.information);
					new PopulateProfile(SurveysQuestions.this).execute();
				}else{
					goNext();
				}
			}
		};
	}
	
	/**
	 * Passes the event, survey and question ids to a Vote fragment in R.id.survey. The transaction
	 * goes on the back stack, so Back returns here, and onResume shows the hidden tabs again.
	 */
	public void goNext(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putLong("eventID",eventID);
		args.putLong("surveyID", surveys.get(positionGal).getId());
		args.putLong("questionID", questionClicked.getId());
		Fragment frag = new Vote();
		FragmentTransaction transaction = fm.beginTransaction();
		frag.setArguments(args);
		transaction.replace(R.id.survey, frag);
		transaction.addToBackStack(null);
		transaction.commit();
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}
			
	/**
	 * Hides every child of show and adds a centered void_view with the no-surveys message.
	 */
	private void noSurveys (){
	    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    noSurvey = vi.inflate(R.layout.void_view, null);
	    TextView msg = (TextView) noSurvey.findViewById(R.id.msg);
	    msg.setText(R.string.noSurveys);
    	for (int i = 0;show.getChildCount()>i ;i++){
	    	show.getChildAt(i).setVisibility(View.GONE);
	    }
    	show.setGravity(Gravity.CENTER);
	    show.addView(noSurvey);
	}
	
			
	public void refresh(){
		// Nothing runs once the fragment is detached.
		if (getActivity() == null) return;
		// Posted to the UI thread because the flinger's views and the AsyncTask must be touched
		// there.
		getActivity().runOnUiThread(new Runnable() {
		     public void run() {
		    	 flinger.removeAllViews();
		    	 new BuildViewTask().execute();
		    	 // A badge for newEvent is shown only while the fragment is off screen and
		    	 // newEvent is non-zero.
		    	 if (!isOnScreen && newEvent!=0){
		    		 EvletoMGR.tabSurveysQuestionsAct.createBadgeSurvey(newEvent);
		    	 }
		    }
		 });		
	}
	
	
    protected void setViewInFlinger(int position){
		// Calls the listener directly, with a null view, so the first survey gets the same
		// analytic, date and question setup as a swipe.
		onChangeInFlinger.onScreenChanging(null,position);
	}
	
	/**
	 * Add a view for each survey to the flinger
	 */
	private void addSurveysOnFlinger() {
		int num = 0;

		for (Survey tmp : surveys) {
			num++;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			surveyItem = vi.inflate(R.layout.surveys_item, null);
			//get view for image data
			ImageView pic = (ImageView) surveyItem.findViewById(R.id.surveyImage);
			if(tmp.getImgName() !=null && !tmp.getImgName().equalsIgnoreCase("")){
				// The image URL is the appURL resource followed by the image name, and it loads
				// only when that name is not empty.
				new ImageLoader(context).DisplayImage(context.getString(R.string.appURL)+tmp.getImgName(), pic);
			}
			//get view for title data
			TextView surveyTitle = (TextView) surveyItem.findViewById(R.id.surveyTitle);
			surveyTitle.setText(tmp.getTitle());
			//get view for num of surveys
			TextView surveyNum = (TextView) surveyItem.findViewById(R.id.surveyNum);
			// Position label such as "2/3"; it is made visible only when there is more than one
			// survey.
			surveyNum.setText(num+"/"+surveys.size());
			if(surveys.size()>1){
				surveyNum.setVisibility(View.VISIBLE);
			}
			flinger.addView(surveyItem);
		}
	}
	
	@Override
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	public void setAlertDialog(AlertDialog alertDialog) {
		this.alertDialog = alertDialog;
	}

	@Override
	public LinearLayout getProfilelayout() {
		return profilelayout;
	}

	@Override
	public void setProfilelayout(LinearLayout profilelayout) {
		this.profilelayout = profilelayout;
	}

	@Override
	protected void menuMGR(){
		// Tablets show the channel name as title and the event as subtitle; phones show only the
		// event.
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity)getActivity()).getSupportActionBar();
		if (isTablet()){
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		}else{
			actionbar.setTitle(event.getName());
		}
	}
	
	/**
	 * onPreExecute blocks input, doInBackground loads surveys, and onPostExecute builds the views
	 * on the UI thread.
	 */
	private class BuildViewTask extends AsyncTask<Void,Void,Void>{
				
		@Override
		protected void onPreExecute() {
			startProgress();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!isCancelled()){
				surveys = getSurveys(eventID);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void parameter) {
			if(surveys.size() == 0){
				noSurveys();
			}else{
				addSurveysOnFlinger();
				// getSurveys has already fixed positionGal to a valid index before this call.
				setViewInFlinger(positionGal);
				Iterator<Survey> iterator = surveys.iterator();
				while(iterator.hasNext()){
					Survey tmp = iterator.next();
					// Each survey's questions are loaded here on the UI thread only to add up
					// questionTotal.
					questionTotal += getQuestions(tmp.getId()).size();
				}

			}
			stopProgress();
		}
		
	}
	
	/**
	 * OnScreenChangeListener - Used to process changes on flinger	
	 */
	public class OnChangeSelectOnFlinger implements ViewFlinger.OnScreenChangeListener {
		
		public void onScreenChanged(View newScreen, int newScreenIndex) {
			
		}

		/**
		 * Update the end date text and the question list for the selected survey
		 */
		public void onScreenChanging(View newScreen, int newScreenIndex) {
			// The old analytic must close before positionGal moves, and the new one opens after,
			// so each visit is recorded for the right survey.
			notifyOnPause();
			positionGal = newScreenIndex;
			notifyOnResume();
			// Every space in the formatted end date is replaced by the "to" text with a space on
			// each side, so a value "A B" becomes "A to B".
			endDate.setText(context.getString(R.string.closedFrom)+" "+EvletoMGR.dateFormatter(surveys.get(newScreenIndex).getEndTime()).replace(" ", " "+context.getString(R.string.to)+ " "));
			questions = getQuestions(surveys.get(newScreenIndex).getId());
			// Remembered so that getSurveys can put the flinger back on this survey after a
			// refresh.
			surveyOldSelected = surveys.get(newScreenIndex);
			buildQuestions();
		}		
	}
}
