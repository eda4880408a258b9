/*
 * Sends plain HTTP requests: open makes a connection with the method, 10 s timeouts and an
 * optional cookie, form builds a URL-encoded UTF-8 body, send writes a body, and read returns the
 * answer's text; calls go open, then send if there is a body, then read.
 */
package com.ixsatix.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP to the stand-in servers, for tests that set up what another user or service does
 * through their public interface.
 */
public final class StandInHttp {

    private StandInHttp() {
    }

    public static HttpURLConnection open(String url, String method, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    /**
     * Pairs alternate name and value, so their count must be even; form("a", "1", "b", "x y")
     * gives a=1&b=x+y.
     */
    public static byte[] form(String... pairs) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (s.length() > 0) s.append('&');
            s.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return s.toString().getBytes("UTF-8");
    }

    /** Sends a form body. */
    public static void send(HttpURLConnection c, byte[] body) throws IOException {
        send(c, body, "application/x-www-form-urlencoded");
    }

    public static void send(HttpURLConnection c, byte[] body, String type) throws IOException {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // The body is streamed with exactly body.length bytes declared as its length.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
    }

    /** The answer's body, an error answer's too ("" when there is none). */
    public static String read(HttpURLConnection c) throws IOException {
        // HttpURLConnection's getInputStream throws for codes 400 and up, so those answers are
        // read from the error stream.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
