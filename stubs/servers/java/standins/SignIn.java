// Plain stand-ins for the sign-in and social services the app and its libraries call. Nothing of
// these services is rebuilt beyond what the code sends and reads:
// - Google ClientLogin (YouTube login), niconico login,
// - mixi: authorization page, token endpoint, people/voice/messages API,
// - Twitter (twitter4j): OAuth request token, authorization page with PIN, access token,
//   verify_credentials and statuses/update,
// - Facebook: OAuth dialog, Graph me/<id>/links/feed and profile pictures.
// An account is made the first time a login name is used; later logins must give the same
// password. State is kept in <data>/sign-in.json.
package standins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class SignIn {
    private static final long MIXI_TOKEN_SECONDS = 900;

    private final Path stateFile;
    private final JSONObject db;

    SignIn(StandIns env) throws IOException, JSONException {
        stateFile = env.data.resolve("sign-in.json");
        db = Files.exists(stateFile) ? new JSONObject(Files.readString(stateFile)) : new JSONObject();
    }

    void register(Map<String, StandIns.Service> services) {
        services.put("www.google.com", this::google);
        services.put("secure.nicovideo.jp", this::niconico);
        services.put("mixi.jp", this::mixiAuthorize);
        services.put("secure.mixi-platform.com", this::mixiToken);
        services.put("api.mixi-platform.com", this::mixiApi);
        services.put("api.twitter.com", this::twitter);
        services.put("graph.facebook.com", this::facebook);
        services.put("www.facebook.com", this::facebookProfile);
    }

    // ------------------------------------------------------------------------------------------
    // State

    private JSONObject table(String name) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONObject());
        return db.getJSONObject(name);
    }

    private void save() throws IOException {
        Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.writeString(tmp, db.toString());
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The account of a service, made on first use; null when the password does not match. */
    private JSONObject account(String service, String login, String password) throws JSONException {
        if (login == null || login.trim().isEmpty() || password == null || password.isEmpty()) return null;
        login = login.trim().toLowerCase(Locale.ROOT);
        JSONObject accounts = table(service + "_accounts");
        JSONObject a = accounts.optJSONObject(login);
        if (a == null) {
            int n = accounts.length() + 1;
            String local = login.replaceAll("@.*", "");
            String name = local.isEmpty() ? login : Character.toUpperCase(local.charAt(0)) + local.substring(1);
            String id = service.equals("facebook") ? String.valueOf(100000000000000L + n)
                    : service.equals("twitter") ? String.valueOf(500000000L + n)
                    : service.equals("mixi") ? "mx" + StandIns.randomToken(5) : login;
            a = new JSONObject().put("login", login).put("password", password).put("id", id).put("name", name);
            accounts.put(login, a);
            table(service + "_ids").put(id, login);
        }
        return a.getString("password").equals(password) ? a : null;
    }

    private JSONObject accountById(String service, String id) throws JSONException {
        String login = id == null ? null : table(service + "_ids").optString(id, null);
        return login == null ? null : table(service + "_accounts").optJSONObject(login);
    }

    /** The account a token was issued for, or null. */
    private JSONObject tokenOwner(String kind, String service, String token) throws JSONException {
        JSONObject t = token == null ? null : table(kind).optJSONObject(token);
        if (t == null) return null;
        if (t.has("expires") && t.getLong("expires") < System.currentTimeMillis()) return null;
        return table(service + "_accounts").optJSONObject(t.getString("login"));
    }

    private String issue(String kind, JSONObject account, long lifetimeSeconds) throws JSONException {
        return issue(kind, account, lifetimeSeconds, "");
    }

    private String issue(String kind, JSONObject account, long lifetimeSeconds, String prefix) throws JSONException {
        String token = prefix + StandIns.randomToken(16);
        JSONObject t = new JSONObject().put("login", account.getString("login"));
        if (lifetimeSeconds > 0) t.put("expires", System.currentTimeMillis() + lifetimeSeconds * 1000);
        table(kind).put(token, t);
        return token;
    }

    private void record(String service, JSONObject account, JSONObject post) throws JSONException {
        if (!db.has("posts")) db.put("posts", new JSONArray());
        db.getJSONArray("posts").put(post.put("service", service).put("by", account.getString("id")).put("time", System.currentTimeMillis() / 1000));
    }

    /** Every account of a service ("facebook", "mixi") as its id and name: the people on that network. */
    synchronized List<JSONObject> people(String service) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONObject accounts = table(service + "_accounts");
            for (java.util.Iterator<String> it = accounts.keys(); it.hasNext();) {
                JSONObject a = accounts.getJSONObject(it.next());
                list.add(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name")));
            }
        } catch (JSONException e) {
            // an unreadable account is left out
        }
        return list;
    }

    synchronized boolean validGoogleAuth(String token) {
        try {
            return tokenOwner("google_tokens", "google", token == null ? null : token.trim()) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /** True for a Set-Cookie value (as the app keeps it) that holds a live niconico session. */
    synchronized boolean validNiconicoSession(String cookie) {
        if (cookie == null) return false;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("user_session=")) {
                try {
                    return tokenOwner("niconico_sessions", "niconico", part.substring("user_session=".length())) != null;
                } catch (JSONException e) {
                    return false;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Google ClientLogin: text answer with SID, LSID and Auth lines, or 403 Error=BadAuthentication.

    private synchronized void google(Req r) throws Exception {
        if (!r.path.equals("/accounts/ClientLogin") || !r.method.equals("POST")) {
            r.text(404, "Not Found");
            return;
        }
        JSONObject a = account("google", r.param("Email"), r.param("Passwd"));
        if (a == null) {
            r.text(403, "Error=BadAuthentication\n");
            return;
        }
        String auth = issue("google_tokens", a, 0);
        save();
        r.text(200, "SID=" + StandIns.randomToken(12) + "\nLSID=" + StandIns.randomToken(12) + "\nAuth=" + auth + "\n");
    }

    // ------------------------------------------------------------------------------------------
    // niconico: the login clears the old session cookie first, then sets the new one on success.

    private synchronized void niconico(Req r) throws Exception {
        if (!r.path.equals("/secure/login") || !r.method.equals("POST")) {
            r.text(404, "Not Found");
            return;
        }
        r.addHeader("Set-Cookie", "user_session=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; Max-Age=0; path=/");
        JSONObject a = account("niconico", r.param("mail"), r.param("password"));
        if (a == null) {
            r.redirect("https://secure.nicovideo.jp/secure/login_form?message=cant_login");
            return;
        }
        String session = issue("niconico_sessions", a, 0, "user_session_" + Math.abs(a.getString("id").hashCode()) + "_");
        save();
        r.addHeader("Set-Cookie", "user_session=" + session + "; Max-Age=2592000; path=/");
        r.redirect("http://www.nicovideo.jp/");
    }

    // ------------------------------------------------------------------------------------------
    // mixi

    private synchronized void mixiAuthorize(Req r) throws Exception {
        if (r.path.equals("/connect_authorize_success.html")) {
            r.html(200, "mixi", "<p>Authorized.</p>");
            return;
        }
        if (r.path.equals("/show_friend.pl")) {
            JSONObject person = accountById("mixi", r.param("id"));
            if (person == null) r.html(404, "mixi", "<p>This user does not exist.</p>");
            else r.html(200, person.getString("name"), "<h1>" + Req.esc(person.getString("name")) + "</h1>");
            return;
        }
        if (!r.path.equals("/connect_authorize.pl")) {
            r.text(404, "Not Found");
            return;
        }
        String clientId = r.param("client_id", "");
        if (r.method.equals("GET")) {
            r.html(200, "mixi login", "<h1>mixi</h1>\n<p>Allow this app to use your mixi account.</p>\n"
                    + "<form method=\"post\" action=\"/connect_authorize.pl\">\n"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + Req.esc(clientId) + "\">\n"
                    + "<input type=\"hidden\" name=\"scope\" value=\"" + Req.esc(r.param("scope", "")) + "\">\n"
                    + "<p>E-mail <input name=\"email\"></p>\n<p>Password <input type=\"password\" name=\"password\"></p>\n"
                    + "<p><button name=\"accept\" value=\"1\">Allow</button> <button name=\"deny\" value=\"1\">Deny</button></p>\n</form>");
            return;
        }
        String back = "https://mixi.jp/connect_authorize_success.html";
        if (r.param("deny") != null) {
            r.redirect(back + "?error=access_denied");
            return;
        }
        JSONObject a = account("mixi", r.param("email"), r.param("password"));
        if (a == null) {
            r.html(200, "mixi login", "<p>The e-mail address or password is wrong.</p>");
            return;
        }
        String code = issue("mixi_codes", a, 300);
        table("mixi_codes").getJSONObject(code).put("client_id", clientId).put("redirect_uri", back);
        save();
        r.redirect(back + "?code=" + code);
    }

    private synchronized void mixiToken(Req r) throws Exception {
        if (!r.path.equals("/2/token") || !r.method.equals("POST")) {
            r.text(404, "Not Found");
            return;
        }
        String grant = r.param("grant_type", "");
        JSONObject a = null;
        // No client_id or client secret is checked before a code or refresh token is exchanged,
        // and the client_id stored with the code is never compared; a real OAuth 2.0 token
        // endpoint such as mixi's authenticates the client first.
        if (grant.equals("authorization_code")) {
            String code = r.param("code", "");
            JSONObject c = table("mixi_codes").optJSONObject(code);
            a = tokenOwner("mixi_codes", "mixi", code);
            if (c == null || !c.optString("redirect_uri").equals(r.param("redirect_uri"))) a = null;
            table("mixi_codes").remove(code);
        } else if (grant.equals("refresh_token")) {
            a = tokenOwner("mixi_refresh", "mixi", r.param("refresh_token"));
        }
        if (a == null) {
            save();
            r.send(400, "application/json", new JSONObject().put("error", "invalid_grant").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String access = issue("mixi_tokens", a, MIXI_TOKEN_SECONDS);
        String refresh = issue("mixi_refresh", a, 0);
        save();
        r.json(new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", MIXI_TOKEN_SECONDS)
                .put("token_type", "Bearer").put("scope", r.param("scope", "r_profile r_voice w_voice w_message")));
    }

    private synchronized void mixiApi(Req r) throws Exception {
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("OAuth ") ? auth.substring(6).trim() : r.param("oauth_token");
        JSONObject a = tokenOwner("mixi_tokens", "mixi", token);
        if (a == null) {
            boolean known = token != null && table("mixi_tokens").has(token);
            r.addHeader("WWW-Authenticate", "OAuth error='" + (known ? "expired_token" : "invalid_token") + "'");
            r.text(401, "");
            return;
        }
        String p = r.path;
        if (p.matches("/2/people/[^/]+/@self") && r.method.equals("GET")) {
            String who = p.split("/")[3];
            JSONObject person = who.equals("@me") ? a : accountById("mixi", who);
            if (person == null) {
                r.text(404, "");
                return;
            }
            String id = person.getString("id");
            r.json(new JSONObject().put("entry", new JSONObject().put("id", id).put("displayName", person.getString("name"))
                    .put("profileUrl", "http://mixi.jp/show_friend.pl?id=" + id)));
        } else if (p.equals("/2/voice/statuses/update") && r.method.equals("POST")) {
            String status = r.param("status", "");
            if (status.isEmpty() || status.length() > 150) {
                r.text(400, "");
                return;
            }
            String id = StandIns.randomToken(8);
            record("mixi", a, new JSONObject().put("kind", "voice").put("id", id).put("text", status));
            save();
            r.json(new JSONObject().put("id", id).put("text", status).put("created_at", rfc3339(new Date()))
                    .put("user", new JSONObject().put("id", a.getString("id")).put("displayName", a.getString("name"))));
        } else if (p.equals("/2/messages/@me/@self/@outbox") && r.method.equals("POST")) {
            JSONObject message = new JSONObject(r.bodyText());
            JSONArray recipients = message.getJSONArray("recipients");
            for (int i = 0; i < recipients.length(); i++) {
                if (accountById("mixi", recipients.getString(i)) == null) {
                    r.text(400, "");
                    return;
                }
            }
            String id = StandIns.randomToken(8);
            record("mixi", a, new JSONObject().put("kind", "message").put("id", id).put("title", message.optString("title"))
                    .put("body", message.optString("body")).put("recipients", recipients));
            save();
            r.send(201, "application/json", new JSONObject().put("id", id).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            r.text(404, "");
        }
    }

    private static String rfc3339(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    // ------------------------------------------------------------------------------------------
    // Twitter (OAuth 1.0a with the PIN flow, as twitter4j uses it)

    private static Map<String, String> oauthParams(Req r) {
        Map<String, String> map = new LinkedHashMap<>();
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String part : auth.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String v = part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                map.put(part.substring(0, eq).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        for (String k : new String[] {"oauth_token", "oauth_verifier", "oauth_consumer_key"}) {
            if (!map.containsKey(k) && r.param(k) != null) map.put(k, r.param(k));
        }
        return map;
    }

    private static String formEncode(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private void twitterError(Req r, int status, String message) throws IOException, JSONException {
        r.send(status, "application/json; charset=utf-8", new JSONObject().put("errors", new JSONArray()
                .put(new JSONObject().put("message", message).put("code", status == 401 ? 89 : 34))).toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void twitter(Req r) throws Exception {
        Map<String, String> oauth = oauthParams(r);
        String p = r.path;
        if (p.equals("/oauth/request_token") && r.method.equals("POST")) {
            // Only the presence of oauth_consumer_key is checked, and no endpoint here verifies an
            // OAuth signature; the real Twitter API rejects any request whose signature does not
            // validate against the consumer and token secrets.
            if (oauth.get("oauth_consumer_key") == null) {
                twitterError(r, 401, "Failed to validate oauth signature and token");
                return;
            }
            String token = StandIns.randomToken(12);
            table("twitter_requests").put(token, new JSONObject().put("secret", StandIns.randomToken(16)).put("login", ""));
            save();
            r.send(200, "text/html; charset=utf-8", formEncode("oauth_token", token,
                    "oauth_token_secret", table("twitter_requests").getJSONObject(token).getString("secret"),
                    "oauth_callback_confirmed", "true").getBytes(StandardCharsets.UTF_8));
        } else if (p.equals("/oauth/authorize")) {
            String token = r.param("oauth_token", "");
            JSONObject req = table("twitter_requests").optJSONObject(token);
            if (req == null) {
                r.html(200, "Twitter", "<p>This page is no longer valid: the request token is unknown or was used.</p>");
                return;
            }
            if (r.method.equals("GET")) {
                r.html(200, "Twitter / Authorize an application", "<h1>Authorize this app to use your account?</h1>\n"
                        + "<form method=\"post\" action=\"/oauth/authorize\">\n"
                        + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + Req.esc(token) + "\">\n"
                        + "<p>Username <input name=\"session[username_or_email]\"></p>\n"
                        + "<p>Password <input type=\"password\" name=\"session[password]\"></p>\n"
                        + "<p><input type=\"submit\" value=\"Authorize app\"></p>\n</form>");
                return;
            }
            JSONObject a = account("twitter", r.param("session[username_or_email]"), r.param("session[password]"));
            if (a == null) {
                r.html(200, "Twitter", "<p>The username and password you entered did not match our records.</p>");
                return;
            }
            String pin = String.valueOf(1000000 + (int) (Math.random() * 9000000));
            req.put("login", a.getString("login")).put("verifier", pin);
            save();
            r.html(200, "Twitter", "<div id=\"oauth_pin\"><p>You've granted access to the app. Next, return to it and enter this PIN to "
                    + "complete the authorization process.</p>\n<kbd><code>" + pin + "</code></kbd></div>");
        } else if (p.equals("/oauth/access_token") && r.method.equals("POST")) {
            String token = oauth.getOrDefault("oauth_token", "");
            JSONObject req = table("twitter_requests").optJSONObject(token);
            if (req == null || !req.has("verifier") || !req.getString("verifier").equals(oauth.get("oauth_verifier"))) {
                twitterError(r, 401, "Invalid / expired Token");
                return;
            }
            table("twitter_requests").remove(token);
            JSONObject a = table("twitter_accounts").getJSONObject(req.getString("login"));
            String access = issue("twitter_tokens", a, 0, a.getString("id") + "-");
            String secret = StandIns.randomToken(16);
            table("twitter_tokens").getJSONObject(access).put("secret", secret);
            save();
            r.send(200, "text/html; charset=utf-8", formEncode("oauth_token", access, "oauth_token_secret", secret,
                    "user_id", a.getString("id"), "screen_name", a.getString("login")).getBytes(StandardCharsets.UTF_8));
        } else if (p.startsWith("/1.1/")) {
            JSONObject a = tokenOwner("twitter_tokens", "twitter", oauth.get("oauth_token"));
            if (a == null) {
                twitterError(r, 401, "Invalid or expired token");
                return;
            }
            if (p.equals("/1.1/account/verify_credentials.json")) {
                r.json(twitterUser(a));
            } else if (p.equals("/1.1/statuses/update.json") && r.method.equals("POST")) {
                String status = r.param("status", "");
                if (status.isEmpty() || status.length() > 140) {
                    twitterError(r, 403, "Status is over 140 characters.");
                    return;
                }
                long id = 300000000000000000L + db.optLong("next_tweet", 1);
                db.put("next_tweet", db.optLong("next_tweet", 1) + 1);
                record("twitter", a, new JSONObject().put("id", id).put("text", status));
                save();
                r.json(new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", status)
                        .put("created_at", twitterDate(new Date())).put("source", "web").put("truncated", false)
                        .put("favorited", false).put("retweeted", false).put("retweet_count", 0)
                        .put("user", twitterUser(a)));
            } else {
                twitterError(r, 404, "Sorry, that page does not exist");
            }
        } else {
            twitterError(r, 404, "Sorry, that page does not exist");
        }
    }

    private static JSONObject twitterUser(JSONObject a) throws JSONException {
        // The follower, friend and status counts are always 0 and created_at is always the epoch.
        // The real service reports the account's actual counts and its creation time.
        return new JSONObject().put("id", Long.parseLong(a.getString("id"))).put("id_str", a.getString("id"))
                .put("name", a.getString("name")).put("screen_name", a.getString("login"))
                .put("created_at", twitterDate(new Date(0))).put("protected", false)
                .put("followers_count", 0).put("friends_count", 0).put("statuses_count", 0);
    }

    private static String twitterDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    // ------------------------------------------------------------------------------------------
    // Facebook

    private synchronized void facebook(Req r) throws Exception {
        String p = r.path;
        if (p.equals("/oauth/authorize")) {
            facebookDialog(r);
            return;
        }
        if (p.matches("/[^/]+/picture")) {
            JSONObject a = accountById("facebook", p.split("/")[1]);
            if (a == null) r.text(404, "");
            else r.send(200, "image/png", avatar(a.getString("id")));
            return;
        }
        // The token is read only from the access_token parameter. The real Graph API also accepts
        // it in an Authorization header, which is ignored here.
        JSONObject a = tokenOwner("facebook_tokens", "facebook", r.param("access_token"));
        if (a == null) {
            facebookError(r, "OAuthException", "Invalid OAuth access token.");
            return;
        }
        String[] parts = p.replaceAll("^/+", "").split("/");
        JSONObject target = parts[0].equals("me") ? a : accountById("facebook", parts[0]);
        if (target == null) {
            facebookError(r, "GraphMethodException", "Unsupported request.");
            return;
        }
        String method = r.param("method", r.method);
        if (parts.length == 1 && method.equalsIgnoreCase("GET")) {
            JSONObject j = new JSONObject().put("id", target.getString("id")).put("name", target.getString("name"))
                    .put("link", "https://www.facebook.com/profile.php?id=" + target.getString("id"));
            if (r.flag("metadata")) j.put("type", "user").put("metadata", new JSONObject().put("connections", new JSONObject()
                    .put("picture", "https://graph.facebook.com/" + target.getString("id") + "/picture")));
            r.json(j);
        } else if (parts.length == 2 && method.equalsIgnoreCase("POST") && (parts[1].equals("links") && target == a || parts[1].equals("feed"))) {
            String postId = target.getString("id") + "_" + StandIns.randomToken(6);
            JSONObject post = new JSONObject().put("id", postId).put("to", target.getString("id")).put("kind", parts[1]);
            for (String k : new String[] {"message", "link", "name", "description", "picture"}) {
                if (r.param(k) != null) post.put(k, r.param(k));
            }
            if (!post.has("link") && !post.has("message")) {
                facebookError(r, "OAuthException", "(#100) Missing message or attachment");
                return;
            }
            record("facebook", a, post);
            save();
            r.json(new JSONObject().put("id", postId));
        } else {
            facebookError(r, "GraphMethodException", "Unsupported request.");
        }
    }

    private static void facebookError(Req r, String type, String message) throws IOException, JSONException {
        r.send(400, "application/json", new JSONObject().put("error", new JSONObject().put("type", type).put("message", message))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The login dialog: a form, then a redirect to redirect_uri with the token in the fragment. */
    private void facebookDialog(Req r) throws Exception {
        String redirect = r.param("redirect_uri", "fbconnect://success");
        if (r.method.equals("GET")) {
            StringBuilder hidden = new StringBuilder();
            for (String k : new String[] {"client_id", "redirect_uri", "scope", "type", "display"}) {
                if (r.param(k) != null) hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Req.esc(r.param(k))).append("\">\n");
            }
            r.html(200, "Log in to Facebook", "<h1>Facebook</h1>\n<form method=\"post\" action=\"/oauth/authorize\">\n" + hidden
                    + "<p>Email <input name=\"email\"></p>\n<p>Password <input type=\"password\" name=\"pass\"></p>\n"
                    + "<p><button name=\"login\" value=\"1\">Log in</button> <button name=\"cancel\" value=\"1\">Cancel</button></p>\n</form>");
            return;
        }
        if (r.param("cancel") != null) {
            r.redirect(redirect + "?error=access_denied&error_reason=user_denied");
            return;
        }
        JSONObject a = account("facebook", r.param("email"), r.param("pass"));
        if (a == null) {
            r.html(200, "Log in to Facebook", "<p>The password you entered is incorrect.</p>");
            return;
        }
        String token = issue("facebook_tokens", a, 0);
        save();
        r.redirect(redirect + "#access_token=" + token + "&expires_in=0");
    }

    private synchronized void facebookProfile(Req r) throws Exception {
        JSONObject a = r.path.equals("/profile.php") ? accountById("facebook", r.param("id")) : null;
        if (a == null) r.html(404, "Facebook", "<p>This content isn't available.</p>");
        else r.html(200, a.getString("name"), "<h1>" + Req.esc(a.getString("name")) + "</h1>\n<img src=\"http://graph.facebook.com/"
                + Req.esc(a.getString("id")) + "/picture\" alt=\"\">");
    }

    /** A 50x50 picture in a colour taken from the id. */
    private static byte[] avatar(String id) throws IOException {
        // Unlike the real service, which serves the picture the user uploaded, every picture here
        // is a plain 50x50 square. Its one colour comes from the id's hash, so the same id always
        // gets the same colour.
        BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xffffff));
        g.fillRect(0, 0, 50, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
