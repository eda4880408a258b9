package com.ixsatix.host;

import static com.ixsatix.host.StandInHttp.form;
import static com.ixsatix.host.StandInHttp.open;
import static com.ixsatix.host.StandInHttp.read;
import static com.ixsatix.host.StandInHttp.send;

import android.content.Context;
import android.content.Intent;

import com.ixsatix.HCTabActivity;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Another person using the app, played through the stand-in servers' HTTP interface as the app's
 * server API describes it: an account with a session, a Facebook login and the friends sync that
 * links it, a clip put into the upload bucket, rendered movies, a share to the feed, and logins at
 * the sign-in services whose tokens the app keeps.
 */
public final class StandInUser {

    private static final String SERVER = "https://app-server.example/";

    public final String email;
    public final String password = "secret1";
    public String cookie;
    public String facebookToken;
    public String facebookId;
    public String facebookName;

    private StandInUser(String email) {
        this.email = email;
    }

    /**
     * The app logged in as this user's successful e-mail login leaves it (settings and session),
     * then the tab screen started on the given tab.
     */
    public HCTabActivity openTabs(Phone phone, int tab) {
        Context app = RuntimeEnvironment.getApplication();
        HCSettings settings = HCSettings.getInstance(app);
        settings.setAutoLoginEmail(email);
        settings.setAutoLoginPword(password);
        settings.setAutoLoginName(email);
        settings.setLoginType(HCLoginType.HighlightCam);
        settings.setSessionCookie(cookie);
        return (HCTabActivity) phone.launch(new Intent(app, HCTabActivity.class).putExtra("initaitTab", tab));
    }

