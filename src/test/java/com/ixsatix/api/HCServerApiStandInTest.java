package com.ixsatix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsatix.AppTestRunner;
import com.ixsatix.host.Phone;
import com.ixsatix.utilities.HCSettings;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * HCServerApi against the stand-in app server (stubs/servers), which the test run starts: accounts
 * with session cookies, start-up values, the movie list and a friends sync.
 */
@RunWith(AppTestRunner.class)
public class HCServerApiStandInTest {

    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private HCServerApi api;

    @Before
    public void setUp() throws Exception {
        Phone.freshProcess();
        // HCServerApi reads its settings through HCSettings.getInstance(null).
        HCSettings.getInstance(RuntimeEnvironment.getApplication());
        api = HCServerApi.getInstance();
    }

    /** Collects one answer, letting the main looper run the callback that HCServerApi posts. */
    private static final class Answer extends HCServerApi.Listener {
        Object value;

        @Override
        public void requestDidFinish(JSONObject json) {
            value = json;
        }

        @Override
        public void requestDidFinish(JSONArray json) {
            value = json;
        }

        @Override
        public void requestDidFail(Exception error) {
            value = error != null ? error : new Exception("request failed");
        }

        JSONObject object() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (value == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            if (!(value instanceof JSONObject)) fail("expected a JSON object, got " + value);
            return (JSONObject) value;
        }
    }

    private JSONObject register(String email) throws InterruptedException {
        Answer a = new Answer();
        api.registerNewUser(email, email, "pw-" + run, "pw-" + run, a);
        return a.object();
    }

    private JSONObject sync(String facebookId, String name) throws InterruptedException {
        Answer a = new Answer();
        api.syncFacebookFriends(facebookId, name, "token-" + facebookId, null, null, a);
        return a.object();
    }

    @Test
    public void twoUsersLoginStartUpMoviesAndFriends() throws Exception {
        String ann = "ann-" + run + "@mail.example";
        String bea = "bea-" + run + "@mail.example";
        String annFacebook = "7" + Math.abs(run.hashCode());
        String beaFacebook = "8" + Math.abs(run.hashCode());

        assertEquals("true", register(ann).getString("registered"));
        String annRegisterCookie = api.getSessionCookie();
        assertTrue(annRegisterCookie, annRegisterCookie.startsWith("sessionid="));

        // Bea registers (her session is now the current one) and links her Facebook id.
        assertEquals("true", register(bea).getString("registered"));
        assertNotEquals(annRegisterCookie, api.getSessionCookie());
        sync(beaFacebook, "Bea");

        Answer login = new Answer();
        api.loginToHighlightCam(ann, "pw-" + run, login);
        assertEquals("true", login.object().getString("logged-in"));
        String annCookie = api.getSessionCookie();
        assertTrue(annCookie.startsWith("sessionid="));
        assertNotEquals(annRegisterCookie, annCookie);

        Answer startUp = new Answer();
        api.appStartUp(startUp);
        JSONObject values = startUp.object();
        assertTrue(values.getInt("max_videos") > 0);
        assertTrue(values.getJSONArray("filters").length() > 0);
        assertNotNull(values.getJSONArray("filters").getJSONObject(0).getString("call_name"));

        Answer movies = new Answer();
        api.listOfFinalizedMovies(0, 20, movies);
        JSONObject list = movies.object();
        assertEquals(0, list.getInt("total_count"));
        assertEquals(0, list.getJSONArray("videos").length());

        JSONObject friends = sync(annFacebook, "Ann");
        assertTrue(friends.toString(), containsFriend(friends.getJSONArray("all_friend_list"), beaFacebook, "Bea"));
        assertTrue(contains(friends.getJSONArray("hc_friend_ids"), beaFacebook));
        assertTrue(!containsFriend(friends.getJSONArray("all_friend_list"), annFacebook, "Ann"));
    }

    @Test
    public void takenNameAndWrongPasswordAreRefused() throws Exception {
        // The guest login relies on this: registering an existing name answers "false", then it logs in.
        String cid = "cid-" + run + "@mail.example";
        assertEquals("true", register(cid).getString("registered"));
        JSONObject again = register(cid);
        assertEquals("false", again.getString("registered"));
        assertTrue(again.getJSONObject("errors").getJSONArray("username").length() > 0);

        Answer login = new Answer();
        api.loginToHighlightCam(cid, "wrong", login);
        JSONObject refused = login.object();
        assertEquals("false", refused.getString("logged-in"));
        assertTrue(refused.getJSONObject("errors").getJSONArray("__all__").length() > 0);
    }

    private static boolean containsFriend(JSONArray list, String id, String name) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            if (f.getString("id").equals(id) && f.getString("name").equals(name)) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) return true;
        }
        return false;
    }
}
