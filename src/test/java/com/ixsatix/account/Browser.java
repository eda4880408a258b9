package com.ixsatix.account;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web engine behind one of the app's WebViews, which Robolectric does not load: it fetches
 * the page the app asked the view to load (from the stand-in servers), lets the user submit the
 * page's form, follows redirects, and tells the view's WebViewClient about each redirect and each
 * finished page, as a WebView does. Scripts are not run.
 */
final class Browser {

    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
    private static final Pattern HIDDEN = Pattern.compile(
            "<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    private final WebView view;
    private final WebViewClient client;
    private String url;
    private String page;

    /** Loads what the app asked the view to load. */
    Browser(WebView view) throws IOException {
        this.view = view;
        this.client = shadowOf(view).getWebViewClient();
        go(shadowOf(view).getLastLoadedUrl(), null, false);
    }

    /** The page on screen (null once the app took over a redirect). */
    String page() {
        return page;
    }

    /** Fills in the form of the page and sends it with the given button (name=value, or null). */
    void submit(Map<String, String> fields, String button) throws IOException {
        Matcher form = FORM.matcher(page);
        if (!form.find()) {
            throw new IllegalStateException("no form on " + url + ": " + page);
        }
        Map<String, String> values = new LinkedHashMap<>();
        Matcher hidden = HIDDEN.matcher(page);
        while (hidden.find()) {
            values.put(hidden.group(1), unescape(hidden.group(2)));
        }
        values.putAll(fields);
        if (button != null) {
            values.put(button.substring(0, button.indexOf('=')), button.substring(button.indexOf('=') + 1));
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : values.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        go(URI.create(url).resolve(form.group(1)).toString(), body.toString(), false);
    }

    private void go(String address, String form, boolean redirected) throws IOException {
        while (true) {
            if (redirected && client.shouldOverrideUrlLoading(view, address)) {
                url = address;
                page = null;
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status / 100 == 3 && location != null) {
                connection.disconnect();
                address = URI.create(address).resolve(location).toString();
                form = null;
                redirected = true;
                continue;
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
                in.close();
            }
            url = address;
            page = bytes.toString(StandardCharsets.UTF_8);
            client.onPageFinished(view, address);
            return;
        }
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
