/*
 * Drives the create tab end to end under Robolectric: each test starts a fresh process, copies
 * sample files onto mounted external storage and records them in the media store, then signs in as
 * a guest and clicks through the screens. It checks the results in three places: the selection
 * held by HCMediaFilesWatcher, the values kept by HCSettings, and the texts of the dialogs shown.
 * Calls to phone.settle, until and advance let queued work, timers and dialogs finish before each
 * assert. Files must be put on the phone before sign-in opens the clip list; only the camera test
 * adds one later, through the app's own scan.
 */
package com.ixsatix.hccreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixsatix.host.Phone.shownIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatix.AppTestRunner;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCStartUpActivity;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hccamera.HCCameraGroupActivity;
import com.ixsatix.host.Phone;
import com.ixsatix.host.PhoneMediaScanner;
import com.ixsatix.host.PhoneMediaStore;
import com.ixsatix.host.StandInUser;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCMovieFilter;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCTitleText;
import com.ixsatix.model.MediaFile;
import com.ixsatix.preview.HCImageEditActivity;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The create tab's jobs, from its menu: clips from the phone (and the media scan that finds them),
 * the sequence, title cards and captions, cutting, themes, songs, movie options, and the camera
 * from the MENU key. The phone's media provider and scanner are the host's stand-ins.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PhoneMediaScanner.class)
public class CreateJobsTest {

    /**
     * Not final because the sequence test closes it and builds a new Phone to simulate a restart.
     */
    private Phone phone;
    /**
     * The DCIM/Camera folder where the clip files are placed.
     */
    private File camera;

    @Before
    public void freshProcess() throws Exception {
        // Called first, so storage, media store and the new Phone are all set up on top of the
        // state it produces rather than on the previous test's.
        Phone.freshProcess();
        // Marks external storage as mounted before any path on it is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before putOnPhone, whose scan records files in this media store.
        PhoneMediaStore.install();
        // Phone's player: sample downloads are played from a file descriptor, whatever they hold.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Built after storage is marked mounted, under the public DCIM directory.
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        phone = new Phone();
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void myClipsAreFoundFilteredAndSelectedWithinTheServerLimits() throws Exception {
        // The two clips report 6000 and 4000 ms to the player; the photo gets 0. Three files make
        // the first grid count 3.
        putOnPhone("landscape.mp4", new File(camera, "VID_1.mp4"), 6000);
        putOnPhone("portrait.mp4", new File(camera, "VID_2.mp4"), 4000);
        putOnPhone("photo.jpg", new File(camera, "IMG_1.jpg"), 0);
        HCActivityGroupTemplate create = signInAsGuest();

        phone.click(shownIn(create), R.id.btn_create_menu_video);
        Activity list = shownIn(create);
        assertTrue(list instanceof HCCreateVideoListActivity);
        // Waits until the watcher has loaded the phone's media and no loading dialog is left.
        phone.until(() -> HCMediaFilesWatcher.getInstance().getMediaFiles() != null && phone.dialog() == null);
        assertEquals(3, grid(list).getCount());

        // Filter: videos only.
        phone.click(list, R.id.btn_filter);
        phone.dialog().findViewById(R.id.chk_videos).performClick();
        phone.dialog().findViewById(R.id.btn_ok).performClick();
        phone.settle();
        // Ticking videos only drops the photo: 3 items become 2.
        assertEquals(2, grid(list).getCount());

        // The server allows 20 clips; with a limit of one the second tap is refused.
        HCSettings settings = HCSettings.getInstance(list);
        // Keeps the server's limit so it can be restored once the refusal has been checked.
        int maxVideos = settings.getMaxVideos();
        settings.setMaxVideos(1);
        tapThumb(list, 0);
        tapThumb(list, 1);
        // With the limit at 1, the first tap selects a clip and the second shows a dialog
        // containing "Sorry".
        assertTrue(String.valueOf(phone.texts()), phone.texts().contains("Sorry"));
        dismissDialog();
        // The refused tap leaves exactly one clip selected.
        assertEquals(1, HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().size());
        settings.setMaxVideos(maxVideos);
        // With the limit back, the same thumbnail is accepted, giving 2 selected and the label
        // "Items: 2".
        tapThumb(list, 1);
        assertEquals(2, HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().size());
        assertTrue(phone.texts().contains("Items: 2"));

        // Leaving with a portrait and a landscape clip warns once.
        phone.click(list, R.id.btn_done);
        // One clip is portrait and one landscape, so Done shows an alert before leaving.
        assertTrue(String.valueOf(phone.texts()), phone.dialog() instanceof AlertDialog);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shownIn(create) instanceof HCCreateMenuActivity);
    }

