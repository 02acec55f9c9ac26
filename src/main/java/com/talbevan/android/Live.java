/*
 * Shows a like/dislike poll for one event, takes the user's vote, makes the user wait one minute
 * between votes, and can switch to showing results instead. onCreateView finds the event, reads
 * the screen size and the image layout params, then runs BuildViewTask. BuildViewTask loads the
 * question and survey off the UI thread and starts WhoIsLike, which maps the "Like" and "Dislike"
 * answers to their ids. It then picks one of three screens: not started, already voted
 * (countdown), or open to vote. A vote goes from Click to LetVote, which stores the vote time in
 * settings under the question id; the menu button switches between GetResult and ReturnToVote.
 */
package com.talbevan.android;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Answer;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;

public class Live extends EvletoFragment {

	private TextView happyText;
	private ImageView sad;
	private TextView msg;
	private RelativeLayout relativemsg;
	private ImageView happy;
	private TextView sadText;
	/**
	 * Answer id that LetVote sends; Click copies it from like or dislike.
	 */
	private String selectID;
	private Channel channel;
	private int heightScreen;
	private int widthScreen;
	/**
	 * The image views' own layout params objects; setDimension and setImgDimForResult write into
	 * them in place.
	 */
	private LayoutParams paramsSad;
	private LayoutParams paramsHappy;
	private TextView periodLeft;
	private ScrollView liveView;
	private TextView titleLive;
	private TextView periodLeftLabel;
	private ImageView questionImage;
	/**
	 * Answer ids as decimal strings, set by WhoIsLike; each stays null until an answer with
	 * matching text is found.
	 */
	private String like;
	private String dislike;
	private Survey survey;
	private View noSurvey;
	private long eventID;
	/**
	 * The channel whose id is eventID; channel holds its parent, shown as the action bar title on
	 * tablets.
	 */
	private Channel event;
	private LinearLayout livePage;
	private Question question;
	/**
	 * Filled by BuildViewTask (only for an ended survey that shows audience results) or by
	 * GetResult; GetResult clears it after drawing.
	 */
	private com.talbevan.android.db.pojo.Result result;
	private AsyncTask<Void, Void, Void> whoIsLive;
    private AsyncTask<Void, Void, Void> getResult;
    private AsyncTask<Void, Void, Void> buildViewTask;
    private AsyncTask<String, Void, String> letVote;

	/**
	 * Stays null until WhoIsLike has read the answers; drawResult waits on it.
	 */
	private ArrayList<Answer> answersLiking;
	/**
	 * Minimum gap between two votes, in milliseconds (one minute).
	 */
	private static final int granularity = 60000;
	private LinearLayout livePageFirst;
	/**
	 * Holds the result button's wanted visibility while the options menu is not yet created;
	 * menuMGR applies it.
	 */
	private boolean btnVisible = false;

	@Override
	public void onPause() {
		// The flag is stored false while paused and true while resumed. Only unfinished tasks
		// are cancelled, so onResume knows which were stopped half way.
		storeBoolean("isInBackGround", false);
		if (buildViewTask != null && buildViewTask.getStatus() != AsyncTask.Status.FINISHED)
			buildViewTask.cancel(true);
		if (whoIsLive != null && whoIsLive.getStatus() != AsyncTask.Status.FINISHED)
			whoIsLive.cancel(true);
		// Network tasks also get EvletoMGR.disconnect() before being cancelled, because
		// cancel(true) only flags the task and interrupts its thread.
		if (letVote != null && letVote.getStatus() != AsyncTask.Status.FINISHED) {
			EvletoMGR.disconnect();
			letVote.cancel(true);
		}
        if (getResult != null && getResult.getStatus() != AsyncTask.Status.FINISHED) {
        	EvletoMGR.disconnect();
        	getResult.cancel(true);
        }
		super.onPause();
	}

