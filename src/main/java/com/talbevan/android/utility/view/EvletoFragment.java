/*
 * Base fragment that gives subclasses the same preference helpers as the activity base, plus
 * profile-completeness checks, a profile dialog, tab counting and options-menu hooks. The
 * inflater, context and settings fields are static and shared by all fragments. onResume resets
 * them from the current activity each time, and setContextAndSettings does so on demand. The
 * options menu is captured in onCreateOptionsMenu and handed to the menuMGR hook at once when the
 * fragment is visible, or later through notifyOnResume. Several methods have empty bodies and
 * serve as hooks for subclasses to override.
 */
package com.talbevan.android.utility.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.talbevan.android.R;
import com.talbevan.android.SettingsLandscape;
import com.talbevan.android.SettingsPortrait;
import com.talbevan.android.db.pojo.Profile;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.profile.SetProfileValue;

import java.util.ArrayList;

public class EvletoFragment extends Fragment
{
    /**
     * Static, so every fragment shares the inflater set last by setContextAndSettings, setInflater
     * or onResume; addProfileDialog inflates with it.
     */
    protected static LayoutInflater inflater;
    protected MenuInflater menuInflater;

    protected static Context context;
    protected static SharedPreferences settings;

    protected long idProfile;
    protected LinearLayout profilelayout;
    protected AlertDialog alertDialog;
    /**
     * Must be non-null before the profile dialog's OK button is tapped, since checkProfileForSend
     * loops over it.
     */
    public ArrayList<Profile> profiles;

    protected Menu optionsMenu;

    public static LayoutInflater getInflater()
    {
        return inflater;
    }

    public static void setInflater(LayoutInflater inflater)
    {
        EvletoFragment.inflater = inflater;
    }

