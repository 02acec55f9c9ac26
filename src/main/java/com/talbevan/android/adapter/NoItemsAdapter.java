/*
 * Adapter that inflates R.layout.void_view for each entry of msgs and puts the entry's text into
 * the msg view, reusing a recycled row when one is given.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talbevan.android.R;

import java.util.ArrayList;

/**
 * Shows each message as a "nothing here" row, in place of an empty list.
 */
public class NoItemsAdapter extends ArrayAdapter<String> {
	/**
	 * The same list handed to ArrayAdapter, so getCount and msgs.get(position) cover the same
	 * entries.
	 */
	private ArrayList<String> msgs;

	public NoItemsAdapter(Context context, int textViewResourceId, ArrayList<String> msgs) {
		super(context, textViewResourceId, msgs);
		this.msgs = msgs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(R.layout.void_view, null);
		}
		((TextView) v.findViewById(R.id.msg)).setText(msgs.get(position));
		return v;
	}
}