    @Test
    public void friendsClipsAfterFacebookLoginAndFriendsSyncAreAddedToTheMovie() throws Exception {
        // The clip is shared with the user's Facebook id and the "Clips" share type, so it can
        // appear among that friend's clips.
        StandInUser bea = StandInUser.register("bea").linkFacebook();
        String clip = bea.uploadClip();
        bea.post("share_video/", "uuid", clip, "facebook_id", bea.facebookId, "share_type", "Clips");
        HCActivityGroupTemplate create = signInAsGuest();
        phone.click(shownIn(create), R.id.btn_create_menu_video);
        Activity list = shownIn(create);
        phone.until(() -> HCMediaFilesWatcher.getInstance().getMediaFiles() != null && phone.dialog() == null);

        // Friends' clips need a Facebook login, offered on the spot.
        phone.click(list, R.id.radio_friends_clips_filter);
        View login = list.findViewById(R.id.btn_login_to_facebook);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // The login opens a dialog holding a WebView; the latest dialog's view tree is searched
        // for it.
        WebView web = Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // nanoTime makes the address unique for each run, so repeated runs register different
        // logins.
        String ann = "ann-" + System.nanoTime() + "@mail.example";
        // Passes the redirect URL straight to the page's client, as if the login page had
        // finished.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandInUser.facebookRedirect(ann, "secret1"));
        // Login is done once settings hold a Facebook id and the dialog has closed.
        phone.until(() -> HCSettings.getInstance(list).getFacebookID() != null && phone.dialog() == null);

        // Friends are known once the friends screen (Feed tab) has synced them.
        HCTabActivity tabs = (HCTabActivity) phone.top();
        // Tab 2 is the Feed tab; its friends screen performs the sync that stores friends.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        phone.settle();
        HCActivityGroupTemplate feed = (HCActivityGroupTemplate) tabs.getCurrentActivity();
        phone.click(shownIn(feed), R.id.btn_feed_friends);
        // Waits until the sync has stored the sharing user as a friend.
        phone.until(() -> HCDataBase.getInstance().getFriendByID(bea.facebookId) != null && phone.dialog() == null);
        // Back to tab 0, the create tab, where the clip list is still open.
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        phone.settle();

        phone.click(list, R.id.btn_refresh_friends_clips);
        ListView friends = list.findViewById(R.id.list_create);
        // Every friend with shared clips is listed (those of earlier runs too): Bea's row is scrolled to.
        phone.until(() -> phone.dialog() == null && friendAt(friends, bea.facebookId) >= 0);
        // setSelection scrolls the row into view. A ListView keeps only laid-out rows as children,
        // so the child index is the position minus the first visible position: for example,
        // position 12 with first visible 10 gives child 2.
        friends.setSelection(friendAt(friends, bea.facebookId));
        phone.settle();
        View beaRow = friends.getChildAt(friendAt(friends, bea.facebookId) - friends.getFirstVisiblePosition());
        assertEquals(bea.facebookName, ((TextView) beaRow.findViewById(R.id.txt_friends_item_name)).getText().toString());
        beaRow.performClick();
        phone.settle();
        Activity clips = shownIn(create);
        assertTrue(clips instanceof HCFriendsClipsActivity);
        // Waits until the first thumbnail of the friend's clips exists and is shown before tapping
        // it.
        phone.until(() -> phone.dialog() == null && clips.findViewById(R.id.img_fake_grid_thumb_0) != null
                && clips.findViewById(R.id.img_fake_grid_thumb_0).isShown());
        phone.click(clips, R.id.img_fake_grid_thumb_0);
        List<MediaFile> selected = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles();
        assertEquals(1, selected.size());
        // The selection is a server file whose UUID is the uploaded clip's.
        assertEquals(clip, ((HCServerMediaFile) selected.get(0)).getUUID());
    }

