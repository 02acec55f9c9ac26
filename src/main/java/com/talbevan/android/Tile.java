/*
 * Renders one tile fragment. Its stored title, preview image and media icon are looked up under
 * keys that end with the fragment's own resource entry name. onCreateView inflates the layout,
 * resolves that name and starts BuildViewTask. The task waits on a background thread until a sync
 * flag is set, then fills the views on the UI thread. A click on the tile opens a second-screen
 * activity chosen by device type and passes the tile name along; only the tile named tile0 also
 * shows a back button.
 */
package com.talbevan.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.view.EvletoFragment;

public class Tile extends EvletoFragment {
	/* Widget views */
	private RelativeLayout tileLyt;
	private ImageButton back;
	private String whoIs;

	/**
	 * Crea il layout in XML per la visualizzazione della singola tile
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContextAndSettings(inflater);
		View view = inflater.inflate(R.layout.tile_item, container, false);
		
		/* find all view */
		tileLyt = (RelativeLayout) view.findViewById(R.id.tileLyt);
		back = (ImageButton) view.findViewById(R.id.back);
		// getResourceEntryName turns the fragment id into its resource name, so a fragment
		// declared with id tile0 yields "tile0". An id with no resource entry throws
		// Resources.NotFoundException.
		whoIs = getActivity().getResources().getResourceEntryName(getId());
		// The task is started only after tileLyt and back are assigned, since onPostExecute uses
		// both.
		new BuildViewTask().execute();	
		return view;
	}
	
	/**
	 * Listener che si occupa di chiudere l'activity
	 */
	private View.OnClickListener clickOnBack() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		};
	}

	/**
	 * Listener per la click sul tile
	 */
	private View.OnClickListener onClickInTile() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = null;
				// The flag is stored before the activity starts, so it is already set when the
				// second screen opens.
				storeBoolean("SecondScreenFragIsOnScreen", true);
			
				if(isTablet())
					intent = new Intent(context, SecondScreenLandscape.class);
				else
					intent = new Intent(context, SecondScreenPortrait.class);
						
				intent.putExtra("fromTile", whoIs);
				startActivity(intent);
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
	}	

	/**
	 * Attende la fine della sincronizzazione e poi carica i dati e l'immagine nel tile
	 */
	private class BuildViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Polls the flag every 500 ms with no time limit; an interrupt is only printed and the
			// loop keeps waiting.
			while (!getBoolean("secondScreenSynchFinish", false)) {

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			final String imgUrl = getString("urlImgPreview_" + whoIs, "");
			final TextView title = (TextView) tileLyt.findViewById(R.id.tile_title);
			title.setText(getString("title_" + whoIs, ""));
		
			if(whoIs.equalsIgnoreCase("tile0")){
				back.setVisibility(View.VISIBLE);
				back.setOnClickListener(clickOnBack());
			}
			
			// A non-empty urlImgTargetSP_ value for this tile gets the image icon; an empty or
			// missing one gets the video icon.
			if(!getString("urlImgTargetSP_" + whoIs, "").equalsIgnoreCase(""))
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.image), null);
			else
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.video), null);


			ImageLoader imageLoader = new ImageLoader(context, false);
			imageLoader.DisplayImage(imgUrl, (ImageView) tileLyt.findViewById(R.id.tile_image));
			tileLyt.setOnClickListener(onClickInTile());		

		}
	}	
}
