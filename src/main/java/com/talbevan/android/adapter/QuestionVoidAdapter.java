/*
 * Adapter over Question objects that reuses the question_item row layout and fills only its title,
 * from getQuestion.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Question;

import java.util.ArrayList;

/**
 * Shows the blank question a survey without questions gets as an empty question row: no number,
 * no marker, no arrow.
 */
public class QuestionVoidAdapter extends ArrayAdapter<Question> {
	private ArrayList<Question> questions;

	public QuestionVoidAdapter(Context context, int textViewResourceId, ArrayList<Question> questions) {
		super(context, textViewResourceId, questions);
		this.questions = questions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every field is written on each call, so a newly inflated row and a recycled one look
		// alike. The number text is emptied, isNew is hidden but still takes its space, and
		// questionImage loses its background through resource 0.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.question_item, null);
		}
		((TextView) v.findViewById(R.id.questionNum)).setText("");
		((TextView) v.findViewById(R.id.title)).setText(questions.get(position).getQuestion());
		v.findViewById(R.id.isNew).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.questionImage).setBackgroundResource(0);
		return v;
	}
}
