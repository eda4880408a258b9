package com.ixsatix.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsatix.api.HCServerApi;

import org.json.JSONObject;

/** One server answer; the API posts it to the main looper. */
public final class Answer extends HCServerApi.Listener {
    private JSONObject json;
    private boolean failed;

    @Override
    public void requestDidFinish(JSONObject json) {
        this.json = json;
    }

    @Override
    public void requestDidFail(Exception error) {
        failed = true;
    }

    /** Runs the main looper until the answer is in (at most 20 s); fails without one. */
    public JSONObject await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (json == null && !failed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer from the server", json);
        return json;
    }
}
