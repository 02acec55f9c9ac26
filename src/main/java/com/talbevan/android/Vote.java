/*
 * Shows one survey question, lets the user tick answers or set a score and send a vote, and shows
 * results when the survey's flags allow. onCreateView loads the question and survey from
 * SurveyStore and starts BuildViewTask. That task reads the answers, fetches results from the
 * server when the question is voted or the survey has ended, and picks one of four list adapters.
 * OnClickVote turns the ticked ids into selectedID, and LetVote sends it, maps the reply code to a
 * dialog, and rebuilds the view. onPause cancels running tasks, onResume rebuilds a view whose
 * load or vote was cut off, and both also record screen-time analytics.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.talbevan.android.adapter.AnswerAdapter;
import com.talbevan.android.adapter.AnswerResultAdapter;
import com.talbevan.android.adapter.ScoreAdapter;
import com.talbevan.android.adapter.ScoreResultAdapter;
import com.talbevan.android.db.function.UpdateQuestionThread;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Answer;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.pojo.VoteResponse;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.twitter.TwitterUtils;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import twitter4j.Twitter;

@SuppressLint("UseValueOf")
public class Vote extends EvletoFragment {

	/**
	 * Loaded in onCreateView; a non-empty answerVoted marks it as voted, and BuildViewTask uses
	 * that to choose between a voting list and a results list.
	 */
	private Question question;
	private long eventID;
    private long channelID;
    private int positionGal;

	/**
	 * Ids of the ticked answers, kept in step with the image views in checked;
	 * BuildViewTask.onPreExecute replaces both lists with new empty ones.
	 */
	private ArrayList<Long> checkedId = new ArrayList<Long>();
	private ArrayList<Answer> answers;
	/**
	 * Built by OnClickVote as a semicolon-terminated id list; for score questions LetVote replaces
	 * it with the first answer's id followed by the score value.
	 */
	private String selectedID = "";
	private TextView count, countLbl, questionText;

	private ArrayList<ImageView> checked = new ArrayList<ImageView>();
	private Survey survey;
	/**
	 * Copied from the survey in BuildViewTask.onPreExecute and compared with the current time in
	 * milliseconds to tell a running survey from an ended one.
	 */
	private long endTime;
	private ImageView questionImage;
	/**
	 * Created only when a score question is shown for voting with at least one answer; LetVote
	 * reads its progress, and OnClickVote disables it while the vote is sent.
	 */
	public ScoreAdapter scoreAdapter;

	/**
	 * Filled by the LoginButton callback; while it is null, the Facebook share shows a prompt to
	 * link an account instead of the post dialog.
	 */
	protected GraphUser userApp;
	private RelativeLayout bar;
	/**
	 * Set by CheckTwitterAuth; null means no authenticated account, so no tweet dialog is offered.
	 */
	private Twitter twitter;
	/**
	 * The text field of whichever share dialog was opened last; SendTweetStatus reads its text on
	 * the background thread.
	 */
	private EditText userInput;

	private LinearLayout show;
    /**
     * The four task references are kept so onPause can cancel whichever are still running.
     */
    private AsyncTask<String, Void,String> buildTaskView;
    private AsyncTask<Void, Void, Void> checkTwitter;
    private AsyncTask<String, Void, String> letVote;
    private AsyncTask<Void, Void, Void> sendTweetStatus;
    /**
     * Created in onResume only under the tab test, then given its pause time and handed to the
     * shared analytics store in onPause.
     */
    private Analytic analytic;
    private RelativeLayout voteView;
    private ListView list;

	@Override
	public void onPause() {
		// Analytics are recorded only when the tab bar is hidden, the questions activity is on tab
		// 1, and onResume has created an analytic under the same test.
		if (getActivity().findViewById(android.R.id.tabs).getVisibility() == View.GONE
				&& EvletoMGR.tabSurveysQuestionsAct != null
				&& EvletoMGR.tabSurveysQuestionsAct.tabSelection == 1
				&& analytic != null) {

			// The shared analytics holder is created on first use, so addAnalytic below never runs
			// on a null holder.
			if (EvletoMGR.analyticsOfAnswer == null)
				EvletoMGR.inizializeAnalytics();

			analytic.setOnPauseTime(new Date().getTime());
			EvletoMGR.analyticsOfAnswer.addAnalytic(analytic);
		}

		storeBoolean("isInBackGround", false);

		// The network-backed tasks also call EvletoMGR.disconnect() before being cancelled, when
		// unfinished, so onResume knows which were stopped half way. The Twitter tasks are only
		// cancelled.
		if (buildTaskView != null && buildTaskView.getStatus() != AsyncTask.Status.FINISHED) {
			EvletoMGR.disconnect();
			buildTaskView.cancel(true);
		}

		if (letVote != null && letVote.getStatus() != AsyncTask.Status.FINISHED) {
			EvletoMGR.disconnect();
			letVote.cancel(true);
		}
		
		if (checkTwitter != null) {
			checkTwitter.cancel(true);
		}
		
		if (sendTweetStatus != null) {
			sendTweetStatus.cancel(true);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (getActivity().findViewById(android.R.id.tabs).getVisibility() == View.GONE
				&& EvletoMGR.tabSurveysQuestionsAct != null
				&& EvletoMGR.tabSurveysQuestionsAct.tabSelection == 1) {
			analytic = new Analytic();
			analytic.setId(question.getId());
			analytic.setVisited(1);
			analytic.setOnCreateTime(new Date().getTime());
		}

		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// A load or vote stopped by onPause left the progress shown and the list locked: the view
		// is built again.
		if (buildTaskView.isCancelled() || letVote != null && letVote.isCancelled()) {
			// Clearing letVote keeps a cancelled vote from forcing another rebuild on a later
			// resume; buildTaskView is never null here because onCreateView has already started
			// it.
			letVote = null;
			buildTaskView = new BuildViewTask().execute();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContextAndSettings(inflater);

		SurveyStore dbSurvey = new SurveyStore(context);

		Bundle args = getArguments();

		// Ids come from the fragment arguments when there are any, otherwise from the hosting
		// activity's intent; a missing id defaults to 0.
		if (args == null) {
			eventID = getActivity().getIntent().getLongExtra("eventID", 0);
			question = dbSurvey.getQuestion(getActivity().getIntent()
					.getLongExtra("questionID", 0));
			survey = dbSurvey.getSurvey(getActivity().getIntent()
					.getLongExtra("surveyID", 0));
		} else {
			eventID = args.getLong("eventID", 0);
			question = dbSurvey.getQuestion(args.getLong("questionID", 0));
			survey = dbSurvey.getSurvey(args.getLong("surveyID", 0));
		}

		// The store is closed once the question and survey rows have been read.
		dbSurvey.close();

		View view = inflater.inflate(R.layout.vote, container, false);
		voteView = (RelativeLayout) view.findViewById(R.id.voteView);

		LoginButton loginBtn = (LoginButton) view
				.findViewById(R.id.login_button); 
		
		// Facebook needs publish_actions before the status update in popUpSendOnFace can post.
		ArrayList<String> permission = new ArrayList<String>();
		permission.add("publish_actions");
		loginBtn.setPublishPermissions(permission);

		loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				userApp = user;
			}
		});

		show = (LinearLayout) view.findViewById(R.id.show);
		
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		list = (ListView) view.findViewById(R.id.listview);
		questionImage = (ImageView) view.findViewById(R.id.questionImage);
		questionText = (TextView) view.findViewById(R.id.questionText);
		count = (TextView) view.findViewById(R.id.count);

		// The header image is fetched only for a non-empty image name; its URL is the appURL
		// string with the name appended.
		if (survey.getImgName() != null
				&& !survey.getImgName().equalsIgnoreCase("")) {
			ImageLoader imgLoader = new ImageLoader(context);
			imgLoader.DisplayImage(context.getString(R.string.appURL)
					+ survey.getImgName(), questionImage);
		}

		questionText.setText(question.getQuestion());

		// The first build runs here, so onResume can always call isCancelled on buildTaskView.
		buildTaskView = new BuildViewTask().execute();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same keys onCreateView reads from its arguments; survey and question
		// must already be loaded or getId throws.
		outState.putLong("channelID", channelID);
		outState.putLong("eventID", eventID);
		outState.putInt("positionGal", positionGal);
		outState.putLong("surveyID", survey.getId());
		outState.putLong("questionID", question.getId());
	}
	
	@Override
	public void startProgress() {
		bar.setVisibility(RelativeLayout.VISIBLE);
	}

	@Override
	public void stopProgress() {
		// Hiding the bar also reveals voteView; startProgress does not hide it again, so it stays
		// shown after the first load.
		bar.setVisibility(RelativeLayout.GONE);
		voteView.setVisibility(RelativeLayout.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only logs whether the request and result codes match; nothing else reacts to the result.
		if (requestCode == resultCode)
			Log.i("Vote", "User was profiled");
		else
			Log.i("Vote", "User wasn't profiled");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items reuse the click listeners and pass a null view, which their onClick methods
		// never read; 1 means Twitter and 2 means Facebook.
		if (item.getItemId() == R.id.action_share_on_twitter)
			new OnClickShare(1).onClick(null);
		else if (item.getItemId() == R.id.action_share_on_facebook)
			new OnClickShare(2).onClick(null);
		else if (item.getItemId() == R.id.action_vote)
			new OnClickVote().onClick(null);

		return super.onOptionsItemSelected(item);
	}

	public class OnClickShare implements View.OnClickListener {
		private int buttonN;

		public OnClickShare(int btnN) {
			this.buttonN = btnN;
		}

		@Override
		public void onClick(View v) {
			// Any value other than 1 or 2 does nothing.
			if (this.buttonN == 1)
				checkTwitter = new CheckTwitterAuth().execute();
			else if (this.buttonN == 2)
				popUpSendOnFace();
		}
	}

	private void popUpSendOnFace() {
		View promptsView = inflater.inflate(R.layout.send_face, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		// With a fetched user, the dialog is prefilled with the share text and posts it through
		// the active session. Without one, OK opens settings page 3 so the account can be linked.
		if (userApp != null) {
			alertDialogBuilder.setView(promptsView);
			alertDialogBuilder.setTitle(R.string.shareOnFacebook);
			ChannelStore dbChannel = new ChannelStore(context);
			userInput.setText(shareGetText(dbChannel));
			dbChannel.close();
			alertDialogBuilder.setCancelable(false).setPositiveButton(
					R.string.btn_msg, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The post runs asynchronously, and its callback shows status_ok when
							// the response has no error and networkProblem otherwise.
							Request request = Request.newStatusUpdateRequest(
									Session.getActiveSession(), userInput.getText().toString(),
									new Request.Callback() {
										public void onCompleted(Response response) {
											EvletoMGR.toastInCenter(context, response.getError() == null ? R.string.status_ok
													: R.string.networkProblem);
										}
									});
							request.executeAsync();
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		} else {
			alertDialogBuilder.setMessage(R.string.needToSynchFacebook);
			alertDialogBuilder.setTitle(R.string.information);
			alertDialogBuilder.setCancelable(false).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							goToOneSettingPage(3);
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private String shareGetText(ChannelStore dbChannel) {
		// Looks up the survey's event channel, then that event's parent channel. It fills
		// EVENT_NAME and CHANNEL_NAME in subjectAfterVote and appends shareTextAfterVote after a
		// space. For example, with event Expo and channel Fair, "EVENT_NAME at CHANNEL_NAME"
		// becomes "Expo at Fair". The caller opens and closes the store.
		Channel event = dbChannel.getChannel(survey.getIdEvent());
		Channel channel = dbChannel.getChannel(event.getIdParent());
		String subjectTemp = context.getString(R.string.subjectAfterVote)
				.replace("EVENT_NAME", event.getName());
		String subject = subjectTemp.replace("CHANNEL_NAME", channel.getName());
		return subject + " " + context.getString(R.string.shareTextAfterVote);
	}

	private class CheckTwitterAuth extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The check runs off the UI thread, and its result is written to the shared twitter
			// field, which onPostExecute reads on the UI thread.
			if (!isCancelled())
				twitter = TwitterUtils.isAuthenticated(context, settings);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// With no authenticated account, the dialog's OK opens settings page 2.
			if (twitter != null)
				popUpSendTweet();
			else {
				View promptsView = inflater.inflate(R.layout.text, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				alertDialogBuilder.setView(promptsView);

				TextView text = (TextView) promptsView.findViewById(R.id.text);
				text.setText(R.string.noTwitterAccount);

				alertDialogBuilder.setTitle(R.string.information);
				alertDialogBuilder.setCancelable(false).setPositiveButton(
						R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								goToOneSettingPage(2);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialogTwitter = alertDialogBuilder.create();
				alertDialogTwitter.show();
			}

			stopProgress();
		}
	}

	private void popUpSendTweet() {
		View promptsView = inflater.inflate(R.layout.send_tweet, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setView(promptsView);
		// countLbl is pointed at this dialog's counter so the text watcher updates the dialog that
		// is open now.
		countLbl = (TextView) promptsView.findViewById(R.id.count);

		alertDialogBuilder.setTitle(R.string.tweet);

		userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);
		// The watcher is attached before setText, so the prefilled share text already sets the
		// counter.
		userInput.addTextChangedListener(mTextEditorWatcher);

		ChannelStore dbChannel = new ChannelStore(context);
		userInput.setText(shareGetText(dbChannel));
		dbChannel.close();
		// Puts the cursor after the prefilled text.
		userInput.setSelection(userInput.getText().toString().length());

		alertDialogBuilder.setCancelable(false).setPositiveButton(
				R.string.tweet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						sendTweetStatus = new SendTweetStatus().execute();
					}
				}).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private class SendTweetStatus extends AsyncTask<Void, Void, Void> {

		/**
		 * Stays false unless sendTweet returns without throwing; each send uses a new task, so it
		 * never needs resetting.
		 */
		private boolean sent;

		@Override
		protected void onPreExecute() {
			startProgress();

		}

		@Override
		protected Void doInBackground(Void... params) {

			// A send failure is printed, and onPostExecute then says the tweet was not sent.
			if (!isCancelled()) {
				try {
					TwitterUtils.sendTweet(twitter, userInput.getText().toString());
					sent = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopProgress();
			EvletoMGR.toastInCenter(context, sent ? R.string.sendTweetOk : R.string.networkProblem);
		}
	}

	public class OnClickVote implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only checkedId is read here, so the ids go out in the order they were ticked.
			Iterator<Long> iterator = checkedId.iterator();
			long id;

			selectedID = "";
			while (iterator.hasNext()) {
				id = iterator.next();
				// Builds a semicolon-terminated list, e.g. ids 4 and 9 give "4;9;". The string is
				// rebuilt on each click, so a vote sent again holds only the answers now ticked.
				selectedID = selectedID + id + ";";
			}

			// disabledSelectOnList returns null, so this removes the row tap listener and no
			// answers can be ticked while the vote is sent; only a later rebuild installs a new
			// one.
			list.setOnItemClickListener(disabledSelectOnList());
			
			if(scoreAdapter != null)
				scoreAdapter.setEnabled(false);
			
			letVote = new LetVote().execute();
		}

		/**
		 * Returns null on purpose, which clears the list's click listener.
		 */
		private AdapterView.OnItemClickListener disabledSelectOnList() {
			return null;
		}

		private class LetVote extends AsyncTask<String, Void, String> {

			private VoteResponse voteResponse;

			
			@Override
			protected void onPreExecute() {
				startProgress();
			}

			@Override
			protected String doInBackground(String... params) {
				// For a score question the id list is replaced. For example, answer id 12 with
				// progress 7 gives 12,"value":7. answers is not empty here, because scoreAdapter
				// is only created when answers has entries.
				if (!isCancelled()) {
					if (scoreAdapter != null) 
						selectedID = answers.get(0).getIdAnswer() +",\"value\":"+ scoreAdapter.getProgress();
					
					voteResponse = EvletoMGR.letVote(selectedID,
							question.getId(), context, settings);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Every reply ends in one dialog whose OK rebuilds the view, and the rebuild picks
				// its adapter again from the updated answerVoted.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.attention);

				alertDialogBuilder.setCancelable(false).setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								buildTaskView = new BuildViewTask()
										.execute();
							}
						});

				SurveyStore dbSurvey = new SurveyStore(context);
				// Codes 0, 5, 7 and 8 mark the question voted with "SI", save it and hide the vote
				// item. Codes 98 and 99 share one message, and any unlisted code shows voteERROR.
				if (voteResponse.getActionResult() == 0) {
					// A server notice, when present, is added on a new line under voteOK.
					alertDialogBuilder.setMessage(voteResponse.getNotice() == null?
							context.getString(R.string.voteOK):context.getString(R.string.voteOK)+"\n"+voteResponse.getNotice());
					question.setAnswerVoted("SI");
					dbSurvey.updateQuestion(question);
					optionsMenu.findItem(R.id.action_vote).setVisible(false);
				} else if (voteResponse.getActionResult() == 1)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult1));
				else if (voteResponse.getActionResult() == 2)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult2));
				else if (voteResponse.getActionResult() == 3)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult3));
				else if (voteResponse.getActionResult() == 4)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult4));
				else if (voteResponse.getActionResult() == 5) {
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult5));
					question.setAnswerVoted("SI");
					dbSurvey.updateQuestion(question);
					optionsMenu.findItem(R.id.action_vote).setVisible(false);
				} else if (voteResponse.getActionResult() == 6)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult6));
				else if (voteResponse.getActionResult() == 7) {
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult7));
					question.setAnswerVoted("SI");
					dbSurvey.updateQuestion(question);
					optionsMenu.findItem(R.id.action_vote).setVisible(false);
				} else if (voteResponse.getActionResult() == 8) {
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult8));
					question.setAnswerVoted("SI");
					dbSurvey.updateQuestion(question);
					optionsMenu.findItem(R.id.action_vote).setVisible(false);
				} else if (voteResponse.getActionResult() == 9)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteAnonimo));
				else if (voteResponse.getActionResult() == 10)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult10));
				else if (voteResponse.getActionResult() == 11)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult11));
				else if (voteResponse.getActionResult() == 98 || 
						voteResponse.getActionResult() == 99)
					alertDialogBuilder
					.setMessage(context.getString(R.string.voteResult98));
				else
					alertDialogBuilder.setMessage(context
							.getString(R.string.voteERROR));
				dbSurvey.close();
				stopProgress();

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		}
	}

	private class BuildViewTask extends AsyncTask<String, Void,String> {
		
		/**
		 * Stays 0 and result stays null unless doInBackground fetched results; onPostExecute reads
		 * both only in branches whose conditions match the fetch condition.
		 */
		private int actionResult;
		private com.talbevan.android.db.pojo.Result result;

		@Override
		protected void onPreExecute() {
			// endTime is set here, on the UI thread, before doInBackground reads it. The list is
			// built with no answer ticked, so a vote sent again holds only the answers ticked now.
			checkedId = new ArrayList<Long>();
			checked = new ArrayList<ImageView>();
			show.setVisibility(LinearLayout.VISIBLE);
			startProgress();
			endTime = survey.getEndTime();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				answers = getAnswers(question.getId());

				// Results are fetched only when the question is already voted, or when the survey
				// has ended and shows results to the audience.
				if ((question.getAnswerVoted() != null && !question
						.getAnswerVoted().equalsIgnoreCase(""))
						|| (endTime < new Date().getTime() && survey
								.getShowAudienceResult())) {
					result = EvletoMGR.result(context,question.getId());
					actionResult = result.getActionResult();
				}
					
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			if (question.getAnswerType().equalsIgnoreCase("score")) {
				// Score questions show results when answerVoted is non-null and is either
				// non-empty or the survey has ended; a null answerVoted always leads to the voting
				// slider.
				if (question.getAnswerVoted() != null && (!question
						.getAnswerVoted().equalsIgnoreCase("")
						|| endTime <= new Date().getTime()))
					if (survey.getShowAudienceResult()) {
						// Before the end, the count uses the partial wording; after the end, it
						// uses the final wording. Each replaces "num" with the result count.
						if (endTime > new Date().getTime()) {
							if (survey.getShowVoterCount()) {
								String t = context
										.getString(R.string.resultCountPartial);
								count.setText(t.replace("num", String.valueOf(this.result.getResultCount())));
							}
						} else if (survey.getShowVoterCount()) {
							String t = context.getString(R.string.resultCount);
							count.setText(t.replace("num",
									String.valueOf(this.result.getResultCount())));
						}

						optionsMenu.findItem(R.id.action_vote).setVisible(false);

						// Result code 4 shows the results-later text instead of the averaged score
						// list.
						if (actionResult == 4) {
							count.setText(R.string.resultAfter);
						} else {
							list
							.setAdapter(new ScoreResultAdapter(context,
									R.layout.home_old, answers,
									this.result.getAvgValue()));
							// Share items appear only for a user who has voted.
							if (question.getAnswerVoted() != null
									&& !question.getAnswerVoted().equalsIgnoreCase(""))
								this.checkBtnVisibility();
						}
					} else {
						count.setText(R.string.resultNoVisible);
						optionsMenu.findItem(R.id.action_vote).setVisible(false);
					}
				else {
					// The vote item is shown only after the start time; before it, the not-open
					// dialog explains when voting opens.
					if (checkStartDate())
						optionsMenu.findItem(R.id.action_vote).setVisible(true);
					else
						surveyNotOpenYet();

					if (answers.size() > 0) {
						scoreAdapter = new ScoreAdapter(context,R.layout.home_old, answers,
									question.getAnswerVoted());
							list.setAdapter(scoreAdapter);
					}
				}
			}
			else if (endTime < new Date().getTime() && survey.getShowAudienceResult()) {
				list.setAdapter(new AnswerResultAdapter(context, R.layout.home_old, answers,
							result));

				optionsMenu.findItem(R.id.action_vote).setVisible(false);

				if (survey.getShowVoterCount()) {
					String t = context.getString(R.string.resultCount);
					count.setText(t.replace("num",
							String.valueOf(result.getResultCount())));
				}

				if (question.getAnswerVoted() != null
						&& !question.getAnswerVoted().equalsIgnoreCase(""))
					this.checkBtnVisibility();

			} else if (question.getAnswerVoted() != null
					&& !question.getAnswerVoted().equalsIgnoreCase("")) {
				optionsMenu.findItem(R.id.action_vote).setVisible(false);

				if (actionResult == 3)
					count.setText(R.string.resultNoVisible);
				else if (actionResult == 4)
					count.setText(R.string.resultAfter);
				else if (survey.getShowPartialResult()) {
					list.setAdapter(new AnswerResultAdapter(context,
							R.layout.home_old, answers, result));

					if (survey.getShowVoterCount()) {
						String t = context.getString(R.string.resultCountPartial);
						count.setText(t.replace("num", String.valueOf(result.getResultCount())));
					}
				} else {
					if (survey.getShowAudienceResult())
						count.setText(R.string.resultAfter);
					else
						count.setText(R.string.resultNoVisible);
				}

				this.checkBtnVisibility();

			} else {
				// Unvoted and open: the plain answer list is shown with a blank count, and taps go
				// to selectOnList.
				if (answers.size() > 0) {
					list.setAdapter(new AnswerAdapter(context,R.layout.home_old, answers, Vote.this));
				}

				count.setText(" ");
				list.setOnItemClickListener(selectOnList());
			}

			stopProgress();
			
			// Marked as seen, and the question is saved on a separate thread so the store write
			// stays off the UI thread.
			question.setDiscovered(true);
			new Thread(new UpdateQuestionThread(question, context)).start();
		}

		private AdapterView.OnItemClickListener selectOnList() {
			return new AdapterView.OnItemClickListener() {
				private boolean isMultipleChoice;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if (checkStartDate()) {
						ImageView check = (ImageView) view
								.findViewById(R.id.checkAnswer);
						ImageView checkOld = null;

						TextView responseNum = (TextView) view
								.findViewById(R.id.responseNum);

						// The answer index is parsed from the row label by removing the answer
						// word, its space and the colon. For example, "Answer 3:" gives 3 and
						// index 2. A label in any other format throws NumberFormatException.
						int i = Integer.parseInt(responseNum.getText()
								.toString().replace(context.getString(R.string.answer) + " ", "").replace(":",""));
						i--;

						if (question.getAnswerType().equalsIgnoreCase("singleSelect"))
							isMultipleChoice = false;
						else
							isMultipleChoice = true;

						// Single choice clears the one existing tick first. Tapping the ticked row
						// again leaves checkOld equal to check, so it is not re-added, and the tap
						// unticks it.
						if (!isMultipleChoice && checked.size() > 0) {
							checkOld = checked.get(0);
							checkOld.setBackgroundResource(R.drawable.transparent);
							checked.remove(checkOld);
							// Removes by position, which is correct because single choice holds at
							// most one id.
							checkedId.remove(0);
						} else if (isMultipleChoice && checked.contains(check)) {
							check.setBackgroundResource(R.drawable.transparent);
							checked.remove(check);
							checkOld = check;
							// Long.valueOf makes this call remove(Object), so the answer id is
							// removed by value and not used as a list index.
							checkedId.remove(Long.valueOf(answers.get(i).getIdAnswer()));
						}

						// A tick is added when nothing was removed or a different row was. For
						// example, with A ticked in single choice, tapping B unticks A and ticks
						// B.
						if (checkOld == null || checkOld != check) {
							check.setBackgroundResource(R.drawable.voted);
							checked.add(check);

							checkedId.add(answers.get(i).getIdAnswer());
						}

						// The vote item is shown only while at least one answer is ticked.
						if (checked.size() > 0) {
							optionsMenu.findItem(R.id.action_vote).setVisible(true);
						}
						else {
							optionsMenu.findItem(R.id.action_vote).setVisible(false);
						}
					}
					else {
						surveyNotOpenYet();
					}
				}
			};
		}

		private void surveyNotOpenYet() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			// The message ends with the opening time formatted from the survey's start time.
			alertDialogBuilder.setMessage(context.getString(R.string.notStartedQuestionYet)
					+ " " + EvletoMGR.openFromThatHour(context, survey.getStartTime()));
			alertDialogBuilder.setTitle(R.string.information);
			alertDialogBuilder.setCancelable(false).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}

		private boolean checkStartDate() {
			// Strictly before now; a start time equal to the current millisecond still counts as
			// not open.
			return survey.getStartTime() < new Date().getTime();
		}

		private void checkBtnVisibility() {
			// Shows both share items and hides the vote item, used once the user's vote is on
			// record.
			optionsMenu.findItem(R.id.action_share_on_facebook).setVisible(true);
			optionsMenu.findItem(R.id.action_share_on_twitter).setVisible(true);
			optionsMenu.findItem(R.id.action_vote).setVisible(false);
		}

		public ArrayList<Answer> getAnswers(long idQuestion) {
			ArrayList<Answer> answers;

			// Runs on the background thread with its own store, which is closed before the list is
			// returned.
			SurveyStore dbSurvey = new SurveyStore(context);
			answers = dbSurvey.getAnswers(idQuestion);
			dbSurvey.close();
			return answers;
		}
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows the characters left out of 140. Typing is not limited, so 150 characters shows
			// -10.
			countLbl.setText(String.valueOf(140 - s.length()));
		}

		public void afterTextChanged(Editable s) {
		}
	};


	/**
	 * Returns the live list, not a copy; each rebuild swaps in a new list, so a reference taken
	 * before that goes stale.
	 */
	public ArrayList<Long> getCheckedId() {
		return checkedId;
	}

	@Override
	protected void menuMGR() {
		// The menu is cleared before inflating so repeated calls do not duplicate items; phones
		// set the title and tablets the subtitle.
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();

		if (!isTablet() )
			actionbar.setTitle(R.string.title_activity_show_questions);
		else
			actionbar.setSubtitle(R.string.title_activity_show_questions);

		menuInflater.inflate(R.menu.vote_menu, optionsMenu);
	}

}
