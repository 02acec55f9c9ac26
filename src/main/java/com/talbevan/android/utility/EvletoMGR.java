/*
 * Acts as a static hub between the app's screens and its backend. Each request method builds a
 * Params set carrying the device's ANDROID_ID, posts it through a JSONParser to one action
 * endpoint together with a service name, and turns the reply into a return code, SharedPreferences
 * entries or local store updates. In many methods 99 means no reply was read and 98 means reading
 * it threw. Channel and survey synchs use integer semaphore keys in preferences and retry up to
 * three times. They then call back activities registered through the setActivityFor methods, to
 * refresh them or to report a network problem. The class also buffers analytics, flushed by
 * sendAnalytics, and holds date and percentage formatting helpers.
 */
package com.talbevan.android.utility;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.android.ChannelsGrid;
import com.talbevan.android.ChannelsPrivate;
import com.talbevan.android.EventEvalForm;
import com.talbevan.android.EventsLive;
import com.talbevan.android.Live;
import com.talbevan.android.R;
import com.talbevan.android.StartEvleto;
import com.talbevan.android.SurveysQuestions;
import com.talbevan.android.TabSurveysQuestions;
import com.talbevan.android.db.json.JSONParser;
import com.talbevan.android.db.json.jackson.JacksonParserChannel;
import com.talbevan.android.db.json.jackson.JacksonParserSurvey;
import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Card;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Coupon;
import com.talbevan.android.db.pojo.FidelityObj;
import com.talbevan.android.db.pojo.Gallery;
import com.talbevan.android.db.pojo.Gift;
import com.talbevan.android.db.pojo.ListOfAnalytics;
import com.talbevan.android.db.pojo.Message;
import com.talbevan.android.db.pojo.Notice;
import com.talbevan.android.db.pojo.Params;
import com.talbevan.android.db.pojo.Profile;
import com.talbevan.android.db.pojo.Question;
import com.talbevan.android.db.pojo.Result;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.pojo.VoteResponse;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.comparator.NoticesOrder;
import com.talbevan.android.utility.view.EvletoActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "SimpleDateFormat" })
public class EvletoMGR {
	// Holds the most recent request made by the interactive methods, so disconnect() can cut it
	// short; methods that create a local JSONParser are outside its reach.
	private static JSONParser jParser;
	// Kept apart from jParser so the notice request started by getNotice has its own handle, and
	// disconnect() aborts it whatever else is running.
	private static JSONParser jParserAlerts;
	// Set by refreshChannels and cleared by refreshChannelGrid, so the grid is redrawn after a
	// synch only when a change was reported in between.
	public static boolean thereIsMod = false;
	private static ChannelsGrid channelsGridAct; 
	private static ChannelsPrivate channelsPrivateAct;
	public static EventsLive eventsLiveAct;
	private static SurveysQuestions surveysQuestionsAct;
	public static TabSurveysQuestions tabSurveysQuestionsAct; 
	private static EventEvalForm eventEvalAct;
	private static Live liveAct;
	// One list of open connections per screen; disconnect(int) picks a list by code, closes every
	// connection in it and replaces it with a fresh empty list.
	public static ArrayList<HttpURLConnection> EventsLiveConns = new ArrayList<HttpURLConnection>();
	public static ArrayList<HttpURLConnection> ChannelsGridConns = new ArrayList<HttpURLConnection>();
	public static ArrayList<HttpURLConnection> ChannelsPrivateConns = new ArrayList<HttpURLConnection>();
	public static ArrayList<HttpURLConnection> TwitterConns = new ArrayList<HttpURLConnection>();
	public static ArrayList<HttpURLConnection> NoticeConns = new ArrayList<HttpURLConnection>();
	public static ArrayList<HttpURLConnection> SurveysConns = new ArrayList<HttpURLConnection>();
	private static EvletoActivity evletoAct;
	// Timeout in milliseconds set on each tracked connection just before disconnect, so a blocked
	// read gives up almost at once.
	private static int timeoutForkill = 5;
	private static StartEvleto startAct;
	
	// Per-area analytics buffers, each built with a short tag; sendAnalytics reads each one and
	// replaces it with an empty buffer carrying the same tag.
	public static ListOfAnalytics analyticsOfChannels;
	public static ListOfAnalytics analyticsOfHome;
	public static ListOfAnalytics analyticsOfSurvey;
	public static ListOfAnalytics analyticsOfAnswer;
	public static ListOfAnalytics analyticsOfBlog;
	public static ListOfAnalytics analyticsOfTwitter;
	public static ListOfAnalytics analyticsOfEvalForm;
	public static ListOfAnalytics analyticsOfPressedUrl;
	public static ListOfAnalytics analyticsOfSecondScreenHome;
	public static ListOfAnalytics analyticsOfSecondScreen;
	
	public static int cid;
	public static int lac;
	public static int latitudeFromCell; 
	public static int longitudeFromCell;
	
	// Set when sendAnalytics runs; checkIfINeedConfig consumes it to decide whether the app config
	// must be fetched again.
	public static boolean returnFromBg = false;
	