    public boolean isTablet()
    {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isTablet(Context context)
    {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isSecondScreenEnabled()
    {
        // Reads the secondScreen flag, which is false if it was never stored.
        return getBoolean("secondScreen", false);
    }

    protected void setContextAndSettings(LayoutInflater inf)
    {
        inflater = inf;
        context = getActivity();

        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Context getAppContext()
    {
        return context;
    }

    public static void setContext(Context context)
    {
        EvletoFragment.context = context;
    }

    @Override
    public void onResume()
    {
        // Refreshed on every resume so the shared static fields point at the activity now showing
        // this fragment.
        context = getActivity();
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Makes the framework call onCreateOptionsMenu, where optionsMenu is captured.
        setHasOptionsMenu(true);
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Phones get the portrait variant of the right-hand layout and tablets the wide one.
        if (!isTablet()) {

            return inflater.inflate(
                    R.layout.shoulder_right_portrait, container, false);
        }

        else {

            return inflater.inflate(
                    R.layout.shoulder_right, container, false);
        }

    }

    /**
     * Empty hook for subclasses; the base class does nothing on pause.
     */
    public void notifyOnPause()
    {
    }

    public void notifyOnResume()
    {
        // optionsMenu is null until onCreateOptionsMenu has run, so menuMGR waits for it.
        if (optionsMenu != null) {
            menuMGR();
        }

    }

    public long getLong(String key, long defaultVal)
    {
        return EvletoMGR.getLong(key, defaultVal, settings);

    }

    public String getString(String key, String defaultVal)
    {
        return EvletoMGR.getString(key, defaultVal, settings);
    }

    public boolean getBoolean(String key, boolean defaultVal)
    {
        return EvletoMGR.getBoolean(key, defaultVal, settings);

    }

    public int getInt(String key, int defaultVal)
    {
        return EvletoMGR.getInt(key, defaultVal, settings);

    }

    public void storeBoolean(String key, boolean value)
    {
        EvletoMGR.storeBoolean(key, value, settings);
    }

    public void storeString(String key, String value)
    {
        EvletoMGR.storeString(key, value, settings);
    }

    public void storeInt(String key, int value)
    {
        EvletoMGR.storeInt(key, value, settings);
    }

    public void storeLong(String key, long value)
    {
        EvletoMGR.storeLong(key, value, settings);
    }

    public void cancelAllNotification()
    {
        EvletoMGR.cancelAllNotification(context);
    }

    public boolean checkProfile(long idProfile)
    {

        return checkProfile(idProfile, settings);

    }

    /**
     * completeProfiles holds ids each wrapped in dollar signs, and the delimiters rule out partial
     * matches. For "$3$$12$", id 12 matches but ids 1 and 2 do not. With nothing stored, the empty
     * default makes every id false.
     */
    public static boolean checkProfile(long idProfile, SharedPreferences settings)
    {
        String completeProfiles = EvletoMGR.getString("completeProfiles", "", settings);

        if (completeProfiles.contains("$" + idProfile + "$")) {

            return true;

        }

        return false;
    }

    public static boolean checkProfileForSend(ArrayList<Profile> profiles)
    {

        // Returns true only when every profile is compiled, stopping at the first that is not. An
        // empty list leaves check false, so nothing can be sent without profiles.
        boolean check = false;

        for (Profile profile : profiles) {

            check = profile.isCompiled();

            if (!check) {
                break;
            }

        }

        return check;
    }

    /**
     * Empty progress and navigation hooks for subclasses to override.
     */
    public void startProgress()
    {

    }

    public void stopProgress()
    {

    }

    public void goNext()
    {

    }

    public void goToOneSettingPage(int settingToShow)
    {
        Intent intent;

        // Tablets open the landscape settings screen and phones the portrait one, with the section
        // passed as settingToShow.
        if (isTablet()) {

            intent = new Intent(context, SettingsLandscape.class);
        }
        else {

            intent = new Intent(context, SettingsPortrait.class);
        }

        intent.putExtra("settingToShow", settingToShow);
        startActivity(intent);

    }

    public long getIdProfile()
    {
        return idProfile;
    }

    public void setIdProfile(long idProfile)
    {
        this.idProfile = idProfile;
    }

    public LinearLayout getProfilelayout()
    {
        return profilelayout;
    }

    public void setProfilelayout(LinearLayout profilelayout)
    {
        this.profilelayout = profilelayout;
    }

    public AlertDialog getAlertDialog()
    {
        return alertDialog;
    }

    public void addProfileDialog()
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The positive handler is empty because onShow below installs the real listener on the
        // button.
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.btn_msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        alertDialog = alertDialogBuilder.create();

        // Replace the positive button's handler so the dialog stays open until the profiles are complete
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog)
            {
                Button btnOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        // When all profiles are compiled, SetProfileValue runs as an async task
                        // and the dialog closes. Otherwise a toast shows and the dialog stays
                        // open.
                        boolean check = checkProfileForSend(profiles);

                        if (check) {

                            new SetProfileValue(EvletoFragment.this).execute();
                            alertDialog.cancel();

                        }

                        else {
                            Toast.makeText(context, R.string.maxSelMsg1, Toast.LENGTH_LONG).show();
                        }
                    }

                });

            }
        });

        // The dialog is built here but not shown; callers reach it through getAlertDialog, and
        // profilelayout exposes the container inside the inflated view.
        View profile = inflater.inflate(R.layout.profile, null);
        setProfilelayout((LinearLayout) profile.findViewById(R.id.profilelayout));
        alertDialog.setView(profile);
    }

    /**
     * Click listener that forwards a tap to the hosting activity's back handling.
     */
    public class OnClickOnBack implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            getActivity().onBackPressed();
        }
    }

    public boolean isInCompilingProfileInShoulderRight()
    {

        // Reads the getProfileDefRunning flag, false when it was never stored.
        return getBoolean("getProfileDefRunning", false);
    }

    public int checkTabVisibility()
    {
        TabWidget tabWidget = (TabWidget) getActivity().findViewById(android.R.id.tabs);
        int count = 0;

        if (tabWidget != null) {

            // Counts visible tabs and returns as soon as a second one is found. With child
            // visibilities VISIBLE, GONE, VISIBLE, the count reaches 2 at the third tab and
            // VISIBLE is returned. No tab widget, or at most one visible tab, gives GONE.
            for (int i = 0; tabWidget.getChildCount() > i; i++) {

                if (tabWidget.getChildAt(i).getVisibility() == View.VISIBLE) {

                    count += 1;
                }

                if (count > 1) {

                    return View.VISIBLE;
                }
            }
        }

        return View.GONE;
    }

    /**
     * Empty hook, called only once optionsMenu is set; subclasses override it to adjust their menu
     * items.
     */
    protected void menuMGR()
    {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Kept so a subclass's menuMGR can change this menu and inflate items later.
        optionsMenu = menu;
        menuInflater = inflater;

        // Hidden fragments skip menuMGR here and get it later through notifyOnResume, once optionsMenu
        // is set.
        if (isVisible()) {

            menuMGR();
        }
    }

}
