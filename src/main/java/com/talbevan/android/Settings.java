/*
 * Builds the settings screen in code: a list pane always, plus a wider page pane on tablets. It
 * then opens the page named by the settingToShow extra through onOptionSelected. It is also the
 * callback target for the account and Facebook pages, whose clicks open, close or query the
 * Facebook session here. statusCallback reacts to session changes, and requestUser, showUser and
 * showOff push the result into the shared views and into the facebookName/facebookId settings. The
 * greeting, button and picture views start as local placeholders; FacebookOnOff replaces them with
 * its own views when it calls in.
 */
package com.talbevan.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.Arrays;

/**
 * Hosts LeftSettings and the page given by settingToShow: on a phone the page is stacked over the
 * list in fragment_container, on a tablet it sits beside it in option_account_fragment. It also
 * keeps the Facebook session whose state FacebookOnOff mirrors.
 */
public class Settings extends EvletoActivity implements LeftSettings.OnOptionSelectedListener, AccountEvleto.OnClickSwitchListener, FacebookOnOff.OnClickSwitchListener {

	private GraphUser facebookUser;
	private ProfilePictureView profilePictureView;
	private TextView greeting;
	private String greetingText;
	private Button onOff;
	private AccountEvleto account;

	/**
	 * Fires on every session change, including the end of a login started by openActiveSession. A
	 * state that is neither opened nor closed, such as opening, changes nothing.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				setOnOff("ON", R.drawable.bar_green);
				requestUser(session);
			} else if (state.isClosed())
				showOff();
		}
	};

	@Override
	public void onResume() {
		inizializeAnalytics("AccountSettingsFragIsOnScreen");
		super.onResume();
	}

	@Override
	public void onPause() {
		sendAnalytics("AccountSettingsFragIsOnScreen");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContextAndSettings();

		LinearLayout root = new LinearLayout(this);
		FrameLayout list = new FrameLayout(this);
		list.setId(R.id.fragment_container);
		// Width 0 with weight 1, beside the page's weight 2, gives a 1:2 split on tablets. On
		// phones the list is alone and takes the full width.
		root.addView(list, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		if (isTablet()) {
			FrameLayout page = new FrameLayout(this);
			page.setId(R.id.option_account_fragment);
			root.addView(page, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
		}
		setContentView(root);

		// Placeholder views, so setOnOff and showOff below can run before any FacebookOnOff page
		// has handed over its own.
		profilePictureView = new ProfilePictureView(this);
		onOff = new Button(this);
		Session session = Session.getActiveSession();
		if (session == null)
			session = Session.openActiveSessionFromCache(this);
		if (session != null && session.isOpened()) {
			setOnOff("ON", R.drawable.bar_green);
			requestUser(session);
		} else
			showOff();

		// Skipped on recreation, where the fragment manager restores the existing fragments. This
		// way the list and the requested page are set up only on first creation.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, new LeftSettings());
			transaction.commit();
			onOptionSelected(getIntent().getIntExtra("settingToShow", 0));
		}
	}

	@Override
	public void onOptionSelected(int position) {
		Fragment page;
		// Zero and any unknown value fall back to AccountEvleto. For example, settingToShow 4
		// gives Credits and 7 gives AccountEvleto.
		if (position == 1)
			page = new ChannelsPrivate();
		else if (position == 2)
			page = new TwitterOnOff();
		else if (position == 3)
			page = new FacebookOnOff();
		else if (position == 4)
			page = new Credits();
		else
			page = new AccountEvleto();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (isTablet())
			transaction.replace(R.id.option_account_fragment, page);
		else {
			// Back returns from the page to the list.
			transaction.replace(R.id.fragment_container, page);
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	public GraphUser getFacebookUser() {
		return facebookUser;
	}

	@Override
	public void onClickSwitchListener(AccountEvleto account) {
		// The form is filled once the user arrives, see showUser.
		this.account = account;
		// With an open session only the user is fetched. Otherwise a login asking for the email
		// permission starts, and statusCallback continues to requestUser once the session opens.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			requestUser(session);
		else
			Session.openActiveSession(this, true, Arrays.asList("email"), statusCallback);
	}

	@Override
	public void onClickSwitchListener(ProfilePictureView profilePictureView, TextView greeting, Button onOff) {
		this.profilePictureView = profilePictureView;
		this.greeting = greeting;
		this.onOff = onOff;
		// Works as a toggle: an open session is closed and its token cleared, otherwise a login
		// starts. The views passed in become the ones every later update writes to.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			showOff();
		} else
			Session.openActiveSession(this, true, Arrays.asList("email"), statusCallback);
	}

	@Override
	public ProfilePictureView getProfilePictureView() {
		return profilePictureView;
	}

	@Override
	public String getGreetingText() {
		return greetingText;
	}

	@Override
	public Button getOnOff() {
		return onOff;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login activity's result back to the Facebook session, so a pending
		// openActiveSession can complete and reach statusCallback.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private void requestUser(Session session) {
		// The loading text stays until the me-request answers. A null user only ends a pending
		// account request's progress, clearing account so that request is handled once.
		setGreeting(getString(R.string.loading));
		Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null)
					showUser(user);
				else if (account != null) {
					account.stopProgress();
					account = null;
				}
			}
		}).executeAsync();
	}

	private void showUser(GraphUser user) {
		// Kept for getFacebookUser and mirrored into the facebookName and facebookId settings.
		facebookUser = user;
		storeString("facebookName", user.getName());
		storeString("facebookId", user.getId());
		profilePictureView.setProfileId(user.getId());
		profilePictureView.setVisibility(View.VISIBLE);
		setGreeting(user.getName());
		setOnOff("ON", R.drawable.bar_green);
		if (account != null) {
			// The account page's own Facebook button fills its empty fields from getFacebookUser.
			account.new GetFacebookAccount().onClick(null);
			account.stopProgress();
			account = null;
		}
	}

	private void showOff() {
		// Clears the same fields showUser sets, storing null for both settings, and also ends any
		// pending account request.
		facebookUser = null;
		storeString("facebookName", null);
		storeString("facebookId", null);
		profilePictureView.setProfileId(null);
		profilePictureView.setVisibility(View.GONE);
		setGreeting(getString(R.string.notLogged));
		setOnOff("OFF", R.drawable.bar_white);
		if (account != null) {
			account.stopProgress();
			account = null;
		}
	}

	private void setGreeting(String text) {
		// Stored even when no greeting view is attached yet, so getGreetingText can give
		// FacebookOnOff the current text later.
		greetingText = text;
		if (greeting != null)
			greeting.setText(text);
	}

	private void setOnOff(String text, int bar) {
		onOff.setText(text);
		onOff.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(bar));
	}

	/**
	 * Page 4: the app's name and version.
	 */
	public static class Credits extends EvletoFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			setContextAndSettings(inflater);
			View view = inflater.inflate(R.layout.text, container, false);
			TextView text = (TextView) view.findViewById(R.id.text);
			// The version comes from the stored app_ver setting and is empty when that setting is
			// missing.
			text.setText(getString(R.string.app_name) + " " + getString("app_ver", ""));
			return view;
		}

		@Override
		protected void menuMGR() {
			optionsMenu.clear();
			ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
			if (isTablet())
				actionbar.setSubtitle(R.string.credits);
			else
				actionbar.setTitle(R.string.credits);
		}
	}
}
