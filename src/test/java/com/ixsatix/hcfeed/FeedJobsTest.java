package com.ixsatix.hcfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ixsatix.host.Phone.shownIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;
import com.ixsatix.model.HCFeedComment;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.service.DownloadService;
import com.ixsatix.service.DownloadTask;
import java.time.Duration;
import java.util.ArrayList;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.preview.HCWebPreviewActivity;
import java.util.UUID;
import org.robolectric.shadows.ShadowToast;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixsatix.AppTestRunner;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.adapter.FeedInlineListAdapter;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.host.Phone;
import com.ixsatix.host.StandInUser;
import com.ixsatix.model.HCFeedData;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The feed tab: friends' movies with a Facebook login, the friends screen, likes, comments, the
 * detail screen, profiles, and the downloads the feed starts.
 */
@RunWith(AppTestRunner.class)
public class FeedJobsTest {

    private Phone phone;
    private HCSettings settings;

    @Before
    public void freshProcess() throws Exception {
        Phone.freshProcess();
        // The phone's card has 4 GB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        settings = HCSettings.getInstance(RuntimeEnvironment.getApplication());
        phone = new Phone();
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void feedShowsAFriendsMovieAfterFacebookLoginAndFriendsSyncThenCachesIt() throws Exception {
        StandInUser bea = friendWithSharedMovie("Beach day");
        StandInUser ann = StandInUser.register("ann");
        HCFeedActivity feed = openFeed(ann);

        // Not linked with Facebook: only the login offer shows.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.lt_info).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.list_feed).getVisibility());

        // The login button opens the Facebook dialog; the user logs in there.
        feed.findViewById(R.id.btn_login_to_facebook).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = Phone.find(dialog.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                StandInUser.facebookRedirect(ann.email, ann.password));
        phone.until(() -> feed.findViewById(R.id.list_feed).getVisibility() == View.VISIBLE && noProgress());
        assertNotNull(settings.getFacebookID());
        assertTrue(feedAdapter(feed).getFilteredItems().isEmpty());

        // Friends: the sync links the account and lists Bea as a friend using the app.
        feed.findViewById(R.id.btn_feed_friends).performClick();
        slide();
        HCFriendsActivity friends = (HCFriendsActivity) shownIn(group(feed));
        ListAdapter friendRows = ((ListView) friends.findViewById(R.id.list_friends)).getAdapter();
        phone.until(() -> noProgress() && friendRows.getCount() > 0);
        assertTrue(HCDataBase.getInstance().getFriendByID(bea.facebookId) != null);
        group(feed).onBackPressed();
        slide();

        // Refresh: Bea's movie, which the feed then downloads into its cache by itself.
        feed.findViewById(R.id.btn_feed_refresh).performClick();
        phone.until(() -> noProgress() && item(feed, bea) != null);
        HCFeedData item = item(feed, bea);
        assertEquals("Beach day", item.getMovie().getTitle());
        assertEquals("At the sea", item.getDescription());
        phone.until(() -> item.getMovie().isDownloaded());
        assertTrue(item.getMovie().getDownloadedFilePath().startsWith(HCUtils.getMediaDownloadingDirectory()));
        assertTrue(new File(item.getMovie().getDownloadedFilePath()).length() > 0);
    }

    @Test
    public void likeUnlikeCommentThenEditAndDeleteItOnTheDetailScreen() throws Exception {
        StandInUser bea = friendWithSharedMovie("Picnic");
        HCFeedActivity feed = openFeedAsLinkedUser(bea);

        // Like, then Unlike: the label follows the server's state and the count moves by one.
        assertEquals("Like", openAddDialog(feed, bea).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        phone.dialog().findViewById(android.R.id.button1).performClick();
        phone.until(() -> noProgress() && item(feed, bea).getFavoritesCount() == 1);
        assertEquals("Unlike", openAddDialog(feed, bea).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        phone.dialog().findViewById(android.R.id.button1).performClick();
        phone.until(() -> noProgress() && item(feed, bea).getFavoritesCount() == 0);

        // Comment: the dialog posts it and the feed shows it inline.
        openAddDialog(feed, bea).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        phone.settle();
        sendComment("Lovely");
        phone.until(() -> noProgress() && item(feed, bea).getComments().size() == 1);
        assertEquals("Lovely", item(feed, bea).getComments().get(0).getText());

        // The row opens the detail screen with the comments; the author may edit and delete.
        row(feed, bea).performClick();
        slide();
        HCFeedDetailActivity detail = (HCFeedDetailActivity) shownIn(group(feed));
        ListView comments = (ListView) detail.findViewById(R.id.list_feed_detail);
        phone.until(() -> noProgress() && comments.getAdapter().getCount() == 2);
        View row = comments.getAdapter().getView(1, null, comments);
        assertEquals("Lovely", ((TextView) row.findViewById(R.id.txt_comments_text)).getText().toString());
        row.findViewById(R.id.btn_comments_edit).performClick();
        phone.settle();
        sendComment("Lovely sea");
        phone.until(() -> noProgress() && ((HCFeedComment) comments.getAdapter().getItem(1)).getText().equals("Lovely sea"));
        comments.getAdapter().getView(1, null, comments).findViewById(R.id.btn_comments_delete).performClick();
        phone.settle();
        phone.dialog().findViewById(android.R.id.button1).performClick();
        phone.until(() -> noProgress() && comments.getAdapter().getCount() == 1);
    }

    @Test
    public void friendsAvatarOpensTheirFacebookProfile() throws Exception {
        StandInUser bea = friendWithSharedMovie("Hike");
        HCFeedActivity feed = openFeedAsLinkedUser(bea);

        row(feed, bea).findViewById(R.id.img_feed_item_avatar).performClick();
        slide();
        HCWebPreviewActivity profile = (HCWebPreviewActivity) shownIn(group(feed));
        WebView web = (WebView) profile.findViewById(R.id.web_preview);
        phone.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://www.facebook.com/profile.php?id=" + bea.facebookId, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void hidingAFriendTakesTheirMoviesOffTheFeedAndFriendsOffTheAppAreInvited() throws Exception {
        StandInUser bea = friendWithSharedMovie("Garden");
        String carl = "carl-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        StandInUser.facebookRedirect(carl, "secret1");
        HCFeedActivity feed = openFeedAsLinkedUser(bea);

        feed.findViewById(R.id.btn_feed_friends).performClick();
        slide();
        HCFriendsActivity friends = (HCFriendsActivity) shownIn(group(feed));
        ListView list = (ListView) friends.findViewById(R.id.list_friends);
        phone.until(() -> noProgress() && list.getAdapter().getCount() > 1);
        int rows = list.getAdapter().getCount();

        // Bea uses the app: she can be hidden, which the feed follows, and shown again. Each sync
        // lists every friend once.
        friendRow(list, bea.facebookName).findViewById(R.id.btn_friends_item_hide).performClick();
        phone.until(() -> noProgress() && HCDataBase.getInstance().getBlockedFriends().contains(bea.facebookId));
        assertEquals(rows, list.getAdapter().getCount());
        group(feed).onBackPressed();
        slide();
        phone.until(() -> noProgress() && item(feed, bea) == null);
        feed.findViewById(R.id.btn_feed_friends).performClick();
        slide();
        HCFriendsActivity again = (HCFriendsActivity) shownIn(group(feed));
        ListView list2 = (ListView) again.findViewById(R.id.list_friends);
        phone.until(() -> noProgress() && list2.getAdapter().getCount() > 1);
        View beaRow = friendRow(list2, bea.facebookName);
        assertEquals(View.VISIBLE, beaRow.findViewById(R.id.btn_friends_item_show).getVisibility());
        beaRow.findViewById(R.id.btn_friends_item_show).performClick();
        phone.until(() -> noProgress() && !HCDataBase.getInstance().getBlockedFriends().contains(bea.facebookId));
        assertEquals(rows, list2.getAdapter().getCount());

        // Carl is on Facebook only: after a confirmation, an invitation goes to his wall.
        View carlRow = friendRow(list2, "Carl-" + carl.substring(5, 13));
        assertEquals(View.VISIBLE, carlRow.findViewById(R.id.btn_friends_item_invite).getVisibility());
        carlRow.findViewById(R.id.btn_friends_item_invite).performClick();
        phone.settle();
        phone.dialog().findViewById(android.R.id.button1).performClick();
        phone.until(() -> settings.wasFriendInvitation());
        phone.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" was invited"));

        group(feed).onBackPressed();
        slide();
        phone.until(() -> noProgress() && item(feed, bea) != null);
    }

    @Test
    public void thumbExplainsMoviesNotReadyDownloadsCancelsAndPreviewsReadyOnes() throws Exception {
        StandInUser bea = StandInUser.register("bea").linkFacebook();
        String clip = bea.uploadClip();
        String failed = bea.render(bea.titleCard("Only words"), "Broken");
        bea.shareToFeed(failed, "");
        String ready = bea.makeMovie(clip, "Ready");
        bea.shareToFeed(ready, "");
        String processing = bea.render(clip, "Rendering");
        bea.shareToFeed(processing, "");
        settings.setFeedStorageAutomaticUpdates(false);
        HCFeedActivity feed = openFeedAsLinkedUser(bea);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.we_are_preparing_your_video), tapThumb(feed, processing));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.this_file_cannot_be_downloaded_because_of_error),
                tapThumb(feed, failed));

        // A ready movie downloads; a second tap while it is on its way cancels it. (The download
        // service is held after the first bytes, as a slow network would hold it.)
        DownloadManager.pause();
        tapThumb(feed, ready);
        phone.until(() -> DownloadManager.getTask(ready).getState() == DownloadManager.TaskState.WORKING);
        tapThumb(feed, ready);
        assertEquals(DownloadManager.TaskState.CANCELED, DownloadManager.getTask(ready).getState());
        DownloadManager.resume();
        phone.until(() -> DownloadManager.getTask(ready) == null);
        assertFalse(movie(feed, ready).getMovie().isDownloaded());

        // Tapped again, it downloads and opens in the preview; once downloaded, a tap plays it and
        // counts a view.
        tapThumb(feed, ready);
        phone.until(() -> phone.top() instanceof HCVideoPreviewActivity);
        assertTrue(movie(feed, ready).getMovie().isDownloaded());
        phone.top().finish();
        phone.settle();
        tapThumb(feed, ready);
        phone.settle();
        assertTrue(phone.top() instanceof HCVideoPreviewActivity);
        phone.until(() -> views(bea, ready) == 1);
    }

    @Test
    public void pendingDownloadsResumeAfterARestartAndMoviesAreSavedToTheGallery() throws Exception {
        StandInUser bea = StandInUser.register("bea").linkFacebook();
        String clip = bea.uploadClip();
        String first = bea.makeMovie(clip, "First");
        bea.shareToFeed(first, "");
        String second = bea.makeMovie(clip, "Second");
        bea.shareToFeed(second, "");
        settings.setFeedStorageAutomaticUpdates(false);

        // The app was closed while the first movie was still to download: the saved task list
        // holds it, and the download service takes it up again when it starts.
        String cached = HCUtils.getMediaDownloadingDirectory() + "First.mp4";
        ArrayList<DownloadTask> pending = new ArrayList<DownloadTask>();
        pending.add(new DownloadTask(first, "http://media-storage.example/videos/video_" + first + ".mp4", cached, false));
        DownloadService.saveTasks(RuntimeEnvironment.getApplication(), pending);
        HCFeedActivity feed = openFeedAsLinkedUser(bea);
        phone.until(() -> movie(feed, first).getMovie().isDownloaded());
        assertEquals(cached, movie(feed, first).getMovie().getDownloadedFilePath());
        assertTrue(DownloadService.loadTasks(RuntimeEnvironment.getApplication()).isEmpty());

        // On the detail screen, "save" downloads the second movie into the gallery's folder.
        row(feed, movie(feed, second)).performClick();
        slide();
        HCFeedDetailActivity detail = (HCFeedDetailActivity) shownIn(group(feed));
        ListView list = (ListView) detail.findViewById(R.id.list_feed_detail);
        phone.until(this::noProgress);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_comments_header_save).performClick();
        assertEquals(second, DownloadService.loadTasks(RuntimeEnvironment.getApplication()).get(0).getTaskId());
        phone.until(() -> phone.top() instanceof HCVideoPreviewActivity);
        HCServerMediaFile saved = movie(feed, second).getMovie();
        assertTrue(saved.isSavedToMediaLibrary());
        assertEquals(HCUtils.getMoviesDirectory(), new File(saved.getDownloadedFilePath()).getParent() + "/");
    }

    // ------------------------------------------------------------------------------------------

    /** Bea, a Facebook-linked user, has made a movie and shared it to the feed. */
    static StandInUser friendWithSharedMovie(String title) throws Exception {
        StandInUser bea = StandInUser.register("bea").linkFacebook();
        String movie = bea.makeMovie(bea.uploadClip(), title);
        bea.shareToFeed(movie, "At the sea");
        return bea;
    }

    /** Ann, logged in to Facebook as the app stores it, her Facebook id already known to the server. */
    private HCFeedActivity openFeedAsLinkedUser(StandInUser friend) throws Exception {
        StandInUser ann = StandInUser.register("ann").linkFacebook();
        settings.setFacebookAccessToken(ann.facebookToken);
        settings.setFacebookName(ann.facebookName);
        settings.setFacebookID(ann.facebookId);
        HCFeedActivity feed = openFeed(ann);
        phone.until(() -> noProgress() && item(feed, friend) != null);
        return feed;
    }

    /** The feed row of the friend's movie. */
    private View row(HCFeedActivity feed, StandInUser friend) {
        return row(feed, item(feed, friend));
    }

    private View row(HCFeedActivity feed, HCFeedData item) {
        FeedInlineListAdapter adapter = feedAdapter(feed);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                return adapter.getView(i, null, (ViewGroup) feed.findViewById(R.id.list_feed));
            }
        }
        throw new AssertionError("no row for " + item);
    }

    private static HCFeedData movie(HCFeedActivity feed, String uuid) {
        for (HCFeedData data : feedAdapter(feed).getFilteredItems()) {
            if (data.getMovie().getUUID().equals(uuid)) return data;
        }
        throw new AssertionError("no movie " + uuid + " on the feed");
    }

    /** Taps a movie's thumbnail; returns the message of the alert it opens, if any. */
    private String tapThumb(HCFeedActivity feed, String uuid) {
        row(feed, movie(feed, uuid)).findViewById(R.id.img_feed_item_thumb).performClick();
        Dialog dialog = phone.dialog();
        if (!(dialog instanceof AlertDialog)) return null;
        dialog.dismiss();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static int views(StandInUser owner, String uuid) {
        try {
            return owner.movie(uuid).getInt("view_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The friend's movie on the feed (the stand-in makes every Facebook user a friend). */
    private static HCFeedData item(HCFeedActivity feed, StandInUser friend) {
        for (HCFeedData data : feedAdapter(feed).getFilteredItems()) {
            if (data.getFriendID().equals(friend.facebookId)) return data;
        }
        return null;
    }

    /** The Like/Unlike/Comment choice the feed row's add button opens. */
    private AlertDialog openAddDialog(HCFeedActivity feed, StandInUser friend) throws InterruptedException {
        row(feed, friend).findViewById(R.id.btn_feed_item_add).performClick();
        phone.until(() -> phone.dialog() instanceof AlertDialog && !(phone.dialog() instanceof ProgressDialog));
        return (AlertDialog) phone.dialog();
    }

    private void sendComment(String text) {
        Dialog dialog = phone.dialog();
        assertTrue(dialog instanceof HCCommentDialog);
        ((EditText) dialog.findViewById(R.id.edit_comments_dialog)).setText(text);
        dialog.findViewById(R.id.btn_comments_dialog_send).performClick();
    }

    private static View friendRow(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object friend = adapter.getItem(i);
            if (friend instanceof HCFriendData && ((HCFriendData) friend).getName().equals(name)) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no friend " + name);
    }

    /** The tab screen on the feed tab, for a user logged in as the e-mail login leaves it. */
    private HCFeedActivity openFeed(StandInUser user) {
        HCTabActivity tabActivity = user.openTabs(phone, 2);
        return (HCFeedActivity) shownIn((HCActivityGroupTemplate) tabActivity.getCurrentActivity());
    }

    private static FeedInlineListAdapter feedAdapter(HCFeedActivity feed) {
        ListAdapter adapter = ((ListView) feed.findViewById(R.id.list_feed)).getAdapter();
        while (!(adapter instanceof FeedInlineListAdapter)) {
            adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return (FeedInlineListAdapter) adapter;
    }

    private static HCActivityGroupTemplate group(Activity screen) {
        return (HCActivityGroupTemplate) screen.getParent();
    }

    private boolean noProgress() {
        return !(phone.dialog() instanceof ProgressDialog);
    }

    /**
     * The user waits for a screen to slide in (group screens animate in and out). Robolectric draws
     * nothing, so an animation never ends and a screen sliding out stays attached to the window;
     * on a phone it is detached when its animation ends, which is done here.
     */
    private void slide() {
        phone.advance(Duration.ofSeconds(1));
        endAnimations(phone.top().getWindow().getDecorView());
        phone.settle();
    }

    private static void endAnimations(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

}
