/*
 * Lists surveys for evaluation, one row per survey, showing the survey's icon, title, a
 * remaining-time breakdown, a start/end message and a marker for whether it has already been
 * filled in. EvletoMGR formats the time and date parts and performs the filled-in check. When a
 * survey carries no deadline of its own, the row falls back to the sum of its questions' deadlines
 * read from SurveyStore.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;

public class SurveysForEvalAdapter extends ArrayAdapter<Survey> {
	private ArrayList<Survey> surveys;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Context context;

	public SurveysForEvalAdapter(Context context, int textViewResourceId,
			ArrayList<Survey> surveys) {
		super(context, textViewResourceId, surveys);
		this.surveys = surveys;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	public int getCount() {
		return surveys.size();
	}

	public Survey getItem(int position) {
		return surveys.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Survey survey = getItem(position);
		// convertView is not reused: every call inflates a new row, so no label visibility or icon
		// carries over from a previously shown survey.
		View vi = inflater.inflate(R.layout.surveys_for_eval_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.pic);
		ImageView arrow = (ImageView) vi.findViewById(R.id.arrow);
		TextView description = (TextView) vi.findViewById(R.id.surveyTitle);
		TextView durationH = (TextView) vi.findViewById(R.id.surveyDeadLineH);
		TextView durationM = (TextView) vi.findViewById(R.id.surveyDeadLineM);
		TextView durationS = (TextView) vi.findViewById(R.id.surveyDeadLineS);
		TextView start = (TextView) vi.findViewById(R.id.surveyStart);

		// The icon is fetched only when the survey has a non-empty icon path, which is appended to
		// the app URL string resource.
		if (getItem(position).getIconURL() != null
				&& !getItem(position).getIconURL().equalsIgnoreCase(""))
			imageLoader.DisplayImage(context.getString(R.string.appURL)
					+ getItem(position).getIconURL(), pic);

		description.setText(survey.getTitle());
		int deadLineSplitted[] = null;

		// A deadline of 0 means the survey sets none, so the total of its questions' deadlines is
		// used instead.
		if (survey.getDeadline() != 0) {
			deadLineSplitted = EvletoMGR.getDeadLineString(survey.getDeadline());
		} else {
			deadLineSplitted = EvletoMGR
					.getDeadLineString(getDeadLineFromQuestions(survey));
		}

		// Indexes 0, 1 and 2 feed the hours, minutes and seconds labels, and each zero part is
		// hidden; a result of [0, 5, 0] shows only the minutes label.
		if (deadLineSplitted[0] != 0) {
			durationH.setText(deadLineSplitted[0]
					+ context.getString(R.string.hours));
			durationH.setVisibility(View.VISIBLE);
		} else
			durationH.setVisibility(View.GONE);
		if (deadLineSplitted[1] != 0) {
			durationM.setText(deadLineSplitted[1]
					+ context.getString(R.string.min));
			durationM.setVisibility(View.VISIBLE);
		} else
			durationM.setVisibility(View.GONE);
		if (deadLineSplitted[2] != 0) {
			durationS.setText(deadLineSplitted[2]
					+ context.getString(R.string.sec));
			durationS.setVisibility(View.VISIBLE);
		} else
			durationS.setVisibility(View.GONE);

		start.setText(EvletoMGR.evalFormDateMsg(context, survey.getStartTime(),
				survey.getEndTime()));

		// Surveys already completed get the voted icon in place of the arrow.
		if (EvletoMGR.isQuestionnaireCompiled(context, survey)) {
			arrow.setImageResource(R.drawable.voted);
		} else {
			arrow.setImageResource(R.drawable.arrow);
		}
		return vi;
	}

	/**
	 * Sums the deadline of each question stored for the survey. The store is closed before the
	 * loop runs, and a survey with no questions yields 0, which is then formatted like any other
	 * value.
	 */
	private long getDeadLineFromQuestions(Survey survey) {
		long deadLine = 0;
		SurveyStore dbSurvey = new SurveyStore(context);
		ArrayList<Question> questions = dbSurvey.getQuestions(survey.getId());
		dbSurvey.close();
		for (Question question : questions) {
			deadLine += question.getDeadline();
		}
		return deadLine;
	}

}
