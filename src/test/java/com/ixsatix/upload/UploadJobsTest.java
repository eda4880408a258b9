package com.ixsatix.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixsatix.host.Phone.shownIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatix.AppTestRunner;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCStartUpActivity;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hccreate.HCCreateMenuActivity;
import com.ixsatix.loginactivities.HCChooseLoginTypeActivity;
import com.ixsatix.loginactivities.HCCreateAccountActivty;
import com.ixsatix.loginactivities.HCLoginActivity;
import com.ixsatix.hcshare.HCShareActivity;
import com.ixsatix.hcshare.HCShareToServicesActivity;
import com.ixsatix.host.Answer;
import com.ixsatix.host.Phone;
import com.ixsatix.host.PhoneMediaScanner;
import com.ixsatix.host.PhoneMediaStore;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.purchase.HCPurchaseActivity;
import com.ixsatix.purchase.HCSubscriptionsActivity;
import com.ixsatix.service.UploadManager;
import com.ixsatix.service.UploadService;
import com.ixsatix.service.UploadState;
import com.ixsatix.service.UploadTask;
import com.ixsatix.utilities.HCFilterCloudType;
import com.ixsatix.utilities.HCFilterSortType;
import com.ixsatix.utilities.HCMediaFilterOrder;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCSubscriptionLevel;
import com.ixsatix.utilities.HCUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Making the movie and uploading clips: the create menu's make button, the upload service and
 * task (FFmpeg through the native library's stand-in, S3 multipart, upload_success, render), the
 * share tab showing the movie; resuming, buying credits and subscriptions.
 */
@RunWith(AppTestRunner.class)
public class UploadJobsTest {

    private Phone phone;
    private final String password = "pw-" + UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws Exception {
        Phone.freshProcess();
        phone = new Phone();
        onNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void makeTheMovieUploadsTheClipsAndShareShowsItNotReadyThenReady() throws Exception {
        HCTabActivity tabs = loggedInTabs();
        // The user has had a look at the share tab (no movies yet) and is back on the create tab.
        selectTab(tabs, 1);
        HCShareActivity share = (HCShareActivity) shownIn((HCActivityGroupTemplate) tabs.getCurrentActivity());
        ListView list = (ListView) share.findViewById(R.id.list_share_movies);
        selectTab(tabs, 0);
        // One clip as it is, one cut to its seconds 1-3: FFmpeg cuts it before the upload.
        select(clip("whole.mp4", 4), 0, 0);
        select(clip("cut.mp4", 6), 1000, 3000);
        HCActivityGroupTemplate create = (HCActivityGroupTemplate) tabs.getCurrentActivity();

        phone.click(shownIn(create), R.id.btn_create_menu_make);
        assertTrue(shownIn(create) instanceof HCUploadActivity);
        ok(waitForDialog(R.string.your_video_is_in_process_you_may_use_other_features_of_hc));
        AlertDialog done = waitForDialog(R.string.server_is_processing_we_will_let_you_know);

        // The share tab now lists the movie as being made; OK goes there.
        assertEquals(2, movieRow(list).getStatus());
        ok(done);
        assertEquals(1, tabs.getCurrentTab());

        // The server has both clips, the cut one two seconds long.
        JSONArray clips = myClips();
        assertEquals(2, clips.length());
        List<String> durations = new ArrayList<>();
        for (int i = 0; i < clips.length(); i++) durations.add(clips.getJSONObject(i).getInt("duration") + "s");
        assertTrue(durations.toString(), durations.contains("4s") && durations.contains("2s"));

        // Once rendered, a pull on the list shows it ready, with the picture size the native
        // library read from the clip.
        phone.until(() -> { pull(share); return movieRow(list) != null && movieRow(list).getStatus() == 0; }, 30000);
        HCServerMediaFile movie = movieRow(list);
        assertEquals(176, movie.getVideoWidth());
        assertEquals(144, movie.getVideoHeight());
    }

    @Test
    public void anUploadCutOffGoesOnAfterTheProcessEndsForANewAccount() throws Exception {
        uploadCutOffGoesOnAfterTheProcessEnds(Login.CREATE_ACCOUNT, true);
    }

    @Test
    public void anUploadCutOffGoesOnAfterTheProcessEndsForAGuest() throws Exception {
        uploadCutOffGoesOnAfterTheProcessEnds(Login.GUEST, false);
    }

    @Test
    public void anUploadCutOffGoesOnAfterTheProcessEndsForAnEmailLogin() throws Exception {
        uploadCutOffGoesOnAfterTheProcessEnds(Login.EMAIL, true);
    }

    /**
     * The process ends while the upload waits for Wi-Fi; the system may restart the sticky
     * service (else the app's start takes the saved task up); then the user starts the app.
     */
    private void uploadCutOffGoesOnAfterTheProcessEnds(Login login, boolean serviceRestarted) throws Exception {
        // Wi-Fi only (the default setting) and the phone on cellular: the upload waits.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        HCTabActivity tabs = loggedInTabs(login);
        select(clip("whole.mp4", 3), 0, 0);
        // FFmpeg cuts the second clip while the first one's upload waits; the task then saves
        // its state with that file mid-upload.
        select(clip("cut.mp4", 6), 1000, 3000);
        phone.click(shownIn((HCActivityGroupTemplate) tabs.getCurrentActivity()), R.id.btn_create_menu_make);
        ok(waitForDialog(R.string.wifi_connection_has_been_lost_uploading_is_paused));
        waitForTheS3Upload();
        phone.until(() -> {
            UploadState saved = (UploadState) HCUtils.loadObject("UploadTask_mTaskState");
            return saved != null && saved.mUploadingInProgress;
        }, 60000);

        phone.processEnds();
        if (serviceRestarted) {
            phone.restartSticky(UploadService.class);
        }

        // The user starts the app again: it goes straight to the upload, which goes on once the
        // phone is back on Wi-Fi.
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));
        phone.until(() -> phone.top() instanceof HCTabActivity);
        tabs = (HCTabActivity) phone.top();
        assertTrue(shownIn((HCActivityGroupTemplate) tabs.getCurrentActivity()) instanceof HCUploadActivity);
        onNetwork(ConnectivityManager.TYPE_WIFI);
        phone.advance(Duration.ofSeconds(1));
        ok(waitForDialog(R.string.server_is_processing_we_will_let_you_know));
        assertEquals(2, myClips().length());
        assertNotNull(waitForMovie((HCShareActivity) shownIn((HCActivityGroupTemplate) tabs.getCurrentActivity())));
    }

    @Test
    public void theServiceWaitsForWifiStopsForTheCardNotifiesAndTellsTheApp() throws Exception {
        // Wi-Fi only (the default setting) and the phone on cellular: the upload waits.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        HCTabActivity tabs = loggedInTabs();
        select(clip("whole.mp4", 3), 0, 0);
        phone.click(shownIn((HCActivityGroupTemplate) tabs.getCurrentActivity()), R.id.btn_create_menu_make);
        ok(waitForDialog(R.string.wifi_connection_has_been_lost_uploading_is_paused));

        // Its notification leads back to the upload.
        phone.advance(Duration.ofSeconds(1));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(77687);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HCTabActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("com.ixsatix.should_run_upload_on_create", false));

        // The memory card goes away and comes back: the upload stops meanwhile.
        Uri card = Uri.parse(HCUtils.getExternalStoragePath());
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
        assertTrue(UploadManager.isPaused("upload"));
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        assertTrue(!UploadManager.isPaused("upload"));
        assertEquals(0, myClips().length());

        // On Wi-Fi it goes on; the app hears of the start and the end; the notification goes.
        onNetwork(ConnectivityManager.TYPE_WIFI);
        broadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        phone.advance(Duration.ofSeconds(1));
        ok(waitForDialog(R.string.server_is_processing_we_will_let_you_know));
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent.add(intent.getAction());
        assertTrue(sent.toString(), sent.contains(UploadService.DID_START_MOVIE_UPLOAD) && sent.contains(UploadService.DID_UPLOAD_MOVIE));
        assertNull(shadowOf(notifications).getNotification(77687));
        assertEquals(1, myClips().length());
    }

    @Test
    public void pauseContinueAndStopTheUpload() throws Exception {
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        HCTabActivity tabs = loggedInTabs();
        select(clip("whole.mp4", 3), 0, 0);
        HCActivityGroupTemplate create = (HCActivityGroupTemplate) tabs.getCurrentActivity();
        phone.click(shownIn(create), R.id.btn_create_menu_make);
        ok(waitForDialog(R.string.wifi_connection_has_been_lost_uploading_is_paused));
        Activity upload = shownIn(create);
        waitForTheS3Upload();

        phone.click(upload, R.id.hc_upload_pause_button);
        assertTrue(UploadManager.isPaused("upload"));
        phone.click(upload, R.id.hc_upload_continue_button);
        assertTrue(!UploadManager.isPaused("upload"));

        // Stop, and yes: the upload ends and is not taken up again at the next start.
        phone.click(upload, R.id.hc_upload_stop_button);
        ok(waitForDialog(R.string.do_you_really_want_to_cancel_your_movie_upload));
        assertTrue(shownIn(create) instanceof HCCreateMenuActivity);
        assertTrue(!UploadManager.isTaskActive("upload"));
        assertNull(HCUtils.loadObject("UploadTask_mSettings"));
    }

    @Test
    public void aClipGoneBeforeTheUploadEndsItWithAnError() throws Exception {
        HCTabActivity tabs = loggedInTabs();
        File gone = clip("whole.mp4", 3);
        select(gone, 0, 0);
        assertTrue(gone.delete());
        HCActivityGroupTemplate create = (HCActivityGroupTemplate) tabs.getCurrentActivity();
        phone.click(shownIn(create), R.id.btn_create_menu_make);

        ok(waitForDialog(String.format(text(R.string.errror_while_uploading_files),
                "Source file: " + gone.getPath() + " is missing.")));
        assertEquals(0, tabs.getCurrentTab());
        assertTrue(shownIn(create) instanceof HCCreateMenuActivity);
        boolean failed = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            failed |= UploadService.DID_FAIL_TO_UPLOAD_MOVIE.equals(intent.getAction());
        }
        assertTrue(failed);
    }

    @Test
    @Config(shadows = PhoneMediaScanner.class)
    public void aClipIsUploadedFirstThenSharedByMail() throws Exception {
        PhoneMediaStore.install();
        File recorded = clip("Camera/VID_1.mp4", 3);
        PhoneMediaStore.scan(recorded);
        HCTabActivity tabs = loggedInTabs();
        selectTab(tabs, 1);
        HCActivityGroupTemplate shareGroup = (HCActivityGroupTemplate) tabs.getCurrentActivity();
        HCShareActivity share = (HCShareActivity) shownIn(shareGroup);
        phone.click(share, R.id.radio_share_clips);
        ListView clips = (ListView) share.findViewById(R.id.list_share_clips);
        phone.until(() -> clips.getChildCount() > 0);
        tapRow(clips, 0);
        assertTrue(shownIn(shareGroup) instanceof HCShareToServicesActivity);
        // MediaStore keeps the date added in seconds; the screen shows the day the clip was made.
        assertEquals(new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date(recorded.lastModified())),
                ((TextView) shownIn(shareGroup).findViewById(R.id.txt_share_services_date)).getText().toString());

        // Mail needs the clip's address: it is not on the server, so the app offers the upload.
        phone.click(shownIn(shareGroup), R.id.btn_share_services_mail);
        ok(waitForDialog(R.string.first_you_need_to_upload));
        assertTrue(shownIn(shareGroup) instanceof HCUploadActivity);

        // Uploaded, the app goes back and hands the mail with the clip's address to the mail app.
        HCLocalMediaFile clip = (HCLocalMediaFile) clips.getItemAtPosition(0);
        phone.until(() -> shownIn(shareGroup) instanceof HCShareToServicesActivity && HCDataBase.getInstance()
                .getSharedDataForLocalFileWithTranscoding(clip, HCMovieTranscodingType.High).isSharedOnEmail(), 60000);
        assertEquals("176x144", myClips().getJSONObject(0).getString("resolution"));
        assertEquals(1, myClips().length());
    }

    @Test
    public void buyingCreditsAddsNoneUnlessPaidAndTheServerConfirms() throws Exception {
        HCTabActivity tabs = loggedInTabs();
        phone.click(shownIn((HCActivityGroupTemplate) tabs.getCurrentActivity()), R.id.btn_create_menu_buy);
        HCPurchaseActivity purchase = (HCPurchaseActivity) phone.top();

        // The billing service answers unpaid: no purchase is registered, the screen stays.
        phone.click(purchase, R.id.btn_settings_purchase_bronze);
        assertTrue(phone.top() == purchase && !purchase.isFinishing());
        assertNull(phone.dialog());
        assertTrue(transactions().isEmpty());

        // Reported paid, the purchase goes to the app's server, which has no confirmed purchase
        // and adds no credit: the app says so and keeps the transaction open.
        billingReportsPaid("moviecredits10v1", "order-" + password);
        waitForDialog(R.string.credits_purchasing_error);
        assertTrue(transactions().isEmpty());
    }

    @Test
    public void aSubscriptionChangesOnlyWhenPaid() throws Exception {
        HCTabActivity tabs = loggedInTabs();
        HCActivityGroupTemplate create = (HCActivityGroupTemplate) tabs.getCurrentActivity();
        phone.click(shownIn(create), R.id.btn_create_menu_buy_subscription);
        HCSubscriptionsActivity subscriptions = (HCSubscriptionsActivity) shownIn(create);
        HCSettings settings = HCSettings.getInstance(null);

        // The server confirms the change; the billing service answers unpaid: nothing changes.
        phone.touch(subscriptions.findViewById(R.id.lt_subscriptions_gold));
        ok(waitForDialog("Subscribe to Gold (25 GB of storage)?"));
        assertEquals(HCSubscriptionLevel.Bronze, settings.getSubscriptionLevel());
        assertTrue(transactions().isEmpty());

        // Reported paid, it is registered with the server and the new level is kept.
        billingReportsPaid("android.test.purchased", "order-" + password);
        waitForDialog(R.string.credits_successfully_purchased);
        assertEquals(HCSubscriptionLevel.Gold, settings.getSubscriptionLevel());
        assertEquals(Boolean.TRUE, transactions().get("order-" + password));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The billing service (Android Market) reports an item paid: what the stand-in never does,
     * set here by the test alone.
     */
    @SuppressWarnings("unchecked")
    private void billingReportsPaid(String itemId, String orderId) throws Exception {
        List<AbstractBillingObserver> observers = new ArrayList<>(
                (List<AbstractBillingObserver>) getStatic(BillingController.class, "observers"));
        for (AbstractBillingObserver observer : observers) {
            observer.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED, orderId, System.currentTimeMillis());
        }
        phone.settle();
    }

    /** The purchases the app has marked registered with its server (BillingController). */
    private static java.util.Map<String, ?> transactions() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("billing_transactions", Context.MODE_PRIVATE).getAll();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        phone.settle();
    }

    /** A finger's tap on a row of a list that recognises taps itself. */
    private void tapRow(ListView list, int index) {
        View row = list.getChildAt(index);
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        phone.advance(Duration.ofSeconds(1));
    }


    /**
     * Until the task has opened its upload on S3 and waits to send. Stopping it sooner would cut
     * off a host name lookup, which this JVM (not a phone) then remembers as failed for 10 s.
     */
    private void waitForTheS3Upload() throws Exception {
        Field state = UploadTask.class.getDeclaredField("mTaskState");
        state.setAccessible(true);
        phone.until(() -> {
            try {
                return ((UploadState) state.get(UploadManager.getTask("upload"))).mUploadId.length() > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private enum Login { CREATE_ACCOUNT, GUEST, EMAIL }

    private HCTabActivity loggedInTabs() throws Exception {
        return loggedInTabs(Login.CREATE_ACCOUNT);
    }

    /** From the launcher, the user makes an account, starts as a guest or logs in; then the tabs. */
    private HCTabActivity loggedInTabs(Login login) throws Exception {
        String email = "up-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        if (login == Login.EMAIL) {
            HCSettings.getInstance(RuntimeEnvironment.getApplication());
            Answer registered = new Answer();
            HCServerApi.getInstance().registerNewUser(email, email, password, password, registered);
            assertEquals("true", registered.await().getString("registered"));
        }
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));
        Activity chooser = phone.waitFor(HCChooseLoginTypeActivity.class);
        if (login == Login.GUEST) {
            phone.click(chooser, R.id.btn_guest_login);
        } else {
            phone.click(chooser, login == Login.EMAIL ? R.id.btn_account_login : R.id.btn_create_account);
            Activity form = login == Login.EMAIL ? phone.waitFor(HCLoginActivity.class) : phone.waitFor(HCCreateAccountActivty.class);
            ((EditText) form.findViewById(R.id.email)).setText(email);
            ((EditText) form.findViewById(R.id.password)).setText(password);
            if (login == Login.CREATE_ACCOUNT) {
                ((EditText) form.findViewById(R.id.confirm_password)).setText(password);
            }
            phone.click(form, login == Login.EMAIL ? R.id.btn_login : R.id.btn_create_account);
        }
        return phone.waitFor(HCTabActivity.class);
    }

    /** The phone's connection: Wi-Fi or cellular. */
    private static void onNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A small camera clip on the phone, made by FFmpeg: a test picture and a tone. */
    private static File clip(String name, int seconds) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=176x144:rate=10",
                "-f", "lavfi", "-i", "sine=sample_rate=22050", "-t", String.valueOf(seconds),
                "-c:v", "mpeg4", "-g", "1", "-c:a", "aac", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** What the clip list does when the user ticks a clip (and, for a cut, the cut screen). */
    private static HCLocalMediaFile select(File file, long cutStart, long cutEnd) {
        HCLocalMediaFile clip = new HCLocalMediaFile();
        clip.setFilePath(file.getPath());
        clip.setDisplayName(file.getName());
        clip.setTitle(file.getName());
        clip.setMediaType(MediaType.Video);
        clip.setSize(file.length());
        clip.setDuration(cutEnd > 0 ? cutEnd - cutStart : 0);
        clip.setVideoCutStart(cutStart);
        clip.setVideoCutEnd(cutEnd);
        ArrayList<com.ixsatix.model.MediaFile> selected = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles();
        clip.setOrderNumber(selected.size() + 1);
        selected.add(clip);
        return clip;
    }

    /** The user's clips on the server, as the file manager lists them. */
    private JSONArray myClips() throws Exception {
        Answer files = new Answer();
        HCServerApi.getInstance().getListOfMyFilesToManage(0, 20, HCFilterSortType.DATE, HCMediaFilterOrder.Forward, HCFilterCloudType.CLIPS, files);
        return files.await().getJSONArray("videos");
    }

    /** The first movie row of the share list, once there is one. */
    private HCServerMediaFile waitForMovie(HCShareActivity share) throws InterruptedException {
        ListView list = (ListView) share.findViewById(R.id.list_share_movies);
        phone.until(() -> movieRow(list) != null);
        return movieRow(list);
    }

    private static HCServerMediaFile movieRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof HCServerMediaFile && ((HCServerMediaFile) item).getStatus() != -1010) {
                return (HCServerMediaFile) item;
            }
        }
        return null;
    }

    private void selectTab(HCTabActivity tabs, int index) {
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        phone.settle();
    }

    /** The user pulls the list down and lets go. */
    private void pull(HCShareActivity share) {
        ListView list = (ListView) share.findViewById(R.id.list_share_movies);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 800, 0));
        phone.settle();
    }

    /** The alert with this message, once the app shows it. */
    private AlertDialog waitForDialog(int message) throws InterruptedException {
        return waitForDialog(text(message));
    }

    private AlertDialog waitForDialog(String message) throws InterruptedException {
        phone.until(() -> phone.dialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) phone.dialog()).getMessage())), 60000);
        return (AlertDialog) phone.dialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
    }



    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }


    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
