/*
 * Shows a friend's clips as a grid built from list rows of four cells, with a trailing empty row
 * and an optional "updating" row at the bottom. getCount, getItemViewType and getView share one
 * layout: clip rows come first, then the empty row, then the updating row. Clip row N shows clips
 * 4N to 4N+3. Each bound cell registers its progress bar and info icon under the clip's UUID, so
 * download progress and finishDownloading can update the visible cell. Tapping a thumbnail adds
 * the clip to or removes it from the caller's selectedFiles list, within count and size limits
 * from HCSettings.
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

public class FriendsClipsFakeGridAdapter extends MediaAdapterTemplate implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Height of the trailing empty row; the constructor converts it to pixels.
     */
    private static final int CELL_HEIGHT_IN_DP = 80;

    /**
     * Starts empty, and setServerMediaFiles(null) empties it again, so getView can always read it.
     */
    private ArrayList<HCServerMediaFile> serverMediaFiles = new ArrayList<HCServerMediaFile>();
    private Context context;
    private int cellHeightInPixels;
    private InfoListener infoListener;

    /**
     * When true, getView inflates a fresh row instead of reusing the recycled one; nothing here
     * sets it back to false.
     */
    private boolean shouldResetView = false;
    /**
     * Defaults to true, so the updating row is shown until a caller turns it off.
     */
    private boolean shouldShowUpdating = true;
    /**
     * The caller's own list: onClick adds clips to it and removes them from it directly.
     */
    private ArrayList<MediaFile> selectedFiles;
    private ImageLoader imageLoader = new ImageLoader();
    private Listener listener;

    /**
     * Views of one of the four cells in a row; onClick and onLongClick reach it through the
     * thumbnail's tag.
     */
    private class ViewHolder {
        public View view;
        public ImageView imgThumb;
        public TextView txtDuration;
        public CheckBox chkSelected;
        public LinearLayout videoLayout;
        public SeekBar seekBar;
        public View infoView;
    }

    /**
     * The four cell holders of one inflated row, in column order 0 to 3, stored as the row view's
     * tag.
     */
    private class FakeRow {
        public ArrayList<ViewHolder> views;
    }

    /**
     * The context must be an Activity, because it is cast to one to convert the cell height to
     * pixels.
     */
    public FriendsClipsFakeGridAdapter(Context context) {
        this.context = context;
        cellHeightInPixels = HCUtils.pxFromDP((Activity) context, CELL_HEIGHT_IN_DP);
        if (infoListener != null) {
            infoListener.updateInfo();
        }
    }

    public void setShouldRebuildAllViews(boolean value) {
        shouldResetView = value;
    }

    public boolean shouldShowUpdating() {
        return shouldShowUpdating;
    }

    public void setShouldShowUpdating(boolean shouldShowUpdating) {
        this.shouldShowUpdating = shouldShowUpdating;
    }

    /**
     * Null empties the current list in place; any other list is kept by reference, not copied.
     */
    public void setServerMediaFiles(ArrayList<HCServerMediaFile> serverMediaFiles) {
        if (serverMediaFiles == null) {
            this.serverMediaFiles.clear();
        } else
            this.serverMediaFiles = serverMediaFiles;
        if (infoListener != null) {
            infoListener.updateInfo();
        }
        notifyDataSetChanged();
    }

    public ArrayList<HCServerMediaFile> getServerMediaFiles() {
        return serverMediaFiles;
    }

    /**
     * Marks each loaded clip as selected exactly when its UUID is in the given list, so checkboxes
     * match a selection made elsewhere. The list is kept and changed later by onClick.
     */
    public void setSelectedFiles(ArrayList<MediaFile> files) {
        selectedFiles = files;
        HashSet<String> uploadedUUIDS = new HashSet<String>();
        for (MediaFile mf : selectedFiles) {
            if (mf instanceof HCServerMediaFile) {
                uploadedUUIDS.add(((HCServerMediaFile) mf).getUUID());
            }
        }

        if (serverMediaFiles != null) {
            for (HCServerMediaFile mf : serverMediaFiles) {
                if (uploadedUUIDS.contains(mf.getUUID())) {
                    mf.setSelected(true);
                } else {
                    mf.setSelected(false);
                }
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<MediaFile> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public int getCount() {
        // one row per four clips, plus the trailing empty row and the optional updating row
        int res = 1;
        if (serverMediaFiles != null) {
            // Rounds up: 9 clips give (9 + 3) / 4 = 3 rows, so with the updating row the count is
            // 5.
            res += (serverMediaFiles.size() + 3) / 4;
        }

        if (shouldShowUpdating) {
            res++;
        }

        return res;
    }

    @Override
    public Object getItem(int location) {
        // Returns the first clip of the row, for example row 2 gives clip 8; the empty and
        // updating rows give null.
        if (serverMediaFiles != null && location * 4 < serverMediaFiles.size()) {
            return serverMediaFiles.get(location * 4);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is the updating row, type 1 the empty row and type 0 a row of clips. With a count
        // of 5, position 4 is 2, position 3 is 1, and 0 to 2 are 0.
        if (shouldShowUpdating) {
            if (position == getCount() - 1) {
                return 2;
            } else if (position == getCount() - 2) {
                return 1;
            }
        } else {
            if (position == getCount() - 1) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View res = null;
        if (getItemViewType(position) == 1) {
            // The empty row is built new each time by HCUtils and ignores convertView.
            res = HCUtils.getEmptyView(context, position, parent, cellHeightInPixels);
        } else if (getItemViewType(position) == 2) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.updating_list_item, null);
            }
            res = convertView;
            // Each time the updating row is bound, the listener is asked to load more, so
            // scrolling to the bottom starts a refresh.
            if (listener != null) {
                listener.onShouldUpdate();
            }
        } else {
            ArrayList<HCServerMediaFile> viewMediaFiles = new ArrayList<HCServerMediaFile>();
            // Takes up to four clips for this row; with 9 clips, row 2 gets only clip 8.
            for (int i = position * 4; i < serverMediaFiles.size() && i < position * 4 + 4; i++) {
                viewMediaFiles.add(serverMediaFiles.get(i));
            }
            if (shouldResetView) {
                convertView = null;
            }
            FakeRow fakeRow = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.media_fake_grid_item, null);
                fakeRow = new FakeRow();
                fakeRow.views = new ArrayList<ViewHolder>();

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.view = convertView.findViewById(R.id.lt_fake_grid_item_0);
                viewHolder.chkSelected = (CheckBox) convertView.findViewById(R.id.chk_fake_grid_selected_0);
                viewHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_fake_grid_thumb_0);
                viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txt_fake_grid_video_duration_0);
                viewHolder.videoLayout = (LinearLayout) convertView.findViewById(R.id.layout_fake_grid_video_0);
                viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_fake_grid_item_downloading_0);
                viewHolder.infoView = convertView.findViewById(R.id.lt_fake_grid_video_info_0);
                fakeRow.views.add(viewHolder);

                viewHolder = new ViewHolder();
                viewHolder.view = convertView.findViewById(R.id.lt_fake_grid_item_1);
                viewHolder.chkSelected = (CheckBox) convertView.findViewById(R.id.chk_fake_grid_selected_1);
                viewHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_fake_grid_thumb_1);
                viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txt_fake_grid_video_duration_1);
                viewHolder.videoLayout = (LinearLayout) convertView.findViewById(R.id.layout_fake_grid_video_1);
                viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_fake_grid_item_downloading_1);

                viewHolder.infoView = convertView.findViewById(R.id.lt_fake_grid_video_info_1);
                fakeRow.views.add(viewHolder);

                viewHolder = new ViewHolder();
                viewHolder.view = convertView.findViewById(R.id.lt_fake_grid_item_2);
                viewHolder.chkSelected = (CheckBox) convertView.findViewById(R.id.chk_fake_grid_selected_2);
                viewHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_fake_grid_thumb_2);
                viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txt_fake_grid_video_duration_2);
                viewHolder.videoLayout = (LinearLayout) convertView.findViewById(R.id.layout_fake_grid_video_2);
                viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_fake_grid_item_downloading_2);
                viewHolder.infoView = convertView.findViewById(R.id.lt_fake_grid_video_info_2);
                fakeRow.views.add(viewHolder);

                viewHolder = new ViewHolder();
                viewHolder.view = convertView.findViewById(R.id.lt_fake_grid_item_3);
                viewHolder.chkSelected = (CheckBox) convertView.findViewById(R.id.chk_fake_grid_selected_3);
                viewHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_fake_grid_thumb_3);
                viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txt_fake_grid_video_duration_3);
                viewHolder.videoLayout = (LinearLayout) convertView.findViewById(R.id.layout_fake_grid_video_3);
                viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_fake_grid_item_downloading_3);
                viewHolder.infoView = convertView.findViewById(R.id.lt_fake_grid_video_info_3);
                fakeRow.views.add(viewHolder);

                // Listeners are set once per inflated row; which clip a tap refers to comes from
                // the tags set on each bind.
                for (ViewHolder v : fakeRow.views) {
                    v.infoView.setVisibility(View.VISIBLE);
                    v.imgThumb.setOnClickListener(FriendsClipsFakeGridAdapter.this);
                    v.imgThumb.setOnLongClickListener(FriendsClipsFakeGridAdapter.this);
                    v.infoView.setOnClickListener(this);
                }
                convertView.setTag(fakeRow);
            } else {
                fakeRow = (FakeRow) convertView.getTag();
            }

            for (int i = 0; i < fakeRow.views.size(); i++) {
                ViewHolder viewHolder = fakeRow.views.get(i);
                // Unused cells in a short last row are INVISIBLE rather than GONE, so the
                // remaining cells keep their column widths.
                if (i >= viewMediaFiles.size()) {
                    viewHolder.view.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.view.setVisibility(View.VISIBLE);
                    HCServerMediaFile mf = viewMediaFiles.get(i);
                    // These tags are what onClick and onLongClick read: the thumbnail leads to the
                    // holder, the holder to the checkbox, and the checkbox to the clip.
                    viewHolder.view.setTag(viewHolder);
                    viewHolder.infoView.setTag(mf);
                    viewHolder.imgThumb.setTag(viewHolder);
                    viewHolder.chkSelected.setTag(mf);
                    viewHolder.chkSelected.setChecked(mf.isSelected());

                    boolean mediaIsVideo = mf.getMediaType().equals(MediaType.Video);
                    if (mediaIsVideo) {
                        viewHolder.videoLayout.setVisibility(View.VISIBLE);

                        String durationFormatted = HCUtils.getTime(mf.getDuration());
                        viewHolder.txtDuration.setText(durationFormatted);
                    } else {
                        viewHolder.videoLayout.setVisibility(View.INVISIBLE);
                    }

                    imageLoader.downloadImage(mf.getThumbURL(), viewHolder.imgThumb);

                    // Maps a UUID to the cell now showing it. Entries are only overwritten here,
                    // so shouldUpdateProgressForUUID is used to skip clips that are off screen.
                    progressMap.put(mf.getUUID(), viewHolder.seekBar);
                    iconMap.put(mf.getUUID(), viewHolder.infoView);

                    // The icon shows the state: play when downloaded, cancel with a live progress
                    // bar while a DownloadManager task is active, otherwise download.
                    if (mf.isDownloaded()) {
                        viewHolder.infoView.setBackgroundResource(R.drawable.thumb_play);
                        viewHolder.seekBar.setVisibility(View.GONE);
                    } else {
                        String uuid = mf.getUUID();
                        DownloadManager.Task task = DownloadManager.getTask(uuid);
                        if (DownloadManager.isTaskActive(task)) {
                            viewHolder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
                            viewHolder.seekBar.setVisibility(View.VISIBLE);
                            viewHolder.seekBar.setProgress(task.getProgress());
                        } else {
                            viewHolder.infoView.setBackgroundResource(R.drawable.thumb_download);
                            viewHolder.seekBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
            res = convertView;
        }
        return res;
    }

    /**
     * Tells whether the clip with this UUID is in a visible row. The listener gives visible row
     * positions, which become clip indexes: rows 1 to 2 give indexes 4 to 11. Without a listener
     * it always returns true.
     */
    @Override
    protected boolean shouldUpdateProgressForUUID(String uuid) {
        boolean result;
        if (listener != null) {
            int firstItem = listener.firstVisibleItem();
            int lastItem = listener.lastVisibleItem();
            firstItem *= 4;
            lastItem *= 4;
            lastItem += 3;
            result = false;
            // The i >= 0 check skips negative indexes when the first visible row is negative.
            for (int i = firstItem; i < serverMediaFiles.size() && i <= lastItem && i >= 0; i++) {
                if (serverMediaFiles.get(i).getUUID().equals(uuid)) {
                    result = true;
                    break;
                }
            }
        } else
            result = true;
        return result;
    }

    /**
     * Once a clip is downloaded, its cell shows the play icon and hides the progress bar, but only
     * if the cell is mapped and the clip is on screen.
     */
    @Override
    public void finishDownloading(String uuid) {
        if (progressMap.containsKey(uuid) && shouldUpdateProgressForUUID(uuid)) {
            progressMap.get(uuid).setVisibility(View.GONE);
            iconMap.get(uuid).setBackgroundResource(R.drawable.thumb_play);
            iconMap.get(uuid).setVisibility(View.VISIBLE);
        }
    }

    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Does nothing unless an InfoListener is set; this includes selection toggling.
     */
    @Override
    public void onClick(View v) {
        if (infoListener != null) {
            switch (v.getId()) {
                case R.id.lt_fake_grid_video_info_0:
                case R.id.lt_fake_grid_video_info_1:
                case R.id.lt_fake_grid_video_info_2:
                case R.id.lt_fake_grid_video_info_3:
                    // The info icon's tag is the clip itself, set in getView.
                    infoListener.tappedThumbOfMediaFile((MediaFile) v.getTag());
                    break;
                case R.id.img_fake_grid_thumb_0:
                case R.id.img_fake_grid_thumb_1:
                case R.id.img_fake_grid_thumb_2:
                case R.id.img_fake_grid_thumb_3:
                    ViewHolder holder = (ViewHolder) v.getTag();
                    CheckBox chk = holder.chkSelected;
                    MediaFile mediaFile = (MediaFile) chk.getTag();

                    long totalFilesSize = 0;
                    if (selectedFiles != null) {
                        for (MediaFile f : selectedFiles) {
                            totalFilesSize += f.getSize();
                        }
                    }
                    HCSettings settings = HCSettings.getInstance(context);
                    String sorry = context.getString(R.string.sorry);
                    // Checked only when adding a clip: adding is refused once the list holds the
                    // maximum number of clips. Removing is always allowed.
                    if (!chk.isChecked() && selectedFiles != null && selectedFiles.size() >= settings.getMaxVideos()) {
                        HCUtils.getAlertDialog(context,
                                sorry,
                                String.format(context.getString(R.string.more_than_total_number_of_files), "" + settings.getMaxVideos()),
                                null).show();
                        break;
                    }

                    // Adding is refused if the clip alone is over the single-file limit, or if it
                    // would push the total over the overall limit. For example, with 80 MB
                    // selected, a 30 MB clip and a 100 MB limit, the total is 110 and the clip is
                    // refused.
                    if (!chk.isChecked() &&
                            selectedFiles != null &&
                            (mediaFile.getSize() > settings.getMaxSingleFileSize() ||
                                    mediaFile.getSize() + totalFilesSize > settings.getMaxVideoSize())) {
                        String supportMoreThan = context.getString(R.string.more_than_total_size_of_files);
                        String orSingleFileGreaterThan = context.getString(R.string.or_a_singe_file_greater_than);
                        // The two strings form one format string: the first placeholder is the
                        // total limit, the second the single-file limit.
                        String alertFormatString = supportMoreThan + orSingleFileGreaterThan;

                        HCUtils.getAlertDialog(context,
                                sorry,
                                String.format(alertFormatString,
                                        HCUtils.getSize(settings.getMaxVideoSize()),
                                        HCUtils.getSize(settings.getMaxSingleFileSize())),
                                null).show();
                        break;
                    }

                    // Flips the checkbox first, then copies its new state to the clip. Every
                    // branch below reads the new state.
                    chk.setChecked(!chk.isChecked());
                    mediaFile.setSelected(chk.isChecked());

                    if (selectedFiles != null) {
                        // Any change to the selection resets the uploading movie's duration and
                        // transcoding type to their defaults.
                        settings.setUploadingMovieDuration(0);
                        settings.setUploadingMovieTranscodingType(settings.defaultVideoTranscodingType());
                        if (chk.isChecked()) {
                            // The orientation is detected again whenever the first clip of the
                            // list changes or the list becomes empty.
                            if (selectedFiles.size() == 0) {
                                settings.setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                            }
                            // Gives the new clip the last clip's order number plus one: after 5 it
                            // gets 6, and in an empty list it gets 1.
                            long orderNumber = 0;
                            if (selectedFiles.size() > 0) {
                                orderNumber = selectedFiles.get(selectedFiles.size() - 1).getOrderNumber();
                            }
                            mediaFile.setOrderNumber(1 + orderNumber);
                            selectedFiles.add(mediaFile);
                        } else {
                            if (selectedFiles.indexOf(mediaFile) == 0) {
                                settings.setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
                            }

                            // Clears the clip's cut points, rotation and title, so adding it again
                            // starts from a clean state.
                            selectedFiles.remove(mediaFile);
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
                    break;
            }
        }
    }

    /**
     * Callbacks with empty defaults, so a subclass overrides only what it needs. Visible items are
     * adapter row positions, not clip indexes.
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

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Long presses are handled only on thumbnails with a listener set. Otherwise it returns false,
     * the long press is not consumed, and the tap also reaches onClick.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.img_fake_grid_thumb_0 ||
                v.getId() == R.id.img_fake_grid_thumb_1 ||
                v.getId() == R.id.img_fake_grid_thumb_2 ||
                v.getId() == R.id.img_fake_grid_thumb_3) {
            ViewHolder holder = (ViewHolder) v.getTag();
            CheckBox chk = holder.chkSelected;
            MediaFile mediaFile = (MediaFile) chk.getTag();

            if (listener != null) {
                listener.onMediaFileLongClick(mediaFile);
                return true;
            }
        }
        return false;
    }
}
