/*
 * Robolectric tests that drive the Share tab of the app through a Phone, which starts, resumes and
 * destroys activities, and through StandInUser accounts that prepare movies, clips and service
 * logins on the server side. Each test resets static state with Phone.freshProcess, builds a new
 * Phone, and leaves through Phone.close in the @After method. The tests tap views and send
 * synthetic touch gestures. They then poll with phone.until, which settles the main looper for at
 * most 20 s until a condition holds. Server state is checked afterwards through the account's
 * calls. The private helpers find list rows by their txt_item_number view.
 */
package com.ixsatix.hcshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.AppTestRunner;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.host.Phone;
import com.ixsatix.host.PhoneMediaScanner;
import com.ixsatix.host.PhoneMediaStore;
import com.ixsatix.host.StandInUser;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.example.android.oauth.OAuthToken;
import org.example.android.oauth.OAuthTokenStore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The Share tab: my movies and clips, rename, delete and refund, and sharing a movie to the app's
 * friends and to the outside services, against the stand-in servers.
 */
@RunWith(AppTestRunner.class)
public class ShareJobsTest {

    /**
     * A new Phone is built for each test; it owns the activity stack and is closed after the test.
     */
    private Phone phone;
    /**
     * Fetched after freshProcess has cleared the settings singleton, so each test reads its own
     * HCSettings and can write logins into it before a screen opens.
     */
    private HCSettings settings;

    @Before
    public void freshProcess() throws Exception {
        // Must come first: it clears the static HCSettings instance, the server API and the other
        // singletons, so the getInstance call below and the new Phone start from an empty process.
        Phone.freshProcess();
        settings = HCSettings.getInstance(RuntimeEnvironment.getApplication());
        phone = new Phone();
    }

    @After
    public void leave() {
        // Finishes and destroys every activity left on the stack, top first, then idles the main
        // looper, so no screen of this test runs into the next one.
        phone.close();
    }

    @Test
    public void myMoviesShowReadyProcessingAndFailedMoviesAndPullToRefresh() throws Exception {
        // All movies are settled on the server before any screen opens, so the list loads them in
        // their final states.
        StandInUser ann = StandInUser.register("ann");
        String clip = ann.uploadClip();
        String ready = ann.render(clip, "Beach day");
        String failed = ann.render(ann.titleCard("Intro"), "Only a title");
        ann.settled(ready);
        // The render made from a title card alone is pinned at status 3 here, which is the case
        // the screen reports below.
        assertEquals(3, ann.settled(failed).getInt("status"));

        ListView list = openMyMovies(ann);
        // The failed movie is reported and deleted on the server; the ready one is listed.
        assertTrue(phone.texts().toString(), phone.texts().contains(string(R.string.error_while_making_your_movie)));
        // movieGone rethrows server errors as AssertionError, because phone.until takes a
        // BooleanSupplier that cannot throw checked exceptions.
        phone.until(() -> movieGone(ann, failed));
        assertNull(ann.movie(failed));
        assertEquals(List.of("Beach day"), titles(list));

        // A movie made meanwhile shows up as processing on a pull, and ready on the next one.
        String second = ann.render(clip, "Second");
        pull(list);
        phone.until(() -> titles(list).contains("Second"));
        assertEquals(List.of("Second"), titles(list));
        // rowText counts only visible item rows, so index 0 is the top movie row, not the
        // pull-to-refresh header.
        assertEquals(string(R.string.processing_in_progress), rowText(list, 0, R.id.txt_date));
        // The refresh reloads as many movies as were shown; scrolling to the end loads the next page.
        list.scrollListBy(1000);
        phone.until(() -> titles(list).contains("Beach day"));
        list.scrollListBy(-1000);
        assertEquals(List.of("Second", "Beach day"), titles(list));
        ann.settled(second);
        pull(list);
        // The row leaves the processing state only after the pull that follows settled(second).
        phone.until(() -> !rowText(list, 0, R.id.txt_date).equals(string(R.string.processing_in_progress)));
        // The actual size text is the assertion message, so a failure shows what the row printed.
        assertTrue(rowText(list, 0, R.id.txt_size), rowText(list, 0, R.id.txt_size).contains("320 x 240"));
    }

