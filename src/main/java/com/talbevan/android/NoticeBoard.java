/*
 * Shows an event's notices as swipeable pages, each rendered in a WebView, and lets the user share
 * the current page on Twitter or Facebook. onCreateView reads the event id, loads the event and
 * its parent channel from ChannelStore, then starts GetMsgTask, which fetches the notices in the
 * background and on completion builds the page-indicator dots and hands the list to
 * NoticesAdapter. Each NoticeFragment page reads its notice and registers its WebView through
 * static fields shared with the board, so only one board's data is held at a time. The lifecycle
 * methods cancel and restart the background tasks, pause and resume the WebViews, and record visit
 * analytics.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Notice;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.pdfview.OpenFileActivity;
import com.talbevan.android.utility.twitter.TwitterUtils;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import twitter4j.Twitter;

@SuppressLint({ "UseValueOf", "NewApi", "SetJavaScriptEnabled" })
public class NoticeBoard extends EvletoFragment {
	// Facebook user reported by the login button's callback; popUpSendOnFace offers a post only
	// when this is non-null.
	private GraphUser userApp;
	// Notice-loading task; onPause checks whether it was still running to decide if onResume must
	// start a new one.
	private AsyncTask<String, Void, String> getMsg;
	protected AsyncTask<Void, Void, Void> sendTweetStatus;
	private AsyncTask<Void, Void, Void> checkTwitter;
	// Built only after a non-empty notice list arrives, so it stays null when there are no notices
	// or loading fails.
	private NoticesAdapter noticesAdapter;
	private EditText userInput;
	// Static so the static NoticeFragment pages and their WebViewClient can show and hide the same
	// progress bar as the board.
	private static RelativeLayout bar;
	// Shared with NoticeFragment, which picks its notice from this list by page index; GetMsgTask
	// replaces it, and it may become null on a failed load.
	private static ArrayList<Notice> notices = new ArrayList<Notice>();
	// One WebView per page index, filled by NoticeFragment; backPressed and shareGetText read the
	// slot at screenIndex.
	private static ArrayList<WebView> webviews = new ArrayList<WebView>();
	private TextView countLbl;
	private ViewPager mViewPager;
	// Index of the selected page, set by OnPageChange and used to pick the WebView and notice for
	// sharing and back navigation.
	private static int screenIndex = 0;
	private LinearLayout mDotsLayout;
	private static int mDotsCount;
	private static ImageView[] mDotsImages;
	private static Channel channel;
	private Channel event;
	private long eventID;

	public Twitter twitter;

	// Visit record created by notifyOnResume and completed with a pause time in notifyOnPause.
	private Analytic analytic;
	// Kept static so the page WebViewClient can hide both share items while a page loads; set in
	// menuMGR.
	private static MenuItem twitterMenu;
	private static MenuItem facebookMenu;
	// True when onPause cancelled a notice load that had not finished.
	private boolean reload;

	@Override
	public void onPause() {
		// Analytics are recorded only while the hosting tab activity shows tab 0.
		if (EvletoMGR.tabSurveysQuestionsAct != null
				&& EvletoMGR.tabSurveysQuestionsAct.tabSelection == 0)
			notifyOnPause();
		storeBoolean("isInBackGround", false);
		if (checkTwitter != null)
			checkTwitter.cancel(true);
		if (sendTweetStatus != null)
			sendTweetStatus.cancel(true);
		// Notices still loading here are loaded again by onResume.
		reload = getMsg != null && getMsg.getStatus() != AsyncTask.Status.FINISHED;
		if (getMsg != null) {
			// cancel(true) may interrupt the background fetch; the manager's connection is closed
			// so it is not left half-used.
			getMsg.cancel(true);
			EvletoMGR.disconnect();
		}
		// Each page's WebView is paused with the fragment so its scripts and media stop in the
		// background.
		for (WebView webview : webviews) {
			webview.onPause();
		}
		super.onPause();
	}
	@Override
	public void notifyOnPause() {
		// The analytics collection is created lazily on first pause.
		if (EvletoMGR.analyticsOfHome == null)
			EvletoMGR.inizializeAnalytics();
		// analytic is null when notifyOnResume has not run, for example when the board was resumed
		// outside tab 0.
		if (analytic != null) {
			analytic.setOnPauseTime(new Date().getTime());
			EvletoMGR.analyticsOfHome.addAnalytic(analytic);
		}
	}
	@Override
	public void onResume() {
		if (EvletoMGR.tabSurveysQuestionsAct != null
				&& EvletoMGR.tabSurveysQuestionsAct.tabSelection == 0)
			notifyOnResume();
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		// Mirrors onPause: the WebViews paused there are resumed before a possible reload.
		for (WebView webview : webviews) {
			webview.onResume();
		}
		if (reload)
			getMsg = new GetMsgTask().execute();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The pages' views, kept for the whole board, go with it.
		webviews.clear();
		super.onDestroy();
	}
	@Override
	public void notifyOnResume() {
		analytic = new Analytic();
		analytic.setId(eventID);
		analytic.setVisited(1);
		analytic.setOnCreateTime(new Date().getTime());
		super.notifyOnResume();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sets up context, inflater and settings used by the tasks and dialogs below.
		setContextAndSettings(inflater);
		Bundle args = getArguments();
		// With no arguments the event id comes from the launching intent; either way a missing id
		// gives 0.
		if (args == null)
			eventID = getActivity().getIntent().getLongExtra(
					"eventID", 0);
		else
			eventID = args.getLong("eventID", 0);
		View view = inflater.inflate(R.layout.notices, container, false);

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(new OnPageChange());

		LoginButton loginButton = (LoginButton) view
				.findViewById(R.id.login_button);
		// Double-brace initialisation: an anonymous ArrayList subclass that adds the single
		// publish permission in its initializer.
		@SuppressWarnings("serial")
		ArrayList<String> publishPermissions = new ArrayList<String>() {
			{
				add("publish_actions");
			}
		};
		loginButton.setPublishPermissions(publishPermissions);
		LoginButton.UserInfoChangedCallback userInfoChangedCallback = new LoginButton.UserInfoChangedCallback() {
			// capisce se è uscito o no
			@Override
			public void onUserInfoFetched(GraphUser user) {
				userApp = user;
			}
		};
		loginButton.setUserInfoChangedCallback(userInfoChangedCallback);
		mDotsLayout = (LinearLayout) view.findViewById(R.id.image_cont);

		ChannelStore dbChannel = new ChannelStore(context);
		event = dbChannel.getChannel(eventID);

		// The parent channel's name is later used as the action bar title on tablets and as the
		// PDF viewer's title.
		channel = dbChannel.getChannel(event.getIdParent());
		dbChannel.close();

		// bar must be assigned before startProgress, which dereferences it; GetMsgTask's
		// constructor calls startProgress again.
		bar = (RelativeLayout) view.findViewById(R.id.progress);
		startProgress();
		getMsg = new GetMsgTask().execute();
		return view;

	}

	// Prepends a script that shrinks images wider than the page and hooks every img tag to it. For
	// a 400px-wide body and an 800x600 image, molt is (400-15)/800 = 0.48125, so the image becomes
	// 385px by 288.75px; images no wider than the body are untouched.
	public static String getHtmlSource(String text) {
		String head = "<script type=\"text/javascript\">";
		String onload = "function resizeAllImages() { var images = document.getElementsByTagName('img');for(var i = 0; i < images.length; i++)resize(images[i]);} ";
		String resize = " function resize(image) { var differenceWidth  = image.clientWidth - document.body.clientWidth; var molt  = (document.body.clientWidth-15)/image.clientWidth; if (differenceWidth > 0) { image.style['width'] = document.body.clientWidth-15 + 'px'; image.style['height'] = image.clientHeight*molt + 'px'; } }";
		String funcEnd = " </script> ";
		// The specific feed-failure statement is extended so that, one second after it runs,
		// resizeAllImages is called on all images.
		String url = text.replaceAll("<img",
				"<img onload=\"resize(this);\" ").replace(
				"feedcontainer.innerHTML=\"<h1 style='text-align:center;'><I>RSS data not available</I></h1>\";",
				"feedcontainer.innerHTML=\"<h1 style='text-align:center;'><I>RSS data not available</I></h1>\"; "+
			"setTimeout(function () { resizeAllImages();  }, 1000); ");
		return head + onload + resize + funcEnd + url;
	}

	// Hides whatever the pager already shows and adds a "no notices" view directly to the pager
	// instead of using an adapter.
	private void noNotice() {
		View noNoticeView = inflater.inflate(R.layout.void_view, null);
		TextView msg = (TextView) noNoticeView.findViewById(R.id.msg);
		msg.setText(R.string.noNotice);
		for (int i = 0; mViewPager.getChildCount() > i; i++) {
			mViewPager.getChildAt(i).setVisibility(View.GONE);
		}
		mViewPager.addView(noNoticeView);

	}

	// Replaces each video, audio and iframe element with a clickable play-image link built by
	// getSobstitute, so the media opens through checkUrl rather than inline. Each loop pass
	// handles the first remaining tag: it splits on the tag, takes the src value up to the next
	// quote, keeps the text from the closing tag onwards, and rejoins the remaining pieces with
	// the tag text put back, until no opening tag is left.
	private static String checkTagsVideoIframe(String htmlSource) {
		if (htmlSource != null
				&& !htmlSource.equalsIgnoreCase("")
				&& htmlSource.contains("<video")) {
			while (htmlSource.contains("<video")) {
				String[] split = htmlSource.split("<video");
				String videoSrc = split[1].split("src=\"")[1].substring(0,
						split[1].split("src=\"")[1].indexOf("\""));
				String videoposter = "";
				// The poster attribute, when present, becomes the background image of the
				// replacement link.
				if (split[1].contains("poster"))
					videoposter = split[1].split("poster=\"")[1].substring(0,
							split[1].split("poster=\"")[1].indexOf("\""));
				htmlSource = split[0]
						+ getSobstitute(videoSrc, videoposter)
						+ split[1].substring(split[1].indexOf("</video>"),
								split[1].length());
				// split dropped the separator text, so the later pieces are rejoined with the tag
				// prefix restored for the next pass.
				for (int i = 2; split.length > i; i++) {
					htmlSource += "<video " + split[i];
				}
			}
		}
		if (htmlSource != null
				&& !htmlSource.equalsIgnoreCase("")
				&& htmlSource.contains("<audio")) {
			while (htmlSource.contains("<audio")) {
				String[] split = htmlSource.split("<audio");
				String videoSrc = split[1].split("src=\"")[1].substring(0,
						split[1].split("src=\"")[1].indexOf("\""));
				htmlSource = split[0]
						+ getSobstitute(videoSrc, "")
						+ split[1].substring(split[1].indexOf("</audio>"),
								split[1].length());

				for (int i = 2; split.length > i; i++) {
					htmlSource += "<audio " + split[i];
				}
			}
		}

		if (htmlSource != null
				&& !htmlSource.equalsIgnoreCase("")
				&& htmlSource.contains("<iframe")) {
			while (htmlSource.contains("<iframe")) {
				String[] split = htmlSource.split("<iframe");
				String videoSrc = split[1].split("src=\"")[1].substring(0,
						split[1].split("src=\"")[1].indexOf("\""));
				String videoposter = "";
				if (videoSrc.contains(".youtube.")){
					if (videoSrc.contains("?") && !videoSrc.contains("/m.")) {
						videoSrc = videoSrc.substring(0, videoSrc.indexOf("?"));
					} else if (videoSrc.contains("/m.")
							&& videoSrc.contains("&")) {
						videoSrc = videoSrc.substring(0, videoSrc.indexOf("&"));
					}

					videoSrc = videoSrc.replace("/embed/", "/watch?v=");
					videoposter = "http://img.youtube.com/vi/"
							+ videoSrc
									.substring(videoSrc.indexOf("/watch?v="))
									.replace("/watch?v=", "")
							+ "/mqdefault.jpg";
				}
				
				htmlSource = split[0]
						+ getSobstitute(videoSrc, videoposter)
						+ split[1].substring(split[1].indexOf("</iframe>"),
								split[1].length());

				for (int i = 2; split.length > i; i++) {
					htmlSource += "<iframe " + split[i];
				}
			}
		}

		return htmlSource;
	}

	// Builds the replacement link: a centered 320x180 play image over the poster background, whose
	// href is the media source, so tapping it reaches checkUrl.
	private static String getSobstitute(String videoSrc, String videoposter) {
		return " <a href=\"" + videoSrc
				+ "\"><table border=\"0\" align=\"center\" background=\""
				+ videoposter + "\">" + "<tr><td>"
				+ "<div align=\"center\">"
				+ "<img width=\"320\" height=\"180\" src=\""
				+ "http://www.media-host.example/wp-content/uploads/2013/09/" + "play.png"
				+ "\" alt=\"Tux\" /></div>" + "</td></tr>" + "</table></a> ";
	}

	// A notice whose title carries one of these markers holds a URL in its text rather than HTML;
	// the caller must pass a non-null title.
	public static Boolean checkIfisLoadURL(String title) {
		return title.contains("@FACEBOOK@") || title.contains("@WEBSITE@")
				|| title.contains("@LINKEDIN@");
	}

	// Checks Twitter authorisation off the main thread, then either opens the tweet dialog or asks
	// the user to link an account in settings.
	private class CheckTwitterAuth extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			if (!isCancelled())
				twitter = TwitterUtils.isAuthenticated(context, settings);
			return null;

		}

		@Override
		protected void onPostExecute(Void unused) {
			if (twitter != null)
				popUpSendTweet();
			else {
				View promptsView = inflater.inflate(R.layout.text, null);
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
						context);

				alertDialogBuilder.setView(promptsView);

				TextView text = (TextView) promptsView.findViewById(R.id.text);
				text.setText(R.string.needToSynchTwitter);

				alertDialogBuilder.setTitle(R.string.information);
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										goToOneSettingPage(2);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}

			stopProgress();
		}

	}

	// Fetches the event's notices into the shared static list and, on the main thread, shows the
	// empty message or builds the dots and pager adapter.
	private class GetMsgTask extends AsyncTask<String, Void, String> {
		public GetMsgTask() {
			startProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled())
				notices = EvletoMGR.getNotice(context, eventID);
			return null;

		}

		@Override
		protected void onPostExecute(String unused) {
			// A null list is treated as a network failure; an empty list only shows the "no
			// notices" view.
			if (notices == null) {
				noNotice();
				EvletoMGR.networkProblem();
				stopProgress();
			} else {
				if (notices.size() == 0) {
					noNotice();
					stopProgress();
				} else {

					// The fragment may have been detached while the fetch ran; the views and
					// fragment manager below need an activity.
					if (getActivity() != null) {
						mDotsLayout.removeAllViews();
						mDotsCount = notices.size();
						mDotsImages = new ImageView[mDotsCount];
						for (int i = 0; i < mDotsCount; i++) {
							mDotsImages[i] = (ImageView) inflater.inflate(
									R.layout.dot, null);
							mDotsLayout.addView(mDotsImages[i]);
							// With a single notice the dots are hidden and the pager's margins are
							// zeroed so it fills the space the dots would use.
							if (mDotsCount < 2) {
								ViewGroup.LayoutParams params = mViewPager
										.getLayoutParams();
								((ViewGroup.MarginLayoutParams) params)
										.setMargins(0, 0, 0, 0);
								mViewPager.setLayoutParams(params);
								mDotsLayout.setVisibility(View.GONE);
							} else {
								mDotsLayout.setVisibility(View.VISIBLE);
							}
						}
						// The first dot starts highlighted because the pager opens on page 0; the
						// list is non-empty here, so index 0 exists.
						mDotsImages[0].setImageResource(R.drawable.dot_red);

						noticesAdapter = new NoticesAdapter(
								getActivity().getSupportFragmentManager());
						noticesAdapter.setNotices(notices);

						mViewPager.setAdapter(noticesAdapter);
					}
				}
			}
		}
	}

	// Creates one NoticeFragment per notice, passing only the page index; setNotices must be
	// called before the adapter is attached, since getCount reads the list.
	public static class NoticesAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Notice> notices;

		public NoticesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new NoticeFragment();
			Bundle args = new Bundle();
			args.putInt(NoticeFragment.ARG_OBJECT, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page titles are 1-based: position 0 is titled "1".
			return "" + (position + 1);
		}

		public void setNotices(ArrayList<Notice> notices) {
			this.notices = notices;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static class NoticeFragment extends Fragment {
		public static final String ARG_OBJECT = "object";

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.notice_item, container,
					false);
			// An empty shared list leaves the page as an empty layout.
			if (notices.size() > 0) {
				Bundle args = getArguments();
				Notice notice = notices.get(args.getInt(ARG_OBJECT));
				WebView webview = (WebView) rootView.findViewById(R.id.webview);
				webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.getSettings().setDomStorageEnabled(true);
				webview.setWebViewClient(new MyWebViewClient());

				// Titles marked by checkIfisLoadURL load the notice text as a URL; any other
				// notice text is treated as HTML, has its media tags replaced and image-resizing
				// script added, and is loaded with no base URL.
				if (notice.getTitle() != null
						&& checkIfisLoadURL(notice.getTitle()))
					webview.loadUrl(notice.getText());
				else {

					webview.loadDataWithBaseURL(
							null,
							getHtmlSource(checkTagsVideoIframe(notice.getText())),
							"text/html", "UTF-8", null);
				}
				// One slot per page: a page made again takes its slot back, and slots of pages
				// not made yet hold this view until theirs are.
				while (webviews.size() <= args.getInt(ARG_OBJECT))
					webviews.add(webview);
				webviews.set(args.getInt(ARG_OBJECT), webview);
			}
			return rootView;
		}

		/**
		 * Routes link taps through checkUrl and swaps the page for the shared progress bar while a
		 * page loads.
		 */
		private class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return checkUrl(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The share menu items exist only after menuMGR has run, so both are checked
				// before use.
				if (twitterMenu != null && facebookMenu != null) {
					twitterMenu.setVisible(false);
					facebookMenu.setVisible(false);
				}
				view.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (twitterMenu != null && facebookMenu != null) {
					twitterMenu.setVisible(true);
					facebookMenu.setVisible(true);
				}
				view.setVisibility(View.VISIBLE);
				bar.setVisibility(View.GONE);
			}
		}

		/**
		 * Picks a handler from the URL's text, in this order: mailto, video file, YouTube, mp3,
		 * office document, PDF, then any other URL loaded in the same view. A true result tells
		 * the WebView the URL was handled here; the PDF branch returns false, so the WebView also
		 * goes on to load that URL itself.
		 */
		private boolean checkUrl(WebView view, String url) {
			if (url.startsWith("mailto:")) {
				Intent email = new Intent(Intent.ACTION_SEND);
				// Everything after the "mailto:" prefix becomes the recipient.
				email.putExtra(Intent.EXTRA_EMAIL,
						new String[] { url.replace("mailto:", "") });
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, "Send Email"));

			} else if (url.contains(".3gp") || url.contains(".mp4")
					|| url.contains(".webm")) {
				Intent intent = new Intent(context, Player.class);
				intent.putExtra("media", url);
				intent.putExtra("isAudio", false);
				startActivity(intent);
			} else if (url.contains(".youtube.")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else if (url.contains(".mp3")) {
				Intent intent = new Intent(context, Player.class);
				intent.putExtra("media", url);
				intent.putExtra("isAudio", true);
				startActivity(intent);
			} else if (url.contains(".ppt") || url.contains(".pptx")
					|| url.contains(".doc") || url.contains(".docx")
					|| url.contains(".xls") || url.contains(".xlsx")
					|| url.contains(".csv") || url.contains(".odt")) {
				// Office documents are shown in the same WebView through the Google Docs embedded
				// viewer.
				view.loadUrl("https://docs.google.com/gview?embedded=true&url="
						+ url);
			} else if (url.contains(".pdf")) {
				view.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				Intent intent = new Intent(context, OpenFileActivity.class);
				intent.putExtra("URL", url);
				intent.putExtra("titleBar", channel.getName());
				startActivity(intent);
				return false;
			} else
				view.loadUrl(url);
			return true;
		}
	}

	public class OnPageChange implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// All dots are reset before the selected one is highlighted, so exactly one dot is
			// red.
			for (int i = 0; i < mDotsCount; i++) {
				mDotsImages[i].setImageResource(R.drawable.dot);
			}
			mDotsImages[position].setImageResource(R.drawable.dot_red);
			screenIndex = position;

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The event id is saved with the fragment state.
		outState.putLong("eventID", eventID);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void startProgress() {
		bar.setVisibility(View.VISIBLE);

	}

	@Override
	public void stopProgress() {
		bar.setVisibility(View.GONE);
	}

	public void fullScreenMNG() {
		// Toggles full screen: if the events list is hidden it is shown again, with the tabs
		// restored to checkTabVisibility; otherwise both are hidden, and the menu icon is swapped
		// either way.
		if (getActivity().findViewById(R.id.events_fragment).getVisibility() == View.GONE) {
			optionsMenu.findItem(R.id.action_full_screen).setIcon(
					R.drawable.full_screen);
			getActivity().findViewById(android.R.id.tabs).setVisibility(
					checkTabVisibility());
			getActivity().findViewById(R.id.events_fragment).setVisibility(
					View.VISIBLE);
		} else {
			optionsMenu.findItem(R.id.action_full_screen).setIcon(
					R.drawable.return_from_full_screen);
			getActivity().findViewById(android.R.id.tabs).setVisibility(
					View.GONE);
			getActivity().findViewById(R.id.events_fragment).setVisibility(
					View.GONE);
		}
	}

	private void popUpSendTweet() {
		View promptsView = inflater.inflate(R.layout.send_tweet, null);
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
				context);

		alertDialogBuilder.setView(promptsView);
		// countLbl must be assigned before the watcher is added and the text is set, because
		// setText fires onTextChanged, which writes to countLbl.
		countLbl = (TextView) promptsView.findViewById(R.id.count);
		alertDialogBuilder.setTitle(R.string.tweet);
		userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);
		userInput.addTextChangedListener(mTextEditorWatcher);
		userInput.setText(shareGetText());
		// Places the cursor after the prefilled text.
		userInput.setSelection(userInput.getText().toString().length());

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(R.string.tweet,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendTweetStatus = new SendTweetStatus()
										.execute();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	// Prefills a share message with the current page's URL, only when that URL contains HTTP or
	// WWW in any letter case; otherwise, or when the page has no WebView yet, the message is
	// empty.
	private String shareGetText() {
		String message = "";
		if (notices != null
				&& notices.size() > screenIndex
				&& webviews.size() > screenIndex
				&& webviews.get(screenIndex).getUrl() != null
				&& (webviews.get(screenIndex).getUrl()
						.toUpperCase(Locale.getDefault()).contains("HTTP") || webviews
						.get(screenIndex).getUrl()
						.toUpperCase(Locale.getDefault()).contains("WWW"))) {
			message = context.getString(R.string.checkInMSG) + " "
					+ webviews.get(screenIndex).getUrl();
		}
		return message;
	}

	// updates the remaining tweet characters while typing
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows characters left out of 140; a 150-character text shows -10.
			countLbl.setText(String.valueOf(140 - s.length()));
		}
		public void afterTextChanged(Editable s) {
		}
	};

	// Offers a Facebook status post only after the login button has reported a user; without one
	// it asks to link Facebook through settings page 3.
	private void popUpSendOnFace() {
		LayoutInflater li = LayoutInflater.from(context);
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
				context);
		View promptsView = li.inflate(R.layout.send_face, null);
		userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);
		if (userApp != null) {
			alertDialogBuilder.setView(promptsView);
			alertDialogBuilder.setTitle(R.string.shareOnFacebook);
			userInput.setText(shareGetText());
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.btn_msg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The post goes through the active Facebook session, and the
									// callback reports success or a network problem in a toast.
									Request request = Request
											.newStatusUpdateRequest(
													Session.getActiveSession(),
													userInput.getText()
															.toString(),
													new Request.Callback() {

														@Override
														public void onCompleted(
																Response response) {
															EvletoMGR.toastInCenter(
																	context,
																	response.getError() == null ? R.string.status_ok
																			: R.string.networkProblem);
														}
													});
									request.executeAsync();

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

		} else {
			alertDialogBuilder.setTitle(R.string.information);
			alertDialogBuilder
					.setMessage(R.string.needToSynchFacebook)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									goToOneSettingPage(3);

								}
							})

					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private class SendTweetStatus extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays false if the task was cancelled or sendTweet threw, which selects the failure
		 * toast.
		 */
		private boolean sent;

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			if (!isCancelled())
				try {
					// Reads the dialog's text field from the background thread.
					TwitterUtils.sendTweet(twitter, userInput.getText()
							.toString());
					sent = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			return null;

		}

		@Override
		protected void onPostExecute(Void unused) {
			stopProgress();
			EvletoMGR.toastInCenter(context, sent ? R.string.sendTweetOk
					: R.string.networkProblem);
		}
	}

	// Returns true when the current page's WebView could go back, so the caller skips its own back
	// handling. If the page reached is neither an HTTP nor a WWW address, the notice HTML is
	// rebuilt and loaded again into the view.
	public boolean backPressed() {
		boolean risp = false;
		if (webviews.size() > screenIndex
				&& webviews.get(screenIndex).canGoBack()) {
			webviews.get(screenIndex).goBack();
			if (webviews.get(screenIndex).getUrl() != null
					&& (!webviews.get(screenIndex).getUrl()
							.toUpperCase(Locale.getDefault()).contains("HTTP") && !webviews
							.get(screenIndex).getUrl()
							.toUpperCase(Locale.getDefault()).contains("WWW")))
				webviews.get(screenIndex).loadDataWithBaseURL(
						null,
						getHtmlSource(checkTagsVideoIframe(notices.get(
								screenIndex).getText())), "text/html", "UTF-8",
						null);

			risp = true;
		}

		return risp;

	}

	@Override
	protected void menuMGR() {
		// The menu is rebuilt from scratch, and the share items are stored again so the page
		// WebViewClient toggles the current ones.
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) getActivity())
				.getSupportActionBar();
		// On tablets the channel name is the title and the event name the subtitle; on phones only
		// the event name is shown.
		if (isTablet()) {
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		} else
			actionbar.setTitle(event.getName());

		menuInflater.inflate(R.menu.notice_board_menu, optionsMenu);
		twitterMenu = optionsMenu.findItem(R.id.action_checkin_twitter);
		facebookMenu = optionsMenu.findItem(R.id.action_checkin_facebook);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_full_screen) {
			fullScreenMNG();
		} else if (item.getItemId() == R.id.action_checkin_twitter) {
			// Twitter sharing first goes through CheckTwitterAuth, which opens the tweet dialog
			// only for an authorised account.
			checkTwitter = new CheckTwitterAuth().execute();

		} else if (item.getItemId() == R.id.action_checkin_facebook) {
			popUpSendOnFace();
		}
		return super.onOptionsItemSelected(item);
	}
}
