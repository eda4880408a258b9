/*
 * Backs an editable list of media clips. Each MediaFile gets one row, and the row's thumbnail and
 * buttons report clicks to this adapter, which passes them to a Listener along with the file
 * stored in the clicked view's tag. Rows change with the file kind: local files load thumbnails
 * through LocalThumbsLoader, server clips load from their thumb URL and show download state from
 * DownloadManager, and title-text items get a placeholder shape. Drag-and-drop callbacks remove or
 * move entries in the shared list and renumber order numbers after a move. The Listener's
 * visible-range methods limit progress updates to clips currently on screen.
 */
package com.ixsatix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCTitleText;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.util.ArrayList;

public class EditListAdapter extends MediaAdapterTemplate implements RemoveListener, DropListener, OnClickListener {
	/**
	 * Callbacks for row actions. Each press method receives the file bound to that row at its
	 * latest getView. The two visible-item methods give the on-screen index range that
	 * shouldUpdateProgressForUUID scans.
	 */
	public static interface Listener {

		void onPressedThumb(MediaFile file);
		void onPressedEdit(MediaFile file);
		void onPressedDelete(MediaFile file);
		void onPressedText(MediaFile file);
		void onPressedRotate(MediaFile file);
		void onPressedItem(MediaFile file);
		void onPressedCut(MediaFile file);

		int lastVisibleItem();
		int firstVisibleItem();

	}

	/**
	 * Holds the row's child views in the row's tag, so a recycled row does not look them up again.
	 */
	private static class ViewHolder {
		public View infoView;
		public ImageView imgThumb;
		public SeekBar seekBar;
		public TextView txtDuration;
		public LinearLayout videoLayout;
		public Button btnCut;
		public Button btnDelete;
		public TextView txtOverlay;
		public Button btnEdit;
		public Button btnRotate;
	}

	private ArrayList<MediaFile> files = new ArrayList<MediaFile>();
	private Context context;
	private LocalThumbsLoader localThumbsLoader;
	private ImageLoader serverThumbsLoader;
	/**
	 * Null until setListener is called; while it is null, clicks are ignored and progress is
	 * allowed for every UUID.
	 */
	private Listener listener = null;

