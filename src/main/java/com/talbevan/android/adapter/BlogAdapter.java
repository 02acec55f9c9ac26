/*
 * Renders blog messages as list rows with author, text, rating, vote count and time, plus links to
 * vote, answer and expand a message's replies. getView builds a fresh row from the layout chosen
 * by isInSecondScreen and writes the message id into the row as text. The click listeners parse
 * that id back to find the message. Expanding runs ShowReplies, which fetches the replies off the
 * UI thread and caches them in repliesMap, so later getView calls redraw expanded rows from the
 * cache; collapsing removes the entry. Voting opens a rating dialog whose value VoteMessage sends,
 * then records the vote and asks the Blog to refresh.
 */
package com.talbevan.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.Blog;
import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Message;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlogAdapter extends ArrayAdapter<Message> {
	private Context context;
	/**
	 * Replies fetched for each message id. A key being present marks that message as expanded, so
	 * getView redraws its replies without fetching them again.
	 */
	private HashMap<Long, ArrayList<Message>> repliesMap = new HashMap<Long, ArrayList<Message>>();
	private Blog blog;
	private ArrayList<Message> messages;
	private LayoutInflater inflater;
	private long eventID;
	private boolean isInSecondScreen;
	private ImageLoader imageLoader;

	/**
	 * eventID is the event whose replies, votes and link clicks this adapter reports.
	 * isInSecondScreen picks the alternate row layout for every row of this adapter.
	 */
	public BlogAdapter(Context context, int textViewResourceId, ArrayList<Message> objects, long eventID, boolean isInSecondScreen, Blog blog) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.blog = blog;
		// The same list handed to the superclass, so getItem and findMessage see the caller's
		// later additions or removals.
		this.messages = objects;
		this.eventID = eventID;
		this.isInSecondScreen = isInSecondScreen;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null;
		// A new row is inflated on every call and convertView is not used, so every visibility and
		// margin set below starts from the layout defaults.
		if (isInSecondScreen) {
			vi = inflater.inflate(R.layout.blog_item_ss, null);
		} else {
			vi = inflater.inflate(R.layout.blog_item, null);
		}

		Message messageObj = getItem(position);

		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		TextView text = (TextView) vi.findViewById(R.id.text);
		text.setOnClickListener(new OnClickLink());
		TextView nickName = (TextView) vi.findViewById(R.id.nickName);
		TextView time = (TextView) vi.findViewById(R.id.time);
		RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.ratingBar);
		TextView voteN = (TextView) vi.findViewById(R.id.voteN);
		TextView answerTo = (TextView) vi.findViewById(R.id.answerTo);
		TextView voteTo = (TextView) vi.findViewById(R.id.voteTo);

		TextView openReplies = (TextView) vi.findViewById(R.id.openReplies);
		RelativeLayout openRepliesCont = ((RelativeLayout) vi.findViewById(R.id.openRepliesCont));
		View repliesContainer = vi.findViewById(R.id.repliesContainer);

		// Three cases. Answers exist but none are cached: only the open link shows. Answers exist
		// and are cached: they are drawn at once. No answers: the link container is hidden.
		if (messageObj.getHasAnswers() && !repliesMap.containsKey(messageObj.getIdMessage())) {
			// Show only reply
			openRepliesCont.setVisibility(View.VISIBLE);
			openReplies.setText(R.string.openReplies);
			repliesContainer.setVisibility(View.GONE);
		} else if (messageObj.getHasAnswers() && repliesMap.containsKey(messageObj.getIdMessage())) {
			// Show reply and answers
			openReplies.setText(R.string.hide);
			openRepliesCont.setVisibility(View.VISIBLE);
			repliesContainer.setVisibility(View.VISIBLE);
			// Cached replies need no loading, so the progress bar and loading text are hidden
			// right away.
			LinearLayout replies = (LinearLayout) vi.findViewById(R.id.replies);
			ProgressBar progressValue = (ProgressBar) vi.findViewById(R.id.progressValue);
			TextView loading = (TextView) vi.findViewById(R.id.loading);
			progressValue.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			replies.setVisibility(View.VISIBLE);
			// Add replies
			RepliesAdapter repliesAdapter = new RepliesAdapter(context, R.layout.channels,
					repliesMap.get(messageObj.getIdMessage()), eventID, isInSecondScreen);
			// Clearing first keeps the replies from being appended twice to the same container.
			replies.removeAllViews();
			for (int i = 0; repliesMap.get(messageObj.getIdMessage()).size() > i; i++) {
				replies.addView(repliesAdapter.getView(i, loading, replies));
			}

		} else if (!messageObj.getHasAnswers()) {
			// No replies
			openRepliesCont.setVisibility(View.GONE);
		}

		openReplies.setOnClickListener(new OnClickOpenReplies());

		// The vote link is hidden when a "voted" flag plus this message id is stored, or when the
		// stored nickname matches the author ignoring case; otherwise it shows.
		voteTo.setVisibility(blog.getBoolean("voted" + messageObj.getIdMessage(), false) ? View.GONE : (blog.getString(
				"nickNameStr", "").equalsIgnoreCase(messageObj.getNikname()) ? View.GONE : View.VISIBLE));
		voteTo.setOnClickListener(new OnClickOnVote());
		answerTo.setOnClickListener(new OnClickOnAnswer());

		// Answering needs a nickname, so with an empty stored nickname the answer link is hidden.
		answerTo.setVisibility(blog.getString("nickNameStr", "").equalsIgnoreCase("") ? View.GONE : View.VISIBLE);

		// With the answer link gone, the vote link's margins are zeroed so it is not offset by a
		// gap meant to sit beside it.
		if (answerTo.getVisibility() == View.GONE) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) voteTo.getLayoutParams();
			mlp.setMargins(0, 0, 0, 0);
		}

		TextView idMessage = (TextView) vi.findViewById(R.id.id);

		if (messageObj.getImageProfile() != null && !messageObj.getImageProfile().equalsIgnoreCase("")) {
			imageLoader.DisplayImage(messageObj.getImageProfile(), pic);
		}
		text.setText(messageObj.getText());
		// The listeners below read this text back with Long.parseLong, so this view must hold only
		// the decimal id.
		idMessage.setText(messageObj.getIdMessage() + "");
		voteN
				.setText(context.getResources().getString(R.string.votes).replace("$$", messageObj.getCntVote() + ""));
		nickName.setText(messageObj.getNikname());
		ratingBar.setRating(messageObj.getAvgVote());
		// The message time is taken as epoch milliseconds and formatted for the blog.
		time.setText(EvletoMGR.dateForBlog(new Date(messageObj.getTime())));
		return vi;
	}

	public class OnClickLink implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			// Both selection ends at -1 means nothing is selected, and the click is only logged.
			// Otherwise an analytic for this event, with visited set to 1 and lag 0.0, is added to
			// the pressed-URL analytics.
			if (textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
				Log.i("MessageAdapter", "Ignore click cause there isn't link");
			} else {
				Log.i("MessageAdapter", "Count click on link");
				Analytic analytic = new Analytic();
				analytic.setId(eventID);
				analytic.setVisited(1);
				analytic.setLag(0.0);
				EvletoMGR.analyticsOfPressedUrl.addAnalytic(analytic);
			}
		}
	}

	public class OnClickOpenReplies implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView openReplies = (TextView) v;
			// Goes two parents up from the link to reach the row's LinearLayout. This depends on
			// the row layout nesting the link exactly that deep.
			LinearLayout item = (LinearLayout) openReplies.getParent().getParent();
			TextView idMessageTW = (TextView) item.findViewById(R.id.id);
			long idMessage = Long.parseLong(idMessageTW.getText().toString());
			Message messageObj = findMessage(idMessage);
			View repliesContainer = item.findViewById(R.id.repliesContainer);
			// Visibility and label are both toggled, and the new label decides what follows. If it
			// now reads hide, the replies were just opened and are fetched. Otherwise the cache
			// entry is dropped so getView draws the row collapsed.
			repliesContainer.setVisibility(repliesContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			openReplies.setText(openReplies.getText().toString().equals(BlogAdapter.this.context.getString(R.string.hide)) ? BlogAdapter.this.context
					.getString(R.string.openReplies) : BlogAdapter.this.context.getString(R.string.hide));
			if (openReplies.getText().toString().equals(BlogAdapter.this.context.getString(R.string.hide))) {
				new ShowReplies(item, messageObj).execute();
			} else {
				repliesMap.remove(messageObj.getIdMessage());
			}
		}
	}

	/**
	 * Linear search over the adapter's list. Returns the first match, or null when no message has
	 * that id.
	 */
	private Message findMessage(long messageId) {
		for (Message message : messages) {
			if (message.getIdMessage() == messageId) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Fetches one message's replies. The row's views are captured in the constructor so the UI
	 * callbacks can update that row when the fetch ends.
	 */
	private class ShowReplies extends AsyncTask<String, Void, String> {
		private Message message;
		private ArrayList<Message> repliesObj = new ArrayList<Message>();
		private LinearLayout replies;
		private ProgressBar progressValue;
		private TextView loading;

		public ShowReplies(LinearLayout item, Message m) {
			message = m;
			replies = (LinearLayout) item.findViewById(R.id.replies);
			progressValue = (ProgressBar) item.findViewById(R.id.progressValue);
			loading = (TextView) item.findViewById(R.id.loading);
		}

		@Override
		protected void onPreExecute() {
			// The replies are hidden while loading, so the progress bar and loading text stand in
			// their place.
			replies.setVisibility(View.GONE);
			progressValue.setVisibility(View.VISIBLE);
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				// Runs off the UI thread. If the task was cancelled before this point, repliesObj
				// stays the empty list created with the field.
				repliesObj = EvletoMGR.getReplies(context, eventID, message.getIdMessage(), progressValue);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			// Cached on the UI thread before drawing, so a later getView for this row shows the
			// replies without another fetch.
			repliesMap.put(message.getIdMessage(), repliesObj);
			RepliesAdapter repliesAdapter = new RepliesAdapter(context, R.layout.channels, repliesObj, eventID,
					isInSecondScreen);
			replies.removeAllViews();
			for (int i = 0; repliesObj.size() > i; i++) {
				replies.addView(repliesAdapter.getView(i, loading, replies));
			}
			replies.setVisibility(View.VISIBLE);
			progressValue.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
		}
	}

	public class OnClickOnVote implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The id view is looked up in the link's direct parent, so the vote link and the id
			// view must share that parent.
			TextView idMessage = (TextView) ((View) v.getParent()).findViewById(R.id.id);

			showAlertVoting(Long.parseLong(idMessage.getText().toString()));
		}
	}

	public class OnClickOnAnswer implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Same lookup as for voting. The parsed id goes to the Blog's send dialog as the
			// message being answered.
			TextView idMessage = (TextView) ((View) v.getParent()).findViewById(R.id.id);

			blog.sendDialog(Long.parseLong(idMessage.getText().toString()));
		}
	}

	/**
	 * Shows alert with fragment prepared for vote
	 * 
	 * @param idMessage id message for vote
	 */
	private void showAlertVoting(final long idMessage) {

		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.rating_bar, null);
		final RatingBar ratingBarVote = (RatingBar) promptsView.findViewById(R.id.ratingBarVote);

		// set dialog message
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);
		// Setting Dialog Title
		alertDialogBuilder.setTitle(R.string.vote);
		// Not cancelable, so the dialog closes only through its two buttons.
		alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.btn_msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The star rating is truncated to an int, so 3.5 stars sends 3.
				new VoteMessage(idMessage, (int) ratingBarVote.getRating()).execute();
			}
		}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**************************************************************************/
	/******************************* AsyncTasks *******************************/
	/**************************************************************************/

	private class VoteMessage extends AsyncTask<String, Void, String> {
		private long idMessage;
		private int value;
		private int actionResult;

		public VoteMessage(long idMessage, int value) {
			this.idMessage = idMessage;
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			// The Blog's progress indicator is shown until onPostExecute stops it.
			blog.startProgress(true);
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				actionResult = EvletoMGR.voteMessage(context, idMessage, value);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			blog.stopProgress();
			// Results 0 and 4 both count as a recorded vote and differ only in the toast text. The
			// "voted" plus id flag is then stored and the Blog refreshed. Any other result shows
			// the voteResult98 message and stores nothing.
			if (actionResult == 0 || actionResult == 4) {
				EvletoMGR.toastInCenter(context, actionResult == 0 ? context.getString(R.string.voteOK) : context
						.getString(R.string.voteBlog4));
				blog.storeBoolean("voted" + idMessage, true);
				blog.refreshAfterVoteOrNewUserName();
			} else {
				EvletoMGR.toastInCenter(context, context.getString(R.string.voteResult98));
			}
		}
	}
}
