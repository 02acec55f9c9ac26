/*
 * Shows a grid of channels loaded from ChannelStore. Fake cells pad the list so that cells come in
 * pairs and a short list fills the screen. Tapping a real cell that has open events opens that
 * channel's events screen. BuildViewTask is the load path: it swaps the progress bar for the grid
 * and holds isLocked so that refresh() cannot overlap it, while onResume refills an existing
 * adapter directly. On phones with banner URLs stored, a Timer started in onResume and cancelled
 * in onPause rotates banner images through ImageSwitchTask. The host activity must implement
 * MenuVisibility, which onAttach checks.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.android.adapter.ChannelsGridAdapter;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.profile.PopulateProfile;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ValidFragment", "UseValueOf"})
public class ChannelsGrid extends EvletoFragment {

    // Backs both the adapter and the tap handler, so a grid position indexes straight into it, and
    // fake padding cells take positions too.
    private ArrayList<Channel> channels = new ArrayList<Channel>();
    private MenuVisibility homeListener;
    private ArrayAdapter<Channel> channelAdapter;
    private Channel channelClicked;
    private GridView gridView;
    private TextView msg;
    private TextView newSS;
    private ImageView animationTarget;
    private RelativeLayout bar, relativemsg;
    private LinearLayout lytContainer;
    private View noChannels;
    // True from BuildViewTask.onPreExecute until its onPostExecute ends; refresh() starts no new
    // task while it is set.
    private boolean isLocked;
    // Filled in onCreateView together with density, and stays zero if no activity or window
    // manager was available then.
    private int heightScreen;
    private float density;
    // Set by a tap before PopulateProfile or goNext runs; goNext reads the channel at this
    // position.
    private int positionChannel;
    private ImageView imageHome;
    private Timer timer;
    private String[] imageArray;
    // Index of the next banner to show, kept across pause and resume so the rotation carries on
    // where it stopped.
    private int imageArrayPosition = 0;

    @Override
    public void onPause() {
        storeBoolean("isInBackGround", false);
        EvletoMGR.disconnect(0);
        // cancel stops further runs of the task, and purge drops the cancelled task from the timer
        // queue; onResume builds a new Timer.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        storeInt("badge", 0);
        storeBoolean("isInBackGround", true);
        //IMPOSTA VARIABILE DIALOGO ID PROFILO IN BACKGROUND
        // A DEFAULT PER LA HOMEPAGE
        storeBoolean("cbop", true);

        cancelAllNotification();
        // The adapter exists only after the first BuildViewTask finishes. Until then the refresh
        // is skipped and that task fills the grid. Taps read channels, so it takes the new list too.
        if (channelAdapter != null) {
            channels = getChannels();
            channelAdapter.clear();
            for (Channel c : channels) {
                channelAdapter.add(c);
            }
            channelAdapter.notifyDataSetChanged();
        }
        if (!isTablet() && !getString("urlBannerSmartphone", "").equalsIgnoreCase("")) {
            ((View) imageHome.getParent()).setVisibility(View.VISIBLE);
            imageArray = this.getString("urlBannerSmartphone", "").split(",");
            // A config refresh may have shortened the list since the last pass.
            imageArrayPosition %= imageArray.length;
            // Created on the main thread, so posted runnables run there even though the TimerTask
            // runs on the timer thread; AsyncTask.execute must be called from the main thread.
            final Handler handler = new Handler();
            timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        public void run() {
                            new ImageSwitchTask().execute();
                        }
                    });
                }
            };
            // First delay 0 shows a banner at once, then one every imageSlideHomeDelay
            // milliseconds.
            timer.schedule(doAsynchronousTask, 0, context.getResources().getInteger(R.integer.imageSlideHomeDelay));
        } else
            imageHome.setVisibility(View.GONE);

        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContextAndSettings(inflater);
        if (getActivity() != null && getActivity().getWindowManager() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            heightScreen = metrics.heightPixels;
            density = metrics.density;
        }
        View view = inflater.inflate(R.layout.channels_grid, container, false);
        bar = (RelativeLayout) view.findViewById(R.id.progress);
        imageHome = (ImageView) view.findViewById(R.id.banner);
        gridView = (GridView) view.findViewById(R.id.gridView1);
        lytContainer = (LinearLayout) view.findViewById(R.id.lytContainer);
        newSS = (TextView) view.findViewById(R.id.newSS);
        animationTarget = (ImageView) view.findViewById(R.id.animationTarget);
        gridView.setOnItemClickListener(this.onClickListener());

        // The badge animates only while the stored expiry time lies in the future.
        if (isSecondScreenEnabled()) {
            if (this.getLong("expirationDateSS", 0) > new Date().getTime())
                secondScreenNotification();
        }
        this.addProfileDialog();
        
        // The first build; the adapter is created in its onPostExecute, which is why onResume
        // checks it for null.
        new BuildViewTask().execute();
        // refresh() and secondScreenNotification() post their work to the UI thread, so this
        // registered fragment can be driven from other threads.
        EvletoMGR.setActivityForRefreshChannelsGrid(this);
        return view;
    }

    private void activateListener() {
        gridView.setOnItemClickListener(this.onClickListener());
        // The badge listener is touched only while the expiry is in the future, the same condition
        // under which secondScreenNotification attached it.
        if (this.getLong("expirationDateSS", 0) > 0 && this.getLong("expirationDateSS", 0) > (new Date().getTime())) {
            animationTarget.setOnClickListener(this.onSecondScreenClickListener());
        }
    }

    private void deactivateListener() {
        // Taps are disabled while loading, so that no tap indexes into a list being replaced.
        gridView.setOnItemClickListener(null);
        if (this.getLong("expirationDateSS", 0) > 0 && this.getLong("expirationDateSS", 0) > (new Date().getTime())) {
            animationTarget.setOnClickListener(null);
        }
    }
    
	private View.OnClickListener onSecondScreenClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Long expirationDateSS = getLong("expirationDateSS", 0);
				// Re-checked at tap time, because the expiry may pass after the badge started
				// animating.
				if (getBoolean("secondScreen", false) && expirationDateSS > 0 && expirationDateSS > (new Date().getTime())) {
					animationTarget.clearAnimation();
					newSS.setVisibility(View.GONE);
					Intent intent;
					if (isTablet())
						intent = new Intent(context, SecondScreenHomeLandscape.class);
					else
						intent = new Intent(context, SecondScreenHomePortrait.class);
					startActivity(intent);
				} else{
					Toast.makeText(context, R.string.second_screen_expired, Toast.LENGTH_LONG).show();
					animationTarget.setBackgroundResource(android.R.color.transparent);
				}
			}
        };
	}

    private ArrayList<Channel> getChannels() {
        ChannelStore dbChannel = new ChannelStore(context);
        ArrayList<Channel> arrayChannels = dbChannel.getChannels(context, 5);
        dbChannel.close();

        //RIEMPIO L'ULTIMA CELLA SE HO NUMERO DI CELLE DISPARI
        if(arrayChannels.size() % 2  != 0) {
            Channel channel = new Channel();
            channel.setIsFake(true);
            arrayChannels.add(channel);
        }


        // If the real rows do not fill the screen, ten more fake cells pad it out (an empty list
        // stays empty, so the noChannels message shows). The grid then swallows ACTION_MOVE so
        // the short list cannot be scrolled. Otherwise touches pass through.
        if(arrayChannels.size() > 0 && checkIfFakeCellHaveToCompleteScreen(arrayChannels.size())){
			// Ten fake cells add five more rows below the real ones.
			for(int i = 0;10>i;i++){
				Channel channel = new Channel();
				channel.setIsFake(true);
				arrayChannels.add(channel);
			}
			gridView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
		}
		else{
			gridView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}

        return arrayChannels;
    }

    private boolean checkIfFakeCellHaveToCompleteScreen(int channelsSize){

        // Example: density 2, heightScreen 1280, action bar height 56 gives 112, plus 200 for the
        // banner, so 312. Six cells make 3 rows of 300, which is 900; 900 < 968 returns true.
        ActionBar actionbar = ((EvletoActivity) this.getActivity()).getSupportActionBar();
        int actionBarHeight = actionbar.getHeight();
        int height = (int) (actionBarHeight*density);
        if(!isTablet() && !this.getString("urlBannerSmartphone", "").equalsIgnoreCase(""))
        	height = (int) (height + 100 * density);


        //ALTEZZA CELLA
        int heightCell = (int) (150 * density);
        // Integer division by two rows. The caller has already padded odd counts, so the size is
        // even here.
        int heightTotalCell = (channelsSize / 2) * heightCell;

        if(heightTotalCell < (heightScreen-height)) {
            return true;
        }

        return false;
    }

    // Hides every existing child, centres the container, and inserts the message first;
    // BuildViewTask undoes this on a later non-empty load.
    private void noChannels() {
        noChannels = inflater.inflate(R.layout.void_view, null);
        relativemsg = (RelativeLayout) noChannels.findViewById(R.id.relativemsg);
        msg = (TextView) noChannels.findViewById(R.id.msg);
        msg.setText(R.string.noChannels);
        for (int i = 0; lytContainer.getChildCount() > i; i++) {
            lytContainer.getChildAt(i).setVisibility(View.GONE);
        }
        lytContainer.setGravity(Gravity.CENTER);
        lytContainer.addView(noChannels, 0);
    }

    public void startProgress() {
        // The host is told through MenuVisibility that loading began, and taps are detached until
        // stopProgress.
        homeListener.menuVisibility(true);
        getActivity().setProgressBarIndeterminateVisibility(true);
        deactivateListener();
        lytContainer.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        this.homeListener.menuVisibility(false);
        // Listeners are reattached before BuildViewTask clears isLocked.
        this.activateListener();
        bar.setVisibility(View.GONE);
        lytContainer.setVisibility(View.VISIBLE);
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    private AdapterView.OnItemClickListener onClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// Fake cells react to no tap.
            	if (!(channels.get(position).getIsFake())) {
                int eventsNumber = channels.get(position).getCountOpenEvents();
                if (eventsNumber > 0) {
					positionChannel = position;
                    channelClicked = channels.get(positionChannel);
                    // The inherited idProfile is set before checkProfile and PopulateProfile run.
                    // A profile id of 0 means the channel goes straight to goNext.
                    idProfile = channelClicked.getIdProfile();
                    if (channelClicked.getIdProfile() != 0) {
						if (!checkProfile(channelClicked.getIdProfile())) {
                            // PopulateProfile receives this fragment, whose public getters expose
                            // the clicked channel and this dialog.
                            alertDialog.setTitle((getResources().getString(R.string.channel)) + " " + channelClicked.getName());
                            new PopulateProfile(ChannelsGrid.this).execute();
                        } else
                            goNext();
                    } else {
                        goNext();
                    }
                } else {
                    Toast.makeText(context, R.string.noEventsChannelLive, Toast.LENGTH_LONG).show();
                }
            }
            }
        };
    }

    public void goNext() {
        Intent intent;
        if (isTablet())
            intent = new Intent(context, EventsAndShowEventLandscape.class);
        else
            intent = new Intent(context, EventsAndShowEventPortrait.class);
        // Depends on positionChannel set by the tap that led here.
        intent.putExtra("channelID", channels.get(positionChannel).getId());
        startActivity(intent);
    }

    private class BuildViewTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            isLocked = true;
            startProgress();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (!isCancelled()) {
                // Replaces the shared list, which the click listener also reads.
                channels = getChannels();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (channels.size() == 0) {
                noChannels();
            } else if (noChannels != null) {
                for (int i = 0; lytContainer.getChildCount() > i; i++) {
                    lytContainer.getChildAt(i).setVisibility(View.VISIBLE);
                }
                lytContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                noChannels.setVisibility(View.GONE);
                msg.setVisibility(View.GONE);
                relativemsg.setVisibility(View.GONE);
            }
            if (channelAdapter != null) {
                channelAdapter.clear();
                for (Channel c : channels) {
                    channelAdapter.add(c);
                }
                channelAdapter.notifyDataSetChanged();
            } else {
                // Built once on the first load; later loads refill this same adapter instead.
                channelAdapter = new ChannelsGridAdapter(context, R.layout.home_old, channels);
                gridView.setAdapter(channelAdapter);
            }
            stopProgress();
            isLocked = false;
        }
    }

    public void refresh() {
        // Hops to the UI thread so the AsyncTask is executed there, and a refresh arriving during
        // a load is dropped by isLocked.
        getActivity().runOnUiThread(new Runnable() {
			public void run() {
                if (!isLocked)
                    new BuildViewTask().execute();
            }
        });
    }

	public void secondScreenNotification(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                newSS.setVisibility(View.VISIBLE);
                // The badge listener is attached here as well as in activateListener, so it works
                // before any load finishes.
                animationTarget.setOnClickListener(onSecondScreenClickListener());
                animationTarget.setBackgroundResource(R.drawable.home_title_effect);
                Animation rotate = AnimationUtils.loadAnimation(context, R.drawable.rotate_around_center_point);
                animationTarget.startAnimation(rotate);
            }
        });
    }

    public LinearLayout getProfilelayout() {
        return profilelayout;
    }

    public void setProfilelayout(LinearLayout profilelayout) {
        this.profilelayout = profilelayout;
    }

    public Channel getChannelClicked() {
        return channelClicked;
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public interface MenuVisibility {
        public void menuVisibility(boolean visibility);
    }

    @Override
    public void onAttach(Activity activity) { // IGNORA L'AVVISO
        super.onAttach(activity);
        try {
            homeListener = (MenuVisibility) activity;
        } catch (ClassCastException e) {
            // The rethrown exception carries only the activity's toString as its message.
            throw new ClassCastException(activity.toString());
        }
    }

    private class ImageSwitchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... unused) {
            isCancelled();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Entries containing "http" are used as given; others are prefixed with appURL, so
            // "img/a.jpg" becomes appURL followed by "img/a.jpg".
            if (imageArray[imageArrayPosition].contains("http"))
                new ImageLoader(context, false).DisplayImage(imageArray[imageArrayPosition], imageHome);
            else
                new ImageLoader(context, false).DisplayImage(context.getString(R.string.appURL) + imageArray[imageArrayPosition], imageHome);
            // Wraps to the start: with three entries the order is 0, 1, 2, 0, and so on.
            imageArrayPosition = (imageArrayPosition + 1 == imageArray.length) ? 0 : imageArrayPosition + 1;
        }
    }
}
