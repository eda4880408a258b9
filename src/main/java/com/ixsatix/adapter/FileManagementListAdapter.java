/*
 * Supplies list rows for either local or server media files, depending on mode. In LOCAL mode the
 * rows are just the local files. In SERVER mode an empty spacer row follows the files, and when
 * shouldShowUpdating is set an updating row comes last. getCount, getItemViewType and getView
 * agree on these positions: type 0 is a file row, 1 the spacer and 2 the updating row. Clicks
 * either toggle a file's selection or report a thumbnail press through the Listener, using the
 * MediaFile objects stored as view tags.
 */
package com.ixsatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.io.File;
import java.util.ArrayList;

public class FileManagementListAdapter extends CustomBaseAdapter implements View.OnClickListener{

	public enum Mode {LOCAL, SERVER};
	private Mode mode = Mode.LOCAL;
	
	private ArrayList<HCLocalMediaFile> localMediaFiles = new ArrayList<HCLocalMediaFile>();	
	private ArrayList<HCServerMediaFile> serverMediaFiles = new ArrayList<HCServerMediaFile>(); 
	private Context context = null;
	private Listener listener = null;
	private LocalThumbsLoader localThumbsLoader;
	private ImageLoader serverThumbsLoader;
	private static final int CELL_HEIGHT_IN_DP =85;
	private boolean shouldShowUpdating = true;
	private int cellHeightInPixels;
	
	public FileManagementListAdapter(Context context) {
		this.context = context;
		localThumbsLoader = new LocalThumbsLoader();
		serverThumbsLoader = new ImageLoader();
		// The context is cast to Activity, so the adapter must be built with an Activity. The row
		// height is converted to pixels once here and reused for every spacer row.
		cellHeightInPixels = HCUtils.pxFromDP((Activity) context, CELL_HEIGHT_IN_DP); 
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}
	
	public boolean shouldShowUpdating() {
		return shouldShowUpdating;
	}

	public void setShouldShowUpdating(boolean shouldShowUpdating) {
		this.shouldShowUpdating = shouldShowUpdating;
	}

	public void setServerMediaFiles(ArrayList<HCServerMediaFile> items){
		// Refreshes only when the server list is the one shown; a hidden list is picked up when
		// setMode calls notifyDataSetChanged.
		serverMediaFiles = items;
		if (mode.equals(Mode.SERVER))
			notifyDataSetChanged();
	}
	
	public ArrayList<HCServerMediaFile> getServerMediaFiles (){
		return serverMediaFiles;
	}
	
	public void setLocalMediaFiles(ArrayList<HCLocalMediaFile> items){
		localMediaFiles = items;
		if (mode.equals(Mode.LOCAL))
			notifyDataSetChanged();
	}
	
	public ArrayList<HCLocalMediaFile> getLocalMediaFiles (){
		return localMediaFiles;
	}
	
