/*
 * Sets up the create tab's root menu and routes each button to its step, mostly by pushing a
 * screen into the parent HCCreateActivityGroup so it stays inside the create tab. On every resume
 * it redraws itself from HCSettings: the bitmask of visited steps marks buttons as selected, and
 * the subscription flag chooses between the plan panel and the credits panel. Clicks on the video
 * and music buttons set their bits in that mask before navigating, so the buttons show as selected
 * on return. When attached to a window it also resumes an interrupted movie upload, using the
 * extra that HCTabActivity read to open this tab.
 */
package com.ixsatix.hccreate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.purchase.HCPurchaseActivity;
import com.ixsatix.purchase.HCSubscriptionsActivity;
import com.ixsatix.upload.HCUploadActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

/**
 * Root screen of the create tab: one button per step of making a movie (clips, theme, music,
 * order, options, make) and the purchase screens.
 */
public class HCCreateMenuActivity extends HCActivityTemplate
{
    private View btnVideo;
    private View btnThemes;
    private View btnMusic;
    private View btnEdit;
    private View btnOptions;
    private View btnMake;
    private View btnBuy;
    private View btnBuySubscription;
    /**
     * Only one of creditsView and subscriptionsView is visible at a time; onResume chooses which.
     */
    private View creditsView;
    private View subscriptionsView;
    private TextView txtSubscriptionValue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_create_menu_activity);

        btnVideo = findViewById(R.id.btn_create_menu_video);
        btnThemes = findViewById(R.id.btn_create_menu_themes);
        btnMusic = findViewById(R.id.btn_create_menu_music);
        btnEdit = findViewById(R.id.btn_create_menu_edit);
        btnOptions = findViewById(R.id.btn_create_menu_options);
        btnMake = findViewById(R.id.btn_create_menu_make);
        btnBuy = findViewById(R.id.btn_create_menu_buy);
        btnBuySubscription = findViewById(R.id.btn_create_menu_buy_subscription);
        creditsView = findViewById(R.id.lt_create_menu_credits_view);
        subscriptionsView = findViewById(R.id.lt_create_menu_subscriptions_view);
        txtSubscriptionValue = (TextView)findViewById(R.id.txt_create_menu_subscription_value);

        // The activity is the listener for every button, and onClick tells them apart by comparing
        // the view with these fields.
        btnVideo.setOnClickListener(this);
        btnThemes.setOnClickListener(this);
        btnMusic.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnOptions.setOnClickListener(this);
        btnMake.setOnClickListener(this);
        btnBuy.setOnClickListener(this);
        btnBuySubscription.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Settings are read through the parent context, which is the hosting activity group.
        HCSettings settings = HCSettings.getInstance(getParent());

        // Steps already visited for the current movie are shown selected.
        int mask = settings.getCreateMovieMenuStateMask();
        // Each button tests its own bit, so a mask holding only CREATE_MENU_VIDEO and
        // CREATE_MENU_MUSIC selects those two and deselects the other three. Make, buy and
        // subscription buttons never show a selected state.
        btnVideo.setSelected((mask & HCSettings.CREATE_MENU_VIDEO) != 0);
        btnMusic.setSelected((mask & HCSettings.CREATE_MENU_MUSIC) != 0);
        btnEdit.setSelected((mask & HCSettings.CREATE_MENU_EDIT) != 0);
        btnThemes.setSelected((mask & HCSettings.CREATE_MENU_THEMES) != 0);
        btnOptions.setSelected((mask & HCSettings.CREATE_MENU_OPTIONS) != 0);

        // Subscription mode shows the plan; otherwise the movie credits and their purchase.
        if (settings.isSubscriptionMode())
        {
            subscriptionsView.setVisibility(View.VISIBLE);
            creditsView.setVisibility(View.GONE);
            // The plan name is read again on each resume, so a plan bought on another screen shows
            // up when the user comes back.
            txtSubscriptionValue.setText(getPlanName(settings));
        }
        else
        {
            subscriptionsView.setVisibility(View.GONE);
            creditsView.setVisibility(View.VISIBLE);
        }
    }

    private String getPlanName(HCSettings settings)
    {
        // Silver, Gold, Platinum and Diamond have their own names; every other level gets the
        // bronze plan name.
        switch (settings.getSubscriptionLevel())
        {
            case Silver:
                return getString(R.string.silver_plan);
            case Gold:
                return getString(R.string.gold_plan);
            case Platinum:
                return getString(R.string.platinum_plan);
            case Diamond:
                return getString(R.string.diamond_plan);
            default:
                return getString(R.string.bronze_plan);
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A movie upload that outlived the previous run is shown again, once, in restore mode.
        HCTabActivity tabActivity = HCTabActivity.getInstance();
        if (tabActivity != null)
        {
            Intent tabIntent = tabActivity.getIntent();
            if (tabIntent.getBooleanExtra("com.ixsatix.should_run_upload_on_create", false))
            {
                // The extra is removed from the tab activity's intent before the screen starts, so
                // a later attach of this window does not start the restore a second time.
                tabIntent.removeExtra("com.ixsatix.should_run_upload_on_create");
                Intent intent = new Intent(getParent(), HCUploadActivity.class);
                intent.putExtra(HCUploadActivity.UPLOADING_MODE, HCUploadActivity.UPLOADING_RESTORE);
                // The upload screen is pushed into the create group, so it stays inside this tab,
                // which HCTabActivity selected for this same extra.
                getHCCreateActivityGroup().startActivity(intent, "Uploading", false);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        HCCreateActivityGroup group = getHCCreateActivityGroup();
        HCSettings settings = HCSettings.getInstance(getParent());

        if (v == btnVideo)
        {
            // The bit is saved before leaving, so onResume marks this button as selected when the
            // user returns.
            settings.setCreateMovieMenuStateMask(settings.getCreateMovieMenuStateMask() | HCSettings.CREATE_MENU_VIDEO);
            group.startActivity(HCCreateVideoListActivity.class, "VideoListActivity");
        }
        else if (v == btnThemes)
        {
            group.startActivity(HCMovieThemesActivity.class, "MovieThemes");
        }
        else if (v == btnMusic)
        {
            // Of the five bits read in onResume, this screen sets only the video and music bits.
            settings.setCreateMovieMenuStateMask(settings.getCreateMovieMenuStateMask() | HCSettings.CREATE_MENU_MUSIC);
            group.startActivity(HCGenresActivity.class, "Genres");
        }
        else if (v == btnEdit)
        {
            group.startActivity(HCEditActivity.class, "VideoEditActivity");
        }
        else if (v == btnOptions)
        {
            group.startActivity(HCOptionsActivity.class, "Options");
        }
        else if (v == btnMake)
        {
            // A movie needs at least one selected clip.
            if (HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().size() == 0)
            {
                // The alert uses the parent's context, because this activity is embedded in the
                // group's window.
                HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.please_select_at_least_one_file).show();
            }
            else
            {
                Intent intent = new Intent(getParent(), HCUploadActivity.class);
                intent.putExtra(HCUploadActivity.UPLOADING_MODE, HCUploadActivity.UPLOADING_MOVIE);
                group.startActivity(intent, "Uploading");
            }
        }
        else if (v == btnBuy)
        {
            // The credits purchase is a dialog-style screen over the tabs.
            startActivity(new Intent(getParent(), HCPurchaseActivity.class));
        }
        else if (v == btnBuySubscription)
        {
            group.startActivity(HCSubscriptionsActivity.class, "Subscriptions");
        }
    }

    @Override
    protected String getPathForHelpAction()
    {
        return "create";
    }

    protected HCCreateActivityGroup getHCCreateActivityGroup()
    {
        // The cast expects the parent to be the create group, since every step screen is pushed
        // through it.
        return (getParent() == null) ? null : (HCCreateActivityGroup)getParent();
    }
}
