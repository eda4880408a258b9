// Stand-in for org.example.android.oauth.TokenExpiredException of the mixi Graph API sample
// library: a mixi API call was refused for its token. "retryable" says the token only expired, so
// a refresh may help (ApiRequestUtils then refreshes once and repeats the call).
package org.example.android.oauth;

import java.io.IOException;

public class TokenExpiredException extends IOException {

    private final boolean retryable;

    public TokenExpiredException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
