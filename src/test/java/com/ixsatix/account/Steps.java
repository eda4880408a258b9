package com.ixsatix.account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.host.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.fakes.RoboMenu;

/** What a user does with the app in the account and settings tests: waits, menu key, touches. */
final class Steps {

    private Steps() {
    }

    /** The innermost screen of the given kind (the screen itself or one shown inside a group). */
    static <T extends Activity> T shown(Phone phone, Class<T> screen) {
        List<Activity> screens = screens(phone);
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screen.isInstance(screens.get(i))) {
                return screen.cast(screens.get(i));
            }
        }
        return null;
    }

    /** The screen on top and, inside each group, the screen on top of the group's history. */
    static List<Activity> screens(Phone phone) {
        List<Activity> screens = new ArrayList<>();
        Activity activity = phone.top();
        while (activity != null) {
            screens.add(activity);
            if (activity instanceof HCActivityGroupTemplate) {
                HCActivityGroupTemplate group = (HCActivityGroupTemplate) activity;
                activity = group.history.isEmpty() ? null : shownIn(group);
            } else {
                activity = activity instanceof ActivityGroup
                        ? ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity() : null;
            }
        }
        return screens;
    }

    /** Lets the app run, its server calls included, until the given screen is shown. */
    static <T extends Activity> T waitFor(Phone phone, Class<T> screen) throws InterruptedException {
        until(phone, () -> shown(phone, screen) != null);
        T found = shown(phone, screen);
        if (found == null) {
            throw new AssertionError(screen.getSimpleName() + " not shown; screens: " + screens(phone)
                    + ", texts: " + phone.texts());
        }
        return found;
    }

    /** Lets the app run until the condition holds (at most 20 s). */
    static void until(Phone phone, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            phone.settle();
            Thread.sleep(20);
        }
        phone.settle();
    }

    /** The activity whose view is on top of a group's history. */
    static Activity shownIn(HCActivityGroupTemplate group) {
        View top = group.history.get(group.history.size() - 1);
        return group.getLocalActivityManager().getActivity((String) top.getTag());
    }

    /**
     * The MENU key, then a tap on an item: the key goes to the innermost screen, which builds
     * the menu; returns false when it shows none or lacks the item.
     */
    static boolean menu(Phone phone, int itemId) {
        List<Activity> screens = screens(phone);
        Activity screen = screens.get(screens.size() - 1);
        Menu menu = new RoboMenu(screen);
        if (!screen.onCreateOptionsMenu(menu) || menu.findItem(itemId) == null) {
            return false;
        }
        screen.onOptionsItemSelected(menu.findItem(itemId));
        phone.settle();
        return true;
    }

    /** A finger down and up on a row that reacts to touches. */
    static void touch(Phone phone, View row) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        row.dispatchTouchEvent(down);
        row.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        phone.settle();
    }

    /** One server answer; the API posts it to the main looper. */
    static final class Answer extends HCServerApi.Listener {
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

        JSONObject await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (json == null && !failed && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no answer from the server", json);
            return json;
        }
    }
}
