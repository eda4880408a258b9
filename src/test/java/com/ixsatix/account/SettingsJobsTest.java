/*
 * Tests the settings jobs of a logged-in account: linking and unlinking sharing services, theme,
 * video quality, feed storage, Wi-Fi-only upload, help and feedback. Before each test a new
 * account is registered through HCServerApi, HCSettings is seeded with what a login leaves, and
 * the tab screen is launched on its first tab. Tests reach the settings with the MENU key and move
 * through screens with Phone's click, touch, waitFor and until. Sign-in pages shown in web views
 * are driven through Browser, which fetches the page, submits its form and tells the view's client
 * about redirects and finished pages. Helpers at the end navigate to the settings and the sharing
 * screen, press Back on the shown screen, drag a seek bar and read a screen's background.
 */
package com.ixsatix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.crittercism.FeedbackActivity;
import com.ixsatix.AppTestRunner;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.hccreate.HCCreateMenuActivity;
import com.ixsatix.hcfeed.HCFriendsActivity;
import com.ixsatix.hcsettings.HCFacebookLoginActivity;
import com.ixsatix.hcsettings.HCMixiLoginActivity;
import com.ixsatix.hcsettings.HCNiconicoLoginActivity;
import com.ixsatix.hcsettings.HCSettingActivity;
import com.ixsatix.hcsettings.HCSettingsFeedActivity;
import com.ixsatix.hcsettings.HCSettingsThemesActivity;
import com.ixsatix.hcsettings.HCSettingsVideoActivity;
import com.ixsatix.hcsettings.HCSharingSettingsActivity;
import com.ixsatix.hcsettings.HCTwitterLoginActivity;
import com.ixsatix.hcsettings.HCTwitterLoginDialog;
import com.ixsatix.hcsettings.HCYouTubeLoginActivity;
import com.ixsatix.host.Answer;
import com.ixsatix.host.Phone;
import com.ixsatix.preview.HCWebPreviewActivity;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings jobs, reached with the MENU key from the tab screen of a logged-in account: linking
 * and unlinking the sharing services (answered by the sign-in stand-ins), the theme, the other
 * preferences, help and feedback.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Each test instance registers its own address, as JUnit makes a new instance for every test.
     */
    private final String email = "settings-" + run + "@mail.example";
    private HCSettings settings;
    private Phone phone;

    @Before
    public void loggedIn() throws Exception {
        Phone.freshProcess();
        phone = new Phone();
        settings = HCSettings.getInstance(app);
        Answer answer = new Answer();
        // The account must exist on the server, since the sharing and help requests below run for
        // a logged-in user.
        HCServerApi.getInstance().registerNewUser(email, email, "secret1", "secret1", answer);
        assertEquals("true", answer.await().optString("registered"));
        // What the login screens leave, then the tab screen as they start it.
        settings.setAutoLoginEmail(email);
        settings.setAutoLoginPword("secret1");
        settings.setAutoLoginName(email);
        settings.setLoginType(HCLoginType.HighlightCam);
        settings.setHCLoggedInStatus(true);
        // The settings are seeded before the launch, so that the tab screen starts as it would
        // after a login.
        phone.launch(new Intent(app, HCTabActivity.class).putExtra("initaitTab", 0));
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void facebookLinkOpensTheFriendsListAndUnlinkForgetsTheAccount() throws Exception {
        service(R.id.btn_facebook, HCFacebookLoginActivity.class);
        // The sign-in page sits in a web view inside the dialog that the Facebook screen opens;
        // Browser loads whatever that view was last asked to load.
        Browser facebook = new Browser(webViewIn(phone.dialog()));
        // The button is given as name=value and is sent with the form's hidden fields and the
        // typed values.
        facebook.submit(Map.of("email", "fb-" + run + "@mail.example", "pass", "fbpass1"), "login=1");
        phone.waitFor(HCFriendsActivity.class);
        assertNotNull(settings.getFacebookAccessToken());
        // The expected name is the sign-in prefix with a capital letter: fb- followed by the run
        // becomes Fb- followed by the run.
        assertEquals("Fb-" + run, settings.getFacebookName());
        assertNotNull(settings.getFacebookID());

        // Back returns to the sharing screen, which service() then reuses instead of opening the
        // settings again.
        back();
        HCFacebookLoginActivity linked = service(R.id.btn_facebook, HCFacebookLoginActivity.class);
        assertTrue(phone.texts().contains("Fb-" + run));
        linked.findViewById(R.id.btn_logout).performClick();
        assertNull(settings.getFacebookAccessToken());
        assertEquals("", settings.getFacebookName());
        assertTrue(phone.texts().contains(app.getString(R.string.you_are_not_logged_in_to_facebook)));
    }

    @Test
    public void twitterLinksWithThePinOfItsPageAndUnlinks() throws Exception {
        HCTwitterLoginActivity twitter = service(R.id.btn_twitter, HCTwitterLoginActivity.class);
        // The Twitter dialog appears asynchronously, so the test waits for it before reading its
        // web view.
        phone.until(() -> phone.dialog() instanceof HCTwitterLoginDialog);
        Dialog page = phone.dialog();
        Browser browser = new Browser(webViewIn(page));
        // No button is given, so the form is sent with its hidden fields and the two typed values
        // only.
        browser.submit(Map.of("session[username_or_email]", "tw" + run, "session[password]", "twpass1"), null);
        // The page that follows the sign-in shows the PIN in a code element; the assertion prints
        // the page if no PIN is found.
        Matcher pin = Pattern.compile("<code>(\\d+)</code>").matcher(browser.page());
        assertTrue(browser.page(), pin.find());

        // The user leaves the page and types the PIN it showed.
        page.cancel();
        phone.settle();
        AlertDialog entry = (AlertDialog) phone.dialog();
        assertTrue(phone.texts().contains(app.getString(R.string.please_enter_displayed_twitter_code)));
        // The dialog's only text field is found by walking its view tree from the decor view.
        Phone.find(entry.getWindow().getDecorView(), EditText.class).setText(pin.group(1));
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the saved name and the screen's text, because the name is stored before
        // the screen is redrawn.
        phone.until(() -> settings.getTwitterName() != null && phone.texts().contains("tw" + run));
        assertEquals("tw" + run, settings.getTwitterName());
        assertTrue(phone.texts().contains(app.getString(R.string.you_are_logged_in_to_twitter_as)));

        twitter.findViewById(R.id.btn_logout).performClick();
        assertNull(settings.getTwitterAccessToken());
        assertTrue(phone.texts().contains(app.getString(R.string.you_are_not_logged_in_to_twitter)));
    }

    @Test
    public void youTubeLoginIsCheckedByGoogleAndLogoutClearsIt() throws Exception {
        HCYouTubeLoginActivity youTube = service(R.id.btn_youtube, HCYouTubeLoginActivity.class);
        String login = "yt-" + run + "@mail.example";
        // signIn fills the form and presses the button with the btn_logout id, which serves as the
        // sign-in button while no account is linked.
        signIn(youTube, login, "ytpass1");
        phone.until(() -> settings.getYoutubeToken() != null);
        assertTrue(phone.texts().contains(login));

        // Another YouTube login name is an account of its own with another password.
        youTube.findViewById(R.id.btn_logout).performClick();
        assertNull(settings.getYoutubeLogin());
        signIn(youTube, login, "other-password");
        String refused = app.getString(R.string.sorry_login_error);
        // The refusal is shown as a toast, so the test polls the latest toast's text until it
        // matches.
        phone.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(settings.getYoutubeLogin());
    }

    @Test
    public void japaneseServicesNiconicoAndMixiLinkAndUnlink() throws Exception {
        // The Japanese qualifiers are set before the sharing screen is opened; the test expects
        // the Niconico button to be visible under them.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        HCSharingSettingsActivity sharing = sharing();
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.btn_niconico).getVisibility());

        phone.click(sharing, R.id.btn_niconico);
        HCNiconicoLoginActivity niconico = phone.waitFor(HCNiconicoLoginActivity.class);
        signIn(niconico, "nico-" + run + "@mail.example", "nicopass1");
        phone.until(() -> settings.getNicoNicoToken() != null);
        // The stored token is expected to carry a user_session cookie.
        assertTrue(settings.getNicoNicoToken().contains("user_session="));
        assertTrue(phone.texts().contains("nico-" + run + "@mail.example"));
        niconico.findViewById(R.id.btn_logout).performClick();
        assertNull(settings.getNicoNicoLogin());

        // Back returns to the sharing screen, so service() opens Mixi from it directly.
        back();
        HCMixiLoginActivity mixi = service(R.id.btn_mixi, HCMixiLoginActivity.class);
        Browser browser = new Browser(webViewIn(phone.dialog()));
        // The form is sent with the accept button, as name=value.
        browser.submit(Map.of("email", "mixi-" + run + "@mail.example", "password", "mixipass1"), "accept=1");
        phone.until(() -> settings.getMixiName() != null && phone.texts().contains("Mixi-" + run));
        assertEquals("Mixi-" + run, settings.getMixiName());
        assertNotNull(settings.getMixiID());
        mixi.findViewById(R.id.btn_logout).performClick();
        assertNull(settings.getMixiAccessToken());
        assertTrue(phone.texts().contains(app.getString(R.string.you_are_not_logged_in_to_mixi)));
    }

    @Test
    public void chosenThemeIsWornAtOnceByTheScreenUnderSettings() throws Exception {
        HCSettingActivity settingsScreen = openSettings();
        phone.touch(settingsScreen.findViewById(R.id.layout_settings_theme));
        HCSettingsThemesActivity themes = phone.waitFor(HCSettingsThemesActivity.class);
        phone.touch(themes.findViewById(R.id.lt_themes_green_felt));

        assertEquals(HCThemeType.GreenFelt, settings.currentTheme());
        assertTrue(((CheckBox) themes.findViewById(R.id.chk_themes_green_felt)).isChecked());
        assertFalse(((CheckBox) themes.findViewById(R.id.chk_themes_white_sheet)).isChecked());
        // The Create tab's menu is checked as well, so the new theme must reach a screen outside
        // the settings group without a restart.
        HCActivityGroupTemplate createTab = (HCActivityGroupTemplate) HCTabActivity.getInstance().getCurrentActivity();
        Activity createMenu = Phone.shownIn(createTab);
        assertTrue(createMenu instanceof HCCreateMenuActivity);
        assertEquals(R.drawable.background_green_felt, backgroundOf(createMenu));
        assertEquals(R.drawable.background_green_felt, backgroundOf(themes));

        back();
        // Back on the settings screen, the theme's name is shown and its background has changed
        // too.
        assertTrue(phone.texts().contains(app.getString(R.string.theme_green_felt)));
        assertEquals(R.drawable.background_green_felt, backgroundOf(settingsScreen));
    }

    @Test
    public void qualityFeedStorageAndWifiOnlyAreKept() throws Exception {
        HCSettingActivity settingsScreen = openSettings();
        phone.touch(settingsScreen.findViewById(R.id.layout_settings_video));
        HCSettingsVideoActivity video = phone.waitFor(HCSettingsVideoActivity.class);
        // Touching the high-quality row stores the choice at once, which the next line checks
        // before leaving the screen.
        phone.touch(video.findViewById(R.id.lt_video_high));
        assertEquals(HCMovieTranscodingType.High, settings.defaultVideoTranscodingType());
        back();
        assertTrue(phone.texts().contains(app.getString(R.string.high)));

        phone.click(settingsScreen, R.id.btn_settings_feed);
        HCSettingsFeedActivity feed = phone.waitFor(HCSettingsFeedActivity.class);
        boolean automatic = settings.feedStorageAutomaticUpdates();
        // Whichever mode is current is switched, so the test holds whatever the default is.
        phone.touch(feed.findViewById(automatic ? R.id.lt_feed_settings_manual : R.id.lt_feed_settings_automatic));
        assertEquals(!automatic, settings.feedStorageAutomaticUpdates());
        SeekBar days = feed.findViewById(R.id.seek_feed_settings_days);
        // Dragging to progress 9 is expected to keep 10 days, one more than the bar's position,
        // and the screen to show 10.
        drag(days, 9);
        assertEquals(10, settings.feedStorageDays());
        assertTrue(phone.texts().contains("10"));
        back();

        // The Wi-Fi-only box is flipped from its current value, so the test holds whatever the
        // default is.
        boolean wifiOnly = settings.shouldUploadUsingWIFI();
        settingsScreen.findViewById(R.id.chk_settings_wifi).performClick();
        assertEquals(!wifiOnly, settings.shouldUploadUsingWIFI());

        // The next visit shows what was kept.
        assertTrue(phone.menu(R.id.menu_item_create));
        assertTrue(phone.top() instanceof HCTabActivity);
        openSettings();
        assertEquals(!wifiOnly, ((CheckBox) phone.shown(HCSettingActivity.class)
                .findViewById(R.id.chk_settings_wifi)).isChecked());
    }

    @Test
    public void helpComesFromTheAppServerAndFeedbackOpensTheForm() throws Exception {
        HCSettingActivity settingsScreen = openSettings();
        phone.click(settingsScreen, R.id.btn_help);
        HCWebPreviewActivity help = phone.waitFor(HCWebPreviewActivity.class);
        WebView page = help.findViewById(R.id.web_preview);
        // The help page's address is built from the server address that HCServerApi reports,
        // followed by the help path.
        assertEquals(HCServerApi.serverAddress() + "help_ahc/help_settings", shadowOf(page).getLastLoadedUrl());
        // Robolectric does not load web views, so Browser fetches the page to check its content.
        assertTrue(new Browser(page).page().contains("Sign in to sharing services"));

        phone.click(help, R.id.btn_support);
        assertTrue(phone.top() instanceof FeedbackActivity);
        // The feedback activity is finished and settled before Back, so that back() acts on the
        // screen of the settings group.
        phone.top().finish();
        phone.settle();
        back();

        // The settings screen is found again after Back, since the help screen was shown in its
        // place.
        phone.click(phone.shown(HCSettingActivity.class), R.id.btn_settings_feedback);
        assertTrue(phone.top() instanceof FeedbackActivity);
    }

    // ------------------------------------------------------------------------------------------

    private HCSettingActivity openSettings() throws InterruptedException {
        // menu() returns whether the item was handled; false means that the settings were never
        // asked for.
        assertTrue(phone.menu(R.id.menu_item_setting));
        return phone.waitFor(HCSettingActivity.class);
    }

    private HCSharingSettingsActivity sharing() throws InterruptedException {
        phone.click(openSettings(), R.id.btn_settings_sharing);
        return phone.waitFor(HCSharingSettingsActivity.class);
    }

    /** Settings → Sharing (unless it is on screen) → a service's screen. */
    private <T extends Activity> T service(int button, Class<T> screen) throws InterruptedException {
        // Returns null when the sharing screen is not shown, in which case the route goes through
        // the settings again.
        HCSharingSettingsActivity sharing = phone.shown(HCSharingSettingsActivity.class);
        phone.click(sharing != null ? sharing : sharing(), button);
        return phone.waitFor(screen);
    }

    /** The Back key on the screen shown inside the settings group. */
    private void back() {
        List<Activity> screens = phone.screens();
        // The last of phone.screens() is taken as the screen shown; its onBackPressed is called
        // directly, and settle lets the previous screen come back.
        screens.get(screens.size() - 1).onBackPressed();
        phone.settle();
    }

    private void signIn(Activity form, String login, String password) {
        ((EditText) form.findViewById(R.id.email)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // The form's submit is the button with the btn_logout id, which acts as sign-in while no
        // account is linked.
        phone.click(form, R.id.btn_logout);
    }

    /** A finger drags the bar's thumb from its start to where the given progress lies. */
    private void drag(SeekBar bar, int progress) {
        float left = bar.getPaddingLeft();
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // width is a float, so the division keeps fractions; for example, a left padding of 16, a
        // track of 300, a minimum of 0 and a maximum of 30 put progress 9 at 16 + 300 × 9 / 30 =
        // 106.
        float x = left + width * (progress - bar.getMin()) / (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger goes down at the start of the track and then moves and lifts at the target,
        // so the bar sees a drag rather than a tap at the end.
        float[] xs = {left, x, x};
        for (int i = 0; i < actions.length; i++) {
            // Events are timed 50 ms apart from one down time, and each one is recycled after
            // dispatch.
            MotionEvent event = MotionEvent.obtain(now, now + 50 * i, actions[i], xs[i], y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets the changes triggered by the drag run before the callers check the settings.
        phone.settle();
    }

    private static int backgroundOf(Activity screen) {
        // The shadow reports the resource id the main view's background drawable was created from,
        // which the tests compare with the theme's drawable.
        return shadowOf(screen.findViewById(R.id.main_view).getBackground()).getCreatedFromResId();
    }

    private static WebView webViewIn(Dialog dialog) {
        // Fails with a clear message when no dialog is shown, instead of a null pointer inside
        // find.
        assertNotNull("no page shown", dialog);
        return Phone.find(dialog.getWindow().getDecorView(), WebView.class);
    }
}
