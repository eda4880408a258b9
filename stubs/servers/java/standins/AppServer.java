// Stand-in for the app's own backend (https://app-server.example/), its media storage
// (http://media-storage.example/) and its help pages. Requests and answers follow what
// HCServerApi, SigningManager and UploadTask send and read. State (users, sessions, clips, movies,
// sharing, comments, friends links) is kept in <data>/app-server.json. Rendering is not rebuilt:
// a movie becomes ready a few seconds after render/ and is served as one of its uploaded clips.
package standins;

import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class AppServer {
    static final String HOST = "app-server.example";
    static final String MEDIA_HOST = "media-storage.example";
    static final String SESSION_COOKIE = "sessionid";
    private static final String[] LINK_TYPES = {"Facebook", "Mixi"};

    private final StandIns env;
    private final Path stateFile;
    private final JSONObject config;
    private JSONObject db;

    AppServer(StandIns env) throws IOException, JSONException {
        this.env = env;
        config = new JSONObject(Files.readString(env.home.resolve("data/app-server.json")));
        stateFile = env.data.resolve("app-server.json");
        db = Files.exists(stateFile) ? new JSONObject(Files.readString(stateFile)) : new JSONObject();
        for (String key : new String[] {"users", "sessions", "media", "comments", "short_urls"}) {
            if (!db.has(key)) db.put(key, new JSONObject());
        }
    }

    void register(Map<String, StandIns.Service> services) {
        services.put(HOST, this::handle);
        services.put(MEDIA_HOST, this::handleMedia);
    }

    // ------------------------------------------------------------------------------------------
    // Routing

    private synchronized void handle(Req r) throws Exception {
        String p = r.path.startsWith("/") ? r.path.substring(1) : r.path;
        if (p.startsWith("help_ahc/help_") && r.method.equals("GET")) {
            helpPage(r, p.substring("help_ahc/help_".length()));
            return;
        }
        if (p.startsWith("watch/")) {
            watchPage(r, segment(p, 1));
            return;
        }
        if (p.startsWith("s/")) {
            String url = db.getJSONObject("short_urls").optString(segment(p, 1), null);
            if (url == null) r.html(404, "Not found", "<p>Unknown short link.</p>");
            else r.redirect(url);
            return;
        }
        settleRenders();
        switch (p) {
            case "iphone/login/": login(r); return;
            case "iphone/register/": registerUser(r); return;
            case "app_startup/": r.json(appStartup()); return;
            case "iphone/shorten/": shorten(r); return;
            default: break;
        }
        JSONObject user = sessionUser(r);
        if (user == null) {
            // No JSON key that any caller reads as success.
            r.json(new JSONObject().put("error", "login required").put("logged-in", "false"));
            return;
        }
        JSONObject answer;
        if (p.startsWith("delete/video/")) answer = deleteMedia(user, segment(p, 2));
        else if (p.startsWith("submitted_to_facebook/")) answer = submittedToService(user, segment(p, 1), r);
        else if (p.startsWith("comments/")) {
            if (r.method.equals("GET")) {
                r.json(commentsOf(user, segment(p, 1)));
                return;
            }
            answer = postComment(user, segment(p, 1), r.param("comment"));
        } else if (p.startsWith("comment/")) {
            answer = r.method.equals("DELETE") ? deleteComment(user, segment(p, 1)) : editComment(user, segment(p, 1), r.param("comment"));
        } else {
            switch (p) {
                case "iphone/convert/": answer = convert(user, r); break;
                case "iphone/sign/": answer = sign(user, r.param("s")); break;
                case "upload_success/": answer = uploadSuccess(user, r); break;
                case "render/": answer = render(user, r); break;
                case "gallery/": answer = gallery(user, r); break;
                case "refund_finalize/": answer = refund(user, r.param("uuid")); break;
                case "get_show_video_url/0/": answer = showUrl(user, r.param("uuid")); break;
                case "my_files/": answer = myFiles(user, r); break;
                case "mass_delete/": answer = massDelete(user, r.param("uuids", "")); break;
                case "get_usage/": answer = usage(user); break;
                case "share_video/": answer = share(user, r); break;
                case "set_youtube_token/": answer = setYoutubeToken(user, r.param("token")); break;
                case "submit_video_to_youtube/0/": answer = submitTo("youtube", "YouTube", env.signIn.validGoogleAuth(user.optString("youtube_token")), user, r); break;
                case "submit_video_to_niconico/": answer = submitTo("niconico", "niconico", env.signIn.validNiconicoSession(r.param("permission_token")), user, r); break;
                case "tag_friend_in_video/": answer = tag(user, r); break;
                case "get_tags_for_video/": answer = tagsOf(user, r.param("uuid"), r.flag("my_tags_only")); break;
                case "friend_gallery/": answer = friendGallery(user, r); break;
                case "favorite_video/": answer = favorite(user, r); break;
                case "register_view_of_video/": answer = registerView(user, r.param("uuid")); break;
                case "sync_facebook_friends/": answer = syncFriends(user, r); break;
                case "friend_clips/": answer = friendClips(user, r); break;
                case "register_credits/": answer = registerCredits(user); break;
                case "registerSubsctiption/": answer = registerSubscription(user); break;
                case "canChangeSubscription/": answer = canChangeSubscription(user, r.param("new_subscription_type", "")); break;
                default:
                    r.text(404, "unknown path " + r.path);
                    return;
            }
        }
        save();
        r.json(answer);
    }

    private static String segment(String path, int index) {
        String[] parts = path.split("/");
        return index < parts.length ? parts[index] : "";
    }

    private void save() throws IOException {
        Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.writeString(tmp, db.toString());
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------------------------------
    // Accounts and sessions

    private JSONObject users() throws JSONException {
        return db.getJSONObject("users");
    }

    private JSONObject media() throws JSONException {
        return db.getJSONObject("media");
    }

    private JSONObject findUser(String name) throws JSONException {
        if (name == null) return null;
        for (JSONObject u : values(users())) {
            if (u.getString("username").equalsIgnoreCase(name) || u.optString("email").equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    private JSONObject sessionUser(Req r) throws JSONException {
        String sid = r.cookie(SESSION_COOKIE);
        if (sid == null) return null;
        String id = db.getJSONObject("sessions").optString(sid, null);
        return id == null ? null : users().optJSONObject(id);
    }

    /** Starts a session; its cookie goes in the first (only) Set-Cookie header. */
    private void startSession(Req r, JSONObject user) throws Exception {
        String sid = StandIns.randomToken(16);
        db.getJSONObject("sessions").put(sid, user.getString("id"));
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = f.format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        r.addHeader("Set-Cookie", SESSION_COOKIE + "=" + sid + "; expires=" + expires + "; Max-Age=31536000; Path=/");
    }

    private void login(Req r) throws Exception {
        JSONObject user = findUser(r.param("username"));
        if (user == null || !user.getString("password").equals(r.param("password"))) {
            r.json(new JSONObject().put("logged-in", "false")
                    .put("errors", new JSONObject().put("__all__", new JSONArray().put("Incorrect e-mail or password."))));
            return;
        }
        startSession(r, user);
        save();
        r.json(new JSONObject().put("logged-in", "true"));
    }

    private void registerUser(Req r) throws Exception {
        String username = r.param("username", "").trim();
        String email = r.param("email", "").trim();
        String p1 = r.param("password1", "");
        JSONObject errors = new JSONObject();
        if (username.isEmpty()) errors.put("username", new JSONArray().put("This field is required."));
        else if (findUser(username) != null || findUser(email) != null)
            errors.put("username", new JSONArray().put("A user with that username already exists."));
        if (!email.matches("[^@\\s]+@[^@\\s]+")) errors.put("email", new JSONArray().put("Enter a valid e-mail address."));
        if (p1.isEmpty()) errors.put("password1", new JSONArray().put("This field is required."));
        else if (!p1.equals(r.param("password2"))) errors.put("password2", new JSONArray().put("The two password fields didn't match."));
        if (errors.length() > 0) {
            r.json(new JSONObject().put("registered", "false").put("errors", errors));
            return;
        }
        int next = db.optInt("next_user", 1);
        db.put("next_user", next + 1);
        JSONObject user = new JSONObject()
                .put("id", String.valueOf(next))
                .put("username", username)
                .put("email", email)
                .put("password", p1)
                .put("credits", config.getInt("starting_credits"))
                .put("subscription", "")
                .put("links", new JSONObject())
                .put("blocked", new JSONObject())
                .put("joined", now());
        users().put(user.getString("id"), user);
        startSession(r, user);
        save();
        r.json(new JSONObject().put("registered", "true"));
    }

    private JSONObject convert(JSONObject user, Req r) throws JSONException {
        String email = r.param("email", "").trim();
        String password = r.param("password", "");
        JSONObject other = findUser(email);
        String error = !email.matches("[^@\\s]+@[^@\\s]+") ? "Enter a valid e-mail address."
                : other != null && other != user ? "A user with that e-mail already exists."
                : password.isEmpty() ? "A password is required." : null;
        if (error != null) {
            return new JSONObject().put("status", "failed").put("errors", new JSONObject().put("username", new JSONArray().put(error)));
        }
        user.put("username", email).put("email", email).put("password", password);
        return new JSONObject().put("status", "success");
    }

    private JSONObject appStartup() throws JSONException {
        JSONObject answer = new JSONObject(config.getJSONObject("startup").toString());
        JSONArray filters = new JSONArray();
        JSONArray themes = config.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++) {
            JSONObject t = themes.getJSONObject(i);
            String call = t.getString("call_name");
            filters.put(new JSONObject()
                    .put("display_name", t.getString("display_name"))
                    .put("call_name", call)
                    .put("cost", t.getInt("cost"))
                    .put("thumbnail_url", "http://" + MEDIA_HOST + "/themes/" + call + ".png")
                    .put("example_url", "http://" + MEDIA_HOST + "/themes/" + call + ".mp4"));
        }
        return answer.put("filters", filters);
    }

    // ------------------------------------------------------------------------------------------
    // Upload pipeline: signing, clip registration, render

    /**
     * Signs an S3 V2 string for the upload bucket with the S3 stand-in's secret. The app sends the
     * date line as the text "<time>" and then sends the Date header formatted from the returned time.
     */
    private JSONObject sign(JSONObject user, String stringToSign) throws Exception {
        if (stringToSign == null) return new JSONObject().put("error", "nothing to sign");
        String[] lines = stringToSign.split("\n", -1);
        String verb = lines[0];
        String resource = lines[lines.length - 1];
        if (!(verb.equals("POST") || verb.equals("PUT")) || !resource.startsWith("/" + StandIns.BUCKET + "/")) {
            return new JSONObject().put("error", "only uploads to the app's bucket are signed");
        }
        long time = System.currentTimeMillis();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The S3 stand-in (S3Proxy on Jetty) reads a "charset=utf-8" in Content-Type as "charset=UTF-8"
        // when it rebuilds this string, so the Content-Type line is signed in that form.
        lines[2] = lines[2].replaceAll("(?i)charset=utf-8", "charset=UTF-8");
        String filled = String.join("\n", lines).replace("<time>", rfc822.format(new Date(time)));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(env.s3Secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(filled.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("signature", signature).put("AWSAccessKeyId", env.s3Identity).put("time", time);
    }

    private JSONObject uploadSuccess(JSONObject user, Req r) throws Exception {
        String confirm = r.param("confirm_uuid");
        if (confirm != null) {
            JSONObject m = ownMedia(user, confirm);
            String name = r.param("name");
            if (name != null) {
                if (m == null) return new JSONObject().put("error", "not found");
                m.put("title", name);
                return new JSONObject().put("highlight_uuid", confirm).put("title", name);
            }
            if (m == null) return new JSONObject().put("unavailable", "not_found");
            if (m.getInt("status") == 1 || m.getInt("status") == 2) return new JSONObject().put("unavailable", "not_ready");
            if (m.getInt("status") != 0) return new JSONObject().put("unavailable", "failed");
            return new JSONObject().put("highlight_uuid", confirm);
        }
        String key = r.param("video");
        if (key == null) return new JSONObject().put("error", "video is required");
        JSONObject m = newMedia(user, "clip");
        m.put("width", r.intParam("width", 0)).put("height", r.intParam("height", 0));
        if (r.param("transform") != null) m.put("transform", r.param("transform"));
        String caption = r.param("p__caption");
        if (caption != null) {
            // A title card: a text slide the renderer draws; it has no uploaded file.
            m.put("kind", "title").put("title", caption).put("caption", caption).put("duration", r.intParam("keep_seconds", 4));
        } else {
            BlobMetadata meta = env.blobs.blobMetadata(StandIns.BUCKET, key);
            if (meta == null) return new JSONObject().put("error", "no uploaded file " + key);
            String ext = extension(key);
            boolean image = ext.matches("jpg|jpeg|png|gif|bmp");
            m.put("kind", image ? "image" : "video").put("key", key).put("ext", ext.isEmpty() ? "mp4" : ext)
                    .put("file_size", meta.getContentMetadata().getContentLength())
                    .put("title", "");
            m.put("duration", image ? r.intParam("keep_seconds", 4) : mp4Duration(key));
        }
        media().put(m.getString("uuid"), m);
        return new JSONObject().put("highlight_uuid", m.getString("uuid"));
    }

    private JSONObject newMedia(JSONObject user, String type) throws JSONException {
        return new JSONObject()
                .put("uuid", UUID.randomUUID().toString())
                .put("owner", user.getString("id"))
                .put("type", type)
                .put("status", 0)
                .put("created", now())
                .put("views", 0)
                .put("favorites", new JSONArray())
                .put("tags", new JSONArray());
    }

    private static String extension(String key) {
        int slash = key.lastIndexOf('/');
        int dot = key.lastIndexOf('.');
        return dot > slash ? key.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /** The price the server charges: 1, +1 for a catalog song, +1 for high quality, + the theme's cost. */
    private int price(Req r) throws JSONException {
        int price = 1;
        if (r.param("rumblefish_media_id") != null) price++;
        if ("high".equals(r.param("p__quality"))) price++;
        String filter = r.param("p__filter");
        JSONArray themes = config.getJSONArray("themes");
        for (int i = 0; filter != null && i < themes.length(); i++) {
            if (themes.getJSONObject(i).getString("call_name").equals(filter)) price += themes.getJSONObject(i).getInt("cost");
        }
        return price;
    }

    private JSONObject render(JSONObject user, Req r) throws Exception {
        String uuids = r.param("uuids", "");
        JSONArray sources = new JSONArray();
        for (String uuid : uuids.split(":")) {
            if (uuid.isEmpty()) continue;
            JSONObject m = media().optJSONObject(uuid);
            if (m == null || !(m.getString("owner").equals(user.getString("id")) || sharedToClipsFor(user, m))) {
                return new JSONObject().put("error", "unknown clip " + uuid);
            }
            sources.put(uuid);
        }
        if (sources.length() == 0) return new JSONObject().put("error", "no clips");
        int price = price(r);
        int credits = user.getInt("credits");
        if (credits < price) return new JSONObject().put("error", "not enough credits").put("credits", credits);
        String soundtrack = r.param("soundtrack_url");
        if (soundtrack != null && env.blobs.blobMetadata(StandIns.BUCKET, soundtrack) == null) {
            return new JSONObject().put("error", "no uploaded soundtrack " + soundtrack);
        }
        user.put("credits", credits - price);
        String name = r.param("film_name", r.param("title", ""));
        JSONObject movie = newMedia(user, "movie")
                .put("kind", "video")
                .put("title", name)
                .put("status", 2)
                .put("cost", price)
                .put("sources", sources)
                .put("target_duration", r.intParam("p__target_duration", 0))
                .put("ready_at", System.currentTimeMillis() + 1000L * config.getInt("render_seconds"));
        for (String field : new String[] {"theme_mode", "p__page_orientation", "p__quality", "p__filter", "p__volume_balance",
                "soundtrack_url", "rumblefish_media_id", "p__instructions"}) {
            if (r.param(field) != null) movie.put(field, r.param(field));
        }
        media().put(movie.getString("uuid"), movie);
        return new JSONObject().put("highlight_uuid", movie.getString("uuid")).put("credits", user.getInt("credits"));
    }

    /**
     * The renderer stand-in: a movie whose time has come is finished with one of its uploaded clips
     * as its file (a video clip if it has one), and an image clip, if any, as its thumbnail.
     */
    private void settleRenders() throws Exception {
        boolean changed = false;
        for (JSONObject m : values(media())) {
            if (!m.getString("type").equals("movie") || m.getInt("status") != 2 || m.getLong("ready_at") > System.currentTimeMillis()) continue;
            JSONObject video = null, image = null, any = null;
            JSONArray sources = m.getJSONArray("sources");
            for (int i = 0; i < sources.length(); i++) {
                JSONObject s = media().optJSONObject(sources.getString(i));
                if (s == null || !s.has("key") || env.blobs.blobMetadata(StandIns.BUCKET, s.getString("key")) == null) continue;
                if (any == null) any = s;
                if (video == null && s.getString("kind").equals("video")) video = s;
                if (image == null && s.getString("kind").equals("image")) image = s;
            }
            changed = true;
            if (any == null) {
                m.put("status", 3);
                continue;
            }
            JSONObject file = video != null ? video : any;
            m.put("key", file.getString("key")).put("ext", "mp4").put("file_size", file.getLong("file_size"))
                    .put("width", file.optInt("width")).put("height", file.optInt("height"))
                    .put("duration", m.getInt("target_duration") > 0 ? m.getInt("target_duration") : file.optInt("duration"))
                    .put("status", 0);
            if (image != null) m.put("thumb_key", image.getString("key"));
        }
        if (changed) save();
    }

    // ------------------------------------------------------------------------------------------
    // Movies and files

    private JSONObject ownMedia(JSONObject user, String uuid) throws JSONException {
        JSONObject m = uuid == null ? null : media().optJSONObject(uuid);
        return m != null && m.getString("owner").equals(user.getString("id")) ? m : null;
    }

    private JSONObject page(List<JSONObject> items, Req r, int defaultLimit, JSONObject viewer) throws JSONException {
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = Math.max(0, r.intParam("limit", defaultLimit));
        JSONArray videos = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) videos.put(mediaJson(items.get(i), viewer));
        return new JSONObject().put("videos", videos).put("total_count", items.size());
    }

    private List<JSONObject> mediaOf(JSONObject user, String type) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : values(media())) {
            if (m.getString("owner").equals(user.getString("id")) && m.getString("type").equals(type)
                    && !m.optString("kind").equals("title")) list.add(m);
        }
        return list;
    }

    private JSONObject gallery(JSONObject user, Req r) throws JSONException {
        List<JSONObject> movies = mediaOf(user, "movie");
        movies.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("created")).reversed());
        return page(movies, r, 20, user);
    }

    private JSONObject myFiles(JSONObject user, Req r) throws JSONException {
        List<JSONObject> files = mediaOf(user, "minimovies".equals(r.param("filter")) ? "movie" : "clip");
        String order = r.param("sort_order", "date");
        Comparator<JSONObject> c = order.equals("name")
                ? Comparator.comparing((JSONObject m) -> m.optString("title").toLowerCase(Locale.ROOT))
                : order.equals("size")
                ? Comparator.comparingLong((JSONObject m) -> m.optLong("file_size")).reversed()
                : Comparator.comparingLong((JSONObject m) -> m.optLong("created")).reversed();
        files.sort(r.flag("reverse_order") ? c.reversed() : c);
        return page(files, r, 20, user);
    }

    private void removeMedia(String uuid) throws JSONException {
        media().remove(uuid);
        JSONObject comments = db.getJSONObject("comments");
        for (JSONObject c : values(comments)) {
            if (c.getString("uuid").equals(uuid)) comments.remove(c.getString("id"));
        }
    }

    private JSONObject deleteMedia(JSONObject user, String uuid) throws JSONException {
        if (ownMedia(user, uuid) == null) return new JSONObject().put("deleted", false).put("error", "not found");
        removeMedia(uuid);
        return new JSONObject().put("deleted", true);
    }

    private JSONObject massDelete(JSONObject user, String uuids) throws JSONException {
        int n = 0;
        for (String uuid : uuids.split(":")) {
            if (ownMedia(user, uuid) != null) {
                removeMedia(uuid);
                n++;
            }
        }
        return new JSONObject().put("deleted_count", n);
    }

    /** A movie that was never shared can be given back for its credits. */
    private JSONObject refund(JSONObject user, String uuid) throws JSONException {
        JSONObject m = ownMedia(user, uuid);
        if (m == null || !m.getString("type").equals("movie")) return new JSONObject().put("refunded", false).put("error", "not found");
        if (m.optBoolean("has_been_shared")) return new JSONObject().put("refunded", false).put("message", "A shared movie can't be refunded.");
        int cost = m.optInt("cost");
        user.put("credits", user.getInt("credits") + cost);
        removeMedia(uuid);
        return new JSONObject().put("refunded", true).put("credits", user.getInt("credits"))
                .put("message", cost + (cost == 1 ? " credit was" : " credits were") + " returned to your account.");
    }

    private JSONObject showUrl(JSONObject user, String uuid) throws JSONException {
        JSONObject m = uuid == null ? null : media().optJSONObject(uuid);
        if (m == null || !visibleTo(user, m)) return new JSONObject().put("error", "not found");
        return new JSONObject().put("url", "https://" + HOST + "/watch/" + uuid + "/");
    }

    private void shorten(Req r) throws Exception {
        String url = r.param("u");
        if (url == null || !url.matches("https?://.+")) {
            r.json(new JSONObject().put("status_code", 400).put("status_txt", "INVALID_URI"));
            return;
        }
        JSONObject shortUrls = db.getJSONObject("short_urls");
        String code = Integer.toString(shortUrls.length() + 1, 36);
        shortUrls.put(code, url);
        save();
        r.json(new JSONObject().put("status_code", 200).put("status_txt", "OK")
                .put("data", new JSONObject().put("url", "https://" + HOST + "/s/" + code).put("long_url", url)));
    }

    private JSONObject usage(JSONObject user) throws JSONException {
        long total = 0;
        for (JSONObject m : values(media())) {
            if (m.getString("owner").equals(user.getString("id"))) total += m.optLong("file_size");
        }
        JSONObject quotas = config.getJSONObject("quota");
        return new JSONObject().put("total_size", total).put("quota", quotas.getLong(user.optString("subscription")));
    }

    // ------------------------------------------------------------------------------------------
    // Sharing

    private JSONObject share(JSONObject user, Req r) throws JSONException {
        JSONObject m = ownMedia(user, r.param("uuid"));
        if (m == null) return new JSONObject().put("error", "not found");
        String fb = r.param("facebook_id");
        if (fb != null && !fb.isEmpty()) link(user, "Facebook", fb, null);
        String type = r.param("share_type", "All");
        boolean feed = type.equals("All") || type.equals("Feed");
        boolean clips = type.equals("All") || type.equals("Clips");
        if (r.flag("unshare")) {
            if (feed) m.put("feed", false);
            if (clips) m.put("clips", false);
        } else {
            boolean wasShared = m.optBoolean("feed") || m.optBoolean("clips");
            m.put("feed", feed).put("clips", clips).put("has_been_shared", true);
            if (!wasShared) m.put("shared", now());
            if (r.param("description") != null) m.put("description", r.param("description"));
        }
        boolean nowShared = m.optBoolean("feed") || m.optBoolean("clips");
        return new JSONObject().put("now_shared", nowShared).put("feed", m.optBoolean("feed")).put("clips", m.optBoolean("clips"));
    }

    private JSONObject submittedToService(JSONObject user, String uuid, Req r) throws JSONException {
        JSONObject m = ownMedia(user, uuid);
        String service = r.param("share_type", "facebook");
        if (m == null || !service.matches("facebook|twitter")) return new JSONObject().put("success", false);
        m.put("sent_to_" + service, true).put("has_been_shared", true);
        return new JSONObject().put("success", true);
    }

    private JSONObject setYoutubeToken(JSONObject user, String token) throws JSONException {
        if (token == null || token.trim().isEmpty()) return new JSONObject().put("success", false);
        user.put("youtube_token", token.trim());
        return new JSONObject().put("success", true);
    }

    /** Sends a ready movie to a video site (service) for a user signed in there (signedIn). */
    private JSONObject submitTo(String service, String site, boolean signedIn, JSONObject user, Req r) throws JSONException {
        JSONObject m = ownMedia(user, r.param("uuid"));
        if (m == null || m.getInt("status") != 0) return new JSONObject().put("success", false).put("error", "not ready");
        if (!signedIn) return new JSONObject().put("success", false).put("error", site + " login needed");
        m.put("sent_to_" + service, true).put("has_been_shared", true);
        return new JSONObject().put("success", true);
    }

    private JSONObject tag(JSONObject user, Req r) throws JSONException {
        JSONObject m = media().optJSONObject(r.param("uuid", ""));
        String friend = r.param("friend_id");
        if (m == null || !visibleTo(user, m) || friend == null) return new JSONObject().put("success", false);
        JSONArray tags = m.getJSONArray("tags");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            if (!(t.getString("by").equals(user.getString("id")) && t.getString("friend_id").equals(friend))) kept.put(t);
        }
        if (!r.flag("untag")) {
            kept.put(new JSONObject().put("by", user.getString("id")).put("friend_id", friend)
                    .put("name", r.param("name", "")).put("friend_type", r.param("friend_type", "Facebook")));
        }
        m.put("tags", kept);
        return new JSONObject().put("success", true).put("tagged", !r.flag("untag"));
    }

    private JSONObject tagsOf(JSONObject user, String uuid, boolean mine) throws JSONException {
        JSONObject m = uuid == null ? null : media().optJSONObject(uuid);
        JSONArray list = new JSONArray();
        if (m != null && visibleTo(user, m)) {
            JSONArray tags = m.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject t = tags.getJSONObject(i);
                if (mine && !t.getString("by").equals(user.getString("id"))) continue;
                list.put(new JSONObject().put("tagged_friend_id", t.getString("friend_id")).put("name", t.getString("name"))
                        .put("friend_type", t.getString("friend_type")));
            }
        }
        return new JSONObject().put("tag_dicts", list);
    }

    // ------------------------------------------------------------------------------------------
    // Friends: a user's friends are the other users linked through the same service.

    private void link(JSONObject user, String type, String id, String name) throws JSONException {
        for (JSONObject other : values(users())) {
            JSONObject l = other.getJSONObject("links").optJSONObject(type);
            if (other != user && l != null && l.getString("id").equals(id)) other.getJSONObject("links").remove(type);
        }
        JSONObject old = user.getJSONObject("links").optJSONObject(type);
        if (name == null || name.isEmpty()) name = old != null && old.getString("id").equals(id) ? old.optString("name") : user.getString("username");
        user.getJSONObject("links").put(type, new JSONObject().put("id", id).put("name", name));
    }

    /** The id other users know this user by: the Facebook id, else the mixi id. */
    private static String publicId(JSONObject user) throws JSONException {
        for (String type : LINK_TYPES) {
            JSONObject l = user.getJSONObject("links").optJSONObject(type);
            if (l != null) return l.getString("id");
        }
        return "user_" + user.getString("id");
    }

    private static String publicName(JSONObject user) throws JSONException {
        for (String type : LINK_TYPES) {
            JSONObject l = user.getJSONObject("links").optJSONObject(type);
            if (l != null) return l.getString("name");
        }
        return user.getString("username");
    }

    private static List<String> blocked(JSONObject user, String type) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray a = user.getJSONObject("blocked").optJSONArray(type);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getString(i));
        return list;
    }

    /** The friend's id through the first service both users are linked with, or null. */
    private String friendId(JSONObject user, JSONObject other) throws JSONException {
        if (other == user) return null;
        for (String type : LINK_TYPES) {
            JSONObject mine = user.getJSONObject("links").optJSONObject(type);
            JSONObject theirs = other.getJSONObject("links").optJSONObject(type);
            if (mine != null && theirs != null) return theirs.getString("id");
        }
        return null;
    }

    private boolean isBlockedBy(JSONObject user, JSONObject other) throws JSONException {
        for (String type : LINK_TYPES) {
            JSONObject theirs = other.getJSONObject("links").optJSONObject(type);
            if (theirs != null && blocked(user, type).contains(theirs.getString("id"))) return true;
        }
        return false;
    }

    private boolean sharedToClipsFor(JSONObject user, JSONObject m) throws JSONException {
        JSONObject owner = users().optJSONObject(m.getString("owner"));
        return owner != null && m.optBoolean("clips") && friendId(user, owner) != null;
    }

    private boolean visibleTo(JSONObject user, JSONObject m) throws JSONException {
        JSONObject owner = users().optJSONObject(m.getString("owner"));
        return owner == user || owner != null && (m.optBoolean("feed") || m.optBoolean("clips")) && friendId(user, owner) != null;
    }

    private JSONObject syncFriends(JSONObject user, Req r) throws JSONException {
        String type = r.param("friend_type", "Facebook");
        if (!type.equals("Facebook") && !type.equals("Mixi")) return new JSONObject().put("error", "unknown friend_type");
        String id = r.param("facebook_id");
        if (id != null && !id.isEmpty()) link(user, type, id, r.param("facebook_name"));
        if (user.getJSONObject("links").optJSONObject(type) == null) return new JSONObject().put("error", "no " + type + " id");
        List<String> blockedIds = blocked(user, type);
        String block = r.param("block_list");
        String unblock = r.param("unblock_list");
        if (block != null) for (String b : block.split(",")) if (!b.isEmpty() && !blockedIds.contains(b)) blockedIds.add(b);
        if (unblock != null) for (String b : unblock.split(",")) blockedIds.remove(b);
        user.getJSONObject("blocked").put(type, new JSONArray(blockedIds));

        JSONArray all = new JSONArray();
        JSONArray appUsers = new JSONArray();
        for (JSONObject other : values(users())) {
            JSONObject l = other.getJSONObject("links").optJSONObject(type);
            if (other == user || l == null) continue;
            all.put(new JSONObject().put("id", l.getString("id")).put("name", l.getString("name")).put("friend_type", type));
            appUsers.put(l.getString("id"));
        }
        // The rest of the network (the sign-in stand-in's accounts) are friends who don't use the app
        // yet: the friends screen offers to invite them.
        List<String> known = new ArrayList<>();
        known.add(user.getJSONObject("links").getJSONObject(type).getString("id"));
        for (int i = 0; i < appUsers.length(); i++) known.add(appUsers.getString(i));
        for (JSONObject person : env.signIn.people(type.toLowerCase(Locale.ROOT))) {
            if (!known.contains(person.getString("id"))) all.put(person.put("friend_type", type));
        }
        return new JSONObject().put("all_friend_list", all).put("hc_friend_ids", appUsers)
                .put("blocked_hc_friend_ids", new JSONArray(blockedIds));
    }

    private JSONObject friendGallery(JSONObject user, Req r) throws JSONException {
        long after = 0;
        String day = r.param("after_timestamp");
        if (day != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                after = f.parse(day).getTime() / 1000;
            } catch (ParseException e) {
                after = 0;
            }
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : values(media())) {
            JSONObject owner = users().optJSONObject(m.getString("owner"));
            if (owner == null || !m.optBoolean("feed") || m.optLong("shared") < after) continue;
            if (owner != user && (friendId(user, owner) == null || isBlockedBy(user, owner))) continue;
            items.add(m);
        }
        items.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("shared")).reversed());
        JSONObject answer = page(items, r, 10, user);
        JSONArray videos = answer.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            JSONArray comments = commentsOf(user, v.getString("uuid"));
            JSONArray ids = new JSONArray();
            for (int j = 0; j < comments.length(); j++) ids.put(new JSONObject().put("id", comments.getJSONObject(j).getString("id")));
            v.put("comments", ids);
            if (r.flag("comments_inline")) v.put("comments_inline", comments);
        }
        return answer;
    }

    private JSONObject friendClips(JSONObject user, Req r) throws JSONException {
        String target = r.param("target_friend_id");
        JSONObject counts = new JSONObject();
        List<JSONObject> targetClips = new ArrayList<>();
        for (JSONObject other : values(users())) {
            String id = other == user ? publicId(user) : friendId(user, other);
            if (id == null || (target != null && !target.equals(id))) continue;
            int n = 0;
            for (JSONObject m : values(media())) {
                if (m.getString("owner").equals(other.getString("id")) && m.optBoolean("clips")) {
                    n++;
                    targetClips.add(m);
                }
            }
            if (n > 0 || target != null) counts.put(id, n);
        }
        JSONObject answer = new JSONObject();
        if (target != null) {
            targetClips.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("shared")).reversed());
            answer = page(targetClips, r, 32, user);
        }
        return answer.put("friend_id_to_count_dict", counts);
    }

    // ------------------------------------------------------------------------------------------
    // Views, favourites and comments

    private JSONObject favorite(JSONObject user, Req r) throws JSONException {
        JSONObject m = media().optJSONObject(r.param("uuid", ""));
        if (m == null || !visibleTo(user, m)) return new JSONObject().put("error", "not found");
        JSONArray favs = m.getJSONArray("favorites");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < favs.length(); i++) list.add(favs.get(i));
        boolean before = list.contains(user.getString("id"));
        if (!r.flag("read_only")) {
            list.remove(user.getString("id"));
            if (!r.flag("unfavorite")) list.add(user.getString("id"));
        }
        m.put("favorites", new JSONArray(list));
        return new JSONObject().put("now_favorited", list.contains(user.getString("id"))).put("previously_favorited", before)
                .put("favorites_count", list.size());
    }

    private JSONObject registerView(JSONObject user, String uuid) throws JSONException {
        JSONObject m = uuid == null ? null : media().optJSONObject(uuid);
        if (m == null || !visibleTo(user, m)) return new JSONObject().put("error", "not found");
        m.put("views", m.optInt("views") + 1);
        return new JSONObject().put("view_count", m.getInt("views"));
    }

    private JSONArray commentsOf(JSONObject user, String uuid) throws JSONException {
        JSONObject m = media().optJSONObject(uuid);
        List<JSONObject> list = new ArrayList<>();
        if (m != null && visibleTo(user, m)) {
            for (JSONObject c : values(db.getJSONObject("comments"))) if (c.getString("uuid").equals(uuid)) list.add(c);
        }
        list.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("created")).thenComparingInt(c -> Integer.parseInt(c.optString("id"))));
        JSONArray out = new JSONArray();
        for (JSONObject c : list) {
            JSONObject author = users().optJSONObject(c.getString("author"));
            out.put(new JSONObject().put("id", c.getString("id"))
                    .put("content", new JSONObject().put("text", c.getString("text")))
                    .put("created", c.getLong("created"))
                    .put("author", new JSONObject()
                            .put("facebook_id", author == null ? "" : publicId(author))
                            .put("name", author == null ? "" : publicName(author))));
        }
        return out;
    }

    private JSONObject postComment(JSONObject user, String uuid, String text) throws JSONException {
        JSONObject m = media().optJSONObject(uuid);
        if (m == null || !visibleTo(user, m) || text == null || text.trim().isEmpty()) return new JSONObject().put("success", false);
        int id = db.optInt("next_comment", 1);
        db.put("next_comment", id + 1);
        db.getJSONObject("comments").put(String.valueOf(id), new JSONObject().put("id", String.valueOf(id)).put("uuid", uuid)
                .put("author", user.getString("id")).put("text", text).put("created", now()));
        return new JSONObject().put("success", true).put("id", String.valueOf(id));
    }

    private JSONObject editComment(JSONObject user, String id, String text) throws JSONException {
        JSONObject c = db.getJSONObject("comments").optJSONObject(id);
        if (c == null || !c.getString("author").equals(user.getString("id")) || text == null || text.trim().isEmpty()) {
            return new JSONObject().put("success", false);
        }
        c.put("text", text);
        return new JSONObject().put("success", true).put("id", id);
    }

    /** The author or the video's owner may delete a comment. */
    private JSONObject deleteComment(JSONObject user, String id) throws JSONException {
        JSONObject c = db.getJSONObject("comments").optJSONObject(id);
        JSONObject m = c == null ? null : media().optJSONObject(c.getString("uuid"));
        boolean allowed = c != null && (c.getString("author").equals(user.getString("id"))
                || m != null && m.getString("owner").equals(user.getString("id")));
        if (!allowed) return new JSONObject().put("success", false);
        db.getJSONObject("comments").remove(id);
        return new JSONObject().put("success", true);
    }

    // ------------------------------------------------------------------------------------------
    // Credits and subscriptions: nothing is added without a purchase the billing service confirmed,
    // and the billing stand-in confirms none.

    private JSONObject registerCredits(JSONObject user) throws JSONException {
        int credits = user.getInt("credits");
        return new JSONObject().put("old_credits", credits).put("new_credits", credits).put("error", "purchase not confirmed");
    }

    private JSONObject registerSubscription(JSONObject user) throws JSONException {
        return new JSONObject().put("registered", false).put("subscription", user.optString("subscription"))
                .put("error", "purchase not confirmed");
    }

    private JSONObject canChangeSubscription(JSONObject user, String level) throws JSONException {
        JSONObject quotas = config.getJSONObject("quota");
        if (level.isEmpty() || !quotas.has(level)) return new JSONObject().put("error", "unknown subscription");
        String current = user.optString("subscription");
        String message = level.equals(current) ? "You already have the " + level + " subscription."
                : current.isEmpty() ? "Subscribe to " + level + " (" + quotas.getLong(level) / (1024 * 1024 * 1024) + " GB of storage)?"
                : "Change your subscription from " + current + " to " + level + "?";
        return new JSONObject().put("message", message).put("current_subscription", current);
    }

    // ------------------------------------------------------------------------------------------
    // JSON of a movie or clip as HCServerMediaFile / HCFeedData read it

    private JSONObject mediaJson(JSONObject m, JSONObject viewer) throws JSONException {
        JSONObject owner = users().optJSONObject(m.getString("owner"));
        String uuid = m.getString("uuid");
        JSONObject j = new JSONObject()
                .put("uuid", uuid)
                .put("status", m.getInt("status"))
                .put("title", m.optString("title"))
                .put("created_epoch", m.getLong("created"))
                .put("file_size", m.optLong("file_size"))
                .put("duration", m.optInt("duration"))
                .put("view_count", m.optInt("views"))
                .put("favorites_count", m.getJSONArray("favorites").length())
                .put("has_been_shared", m.optBoolean("has_been_shared"))
                .put("sent_to_facebook", m.optBoolean("sent_to_facebook"))
                .put("sent_to_youtube", m.optBoolean("sent_to_youtube"))
                .put("description", m.optString("description"));
        if (m.has("shared")) j.put("shared_epoch", m.getLong("shared"));
        if (owner != null) {
            String fid = owner == viewer ? publicId(owner) : friendId(viewer, owner);
            j.put("owner_facebook_id", fid != null ? fid : publicId(owner)).put("owner_facebook_name", publicName(owner));
        }
        if (m.optInt("width") > 0) j.put("resolution", m.getInt("width") + "x" + m.getInt("height"));
        if (m.getInt("status") == 0 && m.has("key")) {
            j.put("source_url", sourceUrl(m));
            j.put("thumbnail_url", "http://" + MEDIA_HOST + "/thumbnails/" + uuid + ".jpg");
        }
        return j;
    }

    private static String sourceUrl(JSONObject m) throws JSONException {
        String uuid = m.getString("uuid");
        return m.getString("kind").equals("image")
                ? "http://" + MEDIA_HOST + "/images/image_" + uuid + "." + m.getString("ext")
                : "http://" + MEDIA_HOST + "/videos/video_" + uuid + ".mp4";
    }

    // ------------------------------------------------------------------------------------------
    // Media storage: files of ready movies and clips, thumbnails, theme examples

    private void handleMedia(Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length != 3) {
            r.text(404, "not found");
            return;
        }
        String dir = parts[1];
        String name = parts[2];
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        if (dir.equals("themes")) {
            themeFile(r, base, name.substring(dot + 1));
            return;
        }
        JSONObject m;
        synchronized (this) {
            settleRenders();
            String uuid = base.replaceFirst("^(video|image)_", "");
            JSONObject found = media().optJSONObject(uuid);
            m = found == null ? null : new JSONObject(found.toString());
        }
        if (m == null || m.getInt("status") != 0 || !m.has("key")) {
            r.text(404, "not found");
            return;
        }
        if (dir.equals("thumbnails")) {
            if (m.has("thumb_key") || m.getString("kind").equals("image")) {
                sendBlob(r, m.optString("thumb_key", m.getString("key")), "image/jpeg");
            } else {
                r.send(200, "image/jpeg", placeholder(m.getString("uuid"), "jpg"));
            }
        } else if ((dir.equals("videos") || dir.equals("images")) && r.path.endsWith(sourceUrl(m).substring(("http://" + MEDIA_HOST).length()))) {
            sendBlob(r, m.getString("key"), dir.equals("videos") ? "video/mp4" : "image/" + m.getString("ext").replace("jpg", "jpeg"));
        } else {
            r.text(404, "not found");
        }
    }

    private void sendBlob(Req r, String key, String type) throws IOException {
        Blob blob = env.blobs.getBlob(StandIns.BUCKET, key);
        if (blob == null) {
            r.text(404, "not found");
            return;
        }
        r.send(200, type, blob.getPayload().openStream(), blob.getMetadata().getContentMetadata().getContentLength());
    }

    private void themeFile(Req r, String call, String ext) throws Exception {
        JSONArray themes = config.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++) {
            JSONObject t = themes.getJSONObject(i);
            if (!t.getString("call_name").equals(call)) continue;
            if (ext.equals("mp4")) {
                Path file = env.home.resolve("data/themes/" + call + ".mp4");
                r.send(200, "video/mp4", Files.newInputStream(file), Files.size(file));
            } else if (ext.equals("png")) {
                r.send(200, "image/png", placeholder(t.getString("color"), "png"));
            } else {
                break;
            }
            return;
        }
        r.text(404, "not found");
    }

    /** A small picture in one solid colour taken from the seed. */
    private static byte[] placeholder(String seed, String format) throws IOException {
        int hash = seed.startsWith("#") ? Integer.parseInt(seed.substring(1), 16) : seed.hashCode();
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(hash & 0xffffff));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Seconds from the MP4 movie header (moov/mvhd) of an uploaded file, 0 if there is none. */
    private int mp4Duration(String key) {
        Blob blob = env.blobs.getBlob(StandIns.BUCKET, key);
        if (blob == null) return 0;
        try (DataInputStream in = new DataInputStream(blob.getPayload().openStream())) {
            long remaining = Long.MAX_VALUE;
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                String type = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type.equals("moov")) {
                    remaining = size - header;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipNBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale > 0 ? (int) Math.round((double) duration / timescale) : 0;
                }
                if (size < header || size - header > remaining) return 0;
                in.skipNBytes(size - header);
            }
        } catch (EOFException e) {
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Plain pages

    private void helpPage(Req r, String action) throws Exception {
        JSONObject help = config.getJSONObject("help");
        if (!help.has(action)) {
            r.html(404, "Help", "<p>No help page for this screen.</p>");
            return;
        }
        JSONObject page = help.getJSONObject(action);
        r.html(200, page.getString("title"), "<h1>" + Req.esc(page.getString("title")) + "</h1>\n<p>" + Req.esc(page.getString("text")) + "</p>");
    }

    private synchronized void watchPage(Req r, String uuid) throws Exception {
        settleRenders();
        JSONObject m = media().optJSONObject(uuid);
        if (m == null || m.getInt("status") != 0 || !m.has("key")) {
            r.html(404, "Not found", "<p>This movie is not available.</p>");
            return;
        }
        String title = m.optString("title");
        r.html(200, title, "<h1>" + Req.esc(title) + "</h1>\n<video controls src=\"" + Req.esc(sourceUrl(m)) + "\"></video>\n<p>"
                + Req.esc(m.optString("description")) + "</p>");
    }

    static List<JSONObject> values(JSONObject map) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray names = map.names();
        for (int i = 0; names != null && i < names.length(); i++) list.add(map.getJSONObject(names.getString(i)));
        return list;
    }
}
