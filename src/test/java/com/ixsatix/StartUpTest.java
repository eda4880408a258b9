package com.ixsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.hccreate.HCCreateMenuActivity;
import com.ixsatix.host.Phone;
import com.ixsatix.hcshare.HCShareActivity;
import com.ixsatix.hcshare.HCShareGroupActivity;
import com.ixsatix.loginactivities.HCChooseLoginTypeActivity;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;

import java.time.Duration;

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
    public void freshProcess() {
        // Robolectric keeps static fields between tests of one JVM; a new process has no open
        // database (no session).
        HCDataBase.getInstance().closeDataBase();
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

    /** The activity whose view is on top of a group's history. */
    private static Activity shownIn(HCActivityGroupTemplate group) {
        View top = group.history.get(group.history.size() - 1);
        return group.getLocalActivityManager().getActivity((String) top.getTag());
    }
}
