/*
 * Stores the checked radio button's view id, which is the value's code, as the pick of the
 * single-choice profile item that owns the group.
 */
package com.talbevan.android.utility.profile;

import android.widget.RadioGroup;

import com.talbevan.android.db.pojo.Profile;

public class ChangeInRadioGroup implements RadioGroup.OnCheckedChangeListener {

    private Profile profile;

    public ChangeInRadioGroup(Profile profile) {
        super();
        this.profile = profile;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        profile.setValuesSelected(group.getCheckedRadioButtonId());
    }
}