    @Test
    public void renameRefundAndDeleteMyMovies() throws Exception {
        StandInUser bea = StandInUser.register("bea");
        String clip = bea.uploadClip();
        String one = bea.render(clip, "One");
        String two = bea.render(clip, "Two");
        bea.settled(one);
        bea.settled(two);
        // Sharing "Two" to the feed on the server before the list opens makes the app treat it as
        // shared, which the delete-only check below relies on.
        bea.post("share_video/", "uuid", two, "description", "", "share_type", "Feed");
        // The credit count before the refund; the refund must raise it by exactly one.
        int credits = bea.post("register_credits/").getInt("new_credits");
        ListView list = openMyMovies(bea);
        // Compared as a set because the test does not fix the order of the two rows.
        assertEquals(Set.of("Two", "One"), new HashSet<>(titles(list)));

        // Swipe, Rename, a new name in the dialog, Set.
        swipe(list, "One");
        row(list, "One").findViewById(R.id.btn_share_item_edit_rename).performClick();
        // The rename button's dialog is the latest AlertDialog; Phone.find returns the first
        // EditText in its view tree, depth first.
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Phone.find(rename.getWindow().getDecorView(), EditText.class).setText("First");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No settle follows the Set click; until settles the looper and runs the server call
        // before it checks.
        phone.until(() -> titles(list).contains("First"));
        assertEquals("First", bea.movie(one).getString("title"));
        assertEquals(string(R.string.renaming_complete), ShadowToast.getTextOfLatestToast());

        // A shared movie can only be deleted.
        swipe(list, "Two");
        assertEquals(View.GONE, row(list, "Two").findViewById(R.id.btn_share_item_edit_refund).getVisibility());
        row(list, "Two").findViewById(R.id.btn_share_item_edit_delete).performClick();
        phone.until(() -> !titles(list).contains("Two"));
        assertNull(bea.movie(two));
        assertEquals(string(R.string.your_movie_has_been_deleted), ShadowToast.getTextOfLatestToast());

        // One never shared is refunded: its credit comes back.
        swipe(list, "First");
        assertEquals(View.GONE, row(list, "First").findViewById(R.id.btn_share_item_edit_delete).getVisibility());
        row(list, "First").findViewById(R.id.btn_share_item_edit_refund).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> titles(list).isEmpty());
        assertNull(bea.movie(one));
        // Example: 5 credits before the refund must read 6 after it.
        assertEquals(credits + 1, bea.post("register_credits/").getInt("new_credits"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("returned"));
    }

    @Test
    public void shareToTheAppsFriendsAfterAFacebookLoginThenTagAFriend() throws Exception {
        StandInUser dan = StandInUser.register("dan");
        // Dan's Facebook link makes him the friend who should receive the share, and his Facebook
        // name is what the tag screen later lists.
        String danName = dan.linkFacebook().facebookName;
        StandInUser cid = StandInUser.register("cid");
        String movie = cid.makeMovie(cid.uploadClip(), "Ski trip");
        HCShareToServicesActivity services = openShareScreen(cid, "Ski trip");

        // Sharing to the app's friends needs a Facebook login: the app's dialog, then the share.
        phone.click(services, R.id.btn_share_services_highlightcam);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The login dialog only exists once the confirmation's click has been processed on the
        // main looper.
        phone.settle();
        WebView login = Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The WebView loads no page. Its client is handed the redirect URL that a finished login
        // would reach, and the app's own code handles that URL.
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, StandInUser.facebookRedirect(cid.email, cid.password));
        phone.until(() -> string(R.string.shared_on_highlightcam).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cid.movie(movie).getBoolean("has_been_shared"));
        // Dan's friend gallery, first 50 items, must mention the movie's uuid.
        assertTrue(dan.post("friend_gallery/", "limit", "50", "offset", "0").toString().contains(movie));
        assertEquals(View.VISIBLE, services.findViewById(R.id.lt_share_services_icon_highlightcam).getVisibility());

