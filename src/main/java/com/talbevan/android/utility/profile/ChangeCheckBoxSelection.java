/*
 * Records check box picks for a multi-select profile item, with each box's view id serving as the
 * value code. When the profile refuses a pick, the user is warned and the box is unchecked again.
 */
package com.talbevan.android.utility.profile;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Profile;

public class ChangeCheckBoxSelection implements CompoundButton.OnCheckedChangeListener {

    private Profile profile;
    private Context context;

    public ChangeCheckBoxSelection(Profile profile, Context context) {
        super();
        this.profile = profile;
        this.context = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        if (isChecked) {
            // A result of 1 means the pick was refused. Unchecking it fires this listener again
            // with false, which removes the same id.
            int n = profile.setValuesSelected(checkBox.getId());
            if (n == 1) {
                Toast.makeText(context, R.string.maxSelMsg, Toast.LENGTH_LONG)
                        .show();
                checkBox.setChecked(false);
            }
        } else
            profile.removeValuesSelected(checkBox.getId());
    }

}
