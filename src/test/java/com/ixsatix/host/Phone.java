package com.ixsatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.FeedbackActivity;
import com.facebook.android.Util;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCTabActivity;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.hcsettings.HCSettingsGroupActivity;
import com.ixsatix.preview.HCImagePreviewActivity;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.rumblefish.HCRumblefishApi;
import com.ixsatix.s3.SigningManager;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.service.UploadManager;
import com.ixsatix.service.UploadService;
import com.ixsatix.utilities.HCSettings;
import com.sylelix.ffmpeg.EncoderFFMPEG;

import net.robotmedia.billing.BillingController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * The part of Android that Robolectric leaves to its user: the activity stack. Robolectric records
 * the activities that the app starts but does not start them; this class does, as the system would
 * (pause the one on top, create and resume the new one, stop or destroy the old one; destroy a
 * finished activity and resume the one below it). It also advances the main looper's clock, and
 * clears what a new process of the app would not have ({@link #freshProcess}). The rest is what
 * a user does and sees (screens, waits, the MENU key, taps); every screen and every decision is
 * the app's own code.
 */
public final class Phone {

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * What a new process of the app starts from. Robolectric keeps static fields between the tests
     * of one JVM, so a test calls this before its first screen (and where the system kills the
     * app): no open database, settings read afresh, no server or sign-in session, no singletons,
     * no bound services, no screen state of earlier activities.
     */
    public static void freshProcess() throws Exception {
        HCDataBase.getInstance().closeDataBase();
        Object[][] fields = {
                {HCSettings.class, "hsSettings", null},
                {HCServerApi.class, "instance", null},
                {HCRumblefishApi.class, "instance", null},
                {HCTabActivity.class, "instance", null},
                {HCCreateActivityGroup.class, "instance", null},
                {HCMediaFilesWatcher.class, "instance", null},
                {HCActivityGroupTemplate.class, "createStackSize", 0},
                {HCActivityGroupTemplate.class, "shareStackSize", 0},
                {HCActivityGroupTemplate.class, "feedStackSize", 0},
                {HCSettingsGroupActivity.class, "isOnScreen", false},
                {HCSettingsGroupActivity.class, "startedCount", 0},
                {HCImagePreviewActivity.class, "isOnScreen", false},
                {HCVideoPreviewActivity.class, "isOnScreen", false},
                {SigningManager.class, "uploadManager", null},
                {SigningManager.class, "cookieSessionId", null},
                {SigningManager.class, "userName", ""},
                {SigningManager.class, "userPass", ""},
                {DownloadManager.class, "mService", null},
                {DownloadManager.class, "mPendingListeners", null},
                {DownloadManager.class, "mBindCounter", 0},
                {UploadManager.class, "mService", null},
                {UploadManager.class, "mPendingTasks", null},
                {UploadManager.class, "mPendingListeners", null},
                {UploadManager.class, "mBindCounter", 0},
                {UploadService.class, "mNetworkStateVerbose", null},
                {UploadService.class, "mNetworkState", 0},
                {UploadService.class, "mNetworkType", 0},
                {UploadService.class, "mIsNetworkAvailable", false},
                {EncoderFFMPEG.class, "callbacks", null},
                {Util.class, "facebookClient", null},
                {FeedbackActivity.class, "userName", null}};
        for (Object[] field : fields) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        RealStartedServices.started.clear();
        Field observers = BillingController.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).clear();
    }

    /**
     * The system ends the app's process, as a phone does when it needs the memory: the app's
     * threads stop where they are, and nothing is told (no onPause or onDestroy of a screen or a
     * service); its receivers, bound services and queued messages are gone; what it saved stays.
     * Then a new process ({@link #freshProcess}). Call it while the app waits (for the network,
     * a tap), as a phone's process is rarely ended in the middle of a write.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public void processEnds() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && startedByTheApp(thread)) {
                // Not stop(): the app catches Throwable in places and would go on.
                thread.suspend();
            }
        }
        stack.clear();
        shadowOf(application).clearRegisteredReceivers();
        ((Map<?, ?>) field(realBoundServices(), "records")).clear();
        ((Map<?, ?>) field(realBoundServices(), "recordsByConnection")).clear();
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        freshProcess();
    }

    /**
     * The system starts a sticky service again after the app's process ended, with no intent.
     */
    public void restartSticky(Class<? extends Service> service) {
        RealStartedServices.start(new Intent(application, service), null);
        settle();
    }

    static Object realBoundServices() throws Exception {
        return field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
    }

    /** Whether the thread runs the app's code at its base: one the app itself started. */
    private static boolean startedByTheApp(Thread thread) {
        StackTraceElement[] frames = thread.getStackTrace();
        for (int i = frames.length - 1; i >= 0; i--) {
            String name = frames[i].getClassName();
            if (!name.startsWith("java.") && !name.startsWith("jdk.") && !name.startsWith("sun.")) {
                return name.startsWith("com.ixsatix.") || name.startsWith("com.sylelix.");
            }
        }
        return false;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts an activity as the launcher does and lets the app run until it waits. */
    public Activity launch(Intent intent) {
        start(intent);
        settle();
        return top();
    }

    /** Lets time pass on the main thread (e.g. a splash delay), then follows what the app started. */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * Runs what is due on the main thread, then starts the activities the app asked for and
     * removes the ones it finished, until nothing changes.
     */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            ActivityController<? extends Activity> top = topController();
            if (top != null && top.get().isFinishing()) {
                stack.remove(stack.size() - 1);
                top.pause().stop().destroy();
                ActivityController<? extends Activity> below = topController();
                if (below != null) {
                    below.restart().resume().topActivityResumed(true);
                }
                continue;
            }
            // An activity below the top that the app finished (e.g. the tab screen at log-out)
            // is destroyed as well, as the system does.
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                }
            }
            return;
        }
    }

    /** The activity on top of the stack: the screen the user sees (null once the app has left). */
    public Activity top() {
        ActivityController<? extends Activity> top = topController();
        return top == null ? null : top.get();
    }

    /**
     * The screen and, inside each activity group (tabs, group screens), the activity it shows
     * (for the app's groups, the one on top of the group's history), outermost first.
     */
    public List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        Activity activity = top();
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

    /** The activity whose view is on top of a group's history. */
    public static Activity shownIn(HCActivityGroupTemplate group) {
        View top = group.history.get(group.history.size() - 1);
        return group.getLocalActivityManager().getActivity((String) top.getTag());
    }

    /** The innermost screen of the given kind (the screen itself or one shown inside a group), or null. */
    public <T extends Activity> T shown(Class<T> screen) {
        List<Activity> screens = screens();
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screen.isInstance(screens.get(i))) {
                return screen.cast(screens.get(i));
            }
        }
        return null;
    }

    /** Lets the app run, its server calls included, until the given screen is shown. */
    public <T extends Activity> T waitFor(Class<T> screen) throws InterruptedException {
        until(() -> shown(screen) != null);
        return shown(screen);
    }

    /** Lets the app run, its threads and server calls included, until the condition holds (at most 20 s). */
    public void until(BooleanSupplier condition) throws InterruptedException {
        until(condition, 20000);
    }

    public void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        settle();
        boolean held;
        while (!(held = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            settle();
            Thread.sleep(20);
        }
        settle();
        if (!held) {
            throw new AssertionError("timed out; screens: " + screens() + ", texts: " + texts());
        }
    }

    /** The first view of the given kind in a view tree (depth first), or null. */
    public static <T extends View> T find(View view, Class<T> kind) {
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on the screen's view with this id. */
    public void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + screen);
        }
        view.performClick();
        settle();
    }

    /** A finger down and up on a view that follows touches (rows, options). */
    public void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /**
     * The MENU key, then a tap on an item: the key goes to the innermost screen, which builds
     * the menu; returns false when it shows none or lacks the item.
     */
    public boolean menu(int itemId) {
        List<Activity> screens = screens();
        Activity screen = screens.get(screens.size() - 1);
        Menu menu = new RoboMenu(screen);
        if (!screen.onCreateOptionsMenu(menu) || menu.findItem(itemId) == null) {
            return false;
        }
        screen.onOptionsItemSelected(menu.findItem(itemId));
        settle();
        return true;
    }

    /** The dialog shown over the screen, if any. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts on the screen, top to bottom, then those of a dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collectTexts(top.getWindow().getDecorView(), texts);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Draws the screen, and a dialog over it, into a PNG file. */
    public void saveScreen(File file) throws IOException {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                    (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Leaves the app: finishes and destroys every activity, top first, as "back" to home does. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            if (!top.get().isFinishing()) {
                top.get().finish();
            }
            top.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> topController() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(application.getPackageName())) {
            // Another app's screen (browser, mail, camera): not part of this one.
            System.out.println("[phone] left to another app: " + intent);
            return;
        }
        Class<? extends Activity> activityClass = activityClass(intent.getComponent().getClassName());

        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // An instance already in the stack is brought forward: those above it and, in the
            // standard launch mode, the instance itself are finished.
            int found = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == activityClass) {
                    found = i;
                }
            }
            while (found >= 0 && stack.size() > found) {
                ActivityController<? extends Activity> removed = stack.remove(stack.size() - 1);
                removed.get().finish();
                removed.pause().stop().destroy();
            }
        }

        ActivityController<? extends Activity> previous = topController();
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(controller);
        controller.create();
        if (controller.get().isFinishing()) {
            // finish() in onCreate: the system destroys it without showing it.
            stack.remove(controller);
            controller.destroy();
            if (previous != null) {
                if (previous.get().isFinishing()) {
                    stack.remove(previous);
                    previous.stop().destroy();
                    ActivityController<? extends Activity> below = topController();
                    if (below != null) {
                        below.restart().resume().topActivityResumed(true);
                    }
                } else {
                    previous.resume();
                }
            }
            return;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        if (previous != null) {
            if (previous.get().isFinishing()) {
                stack.remove(previous);
                previous.stop().destroy();
            } else {
                previous.stop();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The app started an activity that does not exist: " + name, e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if ((text == null || text.length() == 0) && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
