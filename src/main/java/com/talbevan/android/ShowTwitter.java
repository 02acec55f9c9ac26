/*
 * Shows tweets matching an event's Twitter account and hashtags, with a pull for newer tweets, a
 * footer tap for older ones, a dialog to post a tweet and a button to follow or unfollow the
 * account. onCreateView reads the event id and its account/hashtag text, and updateLoginStatus
 * then starts three background tasks. GetTwitterAccount logs in and raises the shared semaphore
 * flag. GetTweets, and CheckStatus when it has no cached account data, spin on that flag before
 * using the twitter client. The text is split into flipper screens, and the screen in view becomes
 * filter, which getTwitterSearchParam turns into the search query. CheckStatus then starts
 * Friendship to set the follow button, per-event preferences cache the account's name, avatar and
 * follow state, onPause cancels the tasks and onResume restarts a cut-short load.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.TwitterAdapter;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Tweet;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.twitter.TwitterUtils;
import com.talbevan.android.utility.view.PullToRefreshListView;
import com.talbevan.android.utility.view.PullToRefreshListView.OnRefreshListener;
import com.talbevan.android.utility.view.ViewFlinger;
import com.talbevan.android.utility.view.ViewFlinger.OnScreenChangeListener;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.User;

/**
 * The background tasks talk through the fields below: tweets is the list the adapter shows,
 * tweetIdList and filter steer each load, and semaphore and twitter come from the login task.
 */
@SuppressLint("UseValueOf")
public class ShowTwitter extends EvletoFragment {
	
	private String eventTwitter;
	private long eventID;
	private ViewFlinger flipper;
	/**
	 * A full load swaps in a new list in doInBackground and hands it to a new adapter, so later
	 * pages added to it only need notifyDataSetChanged.
	 */
	private ArrayList<Tweet> tweets = new ArrayList<Tweet>();
	private PullToRefreshListView tweetsList;
	private LinearLayout shareLyt;
	private RelativeLayout twitterView, bar, bardown, accountRow;
	private View footerView;
	private TwitterAdapter tweetsAdapter;
	/**
	 * Both are set from whether the current text holds '#' or '@', and together they pick the
	 * query shape in getTwitterSearchParam and the label in getTwitterLabel.
	 */
	public boolean hashtagChecked = true;
	public boolean eventAccountChecked = true;
	private ImageButton tweet;
	private EditText userInput;
	private Button isFollowing;
	private ImageView avatarAccount;
	private TextView accountName, accountUser;
	/**
	 * Ids already put into tweets, so a tweet met again in a later page or refresh is dropped.
	 */
	private ArrayList<Long> tweetIdList = new ArrayList<Long>();
	/**
	 * Text of the flipper screen in use; the query is built from it, and Friendship shows the
	 * account row only when it names a single account.
	 */
	private String filter;
	/**
	 * Raw result of the latest load; onPostExecute compares its size with the page size of 10 to
	 * decide on the footer.
	 */
	private List<Status> statusLst;
	/**
	 * Kept so that onPause can cancel whichever of them is running.
	 */
	private AsyncTask<Void, Void, Void> checkStatus, getTwitterAccount, getTweets, sendTweet, friendship;
	/**
	 * Null until GetTwitterAccount returns, and still null when no account is linked; CheckStatus
	 * reads null as not connected.
	 */
	public Twitter twitter;
	/**
	 * True after CheckStatus found no client; notifyOnResume then retries the login, and onResume
	 * skips its own reload.
	 */
	private boolean wasNotSynchReCheck = false;
	private ProgressBar progressBar;
	/**
	 * event is this screen's channel and channel is its parent; both serve only the action bar
	 * titles in menuMGR.
	 */
	private Channel event, channel;
	/**
	 * Visit record opened by notifyOnResume and closed by notifyOnPause.
	 */
	private Analytic analytic;
	/**
	 * Spin flag: false while GetTwitterAccount is logging in and true once it has returned,
	 * whatever the outcome.
	 */
	public boolean semaphore = false;
	private TextView countLbl;
	/**
	 * True until the flipper screens are built; notifyOnResume sets it again so a retried login
	 * rebuilds them.
	 */
	private boolean doOnFirstTime = true;
	/**
	 * Set when neither the arguments nor the intent name an event, so the stored second-screen
	 * values are used and onCreateView starts no login.
	 */
	private boolean isSecondScreen = false;
	/**
	 * Set by onPause when a tweet load was still running.
	 */
	private boolean reload = false;

