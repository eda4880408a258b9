/*
 * Shows the user's selected media (local files, server-hosted clips and title-text items) as a
 * drag-and-drop list hosted inside an HCCreateActivityGroup, and lets the user reorder, delete,
 * rotate, caption and open each item in a preview or editor. The list itself comes from the parent
 * group's selected media files; changes either pass the list to the adapter again or call
 * notifyDataSetChanged. Tapping a server clip that is not yet downloaded queues it with
 * DownloadManager, and the download callbacks update that clip's row. When that tapped clip's uuid
 * was kept in uuidToShowOnTheScreen, its preview opens once the download finishes. onStop saves
 * the selection through HCMediaFilesWatcher.
 */
package com.ixsatix.hccreate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.adapter.DragNDropListView;
import com.ixsatix.adapter.EditListAdapter;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCTitleText;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.preview.HCImageEditActivity;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.util.ArrayList;

/**
 * Implements EditListAdapter.Listener, so the buttons on each adapter row call back into the
 * onPressed methods below.
 */
public class HCEditActivity extends HCMediaActivityTemplate implements EditListAdapter.Listener {

    private EditListAdapter adapter;
    private Button addTitle;
    private DragNDropListView listView;

    /**
     * Last scroll state the list reported; the drag listener allows a drag to start only while
     * this equals SCROLL_STATE_IDLE (0).
     */
    private int scrollState = ListView.OnScrollListener.SCROLL_STATE_IDLE;

    public static final String ActivityID = "VideoEditActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_edit_activity);

        // The parent activity serves as the context throughout, because this activity runs inside
        // the group returned by getHCCreateActivityGroup.
        HCSettings settings = HCSettings.getInstance(getParent());
        int mask = settings.getCreateMovieMenuStateMask();
        // bit of the edit step in the create-movie menu state
        mask = mask | HCSettings.CREATE_MENU_EDIT;
        // The OR keeps every bit already set in the mask, so doing it again on a later onCreate
        // changes nothing.
        settings.setCreateMovieMenuStateMask(mask);

        addTitle = (Button) findViewById(R.id.btn_edit_add_title);

        listView = (DragNDropListView)findViewById(R.id.list_edit);
        adapter = new EditListAdapter(getParent());
        listView.setContext(getParent());
        adapter.setListener(this);
        // The adapter receives the group's current selection; any later reordering or removal goes
        // through adapter.onDrop, onRemove or removeFile.
        adapter.setFiles(getHCCreateActivityGroup().getSelectedMediaFiles());

        listView.setAdapter(adapter);

