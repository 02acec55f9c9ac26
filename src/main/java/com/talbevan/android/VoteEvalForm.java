/*
 * Runs an evaluation questionnaire one question at a time, with a countdown either for the whole
 * survey or for each question. onCreateView loads the survey and its questions from SurveyStore.
 * On a first opening, EvalFormInfo("start") tells the server before BuildViewTask shows the
 * current question; on a restart, BuildViewTask runs straight away. LetVote sends the picked
 * answers, marks the question answered locally, advances questionPosition and builds again. The
 * countdown start is kept in settings under the survey id, so a reopened form subtracts the
 * elapsed time. When questions or time run out, EvalFormInfo("end") shows a dialog whose OK swaps
 * in EventEvalForm.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.AnswerAdapter;
import com.talbevan.android.adapter.ScoreAdapter;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Answer;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.pojo.VoteResponse;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseValueOf")
public class VoteEvalForm extends EvletoFragment {

	/**
	 * Check ImageViews currently marked in the list; checkedId holds the matching answer ids in
	 * the order they were picked, and both are replaced with empty lists each time a new question
	 * is shown.
	 */
	private ArrayList<ImageView> checked = new ArrayList<ImageView>();
	private ArrayList<Long> checkedId = new ArrayList<Long>();
	/**
	 * Vote payload: answer ids joined by ";" for choice questions, or the first answer id followed
	 * by a value field for score questions and skips.
	 */
	private String selectedID = "";

	private ListView list;
	private ScoreAdapter scoreAdapter;
	private TextView questionText, questionNum;
	private ImageView questionImage;
	/**
	 * Loaded once per creation; questionPosition indexes into it and, after checkIfIsRestart,
	 * equals the number of questions already answered.
	 */
	private ArrayList<Question> questions;
	private ArrayList<Answer> answers;

	private Survey survey;
	private Question question;
	private int questionPosition = 0;

	private long channelID, eventID;

	private RelativeLayout voteView, bar;
	private LinearLayout show;

	private Timer timer = null;
	private boolean skipped = false;

	private Analytic analytic;
	/**
	 * Millis when the current countdown started, read from settings; 0 means no start was stored.
	 */
	private long lastCompiled;
	private long dateLastStart;
	/**
	 * True when the survey has a nonzero deadline, so one countdown covers the whole survey; false
	 * means each question runs its own deadline.
	 */
	private boolean isDeadLineFromSurvey = false;

	/**
	 * Kept so onPause can cancel them and onResume can tell whether a load or vote was stopped.
	 */
	private AsyncTask<String, Void, String> buildTaskView;
	private AsyncTask<String, Void, String> evalFormInfo;
	private AsyncTask<String, Void, String> letVote;

	@Override
	public void onPause() {
		// A visit is recorded only while the tab bar is hidden and tab 2 is selected: the analytic
		// begun in onResume gets its pause time and joins the shared list, which is created first
		// if missing.
		if (getActivity().findViewById(android.R.id.tabs).getVisibility() == View.GONE) {
			if (EvletoMGR.tabSurveysQuestionsAct != null) {
				if (EvletoMGR.tabSurveysQuestionsAct.tabSelection == 2) {
					if (analytic != null) {
						if (EvletoMGR.analyticsOfEvalForm == null) {
							EvletoMGR.inizializeAnalytics();
						}
						analytic.setOnPauseTime(new Date().getTime());
						EvletoMGR.analyticsOfEvalForm.addAnalytic(analytic);
					}
				}
			}
		}
		storeBoolean("isInBackGround", false);
		// Pending tasks are cancelled so their onPostExecute does not touch views after the pause.
		// onResume shows the question again when its load or vote was stopped half way.
		if (buildTaskView != null && buildTaskView.getStatus() != AsyncTask.Status.FINISHED) {
			EvletoMGR.disconnect();
			buildTaskView.cancel(true);
		}
		if (letVote != null && letVote.getStatus() != AsyncTask.Status.FINISHED) {
			EvletoMGR.disconnect();
			letVote.cancel(true);
		}
		// Unlike the two tasks above, evalFormInfo is cancelled whatever its status.
		if (evalFormInfo != null) {
			EvletoMGR.disconnect();
			evalFormInfo.cancel(true);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (getActivity().findViewById(android.R.id.tabs).getVisibility() == View.GONE) {
			if (EvletoMGR.tabSurveysQuestionsAct != null && EvletoMGR.tabSurveysQuestionsAct.tabSelection == 2) {

				// A fresh Analytic is started on every resume in tab 2, stamped with the survey id
				// and creation time; onPause completes it.
				analytic = new Analytic();
				analytic.setId(survey.getId());
				analytic.setVisited(1);
				analytic.setOnCreateTime(new Date().getTime());
			}
		}
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// && binds tighter than ||, so each null check guards only its own task. The selection is
		// cleared and the same questionPosition is built again, so a vote cut off before its reply
		// is not counted locally.
		if (buildTaskView != null && buildTaskView.isCancelled() || letVote != null && letVote.isCancelled()) {
			checkedId = new ArrayList<Long>();
			checked = new ArrayList<ImageView>();
			skipped = false;
			letVote = null;
			buildTaskView = new BuildViewTask().execute();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The countdown needs the activity, so it ends with the fragment; a form opened again
		// resumes it from the stored start.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		setContextAndSettings(inflater);
		// Ids come from the fragment arguments when present, otherwise from the hosting activity's
		// intent; a missing id defaults to 0.
		final Bundle args = getArguments();

		SurveyStore dbSurvey = new SurveyStore(getActivity());
		if (args == null) {
			channelID = getActivity().getIntent().getLongExtra("channelID", 0);
			eventID = getActivity().getIntent().getLongExtra("eventID", 0);
			survey = dbSurvey.getSurvey(getActivity().getIntent().getLongExtra("surveyID", 0));

			getQuestions(survey.getId());

		} else {
			channelID = args.getLong("channelID", 0);
			eventID = args.getLong("eventID", 0);
			survey = dbSurvey.getSurvey(args.getLong("surveyID", 0));

			getQuestions(survey.getId());

		}

		dbSurvey.close();

		final View view = inflater.inflate(R.layout.vote, container, false);
		voteView = (RelativeLayout) view.findViewById(R.id.voteView);
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		show = (LinearLayout) view.findViewById(R.id.show);
		list = (ListView) view.findViewById(R.id.listview);
		questionImage = (ImageView) view.findViewById(R.id.questionImage);
		questionText = (TextView) view.findViewById(R.id.questionText);
		questionNum = (TextView) view.findViewById(R.id.questionNum);
		questionNum.setVisibility(View.VISIBLE);

		if (survey.getImgName() != null && !survey.getImgName().equalsIgnoreCase("")) {

			// Carichiamo l'immagine
			ImageLoader imgLoader = new ImageLoader(context);
			imgLoader.DisplayImage(context.getString(R.string.appURL) + survey.getImgName(), questionImage);

		}

		// A restart goes straight to the question view; a first opening first reports the start to
		// the server, whose reply then builds the view.
		if (checkIfIsRestart()) {
			buildTaskView = new BuildViewTask().execute();
		} else {
			evalFormInfo = new EvalFormInfo("start").execute();
		}
		return view;
	}

	/**
	 * Sets the deadline mode, counts the answered questions into questionPosition and reads the
	 * stored countdown start. For example, 5 questions with 2 answered give questionPosition 2, so
	 * BuildViewTask shows the third one in list order as "3/5".
	 */
	private boolean checkIfIsRestart() {
		if (survey.getDeadline() != 0) {
			isDeadLineFromSurvey = true;
		} else if (survey.getDeadline() == 0) {
			isDeadLineFromSurvey = false;
		}

		SurveyStore dbSurvey = new SurveyStore(context);
		ArrayList<Question> questions = dbSurvey.getQuestions(survey.getId());
		dbSurvey.close();

		this.lastCompiled = 0; // non c'è nessuna domanda compilata
		questionPosition = 0;

		for (Question question : questions) {
			if (question.getAnswerVoted() != null && !question.getAnswerVoted().equalsIgnoreCase(""))// domanda
																										// compilata
			{
				lastCompiled = question.getId();
				questionPosition++;
			}

		}

		// The key is the survey id as text; storeLong in BuildViewTask writes it and removeKey
		// clears it.
		dateLastStart = getLong(survey.getId() + "", 0);

		// A survey vote date is set only after a successful "start", so a form started but with
		// nothing answered still counts as a restart.
		return lastCompiled != 0 || survey.getVoteDate() != 0;
	}

	private void getQuestions(long surveyID) {
		SurveyStore dbSurvey = new SurveyStore(getActivity());
		questions = dbSurvey.getQuestions(surveyID);
		dbSurvey.close();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("channelID", channelID);
		outState.putLong("eventID", eventID);
		if (survey != null)
			outState.putLong("surveyID", survey.getId());
	}

	@Override
	public void startProgress() {
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void stopProgress() {
		// voteView is revealed here after the first load.
		bar.setVisibility(View.GONE);
		voteView.setVisibility(View.VISIBLE);
	}

	/**
	 * Chiusura del questionario
	 * 
	 * @param msg
	 *            string resource shown in the closing dialog, 0 for the default message
	 */
	private void closeQuestionnaire(int msg) {

		show.setVisibility(View.GONE);
		optionsMenu.findItem(R.id.action_vote).setVisible(false);
		optionsMenu.findItem(R.id.action_next_one).setVisible(false);
		ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
		actionbar.setTitle(null);

		// Stopped before the end request so no later tick can change the title or close the form a
		// second time.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		// A nonzero msg makes the end dialog show that message and mark every question answered.
		evalFormInfo = new EvalFormInfo("end", msg).execute();
	}

	/**
	 * Loads the answers of a question from the database
	 * 
	 * @param idQuestion
	 */
	public ArrayList<Answer> getAnswers(long idQuestion) {
		SurveyStore dbSurvey = new SurveyStore(context);
		ArrayList<Answer> answers = dbSurvey.getAnswers(idQuestion);
		dbSurvey.close();
		return answers;
	}

	/**
	 * Loads the answers of questions[questionPosition] off the UI thread, then on the UI thread
	 * sets the countdown, the question text and the answer list. A null answers list means no
	 * question is left and ends the questionnaire.
	 */
	private class BuildViewTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			if (optionsMenu != null) {

				optionsMenu.findItem(R.id.action_vote).setVisible(false);
				optionsMenu.findItem(R.id.action_next_one).setVisible(false);

			}

			show.setVisibility(View.VISIBLE);
			startProgress();
		}

		@Override
		protected String doInBackground(String... params) {

			if (!isCancelled()) {

				// When questionPosition has reached the list size, answers is set to null, which
				// onPostExecute reads as the end.
				if (questions.size() > questionPosition) {

					question = questions.get(questionPosition);

					answers = getAnswers(question.getId());

				} else {
					answers = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (answers != null) {

				// diff is the seconds left from the stored start. For example, a 300 s deadline
				// started 120 s ago gives diff 180; one started 400 s ago gives -100.
				long diff = 0;
				if (isDeadLineFromSurvey && dateLastStart != 0) {

					long fromStartToNowInSec = (new Date().getTime() - dateLastStart) / 1000;

					diff = survey.getDeadline() - fromStartToNowInSec;

				} else if (!isDeadLineFromSurvey && dateLastStart != 0) {
					long fromStartToNowInSec = (new Date().getTime() - dateLastStart) / 1000;

					diff = question.getDeadline() - fromStartToNowInSec;

				}

				// With no stored start, the current time is stored and the full deadline runs; a
				// survey-wide countdown is only started while no timer exists. A diff of exactly 0
				// matches no branch and starts no countdown.
				if (isDeadLineFromSurvey && timer == null && dateLastStart == 0) {
					storeLong(survey.getId() + "", new Date().getTime());
					timer(survey.getDeadline());
				} else if (!isDeadLineFromSurvey && dateLastStart == 0) {
					storeLong(survey.getId() + "", new Date().getTime());
					timer(question.getDeadline());

				} else if (isDeadLineFromSurvey && timer == null && diff > 0) {

					timer(diff);
					// Cleared so the stored start is used for one question only; the next build
					// takes the no-stored-start branch and stores a fresh start.
					dateLastStart = 0;

				} else if (isDeadLineFromSurvey && timer == null && diff < 0) {

					closeQuestionnaire(R.string.timeFinish);

				} else if (!isDeadLineFromSurvey && diff > 0) {

					timer(diff);
					dateLastStart = 0;

				} else if (!isDeadLineFromSurvey && diff < 0) {

					// Aggiornare la domanda messa senza risposta e passare
					// alla domanda successiva

					SurveyStore dbSurvey = new SurveyStore(context);
					// The lapsed question is marked answered only locally, with no vote sent; the
					// next question's answers are then loaded on the UI thread and its own
					// countdown starts fresh.
					question.setAnswerVoted("SI");
					question.setVoteDate(new Date().getTime());
					dbSurvey.updateQuestion(question);
					dbSurvey.close();

					if (questions.size() > (questionPosition + 1)) {

						questionPosition++;

						question = questions.get(questionPosition);

						answers = getAnswers(question.getId());

						storeLong(survey.getId() + "", new Date().getTime());
						timer(question.getDeadline());

					} else {
						closeQuestionnaire(R.string.timeFinish);
					}

					dateLastStart = 0;

				}

				// For example, questionPosition 2 of 5 questions shows "3/5".
				questionNum.setText((questionPosition + 1) + "/" + questions.size());

				questionText.setText(question.getQuestion());

				// Score questions show the vote item at once; for other types it appears only once
				// the click listener records a pick.
				if (question.getAnswerType().equalsIgnoreCase("score")) {

					scoreAdapter = new ScoreAdapter(context, R.layout.home_old, answers, question.getAnswerVoted());

					optionsMenu.findItem(R.id.action_vote).setVisible(true);

					list.setAdapter(scoreAdapter);

				} else {

					list.setAdapter(new AnswerAdapter(context, R.layout.home_old, answers, VoteEvalForm.this));

					list.setOnItemClickListener(selectOnList());

				}

				if (optionsMenu != null) {

					optionsMenu.findItem(R.id.action_next_one).setVisible(true);

				}

			} else {
				// No question left: the form is hidden and "end" is sent with no message, which
				// leads to the thank-you dialog.
				show.setVisibility(View.GONE);
				optionsMenu.findItem(R.id.action_vote).setVisible(false);
				optionsMenu.findItem(R.id.action_next_one).setVisible(false);
				ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
				actionbar.setTitle(null);
				// Aggiornare il db e notificare all'utente tramite dialog

				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}

				evalFormInfo = new EvalFormInfo("end").execute();
			}

			stopProgress();
		}

		private AdapterView.OnItemClickListener selectOnList() {
			return new AdapterView.OnItemClickListener() {

				private boolean isMultipleChoice;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					ImageView check = (ImageView) view.findViewById(R.id.checkAnswer);
					TextView responseNum = (TextView) view.findViewById(R.id.responseNum);
					// The answer index comes from the row label with the localized answer word,
					// its space and the colon stripped; a label ending in "3:" gives 3 - 1 = 2.
					int answerNum = Integer.parseInt(responseNum.getText().toString()
							.replace(context.getString(R.string.answer) + " ", "").replace(":", "")) - 1;

					// singleSelect keeps at most one check, clearing the previous one before
					// adding; other types toggle the tapped row.
					if (question.getAnswerType().equalsIgnoreCase("singleSelect")) {
						isMultipleChoice = false;
					} else {
						isMultipleChoice = true;
					}

					ImageView checkOld = null;
					if (!isMultipleChoice && checked.size() > 0) {

						checkOld = checked.get(0);
						checkOld.setBackgroundResource(R.drawable.transparent);
						checked.remove(checkOld);

						checkedId.remove(0);

					} else if (isMultipleChoice && checked.contains(check)) {
						checkOld = check;
						checkOld.setBackgroundResource(R.drawable.transparent);
						checked.remove(checkOld);

						checkedId.remove(Long.valueOf(answers.get(answerNum).getIdAnswer()));

					}

					// Tapping the row that is already checked leaves checkOld == check, so it ends
					// unchecked; any other row is checked and its answer id recorded.
					if (checkOld == null || checkOld != check) {

						check.setBackgroundResource(R.drawable.voted);
						checked.add(check);

						checkedId.add(answers.get(answerNum).getIdAnswer());
					}

					// The vote item stays visible only while at least one answer is checked.
					if (checked.size() > 0) {

						optionsMenu.findItem(R.id.action_vote).setVisible(true);
					} else {
						optionsMenu.findItem(R.id.action_vote).setVisible(false);
					}

				}
			};
		}
	}

	/**
	 * Sends the vote for the current question. The button id chooses the payload: a skip sends the
	 * first answer id with value -9999, a score question sends it with the slider progress, and a
	 * choice question keeps the ids joined in startVote.
	 */
	private class LetVote extends AsyncTask<String, Void, String> {

		private VoteResponse voteResponse;
		private int btnID;

		public LetVote(int btnID) {
			this.btnID = btnID;
		}

		@Override
		protected void onPreExecute() {

			optionsMenu.findItem(R.id.action_vote).setVisible(false);
			optionsMenu.findItem(R.id.action_next_one).setVisible(false);

			startProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				if (btnID == R.id.action_next_one) {
					selectedID = answers.get(0).getIdAnswer() + ",\"value\":-9999";
				} else if (question.getAnswerType().equalsIgnoreCase("score")) {
					selectedID = answers.get(0).getIdAnswer() + ",\"value\":" + scoreAdapter.getProgress();
				}
				voteResponse = EvletoMGR.letVote(selectedID, question.getId(), context, settings);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Results 0, 7 and 8 all count as accepted: the question is marked answered locally,
			// the position advances, the selection is cleared and the next question is built.
			if (voteResponse.getActionResult() == 0 || voteResponse.getActionResult() == 7
					|| voteResponse.getActionResult() == 8) {

				SurveyStore dbSurvey = new SurveyStore(context);
				question.setAnswerVoted("SI");
				question.setVoteDate(new Date().getTime());
				dbSurvey.updateQuestion(question);
				dbSurvey.close();

				questionPosition++;

				checkedId = new ArrayList<Long>();
				checked = new ArrayList<ImageView>();
				selectedID = "";

				skipped = false;

				buildTaskView = new BuildViewTask().execute();

			} else {
				// The question is shown again, with its answers free and its countdown restarted.
				EvletoMGR.toastInCenter(context, R.string.voteResult98);
				checkedId = new ArrayList<Long>();
				checked = new ArrayList<ImageView>();
				skipped = false;
				buildTaskView = new BuildViewTask().execute();
			}

			stopProgress();
		}
	}

	/**
	 * Reports the "start" or "end" of the form to the server for this survey; msg stays 0 unless
	 * the caller passes a closing message.
	 */
	private class EvalFormInfo extends AsyncTask<String, Void, String> {

		private VoteResponse voteResponse;
		private String type;
		private int msg = 0;

		public EvalFormInfo(String type) {
			this.type = type;
		}

		public EvalFormInfo(String type, int msg) {
			this.type = type;
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {

			startProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				voteResponse = EvletoMGR.evalFormInfo(context, survey.getId(), type);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (type.equalsIgnoreCase("start")) {

				// Result 0 stores the survey vote date, which makes later openings count as
				// restarts; 1, 8 and 9 close with their matching message; any other result leaves
				// the form with a network toast.
				if (voteResponse.getActionResult() == 0) {

					SurveyStore dbSurvey = new SurveyStore(context);
					survey.setVoteDate(new Date().getTime());
					dbSurvey.updateSurvey(survey);
					dbSurvey.close();

					buildTaskView = new BuildViewTask().execute();

				} else if (voteResponse.getActionResult() == 1) {

					closeQuestionnaire(R.string.voteResult1Eval);

				} else if (voteResponse.getActionResult() == 8) {

					closeQuestionnaire(R.string.voteResult7and8Eval);

				} else if (voteResponse.getActionResult() == 9) {

					closeQuestionnaire(R.string.voteResult9Eval);

				} else {
					finish();
					EvletoMGR.toastInCenter(context, R.string.networkProblem);
				}

				stopProgress();

			} else if (type.equalsIgnoreCase("end")) {

				optionsMenu.findItem(R.id.action_vote).setVisible(false);
				optionsMenu.findItem(R.id.action_next_one).setVisible(false);

				// msg 0 is a normal completion: the dialog shows the survey's done message or the
				// default thanks, with the server notice on a new line when there is one.
				if (msg == 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

					alertDialogBuilder.setTitle(R.string.information);

					if (survey.getDoneMessage() != null && !survey.getDoneMessage().equalsIgnoreCase("")) {
						alertDialogBuilder.setMessage(voteResponse.getNotice() == null ? survey.getDoneMessage()
								: survey.getDoneMessage() + "\n" + voteResponse.getNotice());
					} else {
						alertDialogBuilder
								.setMessage(voteResponse.getNotice() == null ? context
										.getString(R.string.questionnaireThanks4Compiled) : context
										.getString(R.string.questionnaireThanks4Compiled)
										+ "\n"
										+ voteResponse.getNotice());
					}

					// The dialog cannot be cancelled, so OK and onClickInFinishDialog are the only
					// way out.
					alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									onClickInFinishDialog();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				} else if (msg != 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

					alertDialogBuilder.setTitle(R.string.attention);

					alertDialogBuilder.setMessage(msg);

					alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									onClickInFinishDialog();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();

					// Marking every question answered means a reopened form counts them all,
					// builds with no question left and goes straight to the end.
					SurveyStore dbSurvey = new SurveyStore(context);

					for (Question question : dbSurvey.getQuestions(survey.getId())) {
						question.setAnswerVoted("SI");
						question.setVoteDate(new Date().getTime());
						dbSurvey.updateQuestion(question);
					}

					dbSurvey.close();
				}

			}
		}
	}

	/**
	 * Asks before skipping: OK sends the skip through startVote, and Cancel only closes the
	 * dialog.
	 */
	private void alertNextOne(final int btnID) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setMessage(R.string.nextOneMsg);

		alertDialogBuilder.setTitle(R.string.attention);

		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startVote(btnID);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Returns the live list itself, so changes made here are seen by any holder.
	 */
	public ArrayList<Long> getCheckedId() {
		return checkedId;
	}

	/**
	 * Joins the checked ids with a trailing ";" each; ids 12 and 15 give "12;15;".
	 */
	private void startVote(int btnID) {

		// While skipped is true, menu taps are ignored and countdown ticks do nothing. This lasts
		// until LetVote finishes, or onResume shows the question again after a pause stopped it.
		skipped = true;

		selectedID = "";
		for (long id : checkedId) {
			selectedID += id + ";";
		}

		list.setOnItemClickListener(disabledSelectOnList());

		if (scoreAdapter != null) {
			scoreAdapter.setEnabled(false);
		}

		// A per-question countdown is stopped and its stored start removed, so the next question
		// starts afresh; a survey-wide countdown keeps running during the vote.
		if (!isDeadLineFromSurvey && timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			EvletoMGR.removeKey(survey.getId() + "", settings);
		}

		letVote = new LetVote(btnID).execute();
	}

	// No listener: taps on the answers are ignored while the vote is sent
	private AdapterView.OnItemClickListener disabledSelectOnList() {
		return null;
	}

	/**
	 * Removes the stored start so the survey's countdown begins anew if it is opened again, then
	 * stops the timer and leaves the form.
	 */
	private void onClickInFinishDialog() {
		EvletoMGR.removeKey(survey.getId() + "", settings);
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		finish();
		stopProgress();
	}

	/**
	 * Pops the back stack and puts a new EventEvalForm with the same event and channel ids into
	 * the questionnaire container.
	 */
	private void finish() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
		Bundle args = new Bundle();
		args.putLong("eventID", eventID);
		args.putLong("channelID", channelID);
		Fragment fragment = new EventEvalForm();
		FragmentTransaction transaction = fm.beginTransaction();
		fragment.setArguments(args);
		transaction.replace(R.id.questionnaire, fragment);
		transaction.commit();
	}

	/**
	 * Starts a countdown of deadLine seconds: the Timer thread fires after 100 ms and then every
	 * 1000 ms, and each tick runs on the UI thread. For deadLine 3, the titles read 00:03, 00:02,
	 * 00:01, and the 00:00 tick ends the time.
	 */
	private void timer(final long deadLine) {

		timer = new Timer();

		TimerTask task = new TimerTask() {

			long secondsLeft = deadLine;

			@Override
			public void run() {

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!skipped) {

							if (secondsLeft > 0) {

								((EvletoActivity) getActivity()).getSupportActionBar().setTitle(getCountDown());

								// secondsLeft counts down one per tick.
								--secondsLeft;

							} else {

								((EvletoActivity) getActivity()).getSupportActionBar().setTitle(getCountDown());

								// On expiry the stored start is removed; a per-question deadline
								// marks the question answered, advances and builds the next one,
								// while a survey-wide deadline closes the form.
								EvletoMGR.removeKey(survey.getId() + "", settings);

								if (!isDeadLineFromSurvey) {
									SurveyStore dbSurvey = new SurveyStore(context);
									question.setAnswerVoted("SI");
									question.setVoteDate(new Date().getTime());
									dbSurvey.updateQuestion(question);
									dbSurvey.close();

									questionPosition++;

									checkedId = new ArrayList<Long>();
									checked = new ArrayList<ImageView>();
									selectedID = "";

									timer.cancel();
									timer.purge();
									timer = null;

									buildTaskView = new BuildViewTask().execute();

								} else {

									closeQuestionnaire(R.string.timeFinish);

								}

							}

						}
					}

					// The three parts of getDeadLineString are shown as two-digit fields joined by
					// colons, with the first part shown only when above zero: {0,5,7} gives
					// "05:07" and {1,2,3} gives "01:02:03".
					private String getCountDown() {
						String deadLineStr = "";
						int[] deadLineParts = EvletoMGR.getDeadLineString(secondsLeft);

						if (deadLineParts[0] > 0) {

							deadLineStr += deadLineParts[0] < 10 ? "0" : "";
							deadLineStr += deadLineParts[0] + ":";
						}
						deadLineStr += deadLineParts[1] < 10 ? "0" + deadLineParts[1] : deadLineParts[1];
						deadLineStr += deadLineParts[2] < 10 ? ":0" + deadLineParts[2] : ":" + deadLineParts[2];

						return deadLineStr;
					}

				});

			}
		};

		timer.schedule(task, 100, 1000);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Taps are ignored while a vote is in flight; vote sends at once, while next asks for
		// confirmation first.
		if (!skipped) {
			if (item.getItemId() == R.id.action_vote) {

				startVote(R.id.action_vote);

			} else if (item.getItemId() == R.id.action_next_one) {

				alertNextOne(R.id.action_next_one);

			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void menuMGR() {

		optionsMenu.clear();

		ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
		actionbar.setTitle(R.string.title_activity_show_questions);
		actionbar.setSubtitle(null);

		((EvletoActivity) getActivity()).setHasHomeVisible(false);
		actionbar.setHomeButtonEnabled(false);

		menuInflater.inflate(R.menu.vote_eval_menu, optionsMenu);

	}
}