	@Override
	public void onPause() {
		// Visit times are recorded only while the host tab activity has tab 5 selected. Cancelling
		// the tasks below keeps their onPostExecute from running against paused views.
		if(EvletoMGR.tabSurveysQuestionsAct != null && EvletoMGR.tabSurveysQuestionsAct.tabSelection == 5)
			notifyOnPause();
		storeBoolean("isInBackGround", false);
		if(getTwitterAccount != null)
			getTwitterAccount.cancel(true);
		if(checkStatus != null)
			checkStatus.cancel(true);
		if(sendTweet != null)
			sendTweet.cancel(true);
		// A tweet load cut short here never reaches onPostExecute; onResume starts it again.
		reload = getTweets != null && getTweets.getStatus() != AsyncTask.Status.FINISHED;
		if(getTweets != null)
			getTweets.cancel(true);
		if(friendship != null)
			friendship.cancel(true);
		super.onPause();
	}
	
	@Override
	public void notifyOnPause(){
		// Closes the visit notifyOnResume opened: the pause time goes on the same Analytic, which
		// is queued in EvletoMGR.analyticsOfTwitter, created first if missing. Nothing is recorded
		// when no visit was opened.
		if(analytic!=null){
			if (EvletoMGR.analyticsOfTwitter == null)
				EvletoMGR.inizializeAnalytics();
			analytic.setOnPauseTime(new Date().getTime());
			EvletoMGR.analyticsOfTwitter.addAnalytic(analytic);
		}
	}

	@Override
	public void onResume() {
		if(EvletoMGR.tabSurveysQuestionsAct != null && EvletoMGR.tabSurveysQuestionsAct.tabSelection == 5)
			notifyOnResume();
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// The load cut short by onPause runs again with the login it waits for, and with a new id
		// list, as the cut load may have listed tweets it never showed. A login that found no
		// client is retried by notifyOnResume instead.
		if(reload && !wasNotSynchReCheck){
			tweetIdList = new ArrayList<Long>();
			updateLoginStatus();
		}
		super.onResume();
	}
	
