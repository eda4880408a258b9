// Stand-in for org.example.android.oauth.OAuthClient of the mixi Graph API sample library: tells an
// expired-token answer from other refusals, and gets and refreshes the stored mixi token at the mixi
// token endpoint (used by MixiDialog and ApiRequestUtils).
package org.example.android.oauth;

import com.ixsatix.utilities.HCSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthClient {

    public static final String TOKEN_URL = "https://secure.mixi-platform.com/2/token";

    private static final int TIMEOUT_MS = 30000;

    /** True for a 401 whose WWW-Authenticate header says the token expired (a refresh may help). */
    public static boolean isTokenExpiredResponse(HttpResponse response) {
        if (response == null
                || response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
            return false;
        }
        for (Header header : response.getHeaders("WWW-Authenticate")) {
            if (header.getValue() != null && header.getValue().contains("expired_token")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trades the store's refresh token for a new token at TOKEN_URL and stores it. Returns the new
     * token, or null when there is no refresh token or the endpoint refuses it.
     */
    public static OAuthToken refreshToken(OAuthTokenStore store) throws IOException {
        OAuthToken old = store.getToken();
        if (old.refreshToken == null) {
            return null;
        }
        List<NameValuePair> grant = new ArrayList<NameValuePair>();
        grant.add(new BasicNameValuePair("grant_type", "refresh_token"));
        grant.add(new BasicNameValuePair("refresh_token", old.refreshToken));
        try {
            return requestToken(store, grant, old.refreshToken);
        } catch (JSONException e) {
            throw new IOException("unexpected token response: " + e.getMessage());
        }
    }

    /**
     * Posts grant with the app's client id and secret to TOKEN_URL and stores the token of an OK
     * answer; an answer without a refresh token keeps refreshToken. Returns the new token, or null
     * when the endpoint refuses the grant.
     */
    public static OAuthToken requestToken(OAuthTokenStore store, List<NameValuePair> grant,
            String refreshToken) throws IOException, JSONException {
        List<NameValuePair> form = new ArrayList<NameValuePair>(grant);
        form.add(new BasicNameValuePair("client_id", HCSettings.MIXI_CONSUMER_KEY));
        form.add(new BasicNameValuePair("client_secret", HCSettings.MIXI_CONSUMER_SECRET));
        HttpPost post = new HttpPost(TOKEN_URL);
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));

        HttpClient client = newHttpClient();
        try {
            HttpResponse response = client.execute(post);
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            JSONObject json = new JSONObject(body);
            OAuthToken token = new OAuthToken();
            token.accessToken = json.getString("access_token");
            token.refreshToken = json.optString("refresh_token", refreshToken);
            long expiresIn = json.optLong("expires_in", 0L);
            token.expiresOn = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0L;
            store.setToken(token);
            return token;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /** An HttpClient with the timeouts used for mixi requests. */
    public static HttpClient newHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        return new DefaultHttpClient(params);
    }
}
