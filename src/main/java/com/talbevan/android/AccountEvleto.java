/*
 * Shows an account registration form, fills it from the locally stored profile with ID 0, and
 * while resumed polls the server's authorization status every ten seconds. The poll result colours
 * a status label, unlocks the fields after the first successful reply, and updates or creates the
 * local profile. Send validates the form into the shared user object and submits it in the
 * background, then stores the outcome. The timer, both task handles and user are shared across
 * these paths, so onCreateView must run before onResume starts polling.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("UseValueOf")
public class AccountEvleto extends EvletoFragment {

	private EditText name, surname, email, phone;
	private Button send;
	private RelativeLayout bar, accountView;
	private Account user;
	private Timer timer;
	/**
	 * Handles to the latest poll and send tasks, kept so onPause can cancel them.
	 */
	private AsyncTask<String, Void, String> getAccount, setAccount;
	private TextView statusValue, facebookBtnAccount;
	private CheckBox privacyCheckBox;
	private OnClickSwitchListener mCallback;
	/**
	 * Results of the last checkInput run; checkEmailRegEx keeps its old value when email is empty,
	 * but checkEmail being false already fails the check.
	 */
	private boolean checkName, checkSurName, checkEmail, checkEmailRegEx, checkPhone;
	/**
	 * count is the number of non-null poll replies; registrationType is given to any Account
	 * created lazily, 0 by default and 1 after a Facebook fill.
	 */
	private int count = 0, registrationType = 0;
	private GraphUser facebookUser;

	public int getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(int registrationType) {
		this.registrationType = registrationType;
	}

	public EditText getName() {
		return name;
	}

	public void setName(EditText name) {
		this.name = name;
	}

	public EditText getSurname() {
		return surname;
	}

	public void setSurname(EditText surname) {
		this.surname = surname;
	}

	public EditText getEmail() {
		return email;
	}

	public void setEmail(EditText email) {
		this.email = email;
	}

	public EditText getPhone() {
		return phone;
	}

	public void setPhone(EditText phone) {
		this.phone = phone;
	}

	/*
	 * Container Activity must implement this interface
	 */
	public interface OnClickSwitchListener {
		void onClickSwitchListener(AccountEvleto account);
	}

	/**
	 * Fails fast with ClassCastException if the host activity does not implement
	 * OnClickSwitchListener, since the Facebook button calls it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
			mCallback = (OnClickSwitchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onPause() {
		storeBoolean("isInBackGround", false);
		// getAccount is only set once the timer has fired, so the timer is cancelled inside this
		// check.
		if (getAccount != null) {
			EvletoMGR.disconnect();
			getAccount.cancel(true);
			timer.cancel();
			timer.purge();
		}
		if (setAccount != null) {
			EvletoMGR.disconnect();
			setAccount.cancel(true);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		// Each resume creates a new timer whose first poll runs at once.
		cancelAllNotification();
		storeBoolean("isInBackGround", true);

		getAccountStatus();

		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account, container, false);

		setContextAndSettings(inflater);

		accountView = (RelativeLayout) view.findViewById(R.id.accountView);

		bar = (RelativeLayout) view.findViewById(R.id.progress);

		facebookBtnAccount = (TextView) view.findViewById(R.id.facebookBtnAccount);
		facebookBtnAccount.setOnClickListener(new GetFacebookAccount());

		AccountStore dbProfile = new AccountStore(getActivity());
		user = dbProfile.getProfile(0);
		dbProfile.close();

		name = (EditText) view.findViewById(R.id.nameEdit);
		surname = (EditText) view.findViewById(R.id.surnameEdit);
		email = (EditText) view.findViewById(R.id.emailEdit);
		phone = (EditText) view.findViewById(R.id.phoneEdit);

		if (user != null) {
			name.setText(user.getName());
			surname.setText(user.getSurname());
			email.setText(user.getEmail());
			phone.setText(user.getPhoneNumber());
		}

		send = (Button) view.findViewById(R.id.send);
		send.setOnClickListener(sendAccount());

		statusValue = (TextView) view.findViewById(R.id.statusV);

		privacyCheckBox = (CheckBox) view.findViewById(R.id.privacyCheckBox);
		privacyCheckBox.setOnClickListener(openPrivacyAlert());
		privacyCheckBox.setChecked(user != null && user.getPrivacyAccept());

		// Converting padding in pixels and dp
		float scale = getResources().getDisplayMetrics().density;
		// Adds 10 dp of left padding converted to pixels, rounded by adding 0.5 before truncation;
		// at density 2.0 that is 10*2+0.5=20.5, giving 20 px.
		privacyCheckBox.setPadding(privacyCheckBox.getPaddingLeft() + (int) (10 * scale + 0.5f), privacyCheckBox.getPaddingTop(), privacyCheckBox.getPaddingRight(), privacyCheckBox.getPaddingBottom());

		return view;
	}

	/**
	 * Copies each non-empty field into user (creating it if needed), then alerts only for the
	 * first failure in the order name, surname, email, email format, phone, privacy, and focuses
	 * that field.
	 */
	private boolean checkInput() {
		if (user == null)
			user = new Account(registrationType);

		if (!name.getText().toString().equalsIgnoreCase("")) {
			user.setName(name.getText().toString());
			checkName = true;
		} else {
			checkName = false;
		}

		if (!surname.getText().toString().equalsIgnoreCase("")) {
			user.setSurname(surname.getText().toString());
			checkSurName = true;
		} else {
			checkSurName = false;
		}

		if (!email.getText().toString().equalsIgnoreCase("")) {
			user.setEmail(email.getText().toString());
			checkEmail = true;
			checkEmailRegEx = checkEmail();
		} else {
			checkEmail = false;
		}

		if (!phone.getText().toString().equalsIgnoreCase("")) {
			user.setPhoneNumber(phone.getText().toString());
			checkPhone = checkPhone();
		} else {
			// An empty phone counts as valid because the phone is optional, and clears the one
			// stored before.
			user.setPhoneNumber("");
			checkPhone = true;
		}

		if (!checkName) {
			alert(R.string.nameIsMandatory);
			name.requestFocus();
		} else if (!checkSurName) {
			alert(R.string.surnameIsMandatory);
			surname.requestFocus();
		} else if (!checkEmail) {
			alert(R.string.emailIsMandatory);
			email.requestFocus();
		} else if (!checkEmailRegEx) {
			alert(R.string.emailRegEx);
			email.requestFocus();
		} else if (!checkPhone) {
			alert(R.string.phoneRegEx);
			phone.requestFocus();
		} else if (!user.getPrivacyAccept()) {
			alert(R.string.privacyCheck);
			privacyCheckBox.requestFocus();
		}

		return checkName && checkSurName && checkEmail && checkEmailRegEx && checkPhone && user.getPrivacyAccept();
	}

	private void alert(int text) {
		// Non-cancelable information dialog whose OK button just dismisses it.
		View promptsView = inflater.inflate(R.layout.text, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);

		TextView title = (TextView) promptsView.findViewById(R.id.text);
		title.setText(text);
		title.setTextSize(16);

		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		// Show the alert
		alertDialog.show();
	}

	/**
	 * Checks only prefix and length, not digits: "+" with 13 chars in total, "00" with 14, or "3"
	 * with 10; for example "3" followed by nine chars passes, while the same with eight fails.
	 */
	public boolean checkPhone() {
		return (user.getPhoneNumber().startsWith("+") && user.getPhoneNumber().length() == 13) || (user.getPhoneNumber().startsWith("00") && user.getPhoneNumber().length() == 14) || (user.getPhoneNumber().startsWith("3") && user.getPhoneNumber().length() == 10);
	}

	public boolean checkEmail() {
		Pattern p = Pattern.compile("[A-Z0-9a-z._%+]+@[A-Za-z0-9.]+\\.[A-Za-z]{2,4}");
		Matcher m = p.matcher(user.getEmail());
		return m.matches();
	}

	private OnClickListener openPrivacyAlert() {
		return new OnClickListener() {

			// The checkbox click only opens this non-cancelable dialog; Accept or Deny then sets
			// both the checkbox and user's privacy flag, so the flag checkInput reads comes from
			// here.
			public void onClick(View v) {
				// get privacy.xml layout
				View promptsView = inflater.inflate(R.layout.privacy, null);

				// set privacy.xml to AlertDialog builder
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setView(promptsView);

				TextView privacyText = (TextView) promptsView.findViewById(R.id.privacyText);
				// The disclaimer is HTML kept under the "privacyText" setting; an empty default
				// gives an empty dialog body.
				privacyText.setText(Html.fromHtml(getString("privacyText", "")));

				alertDialogBuilder.setTitle(R.string.privacyDisclaimerTitle);

				// set dialog message
				alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (user == null)
							user = new Account(registrationType);

						user.setPrivacyAccept(true);
						privacyCheckBox.setChecked(true);
					}
				}).setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (user != null)
							user.setPrivacyAccept(false);
						privacyCheckBox.setChecked(false);
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		};
	}

	private OnClickListener sendAccount() {
		return new OnClickListener() {

			public void onClick(View v) {
				// The task handle is stored so onPause can cancel a send in progress.
				if (checkInput())
					setAccount = new SetAccount().execute();
			}
		};
	}

	/**
	 * Maps the status code to a label and colour: 1 request sent and 2 validation in magenta, 3
	 * active in green, 5 revoked in red, and any other code "not active" in red. Status 3 also
	 * stops polling.
	 */
	public void setStatusLabel(int statusAuth) {
		String lbl = context.getString(R.string.noActive);
		int color = Color.RED;

		if (statusAuth == 1) {
			lbl = context.getString(R.string.requestSend);
			color = Color.MAGENTA;
		} else if (statusAuth == 2) {
			lbl = context.getString(R.string.validation);
			color = Color.MAGENTA;
		} else if (statusAuth == 3) {
			lbl = context.getString(R.string.active);
			color = Color.GREEN;
			timer.cancel();
			timer.purge();
		} else if (statusAuth == 5) {
			lbl = context.getString(R.string.revocated);
			color = Color.RED;
		}

		statusValue.setTextColor(color);
		statusValue.setText(lbl);
	}

	@Override
	public void startProgress() {
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void stopProgress() {
		bar.setVisibility(View.GONE);
		accountView.setVisibility(View.VISIBLE);
	}

	/**
	 * The timer thread cannot start an AsyncTask, so each tick posts to the UI thread; ticks come
	 * every 10000 ms and each replaces getAccount with a new task.
	 */
	private void getAccountStatus() {
		timer = new Timer();
		final TimerTask doAsynchronousTask = new TimerTask() {

			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					public void run() {
						getAccount = new GetAccountStatus().execute();
					}
				});
			}
		};
		timer.schedule(doAsynchronousTask, 0, 10000);
	}

	@Override
	protected void menuMGR() {
		optionsMenu.clear();

		ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
		// Tablets get the text as subtitle, phones as title.
		if (isTablet())
			actionbar.setSubtitle(R.string.profileForRegister);
		else
			actionbar.setTitle(R.string.profileForRegister);
	}

	private class GetAccountStatus extends AsyncTask<String, Void, String> {
		private Account fromGAE;

		protected void onPreExecute() {
			// Fields stay locked until the first successful poll; while every reply is null count
			// stays 0 and each poll locks them again.
			if (count == 0)
				disabledEditText();
		}

		protected String doInBackground(String... params) {
			// One fetch per poll; a failed one (null) is left to the next tick of the timer.
			fromGAE = EvletoMGR.getAccountStat(context);
			return null;
		}

		protected void onPostExecute(String unused) {
			// A null reply leaves the label, fields and stored profile unchanged.
			if (fromGAE == null)
				return;
			if (count == 0)
				enabledEditText();
			count++;

			Log.i("Account", "getStatusAuth " + fromGAE.getStatusAuth());
			setStatusLabel(fromGAE.getStatusAuth());
			// With no local profile and a status above 1, the server's data fills the form and is
			// saved as the local profile, which later polls and the send then use. In every other
			// case the stored profile is updated.
			if (user == null && fromGAE.getStatusAuth() > 1) {
				if (fromGAE.getStatusAuth() > 1) {
					name.setText(fromGAE.getName());
					surname.setText(fromGAE.getSurname());
					email.setText(fromGAE.getEmail());
					phone.setText(fromGAE.getPhoneNumber());

					fromGAE.setPrivacyAccept(true);
					privacyCheckBox.setChecked(true);

					fromGAE.setID(0); // SET THIS ACCOUNT TO DB' USER

					// addProfile is used because no local profile was loaded; the branch below
					// updates the existing one.
					AccountStore dbProfile = new AccountStore(context);
					dbProfile.addProfile(fromGAE);
					dbProfile.close();
					user = fromGAE;
				} else {
					privacyCheckBox.setChecked(false);
				}
			} else {
				// A server status above 1 implies the privacy terms were already accepted, so the
				// flag and checkbox are set to match.
				if (fromGAE.getStatusAuth() > 1) {
					fromGAE.setPrivacyAccept(true);
					privacyCheckBox.setChecked(true);
				}

				fromGAE.setID(0); // SET THIS ACCOUNT TO DB' USER

				AccountStore dbProfile = new AccountStore(context);
				dbProfile.updateProfile(fromGAE);
				dbProfile.close();
			}
		}

		private void disabledEditText() {
			// setFocusable(false) also turns off focus in touch mode; enabledEditText turns it
			// back on with setFocusableInTouchMode(true), which also makes the view focusable
			// again.
			name.setFocusable(false);
			name.setEnabled(false);
			surname.setFocusable(false);
			surname.setEnabled(false);
			email.setFocusable(false);
			email.setEnabled(false);
			phone.setFocusable(false);
			phone.setEnabled(false);
		}

		private void enabledEditText() {
			name.setFocusableInTouchMode(true);
			name.setEnabled(true);
			surname.setFocusableInTouchMode(true);
			surname.setEnabled(true);
			email.setFocusableInTouchMode(true);
			email.setEnabled(true);
			phone.setFocusableInTouchMode(true);
			phone.setEnabled(true);
		}
	}

	private class SetAccount extends AsyncTask<String, Void, String> {
		int actionResult;

		protected void onPreExecute() {
			startProgress();
		}

		protected String doInBackground(String... params) {
			// Runs off the UI thread; the result code is read in onPostExecute.
			actionResult = EvletoMGR.setAccount(context, user);
			return null;
		}

		protected void onPostExecute(String unused) {
			stopProgress();

			// Code 0 stores a new profile, 1 updates the existing one, both with status 1; 7
			// stores the profile as active with status 3 and stops polling; 2 and 98 show a toast;
			// any other code only hides the progress.
			if (actionResult == 0) {
				user.setStatusAuth(1);

				AccountStore dbProfile = new AccountStore(getActivity());
				dbProfile.addProfile(user);
				dbProfile.close();

				statusValue.setTextColor(Color.MAGENTA);
				statusValue.setText(R.string.requestSend);
				alert(R.string.sendNewAccountOk);
			} else if (actionResult == 1) {
				user.setStatusAuth(1);

				AccountStore dbProfile = new AccountStore(getActivity());
				dbProfile.updateProfile(user);
				dbProfile.close();

				statusValue.setTextColor(Color.MAGENTA);
				statusValue.setText(R.string.requestSend);
				alert(R.string.sendModAccountOk);
			} else if (actionResult == 7) {
				user.setStatusAuth(3);

				AccountStore dbProfile = new AccountStore(getActivity());
				dbProfile.addProfile(user);
				dbProfile.close();

				statusValue.setTextColor(Color.GREEN);
				statusValue.setText(R.string.active);
				timer.cancel();
				timer.purge();
				alert(R.string.AccountOk7Mode);
			} else if (actionResult == 2)
				EvletoMGR.toastInCenter(context, R.string.sendAccountNok2);
			else if (actionResult == 98)
				EvletoMGR.toastInCenter(context, R.string.sendAccountNok98);
		}
	}

	public class GetFacebookAccount implements OnClickListener {

		public void onClick(View v) {

			// The host activity must be Settings here, or the cast throws.
			Settings settings = (Settings) getActivity();
			facebookUser = settings.getFacebookUser();
			// Fills only fields the user left empty; a missing email or phone property gives an
			// empty string.
			if (facebookUser != null) {
				if (name.getText().toString().equalsIgnoreCase(""))
					name.setText(facebookUser.getFirstName().toString());

				if (surname.getText().toString().equalsIgnoreCase(""))
					surname.setText(facebookUser.getLastName().toString());

				if (email.getText().toString().equalsIgnoreCase(""))
					email.setText(facebookUser.getProperty("email") != null ? facebookUser.getProperty("email").toString() : "");
				if (phone.getText().toString().equalsIgnoreCase(""))
					phone.setText(facebookUser.getProperty("phone") != null ? facebookUser.getProperty("phone").toString() : "");

				// Takes effect only if user is still null when checkInput or the privacy dialog
				// creates it.
				registrationType = 1;
			} else {
				// Without a Facebook user the fragment hands itself to the host activity's
				// callback and shows the progress bar.
				mCallback.onClickSwitchListener(AccountEvleto.this);
				startProgress();
			}
		}

	}
}
