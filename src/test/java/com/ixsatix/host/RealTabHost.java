package com.ixsatix.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code. Robolectric's built-in shadow keeps the tabs in a list of its
 * own, so no tab indicator and no tab content ever reaches the screen; this shadow replaces it
 * (robolectric.properties) and implements nothing.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for the tab specs, whose indicators and contents the real TabHost builds. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