        // Only the scroll state is recorded here, so that a drag is not started while the list is
        // moving.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int newScrollState) {
                scrollState = newScrollState;
            }
        });

        // While this flag is true, onResume and onAttachedToWindow skip their adapter refresh.
        appearsOnScreen = true;

        addTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTitleItem();
            }
        });

        // These listener fields are set by field initializers, which run before onCreate, so they
        // are non-null here.
        listView.setDropListener(mDropListener);
        listView.setRemoveListener(mRemoveListener);

        listView.setDragListener(mDragListener);
    }

    @Override
    protected String getPathForHelpAction(){
        return "edit";
    }


    /**
     * Inserts a default title at the front, renumbers every item from 1, clears the stored movie
     * duration and opens the image editor on that new item with its text dialog shown. For
     * example, a selection A, B becomes Title=1, A=2, B=3.
     */
    private void addTitleItem() {
        String newTitle = getParent().getString(R.string.default_title_text);
        ArrayList<MediaFile> files = getHCCreateActivityGroup().getSelectedMediaFiles();
        // Inserting at index 0 moves every existing item down one place, so all order numbers must
        // be reassigned in the loop below.
        files.add(0, new HCTitleText(newTitle));
        for (int i = 0; i < files.size(); i++) {
            files.get(i).setOrderNumber(i+1);
        }
        adapter.setFiles(files);
        // The selection has changed, so the stored uploading-movie duration is reset to 0.
        HCSettings.getInstance(getParent()).setUploadingMovieDuration(0);

        Intent i = new Intent();
        i.setClass(getParent(), HCImageEditActivity.class);
        // Index 0 matches the position where the title was just inserted.
        i.putExtra("index", 0);
        i.putExtra("SHOULD_SHOW_TEXT_DIALOG_ON_START", true);
        startActivity(i);
    }

    /**
     * Translates each download task state into the matching adapter call, keyed by the task id,
     * which is the server clip's uuid.
     */
    @Override
    public void onDownloadStateChange(DownloadManager.Task task,
                                      DownloadManager.TaskState oldState,
                                      DownloadManager.TaskState newState, String message) {
        switch (newState) {
            case QUEUED:
                adapter.startDownloading(task.getTaskId());
                break;
            case CANCELED:
                adapter.cancelDownloading(task.getTaskId());
                break;
            case ERROR:
                adapter.failedDownloading(task.getTaskId());
                break;
            case FINISHED:
                // A FINISHED event that follows CANCELED or ERROR is ignored, so a row that was
                // cancelled or failed is not marked as done.
                if (oldState != DownloadManager.TaskState.CANCELED && oldState != DownloadManager.TaskState.ERROR) {
                    adapter.finishDownloading(task.getTaskId());
                    // The list is redrawn only when the finished uuid belongs to a server file
                    // still in the selection; break stops at the first match.
                    for (MediaFile f : getHCCreateActivityGroup().getSelectedMediaFiles()) {
                        if (f instanceof HCServerMediaFile) {
                            if (((HCServerMediaFile)f).getUUID().equals(task.getTaskId())) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                    // Auto-preview happens only for the uuid that actionThumb stored. The file is
                    // looked up again, and if it has left the selection, file stays null and
                    // nothing opens.
                    if (uuidToShowOnTheScreen != null && uuidToShowOnTheScreen.equals(task.getTaskId())) {
                        HCServerMediaFile file = null;
                        for (MediaFile f : getHCCreateActivityGroup().getSelectedMediaFiles()) {
                            if (f instanceof HCServerMediaFile) {
                                if (((HCServerMediaFile)f).getUUID().equals(uuidToShowOnTheScreen)) {
                                    file = (HCServerMediaFile)f;
                                    break;
                                }
                            }
                        }
                        if (file != null) {
                            previewDownloadedServerFile(file);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadManager.Task download, int progress) {
        // Progress is forwarded by task id, so the adapter finds the row through the uuid rather
        // than through a list position.
        adapter.setDownloadingProgressForUUID(progress, download.getTaskId());
    }

    @Override
    public void onPressedThumb(MediaFile file) {
        actionThumb(file);
    }

    /**
     * The adapter reads the visible range through the Listener interface.
     */
    @Override
    public int firstVisibleItem() {
        return listView.getFirstVisiblePosition();
    }

    @Override
    public int lastVisibleItem() {
        return listView.getLastVisiblePosition();
    }

    @Override
    public void onPressedItem(MediaFile file) {

    }

    /**
     * Deleting clears the duration and restores the default transcoding type. The index check runs
     * before removeFile so that it sees the file's position while it is still in the list.
     */
    @Override
    public void onPressedDelete(MediaFile file) {
        HCSettings settings = HCSettings.getInstance(getParent());
        settings.setUploadingMovieDuration(0);
        settings.setUploadingMovieTranscodingType(settings.defaultVideoTranscodingType());
        // Orientation is reset only when the first item is deleted.
        if(getHCCreateActivityGroup().getSelectedMediaFiles().indexOf(file) == 0) {
            settings.setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
        }
        adapter.removeFile(file);
    }

    @Override
    public void onPressedCut(MediaFile mediaFile) {
        // Local and title items open at once; a server clip opens only after it has been
        // downloaded, otherwise the user is told to download it.
        if (!(mediaFile instanceof HCServerMediaFile)) {
            actionThumb(mediaFile);
        } else {
            if (((HCServerMediaFile) mediaFile).isDownloaded()) {
                actionThumb(mediaFile);
            } else {
                HCUtils.getAlertDialog(getParent(), 0, R.string.if_you_want_to_edit_this_clip_you_must_download_it).show();
            }
        }
    }

    @Override
    public void onPressedText(MediaFile mediaFile) {

    }

    /**
     * Same download gate as onPressedCut, but it opens the caption dialog instead of the preview.
     */
    @Override
    public void onPressedEdit(MediaFile mediaFile) {
        if (mediaFile instanceof HCServerMediaFile) {
            if (((HCServerMediaFile) mediaFile).isDownloaded()) {
                showTitleDialog(mediaFile);
            } else {
                HCUtils.getAlertDialog(getParent(), 0, R.string.if_you_want_to_edit_this_clip_you_must_download_it).show();
            }
        } else {
            showTitleDialog(mediaFile);
        }
    }

    @Override
    public void onPressedRotate(MediaFile mediaFile) {
        // Only videos rotate; for any other media type this press does nothing.
        if (mediaFile.getMediaType().equals(MediaType.Video)) {
            if (mediaFile instanceof HCServerMediaFile) {
                if (((HCServerMediaFile) mediaFile).isDownloaded()) {
                    // The angle steps by 90 and wraps at 360, for example 270 + 90 = 360, which
                    // becomes 0, so it cycles through 0, 90, 180 and 270.
                    int angle = HCUtils.getVideoRotationAngle(mediaFile);
                    angle += 90;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    HCUtils.setVideoRotationAngle(mediaFile, angle);
                    adapter.notifyDataSetChanged();
                    // Rotating the first clip clears the stored orientation, the same way deleting
                    // it does.
                    if (getHCCreateActivityGroup().getSelectedMediaFiles().indexOf(mediaFile) == 0) {
                        HCSettings.getInstance(getParent()).setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                    }
                } else {
                    HCUtils.getAlertDialog(getParent(), 0, R.string.if_you_want_to_edit_this_clip_you_must_download_it).show();
                }
            } else {
                int angle = HCUtils.getVideoRotationAngle(mediaFile);
                angle += 90;
                if (angle >= 360) {
                    angle -= 360;
                }
                HCUtils.setVideoRotationAngle(mediaFile, angle);
                // For a local file that has not been cut, the cached thumbnail is dropped after
                // the angle changes.
                if (mediaFile instanceof HCLocalMediaFile && !mediaFile.isVideoCut()) {
                    LocalThumbsLoader.removeThumbCacheForFile((HCLocalMediaFile)mediaFile);
                }
                adapter.notifyDataSetChanged();
                if(getHCCreateActivityGroup().getSelectedMediaFiles().indexOf(mediaFile) == 0) {
                    HCSettings.getInstance(getParent()).setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                }
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        // A refresh happens here only when appearsOnScreen is false.
        if (!appearsOnScreen) {
            adapter.notifyDataSetChanged();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        if (!appearsOnScreen) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The current selection is saved every time the activity stops, before the superclass
        // handles onStop.
        HCMediaFilesWatcher.getInstance().saveSelectedFiles(getParent());
        super.onStop();
    }

    /**
     * This assumes the parent is an HCCreateActivityGroup; any other parent throws
     * ClassCastException.
     */
    protected HCCreateActivityGroup getHCCreateActivityGroup() {
        return (HCCreateActivityGroup) getParent();
    }

    /**
     * Opens the right screen for the item's kind. Title items open the image editor by index.
     * Local videos open the preview in EDIT mode with path and index. Local images open the editor
     * with path and stored angle. A server clip that is not downloaded is downloaded, cancelled or
     * refused depending on its status. A downloaded server clip opens like a local file.
     */
    @Override
    public void actionThumb(final MediaFile mediaFile) {
        appearsOnScreen = true;
        if(mediaFile instanceof HCTitleText) {
            Intent i = new Intent();
            i.setClass(getParent(), HCImageEditActivity.class);
            // The index comes from HCMediaFilesWatcher's selection, not from the group's list; if
            // the item is not found there it is -1.
            i.putExtra("index", HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().indexOf(mediaFile));
            startActivity(i);
        } else if (mediaFile instanceof HCLocalMediaFile) {
            uuidToShowOnTheScreen = null;
            if (mediaFile.getMediaType().equals(MediaType.Video)) {
                Intent i = new Intent();
                i.setClass(getParent(), HCVideoPreviewActivity.class);
                i.putExtra("path", ((HCLocalMediaFile)mediaFile).getFilePath());
                i.putExtra("index", HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().indexOf(mediaFile));
                i.putExtra("mode", HCVideoPreviewActivity.Mode.EDIT.toString());
                startActivity(i);
            } else if (mediaFile.getMediaType().equals(MediaType.Image)){
                Intent i = new Intent();
                i.setClass(getParent(), HCImageEditActivity.class);
                i.putExtra("path", ((HCLocalMediaFile)mediaFile).getFilePath());
                i.putExtra("angle", mediaFile.getImageAngle());
                startActivity(i);
            }


        } else if (mediaFile instanceof HCServerMediaFile) {
            HCServerMediaFile serverClip = (HCServerMediaFile)mediaFile;

            String uuid = serverClip.getUUID();
            boolean isDownloaded = serverClip.isDownloaded();

            if (!isDownloaded) {
                DownloadManager.Task task = DownloadManager.getTask(uuid);
                // Tapping a clip whose download is active cancels that download and drops any
                // pending auto-preview.
                if (DownloadManager.isTaskActive(task)) {
                    DownloadManager.cancelTask(task);
                    uuidToShowOnTheScreen = null;
                } else {
                    // statuses 2, 1 and -1010: the file is still being prepared
                    if (serverClip.getStatus() == HCServerMediaFile.STATUS_PROCESSING || serverClip.getStatus() == HCServerMediaFile.STATUS_WAITING_FOR_PROCESSING || serverClip.getStatus() == HCServerMediaFile.STATUS_UPLOADING) {
                        HCUtils.getAlertDialog(getParent(), 0, R.string.we_are_preparing_your_video).show();
                    } else if (serverClip.getStatus() == HCServerMediaFile.STATUS_ERROR) {
                        HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.this_file_cannot_be_downloaded_because_of_error).show();
                    } else if (serverClip.getStatus() == HCServerMediaFile.STATUS_OK) {
                        // The clip is marked for auto-preview only if no other clip is pending and
                        // areThereAnyDownloads reports none among the server files. Otherwise no
                        // clip is marked, so a batch of taps does not open several previews.
                        if (uuidToShowOnTheScreen == null && getServerFilesForInternalUse() != null
                                && !areThereAnyDownloads(getServerFilesForInternalUse())) {
                            uuidToShowOnTheScreen = uuid;
                        } else {
                            uuidToShowOnTheScreen = null;
                        }
                        // If starting the download throws, the pending preview is cleared and the
                        // same error dialog as the STATUS_ERROR case is shown.
                        try {
                            DownloadManager.download(uuid, serverClip.generateSourceURL(), serverClip.generateFileName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            uuidToShowOnTheScreen = null;
                            HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.this_file_cannot_be_downloaded_because_of_error).show();
                        }
                    }
                }
            } else {
                uuidToShowOnTheScreen = null;
                if (serverClip.getMediaType().equals(MediaType.Video)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCVideoPreviewActivity.class);
                    i.putExtra("path", serverClip.getDownloadedFilePath());
                    i.putExtra("index", HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().indexOf(mediaFile));
                    i.putExtra("mode", HCVideoPreviewActivity.Mode.EDIT.toString());
                    startActivity(i);
                } else if (serverClip.getMediaType().equals(MediaType.Image)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCImageEditActivity.class);
                    i.putExtra("path", serverClip.getDownloadedFilePath());
                    // For a downloaded image the angle is read from the file at its path, whereas
                    // local images use getImageAngle.
                    i.putExtra("angle", HCUtils.getImageRotationAngle(serverClip.getDownloadedFilePath()));
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Builds a new list on every call with only the server files, in selection order; it is empty
     * when the selection holds none.
     */
    @Override
    protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
        ArrayList<HCServerMediaFile> serverMediaFiles = new ArrayList<HCServerMediaFile>();
        for (MediaFile mediaFile : getHCCreateActivityGroup().getSelectedMediaFiles()) {
            if (mediaFile instanceof HCServerMediaFile) {
                serverMediaFiles.add((HCServerMediaFile)mediaFile);
            }
        }
        return serverMediaFiles;
    }


    /**
     * Shows a dialog with a single centred field, capped at LONG_TEXT_LENGTH characters, for
     * editing a file's title text. For title items the default text is shown as a hint instead of
     * field text. The message reads change-title when the current text is non-empty, which
     * includes a title item still holding the default text.
     */
    private void showTitleDialog(final MediaFile file) {
        LinearLayout view = new LinearLayout(getParent());
        view.setGravity(Gravity.CENTER);
        final EditText editRename = new EditText(getParent());
        HCUtils.setMaxCharsToEditText(editRename, HCSettings.LONG_TEXT_LENGTH);
        editRename.setGravity(Gravity.CENTER);

        String text = "";
        // A null title is treated as empty, which selects the add-new-title message.
        if (file.getTitleText() != null) {
            text = file.getTitleText();
        }
        if (file instanceof HCTitleText) {
            editRename.setHint(getString(R.string.default_title_text));
            if (!text.equals(getString(R.string.default_title_text))) {
                editRename.setText(text);
            }
        } else {
            editRename.setText(text);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 10;
        params.rightMargin = 10;
        editRename.setLayoutParams(params);

        view.addView(editRename);


        AlertDialog.Builder dialog = new AlertDialog.Builder(getParent());
        dialog.setView(view).setTitle(getString(R.string.edit_text))
                .setMessage(text.length() > 0 ? getString(R.string.change_title) : getString(R.string.add_new_title))
                .setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String text = editRename.getText().toString();
                        // An empty entry falls back to the hint. A title item therefore falls back
                        // to the default text and is never left blank, while other files get ""
                        // because their field has no hint.
                        if (text == null || text.length() == 0) {
                            if (editRename.getHint() == null) {
                                text = "";
                            } else {
                                text = editRename.getHint() + "";
                            }
                        }
                        file.setTitleText(text);
                        // Both buttons hide the keyboard opened below, using the field's window
                        // token.
                        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(editRename.getWindowToken(), 0);
                        // Redraws the rows so the new title shows in the list.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_in_an_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(editRename.getWindowToken(), 0);
                    }
                })
                .show();

        // The keyboard is requested 200 ms after show() returns, on a Handler bound to the current
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editRename, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /**
     * The adapter moves the item from one position to the other; invalidateViews then redraws
     * every visible row.
     */
    private DropListener mDropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    adapter.onDrop(from, to);
                    listView.invalidateViews();
                }
            };

    /**
     * Removes the item at the given position through the adapter, then redraws the rows.
     */
    private RemoveListener mRemoveListener =
            new RemoveListener() {
                public void onRemove(int which) {
                    adapter.onRemove(which);
                    listView.invalidateViews();
                }
            };

    private DragListener mDragListener = new DragListener() {
        @Override
        public boolean shouldStartDrag() {
            // 0 is SCROLL_STATE_IDLE, so a drag never starts while the list is flinging or being
            // scrolled by touch.
            return scrollState == 0;
        }

        @Override
        public void onDrag(int x, int y, ListView listView) {

        }

        @Override
        public void onStartDrag(View itemView) {
            // The row being dragged is hidden for the whole drag and shown again in onStopDrag.
            itemView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
        }
    };
}
