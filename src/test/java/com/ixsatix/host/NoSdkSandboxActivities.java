package com.ixsatix.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android 15 asks, for each activity that an activity group (LocalActivityManager) launches,
 * whether it is an SDK-sandbox activity, through the system context's package manager, which
 * Robolectric does not provide. This app has no SDK sandbox: only the explicit sandbox action is
 * one, as on a phone without sandboxed SDKs.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class NoSdkSandboxActivities {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return intent != null
                && "android.app.sdksandbox.action.START_SANDBOXED_ACTIVITY".equals(intent.getAction());
    }
}
