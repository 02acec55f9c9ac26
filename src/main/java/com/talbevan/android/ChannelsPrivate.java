/*
 * Lists channels from ChannelStore in a ListView, adding a no-channels message beside the list
 * when it is empty. Tapping a row replaces the current fragment with ChannelPremReq for that
 * channel, placed in a tablet or phone container and added to the back stack. BuildViewTask does
 * each load. Its handle lets onPause cancel an unfinished run and onResume start a new one only
 * after such a cancel. refresh() starts a new load on the UI thread whenever the fragment is
 * attached.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.ChannelAdapter;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;

@SuppressLint("UseValueOf")
public class ChannelsPrivate extends EvletoFragment {

	/**
	 * The task is kept so onPause can cancel it. A cancelled AsyncTask skips onPostExecute, so the
	 * list is not filled after leaving; onResume starts it again.
	 */
	protected AsyncTask<Void, Void, Void> buildViewTask;
	private ArrayList<Channel> channelsArray;
	private View noChannels;
	private ChannelAdapter channelAdapter;
	private RelativeLayout channelView,bar;
	private ListView list;

	@Override
	public void onPause(){
		this.storeBoolean("isInBackGround", false);
		// Only an unfinished task is cancelled; passing true also interrupts a running background
		// thread.
		if(buildViewTask != null && buildViewTask.getStatus() != AsyncTask.Status.FINISHED)
			buildViewTask.cancel(true);
		super.onPause();
		}
	
	@Override
	public void onResume(){
		cancelAllNotification();
		this.storeBoolean("isInBackGround", true);
		// Reloads only after onPause cancelled a load. A load that finished before pausing is not
		// repeated on return.
		if(buildViewTask != null && buildViewTask.isCancelled())
			buildViewTask = new BuildViewTask().execute();
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    View view = inflater.inflate(R.layout.channels, container, false);
	    this.setContextAndSettings(inflater);
	    channelView = (RelativeLayout) view.findViewById(R.id.channelView);
	    bar = (RelativeLayout) view.findViewById(R.id.progress);
	    list = (ListView) view.findViewById(R.id.listview);
	    buildViewTask = new BuildViewTask().execute();
	    EvletoMGR.setActivityForRefreshChannelsPrivate(this);
	    return view;
	    }

	public void startProgress(){
		bar.setVisibility(View.VISIBLE);
		}
	
	/**
	 * startProgress does not hide channelView, so stopProgress only needs to show it.
	 */
	public void stopProgress(){
		bar.setVisibility(View.GONE);
		channelView.setVisibility(View.VISIBLE);
		}

	private ArrayList<Channel> getChannels(){
		ChannelStore dbChannel = new ChannelStore(context);
		ArrayList<Channel> channels = dbChannel.getChannels(context, 99);
		dbChannel.close();
		return channels;
		}

	/**
	 * The message is added next to channelView in its parent. The adapter is still set afterwards,
	 * with an empty list. Each load first removes the message of the one before.
	 */
	private void noChannels(){
		noChannels = inflater.inflate(R.layout.void_view, null);
		TextView msg = (TextView)noChannels.findViewById(R.id.msg);
		msg.setText(R.string.noChannels);
		((ViewGroup)channelView.getParent()).addView(noChannels);
		}
	
    private class BuildViewTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute(){
			startProgress();
			}

		@Override
		protected Void doInBackground(Void... unused){
			if(!isCancelled()){
				channelsArray = getChannels();
				}
			return null;
			}

		@Override
		protected void onPostExecute(Void result){
			((ViewGroup)channelView.getParent()).removeView(noChannels);
			if(channelsArray.size() == 0){
				noChannels();
				}
			// A new adapter and listener are set on each load, so the list shows exactly the
			// latest channelsArray.
			channelAdapter = new ChannelAdapter(context, R.layout.channels, channelsArray);
			list.setAdapter(channelAdapter);
			list.setOnItemClickListener(channelPremiumReq());
			stopProgress();
			}
		
		private AdapterView.OnItemClickListener channelPremiumReq(){
     		return new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					FragmentManager fm = getActivity().getSupportFragmentManager();
					Fragment fragment = new ChannelPremReq();
					Bundle bundle = new Bundle();
					// The tapped row's channel id goes to ChannelPremReq, with the flag telling it
					// the request came from this list.
					bundle.putLong("channelID", channelsArray.get(position).getId());
					bundle.putBoolean("isFromChannelPrivate", true);
					fragment.setArguments(bundle);
					FragmentTransaction ft = fm.beginTransaction();
					if(isTablet())
						ft.replace(R.id.option_account_fragment, fragment);
					else
						ft.replace(R.id.fragment_container, fragment);
					// Added to the back stack, so Back returns to this list.
					ft.addToBackStack(null);
					ft.commit();
				}
     			};
			}
		}

	public void refresh(){
		// A detached fragment has no activity, so the refresh is skipped rather than posted.
		if(getActivity() != null)
			getActivity().runOnUiThread(new Runnable(){
	    		public void run(){
	    			buildViewTask = new BuildViewTask().execute();
	    			}
	    		});
		}
	
    @Override
    protected void menuMGR(){
    	// Clears the menu entries and shows the register label as the subtitle on tablets and as
    	// the title on phones.
    	optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) this.getActivity()).getSupportActionBar();
		if(isTablet())
			actionbar.setSubtitle(R.string.registerLbl);
		else
			actionbar.setTitle(R.string.registerLbl);
	}
	}
