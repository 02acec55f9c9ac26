/*
 * Handles push messages from the GCM client library. Registration and unregistration pass the
 * token to EvletoMGR. onMessage checks the extras in a fixed order (idProfile, idSurvey,
 * alertText, secondscreen) and handles the first one that is present and non-empty; with none of
 * them it treats the push as a new-event count. Each branch works on the "settings" preferences,
 * which onMessage loads into the shared static field before any branch reads it. The branches edit
 * local state (profile list, survey votes, badge), post a status-bar notification, or start a
 * background synchronisation thread.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.synch.DoSynchForPush;
import com.talbevan.android.utility.synch.SecondScreenSynch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Static and assigned on each onMessage call. isInBackGround reads it, so that method can only
	 * run after onMessage has loaded the preferences.
	 */
	private static SharedPreferences settings;

	@Override
	protected void onError(Context context, String error) {
		Log.d("GCMBaseIntentService", "onError: " + error);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d("GCMBaseIntentService", "onRegistered: " + regId);
		EvletoMGR.setPushToken(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d("GCMBaseIntentService", "onUnregistered: " + regId);
		EvletoMGR.expiredPushToken(context, regId);
	}

	@SuppressLint("UseValueOf")
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i("GCMIntentService", "Received PUSH");
		// Loaded first because the branches below and isInBackGround read or write these
		// preferences.
		settings				= context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// completeProfiles holds ids wrapped in dollar signs. For idProfile 7, removing "$7$"
		// turns "$3$$7$" into "$3$", and an id that is not listed leaves the string unchanged.
		if (intent.getStringExtra("idProfile") != null && !intent.getStringExtra("idProfile").equalsIgnoreCase("")) 
			EvletoMGR.storeString("completeProfiles", EvletoMGR.getString("completeProfiles", "", settings).replace("$"+intent.getStringExtra("idProfile")+"$", ""), settings);
		else if (intent.getStringExtra("idSurvey") != null && !intent.getStringExtra("idSurvey").equalsIgnoreCase("")) 
		{
			// The extra must be a decimal long; parseLong throws NumberFormatException otherwise,
			// and nothing here catches it.
			long idSurvey								= Long.parseLong(intent.getStringExtra("idSurvey"));
			Log.i("GCMIntentService", "Is idSurvey PUSH...I have to reset questionaire execution: "+idSurvey);
			SurveyStore dbSurvey						= new SurveyStore(context);
			Survey survey								= dbSurvey.getSurvey(idSurvey);
			// A survey that is not on this device (not synced here, or already deleted) has
			// nothing to reset.
			if (survey == null) {
				dbSurvey.close();
				return;
			}
			// Clearing the survey's vote date, and below each question's vote date and answer,
			// resets the whole questionnaire. The store is closed before refreshSurveys runs.
			survey.setVoteDate(0);
			dbSurvey.updateSurvey(survey);
			ArrayList<Question> questions				= dbSurvey.getQuestions(idSurvey);
			for (Question question:questions)
			{
				question.setVoteDate(0);
				question.setAnswerVoted("");
				dbSurvey.updateQuestion(question);
				Log.i("GCMIntentService", "I have to reset question execution: "+question.getId());
			}
			dbSurvey.close();
			
			EvletoMGR.refreshSurveys(context, survey.getIdEvent());
		} else if (intent.getStringExtra("alertText") != null && !intent.getStringExtra("alertText").equalsIgnoreCase("")){		
			String alertText = intent.getStringExtra("alertText");
			
			try {
				// The text arrives URL-encoded, so "Hello%20all" becomes "Hello all". If decoding
				// throws, the raw extra set just above is kept.
				alertText = URLDecoder.decode(intent.getStringExtra("alertText"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		    Log.i("GCMIntentService", "AlertMessage received: "+ alertText);
			// The message is stored under msgFromNotification and also shown, with sound, in the
			// notification.
			EvletoMGR.storeString("msgFromNotification", alertText, settings);
			GCMIntentService.generateNotification(context, alertText, true);
			
			// While the flag read by isInBackGround is set, sendNotificationOnOpenApp is also
			// called.
			if (!isInBackGround())
				EvletoMGR.sendNotificationOnOpenApp();
			
		} 
		else
			if (intent.getStringExtra("secondscreen") != null && !intent.getStringExtra("secondscreen").equalsIgnoreCase("")) {
				// With the second screen off the push is dropped; it carries no new-event count.
				if (!EvletoMGR.getBoolean("secondScreen", false, settings))
					return;
				Log.i("GCMIntentService", "SecondScreen notification received");
				// The finished flag is set to false before the sync thread starts, so it reads
				// false while that thread runs.
				EvletoMGR.storeBoolean("secondScreenSynchFinish", false, settings);
				EvletoMGR.secondScreenNotification();
				GCMIntentService.generateNotificationSound(context);
				Thread secondScreenThread		= new Thread(new SecondScreenSynch(context, settings));
				secondScreenThread.start();
			}
			else
			{
				// Default branch: none of the recognised extras is present, so the push carries a
				// new-event count.
				int cntNewEvent			= 0;
				// In the background the pushed count accumulates into the badge; otherwise the
				// badge is reset to 0 and no notification is posted.
				if(isInBackGround())
				{
				    // Example: a stored badge of 2 plus cntNewEvent "3" gives 5 and the text
				    // "thereAre 5 news". A total of 0 is neither stored nor notified. The extra
				    // must parse as an int.
				    cntNewEvent			= EvletoMGR.getInt("badge", 0, settings) + Integer.parseInt(intent.getStringExtra("cntNewEvent"));
					if(cntNewEvent!=0)
					{
						EvletoMGR.storeInt("badge", cntNewEvent, settings);
						String message	= context.getString(R.string.thereAre)+" "+cntNewEvent+" "+context.getString(R.string.news);
						GCMIntentService.generateNotification(context, message, false);
					}
				}
				else
					EvletoMGR.storeInt("badge", 0, settings);
				
				// The synchronisation thread starts in every case of this branch, whether or not a
				// notification was shown.
				Thread getData		= new Thread(new DoSynchForPush(context, settings));
				getData.start();
			}
		}	
	/**
	 * Returns the negation of the stored isInBackGround flag, which fragments set true in onResume
	 * and false in onPause. With no stored value, the default false makes this return true.
	 */
	private boolean isInBackGround()
	{
		return !EvletoMGR.getBoolean("isInBackGround", false, settings);
	}
	  
	/**
	 * Builds a notification that cancels itself on tap. It opens HomeLandscape when the isTablet
	 * resource is true, else HomePortrait, and CLEAR_TOP with SINGLE_TOP lets an existing instance
	 * be reused.
	 */
	private static void generateNotification(Context context, String message, Boolean sound) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent				= null;
		String title							= context.getString(R.string.app_name);
		if(context.getResources().getBoolean(R.bool.isTablet))
			notificationIntent					= new Intent(context, HomeLandscape.class);
		else
			notificationIntent					= new Intent(context, HomePortrait.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and no flags, an equal PendingIntent already held by the system is
		// reused.
		PendingIntent intent					= PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		NotificationCompat.Builder mBuilder		= new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo_notification).setContentTitle(title)
				.setContentText(message).setContentIntent(intent).setWhen(when).setAutoCancel(true);
		if(sound)
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// The fixed id 0 makes each new message replace the previous notification instead of
		// stacking.
		notificationManager.notify(0, mBuilder.build());
		
	}
	
	/**
	 * Posts a sound-only notification under its own id 1234, so it does not replace the id-0
	 * message notification.
	 */
	private static void generateNotificationSound(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		builder.setSmallIcon(R.drawable.logo_notification).setDefaults(Notification.DEFAULT_SOUND);
		notificationManager.notify(1234, builder.build());
	}
	
}
