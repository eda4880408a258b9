package com.ixsatix.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Lets TabActivity run its own code. Robolectric's built-in shadow returns from getTabHost() a new
 * TabHost that is not the one in the activity's layout; this shadow replaces it
 * (robolectric.properties) and implements nothing.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