	@Override
	public void notifyOnResume(){
		if (wasNotSynchReCheck) {
			doOnFirstTime = true;
			// The list comes back in place of the not-connected message.
			shareLyt.removeAllViews();
			shareLyt.addView(tweetsList);
			updateLoginStatus();
		}

		// Each resume opens a new visit record for this event, counted once and stamped with the
		// current time.
		analytic = new Analytic();
		analytic.setId(eventID);
		analytic.setVisited(1);
		analytic.setOnCreateTime(new Date().getTime());
		super.notifyOnResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments win over the activity intent; both use the keys eventID and EXTRA_TEXT, the
		// same keys onSaveInstanceState writes.
		setContextAndSettings(inflater);
		Bundle bundle = getArguments();
		if (bundle == null) {
			eventID = getActivity().getIntent().getLongExtra("eventID", 0);
			eventTwitter = getActivity().getIntent().getStringExtra("EXTRA_TEXT");
		} else {
			eventID = bundle.getLong("eventID", 0);
			eventTwitter = bundle.getString("EXTRA_TEXT");
		}
        // With neither an event id nor a text, the values stored under idEventSS and
        // twitterUserHashtagSS are used, with the text defaulting to empty.
        if(eventTwitter == null && eventID==0){
        	isSecondScreen = true;
        	eventID = getLong("idEventSS", 0);
        	eventTwitter = getString("twitterUserHashtagSS","");
        }
		View view = inflater.inflate(R.layout.show_twitter, container, false);
		tweet = (ImageButton) view.findViewById(R.id.send);
		flipper = (ViewFlinger) view.findViewById(R.id.flinger);
		shareLyt = ((LinearLayout) view.findViewById(R.id.shareLyt));
		isFollowing = (Button) view.findViewById(R.id.isFollower);
		avatarAccount = (ImageView) view.findViewById(R.id.avatarAccount);
		twitterView = (RelativeLayout) view.findViewById(R.id.twitterView);
		accountRow = (RelativeLayout) view.findViewById(R.id.r1);
		// Called after twitterView is found, since addProgress adds both bars to it.
		addProgress();
		accountName = (TextView) view.findViewById(R.id.accountName);
		accountUser = (TextView) view.findViewById(R.id.accountUser);
		tweetsList = (PullToRefreshListView) view.findViewById(R.id.listview);
		// Tapping the footer loads the next older page, GetTweets with 2.
		footerView = inflater.inflate(R.layout.footer_layout, null, false);
		tweetsList.addFooterView(footerView);
		tweetsList.setOnRefreshListener(onRefresh());
		footerView.setOnClickListener(new OnClickOnFooter());
		context = getActivity();
		// The store is closed as soon as the event and its parent channel are read.
		ChannelStore dbChannel = new ChannelStore(context);
		event = dbChannel.getChannel(eventID);
		if(event != null)
			channel = dbChannel.getChannel(event.getIdParent());
		dbChannel.close();
		// The two filters follow the text: a '#' turns on hashtag search, an '@' turns on account
		// search. eventTwitter must be non-null here.
		hashtagChecked = eventTwitter.contains("#");
		eventAccountChecked = eventTwitter.contains("@");
		tweet.setOnClickListener(new SendTweeterStatus());
		if(!isSecondScreen)
			updateLoginStatus();
		return view;
	}
	
	/**
	 * Listener used while idle; the list view's where value goes straight to GetTweets, where 1
	 * means newer tweets and 2 older ones.
	 */
	private OnRefreshListener onRefresh() {
		return new OnRefreshListener() {
            @Override
            public void onRefresh(int where) {
            	getTweets = new GetTweets(where).execute();
            }
		};
	}
	
	/**
	 * Swapped in while a load runs, so a pull cannot start a second GetTweets; onPostExecute puts
	 * the normal listener back.
	 */
	private OnRefreshListener onDisabledRefresh() {
		return new OnRefreshListener() {
            @Override
            public void onRefresh(int where) {
            	//do nothing
            }
		};
	}
	
	@SuppressLint("InflateParams")
	private void twitterIsNotSynch(int message){
		View noTwitter = inflater.inflate(R.layout.void_view, null);
		TextView msg = (TextView) noTwitter.findViewById(R.id.msg);
		msg.setText(message);
		shareLyt.removeAllViews();
		shareLyt.setGravity(Gravity.CENTER);
		shareLyt.addView(noTwitter);
	}
	
	@SuppressLint("InflateParams")
	private void addProgress(){
		bar = (RelativeLayout) inflater.inflate(R.layout.progressbar_center, null);
		bar.setVisibility(View.GONE);
		twitterView.addView(bar);
		bardown = (RelativeLayout) inflater.inflate(R.layout.progressbar_down, null);
		progressBar = (ProgressBar) bardown.findViewById(R.id.progressValue);
		bardown.setVisibility(View.GONE);
		twitterView.addView(bardown);
	}
	
