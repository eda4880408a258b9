package com.ixsatix.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Lets ActivityGroup run its own code. Robolectric's built-in shadow answers getCurrentActivity()
 * from a field that only tests set, not from the group's LocalActivityManager; this shadow
 * replaces it (robolectric.properties) and implements nothing.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealActivity {
}