	@Override
	public void onResume() {
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// A task stopped by onPause left the view half built, or voting locked: it is built again.
		if (buildViewTask != null && (buildViewTask.isCancelled() || whoIsLive != null && whoIsLive.isCancelled()
				|| letVote != null && letVote.isCancelled() || getResult != null && getResult.isCancelled())) {
			letVote = null;
			getResult = null;
			buildViewTask = new BuildViewTask().execute();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflaterNew, ViewGroup container,
			Bundle savedInstanceState) {
		/* General variable initialization */
		setContextAndSettings(inflaterNew);
		/* Identifies which activity call this */
		Bundle bundle = getArguments();
		// Without arguments the id comes from the hosting activity's intent; in both cases a
		// missing id gives 0.
		if (bundle == null)
			eventID = getActivity().getIntent().getLongExtra("eventID", 0);
		else
			eventID = bundle.getLong("eventID", 0);
		View view = inflaterNew.inflate(R.layout.live, container, false);
		ChannelStore dbChannel = new ChannelStore(context);
		// The event and its parent channel are read in one store session, closed right after.
		event = dbChannel.getChannel(eventID);
		channel = dbChannel.getChannel(event.getIdParent());
		dbChannel.close();
		questionImage = (ImageView) view.findViewById(R.id.questionImage);
		// An image is loaded only for a non-empty relative URL, which is joined to the appURL
		// string.
		if (event.getImgUrl() != null
				&& !event.getImgUrl().equalsIgnoreCase(""))
			new ImageLoader(context).DisplayImage(
					context.getString(R.string.appURL) + event.getImgUrl(),
					questionImage);
		liveView = (ScrollView) view.findViewById(R.id.liveScroll);
		livePage = (LinearLayout) view.findViewById(R.id.livePage);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		// Screen pixels are read once here; setDimension sizes the faces from them.
		heightScreen = displaymetrics.heightPixels;
		widthScreen = displaymetrics.widthPixels;
		sad = (ImageView) view.findViewById(R.id.sad);
		paramsSad = sad.getLayoutParams();
		happy = (ImageView) view.findViewById(R.id.happy);
		paramsHappy = happy.getLayoutParams();

		periodLeft = (TextView) view.findViewById(R.id.periodLeft);
		periodLeftLabel = (TextView) view.findViewById(R.id.periodLeftLabel);

		livePage = (LinearLayout) view.findViewById(R.id.livePage);
		livePageFirst = (LinearLayout) view.findViewById(R.id.livePageFirst);

		titleLive = (TextView) view.findViewById(R.id.titleLive);
		sadText = (TextView) view.findViewById(R.id.textSad);
		happyText = (TextView) view.findViewById(R.id.textHappy);


		

		buildViewTask = new BuildViewTask().execute();
		
		// Registers this fragment so refresh() can be called from outside when the live survey
		// changes.
		EvletoMGR.setActivityForRefreshSurveyLive(this);
		/* Return the view to the EvletoActivity instance */
		return view;
	}

	public long getEventID() {
		return eventID;
	}

	/* Save the instance */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "eventID" key that onCreateView reads from its arguments.
		outState.putLong("eventID", eventID);
	}

	/**
	 * Resets both faces to their base size and shows grey images; used while the wait after a vote
	 * is counting down.
	 */
	private void setDisabledImgs() {
		setDimension();
		showImg();
		sad.setImageResource(R.drawable.sadgrey);
		happy.setImageResource(R.drawable.happygrey);
	}

	/**
	 * Resets both faces to their base size and shows the pressable images used when voting is
	 * open.
	 */
	private void setClickImgs() {
		setDimension();
		showImg();
		sad.setImageResource(R.drawable.sad_effect);
		happy.setImageResource(R.drawable.happy_effect);
	}

