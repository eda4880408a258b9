/*
 * Shows server media files as grid cells, then one blank spacer cell, then an optional "updating"
 * cell that notifies a Listener whenever it is drawn. Selection is kept twice: as each file's
 * selected flag and in the selectedFiles list set by the caller. Taps toggle selection within
 * count and size limits from HCSettings and report changes through InfoListener. Each bound cell
 * registers its seek bar and info view by UUID in the inherited progressMap and iconMap, so
 * download progress and finishDownloading reach the on-screen widgets.
 */
package com.ixsatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Tags tie the widgets together: the cell and its thumbnail carry the ViewHolder, while the
 * checkbox and info view carry the HCServerMediaFile. onClick and onLongClick read them back to
 * find the file.
 */
public class FriendsClipsAdapter extends MediaAdapterTemplate implements View.OnClickListener, View.OnLongClickListener {
    private static final int CELL_HEIGHT_IN_DP = 80;
    /**
     * Starts empty rather than null, so getCount and getView work before any files are set.
     */
    private ArrayList<HCServerMediaFile> serverMediaFiles = new ArrayList<HCServerMediaFile>();

    private ArrayList<MediaFile> selectedFiles;
    private ImageLoader imageLoader;
    private boolean shouldResetView = false;
    /**
     * True adds a trailing "updating" cell, so getCount and getItemViewType both depend on it.
     */
    private boolean shouldShowUpdating = true;

    private Context context;
    private int cellHeightInPixels;

    private Listener listener;
    private InfoListener infoListener;

    /**
     * Base class with no-op defaults; callers override only what they need. The default visible
     * range 0..0 limits shouldUpdateProgressForUUID to the first file.
     */
    public static class Listener {
        public void onShouldUpdate() {

        }

        public int firstVisibleItem() {
            return 0;
        }

        public int lastVisibleItem() {
            return 0;
        }

        public void onMediaFileLongClick(MediaFile mediaFile) {

        }
    }

