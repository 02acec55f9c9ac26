/*
 * Base activity that gives subclasses preference helpers, a throttled network-error toast, a
 * dialog for a message left by a notification, analytics hooks and navigation to the settings
 * screens. The context and SharedPreferences fields are static, so every instance shares them and
 * they point at whichever activity last called setContextAndSettings. That call must come before
 * any get or store helper, since they all read settings. onResume shows a pending notification
 * message and may start a config download thread. inizializeAnalytics and sendAnalytics bracket
 * the time the screen is shown and set isOnScreen, which gates the network toast.
 */
package com.talbevan.android.utility.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.SettingsLandscape;
import com.talbevan.android.SettingsPortrait;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.SendAnalyticsThread;
import com.talbevan.android.utility.synch.GetAppConfigSynch;

import java.util.Date;

public class EvletoActivity extends ActionBarActivity
{

    /**
     * Static and overwritten by setContextAndSettings, so once another activity calls it this
     * refers to that activity.
     */
    protected static Context context;
    protected static SharedPreferences settings;
    /**
     * Time the last network-problem toast was shown; null until the first one.
     */
    protected Date start;
    protected boolean isOnScreen;
    private boolean isHasHomeVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested here because window features must be set before a subclass sets its content
        // view; it enables the indeterminate progress indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    public boolean isTablet()
    {
        return getResources().getBoolean(R.bool.isTablet);
    }

    protected void setContextAndSettings()
    {
        context = this;
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        EvletoMGR.setActivityForNotification(this);
    }

    protected long getLong(String key, long defaultVal)
    {
        return EvletoMGR.getLong(key, defaultVal, settings);

    }

    protected String getString(String key, String defaultVal)
    {
        return EvletoMGR.getString(key, defaultVal, settings);
    }

    protected boolean getBoolean(String key, boolean defaultVal)
    {
        return EvletoMGR.getBoolean(key, defaultVal, settings);

    }

    protected int getInt(String key, int defaultVal)
    {
        return EvletoMGR.getInt(key, defaultVal, settings);

    }

    protected void storeBoolean(String key, boolean value)
    {
        EvletoMGR.storeBoolean(key, value, settings);
    }

    protected void storeString(String key, String value)
    {
        EvletoMGR.storeString(key, value, settings);
    }

    protected void storeInt(String key, int value)
    {
        EvletoMGR.storeInt(key, value, settings);
    }

    protected void storeLong(String key, long value)
    {
        EvletoMGR.storeLong(key, value, settings);
    }

    protected void cancelAllNotification()
    {
        EvletoMGR.cancelAllNotification(context);
    }

    public void sendNotificationInAlert()
    {

        // Posted to the UI thread so callers on background threads can trigger the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EvletoActivity.this);
                // get text.xml view
                LayoutInflater li = LayoutInflater.from(EvletoActivity.this);
                View promptsView = li.inflate(R.layout.text, null);

                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Dismissing the message also calls cancelAllNotification before closing
                        // the dialog.
                        cancelAllNotification();

                        // if this button is clicked, close
                        // the dialog
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setTitle(R.string.app_name);
                TextView text = (TextView) promptsView.findViewById(R.id.text);
                text.setText(getString("msgFromNotification", null));
                alertDialog.show();
                // Clearing the stored message after showing it keeps onResume from showing the
                // same dialog again.
                storeString("msgFromNotification", null);
            }
        });

    }

    public void networkProblem()
    {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Date end = new Date();

                // Both times are in milliseconds, so the string resource is read as a millisecond
                // delay. A toast shows when none has been shown yet or the last one is older than
                // the delay; with a delay of 5000, a failure 3000 ms after the last toast shows
                // nothing.
                if (start == null || (end.getTime() - start.getTime()) > Integer.parseInt(context.getString(R.string.networkProblemDelay))) {

                    // Off screen nothing shows and start is left unchanged, so the next failure
                    // while visible still toasts.
                    if (isOnScreen) {
                        start = end;
                        EvletoMGR.toastInCenter(context, R.string.networkProblem);
                    }
                }
            }
        });
    }

    protected void inizializeAnalytics(String activityName)
    {
        // Stores true under the activity's own name while it is shown; sendAnalytics sets the same
        // key back to false.
        storeBoolean(activityName, true);
        isOnScreen = true;

    }

    protected void sendAnalytics(String activityName)
    {

        storeBoolean(activityName, false);

        // Analytics are sent on a new background thread so the caller is not blocked.
        Thread t = new Thread(new SendAnalyticsThread(context, settings));
        // Start the new thread
        t.start();
        isOnScreen = false;

    }

    @Override
    protected void onResume()
    {

        // A message stored from a notification is shown as a dialog on each resume until the
        // dialog clears it.
        if (getString("msgFromNotification", null) != null) {

            sendNotificationInAlert();
        }

        if (EvletoMGR.checkIfINeedConfig(settings)) {

            // Config is fetched on a separate thread, and only when EvletoMGR reports it is
            // needed.
            Thread appConfig = new Thread(new GetAppConfigSynch(context, settings, false));
            // Start the new thread
            appConfig.start();

        }

        super.onResume();
    }

    public void goToOneSettingPage(int settingToShow)
    {
        Intent intent;

        // Tablets open the landscape settings screen and phones the portrait one; both receive the
        // section to show as the settingToShow extra.
        if (isTablet()) {

            intent = new Intent(context, SettingsLandscape.class);
        }
        else {

            intent = new Intent(context, SettingsPortrait.class);
        }

        intent.putExtra("settingToShow", settingToShow);
        startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final ActionBar abar = getSupportActionBar();
        // The up arrow shows unless a subclass called setHasHomeVisible(false) before the menu was
        // created.
        abar.setDisplayHomeAsUpEnabled(isHasHomeVisible);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // The up arrow acts like the back button rather than navigating to a parent activity.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return (result);
    }

    public boolean isHasHomeVisible()
    {
        return isHasHomeVisible;
    }

    public void setHasHomeVisible(boolean isHasHomeVisible)
    {
        this.isHasHomeVisible = isHasHomeVisible;
    }
}
