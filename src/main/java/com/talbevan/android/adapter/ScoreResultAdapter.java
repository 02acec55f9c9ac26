/*
 * Renders each Answer as a score row: the answer text holds a minimum and a maximum separated by a
 * semicolon, and each row shows those bounds, the average passed to the constructor, and a
 * progress bar placing that average between them.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Answer;

import java.util.ArrayList;

public class ScoreResultAdapter extends ArrayAdapter<Answer> {

	private ArrayList<Answer> answers;
	@SuppressWarnings("unused")
	private int progress;
	private int avg;

	public ScoreResultAdapter(Context context, int textViewResourceId,
			ArrayList<Answer> answers, int avg) {
		super(context, textViewResourceId, answers);
		this.answers = answers;
		this.avg = avg;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.answer_score_result, null);
		}
		// The answer must split into at least two parts, both integers for the bar below; for
		// example "1;5" gives a minimum of 1 and a maximum of 5.
		String arr[] = answers.get(position).getAnswer().split(";");
		TextView min = (TextView) v.findViewById(R.id.min);
		TextView value = (TextView) v.findViewById(R.id.value);
		min.setText(arr[0]);
		value.setText(avg + "");
		TextView max = (TextView) v.findViewById(R.id.max);
		max.setText(arr[1]);
		ProgressBar progressBar = (ProgressBar) v
				.findViewById(R.id.progressBar);
		// The bar is shifted so the minimum sits at zero: with min 1, max 5 and avg 3, the bar's
		// max is 4 and its progress is 2.
		progressBar.setMax((Integer.parseInt(arr[1]) - Integer
				.parseInt(arr[0])));
		progressBar.setProgress(avg - Integer.parseInt(arr[0]));
		return v;
	}

	public int getProgress() {
		return progress;
	}
}
