/*
 * Builds list rows for vote results, one per answer, each showing the answer text beside a number
 * label and a progress bar. All rows share one Result. For each answer, the id, label, Result and
 * bar are handed to EvletoMGR.calculatePercent. Rows are recycled without a holder, so the views
 * are looked up again on each call.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Answer;
import com.talbevan.android.db.pojo.Result;
import com.talbevan.android.utility.EvletoMGR;

import java.util.ArrayList;

/**
 * Adapter per la visualizzazione delle risposte nei risultati del voto
 *
 */
public class AnswerResultAdapter extends ArrayAdapter<Answer> {

	private ArrayList<Answer> answers;
	private Result result;

	public AnswerResultAdapter(Context context, int textViewResourceId, ArrayList<Answer> items, Result result) {
		super(context, textViewResourceId, items);
		this.answers = items;
		this.result = result;
	}

	/**
	 * Questo metodo fa un override della View e setta/recupera le relative View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.answer_result, null);
		}

		//Setto tutte le settings
		TextView label = (TextView) v.findViewById(R.id.label);
		// A TextView only runs its marquee while selected, so this lets long answer text scroll.
		label.setSelected(true);
		label.setEllipsize(TextUtils.TruncateAt.MARQUEE);	
		TextView	resultNum = (TextView) v.findViewById(R.id.resultNum);
		ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_bar);

		EvletoMGR.calculatePercent(answers.get(position).getIdAnswer(), resultNum, result, progress);
		label.setText(answers.get(position).getAnswer());

		return v;
	}
}
