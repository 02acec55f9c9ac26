/*
 * Shows tweets for an event and lets the user reply to, retweet, favorite or open each one. Each
 * row keeps its tweet id in a hidden text view next to the author's name. The button handlers
 * climb four parent levels from the clicked button to the row, read those views back, and save the
 * id view in the shared idHide field for the dialog callbacks to parse. Confirmed actions run as
 * AsyncTasks that call TwitterUtils off the main thread and are wrapped in startProgress and
 * stopProgress on shareLyt; a toast reports success or a network problem. Taps on tweet text are
 * recorded as analytics for eventID.
 */
package com.talbevan.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Tweet;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.twitter.TwitterUtils;

import java.util.ArrayList;

import twitter4j.Twitter;

public class TwitterAdapter extends ArrayAdapter<Tweet> {

	private ArrayList<Tweet> tweets;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Replaced by each startProgress call with a freshly inflated progress layout; stopProgress
	 * removes whichever layout the field holds at that moment.
	 */
	private RelativeLayout bar;
	private LinearLayout shareLyt;
	private Twitter twitter;
	/**
	 * Compared with a tweet's author, ignoring case, to decide how ReplyClick prefills the reply
	 * text.
	 */
	private String owner;
	/**
	 * Shared across clicks: every click handler overwrites idHide, and ReplyClick overwrites
	 * countLbl and title with views from its newest dialog, so later callbacks read whichever row
	 * or dialog set them last.
	 */
	private TextView countLbl, title, idHide;
	/**
	 * Set by ReplyClick and read by ReplyStatus on its background thread, so a reply can only be
	 * sent after a reply dialog has been built.
	 */
	private EditText userInput;
	/**
	 * Id stamped on each analytics record that OnClickLink produces.
	 */
	private long eventID;
	private Context context;

