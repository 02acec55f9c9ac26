/*
 * Shows a numeric answer as a slider. The answer text holds "min;max", the SeekBar range is max
 * minus min, and the label shows progress plus min. The latest progress and min stay in adapter
 * fields so getProgress returns the chosen score. After setEnabled(false), the listener snaps any
 * movement back to the stored progress.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Answer;

import java.util.ArrayList;

public class ScoreAdapter extends ArrayAdapter<Answer> {
	private ArrayList<Answer> answers;
	private boolean isNotBlocked=true;
	private SeekBar seekBar;
	private int progress, minInt;

	public ScoreAdapter(Context context, int textViewResourceId,ArrayList<Answer> answers, String answerVoted) {
		super(context, textViewResourceId, answers);
		this.answers = answers;
	}

	
	public boolean isEnabled() {
		return isNotBlocked;
    }

    public void setEnabled(boolean enabled) {
    	this.isNotBlocked = enabled;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.answer_score, null);
		}

		// The answer must hold two integers separated by ";" for the parsing below. For "1;10" the
		// bar runs from 0 to 9 and the label starts at 1.
		String[] split = answers.get(position).getAnswer().split(";");
		TextView min = (TextView) v.findViewById(R.id.min);
		TextView value = (TextView) v.findViewById(R.id.value);
		min.setText(split[0]);
		value.setText(split[0]);
		TextView max = (TextView) v.findViewById(R.id.max);
		max.setText(split[1]);
		// seekBar and minInt are adapter fields, so they hold the values of the row bound most
		// recently.
		seekBar = (SeekBar)v.findViewById(R.id.seek);
		minInt = Integer.parseInt(split[0]);
		seekBar.setMax(Integer.parseInt(split[1])-minInt);
		seekBar.setOnSeekBarChangeListener(new ChangeListener(value));
		
		return v;
	}
	
	/**
	 * Converts progress back to a score: progress 4 with min 1 returns 5.
	 */
	public int getProgress()
	{
		return progress+minInt;
	}
	
	public class ChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		private TextView value;
		public ChangeListener(TextView value)
		{
			this.value = value;
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
	
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While locked, the bar is pushed back to the last accepted progress, so the stored
			// score does not change.
			if(isEnabled())			
			{
				ScoreAdapter.this.progress=progress;
				value.setText(""+(ScoreAdapter.this.progress+minInt));
			}
			else
				seekBar.setProgress(ScoreAdapter.this.progress);
		}
	}
}
