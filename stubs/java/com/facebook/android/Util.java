// Stand-in for com.facebook.android.Util of the old Facebook Android SDK, reduced to the one member
// the app calls: getFacebookClient(), the process-wide Facebook client the app's screens share.
package com.facebook.android;

public final class Util {

    private static Facebook facebookClient;

    private Util() {
    }

    public static synchronized Facebook getFacebookClient() {
        if (facebookClient == null) {
            facebookClient = new Facebook();
        }
        return facebookClient;
    }
}
