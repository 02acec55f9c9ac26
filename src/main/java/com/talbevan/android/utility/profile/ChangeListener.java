/*
 * Keeps a seek bar's label and its profile's selected value in step, shifting the bar's zero-based
 * progress up by the item's minimum.
 */
package com.talbevan.android.utility.profile;

import android.widget.SeekBar;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Profile;

public class ChangeListener implements SeekBar.OnSeekBarChangeListener {

    private TextView valueView;
    private int minValue;
    private Profile profile;

    public ChangeListener(TextView valueView, int minValue, Profile profile) {
        super();
        this.valueView = valueView;
        this.minValue = minValue;
        this.profile = profile;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // The bar runs from 0 to max minus min, so with min 1 a progress of 4 shows and stores 5.
        // fromUser is ignored, so moves made by code are stored too.
        valueView.setText(minValue + progress + "");
        profile.setValuesSelected(minValue + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
