/*
 * Builds list rows for the answers of a vote. Each row shows its 1-based number and the answer
 * text, with a check image marked when the answer id is among the checked ids. The checked ids
 * come from whichever of Vote or VoteEvalForm the chosen constructor received, and the Vote is
 * tested first. A ViewHolder on each inflated row caches the check image, so recycled rows skip
 * that lookup.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.Vote;
import com.talbevan.android.VoteEvalForm;
import com.talbevan.android.db.pojo.Answer;

import java.util.ArrayList;

/**
 * Adapter per la risposta del voto
 *
 */
public class AnswerAdapter extends ArrayAdapter<Answer> {

	private ArrayList<Answer> answers;
	private Context context;
	private Vote vote = null;
	private VoteEvalForm voteEval = null;

	/**
	 * Stored as the row's tag when the row is first inflated and read back whenever that row is
	 * recycled.
	 */
	static class ViewHolder {
		ImageView check;
	}    

	public AnswerAdapter(Context context, int textViewResourceId, ArrayList<Answer> items, Vote vote) {
		super(context, textViewResourceId, items);
		this.answers = items;
		this.context = context;
		this.vote = vote;
	}
	
	public AnswerAdapter(Context context, int textViewResourceId, ArrayList<Answer> items, VoteEvalForm voteEval) {
		super(context, textViewResourceId, items);
		this.answers = items;
		this.context = context;
		this.voteEval = voteEval;
	}

	/**
	 * Questo metodo fa un override della View e setta/recupera le relative View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.answer_item, null);
			holder = new ViewHolder();
			holder.check = (ImageView) v.findViewById(R.id.checkAnswer);
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}

		//Setto tutte le settings
		TextView responseNum = (TextView) v.findViewById(R.id.responseNum);
		TextView label = (TextView) v.findViewById(R.id.label);	
		// A TextView only runs its marquee while selected, so this lets long answer text scroll.
		label.setSelected(true);
		label.setEllipsize(TextUtils.TruncateAt.MARQUEE);	
		// The number is position plus one, so position 0 shows the answer string followed by "
		// 1:".
		responseNum.setText(context.getString(R.string.answer) + " " + (position+1) + ":");
		label.setText(answers.get(position).getAnswer());
		
		if(vote != null){
			// The transparent branch matters because a recycled row may still carry the voted
			// drawable from another answer.
			if(vote.getCheckedId().size() > 0 && vote.getCheckedId().contains(answers.get(position).getIdAnswer()))
				holder.check.setBackgroundResource(R.drawable.voted);
			else
				holder.check.setBackgroundResource(R.drawable.transparent);
		}
		else if(voteEval != null){
			if(voteEval.getCheckedId().size() > 0 && voteEval.getCheckedId().contains(answers.get(position).getIdAnswer()))
				holder.check.setBackgroundResource(R.drawable.voted);
			else
				holder.check.setBackgroundResource(R.drawable.transparent);
		
		}
		return v;
	}

	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
	}
}
