/*
 * Tests the account jobs of the app through its own screens, each test starting from a fresh
 * process and the app's launch activity. Accounts the tests need beforehand are registered
 * straight through HCServerApi, and Answer.await() blocks until the server's JSON reply arrives,
 * so the UI meets an existing account. Replies that arrive asynchronously are waited for with
 * phone.until, while checks the app makes locally are asserted right after the click. Results are
 * read back from HCSettings and from the texts and dialogs the phone shows. Helpers at the end
 * cover the route to the login-type screen, typing into fields, reading the intent a link starts
 * and logging in through the API.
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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.ixsatix.AppTestRunner;
import com.ixsatix.HCInitialGroupActivity;
import com.ixsatix.HCStartUpActivity;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.hcsettings.HCConvertGuestActivity;
import com.ixsatix.hcsettings.HCHighlightCamLoginActivity;
import com.ixsatix.hcsettings.HCSettingActivity;
import com.ixsatix.hcsettings.HCSharingSettingsActivity;
import com.ixsatix.host.Answer;
import com.ixsatix.host.Phone;
import com.ixsatix.loginactivities.HCAutoLogin;
import com.ixsatix.loginactivities.HCChooseLoginTypeActivity;
import com.ixsatix.loginactivities.HCCreateAccountActivty;
import com.ixsatix.loginactivities.HCLoginActivity;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Account jobs: e-mail login, guest login, auto-login failures, the website links, converting a
 * guest and logging out, each from the app's start.
 */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets its own suffix and its own
     * addresses on the server.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        Phone.freshProcess();
        phone = new Phone();
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void emailLoginRefusesAWrongPasswordThenStoresTheServerLimits() throws Exception {
        // The account is registered through the API first, so that the login form only has the
        // password check left to fail or pass.
        String email = "login-" + run + "@mail.example";
        registerOnServer(email, "right1");
        HCChooseLoginTypeActivity chooser = start();
        phone.click(chooser, R.id.btn_account_login);
        HCLoginActivity login = phone.waitFor(HCLoginActivity.class);

        type(login, R.id.email, email);
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        // The refusal arrives after a server round trip, so the test polls for its text rather
        // than checking once.
        phone.until(() -> phone.texts().contains("Incorrect e-mail or password."));
        // The error dialog is dismissed before the second attempt, so that the later dialog and
        // text checks see only new dialogs.
        phone.dialog().dismiss();

        type(login, R.id.password, "right1");
        login.findViewById(R.id.btn_login).performClick();
        phone.waitFor(HCTabActivity.class);

        HCSettings settings = HCSettings.getInstance(app);
        assertEquals(HCLoginType.HighlightCam, settings.getLoginType());
        assertEquals(email, settings.getAutoLoginEmail());
        // After the successful login the settings hold these limits; the test pins the exact
        // values the server answers with.
        assertEquals(20, settings.getMaxVideos());
        assertEquals(104857600L, settings.getMaxSingleFileSize());
        assertEquals(524288000L, settings.getMaxVideoSize());
        assertEquals(300, settings.getMaxMovieDuration());
        assertEquals(900, settings.getMaxMusicDuration());
    }

    @Test
    public void createAccountChecksTheFormThenShowsTheServersRefusal() throws Exception {
        String taken = "taken-" + run + "@mail.example";
        registerOnServer(taken, "first1");
        phone.click(start(), R.id.btn_create_account);
        HCCreateAccountActivty create = phone.waitFor(HCCreateAccountActivty.class);

        type(create, R.id.email, taken);
        type(create, R.id.password, "secret1");
        // The mismatched confirmation is asserted right after the click without waiting, which
        // shows that this check is made on the device before any request.
        type(create, R.id.confirm_password, "secret2");
        phone.click(create, R.id.btn_create_account);
        assertTrue(phone.texts().contains(app.getString(R.string.alert_password_misatch)));
        phone.dialog().dismiss();

        type(create, R.id.confirm_password, "secret1");
        create.findViewById(R.id.btn_create_account).performClick();
        // With matching passwords the request goes to the server, whose refusal of the taken
        // address has to be waited for.
        phone.until(() -> phone.texts().contains("A user with that username already exists."));
        assertTrue(phone.shown(HCCreateAccountActivty.class) != null);
        // A refused sign-up must leave the create screen shown and the user logged out.
        assertFalse(HCSettings.getInstance(app).getHCLoggedInStatus());
    }

    @Test
    public void createAccountKeepsThePasswordAsTypedForTheLoginForm() throws Exception {
        String email = "spaced-" + run + "@mail.example";
        phone.click(start(), R.id.btn_create_account);
        HCCreateAccountActivty create = phone.waitFor(HCCreateAccountActivty.class);
        type(create, R.id.email, email);
        // The trailing space is typed into both fields; logging in through the API with the same
        // spaced password proves that the app registered it unchanged.
        type(create, R.id.password, "secret1 ");
        type(create, R.id.confirm_password, "secret1 ");
        create.findViewById(R.id.btn_create_account).performClick();
        phone.waitFor(HCTabActivity.class);

        // The login form sends the password as typed, trailing space included.
        assertEquals("true", login(email, "secret1 ").getString("logged-in"));
    }

    @Test
    public void guestLogsOutInSettingsAndLogsInAgainAsTheSameGuest() throws Exception {
        start().findViewById(R.id.btn_guest_login).performClick();
        phone.waitFor(HCTabActivity.class);
        HCSettings settings = HCSettings.getInstance(app);
        assertEquals(HCLoginType.Guest, settings.getLoginType());
        // The address the app made up for the guest is kept, so the second guest login can be
        // compared with it.
        String guest = settings.getAutoLoginEmail();
        assertNotNull(guest);

        // MENU → Settings → Sharing → the app's own account → Log out.
        assertTrue(phone.menu(R.id.menu_item_setting));
        phone.click(phone.waitFor(HCSettingActivity.class), R.id.btn_settings_sharing);
        phone.click(phone.waitFor(HCSharingSettingsActivity.class), R.id.btn_highligh_cam);
        HCHighlightCamLoginActivity account = phone.waitFor(HCHighlightCamLoginActivity.class);
        assertTrue(phone.texts().contains(app.getString(R.string.guest_type_of_login)));
        account.findViewById(R.id.btn_logout).performClick();
        phone.waitFor(HCChooseLoginTypeActivity.class);

        // Logging out must tear down the tab screen, and getInstance() reports that as null.
        assertNull(HCTabActivity.getInstance());
        assertTrue(phone.top() instanceof HCInitialGroupActivity);
        // The saved address is cleared to an empty string, not to null.
        assertEquals("", settings.getAutoLoginEmail());
        assertFalse(settings.getHCLoggedInStatus());

        // The guest account of this phone exists now: the app logs in to it instead.
        phone.waitFor(HCChooseLoginTypeActivity.class).findViewById(R.id.btn_guest_login).performClick();
        phone.waitFor(HCTabActivity.class);
        // The same address again shows that the app reused the guest account it already had.
        assertEquals(guest, settings.getAutoLoginEmail());
        assertEquals(HCLoginType.Guest, settings.getLoginType());
    }

    @Test
    public void autoLoginRefusedOffersRetryAndCancelLeadsToTheLoginForm() throws Exception {
        String email = "auto-" + run + "@mail.example";
        registerOnServer(email, "right1");
        HCSettings settings = HCSettings.getInstance(app);
        settings.setAutoLoginEmail(email);
        settings.setAutoLoginName(email);
        // The stored password differs from the registered one, so the automatic login is refused
        // by the server.
        settings.setAutoLoginPword("changed1");
        settings.setLoginType(HCLoginType.HighlightCam);
        settings.setHCLoggedInStatus(true);

        phone.launch(new Intent(app, HCStartUpActivity.class));
        // The first two seconds get the splash to the auto-login screen; the second two let that
        // screen send its request.
        phone.advance(Duration.ofSeconds(2));
        HCAutoLogin auto = phone.waitFor(HCAutoLogin.class);
        assertTrue(phone.texts().contains(email));
        phone.advance(Duration.ofSeconds(2));
        String failed = app.getString(R.string.alert_login_failed_please_try_again);
        // The failure dialog appears only after the server answers, so the test waits for any
        // dialog before reading its text.
        phone.until(() -> phone.dialog() != null);
        assertTrue(phone.texts().toString(), phone.texts().contains(failed));

        // Retry asks the server again, and is refused again.
        AlertDialog retry = (AlertDialog) phone.dialog();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry's failure is a new dialog, so the wait needs a dialog other than the one
        // already clicked; the old one would pass at once.
        phone.until(() -> phone.dialog() != null && phone.dialog() != retry);
        assertTrue(phone.texts().contains(failed));
        phone.dialog().dismiss();

        // Cancel leaves the automatic login for the login form, where the right password is typed
        // by hand.
        phone.click(auto, R.id.btn_cancel);
        HCLoginActivity login = phone.waitFor(HCLoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "right1");
        login.findViewById(R.id.btn_login).performClick();
        phone.waitFor(HCTabActivity.class);
        // A successful login replaces the saved wrong password with the one that worked.
        assertEquals("right1", settings.getAutoLoginPword());
    }

    @Test
    public void savedSessionWithoutNetworkShowsTheChooserAndSaysWhy() throws Exception {
        HCSettings settings = HCSettings.getInstance(app);
        settings.setAutoLoginEmail("offline-" + run + "@mail.example");
        settings.setAutoLoginPword("secret1");
        settings.setLoginType(HCLoginType.HighlightCam);
        settings.setHCLoggedInStatus(true);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi and mobile are both set as disconnected and no network is active, so that every
        // connectivity query the app makes sees the phone offline.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        connectivity.setActiveNetworkInfo(null);

        start();
        // The reason is shown as a toast, and only the latest toast's text is compared.
        assertEquals(app.getString(R.string.no_connection_please_try_to_login_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteAndPasswordResetButtonsOpenTheBrowser() throws Exception {
        HCChooseLoginTypeActivity chooser = start();
        // The helper taps the button and returns the address of the view intent it started.
        assertEquals("http://www.app-site.example", browsedAfterTapping(chooser, R.id.btn_highligth_cam_website));

        phone.click(chooser, R.id.btn_account_login);
        HCLoginActivity login = phone.waitFor(HCLoginActivity.class);
        assertEquals("http://videoapp.example/iphone/password_reset/", browsedAfterTapping(login, R.id.btn_password_reset));
        assertEquals("http://www.videoapp.example", browsedAfterTapping(login, R.id.btn_hc_logo));

        login.onBackPressed();
        // Back from the login form returns to the chooser inside the same group; settle lets that
        // change finish before the chooser is looked up.
        phone.settle();
        phone.click(phone.waitFor(HCChooseLoginTypeActivity.class), R.id.btn_create_account);
        HCCreateAccountActivty create = phone.waitFor(HCCreateAccountActivty.class);
        // The create screen's logo is expected to open the same page as the login form's
        // password-reset button, not the site that the login form's logo opens.
        assertEquals("http://videoapp.example/iphone/password_reset/", browsedAfterTapping(create, R.id.btn_hc_logo));
        // The browser intents are only recorded, so the app's initial group stays on top after all
        // these taps.
        assertTrue(phone.top() instanceof HCInitialGroupActivity);
    }

    @Test
    public void guestConvertsToAnAccountInSettings() throws Exception {
        String taken = "taken-" + run + "@mail.example";
        registerOnServer(taken, "first1");
        start().findViewById(R.id.btn_guest_login).performClick();
        phone.waitFor(HCTabActivity.class);
        assertTrue(phone.menu(R.id.menu_item_setting));
        HCSettingActivity settingsScreen = phone.waitFor(HCSettingActivity.class);
        View convert = settingsScreen.findViewById(R.id.btn_settings_convert);
        assertEquals(View.VISIBLE, convert.getVisibility());
        convert.performClick();
        phone.settle();
        HCConvertGuestActivity form = phone.waitFor(HCConvertGuestActivity.class);

        // Both the invalid address and the password are typed before the click; the password stays
        // in its field for the later attempts.
        type(form, R.id.edit_settings_convert_email, "not an address");
        type(form, R.id.edit_settings_convert_password, "mine1");
        phone.click(form, R.id.btn_settings_convert_convert);
        // The malformed address is refused right after the click without waiting, so this check is
        // made on the device.
        assertTrue(phone.texts().contains(app.getString(R.string.please_enter_valid_email)));
        phone.dialog().dismiss();

        // An e-mail address that another account has: the server's reason is shown.
        type(form, R.id.edit_settings_convert_email, taken);
        // Only the address changes; the taken address passes the local check and is refused by the
        // server, which leaves the login type as Guest.
        form.findViewById(R.id.btn_settings_convert_convert).performClick();
        phone.until(() -> phone.texts().contains("A user with that e-mail already exists."));
        assertEquals(HCLoginType.Guest, HCSettings.getInstance(app).getLoginType());
        phone.dialog().dismiss();

        String email = "converted-" + run + "@mail.example";
        type(form, R.id.edit_settings_convert_email, email);
        form.findViewById(R.id.btn_settings_convert_convert).performClick();
        phone.until(() -> phone.texts().contains(app.getString(R.string.account_converted)));
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();

        assertTrue(phone.shown(HCSettingActivity.class) != null);
        // The view found before the conversion is checked again, so the same settings screen must
        // have hidden its convert button in place.
        assertEquals(View.GONE, convert.getVisibility());
        HCSettings settings = HCSettings.getInstance(app);
        assertEquals(HCLoginType.HighlightCam, settings.getLoginType());
        assertEquals(email, settings.getAutoLoginEmail());
        // The server takes the new e-mail and password from now on.
        assertEquals("true", login(email, "mine1").getString("logged-in"));
    }

    /** From the launcher to the login-type screen. */
    private HCChooseLoginTypeActivity start() throws InterruptedException {
        phone.launch(new Intent(app, HCStartUpActivity.class));
        // Two seconds let the splash hand over to the login-type screen that waitFor expects.
        phone.advance(Duration.ofSeconds(2));
        return phone.waitFor(HCChooseLoginTypeActivity.class);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Taps a button and returns the web address it hands to the browser. */
    private String browsedAfterTapping(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // getNextStartedActivity also removes the intent it returns, so each call sees only
        // activities started after the previous one.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        phone.settle();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    private void registerOnServer(String email, String password) throws InterruptedException {
        // Called only so that the settings instance exists before the server API is used; its
        // value is not needed here.
        HCSettings.getInstance(app);
        Answer answer = new Answer();
        HCServerApi.getInstance().registerNewUser(email, email, password, password, answer);
        // optString gives an empty string when the reply lacks the field, so a failed sign-up
        // fails this assertion instead of throwing.
        assertEquals("true", answer.await().optString("registered"));
    }

    private JSONObject login(String email, String password) throws InterruptedException {
        Answer answer = new Answer();
        HCServerApi.getInstance().loginToHighlightCam(email, password, answer);
        // Returns the server's raw reply, whose logged-in field the callers compare.
        return answer.await();
    }
}
