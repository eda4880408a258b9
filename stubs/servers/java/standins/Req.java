// Stand-in servers for the outside world (test support): one HTTP request as the stand-ins see it,
// with its form/query fields, cookies and helpers for the answer.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {
    final HttpExchange ex;
    final String method;
    final String host;
    final boolean secure;
    /** Decoded path, e.g. "/iphone/login/". */
    final String path;
    final Map<String, List<String>> query;
    final byte[] body;
    final Map<String, List<String>> form;

    Req(HttpExchange ex, boolean secure) throws IOException {
        this.ex = ex;
        this.secure = secure;
        method = ex.getRequestMethod().toUpperCase();
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) h = "";
        int colon = h.lastIndexOf(':');
        host = (colon > 0 && !h.endsWith("]") ? h.substring(0, colon) : h).toLowerCase();
        path = ex.getRequestURI().getPath();
        query = parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = header("Content-Type");
        boolean isJson = type != null && type.toLowerCase().contains("json");
        form = isJson || body.length == 0 ? new LinkedHashMap<>()
                : parse(new String(body, StandardCharsets.ISO_8859_1), charsetOf(type));
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Parses a=b&c=d; escapes are decoded in the given charset. */
    static Map<String, List<String>> parse(String raw, Charset cs) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.computeIfAbsent(decode(k, cs), x -> new ArrayList<>()).add(decode(v, cs));
        }
        return map;
    }

    private static String decode(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A form field, else a query parameter, else null. */
    String param(String name) {
        List<String> v = form.get(name);
        if (v == null) v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String param(String name, String fallback) {
        String v = param(name);
        return v == null ? fallback : v;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    boolean flag(String name) {
        String v = param(name);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /**
     * The value of one cookie. The header may be a whole Set-Cookie string sent back as it was
     * (with expires/Path attributes, whose dates contain commas), so split on ';' only.
     */
    String cookie(String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    void addHeader(String name, String value) {
        ex.getResponseHeaders().add(name, value);
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = method.equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    /** Streams a file-like source with an exact Content-Length. */
    void send(int status, String contentType, InputStream in, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody(); InputStream src = in) {
            src.transferTo(out);
        }
        ex.close();
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void json(Object json) throws IOException {
        send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String title, String bodyHtml) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head>\n<body>\n" + bodyHtml + "\n</body></html>\n";
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String location) throws IOException {
        addHeader("Location", location);
        send(302, "text/plain", new byte[0]);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
