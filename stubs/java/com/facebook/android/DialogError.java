// Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: the login dialog
// could not load its page (Facebook.authorize passes it to DialogListener.onError).
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