    public FriendsClipsAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader();
        // The cast requires the context to be an Activity.
        this.cellHeightInPixels = HCUtils.pxFromDP((Activity) context, CELL_HEIGHT_IN_DP);
        if (infoListener != null) {
            infoListener.updateInfo();
        }

    }

    public void setShouldRebuildAllViews(boolean boolValue) {
        shouldResetView = boolValue;
    }

    public boolean shouldShowUpdating() {
        return shouldShowUpdating;
    }

    public void setShouldShowUpdating(boolean shouldShowUpdating) {
        this.shouldShowUpdating = shouldShowUpdating;
    }

    /**
     * Null empties whatever list is currently held, which may be one the caller passed earlier;
     * otherwise the given list is kept by reference, not copied.
     */
    public void setServerMediaFiles(ArrayList<HCServerMediaFile> mediaFiles) {
        if (mediaFiles == null) {
            this.serverMediaFiles.clear();
        } else {
            this.serverMediaFiles = mediaFiles;
        }
        if (infoListener != null) {
            infoListener.updateInfo();
        }
        this.notifyDataSetChanged();
    }

    public ArrayList<HCServerMediaFile> getServerMediaFiles() {
        return serverMediaFiles;
    }

    /**
     * Keeps the caller's list by reference, so onClick adds and removes entries in that same list.
     * Server files are then re-flagged by UUID match, so flags stay in step even when the list
     * holds other instances of the same files.
     */
    public void setSelectedFiles(ArrayList<MediaFile> selectedFiles) {
        this.selectedFiles = selectedFiles;

        HashSet<String> uuids = new HashSet<String>();
        for (MediaFile selectedFile : selectedFiles) {
            if (selectedFile instanceof HCServerMediaFile) {
                uuids.add(((HCServerMediaFile) selectedFile).getUUID());
            }
        }
        if (serverMediaFiles != null) {
            for (HCServerMediaFile serverFile : serverMediaFiles) {
                if (uuids.contains(serverFile.getUUID())) {
                    serverFile.setSelected(true);
                } else {
                    serverFile.setSelected(false);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public ArrayList<MediaFile> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Files plus one spacer cell, plus one updating cell when enabled. For example, 5 files with
     * updating gives 7 cells.
     */
    @Override
    public int getCount() {
        int serverFilesCount = 0;
        if (serverMediaFiles != null)
            serverFilesCount = serverMediaFiles.size();

        if (shouldShowUpdating)
            return serverFilesCount + 1 + 1;

        return serverFilesCount + 1;
    }

    @Override
    public Object getItem(int position) {
        // Spacer and updating positions lie past the end of the list and yield null.
        MediaFile item = null;

        if (serverMediaFiles != null && serverMediaFiles.size() > position) {
            item = serverMediaFiles.get(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to the position itself for the two extra cells.
        long itemId = position;
        if (serverMediaFiles != null && serverMediaFiles.size() > position) {
            itemId = serverMediaFiles.get(position).getId();
        }
        return itemId;
    }

    /**
     * Continuing the 5-file example with updating on: position 6 is type 2 (updating), position 5
     * is type 1 (spacer), and 0–4 are type 0 (files). With updating off, position 5 is the spacer.
     */
    @Override
    public int getItemViewType(int position) {
        if (shouldShowUpdating) {
            if (position == getCount() - 1) {
                return 2;
            } else if (position == getCount() - 2) {
                return 1;
            }
        } else if (position == getCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover all three types returned above.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            return HCUtils.getEmptyView(context, position, parent, cellHeightInPixels);
        } else if (getItemViewType(position) == 2) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.updating_grid_item, null);
            }
            // Runs on every bind of the updating cell, so the listener hears about it each time
            // that cell scrolls into view.
            if (listener != null) {
                listener.onShouldUpdate();
            }
        } else {
            HCServerMediaFile serverFile = serverMediaFiles.get(position);
            ViewHolder holder;

            // Drops the recycled view so a fresh layout is inflated. The flag stays set until
            // setShouldRebuildAllViews(false) is called.
            if (shouldResetView) {
                convertView = null;
            }

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.media_grid_item, null);

                holder.chkSelected = (CheckBox) convertView.findViewById(R.id.chk_selected);
                holder.imgThumb = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.txtDuration = (TextView) convertView.findViewById(R.id.txt_video_duration);
                holder.videoLayout = (LinearLayout) convertView.findViewById(R.id.layout_video);
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_item_downloading);
                holder.infoView = convertView.findViewById(R.id.lt_video_info);
                holder.infoView.setVisibility(View.VISIBLE);
                holder.imgThumb.setOnClickListener(this);
                holder.imgThumb.setOnLongClickListener(this);
                holder.infoView.setOnClickListener(this);

                convertView.setTag(holder);
                convertView.setOnClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Tags are rewritten on every bind because a recycled cell may now show a different
            // file.
            holder.infoView.setTag(serverFile);
            holder.imgThumb.setTag(holder);
            holder.chkSelected.setTag(serverFile);
            holder.chkSelected.setChecked(serverFile.isSelected());
            boolean isVideo = serverFile.getMediaType().equals(MediaType.Video);
            if (isVideo) {
                holder.videoLayout.setVisibility(View.VISIBLE);
                holder.txtDuration.setText(HCUtils.getTime(serverFile.getDuration()));
            } else {
                holder.videoLayout.setVisibility(View.INVISIBLE);
            }

            imageLoader.downloadImage(serverFile.getThumbURL(), holder.imgThumb);

            // Recycling can leave an old UUID mapped to widgets now showing another file.
            // shouldUpdateProgressForUUID filters progress updates by the visible range for that
            // reason.
            progressMap.put(serverFile.getUUID(), holder.seekBar);
            iconMap.put(serverFile.getUUID(), holder.infoView);

            if(serverFile.isDownloaded()) {
                holder.infoView.setBackgroundResource(R.drawable.thumb_play);
                holder.seekBar.setVisibility(View.GONE);
            } else {
                String uuid = serverFile.getUUID();
                DownloadManager.Task task = DownloadManager.getTask(uuid);
                // The seek bar is shown only for an active download task, starting at the task's
                // current progress.
                if(DownloadManager.isTaskActive(task)) {
                    holder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
                    holder.seekBar.setVisibility(View.VISIBLE);
                    holder.seekBar.setProgress(task.getProgress());
                } else {
                    holder.infoView.setBackgroundResource(R.drawable.thumb_download);
                    holder.seekBar.setVisibility(View.GONE);
                }

            }
        }
        return convertView;
    }

    public void setInfoListener(InfoListener listener) {
        this.infoListener = listener;

    }

    @Override
    public void onClick(View view) {
        // The info view's tag is the file itself; every other clicked view carries the ViewHolder
        // as its tag.
        if(view.getId() == R.id.lt_video_info) {
            if(infoListener != null) {
                infoListener.tappedThumbOfMediaFile((MediaFile) view.getTag());
            }
        } else {

            ViewHolder holder = (ViewHolder) view.getTag();
            CheckBox chkSelected = holder.chkSelected;
            MediaFile mediaFile = (MediaFile) chkSelected.getTag();
            // The running total of the already selected files, used by the total-size limit below.
            long selectedVideosFilesSize = 0;

            if (selectedFiles != null) {
                for (MediaFile selectedFile : selectedFiles) {
                    selectedVideosFilesSize += selectedFile.getSize();
                }

            }

            HCSettings settings = HCSettings.getInstance(context);
            String title = context.getString(R.string.sorry);
            // The limits are checked only when selecting (the checkbox is not yet checked);
            // deselecting always goes through. With 3 already selected and a maximum of 3, a
            // fourth selection is refused.
            if (!chkSelected.isChecked() && selectedFiles != null && selectedFiles.size() >= settings.getMaxVideos()) {
                HCUtils.getAlertDialog(context, title,
                        String.format(context.getString(R.string.more_than_total_number_of_files), settings.getMaxVideos() + ""), null).show();
            } else if (!chkSelected.isChecked() && selectedFiles != null && (mediaFile.getSize() > settings.getMaxSingleFileSize() ||
                    (mediaFile.getSize() + selectedVideosFilesSize > settings.getMaxVideoSize()))) {
                String message = context.getString(R.string.more_than_total_size_of_files);
                String messageNew = context.getString(R.string.or_a_singe_file_greater_than);

                message += messageNew;

                HCUtils.getAlertDialog(context, title,
                        String.format(message, HCUtils.getSize(settings.getMaxSingleFileSize()),
                                HCUtils.getSize(settings.getMaxVideoSize())), null).show();
            } else {
                chkSelected.setChecked(!chkSelected.isChecked());
                mediaFile.setSelected(chkSelected.isChecked());
                if (selectedFiles != null) {
                    // Any change to the selection resets the stored upload duration and
                    // transcoding type.
                    settings.setUploadingMovieDuration(0);
                    settings.setUploadingMovieTranscodingType(settings.defaultVideoTranscodingType());
                    if (chkSelected.isChecked()) {
                        // Orientation is reset when the first file of an empty selection is
                        // chosen.
                        if (selectedFiles.size() == 0) {
                            settings.setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                        }
                        long maxOrderNumber = 0;
                        if (selectedFiles.size() > 0) {
                            // Uses the last list entry's order number, not a scan for the maximum:
                            // if the last entry has 4, the new file gets 5.
                            maxOrderNumber = selectedFiles.get(selectedFiles.size() - 1).getOrderNumber();
                        }
                        mediaFile.setOrderNumber(1 + maxOrderNumber);
                        selectedFiles.add(mediaFile);
                    } else {
                        // Removing the head of the selection resets orientation, as does emptying
                        // the list below.
                        if (selectedFiles.indexOf(mediaFile) == 0) {
                            settings.setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                        }

                        selectedFiles.remove(mediaFile);
                        // The per-file edits (cut points, rotation, title) are cleared so a later
                        // reselection starts clean.
                        mediaFile.setVideoCutEnd(0);
                        mediaFile.setVideoCutStart(0);
                        mediaFile.setTranscodingRotationAngle(0);
                        mediaFile.setTitleText(null);
                        if (selectedFiles.size() == 0) {
                            settings.setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                        }
                    }
                    if (infoListener != null) {
                        infoListener.updateInfo();
                    }

                }
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean shouldUpdateProgressForUUID (String uuid){
        // With no listener, every UUID counts as visible.
        if(listener == null) {
            return true;

        }
        int firstVisibleItem = listener.firstVisibleItem();
        int lastVisibleItem = listener.lastVisibleItem();
        // The loop is clamped to both the visible range and the list bounds. With first = 3, last
        // = 6 and 5 files, only indexes 3 and 4 are checked.
        for (int i = firstVisibleItem; i < serverMediaFiles.size() && i <= lastVisibleItem && i >= 0; i++) {
            HCServerMediaFile serverFile = serverMediaFiles.get(i);
            if (serverFile.getUUID().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finishDownloading(String uuid) {
        // The UUID must already have registered widgets and be visible. Otherwise the cell shows
        // the play state on its next bind through isDownloaded.
        if (progressMap.containsKey(uuid) && shouldUpdateProgressForUUID(uuid)) {
            progressMap.get(uuid).setVisibility(View.GONE);
            iconMap.get(uuid).setBackgroundResource(R.drawable.thumb_play);
            iconMap.get(uuid).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the thumbnail has a long-click listener, and its tag is the ViewHolder. The event
        // counts as handled only when a listener receives it.
        if (v.getId() == R.id.img_thumb) {
            ViewHolder holder = (ViewHolder) v.getTag();
            CheckBox chkSelected = holder.chkSelected;
            MediaFile mediaFile = (MediaFile) chkSelected.getTag();
            if(listener != null) {
                listener.onMediaFileLongClick(mediaFile);
                return true;
            }
        }
        return false;
    }

    /**
     * Caches the findViewById lookups for a recycled cell, stored as the cell's tag.
     */
    private static class ViewHolder {
        public CheckBox chkSelected;
        public ImageView imgThumb;
        public TextView txtDuration;
        public LinearLayout videoLayout;
        public SeekBar seekBar;
        public View infoView;
    }
}