    @Test
    public void sequenceIsReorderedRotatedCaptionedPrunedAndKeptForTheNextStart() throws Exception {
        putOnPhone("landscape.mp4", new File(camera, "VID_1.mp4"), 6000);
        putOnPhone("portrait.mp4", new File(camera, "VID_2.mp4"), 4000);
        HCActivityGroupTemplate create = signInAsGuest();
        // The returned list is read again after each edit below, so these asserts rely on the
        // edits changing this same list.
        List<MediaFile> selected = selectAllClips(create);
        MediaFile first = selected.get(0);
        MediaFile second = selected.get(1);

        phone.click(shownIn(create), R.id.btn_create_menu_edit);
        Activity edit = shownIn(create);
        assertTrue(edit instanceof HCEditActivity);
        ListView rows = edit.findViewById(R.id.list_edit);

        // Drag the first clip by its handle onto the second row.
        drag(rows, 0, 1);
        assertEquals(second, selected.get(0));
        assertEquals(first, selected.get(1));

        // Rotate: the angle goes into the clip's own display matrix.
        rows.getChildAt(0).findViewById(R.id.btn_edit_rotate).performClick();
        phone.settle();
        assertEquals(90, HCUtils.getVideoRotationAngle(second));

        // Caption.
        rows.getChildAt(1).findViewById(R.id.btn_edit_edit).performClick();
        phone.settle();
        Phone.find(phone.dialog().getWindow().getDecorView(), EditText.class).setText("Surf");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Surf", first.getTitleText());

        // Delete the rotated clip.
        rows.getChildAt(0).findViewById(R.id.btn_edit_delete).performClick();
        phone.settle();
        assertEquals(1, selected.size());
        assertEquals(first, selected.get(0));

        // The next start brings the sequence back (it was saved when the screen stopped).
        phone.close();
        Phone.freshProcess();
        phone = new Phone();
        HCActivityGroupTemplate again = signInAsGuest();
        List<MediaFile> restored = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles();
        assertEquals(1, restored.size());
        // Compared by file path and caption, not by identity with the earlier object.
        assertEquals(((HCLocalMediaFile) first).getFilePath(), ((HCLocalMediaFile) restored.get(0)).getFilePath());
        assertEquals("Surf", restored.get(0).getTitleText());
        phone.click(shownIn(again), R.id.btn_create_menu_video);
        phone.until(() -> HCMediaFilesWatcher.getInstance().getMediaFiles() != null && phone.dialog() == null);
        assertTrue(shownIn(again).findViewById(R.id.grid_create) != null);
        // The clip list's item count label shows the one restored clip.
        assertTrue(((TextView) shownIn(again).findViewById(R.id.lb_item_count)).getText().toString().contains("1"));
    }

    @Test
    public void titleCardNamesTheMovieAndAClipIsCutInTheVideoPreview() throws Exception {
        putOnPhone("landscape.mp4", new File(camera, "VID_1.mp4"), 6000);
        HCActivityGroupTemplate create = signInAsGuest();
        List<MediaFile> selected = selectAllClips(create);
        MediaFile clip = selected.get(0);
        phone.click(shownIn(create), R.id.btn_create_menu_edit);
        Activity edit = shownIn(create);

        // Title card: added first, its text typed in the editor's dialog.
        phone.click(edit, R.id.btn_edit_add_title);
        // Adding a title opens the image editor, which prompts for the text in a dialog.
        assertTrue(phone.top() instanceof HCImageEditActivity);
        Phone.find(phone.dialog().getWindow().getDecorView(), EditText.class).setText("Beach day");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        phone.click(phone.top(), R.id.btn_done);
        // The title card is inserted first, ahead of the clip.
        assertTrue(selected.get(0) instanceof HCTitleText);
        assertEquals("Beach day", selected.get(0).getTitleText());
        // With a title card first, the default movie name is its text.
        assertEquals("Beach day", ((HCCreateActivityGroup) create).calculateDefaultMovieName());

        // Cut the clip after 3 s of play: it becomes two selected parts that meet there.
        ListView rows = edit.findViewById(R.id.list_edit);
        // Row 1, because row 0 is now the title card.
        rows.getChildAt(1).findViewById(R.id.btn_edit_cut).performClick();
        phone.settle();
        Activity preview = phone.top();
        assertTrue(preview instanceof HCVideoPreviewActivity);
        SurfaceView surface = preview.findViewById(R.id.video_surface);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric does not create the surface on its own, so every registered callback is told
        // by hand that it exists, letting the preview start its player.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        phone.settle();
        preview.findViewById(R.id.btn_video_controls_play).performClick();
        phone.advance(Duration.ofMillis(1000));
        phone.click(preview, R.id.btn_video_controls_cut);
        // After 1 s of play, the cut falls within 2 s of the start and is refused.
        assertTrue("within 2 s of the start: " + phone.texts(), phone.texts().contains("Sorry"));
        dismissDialog();
        // A further 2.5 s puts playback near 3.5 s, so the cut must land between 2000 and 4000 ms.
        phone.advance(Duration.ofMillis(2500));
        phone.click(preview, R.id.btn_video_controls_cut);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Title card plus the two parts of the cut clip gives 3 items.
        assertEquals(3, selected.size());
        long cut = clip.getVideoCutEnd();
        assertTrue("cut at " + cut, cut > 2000 && cut < 4000);
        assertEquals(0, clip.getVideoCutStart());
        // The second part starts where the first ends and runs to 6000, the clip length given in
        // putOnPhone.
        assertEquals(cut, selected.get(2).getVideoCutStart());
        assertEquals(6000, selected.get(2).getVideoCutEnd());
        assertTrue(selected.get(2).isSelected());
    }

