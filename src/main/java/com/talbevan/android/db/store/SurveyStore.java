/*
 * Keeps surveys, their questions and each question's answers in three SQLite tables, and turns
 * rows into Survey, Question and Answer objects. Rows link by id: a question row carries its
 * survey's idSurvey, and an answer row carries its question's idQuestion. Each list is sorted by
 * the integer column n. Flags are stored as TEXT and read back with new Boolean(String). The
 * public data methods are synchronized on the store, and since Java locks are reentrant,
 * deleteNoLive can call the other getters and deleters while holding the lock. Questions whose
 * answer type is liking are kept out of getSurveys and getQuestions and are returned alone by
 * getLikingQuestionForEvent.
 */
package com.talbevan.android.db.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Answer;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.utility.imageloader.FileCache;

import java.util.ArrayList;
import java.util.Date;

/**
 * The lint warning is suppressed because the getters parse the stored TEXT flags with the new
 * Boolean(String) constructor rather than Boolean.valueOf.
 */
@SuppressLint("UseValueOf")
public class SurveyStore extends SQLiteOpenHelper {
	 
	/**
	 * Any change to this number makes Android call onUpgrade on the next open, which drops and
	 * rebuilds all three tables.
	 */
	private static final int DATABASE_VERSION = 45;
	private static final String DATABASE_NAME = "survey.db";
	private static final String TABLE_SURVEY = "survey";
	private static final String TABLE_QUESTION = "question";
	private static final String TABLE_ANSWER = "answer";
	/**
	 * Column names are shared across tables: one constant names the column in every table that has
	 * it. For example, idSurvey is the survey table's key and also the question row's link to its
	 * survey.
	 */
	private static final String KEY_ALLOWED_MSG = "allowedMessage";
	private static final String KEY_ANSWER = "answer";
	private static final String KEY_QUESTION = "question";
	private static final String KEY_DISCOVERED = "discovered";
	private static final String KEY_ANSWER_TYPE = "answerType";
	private static final String KEY_ANSWER_VOTED = "answerVoted";
	private static final String KEY_SHOW_VOTER_COUNT = "showVoterCount";
	private static final String KEY_SHOW_AUDIENCE_RESULT = "showAudienceResult";
	private static final String KEY_SHOW_PARTIAL_RESULT = "showPartialResult";
	private static final String KEY_ID_PROFILE = "idProfile";
	private static final String KEY_START_TIME = "startTime";
	private static final String KEY_END_TIME = "endTime";
	private static final String KEY_VOTE_DATE = "voteDate";
	private static final String KEY_IMAGE_URL = "imageURL";
	private static final String KEY_URL = "logoURL";
	private static final String KEY_DEADLINE = "deadline";
	private static final String KEY_ENTERMESSAGE = "enterMessage";
	private static final String KEY_DONEMESSAGE = "doneMessage";
		
	private static final String KEY_ID_SURVEY = "idSurvey";
	private static final String KEY_TITLE = "name";
	private static final String KEY_ID_CHANNEL = "idChannel";
	private static final String KEY_ID_QUESTION = "idQuestion";

	private static final String KEY_ID_ANSWER = "idAnswer";
	/**
	 * Column n holds the sort position, and the survey, question and answer lists are ordered by
	 * it ascending.
	 */
	private static final String KEY_ORDER_BY = "n";


	public static int getDatabaseVersion() {
		return DATABASE_VERSION;
	}

