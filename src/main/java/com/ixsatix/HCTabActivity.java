package com.ixsatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.hcfeed.HCFeedGroupActivity;
import com.ixsatix.hcshare.HCShareGroupActivity;
import com.ixsatix.service.UploadService;
import com.ixsatix.utilities.HCSettings;

/**
 * The tab screen: 0 create, 1 share, 2 feed, each tab an activity group. It owns the database
 * connection while it runs, so an open database means a session is running in this process.
 */
public class HCTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

    private static final String TAB_CHANGED_ACTION = "com.ixsatix.should_update_tab_root_activity)";
    private static final String TAB_INDEX_EXTRA = "com.ixsatix.tab_activity_index";
    private static final String MOVIE_CREATION_DIALOG_DID_DISAPPEAR = "com.ixsatix.movie_creation_dialog_did_disappear";

    private static HCTabActivity instance = null;

    private boolean isStarted = false;
    private boolean isResumed = false;
    private AlertDialog movieCreationDialog;
    private BroadcastReceiver movieUploadReceiver;

    public static HCTabActivity getInstance() {
        return instance;
    }

    /**
     * True while the tab screen is in front and takes input.
     */
    public static boolean isOnScreen() {
        return instance != null && instance.isResumed;
    }

    /**
     * True while the tab screen is visible, also under a dialog-style activity of the app.
     */
    public static boolean isApplicationActive() {
        return instance != null && instance.isStarted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HCSettings settings = HCSettings.getInstance(getApplicationContext());
        Intent intent = getIntent();
        boolean runUploadOnCreate = intent.getBooleanExtra("com.ixsatix.should_run_upload_on_create", false);
        boolean runUploadOnShare = intent.getBooleanExtra("com.ixsatix.should_run_upload_on_share", false);

        // A cold start from the splash has no session yet: HCInitialGroupActivity routes it to an
        // upload in progress, the auto-login or the login-type screen, and those come back here
        // with the tab to open or the upload to resume.
        if (!HCDataBase.isDBOpen() && !intent.hasExtra("initaitTab") && !runUploadOnCreate && !runUploadOnShare) {
            startActivity(new Intent(getApplicationContext(), HCInitialGroupActivity.class));
            finish();
            return;
        }

        instance = this;

        if (!HCDataBase.getInstance().openDataBase(getApplicationContext())) {
            AlertDialog dbAlert = new AlertDialog.Builder(this).create();
            dbAlert.setTitle(getString(R.string.alert_fatal_error_title));
            dbAlert.setIcon(R.drawable.icon2);
            dbAlert.setMessage(getString(R.string.alert_cant_open_database));
            dbAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            dbAlert.setCancelable(false);
            dbAlert.show();
            return;
        }
        // The movie being built, as HCEditActivity saved it when it last stopped.
        HCMediaFilesWatcher.getInstance().loadSelectedFiles(getApplicationContext());

        setContentView(R.layout.hc_tab_activity);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("create")
                .setIndicator(getString(R.string.create), getResources().getDrawable(R.drawable.tab_create_selector))
                .setContent(new Intent(this, HCCreateActivityGroup.class)));
        tabHost.addTab(tabHost.newTabSpec("share")
                .setIndicator(getString(R.string.share), getResources().getDrawable(R.drawable.tab_share_selector))
                .setContent(new Intent(this, HCShareGroupActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("feed")
                .setIndicator(getString(R.string.feed), getResources().getDrawable(R.drawable.tab_feed_selector))
                .setContent(new Intent(this, HCFeedGroupActivity.class)));

        // An upload to resume opens the tab whose screens show it; otherwise the tab given by the
        // login screens, else the one open last time.
        int tab = intent.getIntExtra("initaitTab", settings.getLastOpenedTab());
        if (runUploadOnCreate) {
            tab = 0;
        } else if (runUploadOnShare) {
            tab = 1;
        }
        // The listener comes after the tabs, so adding them does not overwrite the remembered tab.
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(tab);

        movieUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showMovieCreationDialog();
            }
        };
        registerReceiver(movieUploadReceiver, new IntentFilter(UploadService.DID_START_MOVIE_UPLOAD));
    }

    /**
     * Remembers the tab and tells the root screens which tab is now shown.
     */
    @Override
    public void onTabChanged(String tabId) {
        int index = getTabHost().getCurrentTab();
        HCSettings.getInstance(getApplicationContext()).setLastOpenedTab(index);
        Intent tabChanged = new Intent(TAB_CHANGED_ACTION);
        tabChanged.putExtra(TAB_INDEX_EXTRA, index);
        sendBroadcast(tabChanged);
    }

    public void selectTab(int index) {
        getTabHost().setCurrentTab(index);
    }

    public int getCurrentTab() {
        return getTabHost().getCurrentTab();
    }

    public boolean isShowingMovieCreationDialog() {
        return movieCreationDialog != null && movieCreationDialog.isShowing();
    }

    /**
     * A movie upload has started: the user may go on using the other tabs meanwhile. When the
     * dialog goes away the share screen may show the progress it held back.
     */
    private void showMovieCreationDialog() {
        if (isShowingMovieCreationDialog()) {
            return;
        }
        movieCreationDialog = new AlertDialog.Builder(this).create();
        movieCreationDialog.setTitle(getString(R.string.app_name));
        movieCreationDialog.setIcon(R.drawable.icon2);
        movieCreationDialog.setMessage(getString(R.string.your_video_is_in_process_you_may_use_other_features_of_hc));
        movieCreationDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        movieCreationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sendBroadcast(new Intent(MOVIE_CREATION_DIALOG_DID_DISAPPEAR));
            }
        });
        movieCreationDialog.show();
    }

    /**
     * Re-applies the current theme to the screen on top of the selected tab's group.
     */
    public void updateThemeOnCurrentTab() {
        Activity current = getCurrentActivity();
        if (current instanceof HCActivityGroupTemplate) {
            HCActivityGroupTemplate group = (HCActivityGroupTemplate) current;
            if (group.history.size() > 0) {
                View top = group.history.get(group.history.size() - 1);
                Activity screen = group.getLocalActivityManager().getActivity((String) top.getTag());
                if (screen instanceof HCActivityTemplate) {
                    ((HCActivityTemplate) screen).refreshTheme();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        isStarted = false;
        super.onStop();
    }

    /**
     * Leaving the tab screen (quit, log out) ends the session: the database closes at once, so a
     * routing started right after it sees no session.
     */
    @Override
    public void finish() {
        super.finish();
        if (instance == this) {
            HCDataBase.getInstance().closeDataBase();
        }
    }

    @Override
    protected void onDestroy() {
        if (movieUploadReceiver != null) {
            unregisterReceiver(movieUploadReceiver);
            movieUploadReceiver = null;
        }
        if (movieCreationDialog != null && movieCreationDialog.isShowing()) {
            movieCreationDialog.dismiss();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
