/*
 * Tests the route the app takes from launch: the splash, the tab screen of a logged-in session
 * and, after a restart, the automatic login of a saved account. Each test gets a fresh process
 * from Phone.freshProcess and its own Phone, which leave() closes afterwards. Tests start
 * activities through intents, move the phone's time on where the splash needs it, and then inspect
 * the top activity. Screens inside an activity group are reached with shownIn on the group,
 * because the child is not itself the top activity.
 */
package com.ixsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixsatix.host.Phone.shownIn;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.hccreate.HCCreateMenuActivity;
import com.ixsatix.host.Phone;
import com.ixsatix.hcshare.HCShareActivity;
import com.ixsatix.hcshare.HCShareGroupActivity;
import com.ixsatix.loginactivities.HCAutoLogin;
import com.ixsatix.loginactivities.HCChooseLoginTypeActivity;
import com.ixsatix.loginactivities.HCCreateAccountActivty;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Start-up routing: the splash, the tab screen, the login-type screen.
 */
@RunWith(AppTestRunner.class)
public class StartUpTest {

    /**
     * Replaced partway through the restart test, so leave() closes whichever Phone is current at
     * the end.
     */
    private Phone phone;

    @Before
    public void freshProcess() throws Exception {
        Phone.freshProcess();
        phone = new Phone();
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void freshStartShowsTheLoginTypeScreen() {
        // The assertions below expect the splash to have handed over already, so the phone's time
        // is moved on two seconds before they run.
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));

        Activity screen = phone.top();
        assertTrue("screen: " + screen, screen instanceof HCInitialGroupActivity);
        // The login-type screen is a child shown inside the initial group, not the top activity,
        // so it is looked up through the group.
        assertTrue(shownIn((HCActivityGroupTemplate) screen) instanceof HCChooseLoginTypeActivity);
    }

    @Test
    public void loggedInSessionOpensTheCreateMenuThenShare() {
        // What a successful e-mail login leaves (HCLoginActivity, HCServerApi.loginToHighlightCam),
        // then the tab screen started as HCLoginActivityTemplate.AppStartupListener starts it.
        HCSettings settings = HCSettings.getInstance(RuntimeEnvironment.getApplication());
        // No login request is made here; the settings are only seeded with the values a login
        // leaves, so the tab screen starts as it would for a logged-in user.
        settings.setAutoLoginEmail("user@example.com");
        settings.setAutoLoginPword("secret");
        settings.setAutoLoginName("user@example.com");
        settings.setLoginType(HCLoginType.HighlightCam);
        settings.setSessionCookie("sessionid=1");
        Intent tabs = new Intent(RuntimeEnvironment.getApplication(), HCTabActivity.class);
        // Starts on whichever tab the settings last recorded; on a fresh process the assertion
        // below expects tab 0, the Create group.
        tabs.putExtra("initaitTab", settings.getLastOpenedTab());

        HCTabActivity tabActivity = (HCTabActivity) phone.launch(tabs);

        assertEquals(0, tabActivity.getCurrentTab());
        Activity createGroup = tabActivity.getCurrentActivity();
        assertTrue(createGroup instanceof HCCreateActivityGroup);
        assertTrue(shownIn((HCActivityGroupTemplate) createGroup) instanceof HCCreateMenuActivity);

        // The user taps the second tab.
        tabActivity.getTabWidget().getChildTabViewAt(1).performClick();
        // The tab switch from the click is only checked after settle has let the pending work run.
        phone.settle();

        assertEquals(1, tabActivity.getCurrentTab());
        Activity shareGroup = tabActivity.getCurrentActivity();
        assertTrue(shareGroup instanceof HCShareGroupActivity);
        assertTrue(shownIn((HCActivityGroupTemplate) shareGroup) instanceof HCShareActivity);
    }

    @Test
    public void createdAccountLogsInAgainByItselfOnTheNextStart() throws Exception {
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));
        HCActivityGroupTemplate initial = (HCActivityGroupTemplate) phone.top();
        phone.click(shownIn(initial), R.id.btn_create_account);

        Activity create = shownIn(initial);
        assertTrue(create instanceof HCCreateAccountActivty);
        // The random suffix keeps repeated runs against the same server from registering an
        // address that already exists.
        String email = "auto-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        ((EditText) create.findViewById(R.id.email)).setText(email);
        ((EditText) create.findViewById(R.id.password)).setText("secret1");
        ((EditText) create.findViewById(R.id.confirm_password)).setText("secret1");
        create.findViewById(R.id.btn_create_account).performClick();
        // Reaching the tab screen shows that the account was created and logged in, which leaves
        // the settings the restart depends on.
        phone.waitFor(HCTabActivity.class);

        // The user leaves the app and starts it again: the saved account logs in by itself.
        phone.close();
        // Phone.freshProcess is not called again, unlike in freshProcess(), so the settings saved
        // by the account creation carry over into the restarted app.
        phone = new Phone();
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));
        assertTrue("screen: " + phone.top(), phone.top() instanceof HCAutoLogin);
        // Two more seconds let the auto-login screen send its request; waitFor then expects the
        // tab screen that a successful login opens.
        phone.advance(Duration.ofSeconds(2));
        phone.waitFor(HCTabActivity.class);
    }
}
