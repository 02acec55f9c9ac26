/*
 * Extending ShadowViewGroup keeps Robolectric's view-group handling for TabHost, while these empty
 * classes displace Robolectric's own TabHost and TabSpec shadows.
 */
package com.talbevan.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own TabHost shadow keeps tabs in a list of its own and never builds the TabWidget's
 * tab views, which the app's tab screens read. These shadows implement nothing, so TabHost and its TabSpec run their
 * real code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
