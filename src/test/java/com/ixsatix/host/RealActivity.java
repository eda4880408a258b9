package com.ixsatix.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's activity shadow, with the parent of an embedded activity as Android has it. The
 * built-in shadow answers getParent() from a field that only tests set, so the screens inside the
 * app's activity groups (tabs, group screens) saw no parent, and its finish() never told the parent.
 * Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class RealActivity extends ShadowActivity {

    /** The activity group that embeds this activity (set by Activity.attach), else null. */
    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }

    /** As Activity.finish(): an embedded activity asks its parent, which finishes by default. */
    @Implementation
    @Override
    protected void finish() {
        Activity parent = getParent();
        if (parent != null) {
            parent.finishFromChild(realActivity);
        } else {
            super.finish();
        }
    }
}
