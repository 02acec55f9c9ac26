/*
 * Splash activity that records the app version, resets screen flags and starts background
 * synchronization and push registration before it opens the home screen. onCreate picks a tablet
 * or phone layout, and resets the sync parameters when a store's database version has risen. It
 * then starts four sync runnables on plain threads, which share the "settings" preferences with
 * every helper here. Each onResume starts a GetGeoFix task unless one is still running. The task
 * waits until the Tracker is trackable, advances the progress bar and, for channel index 0, waits
 * on the channel semaphore; then onPostExecute opens HomeLandscape or HomePortrait.
 * showSettingsAlert and onActivityResult let the user turn on location, or skip it by marking the
 * tracker trackable.
 */
package com.talbevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.ResetTask;
import com.talbevan.android.utility.function.Tracker;
import com.talbevan.android.utility.synch.ChannelSynch;
import com.talbevan.android.utility.synch.GetAppConfigSynch;
import com.talbevan.android.utility.synch.ProfileSynch;
import com.talbevan.android.utility.synch.SurveySynch;

import java.util.Date;

public class StartEvleto extends Activity{

    /**
     * Starts at 5 in onCreate and is advanced by GetGeoFix while it waits.
     */
    private ProgressBar progressValue;
    private SharedPreferences settings;
    private Context context;
    public Tracker tracker;
    /**
     * Time of the last network-problem toast; null until the first one is shown.
     */
    private Date start;
    /**
     * True between onResume and onPause; networkProblem shows a toast only while it is true.
     */
    private boolean isOnScreen;
    private GetGeoFix getGeoFix;
    
    protected void onPause() {
    	EvletoMGR.storeBoolean("isInBackGround", false, settings);
    	isOnScreen = false;
		super.onPause();
	}
    
	protected void onResume() {
		EvletoMGR.storeBoolean("isInBackGround", true, settings);
		isOnScreen = true;
		// A GetGeoFix starts on resume unless one is still running, e.g. on the return from
		// location settings, so the home activity is started once.
		if (getGeoFix == null || getGeoFix.getStatus() == AsyncTask.Status.FINISHED) {
			getGeoFix = new GetGeoFix();
			getGeoFix.execute();
		}
		super.onResume();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Every sync runnable and EvletoMGR call gets this same preferences object, so they all
        // share these keys.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        
        try {
            String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;  
            EvletoMGR.storeString("app_ver", app_ver, settings);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the stored "app_ver" keeps its earlier value.
            Log.e("Home", e.getMessage());
        }
        this.context = this;
        
        // R.bool.isTablet picks both the locked orientation and the layout; onPostExecute reads
        // the same flag to choose the home activity.
        if (getResources().getBoolean(R.bool.isTablet)){
           	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
           	setContentView(R.layout.home_landscape);
        }else{
           	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
           	setContentView(R.layout.home_portrait);
        }
		progressValue =	(ProgressBar) findViewById(R.id.progressValue);
		progressValue.setProgress(5);
		tracker = new Tracker(this);
		
        EvletoMGR.storeInt("badge", 0, settings);
        EvletoMGR.storeInt("mCurrentPosition", 0, settings);
        // checkIfHaveToRestoreDb also saves the new versions, so the reset runs once for each
        // version rise.
        if(checkIfHaveToRestoreDb(settings)){
        	ResetTask.resetSynchParams(settings);
        }		
		// Every screen-visibility flag starts false, so no fragment counts as shown until it sets
		// its own flag.
		EvletoMGR.storeBoolean("AccountSettingsFragIsOnScreen", false, settings);
		EvletoMGR.storeBoolean("homeFragIsOnScreen", false, settings);
		EvletoMGR.storeBoolean("EventAndSurveyFragIsOnScreen", false, settings);
		EvletoMGR.storeBoolean("SecondScreenHomeFragIsOnScreen", false, settings);
		EvletoMGR.storeBoolean("SecondScreenFragIsOnScreen", false, settings);
		EvletoMGR.storeBoolean("fidelityFragIsOnScreen", false, settings);
		
		// The four syncs run at the same time on threads that nothing here joins; startup goes on
		// without waiting for them.
		Thread channelThread = new Thread(new ChannelSynch(context, settings));
		channelThread.start();

		Thread surveyThread = new Thread(new SurveySynch(context, settings));
		surveyThread.start();
		
		Thread profileThread = new Thread(new ProfileSynch(context, settings));
		profileThread.start();
		
		Thread appConfigThread = new Thread(new GetAppConfigSynch(context, settings));
		appConfigThread.start();
		
		Log.i("","Check for getData finished");
		
		EvletoMGR.setActivityForNotifyNetworkProblem(this);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);

