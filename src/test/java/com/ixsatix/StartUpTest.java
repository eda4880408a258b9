package com.ixsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));

        Activity screen = phone.top();
        assertTrue("screen: " + screen, screen instanceof HCInitialGroupActivity);
        assertTrue(shownIn((HCActivityGroupTemplate) screen) instanceof HCChooseLoginTypeActivity);
    }

    @Test
    public void loggedInSessionOpensTheCreateMenuThenShare() {
        // What a successful e-mail login leaves (HCLoginActivity, HCServerApi.loginToHighlightCam),
        // then the tab screen started as HCLoginActivityTemplate.AppStartupListener starts it.
        HCSettings settings = HCSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setAutoLoginEmail("user@example.com");
        settings.setAutoLoginPword("secret");
        settings.setAutoLoginName("user@example.com");
        settings.setLoginType(HCLoginType.HighlightCam);
        settings.setSessionCookie("sessionid=1");
        Intent tabs = new Intent(RuntimeEnvironment.getApplication(), HCTabActivity.class);
        tabs.putExtra("initaitTab", settings.getLastOpenedTab());

        HCTabActivity tabActivity = (HCTabActivity) phone.launch(tabs);

        assertEquals(0, tabActivity.getCurrentTab());
        Activity createGroup = tabActivity.getCurrentActivity();
        assertTrue(createGroup instanceof HCCreateActivityGroup);
        assertTrue(shownIn((HCActivityGroupTemplate) createGroup) instanceof HCCreateMenuActivity);

        // The user taps the second tab.
        tabActivity.getTabWidget().getChildTabViewAt(1).performClick();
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
        shownIn(initial).findViewById(R.id.btn_create_account).performClick();
        phone.settle();

        Activity create = shownIn(initial);
        assertTrue(create instanceof HCCreateAccountActivty);
        String email = "auto-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        ((EditText) create.findViewById(R.id.email)).setText(email);
        ((EditText) create.findViewById(R.id.password)).setText("secret1");
        ((EditText) create.findViewById(R.id.confirm_password)).setText("secret1");
        create.findViewById(R.id.btn_create_account).performClick();
        assertTrue(waitFor(HCTabActivity.class) instanceof HCTabActivity);

        // The user leaves the app and starts it again: the saved account logs in by itself.
        phone.close();
        phone = new Phone();
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), HCStartUpActivity.class));
        phone.advance(Duration.ofSeconds(2));
        assertTrue("screen: " + phone.top(), phone.top() instanceof HCAutoLogin);
        phone.advance(Duration.ofSeconds(2));
        assertTrue(waitFor(HCTabActivity.class) instanceof HCTabActivity);
    }

    /** Lets the app run, its server calls included, until the given screen is on top. */
    private Activity waitFor(Class<? extends Activity> screen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!screen.isInstance(phone.top()) && System.currentTimeMillis() < deadline) {
            phone.settle();
            Thread.sleep(20);
        }
        return phone.top();
    }

    /** The activity whose view is on top of a group's history. */
    private static Activity shownIn(HCActivityGroupTemplate group) {
        View top = group.history.get(group.history.size() - 1);
        return group.getLocalActivityManager().getActivity((String) top.getTag());
    }
}
