package com.ixsatix.hcfeed;

import static com.ixsatix.host.StandInHttp.form;
import static com.ixsatix.host.StandInHttp.open;
import static com.ixsatix.host.StandInHttp.read;
import static com.ixsatix.host.StandInHttp.send;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Another person using the app, played through the stand-in servers' HTTP interface as the app's
 * server API describes it: an account with a session, a Facebook login, a friends sync that links
 * the Facebook id, a clip put into the upload bucket, a rendered movie, a share to the feed.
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

    /** A new account (iphone/register/), logged in. */
    public static StandInUser register(String name) throws Exception {
        StandInUser user = new StandInUser(name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example");
        HttpURLConnection c = open(SERVER + "iphone/register/", "POST", null);
        send(c, form("username", user.email, "email", user.email, "password1", user.password,
                "password2", user.password, "return_style", "json"), "application/x-www-form-urlencoded");
        String setCookie = c.getHeaderField("Set-Cookie");
        if (!"true".equals(new JSONObject(read(c)).optString("registered"))) throw new IOException("not registered");
        user.cookie = setCookie.split(";")[0];
        return user;
    }

    /** Logs in at the Facebook dialog as the user would, and reads the profile with the token. */
    public StandInUser logInToFacebook() throws Exception {
        String redirect = facebookDialogRedirect(email, password);
        facebookToken = redirect.replaceAll(".*access_token=([^&]+).*", "$1");
        HttpURLConnection c = open("https://graph.facebook.com/me?access_token=" + facebookToken, "GET", null);
        JSONObject me = new JSONObject(read(c));
        facebookId = me.getString("id");
        facebookName = me.getString("name");
        return this;
    }

    /** The fbconnect:// address the Facebook login dialog sends the browser to after the login. */
    public static String facebookDialogRedirect(String login, String password) throws Exception {
        HttpURLConnection c = open("https://graph.facebook.com/oauth/authorize", "POST", null);
        c.setInstanceFollowRedirects(false);
        send(c, form("email", login, "pass", password, "redirect_uri", "fbconnect://success", "login", "1"),
                "application/x-www-form-urlencoded");
        String location = c.getHeaderField("Location");
        read(c);
        if (location == null) throw new IOException("no redirect from the login dialog");
        return location;
    }

    /** A friends sync with the Facebook token, as the friends screen sends it. */
    public JSONObject syncFacebookFriends() throws Exception {
        return post("sync_facebook_friends/", "version", "1.1", "facebook_id", facebookId, "facebook_name", facebookName,
                "permission_token", facebookToken, "friend_type", "Facebook");
    }

    /** Uploads a video into the upload bucket, signed by the app server, and registers it as a clip. */
    public String uploadClip(String file) throws Exception {
        byte[] video = Files.readAllBytes(Paths.get(System.getProperty("standins.home"), "data", file));
        String key = "feedtest_" + UUID.randomUUID() + ".mp4";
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

    /** A title card (a text slide with no file), registered as upload_success/ registers one. */
    public String titleCard(String caption) throws Exception {
        return post("upload_success/", "video", "http", "width", "0", "height", "0", "keep_seconds", "4",
                "p__caption", caption).getString("highlight_uuid");
    }

    /** Asks the server to render a movie of the clip (render/); it is processing for a few seconds. */
    public String render(String clip, String name) throws Exception {
        return post("render/", "uuids", clip, "film_name", name, "title", name, "fit_duration", "1",
                "cost", "1", "p__quality", "balanced").getString("highlight_uuid");
    }

    /** Renders a movie of the clip and waits until the server has it ready. */
    public String makeMovie(String clip, String name) throws Exception {
        String movie = render(clip, name);
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            if (post("my_files/", "filter", "minimovies", "limit", "50", "offset", "0").toString()
                    .contains("\"source_url\":\"http:\\/\\/media-storage.example\\/videos\\/video_" + movie)) {
                return movie;
            }
            Thread.sleep(300);
        }
        throw new IOException("movie not ready: " + movie);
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
        send(c, form(all), "application/x-www-form-urlencoded");
        return new JSONObject(read(c));
    }
}
