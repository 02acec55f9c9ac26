/*
 * Renders channels as grid cells with an image, an optional name, a premium badge, a count of open
 * events, and a badge for how many are new since last access. Cells flagged fake instead show a
 * placeholder image with the badge, the new-event count and the name hidden. getView inflates a
 * fresh cell per call from the channel at that position in the list shared with the superclass.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;

public class ChannelsGridAdapter extends ArrayAdapter<Channel> {

	private ArrayList<Channel> channels;
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public ChannelsGridAdapter(Context context, int layoutResourceId, ArrayList<Channel> objects) {
		super(context, layoutResourceId, objects);
		channels = objects;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public Channel getItem(int position) {
		return channels.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Channel channel = channels.get(position);
		View vi = inflater.inflate(R.layout.channels_grid_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.grid_item_image);
		TextView name = (TextView) vi.findViewById(R.id.grid_item_label);

		TextView eventCount = (TextView) vi.findViewById(R.id.eventCount);
		TextView eventDiff = (TextView) vi.findViewById(R.id.eventDiff);
		ProgressBar progress = (ProgressBar) vi.findViewById(R.id.progress);
		RelativeLayout badgeContainer = (RelativeLayout) vi.findViewById(R.id.badgeContainer);
		RelativeLayout channelCellBg = (RelativeLayout) vi.findViewById(R.id.channel_cell_bg);

		// The URL is built as the appURL string plus the image name Channel derives from the
		// stored URL. It is loaded only when that URL is non-empty.
		if (channel.getImgUrl() != null && !channel.getImgUrl().equalsIgnoreCase("")) {
			imageLoader.DisplayImage(context.getString(R.string.appURL) + channel.getImgName(channel.getImgUrl()), pic);
		}

		if (!channel.getIsFake()) {
			// When the name is not to be shown, the label's background container is hidden as well
			// and the text is cleared.
			if (getItem(position).getShowName()) {
				name.setText(getItem(position).getName());
			} else {
				channelCellBg.setVisibility(View.GONE);
				name.setText("");
			}
			// Only premium channels get the premium drawable as their badge background; others
			// keep the layout's default.
			if (getItem(position).getEventPremium())
				badgeContainer.setBackgroundResource(R.drawable.premium_channel);

            // Set Event count
            eventCount.setText(Integer.toString(getItem(position).getCountOpenEvents()));

            // The badge shows open events minus those counted at last access. A difference of 0
            // hides it, and above 99 it is capped at "99". For example, 130 and 20 give 110, shown
            // as 99, while 12 and 5 show 7.
            if (getItem(position).getCountOpenEvents() - getItem(position).getCountOpenEventsLastAccess() == 0) {
                eventDiff.setVisibility(View.GONE);
            } else {
                if (getItem(position).getCountOpenEvents() - getItem(position).getCountOpenEventsLastAccess() > 99) {
                    eventDiff.setVisibility(View.VISIBLE);
                    eventDiff.setText("99");
                } else {
                    eventDiff.setVisibility(View.VISIBLE);
                    eventDiff.setText(Integer.toString(getItem(position).getCountOpenEvents() - getItem(position).getCountOpenEventsLastAccess()));
                }
            }
        } else {
			// Fake cell
			badgeContainer.setVisibility(View.GONE);
			eventDiff.setVisibility(View.GONE);
			name.setText("");
			pic.setVisibility(View.INVISIBLE);
			pic.setImageResource(R.drawable.fake_cell);

			progress.setVisibility(View.INVISIBLE);
			pic.setVisibility(View.VISIBLE);
		}

		return vi;
	}

}