		// An empty registration id means the device has no GCM registration yet, so it registers
		// with the sender id from resources; otherwise the stored id is kept.
		if (regId.equals("")) {
		  GCMRegistrar.register(this, context.getString(R.string.gcm_send_id));
		} else {
		  Log.i("","Already registered");
		}
    }
   
		
	/**
	 * Background wait that runs between the splash screen and the home screen; it gates navigation
	 * on location tracking and on the channel semaphore.
	 */
	public class GetGeoFix extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			Log.i("","onPreExecute Tracker");
			// Replaces the Tracker made in onCreate before doInBackground reads its trackable
			// flag.
			tracker = new Tracker(StartEvleto.this); 
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
					Log.i("","doInBackground Tracker");
					// Polls every 5 seconds until trackable is true; the negative button in
					// showSettingsAlert sets it, so the loop ends within one poll.
					while(!tracker.trackable){
						Log.i("","I'm waiting that user change localization option");
						Thread.sleep(5000);
					}
					//it needs to permit the user to see talbevan's logo 
					Log.i("","I'm waiting 5 seconds for talbevan's logo show");
					// Five one-second steps of 15 each take the bar from 5 to 80 on a first run,
					// about five seconds in all.
					Thread.sleep(1000);
					progressValue.setProgress(progressValue.getProgress() +15);									
					Thread.sleep(1000);
					progressValue.setProgress(progressValue.getProgress() +15);									
					Thread.sleep(1000);
					progressValue.setProgress(progressValue.getProgress() +15);									
					Thread.sleep(1000);
					progressValue.setProgress(progressValue.getProgress() +15);									
					Thread.sleep(1000);
					progressValue.setProgress(progressValue.getProgress() +15);									
					// Only channel index 0, which is also the default when no channel is stored,
					// waits on the semaphore.
					int channelIndex = EvletoMGR.getInt("channel", 0, settings); 
					if(channelIndex==0){
						while(!EvletoMGR.checkChannelSempahore(settings)){
							Log.i("","I'm in waiting for channel semaphore...channel just changing");
							// Adds 1 per second but never passes 96; for example, from 80 it
							// reaches 96 after 16 seconds and then holds.
							progressValue.setProgress(progressValue.getProgress()<96?progressValue.getProgress()+1:progressValue.getProgress());
							Thread.sleep(1000);
						}
					}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the task still returns null, so
				// onPostExecute runs unless the task was cancelled.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.i("","onPostExecute Tracker");
			Intent menuIntent = null;
			if (getResources().getBoolean(R.bool.isTablet)){
				menuIntent = new Intent(context , HomeLandscape.class);
	        }else{
	        	menuIntent = new Intent(context , HomePortrait.class);
	        }
			startActivity(menuIntent);
		}
	}
	
	/**
	 * Returns true when either store's database version is above the saved one (0 when none is
	 * saved), and saves both versions; for example, saved 3 and ChannelStore 4 gives true and
	 * saves 4, so the next launch gives false.
	 */
	private boolean checkIfHaveToRestoreDb(SharedPreferences settings){
		boolean restoreDb = false;
		if(ChannelStore.getDatabaseVersion() > settings.getInt("ChannelStoreVersion", 0)
				|| SurveyStore.getDatabaseVersion() > settings.getInt("SurveyStoreVersion", 0)){
			EvletoMGR.storeInt("ChannelStoreVersion", ChannelStore.getDatabaseVersion(), settings);
			EvletoMGR.storeInt("SurveyStoreVersion", SurveyStore.getDatabaseVersion(), settings);
			restoreDb = true;
		}
		return restoreDb;
	}
	
	/**
	 * The positive button opens location settings with request code 1, and onActivityResult then
	 * rebuilds the tracker. The negative button marks the tracker trackable, which releases the
	 * GetGeoFix loop.
	 */
	public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.setTitle));
        alertDialog.setMessage(context.getString(R.string.nolocalMSG));
        alertDialog.setPositiveButton(context.getString(R.string.set), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	startActivityForResult(intent,1);
                }
        });
        alertDialog.setNegativeButton(context.getString(R.string.noset), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
            	tracker.trackable=true;
                dialog.cancel();
                }
        });
        alertDialog.show();
	}
	
	@Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    

		super.onActivityResult(requestCode, resultCode, data);
		
			// Ignores the request and result codes; the GetGeoFix loop reads this field, so it
			// polls the new Tracker from here on.
			tracker = new Tracker(this);
	}
	
	public void networkProblem() {
		// Posted to the UI thread so callers on background threads can use it.
		runOnUiThread(new Runnable() {
		     public void run() {
		    	Date date = new Date();
		    	// At most one toast per networkProblemDelay milliseconds (parsed from a string
		    	// resource), and only while on screen; with a delay of 10000, a call 4 seconds
		    	// after the last toast is dropped.
		    	if((start==null || date.getTime()-start.getTime()>Integer.parseInt(context.getString(R.string.networkProblemDelay))) && isOnScreen){
			    	start = date;
			    	EvletoMGR.toastInCenter(context, R.string.networkProblem);
		    	}
		     }
			});
	}	
	
}