	private void showImg() {
		sad.setVisibility(View.VISIBLE);
		happy.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the base side of each square face. Phone landscape, 1080 px high: 540. Phone portrait,
	 * 1080 px wide: 530. Tablet landscape, 1200 px high: 400. Tablet portrait, 1200 px wide:
	 * 1200/3*0.66 = 264.
	 */
	private void setDimension() {
		if (!isTablet()) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				paramsSad.height = heightScreen / 2;
				paramsSad.width = heightScreen / 2;
				paramsHappy.height = heightScreen / 2;
				paramsHappy.width = heightScreen / 2;
			} else {
				paramsSad.height = widthScreen / 2 - 10;
				paramsSad.width = widthScreen / 2 - 10;
				paramsHappy.height = widthScreen / 2 - 10;
				paramsHappy.width = widthScreen / 2 - 10;
			}
		} else {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				paramsSad.height = heightScreen / 3;
				paramsSad.width = heightScreen / 3;
				paramsHappy.height = heightScreen / 3;
				paramsHappy.width = heightScreen / 3;
			} else {
				double widthScreenDouble = (widthScreen / 3.0) * 0.66;
				paramsSad.height = (int) widthScreenDouble;
				paramsSad.width = (int) widthScreenDouble;
				paramsHappy.height = (int) widthScreenDouble;
				paramsHappy.width = (int) widthScreenDouble;
			}
		}
	}

	/**
	 * Scales each face by its percent of its current size, so it needs setDimension to have run
	 * first. With 530 px faces, 60/40 gives 318 and 212. 95/5 is clamped to 90/10 and gives 477
	 * and 53. 0 percent gives zero size.
	 */
	private void setImgDimForResult(int valueSad, int valueHappy) {
		int ImgPercentSad = valueSad;
		int ImgPercentHappy = valueHappy;
		/*
		 * Since the size of one limits to 10 percent in order to not lose to
		 * see an image, if the percentage is greater than 90 then other images
		 * is sized to 10 percent
		 */
		if (valueSad > 90) {
			ImgPercentHappy = 10;
			ImgPercentSad = 90;
		} else if (valueHappy > 90) {
			ImgPercentSad = 10;
			ImgPercentHappy = 90;
		}
		double heightSad = (ImgPercentSad / 100.0) * paramsSad.height;
		double widthtSad = (ImgPercentSad / 100.0) * paramsSad.width;
		double heightHappy = (ImgPercentHappy / 100.0) * paramsHappy.height;
		double widthtHappy = (ImgPercentHappy / 100.0) * paramsHappy.width;

		paramsSad.height = (int) heightSad;
		paramsSad.width = (int) widthtSad;
		paramsHappy.height = (int) heightHappy;
		paramsHappy.width = (int) widthtHappy;
		showImg();
		sad.setImageResource(R.drawable.sad);
		happy.setImageResource(R.drawable.happy);
	}

	@Override
	public void startProgress() {
		menuVisibility(false);
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void stopProgress() {
		liveView.setVisibility(View.VISIBLE);
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Once the menu exists the item is changed directly; before that only the flag is set.
	 */
	private void menuVisibility(boolean visible) {
		if (optionsMenu != null)
			optionsMenu.findItem(R.id.action_result_btn).setVisible(visible);
		else
			btnVisible = visible;
	}

	/**
	 * Ticks once a second; the label shows the whole seconds left, so 45500 ms shows "45 sec".
	 */
	private void startCountDown(long gran) {
		showPeriodLbls();
		CountDownTimer countDown = new CountDownTimer(gran, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				periodLeft.setText(""
						+ (millisUntilFinished / 1000) + " sec");
			}

			@Override
			public void onFinish() {
				hidePeriodLbls();
				// Voting is turned back on only if the menu button still reads "result", that is,
				// while the vote screen rather than the results is showing.
				if (optionsMenu.findItem(R.id.action_result_btn).getTitle().toString().equalsIgnoreCase(context.getString(R.string.result))) {
					addEnabledListener();
					// Dropping the stored vote time makes later rebuilds take the not-voted
					// branch.
					EvletoMGR.removeKey(""+question.getId(), settings);
					setClickImgs();
				}
			}
		}.start();
	}

	/**
	 * Each call inflates a new view and adds it to livePage in place of the one before. The
	 * references are kept so a later refresh can hide it.
	 */
	private void noSurvey(String label) {
		if (noSurvey != null)
			livePage.removeView(noSurvey);
		noSurvey = inflater.inflate(R.layout.void_view, null);
		relativemsg = (RelativeLayout) noSurvey.findViewById(R.id.relativemsg);
		msg = (TextView) noSurvey.findViewById(R.id.msg);
		msg.setText(label);
		livePage.addView(noSurvey);
	}

	private void showPeriodLbls() {
		periodLeft.setVisibility(View.VISIBLE);
		periodLeftLabel.setVisibility(View.VISIBLE);
	}
	/**
	 * Shows only the "sending" label; periodLeft is not changed.
	 */
	private void showPeriodLblsSend() {
		periodLeftLabel.setText(R.string.sendLive);
		periodLeftLabel.setVisibility(View.VISIBLE);
	}
	
	
	

	private void hidePeriodLbls() {
		periodLeft.setVisibility(View.GONE);
		periodLeftLabel.setVisibility(View.GONE);
	}

	private void hideBtnAndTitle() {
		menuVisibility(false);
		titleLive.setVisibility(View.GONE);
	}

	/**
	 * Click(0) on the sad face sends dislike; Click(1) on the happy face sends like.
	 */
	private void addEnabledListener() {
		sad.setOnClickListener(new Click(0));
		happy.setOnClickListener(new Click(1));
	}

	/**
	 * Taps are caught by empty listeners, so the faces react to nothing while voting is closed.
	 */
	private void addDisabledListener() {
		sad.setOnClickListener(new ClickDisabled());
		happy.setOnClickListener(new ClickDisabled());
	}

	private void setLikeAndUnlikeLbl() {
		happyText.setText(R.string.likeLbl);
		sadText.setText(R.string.notLikeLbl);
	}

	/**
	 * Loads the liking question off the UI thread, then builds the screen for its state on the UI
	 * thread.
	 */
	private class BuildViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {
			SurveyStore dbSurvey = new SurveyStore(context);
			// A null question means there is no live poll for this event, and the else branch of
			// onPostExecute runs.
			question = dbSurvey.getLikingQuestionForEvent(eventID);
			// Started after question is assigned, so WhoIsLike reads this event's question.
			whoIsLive = new WhoIsLike().execute();
			if (question != null) {
				survey = dbSurvey.getSurvey(question.getIdSurvey());
				// Results are fetched up front only when the survey has ended and audience results
				// are allowed.
				if (survey.getEndTime() < new Date().getTime())
					if (survey.getShowAudienceResult()) {
						result = EvletoMGR.result(context, question.getId());
					}
			}
			dbSurvey.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (question != null) {
				// Hides the "no live" message left by an earlier run before the poll is shown.
				if (noSurvey != null) {
					menuVisibility(false);
					noSurvey.setVisibility(View.GONE);
					msg.setVisibility(View.GONE);
					relativemsg.setVisibility(View.GONE);
				}
				setTitle();
				if (isNotStartedYet(survey)) {
					hideBtnAndTitle();
					noSurvey(context.getString(R.string.notStartedYet)
							+ " "
							+ EvletoMGR.openFromThatHour(context,
									survey.getStartTime()));
				} else if (getString("" + question.getId(), null) != null) {
					livePageFirst.setVisibility(View.VISIBLE);
					menuVisibility(true);
					checkBtnVisibility();
					setLikeAndUnlikeLbl();
					checkIfVotedEnabled();
				} else {
					livePageFirst.setVisibility(View.VISIBLE);
					menuVisibility(true);
					setLikeAndUnlikeLbl();
					checkBtnVisibility();
					setClickImgs();
					addEnabledListener();
				}
			} else {
				menuVisibility(false);
				titleLive.setVisibility(View.GONE);
				noSurvey(context.getString(R.string.noLive));
			}
			stopProgress();
		}

		/**
		 * True while the start time is still in the future; a start at 10:00 checked at 9:50 gives
		 * true.
		 */
		private boolean isNotStartedYet(Survey survey) {
			long sysdate = new Date().getTime();
			if (survey.getStartTime() > sysdate && sysdate < survey.getEndTime())
				return true;
			return false;
		}
	}


	
	
	
	

	/**
	 * Can only hide the result button when partial results are not allowed; it never shows it.
	 */
	private void checkBtnVisibility() {
		if (!survey.getShowPartialResult())
			menuVisibility(false);
	}
	
	/**
	 * Expects a vote time stored under the question id. Voted at 100000 ms and checked at 130000:
	 * 30000 < 60000, so the faces are greyed and the countdown runs the remaining 160000 - 130000
	 * = 30000 ms.
	 */
	private void checkIfVotedEnabled() {
		long lastVote = Long.parseLong(getString(
				"" + question.getId(), null));
		long rightNow = new Date().getTime();
		if (rightNow - lastVote < granularity) {
			setDisabledImgs();
			addDisabledListener();
			periodLeftLabel.setText(R.string.periodLbl);
			startCountDown((lastVote + granularity) - rightNow);
		} else {
			setClickImgs();
			addEnabledListener();
		}
	}
	

	/**
	 * btnN 0 picks dislike and 1 picks like; any other value keeps the previous selectID.
	 */
	public class Click implements OnClickListener {

		private int btnN;

		public Click(int btnN) {
			this.btnN = btnN;
		}

		@Override
		public void onClick(View v) {
			// Both faces are disabled before the task starts, so a second tap does not send
			// another vote.
			addDisabledListener();
			showPeriodLblsSend();
			v.setPressed(true);
			if (btnN == 0) {
				selectID = dislike;
			} else if (btnN == 1) {
				selectID = like;
			}

			letVote = new LetVote().execute();

			v.setPressed(true);
		}
	}

	public class ClickDisabled implements OnClickListener {

		@Override
		public void onClick(View v) {
		}
	}

	private void drawResult() {
		addDisabledListener();
		// Polls once a second until WhoIsLike has read the answers. An id that no answer matched
		// stays null and shows 0%.
		while (answersLiking == null) {
			Log.i("", "waiting");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		/*
		 * Draw result based on percentages
		 */
		int valueSad = EvletoMGR.calculatePercent(dislike == null ? 0 : Long.parseLong(dislike),
				sadText, result, null);
		int valueHappy = EvletoMGR.calculatePercent(like == null ? 0 : Long.parseLong(like),
				happyText, result, null);
		// Both at 0 swaps the title for the "no result" text; the faces still shrink to zero size.
		if (valueSad == 0 && valueHappy == 0)
			titleLive.setText(R.string.noResult);
		setImgDimForResult(valueSad, valueHappy);
	}

	private void setTitle() {
		titleLive.setVisibility(View.VISIBLE);
		// Each space in the formatted start date becomes the "to" string with spaces round it; in
		// the end date the inserted string has no trailing space.
		titleLive
				.setText(context.getString(R.string.letLike)
						+ " "
						+ EvletoMGR.dateFormatter(survey.getStartTime()).replace(
								" ",
								" " + context.getString(R.string.to) + " ")
						+ " fino al "
						+ EvletoMGR.dateFormatter(survey.getEndTime()).replace(
								" ", " " + context.getString(R.string.to)));
	}

	public void refresh() {
		// Nothing runs once the fragment is detached.
		if (getActivity() == null) return;
		// AsyncTask.execute must be called on the UI thread, so the rebuild is posted there.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				buildViewTask = new BuildViewTask().execute();
			}
		});
	}

	@Override
	protected void menuMGR() {
		// The menu is rebuilt from nothing each time. On tablets the parent channel is the title
		// and the event the subtitle; on phones only the event name is shown.
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) getActivity())
				.getSupportActionBar();
		if (isTablet()) {
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		} else
			actionbar.setTitle(event.getName());
		/* inflate menu */
		menuInflater.inflate(R.menu.live_menu, optionsMenu);
		// Applies a visibility asked for before the menu existed.
		menuVisibility(btnVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// One menu item works as a toggle, chosen by its current title: "result" fetches results,
		// and any other title goes back to voting.
		if (item.getItemId() == R.id.action_result_btn) {
			if (item.getTitle().toString().equalsIgnoreCase(context.getString(R.string.result)))
				new ShowResult().onClick(null);
			 else
				new ReturnToVote().onClick(null);
		}
		return super.onOptionsItemSelected(item);
	}

	public class ShowResult implements OnClickListener {

		public ShowResult() {
		}

		@Override
		public void onClick(View v) {
			getResult = new GetResult().execute();				
		}
	}
	
    /**
     * Fetches results off the UI thread, then switches the item title to "live" and draws the
     * result-sized faces.
     */
    private class GetResult extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            startProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A cancelled task skips the fetch; onPostExecute is not called for a cancelled task.
            if (!isCancelled())
                result = EvletoMGR.result(context, question.getId());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            optionsMenu.findItem(R.id.action_result_btn).setTitle(
                    R.string.live);
            menuVisibility(true);
            titleLive
                    .setText(context.getString(R.string.resultCountPartial)
                            .replace(
                                    context.getString(R.string.replace),
                                    ""));
            hidePeriodLbls();
            drawResult();
            // Cleared after drawing, so each later "result" press fetches again.
            result = null;
            stopProgress();
        }
    }

	/**
	 * Restores the vote screen: the title, the labels, and the faces either counting down or open,
	 * depending on the stored vote time.
	 */
	public class ReturnToVote implements OnClickListener {

		

		@Override
		public void onClick(View v) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Live.this.optionsMenu.findItem(R.id.action_result_btn)
							.setTitle(R.string.result);
					setTitle();
					setLikeAndUnlikeLbl();
					if (getString("" + question.getId(), null) != null)
						checkIfVotedEnabled();
					else {
						setClickImgs();
						addEnabledListener();
					}
				}
			});
		}
	}
	
	
    /**
     * Sends the chosen answer off the UI thread; actionResult 0 means the vote was accepted.
     */
    private class LetVote extends AsyncTask<String, Void, String> {

        int actionResult;

        @Override
        protected void onPreExecute() {
            startProgress();
        }

        @Override
        protected String doInBackground(String... msg) {
            actionResult = EvletoMGR.letVote(
                    selectID,
                    question.getId(), context, settings)
                    .getActionResult();

            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            menuVisibility(true);
            stopProgress();
            if (actionResult == 0) {
                // The current time is stored as the vote time that checkIfVotedEnabled and
                // BuildViewTask read.
                storeString(question.getId() + "", (new Date()
                        .getTime()) + "");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDisabledImgs();
                        addDisabledListener();
                        periodLeftLabel.setText(R.string.periodLbl);
                        // After a new vote the wait is the full minute.
                        startCountDown(granularity);
                    }
                });
            } else {
                checkErrors();
            }
        }
        
        
        /**
         * Maps each known server code to its own message and any other code to the generic error,
         * then opens voting again.
         */
        private void checkErrors() {
        	if (actionResult == 1)
        		EvletoMGR.toastInCenter(context, R.string.voteResult1);
        	else if (actionResult == 2)
        		EvletoMGR.toastInCenter(context, R.string.voteResult2);
        	else if (actionResult == 3)
        		EvletoMGR.toastInCenter(context, R.string.voteResult3);
        	else if (actionResult == 4)
        		EvletoMGR.toastInCenter(context, R.string.voteResult4);
        	else if (actionResult == 5)
        		EvletoMGR.toastInCenter(context, R.string.voteResult5);
        	else if (actionResult == 6)
        		EvletoMGR.toastInCenter(context, R.string.voteResult6);
        	else if (actionResult == 9)
        		EvletoMGR.toastInCenter(context, R.string.voteAnonimo);
        	else if (actionResult == 98)
        		EvletoMGR.toastInCenter(context, R.string.voteResult98);
        	else 
        		EvletoMGR.toastInCenter(context, R.string.voteERROR);
        	hidePeriodLbls();
            // Comes after menuVisibility(true) in onPostExecute, so the button is hidden again
            // when partial results are not allowed.
            checkBtnVisibility();
            setClickImgs();
            addEnabledListener();
        }
    }
	
	/**
	 * Matches answer texts "Dislike" and "Like" case-insensitively; if several answers match, the
	 * last one's id is kept.
	 */
	private class WhoIsLike extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (question != null) {
				SurveyStore dbSurvey = new SurveyStore(context);
				answersLiking = dbSurvey.getAnswers(question.getId());
				dbSurvey.close();
				for (Answer a : answersLiking)
					if (a.getAnswer().equalsIgnoreCase("Dislike"))
						dislike = "" + a.getIdAnswer();
					else if (a.getAnswer().equalsIgnoreCase("Like"))
						like = "" + a.getIdAnswer();
				return null;
			} else
				return null;
		}
	}
}