	/**
	 * The database file is not opened here; it is opened or created on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public SurveyStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Drops and recreates the three tables, so every stored row is lost. Each statement goes
	 * through execSQL, which opens and then closes the database. A failed statement is only
	 * logged, so the later statements still run. The column lists here must stay identical to
	 * those in onCreate.
	 */
	public synchronized void onResetSurvey() {
		execSQL("DROP TABLE IF EXISTS  " + TABLE_SURVEY);
		execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTION);
        execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWER);
	    execSQL("CREATE TABLE " + TABLE_SURVEY + "("
			+ KEY_ID_SURVEY + " LONG PRIMARY KEY," + KEY_TITLE + " TEXT,"
			+ KEY_IMAGE_URL + " TEXT," + KEY_ID_CHANNEL + " LONG,"
			+ KEY_SHOW_AUDIENCE_RESULT + " TEXT," + KEY_SHOW_VOTER_COUNT + " TEXT,"
			+ KEY_SHOW_PARTIAL_RESULT + " TEXT," 
			+ KEY_END_TIME + " LONG,"
			+ KEY_ALLOWED_MSG + " TEXT," +
			KEY_START_TIME + " LONG,"
			+ KEY_ORDER_BY +" INT,"
			+ KEY_DEADLINE +" LONG,"
			+ KEY_DONEMESSAGE + " TEXT,"
			+ KEY_VOTE_DATE + " LONG,"
			+ KEY_ENTERMESSAGE + " TEXT,"
			+ KEY_ID_PROFILE + " LONG"
			+ ")");

		execSQL("CREATE TABLE " + TABLE_QUESTION + "("
			+ KEY_ID_QUESTION + " LONG PRIMARY KEY," + KEY_ID_SURVEY + " LONG,"
			+ KEY_QUESTION + " TEXT," + KEY_URL + " TEXT,"
			+ KEY_ANSWER_TYPE + " TEXT," + KEY_ANSWER_VOTED + " TEXT,"
			+ KEY_DISCOVERED + " TEXT," + KEY_ORDER_BY +" INT,"
			+ KEY_DEADLINE +" LONG,"
			+ KEY_VOTE_DATE + " LONG,"
			+ KEY_ID_PROFILE + " LONG"
			+ ")");

		execSQL("CREATE TABLE " + TABLE_ANSWER + "("
			+ KEY_ID_ANSWER + " LONG PRIMARY KEY," + KEY_ID_QUESTION + " LONG,"
			+ KEY_ANSWER + " TEXT," + KEY_ORDER_BY +" INT"+ ")");

	}
	
	
	// Creating Tables
	@Override
	public synchronized  void onCreate(SQLiteDatabase db) {
		
		// The helper calls this only when the database file does not exist yet. LONG columns get
		// SQLite's numeric affinity, and LONG PRIMARY KEY is not a rowid alias, so ids are
		// whatever the caller inserts. The flag columns are TEXT holding "true" or "false".
		final String CREATE_SURVEY_TABLE = "CREATE TABLE " + TABLE_SURVEY + "("
				+ KEY_ID_SURVEY + " LONG PRIMARY KEY," + KEY_TITLE + " TEXT,"
				+ KEY_IMAGE_URL + " TEXT," + KEY_ID_CHANNEL + " LONG,"
				+ KEY_SHOW_AUDIENCE_RESULT + " TEXT," + KEY_SHOW_VOTER_COUNT + " TEXT,"  
				+ KEY_SHOW_PARTIAL_RESULT + " TEXT," 
				+ KEY_END_TIME +" LONG," +
				KEY_ALLOWED_MSG + " TEXT," +
				KEY_START_TIME + " LONG,"
				+ KEY_ORDER_BY +" INT," +
				 KEY_DEADLINE +" LONG,"
				 + KEY_DONEMESSAGE + " TEXT,"
				 + KEY_VOTE_DATE + " LONG,"
				 + KEY_ENTERMESSAGE + " TEXT,"
				 + KEY_ID_PROFILE + " LONG"
				 + ")";
		db.execSQL(CREATE_SURVEY_TABLE);

		final String CREATE_QUESTION_TABLE = "CREATE TABLE " + TABLE_QUESTION + "("
				+ KEY_ID_QUESTION + " LONG PRIMARY KEY," + KEY_ID_SURVEY + " LONG,"
				+ KEY_QUESTION + " TEXT," + KEY_URL + " TEXT,"
				+ KEY_ANSWER_TYPE + " TEXT," + KEY_ANSWER_VOTED + " TEXT,"
				+ KEY_DISCOVERED + " TEXT," + KEY_ORDER_BY +" INT,"
				+ KEY_DEADLINE +" LONG,"
				+ KEY_VOTE_DATE +" LONG,"
				+ KEY_ID_PROFILE +" LONG"
				+ ")";
		db.execSQL(CREATE_QUESTION_TABLE);
		
		final String CREATE_ANSWER_TABLE = "CREATE TABLE " + TABLE_ANSWER + "("
				+ KEY_ID_ANSWER + " LONG PRIMARY KEY," + KEY_ID_QUESTION + " LONG,"
				+ KEY_ANSWER + " TEXT," + KEY_ORDER_BY +" INT"+ ")";
		db.execSQL(CREATE_ANSWER_TABLE);

}
	/**
	 * Returns a fresh list of the survey table's column names in table order, so a caller may
	 * modify it.
	 */
	public static ArrayList<String> getAvailableOnSurvey() {
		
		ArrayList<String> availableColumns = new ArrayList<String>();
		availableColumns.add(KEY_ID_SURVEY);
		availableColumns.add(KEY_TITLE);
		availableColumns.add(KEY_IMAGE_URL);
		availableColumns.add(KEY_ID_CHANNEL);
		availableColumns.add(KEY_SHOW_AUDIENCE_RESULT);
		availableColumns.add(KEY_SHOW_VOTER_COUNT);
		availableColumns.add(KEY_SHOW_PARTIAL_RESULT);
		availableColumns.add(KEY_END_TIME);
		availableColumns.add(KEY_ALLOWED_MSG);
		availableColumns.add(KEY_START_TIME);
		availableColumns.add(KEY_ORDER_BY);
		availableColumns.add(KEY_DEADLINE);
		availableColumns.add(KEY_DONEMESSAGE);
		availableColumns.add(KEY_VOTE_DATE);
		availableColumns.add(KEY_ENTERMESSAGE);
		availableColumns.add(KEY_ID_PROFILE);

		return availableColumns;
	}
	
	/**
	 * Starts with the survey id, title and image URL names, then lists the question table's
	 * columns in table order, with idSurvey appearing a second time among them.
	 */
	public static ArrayList<String> getAvailableOnQuestion() {
		
		ArrayList<String> availableColumns = new ArrayList<String>();
		availableColumns.add(KEY_ID_SURVEY);
		availableColumns.add(KEY_TITLE);
		availableColumns.add(KEY_IMAGE_URL);
		
		availableColumns.add(KEY_ID_QUESTION);
		availableColumns.add(KEY_ID_SURVEY);
		availableColumns.add(KEY_QUESTION);
		availableColumns.add(KEY_URL);
		availableColumns.add(KEY_ANSWER_TYPE);
		availableColumns.add(KEY_ANSWER_VOTED);
		availableColumns.add(KEY_DISCOVERED);
		availableColumns.add(KEY_ORDER_BY);
		availableColumns.add(KEY_DEADLINE);
		availableColumns.add(KEY_VOTE_DATE);
		availableColumns.add(KEY_ID_PROFILE);

		return availableColumns;
	}
	
	/**
	 * Returns a fresh list of the answer table's four column names in table order.
	 */
	public static ArrayList<String> getAvailableOnAnswer() {
		
		ArrayList<String> availableColumns = new ArrayList<String>();
		availableColumns.add(KEY_ID_ANSWER);
		availableColumns.add(KEY_ID_QUESTION);
		availableColumns.add(KEY_ANSWER);
		availableColumns.add(KEY_ORDER_BY);

		return availableColumns;
	}

	
	/**
	 * oldVersion and newVersion are ignored. Every upgrade drops the three tables and calls
	 * onCreate, so all stored surveys, questions and answers are discarded.
	 */
	@Override
	public synchronized  void onUpgrade(SQLiteDatabase db, int oldVersion, 
			int newVersion) {
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SURVEY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWER);

		onCreate(db);
	}
	
	/**
	 * Synchronized on the Reading method
	 */
	public synchronized SQLiteDatabase getReadeableDb(){
		// Returns null when opening throws, so the exception does not reach the caller.
		SQLiteDatabase smartdoxadb = null;
		
		try{
			smartdoxadb = this.getReadableDatabase();
		}
		catch(Exception e){
			
		}
		
		return smartdoxadb;
	}
	
	//delete all survey, question and answer for all the event not live
	public synchronized void deleteNoLive(Context context, ArrayList<Channel> events) {
			// For each channel, the survey row is deleted first and its questions and answers
			// afterwards. This order still works because those lookups go by id in their own
			// tables. getSurveys is called with false, so surveys with any end time are included.
			// Surveys that contain a liking question are filtered out by getSurveys, so they stay
			// in place along with their questions and answers.
			for(Channel event : events){
				ArrayList <Survey> surveys = getSurveys(event.getId(), false);
				for (Survey survey : surveys){
					Log.i("DatabaseHandler","Survey in old event "+ survey.getId()+" .I'm strarting to erase it");
					deleteSurvey(context, survey);
					ArrayList <Question> questions = getQuestions(survey.getId());
					for(Question question : questions){
						Log.i("DatabaseHandler","Question in old event "+ question.getId()+" .I'm strarting to erase it");
						deleteQuestion(question);
						ArrayList <Answer> answers = getAnswers(question.getId());
						for (Answer answer : answers){
							Log.i("DatabaseHandler","Answer in old event "+answer.getIdAnswer() +" .I'm strarting to erase it");
							deleteAnswer(answer);
						}
					}
				}
			}
}
	
	/**
     * 
     * @param id
     * @return Survey pointer, or null if it cannot be read
     */
	
	public synchronized Survey getSurvey(long id) {
		
		// The query filters on the primary key, so at most one row comes back; the end-time
		// ordering has no effect on a single row.
		SQLiteDatabase db = getReadeableDb();
		Survey survey = null;
		 Cursor cursor = null;
	        cursor = db.query(TABLE_SURVEY, new String[] {
						KEY_ID_SURVEY,
						KEY_TITLE,
						KEY_IMAGE_URL,
						KEY_ID_CHANNEL,
						KEY_SHOW_AUDIENCE_RESULT,
						KEY_SHOW_VOTER_COUNT,
						KEY_SHOW_PARTIAL_RESULT,
						KEY_END_TIME,
						KEY_ALLOWED_MSG,
						KEY_START_TIME,
						KEY_ORDER_BY,
						KEY_DEADLINE,
						KEY_DONEMESSAGE,
						KEY_VOTE_DATE,
						KEY_ENTERMESSAGE,
						KEY_ID_PROFILE
						}, 
		KEY_ID_SURVEY + "=? ",
		new String[] { String.valueOf(id) },
		 null, null, KEY_END_TIME+" asc", null);
	        if (cursor != null)
	            cursor.moveToFirst();
	       
	// If no row matched, moveToFirst leaves the cursor before the first row, so the first getLong
	// throws and the catch returns null. The finally block still closes the cursor.
	try {
			survey = new Survey();
			survey.setId(cursor.getLong(0));
			survey.setTitle(cursor.getString(1));
			survey.setIconURL(cursor.getString(2));
			survey.setIdEvent(cursor.getLong(3));
			// new Boolean(String) gives true only for "true" in any letter case, so null or any
			// other text reads as false.
			survey.setShowAudienceResult(new Boolean(cursor.getString(4)));
			survey.setShowVoterCount(new Boolean(cursor.getString(5)));
			survey.setShowPartialResult(new Boolean(cursor.getString(6)));
			survey.setEndTime(cursor.getLong(7));
			survey.setAllowedMessage(new Boolean(cursor.getString(8)));
			survey.setStartTime((cursor.getLong(9)));
			survey.setDeadline(cursor.getInt(11));
			survey.setDoneMessage(cursor.getString(12));
			survey.setVoteDate(cursor.getLong(13));
			survey.setEnterMessage(cursor.getString(14));
			survey.setIdProfile(cursor.getLong(15));
		   } catch (Exception e) {
	    		return null;
	    		
			   } finally {
				if (cursor != null)
					cursor.close();}
			return survey;
	}
	
	/**
     * Getting All Survey that have no question of type liking
     * @return surveyList, the array list of survey
     * 
     * @param idEvent: return all survey with survey.idChannel=idEvent
     * @param isEvalForm: if false will return all survey with survey.idChannel=idEvent
     * 							if true will return only the survey with survey.idChannel=idEvent and survey.endTime > now 
     */	
	public synchronized ArrayList<Survey> getSurveys(long idEvent, boolean isEvalForm){
		
		ArrayList<Survey> surveyList = new ArrayList<Survey>();
		SQLiteDatabase db = this.getWritableDatabase();
		
		 String whereClause = null;
	        String[] whereArgs = null;
	         
	        // With isEvalForm set, the end time is compared with the current time in milliseconds.
	        // For example, a survey ending at 1000 is kept only while now is below 1000. A NULL
	        // end time fails the comparison, so that survey is dropped.
	        if (isEvalForm) {
	            whereClause = KEY_ID_CHANNEL + "=? and " + KEY_END_TIME + " > ?";
	            whereArgs =  new String[]{String.valueOf(idEvent), String.valueOf(new Date().getTime())};
	           } else {
	        	whereClause = KEY_ID_CHANNEL+"=?";
		        whereArgs = new String[]{String.valueOf(idEvent)}; 
	            
	        }
		 Cursor cursor = db.query(TABLE_SURVEY, new String[] {
					KEY_ID_SURVEY,
					KEY_TITLE,
					KEY_IMAGE_URL,
					KEY_ID_CHANNEL,
					KEY_SHOW_AUDIENCE_RESULT,
					KEY_SHOW_VOTER_COUNT,
					KEY_SHOW_PARTIAL_RESULT,
					KEY_END_TIME,
					KEY_ALLOWED_MSG,
					KEY_START_TIME,
					KEY_ORDER_BY,
					KEY_DEADLINE,
					KEY_DONEMESSAGE,
					KEY_VOTE_DATE,
					KEY_ENTERMESSAGE,
					KEY_ID_PROFILE
				}, 
				whereClause,
				whereArgs,
				 null, null, KEY_ORDER_BY+" asc", null);
		 if (cursor.moveToFirst()) {
		    do {
		    	// For each survey row, a second query looks for that survey's questions whose
		    	// answer type is exactly "liking"; SQLite's default = on TEXT is case-sensitive.
		    	Cursor cursorQuestion = db.query(TABLE_QUESTION, new String[] {
									KEY_ID_SURVEY,
									KEY_ANSWER_TYPE}, 
									KEY_ID_SURVEY + "=? and "+ KEY_ANSWER_TYPE+" =?",
									new String[] { String.valueOf(cursor.getLong(0)), "liking"},
									null, null, null, null);
		    	// Only surveys with no such question are returned. For example, if surveys 7 and 8
		    	// are found and 8 has one liking question, the list holds just survey 7.
		    	if(cursorQuestion.getCount() == 0){
		    		Survey survey = new Survey();
			        survey.setId(cursor.getLong(0));
			        survey.setTitle(cursor.getString(1));
			        survey.setIconURL(cursor.getString(2));
			        survey.setIdEvent(cursor.getLong(3));
			        survey.setShowAudienceResult(new Boolean(cursor.getString(4)));
			        survey.setShowVoterCount(new Boolean(cursor.getString(5)));
			        survey.setShowPartialResult(new Boolean(cursor.getString(6)));
			        survey.setEndTime(cursor.getLong(7));
					survey.setAllowedMessage(new Boolean(cursor.getString(8)));
					survey.setStartTime((cursor.getLong(9)));
					survey.setDeadline(cursor.getInt(11));
					survey.setDoneMessage(cursor.getString(12));
					survey.setVoteDate(cursor.getLong(13));
					survey.setEnterMessage(cursor.getString(14));
					survey.setIdProfile(cursor.getLong(15));
		        // Adding survey to list
		        surveyList.add(survey);
		        
		    	}
		    	// The inner cursor is closed on every pass, whether or not the survey was added.
		    	cursorQuestion.close();
		    } while (cursor.moveToNext());
      }
		 if (cursor != null)
      cursor.close();
    return surveyList;
}
	
	/**
     * Updating a survey
     */
	public synchronized  int updateSurvey(Survey survey) {
		
		// Only the vote date is written; the other Survey fields are not stored. Returns the
		// number of rows changed, which is 0 when no survey has that id.
		SQLiteDatabase db = this.getWritableDatabase();
		 
		ContentValues values = new ContentValues();
		values.put(KEY_VOTE_DATE, survey.getVoteDate());
		// updating row
		  return db.update(TABLE_SURVEY, values, KEY_ID_SURVEY + " = ?",
		           new String[] { String.valueOf(survey.getId()) });
	}
	
	
	/**
     * Deleting single survey
     */
	public synchronized void deleteSurvey(Context context, Survey survey) {
		
		// The cached image is keyed by the appURL string resource plus the image name, so it is
		// cleared only when a non-empty name is set. Only the survey row is deleted afterwards;
		// its questions and answers stay.
		FileCache fileCache = new FileCache(context);
		if((survey.getImgName() != null)&&(!survey.getImgName().equalsIgnoreCase(""))){
			fileCache.clear(context.getString(R.string.appURL)+survey.getImgName());
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		   db.delete(TABLE_SURVEY, KEY_ID_SURVEY + " = ?",
		           new String[] { String.valueOf(survey.getId()) });
	}
	//To get the question of type liking
	public  synchronized Question getLikingQuestionForEvent(long eventID) {
		
		// Walks every survey of the channel and, within each survey, its questions in n order
		// until a liking one is found.
		SQLiteDatabase db = this.getWritableDatabase();
		Question question = null;
		
		Cursor cursor = db.query(TABLE_SURVEY, new String[] {
			KEY_ID_SURVEY}, 
			KEY_ID_CHANNEL + "=?",
			new String[] { String.valueOf(eventID) },
			 null, null, null, null);
			
	 if (cursor.moveToFirst()) {
	   do {
		   Cursor cursorQuestion = db.query(TABLE_QUESTION, new String[] {
					KEY_ID_QUESTION,
					KEY_ID_SURVEY,
					KEY_QUESTION,
					KEY_URL,
					KEY_ANSWER_TYPE,
					KEY_ANSWER_VOTED,
					KEY_DISCOVERED,
					KEY_ORDER_BY
		}, 
		KEY_ID_SURVEY + "=?",
		new String[] { String.valueOf(cursor.getLong(0)) },
		 null, null, KEY_ORDER_BY+" asc", null);
		 if (cursorQuestion.moveToFirst()) {
			   do {
		// Unlike the SQL filter in getSurveys, this comparison ignores letter case.
		if(cursorQuestion.getString(4).equalsIgnoreCase("liking")){
		        question = new Question();
			    question.setId(cursorQuestion.getLong(0));
			    question.setIdSurvey(cursorQuestion.getLong(1));
			    question.setQuestion(cursorQuestion.getString(2));
			    question.setIconURL(cursorQuestion.getString(3));
			    question.setAnswerType(cursorQuestion.getString(4));
			    question.setAnswerVoted(cursorQuestion.getString(5));
			    question.setDiscovered(new Boolean(cursorQuestion.getString(6)));
			    // break leaves only the question loop while the survey loop goes on, so a liking
			    // question in a later survey replaces one found earlier. The result is null when
			    // no survey has one. Surveys come in no set order, because that query has no ORDER
			    // BY.
			    break;
			   	     }
			   } while (cursorQuestion.moveToNext());
	            } 
		 cursorQuestion.close();
        } while (cursor.moveToNext());
	            } 
	 if (cursor != null)
    cursor.close();
	return question;
	
}

	/**
     * Getting single question with id
     */
	public synchronized  Question getQuestion(long id) {
		
		// Lookup is by primary key. With no matching row, the first getLong throws and null is
		// returned after the cursor is closed.
		SQLiteDatabase db = getReadeableDb();
		Question question = null;
		 Cursor cursor = null;
	        cursor = db.query(TABLE_QUESTION, new String[] {
	         			KEY_ID_QUESTION,
	        			KEY_ID_SURVEY,
	        			KEY_QUESTION,
	        			KEY_URL,
	        			KEY_ANSWER_TYPE,
	       				KEY_ANSWER_VOTED,
	       				KEY_DISCOVERED,
	       				KEY_ORDER_BY,
	       				KEY_DEADLINE,
	       				KEY_VOTE_DATE
	       				}, 
	       				KEY_ID_QUESTION + "=?",
	       				new String[] { String.valueOf(id) },
	       				 null, null, KEY_ORDER_BY+" asc", null);
	        if (cursor != null)
	            cursor.moveToFirst();
	        	
		try {
			question = new Question();
		    question.setId(cursor.getLong(0));
		    question.setIdSurvey(cursor.getLong(1));
		    question.setQuestion(cursor.getString(2));
		    question.setIconURL(cursor.getString(3));
		    question.setAnswerType(cursor.getString(4));
		    question.setAnswerVoted(cursor.getString(5));
		    // The discovered flag is read as true only when the stored text is "true" in any case,
		    // matching how updateQuestion writes it.
		    question.setDiscovered(new Boolean(cursor.getString(6)));
		    question.setDeadline(cursor.getInt(8));
		    question.setVoteDate(cursor.getLong(9));
		   } catch (Exception e) {
	    		return null;
			   } finally {
					if (cursor != null){  
						cursor.close();
					}
		   } 
		return question;
	}
	
	 /**
     * Getting All question
     * @return questionList list of question except if the type is liking
     */
	 
	public synchronized  ArrayList<Question> getQuestions(long surveyID) {
		
		ArrayList<Question> questionsList = new ArrayList<Question>();
		SQLiteDatabase db = this.getWritableDatabase();
		 
		Cursor cursor = db.query(TABLE_QUESTION, new String[] {
					KEY_ID_QUESTION,
					KEY_ID_SURVEY,
					KEY_QUESTION,
					KEY_URL,
					KEY_ANSWER_TYPE,
					KEY_ANSWER_VOTED,
					KEY_DISCOVERED,
					KEY_ORDER_BY,
					KEY_DEADLINE,
					KEY_VOTE_DATE
		}, 
		KEY_ID_SURVEY + "=?",
		new String[] { String.valueOf(surveyID) },
		 null, null, KEY_ORDER_BY+" asc", null);
		
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	      // Questions whose answer type is liking, in any letter case, are skipped, so the list
	      // holds only the other questions in n order.
	      if(!cursor.getString(4).equalsIgnoreCase("liking")){
	    	  Question question = new Question();
	    	  question.setId(cursor.getLong(0));
	    	  question.setIdSurvey(cursor.getLong(1));
	    	  question.setQuestion(cursor.getString(2));
	    	  question.setIconURL(cursor.getString(3));
	    	  question.setAnswerType(cursor.getString(4));
	    	  question.setAnswerVoted(cursor.getString(5));
	    	  question.setDiscovered(new Boolean(cursor.getString(6)));
	    	  question.setDeadline(cursor.getInt(8));
	    	  question.setVoteDate(cursor.getLong(9));
	    	  questionsList.add(question);
	       }
	      } while (cursor.moveToNext());
	         }
	    if (cursor != null)
	    cursor.close();
	    return questionsList;
  }
		
	/**
     * Updating a question
     */
	public synchronized  int updateQuestion(Question question) {
		
		// Writes the survey link, the voted answer, the discovered flag and the vote date; the
		// question text, type and order stay as stored. getDiscovered must be non-null, since
		// toString is called on it to produce "true" or "false".
		SQLiteDatabase db = this.getWritableDatabase();
		 
        ContentValues values = new ContentValues();
        values.put(KEY_ID_SURVEY, question.getIdSurvey());
        values.put(KEY_ANSWER_VOTED, question.getAnswerVoted());
        values.put(KEY_DISCOVERED, question.getDiscovered().toString());
        values.put(KEY_VOTE_DATE, question.getVoteDate());
 
        // updating row
        return db.update(TABLE_QUESTION, values, KEY_ID_QUESTION + " = ?",
                new String[] { String.valueOf(question.getId()) });
    }
	
	/**
     * Deleting single question
     */
	public synchronized  void deleteQuestion(Question question) {
		
		// Only the question row is removed; its answers need their own deleteAnswer calls, as
		// deleteNoLive does.
		SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_QUESTION, KEY_ID_QUESTION + " = ?",
                new String[] { String.valueOf(question.getId()) });
       
	}
	
	/**
     * 
     * @param idQuestion Id of a question
     * @return array list of answer
     */
	 
	public synchronized  ArrayList<Answer> getAnswers(long idQuestion) {
		
		ArrayList<Answer> answerList = new ArrayList<Answer>();
		
		// Rows come back in n order, but the order value itself is not copied into the Answer.
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query(TABLE_ANSWER, new String[] {
			KEY_ID_ANSWER,
			KEY_ID_QUESTION,
			KEY_ANSWER,
			KEY_ORDER_BY	
		}, 
		KEY_ID_QUESTION + "=?",
		new String[] { String.valueOf(idQuestion) },
		 null, null, KEY_ORDER_BY+" asc", null);
		
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	            Answer answer = new Answer();
	            answer.setIdAnswer(cursor.getLong(0));
	            answer.setIdQuestion(cursor.getLong(1));
	            answer.setAnswer(cursor.getString(2));
	            answerList.add(answer);
	        } while (cursor.moveToNext());
	    } 
	    if (cursor != null)
	    cursor.close();
	    return answerList;
    }
	
	/**
     * Deleting single answer
     */
	public synchronized  void deleteAnswer(Answer answer) {
		
		SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by the answer's primary key, so at most one row is removed.
        db.delete(TABLE_ANSWER, KEY_ID_ANSWER + " = ?",
                new String[] { String.valueOf(answer.getIdAnswer()) });
       }
	
	/**
	 * Begin a transaction and return the database it runs on
	 */
	public SQLiteDatabase beginTransaction(){
		// This method is not synchronized. The caller ends the transaction on the returned object
		// and must call setTransactionSuccessful before endTransaction to keep the changes.
		SQLiteDatabase db = getReadeableDb();
		db.beginTransaction();
		return db;
	}
	
	/**
	 * Runs one statement on the database from getReadeableDb. An SQL error is logged rather than
	 * thrown, so the caller cannot tell that the statement failed. The database is closed after
	 * every statement, and the next call through the helper reopens it.
	 */
	public synchronized  void execSQL(String insertOrUpdate){
		SQLiteDatabase db = getReadeableDb();
		try{
			db.execSQL(insertOrUpdate);
		}
		catch(Exception e){
			Log.e("execSQL", e.getMessage());
		}
		db.close();
	}
	
}
