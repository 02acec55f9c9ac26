/*
 * Runs Twitter OAuth as two background steps that share the requestToken field. onCreate sets the
 * consumer key pair and the WebView client, then starts RequestTokenTask. RequestTokenTask fetches
 * a request token and loads its authorization page. When that page redirects to CALLBACK_URL, the
 * client intercepts the URL and AccessTokenTask exchanges the verifier using the same request
 * token. The second step can only start after the first has loaded a page, which keeps the order.
 */
package com.talbevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbevan.android.utility.EvletoMGR;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth: the authorization page opens in a WebView, the callback URL is caught there and
 * its oauth_verifier traded for the access token, stored as token/tokenSecret. Success returns to
 * the Twitter settings page with isFromTwitterOAuth; failure just closes this screen.
 */
public class PrepareRequestToken extends Activity {

	/**
	 * Passed as the callback when the request token is fetched and matched by prefix in
	 * shouldOverrideUrlLoading, so both uses must agree.
	 */
	private static final String CALLBACK_URL = "oauth://talbevan";
	private SharedPreferences settings;
	private Twitter twitter;
	/**
	 * Set by RequestTokenTask and read by AccessTokenTask. It stays null when the first request
	 * fails, and then the screen closes before any page loads.
	 */
	private RequestToken requestToken;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(getString(R.string.CONSUMER_KEY), getString(R.string.CONSUMER_SECRET));
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every other URL itself, so the login pages
				// work normally. Returning true below stops it from trying to load the callback
				// scheme.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier != null)
					new AccessTokenTask().execute(verifier);
				else
					finish();
				return true;
			}
		});
		setContentView(webView);
		new RequestTokenTask().execute();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				Log.e("PrepareRequestToken", "" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (requestToken != null)
				webView.loadUrl(requestToken.getAuthorizationURL());
			else {
				EvletoMGR.toastInCenter(PrepareRequestToken.this, R.string.networkProblem);
				finish();
			}
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... verifier) {
			try {
				// Only verifier[0] is used; shouldOverrideUrlLoading always executes the task with
				// exactly one verifier.
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier[0]);
				EvletoMGR.storeString("token", accessToken.getToken(), settings);
				EvletoMGR.storeString("tokenSecret", accessToken.getTokenSecret(), settings);
				return true;
			} catch (TwitterException e) {
				Log.e("PrepareRequestToken", "" + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean authorized) {
			if (authorized) {
				Intent intent;
				// The isTablet resource picks the variant. settingToShow 2 makes Settings open its
				// TwitterOnOff page.
				if (getResources().getBoolean(R.bool.isTablet))
					intent = new Intent(PrepareRequestToken.this, SettingsLandscape.class);
				else
					intent = new Intent(PrepareRequestToken.this, SettingsPortrait.class);
				// The settings screen underneath is replaced by one opened at the Twitter page.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("settingToShow", 2);
				intent.putExtra("isFromTwitterOAuth", true);
				startActivity(intent);
			} else
				EvletoMGR.toastInCenter(PrepareRequestToken.this, R.string.networkProblem);
			finish();
		}
	}
}
