// Stand-in for org.example.android.oauth.CallbackListener of the mixi Graph API sample library:
// the result callbacks of the mixi authorization dialog (MixiDialog).
package org.example.android.oauth;

public interface CallbackListener {

    void onComplete(OAuthToken token);

    void onCancel();

    void onFatal(ErrorInfo error);

    void onError(ErrorInfo error);
}