	public EditListAdapter(Context context) {
		this.context = context;
		localThumbsLoader = new LocalThumbsLoader();
		serverThumbsLoader = new ImageLoader();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so onRemove, removeFile and onDrop change that
	 * same list.
	 */
	public void setFiles(ArrayList<MediaFile> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaFile file = files.get(position);

		ViewHolder viewHolder;
		// Only a freshly inflated row gets its holder, text shadow and click wiring; a recycled
		// row reuses those from its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.edit_list_item, null);
			viewHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_thumb);
			viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txt_video_duration);
			viewHolder.videoLayout = (LinearLayout) convertView.findViewById(R.id.layout_video);
			viewHolder.infoView = convertView.findViewById(R.id.lt_item_info_icon);
			viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_item_downloading);
			viewHolder.btnDelete = (Button) convertView.findViewById(R.id.btn_edit_delete);
			viewHolder.btnCut = (Button) convertView.findViewById(R.id.btn_edit_cut);
			viewHolder.txtOverlay = (TextView) convertView.findViewById(R.id.txt_video_title_overlay);
			viewHolder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit_edit);
			viewHolder.btnRotate = (Button) convertView.findViewById(R.id.btn_edit_rotate);
			viewHolder.txtOverlay.getPaint().setFakeBoldText(false);
			viewHolder.txtOverlay.getPaint().setShadowLayer(2, 1, 1, Color.BLACK);
			convertView.setTag(viewHolder);

			viewHolder.imgThumb.setOnClickListener(this);
			viewHolder.btnDelete.setOnClickListener(this);
			viewHolder.btnCut.setOnClickListener(this);
			viewHolder.btnEdit.setOnClickListener(this);
			viewHolder.btnRotate.setOnClickListener(this);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Tags are reset on every bind because a recycled row may have shown another file, and
		// onClick reads the file back from these tags.
		viewHolder.imgThumb.setTag(file);
		viewHolder.btnDelete.setTag(file);
		viewHolder.btnCut.setTag(file);
		viewHolder.btnEdit.setTag(file);
		viewHolder.btnRotate.setTag(file);

		if (file.getMediaType().equals(MediaType.Video)) {
			viewHolder.videoLayout.setVisibility(View.VISIBLE);
			viewHolder.btnRotate.setVisibility(View.VISIBLE);
			viewHolder.btnCut.setVisibility(View.VISIBLE);
			// For a cut video the shown duration is the cut span, e.g. start 2000 and end 7000
			// give HCUtils.getTime(5000); otherwise the full duration is shown.
			if (file.isVideoCut())
				viewHolder.txtDuration.setText(HCUtils.getTime(file.getVideoCutEnd() - file.getVideoCutStart()));
			else
				viewHolder.txtDuration.setText(HCUtils.getTime(file.getDuration()));
		} else {
			// INVISIBLE rather than GONE keeps the hidden views' space, so the rest of the row is
			// laid out the same for video and non-video items.
			viewHolder.videoLayout.setVisibility(View.INVISIBLE);
			viewHolder.btnCut.setVisibility(View.INVISIBLE);
			viewHolder.btnRotate.setVisibility(View.INVISIBLE);
		}
		viewHolder.txtOverlay.setText(file.getTitleText());

		if (file instanceof HCLocalMediaFile) {
			viewHolder.infoView.setVisibility(View.GONE);
			viewHolder.seekBar.setVisibility(View.GONE);
			localThumbsLoader.downloadImage((HCLocalMediaFile) file, viewHolder.imgThumb);
		} else if (file instanceof HCServerMediaFile) {

			HCServerMediaFile serverClip = (HCServerMediaFile) file;
			// A nonzero transcoding angle is passed to the loader with the URL; an angle of zero
			// uses the plain two-argument call.
			if (serverClip.getTranscodingRotationAngle() != 0)
				serverThumbsLoader.downloadImage(serverClip.getThumbURL(), viewHolder.imgThumb, serverClip.getTranscodingRotationAngle());
			else
				serverThumbsLoader.downloadImage(serverClip.getThumbURL(), viewHolder.imgThumb);

			// Registers this row's seek bar and icon in the inherited maps under the clip's UUID,
			// replacing any view stored there for that UUID before.
			progressMap.put(serverClip.getUUID(), viewHolder.seekBar);
			iconMap.put(serverClip.getUUID(), viewHolder.infoView);

			// Three states: a downloaded clip hides both views, an active task shows the cancel
			// icon and its current progress, and anything else shows the download icon without a
			// progress bar.
			if (serverClip.isDownloaded()) {
				viewHolder.infoView.setVisibility(View.GONE);
				viewHolder.seekBar.setVisibility(View.GONE);
			} else {
				String uuid = serverClip.getUUID();
				DownloadManager.Task task = DownloadManager.getTask(uuid);
				if (DownloadManager.isTaskActive(task)) {
					viewHolder.infoView.setVisibility(View.VISIBLE);
					viewHolder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
					viewHolder.seekBar.setVisibility(View.VISIBLE);
					viewHolder.seekBar.setProgress(task.getProgress());
				} else {
					viewHolder.infoView.setVisibility(View.VISIBLE);
					viewHolder.infoView.setBackgroundResource(R.drawable.thumb_download);
					viewHolder.seekBar.setVisibility(View.GONE);
				}
			}
		} else if (file instanceof HCTitleText) {
			// Title-text items have no thumbnail source, so a placeholder shape is shown and the
			// download views are hidden.
			viewHolder.imgThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.no_thumb_shape));
			viewHolder.infoView.setVisibility(View.GONE);
			viewHolder.seekBar.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Dispatches on the clicked view's id. The default branch expects a view whose tag is
			// a ViewHolder and reports the file tagged on that row's thumbnail.
			switch (v.getId()) {
			case R.id.img_thumb:
				listener.onPressedThumb((MediaFile) v.getTag());
				break;
			case R.id.btn_edit_edit:
				listener.onPressedEdit((MediaFile) v.getTag());
				break;
			case R.id.btn_edit_delete:
				listener.onPressedDelete((MediaFile) v.getTag());
				break;
			case R.id.btn_edit_cut:
				listener.onPressedCut((MediaFile) v.getTag());
				break;
			case R.id.btn_edit_rotate:
				listener.onPressedRotate((MediaFile) v.getTag());
				break;
			default:
				ViewHolder holder = (ViewHolder) v.getTag();
				listener.onPressedItem((MediaFile) holder.imgThumb.getTag());
			}
		}
	}

	@Override
	public void onRemove(int which) {
		// Negative or out-of-range indexes are ignored instead of throwing.
		if (files != null && which >= 0 && which < files.size()) {
			files.remove(which);
			notifyDataSetChanged();
		}
	}

	public void removeFile(MediaFile file) {
		// Matching goes through equals in contains and remove, so only the first equal entry is
		// removed.
		if (files.contains(file)) {
			files.remove(file);
			notifyDataSetChanged();
		}
	}

	@Override
	protected boolean shouldUpdateProgressForUUID(String uuid) {
		// Scans only indexes from firstVisible to lastVisible that also lie inside the list: with
		// first 3, last 7 and five files it checks 3 and 4. The loop ends at the first failing
		// condition, so a negative first index checks nothing and the method returns false.
		if (listener != null) {
			int firstVisible = listener.firstVisibleItem();
			int lastVisible = listener.lastVisibleItem();

			for (int i = firstVisible; i < files.size() && i <= lastVisible && i >= 0; i++) {
				if (files.get(i) instanceof HCServerMediaFile) {
					HCServerMediaFile file = (HCServerMediaFile) files.get(i);
					if (file.getUUID().equals(uuid))
						return true;
				}
			}
			return false;
		}
		// Without a listener there is no visible range to check, so every UUID is updated.
		return true;
	}

	@Override
	public void onDrop(int from, int to) {
		// A move removes the item and then inserts it at the target index: [A,B,C] with from 0 and
		// to 2 becomes [B,C] and then [B,C,A].
		if (files != null && from >= 0 && to >= 0 && from < files.size() && to < files.size()) {
			MediaFile temp = files.get(from);
			files.remove(from);
			files.add(to, temp);

			// Re-order
			int orderNumber = 0;
			// Order numbers are rewritten from 0 in list order so they match the new positions; in
			// the example above B, C and A get 0, 1 and 2.
			for (MediaFile file : files)
				file.setOrderNumber(orderNumber++);

			// When the first item is moved away or replaced, the stored movie orientation is reset
			// to NotDetected.
			if (from == 0 || to == 0) {
				HCSettings.getInstance(context).setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
			}
		}
	}
}
