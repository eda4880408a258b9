// Stand-in for org.example.android.network.ApiRequestUtils of the mixi Graph API sample library:
// plain HTTP GET/POST to the mixi API URLs the app passes, authorized with the stored OAuth token
// ("Authorization: OAuth <token>"), with the app's handler reading the answer. An expired token is
// refreshed first; a call refused with an expired token is refreshed and repeated once.
package org.example.android.network;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.example.android.oauth.OAuthClient;
import org.example.android.oauth.OAuthToken;
import org.example.android.oauth.OAuthTokenStore;
import org.example.android.oauth.TokenExpiredException;
import org.json.JSONObject;

public class ApiRequestUtils {

    private ApiRequestUtils() {
    }

    /**
     * The store's token if it has not expired, else a refreshed one; null when there is no token
     * or it cannot be refreshed. An expiry of 0 (unknown) counts as not expired.
     */
    public static OAuthToken getValidAccessToken(OAuthTokenStore store) throws IOException {
        OAuthToken token = store.getToken();
        if (token.accessToken == null) {
            return null;
        }
        if (token.expiresOn == 0L || token.expiresOn > System.currentTimeMillis()) {
            return token;
        }
        return OAuthClient.refreshToken(store);
    }

    public static <T> T doGetRequest(String url, List<NameValuePair> params,
            ResponseHandler<? extends T> handler, OAuthTokenStore store) throws IOException {
        String target = url;
        if (params != null && !params.isEmpty()) {
            target += (url.indexOf('?') >= 0 ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
        }
        return execute(new HttpGet(target), handler, store);
    }

    public static <T> T doPostRequest(String url, List<NameValuePair> params,
            ResponseHandler<? extends T> handler, OAuthTokenStore store) throws IOException {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }
        return execute(post, handler, store);
    }

    public static <T> T doPostRequest(String url, JSONObject body,
            ResponseHandler<? extends T> handler, OAuthTokenStore store) throws IOException {
        HttpPost post = new HttpPost(url);
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/json; charset=UTF-8");
        post.setEntity(entity);
        return execute(post, handler, store);
    }

    private static <T> T execute(HttpRequestBase request, ResponseHandler<? extends T> handler,
            OAuthTokenStore store) throws IOException {
        OAuthToken token = getValidAccessToken(store);
        if (token == null) {
            throw new TokenExpiredException("no valid access token", false);
        }
        HttpClient client = OAuthClient.newHttpClient();
        try {
            request.setHeader("Authorization", "OAuth " + token.accessToken);
            try {
                return client.execute(request, handler);
            } catch (TokenExpiredException e) {
                if (!e.isRetryable()) {
                    throw e;
                }
                OAuthToken refreshed = OAuthClient.refreshToken(store);
                if (refreshed == null) {
                    throw e;
                }
                request.setHeader("Authorization", "OAuth " + refreshed.accessToken);
                return client.execute(request, handler);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
