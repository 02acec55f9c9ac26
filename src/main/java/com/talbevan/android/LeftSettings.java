/*
 * Shows the settings list and forwards the tapped row's position to the host activity, which must
 * implement OnOptionSelectedListener. onCreateView picks the initial row from the arguments or the
 * activity intent. BuildViewTask builds the fixed six-entry list and hands it, with that row, to
 * AccountSettingAdapter. Taps on positions 0 to 4 go to the host, while position 5 opens a
 * confirmation dialog that runs ResetTask. On tablets a per-row arrow marks the selected entry,
 * tracked in lastArrowVisible.
 */
package com.talbevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.AccountSettingAdapter;
import com.talbevan.android.db.pojo.Setting;
import com.talbevan.android.utility.function.ResetTask;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;

public class LeftSettings extends EvletoFragment 
{
	private LinearLayout linear;
	private RelativeLayout bar;
	/**
	 * Index into the getSettings list of the entry to show or last tapped; 0 by default.
	 */
	private int settingToShow;
	/**
	 * Arrow view of the last tapped row on tablets; null until the first tap.
	 */
	private View lastArrowVisible;
	
	private ListView listview;
	static final String ARG_POSITION = "position";
	public OnOptionSelectedListener mCallback;
	/**
	 * Passed to the adapter; it is true initially and is set true again whenever no arguments are
	 * given.
	 */
	private boolean firstTime						= true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		settingToShow 								= 0;
		setContextAndSettings(inflater);
		Bundle args 								= getArguments();
		if(args == null)
		{
			firstTime								= true;
			// Without arguments, the row comes from the activity intent extra settingToShow,
			// defaulting to 0.
			settingToShow							= getActivity().getIntent().getIntExtra("settingToShow", 0);
		}
		else
			settingToShow							= args.getInt("settingToShow", 0);
			
		View view									= inflater.inflate(R.layout.settings, container, false);
		linear 										= (LinearLayout) view.findViewById(R.id.linear);
		bar 										= (RelativeLayout) view.findViewById(R.id.progress);
		listview 									= (ListView) view.findViewById(R.id.listview);
		new BuildViewTask().execute();
		return view;
	}

	@Override
	public void startProgress()
	{
		// Only the bar is shown here; linear is made visible in stopProgress.
		bar.setVisibility(View.VISIBLE);
	}
	@Override
	public void stopProgress()
	{
		bar.setVisibility(View.GONE);
		linear.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The list order defines the positions used by onItemClick and the host listener. Credits
	 * is added before reset so that reset is position 5. Reordering these calls
	 * changes what each position means.
	 */
	private ArrayList<Setting> getSettings()
	{
		ArrayList<Setting> settings 				= new ArrayList<Setting>();
		Setting accountItem 						= new Setting(context.getString(R.string.profileForRegister), R.drawable.edit_profile);
		Setting privateChannelsItem 				= new Setting(context.getString(R.string.registerInAccount), R.drawable.lock);
		Setting twitterItem 						= new Setting(context.getString(R.string.twitter), R.drawable.twitter);
		Setting facebookItem 						= new Setting(context.getString(R.string.facebook), R.drawable.facebook);
		Setting resetItem 							= new Setting(context.getString(R.string.reset), R.drawable.reset);
		Setting creditsItem 						= new Setting(context.getString(R.string.credits), R.drawable.credits_icon);
		settings.add(accountItem);
		settings.add(privateChannelsItem);
		settings.add(twitterItem);
		settings.add(facebookItem);
		settings.add(creditsItem);
		settings.add(resetItem);
		return settings;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host that does not implement the listener fails here on attach rather than later,
			// when a row is tapped.
			mCallback 								= (OnOptionSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	private class BuildViewTask extends AsyncTask<Void, Void, Void> 
	{
		private AccountSettingAdapter accountItemAdapter;
		private ArrayList<Setting> accountItems;

		@Override
		protected void onPreExecute()
		{
			startProgress();
		};
		
		@Override
		protected Void doInBackground(Void... unused)
		{
			// The list is built off the UI thread; onPostExecute then creates the adapter from it.
			accountItems							= getSettings();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void  param)
		{
			accountItemAdapter 						= new AccountSettingAdapter(context, R.layout.channels, accountItems, firstTime, settingToShow);
		    listview.setAdapter(accountItemAdapter);
			listview.setOnItemClickListener(onItemClickListener());
			// Scrolls the list so the row from settingToShow is in view.
			listview.setSelection(settingToShow);
			stopProgress();
		};
	}
	
	private AdapterView.OnItemClickListener onItemClickListener()
	{
		return new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if(isTablet())
				{
					// Hides the previously marked arrow. On the first tap none is stored, so the
					// arrow in the first visible child row is hidden instead; that row is position
					// 0 only when the list is scrolled to the top.
					if(lastArrowVisible != null)
						lastArrowVisible.setVisibility(View.INVISIBLE);
					else
					{
						View v;
						v =	listview.getChildAt(0).findViewById(R.id.arrow);
						v.setVisibility(View.INVISIBLE);
					}
					// Reset gets no arrow and does not update lastArrowVisible, so after tapping
					// it no row is marked until another tap.
					if(position != 5)
					{
						view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
						lastArrowVisible						= view.findViewById(R.id.arrow);
					}
				}
				// Updated before the reset check, so it also becomes 5 when reset is tapped.
				settingToShow 									= position;
				listview.setSelection(position);
				// the last entry is the reset option
				if(position == 5)
					reset();
				else
				 mCallback.onOptionSelected(position);
			}
		};
	}
	
	private void reset()
	{
		
		// Inflates the text layout for the dialog body; reset1 becomes its message at size 16.
		View promptsView 								= inflater.inflate(R.layout.text, null);
		AlertDialog.Builder alertDialogBuilder 			= new AlertDialog.Builder(context);
		// set prompt view to alertdialog builder
		alertDialogBuilder.setView(promptsView);
		TextView title									= (TextView) promptsView.findViewById(R.id.text);
		title.setText(R.string.reset1);
		title.setTextSize(16);
	
		// set dialog title and buttons
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) { 
								// ResetTask runs only on OK; the negative button just closes the
								// dialog. setCancelable(false) stops back press from dismissing
								// it.
								new ResetTask(context, settings).execute();
								dialog.cancel();	
							}
				})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
				});
		AlertDialog alertDialog 						= alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Implemented by the host activity; it receives positions 0 to 4 in getSettings order.
	 */
	public interface OnOptionSelectedListener
	{
		 public void onOptionSelected(int position);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void menuMGR() {
		// Clears the inherited menu so the settings screen shows no items, then sets the fixed
		// title.
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity)getActivity()).getSupportActionBar();
		actionbar.setTitle(R.string.settings);
	}
}
