/*
 * Shows the content for one tile and lets the user vote on its question. The tile key comes from
 * the intent extra or from saved state, and each stored setting is read under that key. onCreate
 * shows a target image, or, when no image URL is stored, a toast with the video URL. GetResult
 * then fetches the current result and draws it as two bars. Like and dislike start LetVote, which
 * runs GetResult again on success and otherwise shows a toast for the returned code. onResume
 * opens an Analytic record; onPause closes it, cancels both tasks and starts a thread to send
 * analytics.
 */
package com.talbevan.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.SendAnalyticsThread;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.view.EvletoActivity;

import java.util.Date;

public class SecondScreen extends EvletoActivity {

	private RelativeLayout blogCont,textAddCont;
	private LinearLayout ok, nok;
	private ImageButton  like, dislike, blog, text, back;
	private Long questionID;
	private long idAnswerLike, idAnswerDisLike;
	private GetResult getResult;
	protected LetVote letVote;
	private ProgressBar progressValue;
	private TextView value, textAdd;
	public com.talbevan.android.db.pojo.Result result;

	private String selectID;
	private Analytic analytic;
	private String fromTile;


	@Override
	public void onResume() {
		analytic = new Analytic();
		// fromTile is set in onCreate, which runs before onResume, so the survey id is read for
		// this tile; it is 0 when nothing is stored.
		analytic.setId(getLong("idSurvey_" + fromTile, 0));

		analytic.setVisited(1);
		analytic.setOnCreateTime(new Date().getTime());
		// This key is set true here and false in onPause, so it tracks whether the screen is
		// showing.
		storeBoolean("SecondScreenFragIsOnScreen", true);
		isOnScreen = true;
		// onPause cancels the fetch, so the result is fetched again on return.
		if (getResult.isCancelled()) {
			getResult = new GetResult();
			getResult.execute();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back when the activity is recreated, because the bundle is used
		// instead of the intent extra then.
		outState.putString("fromTile", fromTile);
	}

	@Override
	public void onPause() {
		// getResult is always non-null after onCreate. Cancelling it here makes its isCancelled
		// true, which onResume checks to start a fresh fetch.
		if (getResult != null) {
			EvletoMGR.disconnect();
			getResult.cancel(true);
		}
		if (letVote != null) {
			EvletoMGR.disconnect();
			letVote.cancel(true);
		}
		// The shared collection is created on demand if it is still null, before the record is
		// added.
		if (EvletoMGR.analyticsOfSecondScreen == null)
			EvletoMGR.inizializeAnalytics();
		analytic.setOnPauseTime(new Date().getTime());
		EvletoMGR.analyticsOfSecondScreen.addAnalytic(analytic);
		// The record is cleared once handed over, and the next onResume builds a new one.
		analytic = null;

		storeBoolean("SecondScreenFragIsOnScreen", false);

		// Sending runs on its own thread so the pause is not held up by it.
		Thread t = new Thread(new SendAnalyticsThread(context, settings));
		t.start();

		isOnScreen = false;
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContextAndSettings();

		if (savedInstanceState == null) {
			fromTile = getIntent().getStringExtra("fromTile");
		} else {
			fromTile = savedInstanceState.getString("fromTile");
		}

		String url;
		// Tablets read the TB key and other devices the SP key. Both default to an empty string,
		// which means no URL is stored.
		if (isTablet())
			url = getString("urlImgTargetTB_" + fromTile, "");
		else
			url = getString("urlImgTargetSP_" + fromTile, "");
		
		setContentView(R.layout.second_screen);
		// When no image URL is stored, the video URL is looked up instead and the image spinner is
		// hidden.
		if (!url.equalsIgnoreCase("")) {
			RelativeLayout tileLyt = (RelativeLayout) findViewById(R.id.tileLyt);
			ImageLoader imageLoader = new ImageLoader(context, false);
			imageLoader.DisplayImage(url,
					(ImageView) tileLyt.findViewById(R.id.tile_image));
		} else {
			if (isTablet())
				url = getString("urlVideoTargetTB_" + fromTile, "");
			else
				url = getString("urlVideoTargetSP_" + fromTile, "");

			((ProgressBar) findViewById(R.id.progress))
					.setVisibility(View.GONE);
			Toast.makeText(context, "DEVO FAR VEDERE IL VIDEO: " + url,
					Toast.LENGTH_LONG).show();
		}

		// PROGRESSBAR RATING

		progressValue = (ProgressBar) findViewById(R.id.progressValue);
		value = (TextView) findViewById(R.id.value);
		
		textAdd = (TextView) findViewById(R.id.textAdd);
		textAdd.setText(getString("text_" + fromTile, ""));

		ok = (LinearLayout) findViewById(R.id.ok);
		nok = (LinearLayout) findViewById(R.id.nok);

		// Missing ids default to 0.
		questionID = getLong("idQuestion_" + fromTile,0);
		idAnswerLike = getLong("idAnswerLike_" + fromTile, 0);
		idAnswerDisLike = getLong("idAnswerDislike_" + fromTile, 0);

		// The first fetch starts before the buttons are wired, so the bars begin loading at once.
		getResult = new GetResult();
		getResult.execute();

		// BUTTON

		like = (ImageButton) findViewById(R.id.like);
		blog = (ImageButton) findViewById(R.id.blog);
		dislike = (ImageButton) findViewById(R.id.dislike);
		back = (ImageButton) findViewById(R.id.back);
		text = (ImageButton) findViewById(R.id.text);
		textAddCont = (RelativeLayout) findViewById(R.id.textAddCont);
        blogCont = (RelativeLayout) findViewById(R.id.blogCont);
        
        text.setOnClickListener(clickTextButton());
        blog.setOnClickListener(clickBlogButton());
		
		back.setOnClickListener(clickOnBack());
		// Like and dislike share one listener type, which picks the answer id from the clicked
		// view's id.
		like.setOnClickListener(clickLikingSurvey());
		dislike.setOnClickListener(clickLikingSurvey());

	}
	
	
	
	private View.OnClickListener clickTextButton(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		      // When the text panel is hidden, it is shown and the blog panel is hidden; otherwise
		      // both are hidden. The blog button does the mirror of this, so either click leaves
		      // at most one panel visible.
		      if(textAddCont.getVisibility() == View.GONE) {
		         textAddCont.setVisibility(View.VISIBLE);
		         blogCont.setVisibility(View.GONE);
		      } else {
		    	  textAddCont.setVisibility(View.GONE);
		    	  blogCont.setVisibility(View.GONE);
		      }
		   }	
		};
	}
	
	private View.OnClickListener clickBlogButton(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		      if(blogCont.getVisibility() == View.GONE) {
		    	 textAddCont.setVisibility(View.GONE);
			     blogCont.setVisibility(View.VISIBLE);
		      } else {
		    	 textAddCont.setVisibility(View.GONE);
		    	 blogCont.setVisibility(View.GONE);
		      }
		   }	
		};
	}
			
	private View.OnClickListener clickOnBack() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		};
	}

	private View.OnClickListener clickLikingSurvey() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.dislike) {

					selectID = String.valueOf(idAnswerDisLike);

				} else if (v.getId() == R.id.like) {
					selectID = String.valueOf(idAnswerLike);
				}

				// An AsyncTask runs only once, so each vote creates a new task.
				letVote = new LetVote();
				letVote.execute();
			}
		};
	}

	/**
	 * onPreExecute shows the spinner and hides the bars. doInBackground stores the fetched result
	 * in the outer field, and onPostExecute sizes and shows the bars.
	 */
	private class GetResult extends AsyncTask<Void, Void, Void> {

		private int val;

		@Override
		protected void onPreExecute() {
			progressValue.setVisibility(View.VISIBLE);
			value.setVisibility(View.GONE);

			ok.setVisibility(View.GONE);
			nok.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The fetch is skipped if the task was cancelled before it began.
			if (!isCancelled())
				result = EvletoMGR.result(context, questionID);

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// The returned int becomes the width of the ok bar, and nok gets the rest of 100. For
			// example, 70 gives widths 70 and 30.
			val = EvletoMGR.calculatePercent(idAnswerLike, value, result, null);

			LinearLayout.LayoutParams params_OK = (LinearLayout.LayoutParams) ok
					.getLayoutParams();
			params_OK.width = val;
			ok.setLayoutParams(params_OK);

			LinearLayout.LayoutParams params_NOK = (LinearLayout.LayoutParams) nok
					.getLayoutParams();
			params_NOK.width = 100 - val;
			nok.setLayoutParams(params_NOK);

			progressValue.setVisibility(View.GONE);
			value.setVisibility(View.VISIBLE);

			ok.setVisibility(View.VISIBLE);
			nok.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * doInBackground posts the selected answer and keeps only its action code for onPostExecute.
	 */
	private class LetVote extends AsyncTask<String, Void, String> {
		int actionResult;

		@Override
		protected String doInBackground(String... params) {

			actionResult = EvletoMGR.letVote(selectID, null, context, settings)
					.getActionResult();

			return null;
		}

		@Override
		protected void onPostExecute(String param) {
			// Code 0 means the vote was accepted, so a new GetResult refreshes the bars.
			if (actionResult == 0) {
				getResult = new GetResult();
				getResult.execute();
			} else {
				checkErrors();
			}
		}

		/**
		 * Codes 1 to 6, 9 and 98 each map to their own message; any other code, such as 7, shows
		 * the general error string.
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
		}

	}

}
