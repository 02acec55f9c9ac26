/*
 * Hosts the home screen. onCreate places a ChannelsGrid fragment in fragment_container, and the
 * options menu offers settings plus a fidelity screen chosen by tablet or phone layout.
 * ChannelsGrid reports its loading state through menuVisibility, which hides menu items while
 * loading and remembers the state for onPrepareOptionsMenu. Back asks for confirmation, then goes
 * to the device home screen. Saving instance state starts a background
 * DeleteChannelAndEventThread.
 */
package com.talbevan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talbevan.android.db.function.DeleteChannelAndEventThread;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

public class Home extends EvletoActivity implements ChannelsGrid.MenuVisibility
{
	private Menu optionsMenu;
	private boolean isInProgress;

	@Override
	public void onResume() 
	{
		// Paired with sendAnalytics in onPause under the same key.
		inizializeAnalytics("homeFragIsOnScreen");
	    super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		sendAnalytics("homeFragIsOnScreen");
	    super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_home);
		setContextAndSettings();

        // The fragment is added only when the current layout contains fragment_container.
        if (findViewById(R.id.fragment_container) != null) 
        {
            ChannelsGrid firstFragment 				= new ChannelsGrid();
            Bundle args								= new Bundle();
            firstFragment.setArguments(args);
            
            FragmentTransaction transaction 		= getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, firstFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
	}
	
	public void onChannelSelected(int position, long id) 
	{
		EvletoFragment page 				= (EvletoFragment) getSupportFragmentManager().findFragmentById(R.id.home_fragment);
	}
	
	@Override
	public void onBackPressed() 
	{		
		AlertDialog.Builder alertDialogBuilder 		= new AlertDialog.Builder(this);
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
				        // OK launches the device home screen through ACTION_MAIN with
				        // CATEGORY_HOME instead of finishing this activity, so the task stays in
				        // the background.
				        Intent startMain 			= new Intent(Intent.ACTION_MAIN);
				        startMain.addCategory(Intent.CATEGORY_HOME);
				        startActivity(startMain);
					}
				})
				.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
		AlertDialog alertDialog 					= alertDialogBuilder.create();
		alertDialog.setTitle(R.string.information);
		alertDialog.setMessage(getString(R.string.exitQuestion));
		alertDialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Each save of instance state starts a new deletion thread with the shared context and
		// settings.
		Thread thread = new Thread(new DeleteChannelAndEventThread(context, settings));
		thread.start();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {    
    	// Kept so that menuVisibility(boolean), called from ChannelsGrid, can change items on the
    	// menu being shown.
    	this.optionsMenu 								= menu;
    	MenuInflater inflater 						= getMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Settings opens setting page 0. Whichever item is picked, it is also passed to the
    	// superclass.
    	if (item.getItemId() == R.id.action_settings) 
			goToOneSettingPage(0);
    	else if (item.getItemId() == R.id.action_fidelity) 
			startFidelity();
		
        return super.onOptionsItemSelected(item);
    }
	
	private void startFidelity()
	{
		Intent intent														= null;
		// isTablet picks the landscape or portrait fidelity activity, mirroring how notifications
		// choose a Home variant.
		if(isTablet())
			intent															= new Intent(context, FidelityHomeLandscape.class);
		else
			intent															= new Intent(context, FidelityHomePortrait.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Reapplies the last stored loading state each time the menu is prepared.
		menuVisibility(menu, isInProgress);
		return true;
	}
	
	/**
	 * The flag is always stored, so a later onPrepareOptionsMenu applies the latest state. Fidelity
	 * is shown only when not loading and the fidelityCard setting is true.
	 */
	private void menuVisibility(Menu menu, boolean isProgress)
	{
		if (menu != null) 
    	{
            MenuItem item 			= menu.findItem(R.id.action_fidelity);
            item.setVisible(isProgress?false:getBoolean("fidelityCard", false));
            item 					= menu.findItem(R.id.action_settings);
            item.setVisible(!isProgress);
    	}
		this.isInProgress		= isProgress;
	}
	
	@Override
	public void menuVisibility(boolean isProgress)
	{
		// Before onCreateOptionsMenu runs, optionsMenu is null, so only the flag is stored.
		menuVisibility(optionsMenu, isProgress);
	}
}