	public TwitterAdapter(Context context, int textViewResourceId,
			ArrayList<Tweet> tweets, RelativeLayout bar, LinearLayout shareLyt,
			String owner, Twitter twitter, long eventID) {
		super(context, textViewResourceId, tweets);
		this.context = context;
		this.tweets = tweets;
		this.shareLyt = shareLyt;
		this.bar = bar;
		this.owner = owner;
		this.twitter = twitter;
		this.eventID = eventID;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	public Tweet getItem(int position) {
		return tweets.get(position);
	}

	/**
	 * Row ids are the positions themselves, so an id changes whenever the list contents shift.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so each row also gets its own fresh set of
		// listeners.
		View vi = inflater.inflate(R.layout.tweet_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);

		if (getItem(position).getImgUrl() != null
				&& !getItem(position).getImgUrl().equalsIgnoreCase(""))
			imageLoader.DisplayImage(getItem(position).getImgUrl(), pic);
		TextView text = (TextView) vi.findViewById(R.id.msg);
		text.setOnClickListener(new OnClickLink());
		TextView userName = (TextView) vi.findViewById(R.id.name);
		TextView user = (TextView) vi.findViewById(R.id.user);
		TextView create_at = (TextView) vi.findViewById(R.id.create_at);
		TextView countReTweet = (TextView) vi.findViewById(R.id.reTweet);
		TextView labelReTweet = (TextView) vi.findViewById(R.id.lblReTweet);

		ImageButton conversation = (ImageButton) vi
				.findViewById(R.id.conversation);
		ImageButton reply = (ImageButton) vi.findViewById(R.id.reply);
		ImageButton retweet = (ImageButton) vi.findViewById(R.id.retweet);
		ImageButton favorites = (ImageButton) vi.findViewById(R.id.favorites);

		// hidden view holding the tweet id, read back by the click handlers
		TextView idHide = (TextView) vi.findViewById(R.id.idHide);
		idHide.setText(getItem(position).getId() + "");

		// Setting value of Textview
		user.setSelected(true);
		user.setEllipsize(TextUtils.TruncateAt.MARQUEE); // the text will scroll
		user.setSingleLine(true); // set text in one line
		text.setText(getItem(position).getText());
		userName.setText(getItem(position).getFromUserName());
		user.setText(getItem(position).getFromUser());
		create_at.setText(getItem(position).getCreated_at());

		// show the retweet count only when there are retweets
		if (getItem(position).getReTweetCount() > 0) {
			countReTweet.setText(getItem(position).getReTweetCount() + "");
			// The count and the label share one parent, and that parent is the view shown here and
			// hidden in the else branch.
			labelReTweet.setText(R.string.retweet);
			((View) labelReTweet.getParent()).setVisibility(View.VISIBLE);
		} else {
			// If there are no ReTweet Hide textview
			((View) labelReTweet.getParent()).setVisibility(View.GONE);
		}

		// The listeners capture no position; each one finds its tweet from the clicked view at
		// click time.
		retweet.setOnClickListener(new RetweetClick());
		reply.setOnClickListener(new ReplyClick());
		favorites.setOnClickListener(new FavoritesClick());
		conversation.setOnClickListener(new ConversationClick());

		return vi;
	}

	static class ViewHolder {
		ImageView pic;
	}

	/**
	 * Posts the dialog's current text as a reply to the given tweet id. Exceptions are printed, and
	 * onPostExecute shows the success toast only when the call returned.
	 */
	private class ReplyStatus extends AsyncTask<Void, Void, Void> {
		private long id;
		private boolean done;

		public ReplyStatus(long id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				TwitterUtils.replyTweet(twitter, userInput.getText()
						.toString(), id);
				done = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopProgress();
			Toast.makeText(context, done ? R.string.replySendOk
					: R.string.networkProblem, Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Retweets the tweet with the given id. done becomes true only when TwitterUtils.reTweet
	 * returns without throwing, and onPostExecute uses it to pick the success or network-problem
	 * toast.
	 */
	private class ReTweetStatus extends AsyncTask<Void, Void, Void> {
		private long id;
		private boolean done;

		public ReTweetStatus(long id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		};

		@Override
		protected Void doInBackground(Void... params) {
			try {
				TwitterUtils.reTweet(twitter, id);
				done = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopProgress();
			Toast.makeText(context, done ? R.string.retweetOK
					: R.string.networkProblem, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Follows the same pattern as ReTweetStatus, but marks the tweet as a favorite and shows its
	 * own success message.
	 */
	private class AddToFavorite extends AsyncTask<Void, Void, Void> {
		private long id;
		private boolean done;

		public AddToFavorite(long id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				TwitterUtils.addToFavorites(twitter, id);
				done = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopProgress();
			Toast.makeText(context, done ? R.string.addingOk
					: R.string.networkProblem, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Keeps the reply dialog's counter showing the characters left out of 140; typing 10
	 * characters shows 130, and text longer than 140 characters shows a negative number.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			countLbl.setText(String.valueOf(140 - s.length()));
		}

		public void afterTextChanged(Editable s) {

		}
	};

	/** start ProgressBar */
	private void startProgress() {
		// Each call inflates a new centered progress layout, adds it to shareLyt and stores it in
		// bar, so that the next stopProgress removes this same instance.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bar = (RelativeLayout) layoutInflater.inflate(R.layout.progressbar_center, null);
		shareLyt.addView(bar);
	}

	/** stop ProgressBar */
	private void stopProgress() {
		// Removes the layout held in bar and makes shareLyt visible again, whether or not it was
		// visible before.
		shareLyt.removeView(bar);
		shareLyt.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the tweet's status page in a WebView shown inside a dialog. The address is built from
	 * the row's author text and its hidden tweet id.
	 */
	public class ConversationClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Four getParent calls lead from the button to the row view that holds idHide and
			// user; moving the buttons to a different nesting depth in tweet_item would break this
			// lookup.
			idHide = (TextView) ((View) v.getParent().getParent().getParent()
					.getParent()).findViewById(R.id.idHide);

			TextView user = (TextView) ((View) v.getParent().getParent()
					.getParent().getParent()).findViewById(R.id.user);

			String strURL = "http://twitter.com/" + user.getText().toString()
					+ "/status/" + idHide.getText().toString();
			WebView webview = new WebView(context);
			webview.loadUrl(strURL);
			new AlertDialog.Builder(context).setView(webview).show();

		}
	}

	/**
	 * Asks for confirmation before retweeting. Only the OK button starts ReTweetStatus, and
	 * setCancelable(false) stops the back key from dismissing the dialog.
	 */
	public class RetweetClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			idHide = (TextView) ((View) v.getParent().getParent().getParent()
					.getParent()).findViewById(R.id.idHide);
			TextView user = (TextView) ((View) v.getParent().getParent()
					.getParent().getParent()).findViewById(R.id.user);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The id is parsed from idHide when OK is pressed, so it comes
									// from whichever row clicked last set the field.
									new ReTweetStatus(Long.parseLong(idHide
											.getText().toString()))
											.execute();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			// The title reads as the retweet message, then the author, then a question mark,
			// separated by spaces.
			alertDialog.setTitle(context.getString(R.string.retweetMsg) + " "
					+ user.getText().toString() + " " + "?");

			alertDialog.show();
		}
	}

	/**
	 * Counts taps on tweet text as link visits. When the TextView reports no selection, with both
	 * ends at -1, the tap is only logged. Otherwise one Analytic carrying eventID, visited 1 and
	 * lag 0.0 is added to EvletoMGR.analyticsOfPressedUrl.
	 */
	public class OnClickLink implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;

			if (textView.getSelectionStart() == -1
					&& textView.getSelectionEnd() == -1)
				Log.i("TwitterAdapter", "Ignore click cause there isn't link");
			else {
				Log.i("TwitterAdapter", "Count click on link");
				Analytic analytic = new Analytic();
				analytic.setId(eventID);
				analytic.setVisited(1);
				analytic.setLag(0.0);
				EvletoMGR.analyticsOfPressedUrl.addAnalytic(analytic);
			}
		}
	}

	/**
	 * Builds the reply dialog and stores its counter, title and input views in the shared fields
	 * that mTextEditorWatcher and ReplyStatus read later.
	 */
	public class ReplyClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			idHide = (TextView) ((View) v.getParent().getParent().getParent()
					.getParent()).findViewById(R.id.idHide);

			TextView user = (TextView) ((View) v.getParent().getParent()
					.getParent().getParent()).findViewById(R.id.user);

			LayoutInflater li = LayoutInflater.from(context);
			View promptsView = li.inflate(R.layout.send_tweet, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			alertDialogBuilder.setView(promptsView);

			countLbl = (TextView) promptsView.findViewById(R.id.count);

			title = (TextView) promptsView.findViewById(R.id.title);
			title.setText(context.getString(R.string.replyTo) + " "
					+ user.getText().toString());
			userInput = (EditText) promptsView
					.findViewById(R.id.editTextDialogUserInput);
			// The watcher is attached before the prefill below, so setting that text already
			// updates the counter.
			userInput.addTextChangedListener(mTextEditorWatcher);

			// For author "A" and owner "B" the input starts as "A B"; when the author equals the
			// owner ignoring case, only the author is prefilled.
			if (!user.getText().toString().equalsIgnoreCase(owner)) {
				userInput.setText(user.getText().toString() + " " + owner);
			} else {
				userInput.setText(user.getText().toString());
			}

			// Places the cursor after the prefilled text so typing continues from there.
			userInput.setSelection(userInput.getText().toString().length());

			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.reply,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// ReplyStatus reads the input text when it runs, and takes the
									// tweet id parsed from idHide at this moment.
									new ReplyStatus(Long.parseLong(idHide
											.getText().toString()))
											.execute();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Confirms with a title made of two string resources placed around the author's name, then
	 * starts AddToFavorite for the tweet id held in idHide.
	 */
	public class FavoritesClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			idHide = (TextView) ((View) v.getParent().getParent().getParent()
					.getParent()).findViewById(R.id.idHide);
			TextView user = (TextView) ((View) v.getParent().getParent()
					.getParent().getParent()).findViewById(R.id.user);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new AddToFavorite(Long.parseLong(idHide
											.getText().toString()))
											.execute();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setTitle(context.getString(R.string.addToFavorite1)
					+ " " + user.getText().toString() + " "
					+ context.getString(R.string.addToFavorite2));

			alertDialog.show();
		}
	}

}