	/**
	 * Shows one bar, hides the other and resets the progress value to 1.
	 */
	private void startProgress(boolean onCenter){
		progressBar.setProgress(1);
		if(onCenter){
			bar.setVisibility(View.VISIBLE);
			bardown.setVisibility(View.GONE);
		}
		else{
			bar.setVisibility(View.GONE);
			bardown.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void stopProgress() {
		bar.setVisibility(View.GONE);
		bardown.setVisibility(View.GONE);
		twitterView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("EXTRA_TEXT", eventTwitter);
		outState.putLong("eventID", eventID);
	}
	
    /**
     * GetTwitterAccount is the task that raises semaphore, which the other two wait on before they
     * touch twitter.
     */
    public void updateLoginStatus(){
    	getTwitterAccount = new GetTwitterAccount().execute();
		checkStatus = new CheckStatus().execute();
		getTweets = new GetTweets(0).execute();
    }
	
	private String getTwitterLabel(boolean entire){
		String label = eventTwitter.replace(" ", "").replace("null", "");
		String[] split = label.split("#");
		if(entire){
			if(split.length == 1)
				label = labelAccount(split[0]);
			else if(split.length > 1){
				label = labelAccount(split[0]);
				for(int i=1 ; split.length > i ; i++)
					label+=" #"+split[i];
			}
		}
		else{
			if(split.length > 1){
				if(!hashtagChecked && eventAccountChecked)
					label = labelAccount(split[0]);
				else{
					label = "";
					for(int i=1 ; split.length > i ; i++)
						label+=" #"+split[i];
				}
			}
			else if(split.length == 1)
				label = labelAccount(split[0]);
		}
		return label;
	}
	
	private String labelAccount(String accounts) {
		String[] split;
		String label = "";
		split = accounts.split("@");
		if(split.length == 1)
			label = split[0];
		else if(split.length > 1)
			for(int i=1 ; split.length > i ; i++)
				label+=" @"+split[i];
		return label;
	}
	
	private String labelFromAccounts(String searchParam) {
		String label="";
		String[] split = searchParam.split("@");
		if(split.length > 1)
			for(int i=1 ; split.length > i ; i++)
				label+=" OR @"+split[i]+" OR @from:"+split[i];
		return label.replaceFirst(" OR ", "");
	}
	
	private String getTwitterAccount(){
		String account = "";
		if(eventTwitter.indexOf("@") != -1){
			account = eventTwitter.substring(eventTwitter.indexOf("@"));
			if(account.indexOf(" ") != -1)
				account = account.substring(0,account.indexOf(" "));
			else if(account.indexOf("#") != -1)
				account = account.substring(0,account.indexOf("#"));
		}
		return account;
	}
	
	private String getTwitterSearchParam(){
		String searchParam = filter;
		if(eventAccountChecked && hashtagChecked){
			if(searchParam.split("@").length == 2)
				searchParam = searchParam.replace(getTwitterAccount(),getTwitterAccount() + " OR " + getTwitterAccount().replace("@", "@from:")).replace("#", " OR #").replaceFirst(" OR #", "OR #");
			else
				searchParam = labelFromAccounts(searchParam.replace("#", " OR #")).replaceFirst(" OR #", "OR #");
		}
		else if (eventAccountChecked){
			if(searchParam.split("@").length == 2)
				searchParam = searchParam.replace(getTwitterAccount(), getTwitterAccount() + " OR " + getTwitterAccount().replace("@", "@from:"));
			else
				searchParam = labelFromAccounts(searchParam);
		}
		else if (hashtagChecked)
			searchParam = searchParam.replace("#", " OR #").replaceFirst(" OR #", "#");
		return searchParam;
	}
	
	/**
	 * Asks for the 10 most recent matches. For where 1 the search starts after the newest tweet
	 * shown (since id of the first entry), and for where 2 it goes back from the oldest (max id of
	 * the last entry). With where 0 or an empty list no bound is set, and a failed call is printed
	 * and gives an empty list.
	 */
	private List<Status> loadTweets(int where){
		Query query = new Query();
		query.setQuery(getTwitterSearchParam());
		query.setResultType("recent");
		query.setCount(10);
		if(where == 1 && tweets != null && tweets.size()>0)
			query.setSinceId(tweets.get(0).getId());
		else if(where == 2 && tweets != null && tweets.size()>0)
			query.setMaxId(tweets.get(tweets.size()-1).getId());
		List<Status> status = new ArrayList<Status>();
		try {
			status = TwitterUtils.getTweets(twitter, query);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Posts the dialog's text with the logged-in client; sent stays false on any exception, and
	 * that picks which toast is shown.
	 */
	private class SendTweetStatus extends AsyncTask<Void, Void, Void>{
		private boolean sent = false;
		
		@Override
		protected void onPreExecute() {
			startProgress(true);
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			if(!isCancelled())
				try {	
					TwitterUtils.sendTweet(twitter, userInput.getText().toString());
					sent = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			stopProgress();
			EvletoMGR.toastInCenter(context, sent ? R.string.sendTweetOk : R.string.networkProblem);
		}
	}
	
	public class SendTweeterStatus implements OnClickListener {
		@Override
		public void onClick(View v){
			// Builds the tweet dialog with eventTwitter and the via text prefilled and the cursor
			// at the end; the positive button posts it in the background.
			View promptsView = inflater.inflate(R.layout.send_tweet, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setView(promptsView);
			countLbl = (TextView) promptsView.findViewById(R.id.count);
			alertDialogBuilder.setTitle(context.getString(R.string.tweetOn)+" "+getTwitterAccount());
			userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
			// The watcher is attached before setText, so the counter already shows the room left
			// for the prefilled text.
			userInput.addTextChangedListener(mTextEditorWatcher);
			userInput.setText(eventTwitter + " " +context.getString(R.string.viaTalbevan));
			userInput.setSelection((eventTwitter + " " +context.getString(R.string.viaTalbevan)).length());
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.tweet,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id){
									sendTweet = new SendTweetStatus().execute();
								}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		@Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
        	// Room left out of 140 characters: a 30-character text shows 110, and a text over 140
        	// shows a negative number.
        	countLbl.setText(String.valueOf(140-s.length()));
        }
		@Override
        public void afterTextChanged(Editable s){}
	};
	
	public class NoRefresh implements OnClickListener {
		@Override
		public void onClick(View v){}
	}
	
	/**
	 * Starts a full reload of the current filter.
	 */
	public class Refresh implements OnClickListener {
		@Override
		public void onClick(View v){
			getTweets = new GetTweets(0).execute();
		}
	}
	
	public class OnClickOnFooter implements OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	getTweets = new GetTweets(2).execute();
	    }
	}
	
	public class FollowBtnClick implements OnClickListener {
		@Override
		public void onClick(View v){
			// Asks for confirmation, then runs Friendship in mode 0, which follows the event
			// account.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									friendship = new Friendship(0).execute();
								}})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setTitle(context.getString(R.string.startToFollowing)+" "+getTwitterAccount()+"?");
			alertDialog.show();
		}
	}
	
