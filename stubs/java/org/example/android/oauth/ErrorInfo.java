// Stand-in for org.example.android.oauth.ErrorInfo of the mixi Graph API sample library: what went
// wrong in the mixi authorization, handed to CallbackListener.onError/onFatal.
package org.example.android.oauth;

public class ErrorInfo {

    private final String error;
    private final String description;

    public ErrorInfo(String error, String description) {
        this.error = error;
        this.description = description;
    }

    @Override
    public String toString() {
        return description != null ? error + ": " + description : String.valueOf(error);
    }
}
