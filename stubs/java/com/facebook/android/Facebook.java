// Stand-in for com.facebook.android.Facebook of the old (2010-era) Facebook Android SDK, reduced to
// the members the app calls. Sign-in is not rebuilt: authorize() opens the OAuth dialog of the
// Graph host in a WebView and reads the token from the redirect to fbconnect://success; request()
// sends plain HTTP requests to https://graph.facebook.com/<path> with the access token and returns
// the response body.
package com.facebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
    private static final String REDIRECT_URI = "fbconnect://success";

    private static final int TIMEOUT_MS = 30000;

    /** Callbacks of the login dialog started by authorize(). */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Shows the Graph host's OAuth dialog for applicationId with the given permissions. When the
     * dialog redirects to REDIRECT_URI, the token it carries is kept and the redirect's parameters
     * go to listener.onComplete; an "error" parameter goes to onFacebookError (onCancel when the
     * user denied access). A page that fails to load goes to onError, closing the dialog to
     * onCancel.
     */
    public void authorize(Activity activity, String applicationId, String[] permissions,
            final DialogListener listener) {
        Uri.Builder builder = Uri.parse(GRAPH_BASE_URL + "oauth/authorize").buildUpon()
                .appendQueryParameter("client_id", applicationId)
                .appendQueryParameter("type", "user_agent")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("display", "touch");
        if (permissions != null && permissions.length > 0) {
            builder.appendQueryParameter("scope", join(permissions));
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set once the listener has had its answer, so closing the dialog afterwards is no cancel.
        final boolean[] answered = new boolean[1];

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                answered[0] = true;
                dialog.dismiss();
                Bundle values = parseRedirect(url);
                String error = values.getString("error");
                if (error == null) {
                    error = values.getString("error_type");
                }
                if (error == null) {
                    setAccessToken(values.getString("access_token"));
                    listener.onComplete(values);
                } else if ("access_denied".equals(error)
                        || "OAuthAccessDeniedException".equals(error)) {
                    listener.onCancel();
                } else {
                    listener.onFacebookError(new FacebookError(error));
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                dialog.dismiss();
                listener.onError(new DialogError(description));
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                if (!answered[0]) {
                    answered[0] = true;
                    listener.onCancel();
                }
            }
        });
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(builder.build().toString());
        dialog.show();
    }

    /**
     * Ends the session on this device: drops the token and the login dialog's cookies, then
     * answers "true".
     */
    public String logout(Context context) {
        CookieManager.getInstance().removeAllCookie();
        setAccessToken(null);
        return "true";
    }

    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle params) throws IOException {
        return request(graphPath, params, "GET");
    }

    /**
     * Sends graphPath to the Graph host with params, the access token and format=json: GET as a
     * query string, any other method as a form-encoded POST (with method=&lt;httpMethod&gt; when
     * that is not POST). Returns the response body; an error status throws IOException.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                appendParam(query, key, String.valueOf(params.get(key)));
            }
        }
        boolean get = "GET".equalsIgnoreCase(httpMethod);
        if (!get && !"POST".equalsIgnoreCase(httpMethod)) {
            appendParam(query, "method", httpMethod);
        }
        appendParam(query, "format", "json");
        if (accessToken != null) {
            appendParam(query, "access_token", accessToken);
        }

        String url = GRAPH_BASE_URL + graphPath;
        if (get) {
            url += "?" + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!get) {
                byte[] body = query.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("Graph request " + graphPath + " failed: HTTP " + status
                        + ": " + read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static void appendParam(StringBuilder query, String key, String value)
            throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The parameters of the redirect, from both its query and its fragment. */
    private static Bundle parseRedirect(String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        addPairs(values, uri.getEncodedQuery());
        addPairs(values, uri.getEncodedFragment());
        return values;
    }

    private static void addPairs(Bundle values, String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String join(String[] parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(part);
        }
        return joined.toString();
    }
}
