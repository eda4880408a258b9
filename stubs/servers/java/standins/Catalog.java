// Stand-in for the music catalog search API (http://search.rumblefish.com/v1/) that HCRumblefishApi
// calls: genre list, artists of a genre, songs of a genre and artist, and song sample downloads.
// The catalog is the data file stubs/servers/data/catalog.json; samples are MP3 files beside it.
package standins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalog {
    static final String HOST = "search.rumblefish.com";

    private final Path dir;
    private final List<JSONObject> songs = new ArrayList<>();

    Catalog(StandIns env) throws IOException, JSONException {
        dir = env.home.resolve("data/catalog");
        JSONArray all = new JSONObject(Files.readString(dir.resolve("catalog.json"))).getJSONArray("songs");
        for (int i = 0; i < all.length(); i++) songs.add(all.getJSONObject(i));
    }

    void register(Map<String, StandIns.Service> services) {
        services.put(HOST, this::handle);
    }

    private void handle(Req r) throws Exception {
        String[] parts = r.path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length == 2 && parts[0].equals("samples")) {
            // HttpURLConnection with doOutput turns the app's GET into a POST: serve both.
            Path file = sample(parts[1]);
            if (file == null) r.text(404, "no such sample");
            else r.send(200, "audio/mpeg", Files.newInputStream(file), Files.size(file));
            return;
        }
        if (parts.length < 2 || !parts[0].equals("v1") || parts.length % 2 != 0) {
            r.text(404, "not found");
            return;
        }
        String type = parts[1];
        // /v1/<type>/<key>/<value>/... in any order of the pairs
        Map<String, String> filters = new LinkedHashMap<>();
        for (int i = 2; i + 1 < parts.length; i += 2) filters.put(parts[i], parts[i + 1]);
        boolean inexact = "inexact".equals(r.param("mode"));
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject song : songs) {
            boolean ok = true;
            for (Map.Entry<String, String> f : filters.entrySet()) {
                String value = song.optString(f.getKey(), null);
                if (value == null) {
                    ok = false;
                    break;
                }
                String a = value.toLowerCase(Locale.ROOT);
                String b = f.getValue().toLowerCase(Locale.ROOT);
                ok &= inexact ? a.contains(b) : a.equals(b);
            }
            if (ok) matching.add(song);
        }
        JSONArray answer = new JSONArray();
        switch (type) {
            case "genre":
            case "artist": {
                Set<String> names = new LinkedHashSet<>();
                for (JSONObject song : type.equals("genre") ? songs : matching) names.add(song.getString(type));
                for (String name : window(new ArrayList<>(names), r)) answer.put(name);
                break;
            }
            case "song":
                for (JSONObject song : window(matching, r)) answer.put(songJson(song));
                break;
            default:
                r.text(404, "unknown search type " + type);
                return;
        }
        r.json(answer);
    }

    private static <T> List<T> window(List<T> list, Req r) {
        int offset = Math.min(list.size(), Math.max(0, r.intParam("offset", 0)));
        int limit = Math.max(0, r.intParam("limit", list.size()));
        return list.subList(offset, Math.min(list.size(), offset + limit));
    }

    private Path sample(String name) {
        if (!name.matches("[0-9]+\\.mp3")) return null;
        Path file = dir.resolve("samples").resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    private JSONObject songJson(JSONObject song) throws JSONException, IOException {
        String id = song.getString("media_id");
        JSONObject j = new JSONObject();
        for (String key : new String[] {"title", "artist", "artist_id", "album", "genre", "year", "duration"}) {
            if (song.has(key)) j.put(key, song.get(key));
        }
        j.put("media_id", id);
        Path file = sample(id + ".mp3");
        if (file != null) {
            j.put("sample_url", "http://" + HOST + "/samples/" + id + ".mp3");
            j.put("sample_duration", song.getInt("sample_duration"));
        }
        return j;
    }
}
