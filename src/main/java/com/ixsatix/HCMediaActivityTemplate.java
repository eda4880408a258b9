/*
 * Base for media screens that handle taps on thumbnails of local or server media and keep a
 * download-service listener for the activity's lifetime. The service is bound and the listener
 * added in onCreate and removed in onDestroy. Pause/resume and window detach/attach switch the
 * listener off and on and track visibility in appearsOnScreen. actionThumb previews local or
 * downloaded server files, cancels an active download, or starts a new one depending on server
 * status. previewDownloadedServerFile shows a finished file only while visible and idle, with
 * subclasses supplying the download filter and file list through two hooks.
 */
package com.ixsatix;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.preview.HCImagePreviewActivity;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;

public abstract class HCMediaActivityTemplate extends HCActivityTemplate implements DownloadManager.Listener {

    /**
     * True while resumed or attached; previewDownloadedServerFile opens nothing while it is false.
     */
    protected boolean appearsOnScreen;
    /**
     * UUID of the download that should open by itself when done; set only when a download starts
     * with no other download active, and cleared on cancel, on a failed start, on local or
     * downloaded taps and in previewDownloadedServerFile.
     */
    protected String uuidToShowOnTheScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadManager.bind(this);
        DownloadManager.addListener(this, this);
    }

    @Override
    protected void onDestroy() {
        DownloadManager.removeListener(this, this);
        DownloadManager.unbind(this);
        super.onDestroy();
    }

    /**
     * Sets appearsOnScreen first, then branches on the file's runtime class; a MediaFile of any
     * other class gets nothing beyond that flag.
     */
    public void actionThumb(MediaFile mediaFile) {
        appearsOnScreen = true;
        String uuidForViewRegistration = null;
        if (mediaFile instanceof HCLocalMediaFile) {
            HCDataBase.getInstance().getUUIDForLocalFileWithQuality(
                    (HCLocalMediaFile)mediaFile, HCMovieTranscodingType.Performance);
            uuidToShowOnTheScreen = null;
            if (mediaFile.getMediaType().equals(MediaType.Video)) {
                Intent i = new Intent();
                i.setClass(getParent(), HCVideoPreviewActivity.class);
                i.putExtra("path", ((HCLocalMediaFile) mediaFile).getFilePath());
                i.putExtra("file", (HCLocalMediaFile) mediaFile);
                i.putExtra("index", HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().indexOf(mediaFile));
                startActivity(i);
            } else if (mediaFile.getMediaType().equals(MediaType.Image)) {
                Intent i = new Intent();
                i.setClass(getParent(), HCImagePreviewActivity.class);
                i.putExtra("path", ((HCLocalMediaFile) mediaFile).getFilePath());
                i.putExtra("angle", mediaFile.getImageAngle());
                startActivity(i);
            }
        } else if (mediaFile instanceof HCServerMediaFile) {
            HCServerMediaFile serverClip = (HCServerMediaFile)mediaFile;
            String uuid = serverClip.getUUID();
            boolean isDownloaded = serverClip.isDownloaded();
            if (!isDownloaded) {
                DownloadManager.Task task = DownloadManager.getTask(uuid);
                // A second tap on a file that is already downloading cancels it instead of
                // starting another download.
                if (DownloadManager.isTaskActive(task)) {
                    DownloadManager.cancelTask(task);
                    uuidToShowOnTheScreen = null;
                } else {
                    // Files still uploading or processing on the server get a "preparing" message,
                    // files in error get an apology, and only STATUS_OK files passing
                    // canDownloadFile are fetched; any other status does nothing.
                    if(serverClip.getStatus() == HCServerMediaFile.STATUS_PROCESSING ||
                            serverClip.getStatus() == HCServerMediaFile.STATUS_WAITING_FOR_PROCESSING ||
                            serverClip.getStatus() == HCServerMediaFile.STATUS_UPLOADING) {
                        HCUtils.getAlertDialog(getParent(), 0, R.string.we_are_preparing_your_video).show();
                    }  else if(serverClip.getStatus() == HCServerMediaFile.STATUS_ERROR) {
                        HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.this_file_cannot_be_downloaded_because_of_error).show();
                    } else if (serverClip.getStatus() == HCServerMediaFile.STATUS_OK && canDownloadFile(serverClip)) {
                        // If there were no tasks in the Downloader, we should automatically show
                        // the file after downloading to the screen. But if there is at least one
                        // task, we should not show files
                        if (uuidToShowOnTheScreen == null && getServerFilesForInternalUse() != null &&
                                !areThereAnyDownloads(getServerFilesForInternalUse())) {
                            uuidToShowOnTheScreen = uuid;
                        } else {
                            uuidToShowOnTheScreen = null;
                        }
                        // If building the URL or file name or queuing the download throws, the
                        // auto-open mark is dropped and the same dialog as for STATUS_ERROR is
                        // shown.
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
                uuidForViewRegistration = serverClip.getUUID();
                uuidToShowOnTheScreen = null;
                if (serverClip.getMediaType().equals(MediaType.Video)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCVideoPreviewActivity.class);
                    i.putExtra("path", serverClip.getDownloadedFilePath());
                    i.putExtra("file", (HCServerMediaFile) mediaFile);
                    i.putExtra("index", HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().indexOf(mediaFile));
                    startActivity(i);
                } else if (serverClip.getMediaType().equals(MediaType.Image)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCImagePreviewActivity.class);
                    i.putExtra("path", serverClip.getDownloadedFilePath());
                    // Server images take their rotation from the downloaded file itself, while
                    // local images use the angle stored on the media file.
                    i.putExtra("angle", HCUtils.getImageRotationAngle(serverClip.getDownloadedFilePath()));
                    startActivity(i);
                }
            }
            if (uuidForViewRegistration != null) {
                HCServerApi.getInstance().registerViewOfMovie(uuidForViewRegistration, new HCServerApi.Listener());
            }
        }
    }

    /**
     * Hook for subclasses to refuse downloads; the default allows every STATUS_OK file.
     */
    protected boolean canDownloadFile(HCServerMediaFile hcServerMediaFile) {
        return true;
    }

    /**
     * Hook giving the list used for the busy check; the default null disables both the auto-open
     * mark in actionThumb and every preview in previewDownloadedServerFile.
     */
    protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
        return null;
    }

    /**
     * Linear scan that stops at the first file whose task is active; an empty list gives false.
     * The list must not be null, which both callers here check first.
     */
    protected boolean areThereAnyDownloads(ArrayList<HCServerMediaFile> serverFiles) {
        boolean found = false;
        for (HCServerMediaFile f : serverFiles) {
            DownloadManager.Task t = DownloadManager.getTask(f.getUUID());
            if (DownloadManager.isTaskActive(t)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Clears the auto-open mark first, then opens the file only when the screen is visible, a file
     * list exists, no download in it is active and the file reports itself downloaded.
     */
    protected void previewDownloadedServerFile(HCServerMediaFile serverClip) {
        uuidToShowOnTheScreen = null;
        if (appearsOnScreen && getServerFilesForInternalUse() != null
                && !areThereAnyDownloads(getServerFilesForInternalUse())) {
            if (serverClip.isDownloaded()) {
                if (serverClip.getMediaType().equals(MediaType.Video)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCVideoPreviewActivity.class);
                    i.putExtra("path", serverClip.getDownloadedFilePath());
                    i.putExtra("file", serverClip);
                    startActivity(i);
                } else if (serverClip.getMediaType().equals(MediaType.Image)) {
                    Intent i = new Intent();
                    i.setClass(getParent(), HCImagePreviewActivity.class);
                    i.putExtra("path", serverClip.getDownloadedFilePath());
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Attach and resume both re-enable the listener and mark the screen visible, while detach
        // and pause undo both, so either pair of events keeps listener and flag in step.
        DownloadManager.enableListener(this, this, true);
        appearsOnScreen = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        DownloadManager.enableListener(this, this, true);
        appearsOnScreen = true;
        super.onResume();
    }

    public void onDetachedFromWindow() {
        DownloadManager.enableListener(this, this, false);
        appearsOnScreen = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onPause() {

        DownloadManager.enableListener(this, this, false);
        appearsOnScreen = false;
        super.onPause();
    }
}