    @Test
    public void themeIsChosenItsSampleDownloadedAndItsCostAddedToTheMovie() throws Exception {
        HCActivityGroupTemplate create = signInAsGuest();
        // As on a start that stored no themes: the screen's own request brings them.
        RuntimeEnvironment.getApplication().deleteFile(HCMovieFilter.STORE_FILE);
        phone.click(shownIn(create), R.id.btn_create_menu_themes);
        Activity themes = shownIn(create);
        assertTrue(themes instanceof HCMovieThemesActivity);
        // Advances 600 ms so the screen's delayed request runs.
        phone.advance(Duration.ofMillis(600));
        phone.until(() -> phone.dialog() == null);
        Gallery gallery = themes.findViewById(R.id.list_themes);
        assertEquals(3, gallery.getCount());

        // Noir costs 2 credits (stand-in server's themes).
        gallery.performItemClick(null, 2, 2);
        phone.advance(Duration.ofMillis(200));
        assertEquals("noir", HCSettings.getInstance(themes).uploadingMovieTheme());
        View play = themes.findViewById(R.id.btn_movie_themes_play);
        // The play button appears only once the theme's sample has been downloaded.
        phone.until(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        phone.settle();
        assertTrue(phone.top() instanceof HCVideoPreviewActivity);
        // The preview receives the sample's path in its "path" extra, and that file is not empty.
        assertTrue(new File(phone.top().getIntent().getStringExtra("path")).length() > 0);

        HCSettings.getInstance(themes).setUploadingMovieTranscodingType(HCMovieTranscodingType.Balanced);
        // The expected cost is written as 1 + 2: the theme's 2 credits on top of 1 with Balanced
        // quality set.
        assertEquals(1 + 2, ((HCCreateActivityGroup) create).calculateMovieCost());
    }

    @Test
    public void songFromThePhoneOrTheCatalogIsPlayedAndSelected() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File song = new File(music, "Waves.mp3");
        File longSong = new File(music, "Suite.mp3");
        // Both songs are copied from the same resource with a 3000 ms player length; their tagged
        // lengths differ below.
        putOnPhone("song.mp3", song, 3000);
        putOnPhone("song.mp3", longSong, 3000);
        // The tags the scanner reads from the files: genre, artist and length.
        long genre = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values(MediaStore.Audio.Genres.NAME, "Surf Rock")));
        // 180000 ms is 3 minutes, while 3600000 ms is an hour, which is too long for a movie.
        tag(song, genre, 180000);
        tag(longSong, genre, 3600000);
        HCActivityGroupTemplate create = signInAsGuest();

        phone.click(shownIn(create), R.id.btn_create_menu_music);
        assertTrue(shownIn(create) instanceof HCGenresActivity);
        // The genres screen reads the genre names from the media store tags set above.
        phone.until(() -> phone.dialog() == null && phone.texts().contains("Surf Rock"));
        tapRow(shownIn(create), "Surf Rock");
        phone.until(() -> shownIn(create) instanceof HCArtistsActivity && phone.texts().contains("Tide Band"));
        tapRow(shownIn(create), "Tide Band");
        phone.until(() -> shownIn(create) instanceof HCSongsActivity && phone.texts().contains("Waves"));
        Activity songs = shownIn(create);

        // An hour-long song is longer than the movie allows.
        tapRow(songs, "Suite");
        // Tapping the hour-long song is refused with a "Sorry" dialog.
        assertTrue(String.valueOf(phone.texts()), phone.texts().contains("Sorry"));
        dismissDialog();
        row(songs, "Waves").findViewById(R.id.selected_audio_play_btn).performClick();
        phone.settle();
        // Playing a row swaps its play button for a visible stop button.
        assertEquals(View.VISIBLE, row(songs, "Waves").findViewById(R.id.selected_audio_stop_btn).getVisibility());
        tapRow(songs, "Waves");
        assertEquals(song.getPath(), HCMediaFilesWatcher.getInstance().getSelectedLocalSong().getFilePath());
        // The chosen phone song is kept as the selected local song and marked selected.
        assertTrue(HCMediaFilesWatcher.getInstance().getSelectedLocalSong().isSelected());

        // The catalog: Rock, then a song; its sample is downloaded and played.
        create.onBackPressed();
        create.onBackPressed();
        phone.settle();
        Activity genres = shownIn(create);
        // This radio button switches the genres list from the phone to the catalog.
        genres.findViewById(R.id.radio_audio_store).performClick();
        phone.until(() -> phone.dialog() == null && phone.texts().contains("Rock"));
        tapRow(genres, "Rock");
        phone.until(() -> shownIn(create) instanceof HCArtistsActivity && phone.texts().contains("Static Harbor"));
        tapRow(shownIn(create), "Static Harbor");
        phone.until(() -> shownIn(create) instanceof HCSongsActivity && phone.texts().contains("Low Tide Engine"));
        Activity store = shownIn(create);
        row(store, "Low Tide Engine").findViewById(R.id.selected_audio_play_btn).performClick();
        // The stop button shows only after the sample has been downloaded and started.
        phone.until(() -> row(store, "Low Tide Engine").findViewById(R.id.selected_audio_stop_btn).getVisibility() == View.VISIBLE);
        tapRow(store, "Low Tide Engine");
        assertEquals("10003", HCMediaFilesWatcher.getInstance().getSelectedRumblefishSong().mediaIDString);
        // Choosing a catalog song clears the phone song chosen earlier.
        assertNull(HCMediaFilesWatcher.getInstance().getSelectedLocalSong());
    }

    @Test
    public void movieOptionsAreCappedAndStored() throws Exception {
        putOnPhone("landscape.mp4", new File(camera, "VID_1.mp4"), 6000);
        HCActivityGroupTemplate create = signInAsGuest();
        selectAllClips(create);
        phone.click(shownIn(create), R.id.btn_create_menu_options);
        Activity options = shownIn(create);
        assertTrue(options instanceof HCOptionsActivity);
        HCSettings settings = HCSettings.getInstance(options);

        // Length: with a server limit of 5 s, asking for the whole clip is capped.
        settings.setMaxMovieDuration(5);
        phone.touch(options.findViewById(R.id.layout_options_length));
        Activity length = shownIn(create);
        assertTrue(length instanceof HCOptionsLengthActivity);
        phone.touch(length.findViewById(R.id.lt_length_original));
        // Asking for the original length of a 6000 ms clip exceeds 5 s, shows "Error", and the
        // stored duration is capped at 5.
        assertTrue(String.valueOf(phone.texts()), phone.texts().contains("Error"));
        dismissDialog();
        assertEquals(5, settings.uploadingMovieDuration());
        create.onBackPressed();
        phone.settle();

        // Orientation: the clip is landscape, so portrait is refused.
        phone.touch(options.findViewById(R.id.layout_options_orientation));
        Activity orientation = shownIn(create);
        phone.touch(orientation.findViewById(R.id.lt_orientation_portrait));
        // The only selected clip is landscape, so portrait is refused.
        assertTrue(phone.texts().contains("Sorry"));
        dismissDialog();
        phone.touch(orientation.findViewById(R.id.lt_orientation_landscape));
        assertEquals(HCMovieOrientationType.Landscape, settings.uploadingMovieOrientation());
        create.onBackPressed();
        phone.settle();

        // Quality.
        phone.touch(options.findViewById(R.id.layout_options_video));
        phone.touch(shownIn(create).findViewById(R.id.lt_video_perfomance));
        assertEquals(HCMovieTranscodingType.Performance, settings.uploadingMovieTranscodingType());
        create.onBackPressed();
        phone.settle();

        // Name and focus.
        ((EditText) options.findViewById(R.id.edit_options_name)).setText("Summer");
        options.findViewById(R.id.radio_focus_action).performClick();
        phone.click(options, R.id.btn_done);
        // Done stores the typed name and the chosen focus, then returns to the create menu.
        assertEquals("Summer", settings.uploadingMovieName(options));
        assertEquals(com.ixsatix.utilities.HCMovieFocusType.Action, settings.uploadingMovieFocusType());
        assertTrue(shownIn(create) instanceof HCCreateMenuActivity);
    }

    @Test
    public void cameraFromTheMenuKeyAndTheNewClipIsScanned() throws Exception {
        putOnPhone("landscape.mp4", new File(camera, "VID_1.mp4"), 6000);
        HCActivityGroupTemplate create = signInAsGuest();
        phone.click(shownIn(create), R.id.btn_create_menu_video);
        phone.until(() -> HCMediaFilesWatcher.getInstance().getMediaFiles() != null && phone.dialog() == null);
        assertEquals(1, grid(shownIn(create)).getCount());

        // No camera app: an alert, and the tab screen stays.
        assertTrue(phone.menu(R.id.menu_item_camera));
        assertTrue(phone.top() instanceof HCTabActivity);
        // No app resolves the capture intent, so an alert is shown and the tab screen stays on
        // top.
        assertTrue(String.valueOf(phone.texts()), phone.texts().contains("No camera app was found on this device."));
        dismissDialog();

        // With one: the app hands over to it; a clip is recorded; back in the app, the list
        // reloads and the media scanner adds the new clip.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        // Registering this ResolveInfo lets the package manager resolve the ACTION_IMAGE_CAPTURE
        // intent to that camera component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        assertTrue(phone.menu(R.id.menu_item_camera));
        Activity cameraScreen = phone.top();
        assertTrue(cameraScreen instanceof HCCameraGroupActivity);
        // Reads the intent the camera screen started for a result, to check it names the
        // registered component.
        Intent handedOver = shadowOf(cameraScreen).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.Camera", handedOver.getComponent().getClassName());
        // The new clip is copied but not scanned here, so the grid's second item must come from
        // the app's own scan.
        copy("portrait.mp4", new File(camera, "VID_2.mp4"));
        // Delivers RESULT_OK for that same intent, as if recording had finished.
        shadowOf(cameraScreen).receiveResult(handedOver, Activity.RESULT_OK, null);
        phone.settle();
        assertTrue(phone.top() instanceof HCTabActivity);
        assertEquals(0, ((HCTabActivity) phone.top()).getCurrentTab());
        // Waits for the reload and scan to raise the grid from 1 to 2 items.
        phone.until(() -> grid(shownIn(create)).getCount() == 2);
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A file on the phone, as the media scanner has recorded it; the player knows its length. */
    private static void putOnPhone(String resource, File file, int millis) throws Exception {
        copy(resource, file);
        // Records the file in the media store so the app's queries find it.
        PhoneMediaStore.scan(file);
        // Keyed by the file's path, so the player reports this length for that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private static void copy(String resource, File file) throws Exception {
        // Creates folders such as DCIM/Camera that do not exist yet.
        file.getParentFile().mkdirs();
        // The resource is looked up relative to this class's package.
        try (InputStream in = CreateJobsTest.class.getResourceAsStream(resource)) {
            // Without REPLACE_EXISTING, Files.copy throws if the target already exists.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void tag(File song, long genre, long millis) {
        // Updates the media store row whose DATA column equals the song's path. Both songs get the
        // same artist, artist id 77 and IS_MUSIC 1, and differ only in duration.
        ContentValues tags = values(MediaStore.Audio.AudioColumns.GENRE_ID, String.valueOf(genre));
        tags.put(MediaStore.Audio.AudioColumns.ARTIST, "Tide Band");
        tags.put(MediaStore.Audio.AudioColumns.ARTIST_ID, 77);
        tags.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        tags.put(MediaStore.Audio.AudioColumns.DURATION, millis);
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                tags, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] {song.getPath()});
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    private HCActivityGroupTemplate signInAsGuest() throws Exception {
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        // Advances 2 s so the start-up screen's delayed step runs before the top screen is
        // checked.
        phone.advance(Duration.ofSeconds(2));
        // The guest button is tapped only when start-up did not go straight to the tabs.
        if (!(phone.top() instanceof HCTabActivity)) {
            HCActivityGroupTemplate initial = (HCActivityGroupTemplate) phone.top();
            phone.click(shownIn(initial), R.id.btn_guest_login);
        }
        phone.until(() -> phone.top() instanceof HCTabActivity && phone.dialog() == null);
        // Returns the activity group of the current tab, the create tab right after sign-in.
        return (HCActivityGroupTemplate) ((HCTabActivity) phone.top()).getCurrentActivity();
    }

    /** Opens the clip list, ticks every clip, and goes back to the menu. */
    private List<MediaFile> selectAllClips(HCActivityGroupTemplate create) throws Exception {
        phone.click(shownIn(create), R.id.btn_create_menu_video);
        Activity list = shownIn(create);
        phone.until(() -> HCMediaFilesWatcher.getInstance().getMediaFiles() != null && phone.dialog() == null);
        // Taps by child index, so this covers every clip only while all grid items are laid out as
        // children.
        for (int i = 0; i < grid(list).getCount(); i++) {
            tapThumb(list, i);
        }
        phone.click(list, R.id.btn_done);
        // A warning appears only for some selections, such as mixed orientations; otherwise Done
        // leaves directly.
        if (phone.dialog() != null) {
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        return HCMediaFilesWatcher.getInstance().getSelectedMediaFiles();
    }

    private static GridView grid(Activity list) {
        return list.findViewById(R.id.grid_create);
    }

    private void tapThumb(Activity list, int position) {
        // The tap goes to the thumbnail image inside the cell.
        grid(list).getChildAt(position).findViewById(R.id.img_thumb).performClick();
        phone.settle();
    }

    /** The list row that shows the given text. */
    private static View row(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.list_audio);
        // Only rows laid out as children are searched; a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<View> found = new ArrayList<>();
            // findViewsWithText fills the list it is given; an empty result means the row lacks
            // the text.
            row.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void tapRow(Activity screen, String text) {
        row(screen, text).performClick();
        phone.settle();
    }

    /** Presses a row's drag handle and lets go over another row. */
    private void drag(ListView rows, int from, int to) {
        View handle = rows.getChildAt(from).findViewById(R.id.thumb_drag);
        Rect rect = new Rect();
        // The handle's rect starts in its own coordinates and is then mapped into the list's, so
        // its center is where the list expects the press.
        handle.getDrawingRect(rect);
        rows.offsetDescendantRectToMyCoords(handle, rect);
        View target = rows.getChildAt(to);
        // The drop point is the target row's vertical middle: for example, top 100 and height 60
        // give y 130.
        float y = target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down on the handle, then move and up at the target, with times 100 ms apart, form a
        // single drag gesture.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, rect.centerX(), y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, rect.centerX(), y, 0));
        phone.settle();
    }

    private void pressDialogButton(int which) {
        ((AlertDialog) phone.dialog()).getButton(which).performClick();
        phone.settle();
    }

    private void dismissDialog() {
        phone.dialog().dismiss();
        phone.settle();
    }

    /** The list position of the friend with this id, or -1. */
    private static int friendAt(ListView list, String id) {
        // Uses getCount and getItemAtPosition, which cover the adapter's items and not only the
        // visible rows.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof HCFriendData && ((HCFriendData) item).getID().equals(id)) return i;
        }
        // -1 means the id is not listed yet, which keeps the wait in the friends test polling.
        return -1;
    }
}