	// Every request goes to the same endpoint, appURL plus "/action"; the helpers below only
	// return the resource string naming which service that endpoint should run.
	private static String serverAction(Context ctx){
		return ctx.getString(R.string.appURL) + "/action";}
	private static String getChannelSynchService(Context ctx){
		return ctx.getString(R.string.getChannels); }
	private static String getAppConfigSynchService(Context ctx){
		return ctx.getString(R.string.getAppConfig); }
	private static String getLetVote(Context ctx){
		return ctx.getString(R.string.letVote);}
	private static String getLetMessage(Context ctx){
		return ctx.getString(R.string.letMessage);}
	private static String getResult(Context ctx){
		return ctx.getString(R.string.getResult);}
	private static String getSurveySynchService(Context ctx){
		return ctx.getString(R.string.getSurveys); }
	private static String getProfileSynchService(Context ctx){
		return ctx.getString(R.string.getProfiles); }
	// ANDROID_ID is the device key sent as idDevice with nearly every request, so server records
	// are tied to this value.
	private static String getDeviceId(Context ctx){
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);}
	private static String getChannelPremiumReq(Context ctx){
		return ctx.getString(R.string.channelPremiumReq);}
	private static String getUnsubscribeChannel(Context ctx){
		return ctx.getString(R.string.unsubscribeChannel);}
	private static String getMessage(Context ctx){
		return ctx.getString(R.string.getMessage);}
	private static String getVoteMessage(Context ctx){
		return ctx.getString(R.string.getVoteMessage);}
	private static String getNotice(Context ctx){
		return ctx.getString(R.string.getNotice);}
	private static String getChatInfoServ(Context ctx){
		return ctx.getString(R.string.chatInfo);}
	private static String getPushToken(Context ctx){
		return ctx.getString(R.string.setPushToken);}
	private static String getExpiredPushToken(Context ctx){
		return ctx.getString(R.string.expiredPushToken);}
	private static String getEvalFormInfo(Context ctx){
		return ctx.getString(R.string.setEvalFormInfo);}
	private static String getSendAnalytics(Context ctx){
		return ctx.getString(R.string.sendAnalytics);}
	private static String getSecondScreenDataService(Context ctx){
		return ctx.getString(R.string.secondScreenDataService);}
	private static String getFidelityCard(Context ctx){
		return ctx.getString(R.string.getFidelityCards);}
	private static String getGiftList(Context ctx){
		return ctx.getString(R.string.getGiftList);}
	private static String getRequestGift(Context ctx){
		return ctx.getString(R.string.requestGift);}
	private static String getAccountReq(Context ctx){
		return ctx.getString(R.string.setAccount);}
	private static String getAccountStatus(Context ctx){
		return ctx.getString(R.string.getAccountStat);}
	private static String getCoupon(Context ctx){
		return ctx.getString(R.string.getCoupons);}
	private static String getPresence(Context ctx){
		return ctx.getString(R.string.getPresence);}
	private static String getAcceptFidelityRegulation(Context ctx){
		return ctx.getString(R.string.acceptFidelityRegulation);}
	private static String getFidelityRegulation(Context ctx){
		return ctx.getString(R.string.getFidelityRegulation);}
	private static String getProfileDef(Context ctx){
		return ctx.getString(R.string.getProfileDef);}
	private static String getProfileValueService(Context ctx){
		return ctx.getString(R.string.setProfileValue);}
	
	// Removes every notification this app has posted, through the system NotificationManager.
	public static void cancelAllNotification(Context context){
		NotificationManager mNotificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        mNotificationManager.cancelAll();
	}
	
	// Codes map to lists: 0 grid, 1 private channels, 2 live events, 3 notices, 4 Twitter, 5
	// surveys; any other code does nothing. The list field is replaced rather than cleared, so
	// callers holding the old list still see the closed connections.
	public static void disconnect(int whoIs){
		switch (whoIs) {
		case 0:  
			for(HttpURLConnection c : ChannelsGridConns){
				c.setConnectTimeout(timeoutForkill);
				c.setReadTimeout(timeoutForkill);
				c.disconnect();
			} ChannelsGridConns = new ArrayList<HttpURLConnection>();
			break;
		case 1: 
			for(HttpURLConnection c : ChannelsPrivateConns){
				c.setConnectTimeout(timeoutForkill);
				c.setReadTimeout(timeoutForkill);
				c.disconnect();
			} ChannelsPrivateConns = new ArrayList<HttpURLConnection>();
			break;
		case 2: 
			for(HttpURLConnection c : EventsLiveConns){
				c.setConnectTimeout(timeoutForkill);
				c.setReadTimeout(timeoutForkill);
				c.disconnect();
			} EventsLiveConns = new ArrayList<HttpURLConnection>();
			break;
		case 3: 
			for(HttpURLConnection c : NoticeConns){
				c.setConnectTimeout(timeoutForkill);
				c.setReadTimeout(timeoutForkill);
				c.disconnect();
			} NoticeConns = new ArrayList<HttpURLConnection>();
			break;
		case 4: 
			for(HttpURLConnection c : TwitterConns){
				c.setConnectTimeout(timeoutForkill);
				c.setReadTimeout(timeoutForkill);
				c.disconnect();
			} TwitterConns = new ArrayList<HttpURLConnection>();
			break;
		case 5: 
			for(HttpURLConnection c : SurveysConns){
				c.setConnectTimeout(timeoutForkill);
				c.setReadTimeout(timeoutForkill);
				c.disconnect();
			} SurveysConns = new ArrayList<HttpURLConnection>();
			break;
			
		default:
			break;
		}
	}
	
	// Each parser's connection is disconnected, given 1 ms timeouts and disconnected again, then
	// nulled so a second call skips it.
	public static void disconnect(){
		if (jParser != null && jParser.conn != null) { 
			jParser.conn.disconnect();
			jParser.conn.setConnectTimeout(1);
			jParser.conn.setReadTimeout(1);
			jParser.conn.disconnect();
			jParser.conn = null;
		}
		if (jParserAlerts != null && jParserAlerts.conn != null) { 
			jParserAlerts.conn.disconnect();
			jParserAlerts.conn.setConnectTimeout(1);
			jParserAlerts.conn.setReadTimeout(1);
			jParserAlerts.conn.disconnect();
			jParserAlerts.conn = null;
		}
	}
	
	   
	// Runs the channel synch on the caller's thread. The semaphore is reset to 0 first, and other
	// code can poll checkChannelSempahore to learn when the synch has finished.
	public static void channeleSynch(Context ctx, SharedPreferences sp){
		storeInt("channelSemaphore", 0, sp);
		JSONObject json; int tryN = 0;
		ChannelStore dbChannel = new ChannelStore(ctx);
		
		// Stops as soon as a try sets the semaphore to 1, or after three tries; a reply that is
		// null or fails to parse leaves it at 0 and the loop tries again.
		while (getInt("channelSemaphore", 0, sp) == 0 && tryN <3){
			tryN++;
			Log.i("EvletoMGR", "START SYNCH CHANNEL");
			// The stored "channel" value goes to the server as channelSynch, together with the
			// stored region, district and city.
			Integer channelSynch = getInt("channel", 0, sp);
				Params params = new Params();
				params.put("channelSynch", channelSynch);
				params.put("idDevice", getDeviceId(ctx));
				params.put("region", getString("adminArea", null, sp));
				params.put("district", getString("subAdminArea", null, sp));
				params.put("city", getString("locality", null, sp));
				// This local parser shadows the static field, so disconnect() cannot abort a synch
				// request.
				JSONParser jParser = new JSONParser();
				
				json = jParser.getJSONFromUrl(serverAction(ctx), getChannelSynchService(ctx), params.getAllParams());
				try {
					if(json != null  ){ 
						JacksonParserChannel jJP = new JacksonParserChannel(ctx,sp);
						// Parses the raw reply text again through the Jackson channel parser
						// rather than the org.json object; json only serves as the success test.
						jJP.parseChannel(EvletoMGR.fromString(jParser.getJson()));
						storeInt("channelSemaphore", 1, sp);
						// Redraws the grid only if thereIsMod was set, for example by
						// refreshChannels during parsing.
						refreshChannelGrid();
					}
				} catch (Exception e) {
					e.printStackTrace();
					storeInt("channelSemaphore", 0, sp);
				}finally{
					dbChannel.close();
				}
		}
		// Reaching three tries marks the semaphore done, so pollers stop waiting, and reports the
		// network problem to the registered activity.
		if(tryN == 3){//manage network problem
			storeInt("channelSemaphore", 1, sp);
			networkProblem();
		}
	}
	
	// Wraps the string's bytes in the platform default charset as a stream, for the Jackson
	// parsers.
	public static InputStream fromString(String str) {
		InputStream is = new ByteArrayInputStream(str.getBytes());
		return is;
	}
	// Mirrors channeleSynch for surveys, with surveySemaphore as the completion flag and the same
	// limit of three tries.
	public static void surveySynch(Context ctx, SharedPreferences sp){
		storeInt("surveySemaphore", 0, sp);
		JSONObject json; int tryN = 0; 
		boolean firstTime = true;
		SurveyStore dbSurvey = new SurveyStore(ctx);
		
		while (getInt("surveySemaphore", 0, sp) == 0 && tryN <3){
			tryN++;
			Log.i("EvletoMGR", "START SYNCH SURVEY");
				Integer surveySynch = getInt("survey", 0, sp);
				// A stored survey counter of 0 passes false as the firstTime argument to the
				// survey parser; any other value keeps it true.
				if (surveySynch == 0) {firstTime = false;}
				Params params = new Params();
				params.put("surveySynch", surveySynch);
				params.put("idDevice", getDeviceId(ctx));
				params.put("region", getString("adminArea", null, sp));
				params.put("district", getString("subAdminArea", null, sp));
				params.put("city", getString("locality", null, sp));
				JSONParser jParser = new JSONParser();
				
				json = jParser.getJSONFromUrl(serverAction(ctx), getSurveySynchService(ctx), params.getAllParams());
				try {
					if(json != null){
						JacksonParserSurvey jJP = new JacksonParserSurvey(ctx,firstTime,sp);
						jJP.parseSurvey(EvletoMGR.fromString(jParser.getJson()));
						storeInt("surveySemaphore", 1, sp);
				}
				}catch (Exception e) {
					e.printStackTrace();
					storeInt("surveySemaphore", 0, sp);
				}finally{
					dbSurvey.close();
				}
		}
		if(tryN == 3){//manage network problem
			storeInt("surveySemaphore", 1, sp);
			networkProblem();
		}
	}
	
	// Runs only while the "profile" flag is 0. Only a read reply sets the flag to 1, so a failed
	// or empty request leaves it at 0 and the next call tries again.
	public static void profileSynch(Context ctx, 
			SharedPreferences sp){
		if (getInt("profile", 0, sp)==0) {
		try { 
			Log.i("EvletoMGR", "START SYNCH PROFILE");
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			JSONParser jParser = new JSONParser();
	    	
			JSONObject json = jParser.getJSONFromUrl(serverAction(ctx), getProfileSynchService(ctx), params.getAllParams());
			if(json != null && !jParser.exception){
				int actionResult = (Integer)json.get("actionResult");
				if (actionResult == 0 && !json.isNull("completeProfiles")) {
					JSONArray completeProfiles = json.getJSONArray("completeProfiles");
					String textCompleteProfiles = "";
					// Wraps each profile id in dollar signs and concatenates them, e.g. [3, 7]
					// becomes "$3$$7$"; getProfileDef appends to the same format.
					for (int i = 0; completeProfiles.length() > i; i++) {
						textCompleteProfiles = textCompleteProfiles + "$" + (Integer)completeProfiles.get(i) + "$";
					} 
					storeString("completeProfiles", textCompleteProfiles, sp);
					storeInt("profile", 1, sp);
				} else {
					storeString("completeProfiles", "", sp);
					storeInt("profile", 1, sp);
				}
			}
			Log.i("EvletoMGR", "END SYNCH PROFILE");
		}catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		} else {
			Log.i("EvletoMGR", "Profile in Synch");
		}
	}
	
	// The timestamp is stored before the request, so checkIfINeedConfig treats the config as fresh
	// even when this call fails.
	public static void appConfigSynch(Context ctx, SharedPreferences sp){
			try { 
				storeLong("lastAppConfigTime", new Date().getTime(), sp);
				Log.i("EvletoMGR", "START SYNCH APP CONFIG");
				Params params = new Params();
				params.put("idDevice", getDeviceId(ctx));
				params.put("appSynch", getInt("appSynch", 0, sp));
				JSONParser jParser = new JSONParser();
		    	
				JSONObject json = jParser.getJSONFromUrl(serverAction(ctx), getAppConfigSynchService(ctx), params.getAllParams());
				if(json != null && !jParser.exception){
					// The server's new appSynch counter is stored and sent back on the next call.
					storeInt("appSynch", (Integer)json.get("appSynch"), sp);
					if (!json.isNull("lang")) storeString("lang", (String) json.get("lang"), sp);
					if (!json.isNull("secondScreen")) storeBoolean("secondScreen", (Boolean) json.get("secondScreen"), sp);
					if (!json.isNull("fidelityCard")) storeBoolean("fidelityCard", (Boolean) json.get("fidelityCard"), sp); 
					if (!json.isNull("privacyText")) storeString("privacyText", (String) json.get("privacyText"), sp); 
					if (!json.isNull("urlBannerSmartphone")) { 
						JSONArray urlBannerSmartphone = json.getJSONArray("urlBannerSmartphone");  
						// Joins the banner URLs with commas by re-reading the stored value: ["a",
						// "b"] stores "a" and then "a,b". An empty array leaves the previous value
						// unchanged.
						for (int i = 0; urlBannerSmartphone.length() > i; i++) {
							storeString("urlBannerSmartphone", i == 0 ? 
									urlBannerSmartphone.get(i).toString() : getString("urlBannerSmartphone", "", sp)+","+urlBannerSmartphone.get(i).toString() , sp);
						}  
					} 
					// An explicit false for hasBannerSmartphone clears the smartphone list even if
					// URLs were just stored above.
					if (!json.isNull("hasBannerSmartphone") && !json.getBoolean("hasBannerSmartphone")) {
						storeString("urlBannerSmartphone", "", sp);
					}
					// Tablet banners are joined the same way, but no flag clears them.
					if (!json.isNull("urlBannerTablet")) {
						JSONArray urlBannerTablet = json.getJSONArray("urlBannerTablet");					
						for (int i = 0; urlBannerTablet.length() > i; i++) {
							storeString("urlBannerTablet", i == 0 ? 
									urlBannerTablet.get(i).toString() : getString("urlBannerTablet", "", sp)+","+urlBannerTablet.get(i).toString(), sp);
						}   
					}  
					Log.i("EvletoMGR", "appSynch: " + getInt("appSynch", 0, sp));
				}
				Log.i("EvletoMGR", "END SYNCH APP CONFIG");
			}catch (JSONException e) {
				e.printStackTrace();
				networkProblem();
			}catch(Exception e) {
				e.printStackTrace();
				networkProblem();
			}
		
	}
	
	// Stored in the static jParser so disconnect() can abort it while the user waits on the
	// 10-second timeout.
	public static int sendChannelPrivatePermissionRequest(Context ctx, long channelId){
	JSONObject json = null; int actionResult = 99; 
	// The parser returns an object for every outcome, so one try is made. Returns 99 if the
	// reply has no readable actionResult.
	while (json == null) {
		Log.i("EvletoMGR", "START CHANNEL PRIVATE PERMISSION REQUEST");
		Params params = new Params();
		params.put("idChannel", channelId); 
		params.put("idDevice", getDeviceId(ctx)); 
		jParser = new JSONParser();
		jParser.setTimeout(10000);
	    json = jParser.getJSONFromUrl(serverAction(ctx), getChannelPremiumReq(ctx), params.getAllParams());
		if (json!= null) {
			try {
				actionResult = (Integer)json.get("actionResult");
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	return actionResult;
	}
	
	public static int sendChannelPrivatePermissionErase(Context ctx, long channelId){
	JSONObject json = null; int actionResult = 99; 
	// Same single try as the permission request, against the unsubscribe service.
	while (json == null) {
		Log.i("EvletoMGR", "START CHANNEL PRIVATE PERMISSION REQUEST");
		Params params = new Params();
		params.put("idChannel", channelId); 
		params.put("idDevice", getDeviceId(ctx)); 
		jParser = new JSONParser();
		jParser.setTimeout(10000);
	    json = jParser.getJSONFromUrl(serverAction(ctx), getUnsubscribeChannel(ctx), params.getAllParams());
		if (json!= null) {
			try {
				actionResult = (Integer)json.get("actionResult");
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	return actionResult;
	}
	
	// Sends a rating for a message; 99 stays when there is no reply or the parser flagged an
	// exception, and 98 marks an exception while reading it.
	public static int voteMessage(Context ctx, Long translateId, int voteNumber){
		JSONObject json; int actionResult = 99;
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idMessage", translateId);
			params.put("value", voteNumber);
			
			jParser = new JSONParser();
			jParser.setTimeout(6000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getVoteMessage(ctx), params.getAllParams());
			if(json != null && !jParser.exception){
				actionResult = (Integer)json.get("actionResult");
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Posts the selected answers as a ballot with the stored position and area. On result 0 it
	// also records the choice in the local question row, which isQuestionnaireCompiled later
	// reads.
	public static VoteResponse letVote(String selectedID, Long questionID, Context ctx, SharedPreferences sp){
		JSONObject json; int actionResult = 99;
		VoteResponse voteResponse = new VoteResponse();
		voteResponse.setActionResult(actionResult);
		SurveyStore dbSurvey = new SurveyStore(ctx);
		
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			// selectedID holds answer ids separated by semicolons; getBallot turns them into the
			// ballot text.
			params.put("ballot", getBallot(selectedID));
			params.put("latitude", getString("latitude", null, sp));
			params.put("longitude", getString("longitude", null, sp));
			params.put("region", getString("adminArea", null, sp));
			params.put("district", getString("subAdminArea", null, sp));
			params.put("city", getString("locality", null, sp));
			jParser = new JSONParser();
			jParser.setTimeout(6000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getLetVote(ctx), params.getAllParams());
			if(json != null && !jParser.exception){
				actionResult = (Integer)json.get("actionResult");
				voteResponse.setActionResult(actionResult);
				if (!json.isNull("notice")) voteResponse.setNotice((String) json.get("notice"));
				// A null questionID sends the vote without touching local storage.
				if (actionResult == 0 && questionID != null) {
					Question question = dbSurvey.getQuestion(questionID);
					question.setAnswerVoted(selectedID);
					dbSurvey.updateQuestion(question);
				} 
			}
		}catch (JSONException e) {
			actionResult = 98;
			voteResponse.setActionResult(actionResult);
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			voteResponse.setActionResult(actionResult);
			e.printStackTrace();
		}finally{
			dbSurvey.close();
		}
		return voteResponse;
	}
	
	// Starts at 98 instead of 99, so a missing reply and a read failure look the same to the
	// caller. eventTime is the device clock in milliseconds.
	public static VoteResponse evalFormInfo(Context ctx, long surveyId, String type){
		JSONObject json; int actionResult = 98;
		VoteResponse voteResponse = new VoteResponse();
		voteResponse.setActionResult(actionResult);
		SurveyStore dbSurvey = new SurveyStore(ctx);
		
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idSurvey", surveyId);
			params.put("type", type);
			params.put("eventTime", new Date().getTime());
			jParser = new JSONParser();
			jParser.setTimeout(20000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getEvalFormInfo(ctx), params.getAllParams());
			if(json != null){
				actionResult = (Integer)json.get("actionResult");
				voteResponse.setActionResult(actionResult);
				if (!json.isNull("notice")) voteResponse.setNotice((String) json.get("notice"));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			dbSurvey.close();
		}
		return voteResponse; 
	}
	
	// Posts an already-built parameter string; only the reply's actionResult is used, with 98 for
	// every failure.
	public static int sendAnalytics(Context ctx, String parameters){
		JSONObject json; int actionResult = 98;
		try { 
			jParser = new JSONParser();
			jParser.setTimeout(20000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getSendAnalytics(ctx), parameters);
			if(json != null){
				actionResult = (Integer)json.get("actionResult");
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		} 
		return actionResult; 
	}
	
	// Stores the second-screen schedule in preferences. The finally block always sets
	// secondScreenSynchFinish, so anyone waiting on that flag continues even after a failure.
	public static void synchSecondScreen(Context ctx, SharedPreferences sp){
		JSONObject json; 
		try { 
			jParser = new JSONParser();
			jParser.setTimeout(20000); 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("region", getString("adminArea", null, sp));
			params.put("district", getString("subAdminArea", null, sp));
			params.put("city", getString("locality", null, sp));
			
			Log.i("EvletoMGR", "Synch Second Screen request parameters: " + params.getAllParams());
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getSecondScreenDataService(ctx), params.getAllParams());
			if(json != null){
				Log.i("EvletoMGR", "JSON SecondScreen response: " + json);
				if (!json.isNull("expirationDate")) storeLong("expirationDateSS", (Long)json.get("expirationDate"), sp);
				// org.json yields an Integer for small numbers and a Long for large ones, so both
				// types are accepted and the Integer is widened.
				if (!json.isNull("idEvent")) storeLong("idEventSS", json.get("idEvent") instanceof Long ? 
						(Long)json.get("idEvent") : (Integer)json.get("idEvent"), sp); 
				if (!json.isNull("twitterUserHashtag")) storeString("twitterUserHashtagSS", (String)json.get("twitterUserHashtag"), sp); 
				
				if (!json.isNull("dataFrame")) {
					int frame;  
					JSONArray dataFrames = json.getJSONArray("dataFrame"); 
					// Each frame's values are stored under keys ending in its frame number, e.g.
					// frame 2 writes "title_tile2". A later frame with the same number overwrites
					// the earlier one.
					for (int i = 0; dataFrames.length() > i; i++) {
						JSONObject dataFrame = (JSONObject) dataFrames.get(i);
						frame = (Integer)dataFrame.get("frame");
						// An image URL wins over a video URL for the smartphone target; only one
						// of the two is written per frame.
						if (!dataFrame.isNull("urlImgTargetSP"))
							storeString("urlImgTargetSP_tile"+frame, 
									(String)dataFrame.get("urlImgTargetSP"), sp);
						else if (!dataFrame.isNull("urlVideoTargetSP"))  
							storeString("urlVideoTargetSP_tile"+frame, 
									(String)dataFrame.get("urlVideoTargetSP"), sp);
						
						// The same image-over-video choice is made for the tablet target.
						if (!dataFrame.isNull("urlImgTargetTB"))
							storeString("urlImgTargetTB_tile"+frame, 
									(String)dataFrame.get("urlImgTargetTB"), sp);
						else if (!dataFrame.isNull("urlVideoTargetTB"))
							storeString("urlVideoTargetTB_tile"+frame, 
									(String)dataFrame.get("urlVideoTargetTB"), sp);
						
						if (!dataFrame.isNull("urlImgPreview"))
							storeString("urlImgPreview_tile"+frame, 
									(String)dataFrame.get("urlImgPreview"), sp);
						
						if (!dataFrame.isNull("title"))
							storeString("title_tile"+frame, 
									(String)dataFrame.get("title"), sp);
						
						if (!dataFrame.isNull("idSurvey"))
							storeLong("idSurvey_tile"+frame, dataFrame.get("idSurvey") instanceof Long ? 
									(Long)dataFrame.get("idSurvey") : ((Integer)dataFrame.get("idSurvey")).longValue(), sp);
						
						if (!dataFrame.isNull("idQuestion"))
							storeLong("idQuestion_tile"+frame, dataFrame.get("idQuestion") instanceof Long ? 
									(Long)dataFrame.get("idQuestion") : ((Integer)dataFrame.get("idQuestion")).longValue(), sp);
						
						if (!dataFrame.isNull("idAnswerLike"))
							storeLong("idAnswerLike_tile"+frame, dataFrame.get("idAnswerLike") instanceof Long ? 
									(Long)dataFrame.get("idAnswerLike") : ((Integer)dataFrame.get("idAnswerLike")).longValue(), sp);
						
						if (!dataFrame.isNull("idAnswerDislike"))
							storeLong("idAnswerDislike_tile"+frame, dataFrame.get("idAnswerDislike") instanceof Long ? 
									(Long)dataFrame.get("idAnswerDislike") : ((Integer)dataFrame.get("idAnswerDislike")).longValue(), sp);
						
						if (!dataFrame.isNull("text"))
							storeString("text_tile"+frame, (String)dataFrame.get("text") , sp);
					} 
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			storeBoolean("secondScreenSynchFinish", true, sp);
		}
	}
	
	// Builds a FidelityObj from the cards array. A reply without "cards" throws before
	// actionResult is read, so the result becomes 98.
	public static FidelityObj getFidelityCards(Context ctx, 
			SharedPreferences sp){
		JSONObject json; int actionResult = 98; 
			FidelityObj fidelityObj = new FidelityObj();
		try { 
			jParser = new JSONParser();
			jParser.setTimeout(20000);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			
			Log.i("EvletoMGR", "Get Fidelity Cards request parameters: " + params.getAllParams());
			json = jParser.getJSONFromUrl(serverAction(ctx), getFidelityCard(ctx), params.getAllParams());
			if(json != null){
				Log.i("EvletoMGR", "JSON GetFidelityCards response: " + json);
				JSONArray cards = json.getJSONArray("cards");
				actionResult = (Integer)json.get("actionResult");
				for (int i = 0; cards.length() > i; i++) {
					JSONObject cardValue = (JSONObject) cards.get(i);
					Card card = new Card();
					if (!cardValue.isNull("idCard")) card.setIdCard(cardValue.get("idCard") instanceof Long ? 
							(Long)cardValue.get("idCard") : ((Integer)cardValue.get("idCard")).longValue());
					if (!cardValue.isNull("idProfile")) card.setIdProfile(cardValue.get("idProfile") instanceof Long ? 
							(Long)cardValue.get("idProfile") : ((Integer)cardValue.get("idProfile")).longValue());
					if (!cardValue.isNull("cardImgUrl")) card.setCardImgUrl((String)cardValue.get("cardImgUrl"));
					if (!cardValue.isNull("score")) card.setScore((Integer)cardValue.get("score"));
					if (!cardValue.isNull("status")) card.setStatus((Integer)cardValue.get("status"));
					if (!cardValue.isNull("emailSupport")) card.setEmailSupport((String)cardValue.get("emailSupport"));
						if (!cardValue.isNull("expirationDate")) card.setExpirationDate((Long)cardValue.get("expirationDate"));
					// Notices are joined into one preference string per card, keyed as id plus
					// "notices", with "$&@" between items, e.g. ["x", "y"] gives "x$&@y".
					if (!cardValue.isNull("notices")) {
						JSONArray notices = cardValue.getJSONArray("notices");
						for (int j = 0; notices.length() > j; j++) {
							storeString(card.getIdCard()+"notices", j == 0 ? 
									notices.get(j).toString() : getString(card.getIdCard()+"notices", "", sp)+"$&@"+notices.get(j).toString(), sp);
						}  
					}
					fidelityObj.addCard(card);
				}
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		fidelityObj.setActionResult(actionResult);
		return fidelityObj;
	}
	
	// Clears and refills the gift list of the object passed in, and returns that same object with
	// the new actionResult.
	public static FidelityObj getGiftList(Context ctx, long idCard, 
			FidelityObj fidelityObj){
		JSONObject json; int actionResult = 98; 
		try { 
			fidelityObj.getGifts().clear();
			jParser = new JSONParser();
			jParser.setTimeout(20000);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idCard", idCard);
			
			Log.i("EvletoMGR", "getGiftList request parameters: " + params.getAllParams());
			json = jParser.getJSONFromUrl(serverAction(ctx), getGiftList(ctx), params.getAllParams());
			if(json != null){
				Log.i("EvletoMGR", "JSON getGiftList response: " + json);
				actionResult = (Integer)json.get("actionResult");
				// Gifts are read only on result 0; any other result returns an empty list.
				if (actionResult == 0 && !json.isNull("gifts")) {
					JSONArray gifts = json.getJSONArray("gifts");
					for (int i = 0; gifts.length() > i; i++) {
						JSONObject giftValue = (JSONObject) gifts.get(i);
						Gift gift = new Gift();
						if (!giftValue.isNull("idGift")) gift.setIdGift(giftValue.get("idGift") instanceof Long ? 
								(Long)giftValue.get("idGift") : ((Integer)giftValue.get("idGift")).longValue());
						if (!giftValue.isNull("idProfile")) gift.setIdProfile(giftValue.get("idProfile") instanceof Long ? 
								(Long)giftValue.get("idProfile") : ((Integer)giftValue.get("idProfile")).longValue());
						if (!giftValue.isNull("giftImgUrl")) gift.setGiftImgUrl((String)giftValue.get("giftImgUrl"));
						if (!giftValue.isNull("descr")) gift.setDescr((String)giftValue.get("descr"));
						if (!giftValue.isNull("points")) gift.setPoints((Integer)giftValue.get("points"));
						if (!giftValue.isNull("giftType")) gift.setGiftType((Integer)giftValue.get("giftType"));
						if (!giftValue.isNull("expirationDate")) gift.setExpirationDate((Long)giftValue.get("expirationDate"));
						fidelityObj.addGift(gift);
					}
				}
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		fidelityObj.setActionResult(actionResult);
		return fidelityObj;
	} 
	
	// Coupons are read whatever the actionResult, whenever the array is present.
	public static FidelityObj getCoupons(Context ctx){
		JSONObject json; int actionResult = 98; 
			FidelityObj fidelityObj = new FidelityObj();
		try { 
			jParser = new JSONParser();
			jParser.setTimeout(20000);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			
			Log.i("EvletoMGR", "GetCoupons request parameters: " + params.getAllParams());
			json = jParser.getJSONFromUrl(serverAction(ctx), getCoupon(ctx), params.getAllParams());
			if(json != null){
				Log.i("EvletoMGR", "JSON GetCoupons response: " + json);
				actionResult = (Integer)json.get("actionResult");
				if(!json.isNull("coupons")) {
					JSONArray coupons = json.getJSONArray("coupons");
					for (int i = 0; coupons.length() > i; i++) {
						JSONObject cardValue = (JSONObject) coupons.get(i);
						Coupon coupon = new Coupon();
						if (!cardValue.isNull("idCoupon")) coupon.setIdCoupon(cardValue.get("idCoupon") instanceof Long ? 
								(Long)cardValue.get("idCoupon") : ((Integer)cardValue.get("idCoupon")).longValue());
						if (!cardValue.isNull("couponImgUrl")) coupon.setCouponImgUrl((String)cardValue.get("couponImgUrl"));
						if (!cardValue.isNull("expire")) coupon.setExpire((Long)cardValue.get("expire"));
						if (!cardValue.isNull("status")) coupon.setStatus((Integer)cardValue.get("status"));
						fidelityObj.addCoupon(coupon);
					}
				}
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		fidelityObj.setActionResult(actionResult);
		return fidelityObj;
	} 
	
	// Returns null on failure or on any non-zero result. It returns an empty list when the server
	// sends result 0 but no profile array.
	public static ArrayList<Profile> getProfileDef(Context ctx, long idProfile, SharedPreferences sp){
		JSONObject json; ArrayList<Profile> profiles = null;
		try { 
			jParser = new JSONParser();
			jParser.setTimeout(20000);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idProfile", idProfile);
			
			Log.i("EvletoMGR", "GetProfileDef request parameters: " + params.getAllParams());
			json = jParser.getJSONFromUrl(serverAction(ctx), getProfileDef(ctx), params.getAllParams());
			if(json != null){
				Log.i("EvletoMGR", "JSON GetProfileDef response: " + json);
				int actionResult = (Integer)json.get("actionResult");
				
				// The enter message is stored per profile id, e.g. "enterMessage5", before the
				// result is checked.
				if (!json.isNull("enterMessage")) storeString("enterMessage"+idProfile,
						(String)json.get("enterMessage"), sp);
				
				if(actionResult == 0) {
					profiles = new ArrayList<Profile>();
					if (actionResult == 0 && !json.isNull("profile")) {
						JSONArray profilesJSON = json.getJSONArray("profile");
						for (int i = 0; profilesJSON.length() > i; i++) {
							JSONObject profileJSON = (JSONObject) profilesJSON.get(i);
							Profile profile = new Profile();
							profile.setIdAttribute(profileJSON.get("idAttribute") instanceof Long ? 
									(Long)profileJSON.get("idAttribute") : ((Integer)profileJSON.get("idAttribute")).longValue());
							profile.setName((String)profileJSON.get("name"));
							profile.setMultiSelect((int)((Integer)profileJSON.get("multiSelect")));
							if (!profileJSON.isNull("required")) profile.setRequired(((Boolean)profileJSON.get("required")));
							JSONArray valuesJSON = profileJSON.getJSONArray("values");
							for (int j = 0; valuesJSON.length() > j; j++) {
								JSONObject valueJSON = (JSONObject) valuesJSON.get(j); 
								// A value carrying "code" is a code and caption choice; otherwise
								// it is read as a minValue to maxValue range.
								if (!valueJSON.isNull("code")) {
									profile.addValue((int)((Integer)valueJSON.get("code")), (String)valueJSON.get("caption"));
								} else {
									profile.addValue((int)((Integer)valueJSON.get("minValue")), (int)((Integer)valueJSON.get("maxValue")));
								}
							}
							profiles.add(profile);
						}
					} else {
						// A successful reply with no attributes marks this profile complete, using
						// the same "$id$" form that profileSynch writes.
						storeString("completeProfiles", getString("completeProfiles", "", sp)+"$"+idProfile+"$", sp);
					}
				}
			}
		}catch (JSONException e) {
			profiles = null;
			e.printStackTrace();
		}catch(Exception e) {
			profiles = null;
			e.printStackTrace();
		}
		return profiles;
	}
	
	// Builds one object with a repeated idAnswer key per id, e.g. "12;15" becomes
	// [{"idAnswer":12,"idAnswer":15}]; the ids are inserted unquoted.
	private static String getBallot(String answersId) {
		String ansers = "";
		String[] answersID = answersId.split(";");
		for (int i = 0; answersID.length > i; i++) {
			ansers = i == 0 ? "\"idAnswer\":"+answersID[0] : ""+ansers+",\"idAnswer\":"+answersID[i];
		}
		return "[{"+ansers+"}]";
	}
	
	// Posts free text tied to a survey question; 99 means no reply and 98 a failure while reading
	// it.
	public static int letMsg(Context ctx, long surveyId, long questionId, String msg){
		JSONObject json; int actionResult = 99;
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idSurvey", surveyId);
			params.put("idQuestion", questionId);
			params.put("text", msg);
			
			jParser = new JSONParser();
			jParser.setTimeout(6000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getLetMessage(ctx), params.getAllParams());
			if(json != null){
				actionResult = (Integer)json.get("actionResult");
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Stores the chat nickname and profile image for this device on the server.
	public static int setChatInfo(Context ctx, String nikname, String nikImage){
		JSONObject json; int actionResult = 99;
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("nickname", nikname);
			params.put("imageProfile", nikImage);
			
			jParser = new JSONParser();
			jParser.setTimeout(6000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getChatInfoServ(ctx), params.getAllParams());
			if(json != null){
				actionResult = (Integer)json.get("actionResult"); 
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Fetches a page of chat messages between two positions and advances the progress bar: 20
	// before the request, 25 after, 30 on a reply, 5 more per message and 100 at the end. The
	// method returns null whenever actionResult ends as 99 or 98.
	public static ArrayList<Message> getMessage(Context ctx, SharedPreferences sp, long eventID,
			Long beforePos, Long afterPos, ProgressBar progressBar, int filter){
		JSONObject json; int actionResult = 99;
		ArrayList<Message> messages = null;
		try {
			messages = new ArrayList<Message>();
			progressBar.setProgress(20);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idChannel", eventID);
			params.put("afterPos", afterPos);
			params.put("beforePos", beforePos);
			params.put("filter", filter);
			
			jParser = new JSONParser();
			jParser.setTimeout(5000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getMessage(ctx), params.getAllParams());
	    	progressBar.setProgress(25);
			if(json != null){
				progressBar.setProgress(30);
				actionResult = (Integer)json.get("actionResult");
				// Page bounds are stored per filter, e.g. filter 2 writes "firstPos2" and
				// "lastPos2", so each filtered view pages on its own.
				if (!json.isNull("firstPos")) storeLong("firstPos"+filter, json.getLong("firstPos"), sp);
				if (!json.isNull("lastPos")) storeLong("lastPos"+filter, json.getLong("lastPos"), sp);
				// The test looks at the whole reply text, so "chat" anywhere in it starts parsing.
				// If the array is then missing, the inner catch sets 98 and the list is dropped.
				if (json.toString().contains("chat")) {
					try {
						JSONArray array = json.getJSONArray("chat");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObj = array.getJSONObject(i);
							Message message = new Message();
							Long idMessage = null;
							if (!jsonObj.isNull("idMessage")) idMessage = jsonObj.getLong("idMessage");
							message.setIdMessage(idMessage);
							Long time = null;
							if (!jsonObj.isNull("time")) time = jsonObj.getLong("time");
							message.setTime(time);
							String text = null;
							if (!jsonObj.isNull("text")) text = jsonObj.getString("text");
							message.setText(text);
							String nickName = null;
							if (!jsonObj.isNull("nickname")) nickName = jsonObj.getString("nickname");
							message.setNikname(nickName);
							String imageProfile = null;
							if (!jsonObj.isNull("imageProfile")) imageProfile = jsonObj.getString("imageProfile");
							message.setImageProfile(imageProfile);
							// A missing vote count becomes 0, and a missing hasAnswers flag
							// becomes false.
							Integer cntVote = 0;
							if (!jsonObj.isNull("cntVote")) cntVote = jsonObj.getInt("cntVote");
							message.setCntVote(cntVote);
							if (!jsonObj.isNull("avgVote")) message.setAvgVote((float) jsonObj.getDouble("avgVote"));
							Boolean hasAnswers = false;
							if (!jsonObj.isNull("hasAnswers")) hasAnswers = jsonObj.getBoolean("hasAnswers");
							message.setHasAnswers(hasAnswers);
							messages.add(message);
							progressBar.setProgress(progressBar.getProgress() + 5);
						}
						progressBar.setProgress(100);
					} catch (JSONException e) {
						actionResult = 98;
						Log.e("getMsg", "JSONException " + e.getMessage());
					}
				}
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		if (actionResult == 99 || actionResult == 98) messages = null;
		return messages;
	}
	
	// Fetches the replies to one message through the same service, with filter 0 and idParent.
	// Unlike getMessage it never returns null: a failure yields the messages read so far, possibly
	// none.
	public static ArrayList<Message> getReplies(Context ctx, long eventID, long idParent, ProgressBar progressBar){
		JSONObject json;
		ArrayList<Message> messages = new ArrayList<Message>();
		try {
			progressBar.setProgress(20);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idChannel", eventID);
			params.put("filter", 0);
			params.put("idParent", idParent);
			
			jParser = new JSONParser();
			jParser.setTimeout(5000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getMessage(ctx), params.getAllParams());
	    	progressBar.setProgress(25);
			if(json != null){
				progressBar.setProgress(30);
				if (json.toString().contains("chat")) {
					try {
						JSONArray array = json.getJSONArray("chat");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObj = array.getJSONObject(i);
							Message message = new Message();
							Long idMessage = null;
							if (!jsonObj.isNull("idMessage")) idMessage = jsonObj.getLong("idMessage");
							message.setIdMessage(idMessage);
							Long time = null;
							if (!jsonObj.isNull("time")) time = jsonObj.getLong("time");
							message.setTime(time);
							String text = null;
							if (!jsonObj.isNull("text")) text = jsonObj.getString("text");
							message.setText(text);
							String nickName = null;
							if (!jsonObj.isNull("nickname")) nickName = jsonObj.getString("nickname");
							message.setNikname(nickName);
							String imageProfile = null;
							if (!jsonObj.isNull("imageProfile")) imageProfile = jsonObj.getString("imageProfile");
							message.setImageProfile(imageProfile);
							// replies never have answers of their own
							Boolean hasAnswers = false;
							message.setHasAnswers(hasAnswers);
							messages.add(message);
							progressBar.setProgress(progressBar.getProgress() + 5);
						}
						progressBar.setProgress(100);
					} catch (JSONException e) {
						Log.e("getMsg", "JSONException " + e.getMessage());
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return messages;
	}
	
	// Notices go through jParserAlerts so they can be aborted apart from the chat request. The
	// method returns null when actionResult ends as 99 or 98.
	public static ArrayList<Notice> getNotice(Context ctx, long eventID){
		JSONObject json; int actionResult = 99;
		ArrayList<Notice> notices = new ArrayList<Notice>();
		try {
			notices = new ArrayList<Notice>();
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idChannel", eventID);
			
			jParserAlerts = new JSONParser();
			jParserAlerts.setTimeout(5000);
	    	json = jParserAlerts.getJSONFromUrl(serverAction(ctx), getNotice(ctx), params.getAllParams());
			if(json != null){
				actionResult = (Integer)json.get("actionResult");
				if (json.toString().contains("notice")) {
					try {
						JSONArray array = json.getJSONArray("notice");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObj = array.getJSONObject(i);
							Notice notice = new Notice();
							Long releaseTime = null;
							if (!jsonObj.isNull("releaseTime")) releaseTime = jsonObj.getLong("releaseTime");
							notice.setReleaseTime(releaseTime);
							String text = null;
							if (!jsonObj.isNull("text")) text = jsonObj.getString("text");
							notice.setText(text);
							Integer orderBy = null;
							// The server's "n" field becomes the notice's sort key for
							// NoticesOrder below.
							if (!jsonObj.isNull("n")) orderBy = jsonObj.getInt("n");
							String title = null;
							if (!jsonObj.isNull("title")) title = jsonObj.getString("title");
							notice.setTitle(title);
							notice.setOrderBy(orderBy);
							notices.add(notice);
						}
						Collections.sort(notices, new NoticesOrder());
					} catch (JSONException e) {
						actionResult = 98;
						Log.e("getMsg", "JSONException " + e.getMessage());
					}
				}
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		if (actionResult == 99 || actionResult == 98) notices = null;
		return notices;
	}
	
	// Uses the same service as letMsg, but for a channel, with an optional parent message for
	// replies.
	public static int writeMessage(Context ctx, long channelID, String msg, Long idParent){
		JSONObject json; int actionResult = 99;
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("idChannel", channelID);
			params.put("idParent", idParent);
			// Escapes double quotes in the text, so He said "hi" is sent as He said \"hi\".
			params.put("text", msg.replace("\"", "\\\""));
			
			jParser = new JSONParser();
			jParser.setTimeout(6000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getLetMessage(ctx), params.getAllParams());
			if(json != null){
				actionResult = (Integer)json.get("actionResult");
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Sends the edited profile attributes as one array built by getProfile; every failure, and a
	// missing reply, gives 98.
	public static int setProfileValue(Context ctx, ArrayList<Profile> profiles) {
		JSONObject json; int actionResult = 98;
		try {
			jParser = new JSONParser();
			jParser.setTimeout(20000);
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("profile", getProfile(profiles));
			Log.i("EvletoMGR", "SetProfileValue request parameters: " + params.getAllParams());
			json = jParser.getJSONFromUrl(serverAction(ctx), getProfileValueService(ctx), params.getAllParams());
			if(json != null){
				Log.i("EvletoMGR", "JSON SetProfileValue response: " + json);
				actionResult = (Integer)json.get("actionResult");
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
	return actionResult;
	}
	
	// Joins the profiles' toString output into an array: the leading comma is removed by
	// replaceFirst, so [a, b] gives "[a,b]" and an empty list gives "[]".
	private static String getProfile(ArrayList<Profile> profiles) {
		String prof = "[";
		for (Profile profile : profiles) {
			prof = prof+","+profile.toString(); 
		}
		prof = prof.replaceFirst(",", "")+"]";
		return prof;
	}

	// Registers the account on the server. On result 0 or 1 the account is saved locally under ID
	// 0, added the first time and updated later, so one local account row is kept.
	public static int setAccount(Context ctx, Account user){
		JSONObject json; int actionResult = 98;
		AccountStore dbProfile = new AccountStore(ctx);
		try { 
			user.setIdDevice(getDeviceId(ctx));
			Params params = new Params();
			
			params.put("idDevice", user.getIdDevice());
			params.put("name", user.getName());
			params.put("surname", user.getSurname());
			params.put("mailAddress", user.getEmail());
			params.put("mobileNum", user.getPhoneNumber());
			params.put("registrationType", user.getRegistrationType());
			
			jParser = new JSONParser();
			jParser.setTimeout(6000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getAccountReq(ctx), params.getAllParams());
			// A reply without actionResult keeps 98, so nothing is saved locally.
			if(json != null && !json.isNull("actionResult")){
				actionResult = (Integer)json.get("actionResult");
			}
			if(actionResult == 0 || actionResult == 1) {
				user.setID(0L);
				if (dbProfile.getProfile(0L) == null) {
					dbProfile.addProfile(user);
				} else {
					dbProfile.updateProfile(user);
				}
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}finally{
			dbProfile.close();
		}
		return actionResult;
	}
	
	// Returns null on any failure: a field that cannot be read, or a failed request, which gives
	// the parser's empty object.
	public static Account getAccountStat(Context ctx){
		JSONObject json;
		Account user = new Account();
		try { 
			Params params = new Params(); 
			params.put("idDevice", getDeviceId(ctx));
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getAccountStatus(ctx), params.getAllParams());
			if(json.length() == 0)
				return null;
			if(!json.isNull("accountStatus")){
				user.setStatusAuth((Integer)json.get("accountStatus"));
			}
			
			if(!json.isNull("name")){
				user.setName((String) json.get("name"));
			}
			if(!json.isNull("surname")){
				user.setSurname((String) json.get("surname"));
			}
			
			if(!json.isNull("mobileNum")){
				user.setPhoneNumber((String) json.get("mobileNum"));
			}
			
			if(!json.isNull("mailAddress")){
				user.setEmail((String) json.get("mailAddress"));
			}
		}catch (JSONException e) {  
			user = null;
			e.printStackTrace();
		}catch(Exception e) {
			user = null;
			e.printStackTrace();
		}
		return user;
	}
	
	// Counts votes per answer for a question. resultCount is the sum, e.g. answers with 4 and 6
	// votes give 10, and avgValue keeps the last non-null value. Partial counts survive an
	// exception, with actionResult left at 99.
	public static Result result(Context ctx, Long questionID){
		JSONObject json; Result result; int actionResult = 99;
		HashMap<Long, Integer> resultValues = new HashMap<Long, Integer>();
		int resultCount = 0; int avgValue = 0;
		try { 
			Params params = new Params();
			params.put("idQuestion", questionID);
		
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getResult(ctx), params.getAllParams());
			if(json != null) { 
				if (json.toString().contains("questionResult")) {
					JSONArray array = json.getJSONArray("questionResult");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObj = array.getJSONObject(i);
						resultValues.put(jsonObj.getLong("idAnswer"), jsonObj.getInt("cntVote"));
						resultCount = resultCount + jsonObj.getInt("cntVote");
						if (!jsonObj.isNull("avgValue")) avgValue = jsonObj.getInt("avgValue");
					}
				}
				// actionResult is read after the counts, so a reply without it still returns the
				// counts with 99.
				actionResult = (Integer)json.get("actionResult");
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		result = new Result(actionResult, resultCount, resultValues, avgValue);
		return result;
	}
	  
	// Uses a parser that is not kept in a field, so disconnect() does not reach this request.
	public static int setPushToken(Context ctx, String registrationId){
		JSONObject json; int actionResult = 99;
		try { 
			Params params = new Params();
			params.put("idDevice", getDeviceId(ctx));
			params.put("pushToken", registrationId);
	    	json = new JSONParser().getJSONFromUrl(serverAction(ctx), getPushToken(ctx), params.getAllParams());
			if(json != null){
				actionResult = (Integer)json.get("actionResult"); 
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		return actionResult;
	}
	
	public static int expiredPushToken(Context ctx, String registrationId){
		JSONObject json; int actionResult = 99;
		try { 
	    	// The body is a literal string with the token placed inside braces, not built through
	    	// Params.
	    	json = new JSONParser().getJSONFromUrl(serverAction(ctx), getExpiredPushToken(ctx), "{\"expiredToken\":[{"+registrationId+"}]}");
			if(json != null){
				actionResult = (Integer)json.get("actionResult"); 
			}
		}catch (JSONException e) {
			actionResult = 98;
			e.printStackTrace();
		}catch(Exception e) {
			actionResult = 98;
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Every failure, including a missing reply, returns 99.
	public static int acceptFidelityRegulation(Context ctx, long idCard){
		JSONObject json; int actionResult = 99;
		try {
			Log.i("EvletoMGR", "START acceptFidelityRegulation REQUEST");
			Params params = new Params();
			params.put("idCard", idCard); 
			params.put("idDevice", getDeviceId(ctx));
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getAcceptFidelityRegulation(ctx), params.getAllParams());
	    	Log.i("EvletoMGR", "END acceptFidelityRegulation response " + json);
			if(json != null){
				actionResult = (Integer)json.get("actionResult");  
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Starts with the no-regulation text and replaces it only on result 0; exceptions are ignored
	// and keep that default.
	public static String getRegulationText(Context ctx, long idCard, 
			SharedPreferences sp){
		JSONObject json; String regText = ctx.getString(R.string.noRegulation);
		try {
			Log.i("EvletoMGR", "START getRegulationText REQUEST");
			Params params = new Params();
			params.put("idCard", idCard); 
			params.put("idDevice", getDeviceId(ctx));
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getFidelityRegulation(ctx), params.getAllParams());
	    	Log.i("EvletoMGR", "END getRegulationText response " + json);
			if(json != null){
				int actionResult = (Integer)json.get("actionResult");
				if(actionResult == 0) regText = (String) json.get("regText");
				else if(actionResult == 1) regText = ctx.getString(R.string.noRegulation);
			}
		}catch(Exception e) {}
		return regText;
	}
	
	public static int sendRequestGift(Context ctx, long idGift, String name, String surname, 
			String address, String cap, String phone){
		JSONObject json; int actionResult = 99;
		try {
			Log.i("EvletoMGR", "START RequestGift REQUEST");
			Params params = new Params();
			params.put("idGift", idGift); 
			params.put("idDevice", getDeviceId(ctx));
			params.put("name", name); 
			params.put("surname", surname); 
			params.put("address", address); 
			params.put("cap", cap); 
			params.put("phone", phone); 
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getRequestGift(ctx), params.getAllParams());
	    	Log.i("EvletoMGR", "END RequestGift response " + json);
			if(json != null){
				actionResult = (Integer)json.get("actionResult");   
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Registers a scanned QR code. pointLoaded and responseText are left in preferences for the
	// caller to show.
	public static int getPresence(Context ctx, String idQRCode, 
			SharedPreferences sp){
		JSONObject json; int actionResult = 99;
		try {
			Log.i("EvletoMGR", "START GetPresence REQUEST");
			Params params = new Params();
			params.put("idQRCode", idQRCode); 
			params.put("idDevice", getDeviceId(ctx));
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(serverAction(ctx), getPresence(ctx), params.getAllParams());
	    	Log.i("EvletoMGR", "END GetPresence response " + json);
			if(json != null){
				actionResult = (Integer)json.get("actionResult"); 
				if (!json.isNull("pointLoaded")) storeInt("pointLoaded",
						 (Integer)json.get("pointLoaded"), sp);
				if (!json.isNull("responseText")) storeString("responseText",
						(String)json.get("responseText"), sp);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return actionResult;
	}
	
	// Fetches a feed from a full URL, with no service name or parameters. The
	// CacheGalleryTaskRunning flag stays true while it runs and the finally block clears it. Items
	// read before an exception are still returned.
	public static ArrayList<Gallery> getGallery(Context ctx, 
			SharedPreferences sp, String url){
		
		JSONObject json; 
		ArrayList<Gallery> gallery = new ArrayList<Gallery>();
		try {
			storeBoolean("CacheGalleryTaskRunning", true, sp);
			Log.i("EvletoMGR", "START GetGallery REQUEST");
			jParser = new JSONParser();
			jParser.setTimeout(10000);
	    	json = jParser.getJSONFromUrl(url, "", "");
	    	Log.i("EvletoMGR", "END GetGallery response");
			if(json != null){
			JSONArray array = json.getJSONArray("list");
				// At most 99 entries are taken, whatever the feed length.
				for (int i = 0; i < array.length() && i < 99; i++) {
					JSONObject jsonObj = array.getJSONObject(i);
					Gallery galleryObj = new Gallery();
					galleryObj.setTitolo(jsonObj.getString("titolo_lancio"));
					// Tablets get the big image field and phones the small one.
					galleryObj.setUrlImg(jsonObj.getString("immagine_lancio_"+(isTablet(ctx) ? "big" : "small")));
					// The "dettaglio" field holds JSON as a string, so it is parsed a second time
					// to reach the video link.
					galleryObj.setUrlVideo(new JSONObject(jsonObj.getString("dettaglio")).getString("link_video_android"));

					gallery.add(galleryObj);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally { storeBoolean("CacheGalleryTaskRunning", false, sp); }
		return gallery;
	}
	
	// Reads a boolean resource, so the answer follows the resource qualifiers chosen for the
	// current device configuration.
	private static boolean isTablet(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.isTablet);
	}
	
	public static long getLong(String key, long defValue, SharedPreferences sp) {
		return sp.getLong(key, defValue);
	}

	public static int getInt(String key, int defValue, SharedPreferences sp) {
		return sp.getInt(key, defValue);
	}
	
	public static boolean getBoolean(String key, boolean defValue, SharedPreferences sp) {
		return sp.getBoolean(key, defValue);
	}
	
	public static String getString(String key, String defValue, SharedPreferences sp) {
		return sp.getString(key, defValue);
	}
	
	// commit() writes synchronously, so a get right after the call already sees the value; the
	// synch loops rely on this when they re-read the semaphore.
	public static void storeLong(String key, long longValue, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, longValue);  
		editor.commit();
	}
	
	public static void storeInt(String key, int intValue, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, intValue);  
		editor.commit();
	}
	
	public static void storeBoolean(String key, boolean flag, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, flag);  
		editor.commit();
	}
	
	public static void storeString(String key, String value, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);  
		editor.commit();
	}
	
	public static void removeKey(String key, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);  
		editor.commit();
	}
 
	// Registered activities receive refresh calls from the synch and notification paths; a null
	// clears the registration.
	public static void setActivityForRefreshEventsLive(EventsLive _eventsLive){
		eventsLiveAct = _eventsLive;
	}
	
	public static void setActivityForRefreshChannelsGrid(ChannelsGrid _channelsGrid){
		channelsGridAct = _channelsGrid;
	}
	
	public static void setActivityForRefreshChannelsPrivate(ChannelsPrivate _channelsPrivate){
		channelsPrivateAct = _channelsPrivate;
	}

	public static void setActivityForRefreshSurvey(SurveysQuestions _surveysQuestions){
		surveysQuestionsAct = _surveysQuestions;
	}
	
	public static void setActivityForRefreshSurveyLive(Live _live){
		liveAct = _live;
	}

	// Only one target for notifications and network errors is kept: setting an EvletoActivity
	// clears the start activity, and the reverse.
	public static void setActivityForNotification(EvletoActivity
			evletoActivity){
		evletoAct = evletoActivity;
		startAct = null;
	}
	
	public static void setActivityForNotifyNetworkProblem(StartEvleto _start){
		evletoAct = null;
		startAct = _start;
	}
	
	public static void setActivityForRefreshEventEvalForm(EventEvalForm _eventEval){
		eventEvalAct = _eventEval;
	}
	
	public static void setActivityForRefreshTabSurveysQuestions(TabSurveysQuestions _tabSurveysQuestions){
		tabSurveysQuestionsAct = _tabSurveysQuestions;
	}
	
	// Asks the registered EvletoActivity, if any, to show pending notifications in an alert.
	public static void sendNotificationOnOpenApp(){
		if(evletoAct != null) evletoAct.sendNotificationInAlert();
	}
	
	// A channel with a non-zero parent id is treated as an event.
	private static boolean isEvent(Channel chn){
		return (chn.getIdParent() != 0);
	}
	
	// The start activity takes precedence; with neither registered nothing happens.
	public static void networkProblem(){
		if (startAct != null) { 
			startAct.networkProblem();
			Log.i("EvletoMGR", "networkProblem");
		} else if(evletoAct != null){
			evletoAct.networkProblem();
			Log.i("EvletoMGR", "networkProblem");
		} 
	}
	
	// Marks a change, refreshes the grid if registered, then refreshes either the private list or
	// the live events. The private list is refreshed for non-event channels with category above 1.
	// Otherwise the live events screen is refreshed when it shows this event's parent.
	public static void refreshChannels(Channel chn){
		thereIsMod = true;
		if(channelsGridAct != null){
			Log.i("EvletoMGR", "Send refresh to channelsGridAct");
			channelsGridAct.refresh();
		} if(channelsPrivateAct != null && !isEvent(chn) && chn.getCategory() > 1){
			Log.i("EvletoMGR", "Send refresh to channelsPrivateAct");
			channelsPrivateAct.refresh();
		} else if (eventsLiveAct != null && eventsLiveAct.getChannelID() == chn.getIdParent() && isEvent(chn)){
			Log.i("EvletoMGR", "Send refresh to eventsLiveAct");
			eventsLiveAct.refresh();
		} 
	} 
	
	// Runs only once per change: the flag is cleared before refreshing, so a second call without a
	// new change does nothing.
	public static void refreshChannelGrid(){
		if(channelsGridAct != null && thereIsMod){
			thereIsMod = false;
			Log.i("EvletoMGR", "Send refresh to channelsGridAct");
			channelsGridAct.refresh();
		}
	}
	
	// True when the last survey synch has ended, whether it succeeded or gave up after three
	// tries.
	public static boolean checkSurveySempahore(SharedPreferences sp){
		return (getInt("surveySemaphore", 0, sp) == 1); 
	}
	
	public static boolean checkChannelSempahore(SharedPreferences sp){
		return (getInt("channelSemaphore", 0, sp) == 1); 
	}
	
	// Refreshes every registered survey screen showing this event. It then marks the event as not
	// shown in the channel store and passes it to refreshChannels so the lists update.
	public static void refreshSurveys(Context ctx, long eventID){ 
		if(surveysQuestionsAct != null && isEventInScreen(surveysQuestionsAct.getEventID(),eventID)){
			surveysQuestionsAct.refresh();
		} if (eventEvalAct != null && isEventInScreen(eventEvalAct.getEventID(),eventID)) {
			eventEvalAct.refresh();
		} if (liveAct != null && isEventInScreen(liveAct.getEventID(),eventID)) {
			liveAct.refresh();
		} 
		
		ChannelStore dbChannel = new ChannelStore(ctx);
		Channel event = dbChannel.getChannel(eventID);
		event.setEventShowed(false);
		dbChannel.updateChannel(event);
		dbChannel.close();
		refreshChannels(event);
	}
	
	private static boolean isEventInScreen(long eventIDInScreen, long eventIDRefreshed){
		return (eventIDRefreshed == eventIDInScreen);
	}
	
	// Builds one analytics message: the device id, plus model, OS and app version only when they
	// differ from what was last sent. Each buffer's text is then appended after a comma, and each
	// buffer is replaced with an empty one even if the send later fails.
	public static void sendAnalytics(Context ctx, SharedPreferences sp){
		returnFromBg = true;
		String firstPart = "{\"i\": "+getDeviceId(ctx);
		// Model and OS are sent once per change: the saved copy is updated now, so the next call
		// leaves them out.
		if (!getString("mSave", "", sp).equalsIgnoreCase(Build.MANUFACTURER+" - "+Build.MODEL)) {
			firstPart = firstPart + ",\"m\":\""+Build.MANUFACTURER+" - "+Build.MODEL+"\"";
			storeString("mSave", Build.MANUFACTURER+" - "+Build.MODEL, sp);
		} if (!getString("osSave", "", sp).equalsIgnoreCase(Build.VERSION.RELEASE)) {
			firstPart = firstPart + ",\"os\":\""+Build.VERSION.RELEASE+"\"";
			storeString("osSave", Build.VERSION.RELEASE, sp);
		} if (!getString("vSave", "", sp).equalsIgnoreCase(getString("app_ver", "", sp))) {
			firstPart = firstPart + ",\"v\":\""+getString("app_ver", "", sp)+"\"";
			storeString("vSave", getString("app_ver", "", sp), sp);
		}
		String parameters = firstPart;
		parameters = parameters + (analyticsOfChannels == null ? "" : analyticsOfChannels.getParameters().equalsIgnoreCase("") ? "" : 
				"," + analyticsOfChannels.getParameters());
		analyticsOfChannels = new ListOfAnalytics("c");
		parameters = parameters + (analyticsOfHome == null ? "" : analyticsOfHome.getParameters().equalsIgnoreCase("") ? "" : 
			"," + analyticsOfHome.getParameters());
		analyticsOfHome = new ListOfAnalytics("h");
		parameters = parameters + (analyticsOfSurvey == null ? "" : analyticsOfSurvey.getParameters().equalsIgnoreCase("") ? "" : 
			"," + analyticsOfSurvey.getParameters());
		analyticsOfSurvey = new ListOfAnalytics("s");
		parameters = parameters + (analyticsOfAnswer == null ? "" : analyticsOfAnswer.getParameters().equalsIgnoreCase("") ? "" : 
			"," + analyticsOfAnswer.getParameters());
		analyticsOfAnswer = new ListOfAnalytics("a");
		parameters = parameters + (analyticsOfBlog == null ? "" : analyticsOfBlog.getParameters().equalsIgnoreCase("") ? "" : 
			"," + analyticsOfBlog.getParameters());
		analyticsOfBlog = new ListOfAnalytics("b");
		parameters = parameters + (analyticsOfTwitter == null ? "" : analyticsOfTwitter.getParameters().equalsIgnoreCase("") ? "" : 
			"," + analyticsOfTwitter.getParameters());
		analyticsOfTwitter = new ListOfAnalytics("t");
		parameters = parameters + (analyticsOfEvalForm == null ? "" : analyticsOfEvalForm.getParameters().equalsIgnoreCase("") ? "" : 
			"," + analyticsOfEvalForm.getParameters());
		analyticsOfEvalForm = new ListOfAnalytics("e");
		parameters = parameters + (analyticsOfPressedUrl == null ? "" : analyticsOfPressedUrl.getParameters().equalsIgnoreCase("") ? "" :  
			"," + analyticsOfPressedUrl.getParameters());
		analyticsOfPressedUrl = new ListOfAnalytics("u");
		parameters = parameters + (analyticsOfSecondScreenHome == null ? "" : analyticsOfSecondScreenHome.getParameters().equalsIgnoreCase("") ? "" :  
			"," + analyticsOfSecondScreenHome.getParameters());
		analyticsOfSecondScreenHome = new ListOfAnalytics("sh");
		parameters = parameters + (analyticsOfSecondScreen == null ? "" : analyticsOfSecondScreen.getParameters().equalsIgnoreCase("") ? "" :  
			"," + analyticsOfSecondScreen.getParameters());
		analyticsOfSecondScreen = new ListOfAnalytics("ss");
		parameters = parameters + "}";
		// The message is sent only if some buffer added text after the header; device fields alone
		// do not trigger a send.
		if (!parameters.equalsIgnoreCase(""+ firstPart +"\"}") && !parameters.equalsIgnoreCase(""+ firstPart +"}")) {
			Log.i("EvletoMGR", "SendAnalytics parameters: " + parameters);
			Log.i("EvletoMGR", "SendAnalytics was: " + ((sendAnalytics(ctx, parameters) == 0) ? "OK" : "NOK"));
		}
	}
	
	// Creates all ten empty buffers with the same tags sendAnalytics uses; call it before anything
	// adds analytics to them.
	public static void inizializeAnalytics(){
		analyticsOfChannels = new ListOfAnalytics("c");
		analyticsOfHome = new ListOfAnalytics("h");
		analyticsOfSurvey = new ListOfAnalytics("s");
		analyticsOfAnswer = new ListOfAnalytics("a");
		analyticsOfBlog = new ListOfAnalytics("b");
		analyticsOfTwitter = new ListOfAnalytics("t");
		analyticsOfEvalForm = new ListOfAnalytics("e");
		analyticsOfPressedUrl = new ListOfAnalytics("u");
		analyticsOfSecondScreenHome = new ListOfAnalytics("sh");
		analyticsOfSecondScreen = new ListOfAnalytics("ss");
	}
	
	// Forwards a second-screen notice to the grid screen when one is registered.
	public static void secondScreenNotification(){
		if(channelsGridAct != null){
			Log.i("EvletoMGR", "Send secondScreen notification to channelsGridAct");
			channelsGridAct.secondScreenNotification();
		}
	}
	
	// True only when every stored question has a non-empty voted answer; a survey with no
	// questions returns false.
	public static Boolean isQuestionnaireCompiled(Context ctx, Survey survey){
		boolean allAnswered = false;
		SurveyStore dbSurvey = new SurveyStore(ctx);
		ArrayList<Question> questions = dbSurvey.getQuestions(survey.getId());
		dbSurvey.close();
		for (Question question : questions) {
			if (question.getAnswerVoted() == null  || question.getAnswerVoted().equalsIgnoreCase("")) { 
				allAnswered = false; break;
			} else {
				allAnswered = true;
			}
		}
		return allAnswered;
	}
	
	// Fills the four placeholders of the evalFormDateMsg string, with dates as day and month in
	// brackets and times as hours and minutes.
	@SuppressLint("SimpleDateFormat") 
	public static CharSequence evalFormDateMsg(Context ctx, long eventStartTime, long eventEndTime){
		SimpleDateFormat formatDate = new SimpleDateFormat("dd (MMM)");
		SimpleDateFormat formatHours = new SimpleDateFormat("HH:mm");
		return ctx.getString(R.string.evalFormDateMsg)
				.replace("$START_DATE$", formatDate.format(eventStartTime))
				.replace("$START_HOURS$", formatHours.format(eventStartTime))
				.replace("$END_DATE$", formatDate.format(eventEndTime))
				.replace("$END_HOURS$", formatHours.format(eventEndTime));
	}
	
	// Splits seconds into hours, minutes and seconds, e.g. 3725 gives {1, 2, 5}.
	public static int[] getDeadLineString(long deadline) {
		int hr = (int)deadline/3600;
		int rem = (int)deadline-hr*3600;
		int mn = rem/60;
		rem = rem-mn*60;
		int sec = rem;
		return new int[]{hr, mn, sec};
	}
	
	public static void toastInCenter(Context ctx, int resId){
			Toast toast = Toast.makeText(ctx,resId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	}	
	
	public static void toastInCenter(Context ctx, String resString){
			Toast toast = Toast.makeText(ctx,resString, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	}
	
	// Shows an answer's share of the votes in the text view and optionally the bar. For example, 1
	// of 3 votes gives a ratio of 0.333, shown as about 33.3 percent with the bar at 33. An answer
	// without votes shows 0%.
	public static int calculatePercent(long answerID, TextView resultValue, Result resultObj, ProgressBar progressBar){
		Double ratio;
		int result = 0;
 		Integer textValue = resultObj.getResultValues().get(answerID);
 		Integer resultCount = resultObj.getResultCount();
 		
 		if (textValue == null || textValue == 0) {
 			if (progressBar != null) progressBar.setProgress(0);
 			resultValue.setText(""+result+"%");
 		} else {
 			// The ratio is rounded half up to three decimals before being turned into a
 			// percentage.
 			ratio = new BigDecimal(Double.parseDouble(""+textValue)/Double.parseDouble(""+resultCount)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
 			result = (int) Math.round(getValue(ratio));
 			if (progressBar != null) progressBar.setProgress(result); 
 			resultValue.setText(""+getValue(ratio)+"%");
 		}
 		return result;
	}
	
	// Multiplies by 100 and cuts the decimal text to two digits without rounding when it is
	// longer, e.g. a value printed as 33.333 becomes 33.33; a short value such as 50.0 passes
	// unchanged.
	public static double getValue(Double percent){
		Double p = percent*100;
		return (("" + p).substring(("" + p).indexOf(".")).length() < 4? p : 
			Double.parseDouble((("" + p).substring(0, ("" + p).indexOf(".")+3))));
	}
	
	public static String dateFormatter(Long londDate){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
		Date dateToFormat=new Date(londDate);
		return dateFormat.format(dateToFormat);
	}
	
	public static String dateFormatterFidelity(Long londDate){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date dateToFormat=new Date(londDate);
		return dateFormat.format(dateToFormat);
	}
	
	
	public static String eventLiveDateFormatter(Context ctx, Long londDate){
		SimpleDateFormat formatDay = new SimpleDateFormat("EEE dd MMM");
		SimpleDateFormat formatHours = new SimpleDateFormat("HH:mm");
		Date dateToFormat=new Date(londDate);
		return ""+formatDay.format(dateToFormat)+" "+ctx.getString(R.string.hours)+" "+formatHours.format(dateToFormat);
	}
	
	public static String dateForMessage(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
		return dateFormat.format(date);
	}
	
	public static String dateForCard(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		return dateFormat.format(date);
	}
	
	// Gives a relative time for a post. Another day shows "dd MMM". The previous hour, with less
	// than 60 minutes elapsed, shows minutes: 10:50 to 11:20 gives "30 min". Other hour gaps give
	// hours, e.g. 10:50 to 11:55 gives "1 h". The same hour gives the minute difference.
	public static String dateForBlog(Date date){
		SimpleDateFormat formatMins = new SimpleDateFormat("mm");
		SimpleDateFormat formatHours = new SimpleDateFormat("HH");
		SimpleDateFormat formatDaMonth = new SimpleDateFormat("dd MMM");
		Date sysdate = new Date();
		String dateForBlog = null;
		if (!formatDaMonth.format(sysdate).equalsIgnoreCase(formatDaMonth.format(date))) {
			dateForBlog = formatDaMonth.format(date);
		} else if (!formatHours.format(sysdate).equalsIgnoreCase(formatHours.format(date)) && 
				Integer.parseInt(formatHours.format(sysdate)) - 
				Integer.parseInt(formatHours.format(date)) == 1 && 
				(60 - Integer.parseInt(formatMins.format(date)))+Integer.parseInt(formatMins.format(sysdate)) < 60) {
			dateForBlog = ""+((60 - Integer.parseInt(formatMins.format(date)))+
					Integer.parseInt(formatMins.format(sysdate)))+" min";
		} else if (!formatHours.format(sysdate).equalsIgnoreCase(formatHours.format(date))) {
			dateForBlog = ""+(Integer.parseInt(formatHours.format(sysdate))-
					Integer.parseInt(formatHours.format(date)))+" h";
		} else {
			dateForBlog = (Integer.parseInt(formatMins.format(sysdate))-
					Integer.parseInt(formatMins.format(date)))+" min";
		} 
		return dateForBlog;
	}
	
	// Formats an opening time as hours and minutes, the ofThe resource word and the day with the
	// full month name.
	public static String openFromThatHour(Context ctx, Long londDate){
		SimpleDateFormat formatHours = new SimpleDateFormat("HH:mm");
		SimpleDateFormat formatMonth = new SimpleDateFormat("dd MMMM");
		Date dateToFormat=new Date(londDate);
		return ""+formatHours.format(dateToFormat)+" "+ctx.getString(R.string.ofThe)+" "+formatMonth.format(dateToFormat);
	}
	
	 // Returns null if the image cannot be fetched within the 2.5-second timeouts.
	 public static Bitmap loadBitmap(String url) {
	        final URL aURL; Bitmap bm = null; HttpURLConnection conn;
	        try { 
	            aURL = new URL(url);
				conn = (HttpURLConnection) aURL.openConnection();
				// Defaults to GET
				conn.setConnectTimeout(2500);
				conn.setReadTimeout(2500); 
				conn.setDoInput(true);
				conn.connect();
				final InputStream stream = conn.getInputStream();
				bm = BitmapFactory.decodeStream(stream); 
	        } catch (IOException e) {
	            Log.e("", "Could not load Bitmap from: " + url);
	        } 
	        return bm;
	    }
	 
	 // True at most once per return from background, and only if more than 60000 ms have passed
	 // since the last config synch started; the flag is consumed only when true is returned.
	 public static boolean checkIfINeedConfig(SharedPreferences sp){
		 boolean value = false;
		 if (
				 ((new Date().getTime() - getLong("lastAppConfigTime", 0, sp)) > 60000) && 
				  returnFromBg) {
			 returnFromBg = false; value = true;
		 }
		 return value;
	 } 
}
