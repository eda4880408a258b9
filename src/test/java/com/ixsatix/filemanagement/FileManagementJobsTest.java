package com.ixsatix.filemanagement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatix.AppTestRunner;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.host.Phone;
import com.ixsatix.host.StandInUser;
import com.ixsatix.hcsettings.HCSettingActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * File management (Settings): reachable only in the subscriptions mode; storage charts, the cloud
 * file list, and deleting files with a refund for the movies that can be refunded.
 */
@RunWith(AppTestRunner.class)
public class FileManagementJobsTest {

    private Phone phone;
    private HCSettings settings;

    @Before
    public void freshProcess() throws Exception {
        Phone.freshProcess();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        settings = HCSettings.getInstance(RuntimeEnvironment.getApplication());
        phone = new Phone();
    }

    @After
    public void leave() {
        phone.close();
    }

    @Test
    public void fileManagerIsGatedByTheModeThenDeletesCloudFilesRefundingWhatItCan() throws Exception {
        StandInUser ann = StandInUser.register("ann");
        String clip = ann.uploadClip();
        ann.makeMovie(clip, "Private");
        String shared = ann.makeMovie(clip, "Public");
        ann.post("share_video/", "uuid", shared, "share_type", "Feed");
        ann.openTabs(phone, 0);

        // The store mode (the default, with the mode switcher hidden) offers no file manager.
        HCSettingActivity menu = openSettings();
        assertEquals(View.GONE, menu.findViewById(R.id.btn_settings_filemanager).getVisibility());
        phone.top().finish();
        phone.settle();

        // In the subscriptions mode the account reaches it.
        settings.setApplicationMode(HCSettings.APPLICATION_MODE_SUBSCRIPTIONS);
        menu = openSettings();
        phone.click(menu, R.id.btn_settings_filemanager);
        HCFileManagementActivity charts = phone.shown(HCFileManagementActivity.class);
        TextView server = (TextView) charts.findViewById(R.id.txt_file_management_server_space);
        long used = ann.post("get_usage/").getLong("total_size");
        phone.until(() -> server.getText().toString().equals(String.format(
                charts.getString(R.string.format_size_of_size_is_being_used), HCUtils.getSize(used), HCUtils.getSize(1L << 30))));

        // The cloud list holds both movies; all are selected and deleted.
        phone.click(charts, R.id.btn_file_management_server);
        HCFileStorageListActivity files = phone.shown(HCFileStorageListActivity.class);
        ListView list = (ListView) files.findViewById(R.id.list_file_management_server);
        phone.until(() -> noProgress() && list.getAdapter().getCount() >= 2);
        files.findViewById(R.id.btn_select_all).performClick();
        assertEquals(2, files.getCurrentSelectedFiles());
        phone.click(files, R.id.btn_delete);
        phone.dialog().findViewById(android.R.id.button1).performClick();
        phone.until(() -> noProgress() && files.getCurrentSelectedFiles() == 0 && movies(ann) == 0);

        // The movie never shared was refunded: of 10 credits, 2 went on the movies, 1 came back,
        // and a new movie now leaves 8.
        JSONObject render = ann.post("render/", "uuids", clip, "film_name", "Probe", "title", "Probe");
        assertEquals(8, render.getInt("credits"));
    }

    /** MENU, then Settings, as the user opens it from a tab. */
    private HCSettingActivity openSettings() {
        Activity group = ((HCTabActivity) phone.top()).getCurrentActivity();
        shadowOf(group).clickMenuItem(R.id.menu_item_setting);
        phone.settle();
        return phone.shown(HCSettingActivity.class);
    }

    private static int movies(StandInUser user) {
        try {
            return user.post("my_files/", "filter", "minimovies", "limit", "50", "offset", "0").getInt("total_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean noProgress() {
        return !(phone.dialog() instanceof ProgressDialog);
    }
}
