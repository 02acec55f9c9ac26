/*
 * Renders channels as list rows with an image and a name. Channels with a non-zero category also
 * get an authorization status label and a lock or unlock icon. getView inflates a fresh row per
 * call and hands the label text and color to setLabelStatus.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;

public class ChannelAdapter extends ArrayAdapter<Channel> {
	private Context context;
	private ArrayList<Channel> channels;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public ChannelAdapter(Context context, int textViewResourceId, ArrayList<Channel> objects) {
		super(context, textViewResourceId, objects);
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
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the channel itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(R.layout.channel_item, null);
		Channel channel = channels.get(position);
		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		TextView status = (TextView) vi.findViewById(R.id.status);
		ImageView arrow = (ImageView) vi.findViewById(R.id.arrow);
		if (channel.getImgUrl() != null && !channel.getImgUrl().equalsIgnoreCase("")) {
			// The image URL is the appURL string followed by the name Channel derives from the
			// stored image URL. A null or empty URL loads nothing.
			imageLoader.DisplayImage(context.getString(R.string.appURL) + channel.getImgName(channel.getImgUrl()), pic);
		}
		TextView name = (TextView) vi.findViewById(R.id.name);
		name.setText(channel.getName());
		// Category 0 channels show an empty status and the plain arrow. Other channels get a
		// status label, plus the unlock icon only when statusAuth is 3 and the lock icon
		// otherwise.
		if (channel.getCategory() != 0) {
			setLabelStatus(channel.getStatusAuth(), status);
			if (channel.getStatusAuth() != 3) {
				arrow.setImageResource(R.drawable.lock);
			} else {
				arrow.setImageResource(R.drawable.unlock);
			}
		} else {
			status.setText("");
			arrow.setImageResource(R.drawable.arrow);
		}

		return vi;

	}

	static class ViewHolder {
		TextView status;
		ImageView arrow;
		ImageView pic;

	}

	/**
	 * Maps statusAuth to a label and color: 1 requestSend and 2 validation in magenta, 3 active in
	 * green, 5 revocated in red. Any other value, such as 0 or 4, falls back to noActive in red.
	 * The text is the status string, a space, then the label.
	 */
	private void setLabelStatus(int statusAuth, TextView status) {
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
		} else if (statusAuth == 5) {
			lbl = context.getString(R.string.revocated);
			color = Color.RED;
		}
		status.setTextColor(color);
		status.setText(context.getString(R.string.status) + " " + lbl);
	}

}