    /** A new account (iphone/register/), logged in; the cookie is the Set-Cookie value, as the app keeps it. */
    public static StandInUser register(String name) throws Exception {
        StandInUser user = new StandInUser(name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example");
        HttpURLConnection c = open(SERVER + "iphone/register/", "POST", null);
        send(c, form("username", user.email, "email", user.email, "password1", user.password,
                "password2", user.password, "return_style", "json"));
        user.cookie = c.getHeaderField("Set-Cookie");
        if (!"true".equals(new JSONObject(read(c)).optString("registered"))) throw new IOException("not registered");
        return user;
    }

    /** Logs in at the Facebook dialog, reads the profile, and links the id with a friends sync, as the friends screen does. */
    public StandInUser linkFacebook() throws Exception {
        facebookToken = facebookRedirect(email, password).replaceAll(".*access_token=([^&]+).*", "$1");
        JSONObject me = new JSONObject(read(open("https://graph.facebook.com/me?access_token=" + facebookToken, "GET", null)));
        facebookId = me.getString("id");
        facebookName = me.getString("name");
        post("sync_facebook_friends/", "version", "1.1", "facebook_id", facebookId, "facebook_name", facebookName,
                "permission_token", facebookToken, "friend_type", "Facebook");
        return this;
    }

    /** The fbconnect:// address the Facebook login dialog sends the browser to after the login. */
    public static String facebookRedirect(String login, String password) throws Exception {
        HttpURLConnection c = open("https://graph.facebook.com/oauth/authorize", "POST", null);
        c.setInstanceFollowRedirects(false);
        send(c, form("email", login, "pass", password, "redirect_uri", "fbconnect://success", "login", "1"));
        String location = c.getHeaderField("Location");
        read(c);
        if (location == null) throw new IOException("no redirect from the login dialog");
        return location;
    }

    /** A theme example video put into the upload bucket (signed by iphone/sign/) and registered as a clip. */
    public String uploadClip() throws Exception {
        byte[] video = Files.readAllBytes(Paths.get(System.getProperty("standins.home"), "data", "themes", "bright.mp4"));
        String key = "clip_" + UUID.randomUUID() + ".mp4";
        JSONObject sign = post("iphone/sign/", "s", "PUT\n\nvideo/mp4\n<time>\n/uploads.highlightcam/" + key);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        HttpURLConnection put = open("https://s3.amazonaws.com/uploads.highlightcam/" + key, "PUT", null);
        put.setRequestProperty("Date", rfc822.format(new Date(sign.getLong("time"))));
        put.setRequestProperty("Authorization", "AWS " + sign.getString("AWSAccessKeyId") + ":" + sign.getString("signature"));
        send(put, video, "video/mp4");
        if (put.getResponseCode() != 200) throw new IOException("upload: " + put.getResponseCode() + " " + read(put));
        read(put);
        return post("upload_success/", "video", key, "width", "320", "height", "240").getString("highlight_uuid");
    }

    /** A title card (upload_success/ with a caption): a clip without an uploaded file. */
    public String titleCard(String caption) throws Exception {
        return post("upload_success/", "video", "http", "width", "0", "height", "0", "keep_seconds", "4",
                "p__caption", caption).getString("highlight_uuid");
    }

    /** render/ of the given clips; the movie is processing until the renderer is done. */
    public String render(String clips, String name) throws Exception {
        return post("render/", "uuids", clips, "film_name", name, "title", name, "fit_duration", "1",
                "cost", "1", "p__quality", "balanced").getString("highlight_uuid");
    }

    /** Renders a movie of the clips and waits until the renderer has finished it. */
    public String makeMovie(String clips, String name) throws Exception {
        String movie = render(clips, name);
        settled(movie);
        return movie;
    }

    /** Waits until the renderer has finished the movie (ready or failed). */
    public JSONObject settled(String movie) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject m = movie(movie);
            if (m != null && m.getInt("status") != 1 && m.getInt("status") != 2) return m;
            Thread.sleep(200);
        }
        throw new IOException("movie not rendered: " + movie);
    }

    /** The movie as my_files/ lists it, or null. */
    public JSONObject movie(String uuid) throws Exception {
        JSONArray videos = post("my_files/", "filter", "minimovies", "limit", "50", "offset", "0").getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("uuid").equals(uuid)) return videos.getJSONObject(i);
        }
        return null;
    }

    /** Shares a movie to the friends' feed (share_video/). */
    public void shareToFeed(String movie, String description) throws Exception {
        post("share_video/", "uuid", movie, "description", description, "facebook_id", facebookId, "share_type", "Feed");
    }

    public JSONObject post(String path, String... pairs) throws Exception {
        String[] all = new String[pairs.length + 2];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        all[pairs.length] = "return_style";
        all[pairs.length + 1] = "json";
        HttpURLConnection c = open(SERVER + path, "POST", cookie);
        send(c, form(all));
        return new JSONObject(read(c));
    }

    /** A Google ClientLogin Auth value, as the YouTube login screen gets it. */
    public String googleAuth() throws Exception {
        HttpURLConnection c = open("https://www.google.com/accounts/ClientLogin", "POST", null);
        send(c, form("accountType", "HOSTED_OR_GOOGLE", "service", "youtube", "Email", email, "Passwd", password));
        return read(c).replaceAll("(?s).*Auth=", "");
    }

    /** The PIN the Twitter authorization page shows after a login with this account. */
    public String twitterPin(String requestToken) throws Exception {
        HttpURLConnection c = open("https://api.twitter.com/oauth/authorize", "POST", null);
        send(c, form("oauth_token", requestToken, "session[username_or_email]", email, "session[password]", password));
        return read(c).replaceAll("(?s).*<code>(\\d+)</code>.*", "$1");
    }

    /** An access and a refresh token from mixi's authorization page and token endpoint. */
    public JSONObject mixiToken(String clientId, String clientSecret) throws Exception {
        String back = "https://mixi.jp/connect_authorize_success.html";
        HttpURLConnection c = open("https://mixi.jp/connect_authorize.pl", "POST", null);
        c.setInstanceFollowRedirects(false);
        send(c, form("client_id", clientId, "scope", "r_profile w_voice", "email", email, "password", password, "accept", "1"));
        String code = c.getHeaderField("Location").replaceAll(".*code=([^&]+).*", "$1");
        read(c);
        HttpURLConnection t = open("https://secure.mixi-platform.com/2/token", "POST", null);
        send(t, form("grant_type", "authorization_code", "client_id", clientId, "client_secret", clientSecret,
                "code", code, "redirect_uri", back));
        return new JSONObject(read(t));
    }

    /** What the sign-in stand-in recorded as posted by a service's account (voice, tweet, link). */
    public static JSONArray postsAt(String service) throws Exception {
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("standins.data"), "sign-in.json")), "UTF-8"));
        JSONArray all = state.optJSONArray("posts");
        JSONArray posts = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("service").equals(service)) posts.put(all.getJSONObject(i));
        }
        return posts;
    }
}
