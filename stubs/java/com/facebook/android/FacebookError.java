// Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK: the error the
// Graph API or the login dialog reports (Facebook.authorize passes it to
// DialogListener.onFacebookError).
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
