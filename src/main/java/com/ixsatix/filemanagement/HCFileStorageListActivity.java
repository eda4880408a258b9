/*
 * Lets the user browse, select, filter and delete media files in two lists: files on the device
 * and files on the server, with two radio buttons switching between them. The server list is
 * fetched in pages through HCServerApi and cached in HCMediaFilesWatcher so it can be reused
 * later; the local list comes from HCMediaFilesWatcher and is reloaded when the watcher's version
 * changes. Selection is stored on each file object, and a label shows the total size of the
 * selected files in the visible list. Deleting server files first refunds the eligible ones one
 * request at a time, then mass-deletes the rest, then reloads the list from offset 0. The fields
 * isUpdating, updateMode and progressDialog are shared by the asynchronous callbacks, and
 * isUpdating allows only one server-list request at a time.
 */
package com.ixsatix.filemanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.adapter.FileManagementListAdapter;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.preview.HCImagePreviewActivity;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside an activity group: every dialog is built on getParent(), and list popups are shown
 * by casting the parent to HCActivityGroupTemplate. The class also listens for the filter dialog's
 * dismissal and for changes to the two radio buttons.
 */
public class HCFileStorageListActivity extends HCActivityTemplate implements DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {
    
    /**
     * When this intent extra is true, the screen opens on the server list and fetches the first
     * page if no cached server files exist.
     */
    public static final String EXTRA_START_FROM_CLOUD="startFromCloud";

    private ListView localListView;
    private PullToRefreshListView serverListView;
    private RadioButton radioLocal;
    private RadioButton radioServer;
    private TextView selectedLabel;
    private Button mClearButton;
    private Button mSelectAllButton;
    private Button mDeleteButton;
    private Button mFilterButton;
    private ProgressDialog progressDialog = null;

    private FileManagementListAdapter localAdapter;
    private FileManagementListAdapter serverAdapter;

