/*
 * Streams a survey-sync response with Jackson and applies it to the local survey, question and
 * answer tables. parseSurvey dispatches on key names: deletions go to the two delete methods, new
 * and modified arrays go to insertOrReplace for the matching table, and surveySynch stores the
 * sync value and ends parsing. While rows are written, insertOrReplace collects the ids of
 * affected events in changedEventIds. parseSurvey resets that list on each call and, when
 * sendRefreshNotify is set, walks it once parsing finishes. Each array is handled with its own
 * store instance, and inserts also get their own transaction.
 */
package com.talbevan.android.db.json.jackson;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class parse survey and insert it into DB.
 * You must call parseSurvey() with the stream of the survey list.
 *
 */
public class JacksonParserSurvey {

	private Context context;
	private boolean sendRefreshNotify;
	private SharedPreferences settings;
	private String column;
	private String values;

	/**
	 * Event ids without duplicates, in the order they were first seen during one parseSurvey call.
	 */
	private ArrayList<Long> changedEventIds;

	private static final JsonFactory sJsonFactory = new JsonFactory();

	public JacksonParserSurvey(Context context, boolean sendRefreshNotify,
			SharedPreferences settings) {
		this.context = context;
		this.sendRefreshNotify = sendRefreshNotify;
		this.settings = settings;
	}

	public String getName() {
		return "Jackson";
	}

