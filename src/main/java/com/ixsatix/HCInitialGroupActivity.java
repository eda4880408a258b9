/*
 * Decides where the app goes at launch. If the database is already open, the activity just closes;
 * otherwise it binds to the upload service and waits for the connection callback. That callback
 * releases the listener and binding and clears a notification. It may then show a pending URL
 * dialog, and dismissing the dialog binds again so the callback runs a second time. Routing then
 * picks the tab screen when an upload task is active, automatic login for a saved HighlightCam
 * login with any network, and the login-type chooser otherwise.
 */
package com.ixsatix;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.loginactivities.HCAutoLogin;
import com.ixsatix.loginactivities.HCChooseLoginTypeActivity;
import com.ixsatix.service.UploadManager;
import com.ixsatix.service.UploadNotificationHelper;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

public class HCInitialGroupActivity extends HCActivityGroupTemplate implements UploadManager.Listener {
    private HCSettings settings;
    //read settings
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = HCSettings.getInstance(getApplicationContext());
        HCMediaFilesWatcher.getInstance().refreshFolders();
        HCUtils.updateCrittercismUserName(getApplicationContext());

        // With the database already open, the activity finishes without binding, so
        // onConnectedToService never runs and no routing happens; the bind plus the listener are
        // what lead to that callback.
        if (HCDataBase.isDBOpen()) {
            finish();
        } else {
            UploadManager.bind(this);
            UploadManager.addListener(this, this);
        }
    }

    /**
     * The upload state, progress and connection callbacks are left empty; this activity reacts
     * only to onConnectedToService.
     */
    public void onUploadStateChange(UploadManager.Task task, UploadManager.TaskState oldState, UploadManager.TaskState newState, String error) {

    }

    public void onUploadProgress(UploadManager.Task task, int progress, int fileProgress) {

    }

    public void onConnectionStateChanged(boolean wifi, boolean mobile) {

    }

    public void onConnectedToService() {
        UploadManager.Task uploadTask = UploadManager.getTask("upload");
        // The listener is disabled and removed and the service unbound straight away, so this pass
        // releases the connection it was called for; the dismiss handler binds again to get a new
        // pass.
        UploadManager.enableListener(this, this, false);
        UploadManager.removeListener(this, this);
        UploadManager.unbind(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(78753);

        // A URL extra means a dialog comes before routing: OK opens that URL in a browser through
        // ACTION_VIEW, Cancel only closes it, and either way the dismiss listener starts a new
        // connection.
        if (getIntent().getStringExtra("com.ixsatix.should_show_dialog_with_url") != null) {
            final String url = getIntent().getStringExtra("com.ixsatix.should_show_dialog_with_url");
            String dialogMessage = getIntent().getStringExtra("com.ixsatix.dialog_message");
            AlertDialog updateToNextVersionDialog = new AlertDialog.Builder(this).create();
            updateToNextVersionDialog.setTitle(getString(R.string.app_name));
            updateToNextVersionDialog.setIcon(R.drawable.icon2);
            updateToNextVersionDialog.setMessage(dialogMessage);
            updateToNextVersionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri webPage = Uri.parse(url);
                    Intent browser = new Intent(Intent.ACTION_VIEW, webPage);
                    startActivity(browser);
                }
            });
            updateToNextVersionDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            updateToNextVersionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Routing resumes once the dialog is gone, through a fresh connection.
                    UploadManager.bind(HCInitialGroupActivity.this);
                    UploadManager.addListener(HCInitialGroupActivity.this, HCInitialGroupActivity.this);
                }
            });
            updateToNextVersionDialog.show();
            // Both extras are removed right after showing, so the second pass started from
            // onDismiss skips this branch and routes instead of reopening the dialog.
            getIntent().removeExtra("com.ixsatix.should_show_dialog_with_url");
            getIntent().removeExtra("com.ixsatix.dialog_message");
            return;
        }

        //if should start from share
        if (getIntent().getBooleanExtra("com.ixsatix.should_start_from_share", false)) {
            // Share launches record tab 1 as the last opened tab before any of the three routes
            // below is chosen.
            settings.setLastOpenedTab(1);
        }

        if (UploadManager.isTaskActive(uploadTask)) {
            //run upload
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), HCTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Movie-mode tasks ask the tab screen to run the upload on create; every other mode
            // asks for the share-side upload instead.
            if (uploadTask.getMode().equals(UploadManager.Mode.TASK_MOVIE)) {
                intent.putExtra("com.ixsatix.should_run_upload_on_create", true);
            } else {
                intent.putExtra("com.ixsatix.should_run_upload_on_share", true);
            }
            startActivity(intent);
            finish();
        }
        else if (settings.getHCLoggedInStatus() && settings.getLoginType().equals(HCLoginType.HighlightCam) && HCUtils.hasAnyConnection(this)) {
            // The upload notification is cleared on both login routes but not on the active-upload
            // route, where the task is still running.
            notificationManager.cancel(UploadNotificationHelper.NOTIFICATION_ID);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), HCAutoLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else { //show or start login activity
            notificationManager.cancel(UploadNotificationHelper.NOTIFICATION_ID);
            // Opens the chooser through the template's own startActivity overload; when offline
            // the chooser still opens and a toast asks the user to log in later.
            startActivity(HCChooseLoginTypeActivity.class, "Choose", false);
            if (!HCUtils.hasAnyConnection(this))
                Toast.makeText(this, getString(R.string.no_connection_please_try_to_login_later), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
