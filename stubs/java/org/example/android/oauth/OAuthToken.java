// Stand-in for org.example.android.oauth.OAuthToken of the mixi Graph API sample library: the
// OAuth 2 token the app keeps for mixi. Fields are null or 0 while nothing is stored.
package org.example.android.oauth;

public class OAuthToken {

    public String accessToken;

    public String refreshToken;

    /** Absolute expiry time in milliseconds (System.currentTimeMillis() scale); 0 when unknown. */
    public long expiresOn;
}