    /**
     * The same list object is handed to the server adapter and, after each successful load, to
     * HCMediaFilesWatcher. Refreshes clear it and fill it again in place.
     */
    private ArrayList<HCServerMediaFile> serverFiles = new ArrayList<HCServerMediaFile>();
    /**
     * Page size. A first REFRESH asks for 20 rows, and each UPDATE asks for the next 20, starting
     * at the current list size.
     */
    private static final int OFFSET_INCREMENT = 20;
    /**
     * Set just before a server-list request is sent and cleared in both of its callbacks.
     * getServerFiles returns without doing anything while this is true.
     */
    private boolean isUpdating = false;
    /**
     * True once the server list has content or a load has finished. Switching to the server tab
     * starts a load only while this is false.
     */
    private boolean wasUpdate = false;
    /**
     * Mode of the request in flight. The response callback reads it to decide whether to replace
     * the list and carry the selection over, or to append rows.
     */
    private UpdateMode updateMode;
    /**
     * Set for the whole of a loadMedia scan so that onAttachedToWindow does not start a second
     * scan.
     */
    private boolean isUpdatingLocalFiles = false;
    /**
     * Watcher version seen at the last local load. Starting at -1 makes the first updateLocalFiles
     * check reload the list, unless the watcher also reports -1.
     */
    private int filesVersion = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hc_file_storage_list_activity);

        localListView = (ListView) findViewById(R.id.list_file_management_local);
        serverListView = (PullToRefreshListView) findViewById(R.id.list_file_management_server);
        radioLocal = (RadioButton) findViewById(R.id.radio_file_manager_local);
        radioServer = (RadioButton) findViewById(R.id.radio_file_manager_server);
        mClearButton = (Button) findViewById(R.id.btn_clear);
        mSelectAllButton = (Button) findViewById(R.id.btn_select_all);
        mDeleteButton = (Button) findViewById(R.id.btn_delete);
        mFilterButton = (Button) findViewById(R.id.btn_filter);
        selectedLabel = (TextView) findViewById(R.id.txt_file_manager_selected);

        // Each adapter gets its own AdapterListener instance. Both adapters use getParent() as
        // their context.
        localAdapter = new FileManagementListAdapter(getParent());
        localListView.setAdapter(localAdapter);
        localAdapter.setListener(new AdapterListener());

        serverAdapter = new FileManagementListAdapter(getParent());
        serverAdapter.setMode(FileManagementListAdapter.Mode.SERVER);
        serverListView.setAdapter(serverAdapter);
        serverAdapter.setListener(new AdapterListener());

        radioLocal.setOnCheckedChangeListener(this);
        radioServer.setOnCheckedChangeListener(this);

        // Reuses the server list cached by an earlier visit, so reopening the screen does not need
        // a network call.
        if(HCMediaFilesWatcher.getInstance().getManagerServerFiles() != null){
        	serverFiles = HCMediaFilesWatcher.getInstance().getManagerServerFiles();
            serverAdapter.setServerMediaFiles(serverFiles);
        }
        if (getIntent().getBooleanExtra(EXTRA_START_FROM_CLOUD, false)) {
            serverListView.setVisibility(View.VISIBLE);
            localListView.setVisibility(View.GONE);
            radioServer.setChecked(true);
            // Hides the adapter's loading-more state until a response supplies total_count.
            serverAdapter.setShouldShowUpdating(false);
            // Fetches only when the cache was empty. A cached list is shown as it is until the
            // user pulls to refresh.
            if (serverFiles.size() == 0){
            	getServerFiles(UpdateMode.REFRESH);
            }
        } else {
            serverListView.setVisibility(View.GONE);
            localListView.setVisibility(View.VISIBLE);
        }

        // A non-empty cache counts as already loaded, so switching to the server tab will not
        // fetch again.
        wasUpdate = (serverFiles.size() > 0);

        serverListView.setOnScrollListener(new ScrollPopupAdapter() {
            @Override
            public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the shared date of the first visible server row as a popup. The count
                // check and the null check keep getItem within range, and the popup appears only
                // while the server tab is selected.
                if (serverAdapter.getCount() > firstVisibleItem
                        && radioServer.isChecked()
                        && serverAdapter.getItem(firstVisibleItem) != null) {
                    String text = ((HCServerMediaFile) serverAdapter.getItem(firstVisibleItem)).getSharedDate();

                    if (text != null) {
                    	((HCActivityGroupTemplate) getParent()).showListPopupWithText(text);
                    }
                }
            }
            @Override
            public void wantsToRemovePopup() {
            	((HCActivityGroupTemplate) getParent()).removeListPopup();
            }
        });

        localListView.setOnScrollListener(new ScrollPopupAdapter() {
            @Override
            public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same popup for the local list, using the file date. There is no null check on
                // the item here.
                if (localAdapter.getCount() > firstVisibleItem
                        && radioLocal.isChecked()) {
                    String text = ((HCLocalMediaFile) localAdapter.getItem(firstVisibleItem)).getDate();

                    if (text != null) {
                        ((HCActivityGroupTemplate) getParent()).showListPopupWithText(text);
                    }
                }
            }
            @Override
            public void wantsToRemovePopup() {
            	((HCActivityGroupTemplate) getParent()).removeListPopup();
            }
        });

        serverListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down reloads from offset 0, with as many rows as are already loaded.
                getServerFiles(UpdateMode.REFRESH);
            }
        });

        mClearButton.setOnClickListener(this);
        mSelectAllButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mFilterButton.setOnClickListener(this);
        
        // The label is computed from the current selection, which may include selections kept on
        // cached server files.
        updateSelectedLabel();
    }
    
    /**
     * Changes only the list of the checked radio button. It sets the flag directly on each file
     * object, then notifies the adapter so the check boxes redraw.
     */
    private void setCurrentListSelected(boolean mSelected) {
        if (radioLocal.isChecked()) {
            for (HCLocalMediaFile file : localAdapter.getLocalMediaFiles()) {
                file.setSelected(mSelected);
            }
            localAdapter.notifyDataSetChanged();
        } else {
            for (HCServerMediaFile file : serverAdapter.getServerMediaFiles()) {
                file.setSelected(mSelected);
            }
            serverAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_filter:
            // The dialog edits either the local or the server settings, depending on the current
            // tab. Any dismissal, even without changes, reloads the list through onDismiss.
            HCFileManagementFilterDialog.Mode mode;
            if (radioLocal.isChecked()) {
                mode = HCFileManagementFilterDialog.Mode.LOCAL;
            } else {
                mode = HCFileManagementFilterDialog.Mode.SERVER;
            }
            HCFileManagementFilterDialog dialog = new HCFileManagementFilterDialog(getParent(), mode);
            dialog.setOnDismissListener(this);
            dialog.show();
            break;
        case R.id.btn_clear:
            setCurrentListSelected(false);
            updateSelectedLabel();
            break;
        case R.id.btn_select_all:
            setCurrentListSelected(true);
            updateSelectedLabel();
            break;
        case R.id.btn_delete:
            // Asks for confirmation only when something is selected. The message is formatted with
            // the selected count, which is counted again here.
            if (getCurrentSelectedFiles() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();

                int title = R.string.are_you_shure_you_want_to_delete_x_server_files;
                if (radioLocal.isChecked()) {
                    title = R.string.are_you_shure_you_want_to_delete_x_local_files;
                }
                alertDialog.setMessage(String.format(getParent().getString(title), getCurrentSelectedFiles()));
                alertDialog.setButton(getParent().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Server deletion splits the selection by
                        // HCUtils.canRefundServerMediaFile. For example, with 3 selected and 1
                        // refundable, that one is refunded first and the other 2 are then
                        // mass-deleted.
                        if (!radioLocal.isChecked()) {
                            ArrayList<String> filesToDelete = new ArrayList<String>();
                            ArrayList<String> filesToRefund = new ArrayList<String>();
                            for (HCServerMediaFile file : serverAdapter.getServerMediaFiles()) {
                                if (file.isSelected()) {
                                    if (HCUtils.canRefundServerMediaFile(file)) {
                                        filesToRefund.add(file.getUUID());
                                    } else {
                                        filesToDelete.add(file.getUUID());
                                    }
                                }
                            }

                            // The refund chain deletes filesToDelete itself once every refund is
                            // done, so it replaces the direct delete call.
                            if (filesToRefund.size() > 0) {
                                refundSelectedServerFiles(filesToRefund, filesToDelete);
                            } else {
                                deleteSelectedServerFiles(filesToDelete);
                            }

                        } else {
                            // Deletes the files from the device, then removes any server copies
                            // recorded for them.
                            deleteSelectedLocalFiles();
                        }
                    }
                });
                // The No button has an empty handler, so it only closes the dialog.
                alertDialog.setButton2(getParent().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Counts the selected files in the visible list only, walking the whole adapter list on each
     * call.
     */
    public int getCurrentSelectedFiles() {
        int mTotal = 0;
        if (radioLocal.isChecked()) {
            for (HCLocalMediaFile file : localAdapter.getLocalMediaFiles()) {
                if (file.isSelected()) {
                    mTotal++;
                }
            }
        } else {
            for (HCServerMediaFile file : serverAdapter.getServerMediaFiles()) {
                if (file.isSelected()) {
                    mTotal++;
                }
            }
        }
        return mTotal;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (radioLocal.isChecked()) {
            loadMedia();
        } else {
            getServerFiles(UpdateMode.REFRESH);
        }
    }
    
    /**
     * REFRESH reloads from offset 0 and behind a blocking progress dialog. Its limit is the number
     * of rows already loaded, so the depth the user scrolled to is kept: with 45 loaded it asks
     * for rows 0 to 44. With none loaded it asks for 20. UPDATE asks for 20 more after the current
     * size: with 40 loaded it asks for rows 40 to 59, with no dialog.
     */
    private void getServerFiles(UpdateMode mUpdate) {
        if (!isUpdating) {
            // Called in both modes, before the guard flag is set.
            serverListView.prepareForRefresh();

            updateMode = mUpdate;
            int offset;
            int limit;
            if (updateMode.equals(UpdateMode.REFRESH)) {
                offset = 0;
                if (serverFiles.size() == 0) {
                    limit = OFFSET_INCREMENT;
                } else {
                    limit = serverFiles.size();
                }
                progressDialog = ProgressDialog.show(getParent(), getText(R.string.app_name),
                        getParent().getString(R.string.getting_movie_list), false, false);
            } else {
                offset = serverFiles.size();
                limit = OFFSET_INCREMENT;
            }
            isUpdating = true;

            // Sort, order and cloud type are read under the SERVER mode key, which is the key the
            // filter dialog writes to in SERVER mode.
            HCSettings settings = HCSettings.getInstance(getParent());
            HCServerApi.getInstance().getListOfMyFilesToManage(offset, limit,
                    settings.getFileManagerSortType(HCFileManagementFilterDialog.Mode.SERVER.toString()),
                    settings.getFileManagerOrderType(HCFileManagementFilterDialog.Mode.SERVER.toString()),
                    settings.getFileManagerCloudType(HCFileManagementFilterDialog.Mode.SERVER.toString()),
                    new HCServerApi.Listener() {

                        @Override
                        public void requestDidFinish(JSONObject response) {
                            isUpdating = false;
                            wasUpdate = true;
                            // On REFRESH, the UUIDs of selected files are saved before the list is
                            // cleared so the selection survives the reload. On UPDATE, new rows
                            // are appended and the selection of existing rows is left untouched.
                            HashSet<String> selectedUUIDS = null;
                            if (updateMode.equals(UpdateMode.REFRESH)) {
                                selectedUUIDS = new HashSet<String>();
                                for (HCServerMediaFile file : serverFiles) {
                                    if (file.isSelected()) {
                                        selectedUUIDS.add(file.getUUID());
                                    }
                                }

                                serverFiles.clear();
                            }

                            // Rows that fail to parse are skipped one by one. A missing "videos"
                            // array adds nothing, which leaves the list empty after a REFRESH.
                            try {
                                JSONArray rows = response.getJSONArray("videos");
                                int size = rows.length();
                                for (int i = 0; i < size; i++) {
                                    try {
                                        HCServerMediaFile file = new HCServerMediaFile(rows.getJSONObject(i));
                                        serverFiles.add(file);
                                    } catch (JSONException e) {
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            try {
                                // The adapter keeps showing loading-more while fewer rows than
                                // total_count are held. For example, 40 of 57 gives true. A
                                // missing count turns it off.
                                int totalCount = response.getInt("total_count");
                                serverAdapter.setShouldShowUpdating(serverFiles.size() >= totalCount
                                        ? false
                                        : true);
                            } catch (JSONException e) {
                                serverAdapter.setShouldShowUpdating(false);
                            }

                            // Rows whose UUID was not saved become unselected. The check is
                            // skipped when nothing was selected, so parsed rows keep their own
                            // flags.
                            if (selectedUUIDS != null && selectedUUIDS.size() > 0) {
                                for (HCServerMediaFile file : serverFiles) {
                                    file.setSelected(selectedUUIDS.contains(file.getUUID()));
                                }
                            }
                            serverAdapter.setServerMediaFiles(serverFiles);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            serverListView.onRefreshComplete();
                            updateSelectedLabel();
                            // Caches the list so that the next onCreate can show it without
                            // fetching.
                            HCMediaFilesWatcher.getInstance().setManagerServerFiles(serverFiles);
                        }

                        @Override
                        public void requestDidFail(Exception error) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            isUpdating = false;
                            HCUtils.getAlertDialog(getParent(), R.string.error, R.string.please_try_again_error).show();
                            serverListView.onRefreshComplete();
                        }
                    });
        }
    }

    /**
     * Adds up getSize of the selected files in the visible list, using a long so large totals do
     * not overflow. HCUtils.getSize formats the total for the label.
     */
    private void updateSelectedLabel() {
        long mTotal = 0;
        if (radioLocal.isChecked()) {
            for (HCLocalMediaFile file : localAdapter.getLocalMediaFiles()) {
                if (file.isSelected()) {
                    mTotal = mTotal + file.getSize();
                }
            }
        } else {
            for (HCServerMediaFile file : serverAdapter.getServerMediaFiles()) {
                if (file.isSelected()) {
                    mTotal = mTotal + file.getSize();
                }
            }
        }

        selectedLabel.setText(String.format(getParent().getString(R.string.file_management_selected), HCUtils.getSize(mTotal)));
    }

    /**
     * Copies the selection onto a freshly loaded list by matching file paths against the adapter's
     * current list. It must run before the new list is given to the adapter. When nothing was
     * selected, the new list's flags are left as they came.
     */
    private void updateLocalFilesUsingNewData(ArrayList<HCLocalMediaFile> files) {
        HashSet<String> selectedFiles = new HashSet<String>();
        for (HCLocalMediaFile file : localAdapter.getLocalMediaFiles()) {
            if (file.isSelected()) {
                selectedFiles.add(file.getFilePath());
            }
        }
        
        if (selectedFiles.size() > 0) {
            for (HCLocalMediaFile file : files) {
                file.setSelected(selectedFiles.contains(file.getFilePath()));
            }
        }
    }

    /**
     * Full rescan through HCMediaFilesWatcher, which is given a non-cancelable progress dialog
     * with a range of 0 to 100. The Runnable passed in runs when the rescan is done and installs
     * the result.
     */
    private void loadMedia() {
    	
    	isUpdatingLocalFiles = true;
    	
    	Context context = getApplicationContext();
        final ProgressDialog p = new ProgressDialog(getParent());
        p.setMessage(context.getString(R.string.loading_in_progress));
        p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        p.setMax(100);
        p.setCancelable(false);
        p.show();
        HCMediaFilesWatcher.getInstance().updateFiles(getParent(), p,
                new Runnable() {

                    @Override
                    public void run() {

                        p.dismiss();
                        ArrayList<HCLocalMediaFile> files = HCMediaFilesWatcher.getInstance().getManagerLocalFiles();
                        // Must run before setLocalMediaFiles, because the merge reads the
                        // selection from the list the adapter still holds.
                        updateLocalFilesUsingNewData(files);
                        localAdapter.setLocalMediaFiles(files);
                        // Recording the version lets later updateLocalFiles calls skip reloading
                        // while nothing has changed.
                        filesVersion = HCMediaFilesWatcher.getInstance().getFilesVersion();
                        isUpdatingLocalFiles = false;
                        updateSelectedLabel();
                    }
                });
    }

    /**
     * Rescans when the watcher asks for it. Otherwise it reuses the watcher's list only if its
     * version differs from the one last loaded, and falls back to a rescan when that list is null.
     * With the same version it does nothing.
     */
    private void updateLocalFiles() {
        if (HCMediaFilesWatcher.getInstance().shouldUpdateFiles()) {
            loadMedia();
        } else {
            if (filesVersion != HCMediaFilesWatcher.getInstance().getFilesVersion()) {
                ArrayList<HCLocalMediaFile> files = HCMediaFilesWatcher.getInstance().getManagerLocalFiles();
                if (files != null) {
                    updateLocalFilesUsingNewData(files);
                    localAdapter.setLocalMediaFiles(files);
                    updateSelectedLabel();
                } else {
                    loadMedia();
                }
            }
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
        	((HCActivityGroupTemplate) getParent()).removeListPopup();
            if (buttonView.getId() == R.id.radio_file_manager_local) {
                serverListView.setVisibility(View.GONE);
                localListView.setVisibility(View.VISIBLE);
                updateLocalFiles();
            } else {
                serverListView.setVisibility(View.VISIBLE);
                localListView.setVisibility(View.GONE);
                // Fetches only when no request is running and nothing has loaded yet. A list that
                // was loaded earlier is shown as it is.
                if (!isUpdating && !wasUpdate){
                	getServerFiles(UpdateMode.REFRESH);
                }
            }

            // update the label shortly after the visibility change
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    updateSelectedLabel();
                }
            }, 50);
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        if (radioLocal.isChecked() && !isUpdatingLocalFiles) {
            updateLocalFiles();
        }
        super.onAttachedToWindow();
    }
    
    /**
     * Receives callbacks from both adapters. Each method checks the file type or the current tab
     * itself.
     */
    private class AdapterListener extends FileManagementListAdapter.Listener {

        @Override
        public void onPressedThumb(MediaFile mFile) {
            // Previews only server files that report canPreview. The path is the downloaded copy
            // if there is one, otherwise the local file the database records as uploaded under
            // that UUID. A video needs a path to open, while an image preview starts even when the
            // path is null.
            if (mFile instanceof HCServerMediaFile && ((HCServerMediaFile) mFile).canPreview()) {
                HCServerMediaFile serverClip = (HCServerMediaFile) mFile;
                String path = serverClip.getDownloadedFilePath();
                if (path == null) {
                    path = HCDataBase.getInstance().getLocalFilePathForUploadedUUID(serverClip.getUUID());
                }

                if (serverClip.getMediaType().equals(MediaType.Video) && path != null) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCVideoPreviewActivity.class);
                    i.putExtra("path", path);
                    startActivity(i);
                } else if (serverClip.getMediaType().equals(MediaType.Image)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCImagePreviewActivity.class);
                    i.putExtra("path", path);
                    i.putExtra("angle", path);
                    startActivity(i);
                }
            }
        }

        @Override
        public void onShouldUpdate() {
            if (radioServer.isChecked() && !isUpdating) {
                getServerFiles(UpdateMode.UPDATE);
            }
        }

        @Override
        public void onSelectedFile(MediaFile mFile) {
            updateSelectedLabel();
        }
    }

    /**
     * Walks the list backwards so that remove(i) never shifts indices still to be visited. For
     * example, with rows 2 and 5 selected, removing 5 first leaves 2 where it was. A file that
     * cannot be deleted is deselected and kept in the list.
     */
    private void deleteSelectedLocalFiles() {

        ArrayList<String> files = new ArrayList<String>();

        for (int i = localAdapter.getLocalMediaFiles().size() - 1; i >= 0; i--) {
            HCLocalMediaFile file = localAdapter.getLocalMediaFiles().get(i);
            if (file.isSelected()) {
                File f = new File(file.getFilePath());
                if (f.delete()) {

                    HCMediaFilesWatcher.getInstance().deleteFile(getParent(), file.getFilePath());
                    // Collects the server UUIDs recorded for each deleted local file, so their
                    // server copies are removed by the mass delete below.
                    ArrayList<String> uuids = HCDataBase.getInstance().getAllUUIDsForLocalFile(file);
                    if (uuids != null && uuids.size() > 0) {
                        files.addAll(uuids);
                    }
                    localAdapter.getLocalMediaFiles().remove(i);
                } else {
                    file.setSelected(false);
                    Log.e("TEST", "cannot delete file");
                }
            }
        }
        
        localAdapter.notifyDataSetChanged();

        // Does nothing when no UUIDs were collected.
        deleteSelectedServerFiles(files);

    }

    /**
     * Refunds the head of filesToRefund, removes it after either success or failure, then calls
     * itself again, so only one refund request is in flight at a time. For example, refunding a
     * and b with c to delete runs a, then b, then mass-deletes c. Failures are not reported to the
     * user.
     */
    private void refundNextServerFileFromList(final ArrayList<String> filesToRefund, final ArrayList<String> filesToDelete) {
        if (filesToRefund.size() == 0) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // When the refunds run out, the shared progress dialog is closed before either the
            // mass delete, which opens its own dialog, or a reload.
            if (filesToDelete != null && filesToDelete.size() != 0) {
                deleteSelectedServerFiles(filesToDelete);
            } else {
                // Clearing first makes the refresh ask only for the first 20 rows and forget any
                // saved selection.
                serverFiles.clear();
                getServerFiles(UpdateMode.REFRESH);
            }
        } else {
            HCServerApi.getInstance().refundMovie(filesToRefund.get(0), new HCServerApi.Listener() {

                @Override
                public void requestDidFinish(JSONObject response) {
                    // After a successful refund, any local copy recorded in the database for that
                    // clip is removed from disk and from the watcher.
                    String filePath = HCDataBase.getInstance().getFilePathForClip(filesToRefund.get(0));
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.delete()) {
                            HCMediaFilesWatcher.getInstance().deleteFile(getParent(), filePath);
                        }
                    }
                    filesToRefund.remove(0);
                    refundNextServerFileFromList(filesToRefund, filesToDelete);

                }

                @Override
                public void requestDidFail(Exception error) {
                    if (filesToRefund.size() > 0) {
                        filesToRefund.remove(0);
                    }
                    refundNextServerFileFromList(filesToRefund, filesToDelete);
                }

            });
        }
    }

    /**
     * Stores the progress dialog in the shared field so the end of the refund chain can dismiss
     * it. Null or empty input starts nothing.
     */
    private void refundSelectedServerFiles(final ArrayList<String> filesToRefund, final ArrayList<String> filesToDelete) {
        if (filesToRefund != null && filesToRefund.size() != 0) {

            progressDialog = ProgressDialog.show(getParent(), getText(R.string.app_name),
                    getParent().getString(R.string.refunding_in_progress), false, false);

            refundNextServerFileFromList(filesToRefund, filesToDelete);
        }
    }

    /**
     * Sends all UUIDs in one request. Null or empty input starts nothing. On success the list is
     * rebuilt from the first page. On failure an alert is shown and the list keeps the rows that
     * were meant to be deleted.
     */
    private void deleteSelectedServerFiles(ArrayList<String> files) {

        if (files != null && files.size() != 0) {

            progressDialog = ProgressDialog.show(getParent(), getText(R.string.app_name),
                    getParent().getString(R.string.deleting_files), false, false);

            HCServerApi.getInstance().massDeleteOfServerFiles(files, new HCServerApi.Listener() {

                @Override
                public void requestDidFinish(JSONObject response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Clearing before REFRESH makes the reload limit fall back to 20 and drops the
                    // selection of the deleted rows.
                    serverFiles.clear();
                    getServerFiles(UpdateMode.REFRESH);
                }

                @Override
                public void requestDidFail(Exception error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.failed_to_delete_files).show();
                }
            });
        }
    }

    /**
     * REFRESH replaces the list starting from offset 0 and keeps the selection. UPDATE appends the
     * next page of 20 rows.
     */
    enum UpdateMode {
        REFRESH, UPDATE;
    }
}
