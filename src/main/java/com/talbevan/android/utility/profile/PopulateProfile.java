/*
 * Loads the profile question definitions for the fragment's profile id in the background, then
 * builds one input row per profile in the fragment's profile layout and picks the next step. The
 * constructor copies the id, layout and dialog from the fragment, so these must already be set on
 * it. While loading, the stored getProfileDefRunning flag is true and progress is shown, and both
 * are reset after the rows are built. The fetched list lives in the fragment's profiles field,
 * which the listeners fill with picks and SetProfileValue later sends.
 */
package com.talbevan.android.utility.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Profile;
import com.talbevan.android.db.pojo.Value;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;

public class PopulateProfile extends AsyncTask<Void, Void, Void> {

    private EvletoFragment evletoFragment;
    private LinearLayout profilelayout;
    private LayoutInflater inflater;
    private Context context;
    private SharedPreferences settings;
    /**
     * Screen density, used to turn 10 dp of extra left padding into pixels.
     */
    private float scale;
    private AlertDialog alertDialog;

    private long idProfile;

    public PopulateProfile(EvletoFragment fragment) {
        super();
        this.evletoFragment = fragment;
        context = EvletoFragment.getAppContext();
        settings = context.getSharedPreferences("settings", 0);
        scale = context.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        idProfile = fragment.getIdProfile();
        profilelayout = fragment.getProfilelayout();
        alertDialog = fragment.getAlertDialog();
    }

    @Override
    protected void onPreExecute() {
        // Kept in settings rather than a field, so the running state outlives this task object. It
        // is cleared at the end of onPostExecute.
        EvletoMGR.storeBoolean("getProfileDefRunning", true, settings);
        evletoFragment.startProgress();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The result goes straight into the fragment's profiles field, and a null result is what
        // onPostExecute reports as a network problem.
        if (!isCancelled())
            evletoFragment.profiles = EvletoMGR.getProfileDef(context, idProfile,
                    settings);
        return null;
    }

    @Override
    protected void onPostExecute(final Void unused) {

        // A null list skips all row building, but the progress and flag reset below still run.
        if (getProfiles() != null) {
            profilelayout.removeAllViews();
            View profiletext = inflater.inflate(
                    R.layout.profile_message, null);
            profilelayout.addView(profiletext);
            // The header text is replaced only when a non-empty enterMessage is stored for this
            // profile id.
            if (!EvletoMGR.getString("enterMessage" + idProfile, "", settings).equalsIgnoreCase("")) {
                TextView msg = (TextView) profilelayout
                        .findViewById(R.id.invitationText);
                msg.setText(EvletoMGR.getString("enterMessage" + idProfile, "",
                        settings));
            }
            for (Profile profile : getProfiles()) {
                View itemview = inflater.inflate(R.layout.profile_item,
                        null);
                profilelayout.addView(itemview);
                TextView itemName = (TextView) itemview
                        .findViewById(R.id.itemTitle);
                // A single-choice item shows its name and a colon. Otherwise $$ in the maxSel text
                // is replaced by the limit, so multiSelect 3 puts 3 into the title.
                itemName.setText(profile.getName()
                                + (profile.getMultiSelect() == 1 ? ""
                                        : (" " + context
                                                .getString(R.string.maxSel)
                                                .replace("$$",
                                                        profile.getMultiSelect()
                                                                + ""))) + ":");
                RadioGroup rg = (RadioGroup) itemview
                        .findViewById(R.id.itemRadioGroup);
                // A value with a code gives a radio button when multiSelect is 1 and a check box
                // when it is above 1. Anything else, meaning no code or a multiSelect below 1,
                // gives a seek bar row.
                for (Value value : profile.getValues()) {
                    if (value.getCode() != null && profile.getMultiSelect() == 1) {
                        RadioButton rb = new RadioButton(context);
                        // The view id is the value code, which is how ChangeInRadioGroup and
                        // ChangeCheckBoxSelection learn what was picked.
                        rb.setId(value.getCode());
                        rb.setText(value.getCaption());
                        // Adds 10 dp on the left, cast down to whole pixels: at density 2.0 this
                        // is 10 * 2.0 + 0.5 = 20.5, which becomes 20 px.
                        rb.setPadding(
                                rb.getPaddingLeft()
                                        + (int) (10.0f * scale + 0.5f),
                                rb.getPaddingTop(), rb.getPaddingRight(),
                                rb.getPaddingBottom());
                        rg.addView(rb);
                        rg.setOnCheckedChangeListener(new ChangeInRadioGroup(profile));
                    } else if (value.getCode() != null && profile.getMultiSelect() > 1) {
                        CheckBox cb = new CheckBox(context);
                        cb.setId(value.getCode());
                        cb.setText(value.getCaption());
                        cb.setPadding(
                                cb.getPaddingLeft()
                                        + (int) (10.0f * scale + 0.5f),
                                cb.getPaddingTop(), cb.getPaddingRight(),
                                cb.getPaddingBottom());
                        // Check boxes sit in the radio group only for layout; the group tracks
                        // radio buttons, so each box reports through its own listener.
                        rg.addView(cb);
                        cb.setOnCheckedChangeListener(new ChangeCheckBoxSelection(profile, context));
                    } else {

                        View view = inflater.inflate(
                                R.layout.answer_score, null);
                        TextView min = (TextView) view.findViewById(R.id.min);
                        final TextView valueText = (TextView) view
                                .findViewById(R.id.value);
                        valueText.setBackgroundResource(R.drawable.border_score_down);
                        valueText.setPadding(5, 5, 5, 5);
                        // The minimum is stored as the starting pick to match the label, because
                        // ChangeListener writes only when the bar moves.
                        profile.setValuesSelected(value.getMinValue());
                        min.setText(value.getMinValue() + "");
                        valueText.setText(value.getMinValue() + "");
                        TextView max = (TextView) view.findViewById(R.id.max);
                        max.setText(value.getMaxValue() + "");
                        SeekBar seek = (SeekBar) view.findViewById(R.id.seek);
                        // The range is the span, so min 1 and max 10 give progress 0 to 9, which
                        // ChangeListener shifts back to 1 to 10.
                        seek
                                .setMax(value.getMaxValue()
                                        - value.getMinValue());
                        LinearLayout item = (LinearLayout) view
                                .findViewById(R.id.item);
                        item
                                .setBackgroundResource(android.R.color.transparent);
                        seek
                                .setOnSeekBarChangeListener(new ChangeListener(
                                        valueText, value.getMinValue(),
                                        profile));
                        rg.addView(view);
                    }
                }
            }
        }
        evletoFragment.stopProgress();
        EvletoMGR.storeBoolean("getProfileDefRunning", false, settings);

        // A non-empty list opens the dialog, an empty list moves straight on, and a null list
        // reports a network problem.
        if (getProfiles() != null && getProfiles().size() > 0) {
            alertDialog.show();
        } else {
            if (getProfiles() != null) {
                evletoFragment.goNext();
            } else
                EvletoMGR.networkProblem();
        }
    }

    /**
     * A missing fragment gives null, which the callers treat like a failed fetch.
     */
    private ArrayList<Profile> getProfiles() {

        if (evletoFragment != null)
            return evletoFragment.profiles;
        else
            return null;
    }

}