	public void parseSurvey(InputStream in)
	{

		// insert id new objects into this array. For each element in this array
		// send notify
		changedEventIds = new ArrayList<Long>();

		try {
			JsonParser jParser = sJsonFactory.createJsonParser(in);

			while (jParser.nextToken() != null) {

				// parse deleted survey array
				if (jParser.getText().equalsIgnoreCase("deletedSurvey")) {
					// Surveys are deleted one by one through the store, while questions and
					// answers below go through a single batched statement.
					delete(jParser);

					// parse deleted question array
				} else if  (jParser.getText().equalsIgnoreCase("deletedQuestion")) {

					delete(jParser, column, values, "idQuestion", "question");

					// parse deleted answer array
				} else if (jParser.getText().equalsIgnoreCase("deletedAnswer")) {

					delete(jParser, column, values, "idAnswer", "answer");

					// parse synch value
				} else if (jParser.getText().equalsIgnoreCase("surveySynch")) {

					jParser.nextToken();
					int synchSurvey = Integer.parseInt(jParser.getText());
					Log.i("JacksonParserSurvey", "SynchSurvey: " + synchSurvey
							+ " terminated");
					// store synchSurvey
					EvletoMGR.storeInt("survey", synchSurvey,
							settings);

					// must close parser to stop the code
					jParser.close();
					// The break skips the rest of the stream, but the refresh step still runs
					// because it follows the loop.
					break;

				// parse survey list
				} else if (jParser.getText().equalsIgnoreCase("newSurvey")
						|| jParser.getText().equalsIgnoreCase("modifiedSurvey")) {

					insertOrReplace(jParser, "survey");

					
					
				// parse question list
				} else if (jParser.getText().equalsIgnoreCase("newQuestion")
						|| jParser.getText().equalsIgnoreCase(
								"modifiedQuestion")) {

					insertOrReplace(jParser, "question");

					
				// parse answer list
				} else if (jParser.getText().equalsIgnoreCase("newAnswer")
						|| jParser.getText().equalsIgnoreCase("modifiedAnswer")) {

					insertOrReplace(jParser, "answer");

					
				}
			}
			jParser.close();

			// Reached only when no IOException was thrown; a failure anywhere in the stream sends
			// no refresh at all.
			if (sendRefreshNotify) {
				// activate notification for all event
				for (Long idEvent : changedEventIds) {
					EvletoMGR.refreshSurveys(context, idEvent);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void insertOrReplace(JsonParser jParser, String dbName)
			throws IOException, JsonParseException {

		// last event id found in parsing
		long idEvent = 0;

		SurveyStore dbSurvey = new SurveyStore(context);

		SQLiteDatabase db = dbSurvey.beginTransaction();

		column = "";
		values = "";

		try {

			while (jParser.nextToken() != JsonToken.END_ARRAY) {

				if (jParser.getText().equalsIgnoreCase("{")) {

					ArrayList<Object> bindArgs = new ArrayList<Object>();

					// for each object
					while (jParser.nextToken() != JsonToken.END_OBJECT) {

						// key-value
						String currentName = jParser.getCurrentName();
						JsonToken jt = jParser.nextToken();
						
						String value = jParser.getText();
						Object arg = value;
						if (jt.isNumeric()) {
							// numbers are bound with their numeric type
							arg = jParser.getNumberValue();
							// A numeric idChannel on the row sets the event id. For a question
							// row, a numeric idSurvey is looked up instead, and the stored
							// survey's idEvent is used. A survey sent earlier in the same stream
							// was already committed by its own insertOrReplace call, so it can be
							// found here. Answer rows yield an event id only if they carry a
							// numeric idChannel.
							if (currentName.equalsIgnoreCase("idChannel"))
								// last channel id found in parsing
								idEvent = Long.parseLong(value);
							else if (currentName.equalsIgnoreCase("idSurvey"))
								// if insert question i dont have idEvent, so i
								// get it from the survey of the question
								if (dbName.equals("question")) {
									Survey s = dbSurvey.getSurvey(Long
											.parseLong(value));
									if (s != null)
										// last survey id found in parsing
										idEvent = s.getIdEvent();
								}
						}

						// Keys not listed for the target table are dropped, so only known column
						// names reach the SQL text.
						if (thereIsColumnOnDb(dbName, currentName)) {
							// db-query
							column = column + "," + currentName;
							values = values + ",?";
							bindArgs.add(arg);

						}
					} // end for object

					// Example: the question object {"idQuestion":3,"idSurvey":9}, with both keys
					// known, becomes insert or replace into question (idQuestion,idSurvey) values
					// (?,?) bound to [3, 9].
					column = "insert or replace into " + dbName + " ("
							+ column.substring(1) + ")";

					values = " values (" + values.substring(1) + ")";

					Log.i("JacksonParserSurvey", column + values);

					db.execSQL(column + values, bindArgs.toArray());

					// initialize for the next insert query
					column = "";
					values = "";

					// add id event if in array there isnot this idEvent
					if (idEvent != 0 && !changedEventIds.contains(idEvent))
						changedEventIds.add(idEvent);

				}

			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		dbSurvey.close();
	}

	/**
	 * Any table name other than survey or question falls through to the answer column list.
	 */
	private boolean thereIsColumnOnDb(String dbName, String columnsName) {

		if (dbName.equalsIgnoreCase("survey"))
			// check if the key is a column of the given table
			return SurveyStore.getAvailableOnSurvey().contains(columnsName);
		else if (dbName.equalsIgnoreCase("question"))
			return SurveyStore.getAvailableOnQuestion().contains(columnsName);
		else
			return SurveyStore.getAvailableOnAnswer().contains(columnsName);
	}
	
	//delete survey on local db
	private void delete(JsonParser jParser) throws IOException,
			JsonParseException {

		// The first token after the key should be '['. Each element is then a one-field object
		// whose value is the survey id.
		jParser.nextToken(); // [ or null
		Survey s;

		SurveyStore dbSurvey = new SurveyStore(context);

		while (jParser.nextToken() != JsonToken.END_ARRAY) {
			jParser.nextToken(); // id name
			jParser.nextToken(); // id

			// control if survey is stored before deleting
			s = dbSurvey.getSurvey(Long.parseLong(jParser.getText()));

			if (s != null)
				dbSurvey.deleteSurvey(context, s);

			jParser.nextToken(); // } or ,
		}

		dbSurvey.close();
	}
	
	
	//delete other survey object on local db
	private void delete(JsonParser jParser, String column, String values, String idName, String tableName) throws IOException,
	JsonParseException {
		// the string that contain the query
		String sColumn = "delete from " + tableName + " where ";
		String sValues = "";
		jParser.nextToken(); // [ or null
		
		SurveyStore dbSurvey = new SurveyStore(context);
		
		while (jParser.nextToken() != JsonToken.END_ARRAY) {
			jParser.nextToken(); // id name
			jParser.nextToken(); // id
			 // Long.parseLong lets only numeric text into the statement; a non-numeric id throws
			 // NumberFormatException, which the IOException handler in parseSurvey does not catch.
			 sValues = sValues + "," + Long.parseLong(jParser.getText());
			
			jParser.nextToken(); // } or ,
		}
		
		
		// nothing to delete
		if (!sValues.isEmpty()) {
			// db-query
			sValues = " " + idName + " in (" + sValues.substring(1) + ")";
		
			Log.i("JacksonParserSurvey", sColumn + sValues);
			
			dbSurvey.execSQL(sColumn + sValues);
		}
		
		dbSurvey.close();
	}

}