        // A second tap offers to unshare.
        services.findViewById(R.id.btn_share_services_highlightcam).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> string(R.string.unshared_on_highlightcam).equals(ShadowToast.getTextOfLatestToast()));
        // After the unshare the same query must no longer contain the uuid.
        assertTrue(!dan.post("friend_gallery/", "limit", "50", "offset", "0").toString().contains(movie));

        // Tag friends: the friends list, a friend found by name and ticked, Done.
        EditText tags = (EditText) services.findViewById(R.id.edit_share_services_tag_friends);
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (5, 5) is dispatched, and the test then waits for the tag screen,
        // so the down event alone is expected to open it.
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        phone.settle();
        HCShareTagFriendsActivity tagScreen = phone.waitFor(HCShareTagFriendsActivity.class);
        ListView friends = (ListView) tagScreen.findViewById(R.id.list_friends);
        // The list has its pull-to-refresh row and a blank last row before the friends arrive.
        phone.until(() -> friendAt(friends, danName) >= 0);
        // The SEARCH key goes straight to onKeyUp. After that the filter field is looked up inside
        // the friends list.
        tagScreen.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        ((EditText) friends.findViewById(R.id.edit_filter)).setText(danName);
        phone.settle();
        // friendAt gives an adapter position, while getChildAt takes a child index. Example:
        // position 4 with first visible position 1 gives child 3.
        friends.getChildAt(friendAt(friends, danName) - friends.getFirstVisiblePosition()).performClick();
        tagScreen.findViewById(R.id.btn_done).performClick();
        // The tag field must hold exactly the one ticked name once Done returns to the share
        // screen.
        phone.until(() -> tags.getText().toString().equals(danName));
        // With my_tags_only set, the server lists the tags on this movie, and Dan's name must be
        // among them.
        assertTrue(cid.post("get_tags_for_video/", "uuid", movie, "my_tags_only", "1").toString().contains(danName));
    }

    @Test
    public void shareToFacebookYouTubeAndTwitterWithTheStoredLogins() throws Exception {
        StandInUser eve = StandInUser.register("eve");
        String movie = eve.makeMovie(eve.uploadClip(), "Sunset");
        // The logins as the settings screens store them.
        eve.linkFacebook();
        // Every login is written into settings before openShareScreen, so the services screen
        // finds them stored when it opens.
        settings.setFacebookAccessToken(eve.facebookToken);
        settings.setFacebookID(eve.facebookId);
        settings.setFacebookName(eve.facebookName);
        settings.setYoutubeToken(eve.googleAuth());
        settings.setYoutubeLogin(eve.email);
        settings.setYoutubePassword(eve.password);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        // The Twitter4J OAuth flow: a request token, a verifier from twitterPin for that token,
        // then the access token and secret that the app reads from settings.
        RequestToken request = twitter.getOAuthRequestToken();
        AccessToken access = twitter.getOAuthAccessToken(request, eve.twitterPin(request.getToken()));
        settings.setTwitterAccessToken(access.getToken());
        settings.setTwitterAccessSecret(access.getTokenSecret());
        HCShareToServicesActivity services = openShareScreen(eve, "Sunset");
        ((EditText) services.findViewById(R.id.edit_share_services_description)).setText("Look at this");

        services.findViewById(R.id.btn_share_services_facebook).performClick();
        phone.until(() -> string(R.string.shared_on_facebook).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(eve.movie(movie).getBoolean("sent_to_facebook"));

        services.findViewById(R.id.btn_share_services_youtube).performClick();
        phone.until(() -> string(R.string.shared_on_youtube).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(eve.movie(movie).getBoolean("sent_to_youtube"));

        services.findViewById(R.id.btn_share_services_twitter).performClick();
        phone.until(() -> string(R.string.shared_on_twitter).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray tweets = StandInUser.postsAt("twitter");
        // The newest post is the last element of the array.
        String tweet = tweets.getJSONObject(tweets.length() - 1).getString("text");
        // The tweet must be the description, a single space, then the share link.
        assertTrue(tweet, tweet.matches("Look at this https://app-server.example/s/\\w+"));
        // Each of the three services must show its shared icon after its toast.
        for (int id : new int[] {R.id.lt_share_services_icon_facebook, R.id.lt_share_services_icon_youtube,
                R.id.lt_share_services_icon_twitter}) {
            assertEquals(View.VISIBLE, services.findViewById(id).getVisibility());
        }
    }

    @Test
    public void shareByMailAndSmsThenSaveTheMovieToTheGallery() throws Exception {
        StandInUser fay = StandInUser.register("fay");
        String movie = fay.makeMovie(fay.uploadClip(), "Picnic");
        HCShareToServicesActivity services = openShareScreen(fay, "Picnic");

        services.findViewById(R.id.btn_share_services_mail).performClick();
        // The mail button starts a chooser, and the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = nextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // With (?s), dot also matches newlines, so the first share link anywhere in the text is
        // kept. If none matches, the text comes back unchanged.
        String link = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("(?s).*(https://app-server\\.example/s/\\w+).*", "$1");
        assertTrue(link, link.startsWith("https://"));

        services.findViewById(R.id.btn_share_services_sms).performClick();
        Intent sms = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS body must end with a space followed by the same link as the mail, so both
        // services share one link.
        assertTrue(sms.getStringExtra("sms_body").endsWith(" " + link));
        // The icons are checked only after 2 s of main-looper time have passed and the app has
        // settled.
        phone.advance(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, services.findViewById(R.id.lt_share_services_icon_mail).getVisibility());
        assertEquals(View.VISIBLE, services.findViewById(R.id.lt_share_services_icon_sms).getVisibility());

        // Save: the movie is downloaded into the phone's movies folder.
        services.findViewById(R.id.btn_share_services_save).performClick();
        // The toast appears at once on the tap, before the download finishes.
        assertEquals(string(R.string.file_will_be_added_after_download), ShadowToast.getTextOfLatestToast());
        phone.until(() -> services.findViewById(R.id.lt_share_services_icon_library).getVisibility() == View.VISIBLE);
        // The database maps the movie's uuid to the downloaded file. The file must sit under the
        // movies directory and must not be empty.
        String saved = HCDataBase.getInstance().getFilePathForClip(movie);
        assertTrue(saved, saved.startsWith(HCUtils.getMoviesDirectory()) && new File(saved).length() > 0);
    }

    @Test
    @Config(qualifiers = "ja")
    public void withJapaneseSettingsShareToMixiAndNiconico() throws Exception {
        StandInUser gen = StandInUser.register("gen");
        String movie = gen.makeMovie(gen.uploadClip(), "Hanami");
        JSONObject token = gen.mixiToken(HCSettings.MIXI_CONSUMER_KEY, HCSettings.MIXI_CONSUMER_SECRET);
        OAuthToken mixi = new OAuthToken();
        mixi.accessToken = token.getString("access_token");
        mixi.refreshToken = token.getString("refresh_token");
        // The stored expiry is absolute. Example: expires_in 3600 is saved as now plus 3,600,000
        // ms.
        mixi.expiresOn = System.currentTimeMillis() + token.getLong("expires_in") * 1000;
        // The token is placed in the store before the share screen opens, where the app reads it.
        new OAuthTokenStore(RuntimeEnvironment.getApplication()).setToken(mixi);
        settings.setNicoNicoLogin(gen.email);
        settings.setNicoNicoPassword(gen.password);
        settings.setNicoNicoToken("user_session");
        HCShareToServicesActivity services = openShareScreen(gen, "Hanami");
        ((EditText) services.findViewById(R.id.edit_share_services_description)).setText("Sakura");

        // The count before the tap, so the wait detects a new post regardless of posts already at
        // the service.
        int voices = StandInUser.postsAt("mixi").length();
        services.findViewById(R.id.btn_share_services_mixi).performClick();
        // BooleanSupplier cannot throw checked exceptions, so a failing query is rethrown as an
        // AssertionError.
        phone.until(() -> {
            try {
                return StandInUser.postsAt("mixi").length() > voices;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONArray posts = StandInUser.postsAt("mixi");
        assertTrue(posts.getJSONObject(posts.length() - 1).getString("text").matches("Sakura https://app-server.example/s/\\w+"));

        services.findViewById(R.id.btn_share_services_niconico).performClick();
        phone.until(() -> string(R.string.shared_on_niconico).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, services.findViewById(R.id.lt_share_services_icon_niconico).getVisibility());
    }

    @Test
    @Config(shadows = PhoneMediaScanner.class)
    public void myClipsAreFilteredRenamedAndDeleted() throws Exception {
        // Storage is mounted and the media store installed before any file is written or scanned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneMediaStore.install();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File video = new File(camera, "VID_1.mp4");
        Files.copy(Paths.get(System.getProperty("standins.home"), "data", "themes", "bright.mp4"), video.toPath());
        File photo = new File(camera, "IMG_1.jpg");
        // A black 64 x 48 JPEG is enough for a photo entry.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        PhoneMediaStore.scan(video);
        PhoneMediaStore.scan(photo);
        // Hal has no movies, so the movies list shows the info text asserted below.
        openMyMovies(StandInUser.register("hal"));
        HCShareActivity share = phone.waitFor(HCShareActivity.class);
        ListView clips = (ListView) share.findViewById(R.id.list_share_clips);
        assertEquals(string(R.string.you_dont_have_movies_yet), ((TextView) share.findViewById(R.id.txt_share_info)).getText().toString());

        share.findViewById(R.id.radio_share_clips).performClick();
        // One row for the video and one for the photo.
        phone.until(() -> rows(clips).size() == 2);

        // The filter: videos only.
        share.findViewById(R.id.btn_share_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Clicking the videos checkbox changes the filter, and OK applies it. The test then
        // expects the photo row to be hidden and the video row to remain.
        filter.findViewById(R.id.chk_videos).performClick();
        filter.findViewById(R.id.btn_ok).performClick();
        phone.until(() -> rows(clips).size() == 1);
        HCLocalMediaFile clip = (HCLocalMediaFile) clips.getAdapter().getItem(0);
        assertEquals(video.getPath(), clip.getFilePath());

        // Swipe: a new title typed in place, then Delete.
        swipe(clips, rowText(clips, 0, R.id.txt_item_number));
        EditText title = (EditText) rows(clips).get(0).findViewById(R.id.edit_share_item_edit_title);
        title.setText("Goal");
        // IME_ACTION_DONE commits the title. The database is read at once with no settle, so the
        // save happens within that call.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Goal", HCDataBase.getInstance().getTitleForLocalFile(clip));
        rows(clips).get(0).findViewById(R.id.btn_share_item_edit_delete).performClick();
        // With the filter still on, deleting the video leaves the adapter empty. The photo file
        // stays on disk.
        phone.until(() -> clips.getAdapter().getCount() == 0);
        assertTrue(!video.exists() && photo.exists());
    }

    // ---------------------------------------------------------------------------------------------

    /** Logs the account in as a successful login leaves it, and opens the Share tab. */
    private ListView openMyMovies(StandInUser account) throws Exception {
        account.openTabs(phone, 1);
        HCShareActivity share = phone.waitFor(HCShareActivity.class);
        ListView list = (ListView) share.findViewById(R.id.list_share_movies);
        // Returns once the tab has loaded: either the info text is shown, or at least one movie
        // row is shown.
        phone.until(() -> share.findViewById(R.id.txt_share_info).getVisibility() == View.VISIBLE || !titles(list).isEmpty());
        return list;
    }

    /** Opens the Share tab and taps the movie's row: the screen of the services to share it to. */
    private HCShareToServicesActivity openShareScreen(StandInUser account, String title) throws Exception {
        ListView list = openMyMovies(account);
        View row = row(list, title);
        // Halfway down the row, in the list's coordinates, since the events are dispatched to the
        // list.
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() / 2, y, 0));
        // Down and up 50 ms apart at the same point make a tap rather than a swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, list.getWidth() / 2, y, 0));
        // 400 ms of main-looper time pass, so work delayed after the tap runs.
        phone.advance(Duration.ofMillis(400));
        HCShareToServicesActivity services = phone.waitFor(HCShareToServicesActivity.class);
        // Waits until no dialog is showing over the new screen before the test clicks anything.
        phone.until(() -> phone.dialog() == null);
        return services;
    }

    /** Runs the app until it starts another app's screen, and returns what it asked for. */
    private Intent nextStartedActivity() throws InterruptedException {
        // Only the looper is idled here, not settle. Phone.settle would take the intent itself and
        // drop it as another app's screen.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) return started;
            // Polls every 20 ms for up to 20 s of wall-clock time, then fails with the texts on
            // screen.
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started; texts: " + phone.texts());
    }

    /** The list position of the friend with exactly this name, or -1. */
    private static int friendAt(ListView list, String name) {
        // Every position is checked, but only HCFriendData items can match, so the refresh row and
        // the blank last row are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof HCFriendData && ((HCFriendData) item).getName().equals(name)) return i;
        }
        return -1;
    }

    private static boolean movieGone(StandInUser account, String uuid) {
        try {
            return account.movie(uuid) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the movie or clip rows the list shows, top to bottom. */
    private List<String> titles(ListView list) {
        // Settles first, so that pending list updates are laid out before the rows are read.
        phone.settle();
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            // txt_item_number holds the title in both movie and clip rows.
            titles.add(((TextView) row.findViewById(R.id.txt_item_number)).getText().toString());
        }
        return titles;
    }

    private List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out children that have an item title and are visible count. Headers,
            // hidden rows and rows scrolled off screen are left out.
            if (row.findViewById(R.id.txt_item_number) != null && row.getVisibility() == View.VISIBLE) rows.add(row);
        }
        return rows;
    }

    private View row(ListView list, String title) {
        phone.settle();
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.txt_item_number)).getText().toString().equals(title)) return row;
        }
        // The message lists the titles that were present, to show what the list held.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** A quick horizontal fling across a row: it opens (or closes) the row's edit buttons. */
    private void swipe(ListView list, String title) {
        View row = row(list, title);
        // A right-to-left fling within 40 ms. Example: with width 480 it goes from x 460 through
        // 240 to 20.
        int y = row.getTop() + row.getHeight() / 2;
        int w = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, y, 0));
        phone.settle();
    }

    /**
     * The index counts rows as rows() returns them, not adapter positions.
     */
    private String rowText(ListView list, int row, int id) {
        return ((TextView) rows(list).get(row).findViewById(id)).getText().toString();
    }

    /** Drags the list down from its top and lets go, as the user pulls to refresh. */
    private void pull(ListView list) {
        int x = list.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Fifteen moves, from y 40 to 600 in 40 px steps, each stamped y ms after the down event.
        // The release follows at 700 ms.
        for (int y = 40; y <= 600; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        phone.settle();
    }

    private static String string(int id) {
        // Resolved with the application's current configuration, so under the ja qualifier it
        // returns the Japanese text that the app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
