/*
 * Runnable that writes one already-built Question back through a new SurveyStore when run, so the
 * database update can be moved off the calling thread.
 */
package com.talbevan.android.db.function;

import android.content.Context;

import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.store.SurveyStore;

/**
 * This thread update a question.
 */
public class UpdateQuestionThread implements Runnable {

	private Context context;// context of thread
	private Question question;

	public UpdateQuestionThread(Question question, Context context) {
		this.context = context;
		this.question = question;
	}

	/**
	 * Begins execution of thread
	 */
	public void run() {

		SurveyStore dbSurvey = new SurveyStore(context);

		dbSurvey.updateQuestion(question);
	}
}
