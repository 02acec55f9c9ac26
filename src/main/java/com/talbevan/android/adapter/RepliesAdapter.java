/*
 * Shows messages with an avatar, text, nickname and time. It uses the reply_item_ss layout when
 * the adapter is built for the second screen and reply_item otherwise. A click on a message text
 * that reports a selection counts as a link visit, and an Analytic with the event id is added to
 * the shared EvletoMGR.analyticsOfPressedUrl collector.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Message;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class RepliesAdapter extends ArrayAdapter<Message> {
	private ArrayList<Message> messages;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Set on every Analytic that OnClickLink records, so all link clicks in this list count toward
	 * one event.
	 */
	private long eventID;	
	private boolean isInSecondScreen;

	public RepliesAdapter(Context context, int textViewResourceId, ArrayList<Message> messages, long eventID, boolean isInSecondScreen) {
		super(context, textViewResourceId, messages);
		this.messages = messages;
		this.eventID = eventID;
		this.isInSecondScreen = isInSecondScreen;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);		
	}

	public Message getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi;
		
		// The layout choice is fixed for the adapter's lifetime, and both layouts must contain
		// every view id looked up below.
		if( isInSecondScreen)
			vi = inflater.inflate(R.layout.reply_item_ss, null);
		else vi = inflater.inflate(R.layout.reply_item, null);
		
		final Message message = getItem(position);

		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		TextView text = (TextView) vi.findViewById(R.id.text);
		// Each row gets its own listener; as an inner class, OnClickLink reads eventID from this
		// adapter.
		text.setOnClickListener(new OnClickLink());	
		TextView nickName = (TextView) vi.findViewById(R.id.nickName);
		TextView time = (TextView) vi.findViewById(R.id.time);

		if ( message.getImageProfile()!= null && !message.getImageProfile().equalsIgnoreCase("")) 
				imageLoader.DisplayImage(message.getImageProfile(), pic);		

		text.setText(message.getText());	
		nickName.setText(message.getNikname());
		// The message time is read as epoch milliseconds.
		time.setText(EvletoMGR.dateForBlog(new Date(message.getTime())));
	
		return vi;
	}
	
	/**
	 * Treats a click as a link press only when the TextView reports a selection. Both ends at -1
	 * means no selection, and the click is only logged.
	 */
	public class OnClickLink implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			TextView t = (TextView)v;
			
			if(t.getSelectionStart() == -1 && t.getSelectionEnd() == -1)
				Log.i("MessageAdapter", "Ignore click cause there isn't link");
			else
			{
				Log.i("MessageAdapter", "Count click on link");
				// Each counted click records one visit with zero lag for this adapter's event.
				Analytic analytic = new Analytic();
				analytic.setId(eventID);
				analytic.setVisited(1);
				analytic.setLag(0D);
				EvletoMGR.analyticsOfPressedUrl.addAnalytic(analytic);				
			}
		}		
	}
}
