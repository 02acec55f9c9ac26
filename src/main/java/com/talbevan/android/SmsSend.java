/*
 * Builds a simple vertical form from the fragment arguments: the PHONE_NUMBER as a label, an
 * editable body prefilled from sms_body, and a send button. The eventID is looked up in
 * ChannelStore together with its parent channel, only to title the action bar.
 */
package com.talbevan.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

/**
 * The event's SMS tab: its number and the message template, which the user may edit and send.
 */
public class SmsSend extends EvletoFragment {

	private String number;
	private EditText body;
	private Channel event;
	private Channel channel;

	@Override
	public void onPause() {
		storeBoolean("isInBackGround", false);
		super.onPause();
	}

	@Override
	public void onResume() {
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContextAndSettings(inflater);
		Bundle args = getArguments();
		// The fragment must be created with arguments carrying these keys; eventID falls back to 0
		// when it is absent.
		number = args.getString("PHONE_NUMBER");
		ChannelStore db = new ChannelStore(context);
		event = db.getChannel(args.getLong("eventID", 0));
		channel = db.getChannel(event.getIdParent());
		// The store is closed right after both lookups, and the fragment keeps only the two
		// Channel objects.
		db.close();

		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		TextView to = new TextView(context);
		to.setText(number);
		view.addView(to);
		body = new EditText(context);
		body.setText(args.getString("sms_body"));
		view.addView(body);
		Button send = new Button(context);
		send.setText(R.string.btn_msg);
		send.setOnClickListener(new OnClickSend());
		view.addView(send);
		return view;
	}

	public class OnClickSend implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// No sent or delivery intents are passed, so the success toast means only that the
				// call did not throw. Any exception shows deviceNotEnable instead.
				SmsManager.getDefault().sendTextMessage(number, null, body.getText().toString(), null, null);
				EvletoMGR.toastInCenter(context, R.string.sendMsgOK);
			} catch (Exception e) {
				EvletoMGR.toastInCenter(context, R.string.deviceNotEnable);
			}
		}
	}

	@Override
	protected void menuMGR() {
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
		// Tablets show the channel and event names; phones show only the event name.
		if (isTablet()) {
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		} else
			actionbar.setTitle(event.getName());
	}
}
