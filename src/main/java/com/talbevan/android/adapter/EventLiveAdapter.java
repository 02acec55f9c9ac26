/*
 * Renders live-event channels as rows. Each getView call inflates event_live_item and fills the
 * image, start time, name, description and parent label. It highlights premium events and sets the
 * "new" badges through labelNew from the channel's showStartTime and eventShowed flags. On
 * tablets, when firstTime is set, the row whose position matches
 * EvletoMGR.eventsLiveAct.getEventToShow() is marked as shown, saved through a ChannelStore and
 * stripped of its badges. The other public helpers map category and genre codes to labels and
 * colours and format a duration; getView does not call them.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;

public class EventLiveAdapter extends ArrayAdapter<Channel> {
	private Context context;
	private ArrayList<Channel> channels;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Set by the constructor; on tablets it enables marking the event chosen for display as
	 * shown.
	 */
	private boolean firstTime;	
	/**
	 * Shown in every row's channel label in place of the row's own channel name.
	 */
	private String parentName;

	public EventLiveAdapter(Context context, int row, ArrayList<Channel> events, boolean firstTime, String parentName) {
		super(context, row, events);
		this.channels = events;
		this.context = context;
		this.firstTime = firstTime;
		this.parentName = parentName;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	public Channel getItem(int position) {
		return channels.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so the visibility and background values set below start from the
		// layout defaults each time.
		View vi = inflater.inflate(R.layout.event_live_item, null);

		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		ImageView arrow = (ImageView) vi.findViewById(R.id.arrow);
		TextView description = (TextView) vi.findViewById(R.id.eventDescription);
		TextView start = (TextView) vi.findViewById(R.id.startEvent);
		TextView channelLbl = (TextView) vi.findViewById(R.id.eventChannelName);
		TextView name = (TextView) vi.findViewById(R.id.eventName);
		TextView isNew = (TextView) vi.findViewById(R.id.isNew);
		TextView isNew1 = (TextView) vi.findViewById(R.id.isNew1);
		RelativeLayout eventStartDate = (RelativeLayout) vi.findViewById(R.id.eventStartDate);
		LinearLayout item = (LinearLayout) vi.findViewById(R.id.item);

		Channel channel = channels.get(position);       		

		// An image loads only when the URL is non-empty; the part returned by getImgName is
		// appended to the appURL resource. Otherwise the ImageView keeps its layout content.
		if ( channel.getImgUrl() != null && !channel.getImgUrl().equalsIgnoreCase("")) 
			imageLoader.DisplayImage(context.getString(R.string.appURL)+channel.getImgName(channel.getImgUrl()), pic);

        // Premium events get a pale yellow background and all others are set to transparent
        // explicitly.
        if(channel.getEventPremium())
        	item.setBackgroundColor(Color.rgb(255, 254, 210));
        else
        	item.setBackgroundColor(Color.TRANSPARENT);

		channelLbl.setText(parentName);

		start.setText(EvletoMGR.eventLiveDateFormatter(context, channel.getStartTime()));
		name.setText(channel.getName());
		description.setText(channel.getDescription());

		labelNew(eventStartDate, isNew, isNew1, channel);

		// On tablets the arrow is hidden in every row, and only the chosen row below shows it
		// again.
		if(context.getResources().getBoolean(R.bool.isTablet))
			arrow.setVisibility(View.INVISIBLE);
		
		// All three conditions must hold: a tablet layout, the firstTime flag, and this position
		// equal to the live-events activity's chosen event. The shown flag is saved through
		// ChannelStore, which is closed right after the update. The badges that labelNew set above
		// are then hidden for this row.
		if(context.getResources().getBoolean(R.bool.isTablet) && firstTime && position == EvletoMGR.eventsLiveAct.getEventToShow())
		{	
			channel.setEventShowed(true);		
			ChannelStore dbChannel = new ChannelStore(context);
			channel.setEventShowed(true);		
			dbChannel.updateChannel(channel);
			dbChannel.close();
			arrow.setVisibility(View.VISIBLE);
			isNew.setVisibility(View.GONE);
			isNew1.setVisibility(View.GONE);
		}
		
		return vi;
	}
	
	/**
	 * With a start time, the date block shows, isNew1 is hidden and isNew is the badge. Without
	 * one, the date block is hidden, isNew1 is the badge and isNew keeps its inflated state.
	 * Either badge is visible only while the channel has not been marked as shown.
	 */
	public void labelNew(View eventStartDate, View isNew, View isNew1, Channel channel){
	
		if(channel.getShowStartTime()){		
			eventStartDate.setVisibility(View.VISIBLE);
			isNew1.setVisibility(View.GONE);
			
			if(channel.getEventShowed())			
				isNew.setVisibility(View.GONE);		
			else	
				isNew.setVisibility(View.VISIBLE);		
		}
		else{
			eventStartDate.setVisibility(View.GONE);	
			
			if(channel.getEventShowed())			
				isNew1.setVisibility(View.GONE);		
			else	
				isNew1.setVisibility(View.VISIBLE);		
		}
	}

	/**
	 * Maps category codes 1 to 4 to fixed labels, with 3 and 4 sharing one label; any other code
	 * returns an empty string.
	 */
	public CharSequence getChannelType(int category)
	{
		String categoryStr="";

		if(category == 1)
			categoryStr = "TV Live!";
		else if(category == 2)
			categoryStr = "Radio Live!";
        else if(category == 3)
        	categoryStr = "Premium!";
        else if(category == 4)
        	categoryStr = "Premium!";

		return categoryStr;
	}

	/**
	 * Applies the same genre colour to the text and to the rectangle behind it.
	 */
	public void setGenreColor(Channel channel, TextView genre, LinearLayout rectGenre)
	{
		int color = getGenreColor(channel.getGenre());

		genre.setTextColor(color);
		rectGenre.setBackgroundColor(color);
	}

	/**
	 * Several genre codes share one colour. Codes with no branch, such as negatives or values
	 * above 21, fall back to black.
	 */
	private int getGenreColor(int genre)
	{
		int color;

		if(genre == 1 || genre == 2 || genre == 12)
			color = Color.rgb(255, 0, 0);
		else if(genre == 4 || genre == 5 || genre == 19)
			color = Color.rgb(255, 127, 0);
		else if(genre == 6 || genre == 17)
			color = Color.rgb(255, 0, 255);
		else if(genre == 7 || genre == 11 || genre == 14)
			color = Color.rgb(127, 0, 127);
		else if(genre == 9 || genre == 13 || genre == 15 || genre == 3)
			color = Color.rgb(0, 126, 126);
		else if(genre == 10)
			color = Color.rgb(0, 108, 0);
		else if(genre == 16)
			color = Color.rgb(139, 139, 0);
		else if(genre == 18)
			color = Color.rgb(128, 0, 0);
		else if(genre == 0 || genre == 8)
			color = Color.rgb(153, 102, 51);
		else if(genre == 20)
			color = Color.rgb(64, 0, 128);
		else if(genre == 21)
			color = Color.rgb(0, 64, 128);
		else
			color = Color.rgb(0, 0, 0);

		return color;
	}

	/**
	 * Picks the unit from integer-divided durations: minutes if under 60, hours plus any leftover
	 * minutes if under 24 hours, otherwise whole days. For example, 5,400,000 ms is 90 minutes,
	 * which is not under 60, and 1 hour, so the result is "(1h 30min.)".
	 */
	public CharSequence getPeriod(long startTime, long endTime)
	{
		long period = endTime - startTime;

		if(period/60000 < 60)
			return "("+(period/60000)+"min.)";
		else if(period/3600000 < 24)
			return "("+(period/3600000)+"h"+getMin(period)+")";
		else return "("+(period/86400000)+"giorni)";
	}

	/**
	 * Subtracts the whole hours to get the remainder in milliseconds. An exact hour prints
	 * nothing, while a remainder between 1 and 59,999 ms prints " 0min.".
	 */
	private String getMin(long period)
	{
		long min = period - (period/3600000)*3600000;
		String minStr = "";

		if(min > 0)
			minStr = " "+(min/60000)+"min.";

		return minStr;
	}
}
