/*
 * Shows a grid of gallery videos for one event and opens the Player activity for the tapped item.
 * onCreateView reads the event id and service URL, then loads the event and its parent channel
 * from ChannelStore. BuildViewTask then fetches the gallery list off the UI thread and installs
 * the adapter. The event and the channel also supply the action bar titles in menuMGR.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talbevan.android.adapter.GalleryGridAdapter;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Gallery;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;

@SuppressLint("UseValueOf")
public class GalleryGrid extends EvletoFragment {
	private GridView gridView;
	private RelativeLayout progress;
	private LinearLayout lytContainer;
	private long eventID;
	private String jsonServiceURL;
	private Channel event;
	private Channel channel;
	public ArrayList<Gallery> gallerys;
	public GalleryGridAdapter galleryAdapter;
	
	@Override
	public void onPause() {
		// Writes the shared isInBackGround flag that GCMIntentService reads when handling a push.
		// It is set false here and true again in onResume.
		storeBoolean("isInBackGround", false);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContextAndSettings(inflater);
		Bundle args = getArguments();
		
		if (args == null) {
			// Without fragment arguments, the values come from the hosting activity's intent; a
			// missing eventID becomes 0.
			eventID 			= getActivity().getIntent().getLongExtra("eventID", 0);
			jsonServiceURL 		= getActivity().getIntent().getStringExtra("jsonServiceURL");
    	}
		else
		{
			eventID 			= args.getLong("eventID", 0);
			jsonServiceURL 		= args.getString("jsonServiceURL");
		}
		
		View view = inflater.inflate(R.layout.gallery_grid, container, false);
		progress = (RelativeLayout) view.findViewById(R.id.progress);
		lytContainer = (LinearLayout) view.findViewById(R.id.lytContainer);
		gridView = (GridView) view.findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new GalleryOnClick());
		ChannelStore db 		= new ChannelStore(context);
		event 					= db.getChannel(eventID);
		// The event's parent record is the channel. Both lookups finish before the task starts, so
		// menuMGR can use them.
		channel 				= db.getChannel(event.getIdParent());
		db.close();
		new BuildViewTask().execute();
		return view;
	}

	@Override
	public void startProgress() {
		progress.setVisibility(View.VISIBLE);
		lytContainer.setVisibility(View.GONE);
	}

	@Override
	public void stopProgress() {
		progress.setVisibility(View.GONE);
		lytContainer.setVisibility(View.VISIBLE);
	}

	public class GalleryOnClick implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(context, Player.class);
			// The position indexes gallerys directly; this matches the grid because the adapter
			// was built from the same list.
			intent.putExtra("media",gallerys.get(position).getUrlVideo());
			intent.putExtra("isAudio", false);
			startActivity(intent);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the URL is saved. onCreateView reads its values from the arguments or the intent,
		// not from this bundle.
		outState.putString("jsonServiceURL", jsonServiceURL);
	}
	
	private class BuildViewTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute()
		{
			startProgress();			
		};
		
		@Override
		protected Void doInBackground(Void... unused)
		{
			// The fetch runs only if the task has not been cancelled.
			if(!isCancelled())
				gallerys					= EvletoMGR.getGallery(context, settings, jsonServiceURL);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			
			galleryAdapter 					= new GalleryGridAdapter(context, R.layout.home_old, gallerys);
			gridView.setAdapter(galleryAdapter);	
			stopProgress();
		};
	}
	
	@Override
	protected void menuMGR() {
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity)getActivity()).getSupportActionBar();
		if(isTablet())
		{
			// On tablets the channel name is the title and the event name the subtitle; phones
			// show only the event name.
			actionbar.setTitle(channel.getName());
			actionbar.setSubtitle(event.getName());
		}
		else
			actionbar.setTitle(event.getName());
	}
}