	private ArrayList<? extends MediaFile> currentArray(){
		// Every size and lookup goes through this per-call choice, so switching mode changes which
		// list each position indexes.
		return mode.equals(Mode.LOCAL) ? localMediaFiles : serverMediaFiles;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (currentArray() != null)
			count = currentArray().size();
		// Example: SERVER mode with 4 files gives 6 rows with updating on and 5 with it off; LOCAL
		// mode with 4 files gives 4.
		if (mode.equals(Mode.SERVER)){
			count++;
			if (shouldShowUpdating)
				count++;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		MediaFile file = null;
		// The extra SERVER rows sit past the list's end, so for them getItem returns null.
		if (currentArray() != null && currentArray().size() > position)
			file = currentArray().get(position);
		return file;
	}

	@Override
	public long getItemId(int position) {	
		long id = position;
		// File rows report the file's own id; the extra rows fall back to their position.
		if (currentArray() != null && currentArray().size() > position)
			id = currentArray().get(position).getId();
		return id;
	}
	
	
	
	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		int count = getCount();
		if (mode.equals(Mode.SERVER)){
			if (shouldShowUpdating){
				// Example: with 4 files and updating on, count is 6, so position 5 is type 2 and
				// position 4 is type 1. With updating off, count is 5 and position 4 is type 1.
				viewType = position == count - 1 ? 2 : viewType;
				viewType = position == count - 2 ? 1 : viewType;
			} else
				viewType = position == count - 1 ? 1 : viewType;;
		}
		return viewType;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The spacer row comes from HCUtils.getEmptyView at the precomputed cell height; the
		// recycled view is not passed to it.
		if (getItemViewType(position) == 1)
			view = HCUtils.getEmptyView(context, position, parent, cellHeightInPixels);
		else if (getItemViewType(position) == 2){
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.updating_list_item, null);					
			}
			// Every bind of the updating row asks the listener to update.
			if (listener != null)
				listener.onShouldUpdate();
		
		} else {
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.file_manager_list_item, null);					
				holder.chkSelected = (CheckBox) view.findViewById(R.id.chk_selected);
				holder.imgThumb = (ImageView) view.findViewById(R.id.img_thumb);
				holder.txtName = (TextView) view.findViewById(R.id.txt_name);
				holder.txtCreator = (TextView) view.findViewById(R.id.txt_creator);
				holder.txtDate = (TextView) view.findViewById(R.id.txt_date);
				holder.txtSize = (TextView) view.findViewById(R.id.txt_size);
				holder.txtDuration= (TextView) view.findViewById(R.id.txt_video_duration);
				holder.videoView = view.findViewById(R.id.layout_video);
				holder.infoView = view.findViewById(R.id.lt_video_info);
				// The thumbnail and info view both lead to onPressedThumb; a tap anywhere else on
				// the row toggles selection.
				holder.imgThumb.setOnClickListener(this);
				holder.infoView.setOnClickListener(this);
				view.setTag(holder);
				view.setOnClickListener(this);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// Tags are reset on every bind so a recycled row points at its current file; onClick's
			// default branch reads the file back from the checkbox tag.
			holder.chkSelected.setTag(currentArray().get(position));
			MediaFile file = currentArray().get(position);
			holder.imgThumb.setTag(file);
			holder.infoView.setTag(file);
			holder.txtDuration.setText(HCUtils.getTime(file.getDuration()));
			// INVISIBLE rather than GONE keeps the layout space for non-video rows.
			holder.videoView.setVisibility(file.getMediaType().equals(MediaType.Video) ? View.VISIBLE : View.INVISIBLE);
			holder.chkSelected.setChecked(file.isSelected());;
			
			holder.txtSize.setText(HCUtils.getSize(file.getSize()));
			
			if (mode.equals(Mode.SERVER)){
				// Server rows load the thumbnail from its URL or show a placeholder shape when the
				// URL is null. The info view appears only if the file can be previewed.
				HCServerMediaFile serverFile = serverMediaFiles.get(position);
				holder.chkSelected.setSelected(serverFile.isSelected());
				if (serverFile.getThumbURL() != null)
					serverThumbsLoader.downloadImage(serverFile.getThumbURL(), holder.imgThumb);
				else
					holder.imgThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.no_thumb_shape));
				holder.txtName.setText(serverFile.getTitle());
				holder.txtCreator.setText(serverFile.getFriendName());
				holder.txtDate.setText(serverFile.getSharedDate());
				holder.infoView.setVisibility(serverFile.canPreview() ? View.VISIBLE : View.GONE);
			} else {
				HCLocalMediaFile localFile = localMediaFiles.get(position);
				localThumbsLoader.downloadImage(localFile, holder.imgThumb);
				// The creator is cleared because a recycled row may still hold server text. The
				// name is the last path segment, so "/a/clip.mp4" shows "clip.mp4".
				holder.txtCreator.setText(null);
				File f = new File(localFile.getFilePath());
				holder.txtName.setText(f.getName());
				holder.txtDate.setText(localFile.getDate());
				holder.infoView.setVisibility(View.VISIBLE);
			}
		}
			
		return view;
	}
	
	@Override
	public void onClick(View view) {
		
		if (listener == null)
			return;
		
		switch (view.getId()) {
		case R.id.img_thumb:
		// Both ids fall through to the same callback with the file from the tag.
		case R.id.lt_video_info:
			listener.onPressedThumb((MediaFile) view.getTag());
			break;

		default:
			ViewHolder holder = (ViewHolder) view.getTag();
			MediaFile file = (MediaFile) holder.chkSelected.getTag();
			// Flips the file's own selection flag first and then mirrors it in the checkbox, so
			// the model and the view agree before the listener hears of it.
			file.setSelected(!file.isSelected());
			holder.chkSelected.setChecked(file.isSelected());
			listener.onSelectedFile(file);
			break;
		}
	}
	
	private static class ViewHolder {
		public CheckBox chkSelected;
		public ImageView imgThumb;
		public TextView txtName;
		public TextView txtCreator;
		public TextView txtDate;
		public TextView txtSize;
		public TextView txtDuration;
		public View videoView;
		public View infoView;
		
	}
	
	/**
	 * Every callback is abstract, so each listener must implement all three.
	 */
	public static abstract class Listener {
		public abstract void onSelectedFile(MediaFile file);
		public abstract void onPressedThumb(MediaFile file);
		public abstract void onShouldUpdate ();
	}
	
}