	public class DestroyFollowBtnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Asks for confirmation, then runs Friendship in mode 1, which unfollows the event
			// account.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									friendship = new Friendship(1).execute();
								}})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}});
			AlertDialog alertDialog =  alertDialogBuilder.create();
			alertDialog.setTitle(context.getString(R.string.interruptToFollowing)+" "+getTwitterAccount()+"?");
			alertDialog.show();
		}
	}
	
	public class OnScreenChange implements OnScreenChangeListener {
	    @Override
		public void onScreenChanged( View newScreen, int newScreenIndex ){}
	    @Override
		public void onScreenChanging( View newScreen, int newScreenIndex ){
			tweetIdList = new ArrayList<Long>();
			filter = ((TextView) newScreen).getText().toString();
			hashtagChecked = filter.contains("#");
			eventAccountChecked = filter.contains("@");
			getTweets = new GetTweets(0).execute();
	    }
	}
	
	@Override
	protected void menuMGR() {
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity)getActivity()).getSupportActionBar();
		if(event == null)
			actionbar.setTitle(R.string.twitter);
		else if(isTablet()){
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		}
		else
			actionbar.setTitle(event.getName());
	}
	
	/**
	 * One load of the current filter: where 0 replaces the whole list, 1 adds newer tweets on top
	 * and 2 adds older ones at the bottom. The flipper and pull-to-refresh stay off from
	 * onPreExecute until onPostExecute.
	 */
	private class GetTweets extends AsyncTask<Void, Void, Void> {
		
		private int where;
		private ArrayList<Tweet> added = new ArrayList<Tweet>();
		
		public GetTweets(int where) {
			this.where = where;
		}
		
		@Override
		protected void onPreExecute() {
			flipper.setEnabled(false);
			tweetsList.setOnRefreshListener(onDisabledRefresh());
			if(where == 0){
				startProgress(true);
				tweetsList.setVisibility(View.GONE);
				// Flipper screens are built once, and again in place of the old ones when the
				// login is retried. Screen 0 shows the whole label and each later
				// screen shows one space-separated token. The loop starts at 1 because the label
				// begins with a space. Example: " @acme #foo #bar" splits to ["", "@acme", "#foo",
				// "#bar"], giving four screens.
				if(doOnFirstTime)
				{
					doOnFirstTime = false;
					flipper.removeAllViews();
					TextView label = buildViewFlipp();
					label.setText(getTwitterLabel(hashtagChecked && eventAccountChecked));
					filter = label.getText().toString();
					String[] split = filter.split(" ");
					for(int i=1 ; split.length > i ; i++){
						TextView labelNext = buildViewFlipp();
						labelNext.setText(split[i]);
					}
				}
				// Attached on every full load, once the screens exist.
				flipper.setOnScreenChangeListener(new OnScreenChange());
			}
			else if(where == 2){
				// Older-page loads use the bottom bar, which starts at 15.
				startProgress(false);
				progressBar.setProgress(15);
			}
		}
		
		/**
		 * Each screen is a single-line marquee label; the marquee only scrolls while the view is
		 * selected.
		 */
		private TextView buildViewFlipp(){
			View v = inflater.inflate(R.layout.twitter_header_layout, null);
			TextView label = (TextView) v.findViewById(R.id.header);
			label.setSelected(true);
			label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			label.setSingleLine(true);
			flipper.addView(label);
			return label;
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			if(!isCancelled()){
				// Busy-waits until GetTwitterAccount has returned.
				while (!semaphore){}
				if (where == 0)
					tweets = new ArrayList<Tweet>();
				statusLst = loadTweets(where);
				// The bar moves to 20 once the page has arrived and 5 further for each new tweet.
				progressBar.setProgress(20);
		        for (twitter4j.Status status : statusLst){
		        	Tweet tweet = new Tweet();
	        		// For a retweet, the text, id, author, avatar and date come from the original
	        		// tweet, while the retweet count comes from the outer status.
	        		if(!status.isRetweet()){
	        			tweet.setText(status.getText());
		        		tweet.setId(status.getId());
		        		tweet.setFromUser("@"+status.getUser().getScreenName());
		        		tweet.setFromUserName(status.getUser().getName());
		        		tweet.setImgUrl(status.getUser().getBiggerProfileImageURL());
		        		tweet.setCreated_at(EvletoMGR.dateForMessage(status.getCreatedAt()));
		        		tweet.setReTweetCount(status.getRetweetCount());
	        		}
	        		else{
	        			tweet.setText(status.getRetweetedStatus().getText());
		        		tweet.setId(status.getRetweetedStatus().getId());
		        		tweet.setFromUser("@"+status.getRetweetedStatus().getUser().getScreenName());
		        		tweet.setFromUserName(status.getRetweetedStatus().getUser().getName());
		        		tweet.setImgUrl(status.getRetweetedStatus().getUser().getBiggerProfileImageURL());
		        		tweet.setCreated_at(EvletoMGR.dateForMessage(status.getRetweetedStatus().getCreatedAt()));
		        		tweet.setReTweetCount(status.getRetweetCount());
	        		}
	        		// A retweet carries the original's id, so a tweet and its retweets appear
	        		// once.
	        		if(!tweetIdList.contains(tweet.getId())){
	        			tweet.setStatus(status);
			        	// Twitter's max_id is inclusive: an older page starts with the last tweet
			        	// already shown, which the id filter above leaves out. Newer and older
			        	// tweets wait in added for onPostExecute.
			        	if(where == 0)
			        		tweets.add(tweet);
			        	else
			        		added.add(tweet);
		        		tweetIdList.add(tweet.getId());
		        		progressBar.setProgress(progressBar.getProgress()+5);
	        		}
	        		progressBar.setProgress(100);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {			
			// The adapter's list changes here, on the main thread, where the list view sees it:
			// newer tweets on top in the order returned, older ones at the bottom.
			tweets.addAll(where == 1 ? 0 : tweets.size(), added);
			// Fewer than 10 results means nothing older is left, so the footer is hidden after a
			// full or older load; a refresh leaves it as it is while the list holds fewer than 10,
			// and every other case shows it.
			if(statusLst.size() < 10 && where==2)
				footerView.setVisibility(View.GONE);
			else if(statusLst.size() < 10 && where==0)
				footerView.setVisibility(View.GONE);
			else if(tweets.size() < 10 && where==1){
			}
			else
				footerView.setVisibility(View.VISIBLE);
			if(where == 0){
				// A full load gets a new adapter over the new list, with the whole label, the
				// client and the event id.
				tweetsAdapter = new TwitterAdapter(context, R.layout.home_old, tweets, bar, shareLyt, getTwitterLabel(true), twitter, eventID);
				tweetsList.setAdapter(tweetsAdapter);
				stopProgress();
				tweetsList.setVisibility(View.VISIBLE);
				flipper.setVisibility(View.VISIBLE);
			}
			else if(where == 2){
				tweetsAdapter.notifyDataSetChanged();
				stopProgress();
			}
			else{
				tweetsAdapter.notifyDataSetChanged();
				tweetsList.onRefreshComplete();
			}
			flipper.setEnabled(true);
			tweetsList.setOnRefreshListener(onRefresh());
		}
	}
	
	/**
	 * Loads the event account's name and avatar, from Twitter the first time and from the
	 * per-event cache afterwards. It then shows the account row and the send button, or the
	 * not-connected message when the login gave no client.
	 */
	private class CheckStatus extends AsyncTask<Void, Void, Void> {
		private User user;
		private String userName="";
		
		@Override
		protected Void doInBackground(Void... unused) {
			if(!isCancelled())
				try {
					// Only a Twitter lookup needs the client, so only then does it wait for the
					// login.
					if(!iJustHaveEventTwitterAccountInfo()){
						while (!semaphore){}
						user = TwitterUtils.showUser(twitter, getTwitterAccount().replace("@",""), false, settings);
						userName = user.getName();
						// Keys start with the event id, so each event caches its own account.
						storeString(eventID+"userName", userName);
						storeString(eventID+"imageUrl", user.getBiggerProfileImageURL());
					}
					else
						userName = getString(eventID+"userName",null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// The dialog appears once, and its OK opens settings page 2; later checks that still
			// find no client only show the message.
			if(twitter == null){
				if(!wasNotSynchReCheck){
					twitterIsNotSynch(R.string.noTwitterWithoutSynch);
					wasNotSynchReCheck = true;
					View promptsView = inflater.inflate(R.layout.text, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setView(promptsView);
					TextView text = (TextView) promptsView.findViewById(R.id.text);
					text.setText(R.string.needToSynchTwitter);
					alertDialogBuilder.setTitle(R.string.information);
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int id) {
											goToOneSettingPage(2);
										}})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				else{
					twitterIsNotSynch(R.string.noTwitterWithoutSynch);
					wasNotSynchReCheck = true;	
				}
			}
			else{
				wasNotSynchReCheck = false;
				try {
					if(eventAccountChecked){
						accountUser.setText(getTwitterAccount());
						accountName.setText(userName);
						ImageLoader imgl = new ImageLoader(context);
						imgl.DisplayImage(getString(eventID+"imageUrl",null), avatarAccount);
	        		}
					tweet.setVisibility(View.VISIBLE);
					tweetsList.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With no account in eventTwitter, the account filter is turned off and no follow
				// state is loaded. Mode 2 asks Twitter; mode 3 reuses the cached value.
				if(getTwitterAccount().equalsIgnoreCase(""))
					eventAccountChecked = false;
				else
				{
					if(!iJustHaveEventTwitterAccountInfo())
						friendship = new Friendship(2).execute();
					else
						friendship = new Friendship(3).execute();
				}
			}
		}
		
		/**
		 * True only when name, avatar URL and follow state are all stored for this event.
		 */
		private boolean iJustHaveEventTwitterAccountInfo(){
			String userName = getString(eventID+"userName",null);
			String imageUrl = getString(eventID+"imageUrl",null);
			String friendship = getString(eventID+"friendship",null);
			return userName!=null && imageUrl!=null && friendship!=null;
		}
	}
	
	/**
	 * Mode 0 follows and 1 unfollows the event account, 2 asks Twitter whether it is followed, and
	 * 3 reads that answer from the cache. Modes 0, 1 and 2 store "true" or "false" under the
	 * event's friendship key once their call succeeds.
	 */
	private class Friendship extends AsyncTask<Void, Void, Void> {
		
		private int mode;
		private Boolean isFollower = false;
		private boolean failed = false;
		
		public Friendship(int mode) {
			this.mode = mode;
		}
		
		@Override
		protected void onPreExecute() {
			startProgress(true);
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			if(!isCancelled())
				try {
					if(mode == 0){
						TwitterUtils.createFriendship(twitter, getTwitterAccount().replace("@",""));
						storeString(eventID+"friendship", "true");
					}
					else if(mode == 1){
						TwitterUtils.destroyFriendship(twitter, getTwitterAccount().replace("@",""));
						storeString(eventID+"friendship", "false");
					}
					else if(mode == 2){
						isFollower = TwitterUtils.checkFriendship(twitter, getTwitterAccount().replace("@",""));
						storeString(eventID+"friendship", isFollower+"");
					}
					else if(mode == 3){
						// Mode 3 turns into mode 2 so onPostExecute treats cached and fetched
						// answers alike; the stored text gives true only when it reads "true",
						// ignoring case.
						mode = 2;
						isFollower = new Boolean(getString(eventID+"friendship",null));
					}
				} catch (Exception e) {
					failed = true;
					e.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// When followed, the button ends green with an unfollow action, and otherwise white
			// with a follow action. A failed check shows the follow button, as isFollower stays
			// false. The account row appears only when filter names a single account.
			stopProgress();
			// A follow or unfollow that failed leaves the button as it was.
			if(failed && mode < 2)
				EvletoMGR.toastInCenter(context, R.string.networkProblem);
			else if(mode == 0) {
				EvletoMGR.toastInCenter(context, context.getString(R.string.friendOnTwitter) + getTwitterAccount().replace("@", " @"));
				isFollowing.setOnClickListener(new DestroyFollowBtnClick());
				isFollowing.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_green));
				isFollowing.setVisibility(View.VISIBLE);
				if(filter.split("@").length == 2)
					accountRow.setVisibility(View.VISIBLE);
			}
			else if(mode == 1) {
				EvletoMGR.toastInCenter(context, context.getString(R.string.notFriendOnTwitter) + getTwitterAccount().replace("@", " @"));
				isFollowing.setOnClickListener(new FollowBtnClick());
				isFollowing.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_white));
				isFollowing.setVisibility(View.VISIBLE);
				if(filter.split("@").length == 2)
					accountRow.setVisibility(View.VISIBLE);
			}
			else{
				if(!isFollower){
					isFollowing.setOnClickListener(new FollowBtnClick());
					isFollowing.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_white));
					isFollowing.setVisibility(View.VISIBLE);
					if(filter.split("@").length == 2)
						accountRow.setVisibility(View.VISIBLE);
				}
				else{
					isFollowing.setOnClickListener(new DestroyFollowBtnClick());
					isFollowing.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.bar_green));
					isFollowing.setVisibility(View.VISIBLE);
					if(filter.split("@").length == 2)
						accountRow.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private class GetTwitterAccount extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			if(!isCancelled())
				try {
					// Cleared before authenticating, so the tasks waiting on it block until this
					// call has returned, with a client or without one.
					semaphore = false;
					twitter = TwitterUtils.isAuthenticated(context, settings);
				}
				catch (Exception e) { e.printStackTrace(); }
			// Raised after the try, so the waiting tasks go on even when the login threw.
			semaphore = true;
			return null;
		}
	}
}
