/*
 * Grid of local media files that can be picked for upload, where each cell shows a checkbox, a
 * thumbnail, a duration for videos and an info button. The selection list from setSelectedFiles is
 * shared by reference. Tapping a thumbnail checks count and size limits from HCSettings, then
 * toggles the file and adds it to or removes it from that list. It also sets order numbers, resets
 * upload settings and notifies the InfoListener. setSelectedFiles marks only the local files
 * already loaded, so it has to be called after setLocalMediaFiles for the checkboxes to match.
 */
package com.ixsatix.adapter;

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
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.util.ArrayList;
import java.util.HashSet;

public class VideoListAdapter extends CustomBaseAdapter implements View.OnClickListener, View.OnLongClickListener
{
	public static interface Listener
	{
		public void onMediaFileLongClick (MediaFile mediaFile);
	}
	
	/**
	 * While true, getView ignores recycled views and inflates a fresh cell for every position. It
	 * stays that way until it is set back to false.
	 */
	public void setShouldRebuildAllViews (boolean value)
	{
		shouldResetView = value;
	}
	
	private Context context;
	private InfoListener infoListener;
	private Listener listener;
	private ArrayList<HCLocalMediaFile> localMediaFiles = new ArrayList<HCLocalMediaFile> ();
	private ArrayList<MediaFile> selectedFiles;
	private LocalThumbsLoader thumbsLoader;
	private boolean shouldResetView = false;

	public VideoListAdapter(Context context)
	{
		this.context = context;
		this.thumbsLoader = new LocalThumbsLoader ();
	}
	
	public void setListener (Listener listener)
	{
		this.listener = listener;
	}
	
	public void setLocalMediaFiles(ArrayList<HCLocalMediaFile> localMediaFiles)
	{
		// A null list is swapped for an empty one, so getView and the listener never see null.
		this.localMediaFiles = localMediaFiles;
		if (this.localMediaFiles == null)
			this.localMediaFiles = new ArrayList<HCLocalMediaFile> ();
		notifyDataSetChanged ();
		
		if (infoListener != null)
			infoListener.updateInfo ();
	}
	
	public void setSelectedFiles (ArrayList<MediaFile> selectedFiles)
	{
		// The list is kept by reference, and onClick later adds to and removes from it directly.
		this.selectedFiles = selectedFiles;
		
		//build hashset
		HashSet<String> selectedFilesIDs = new HashSet<String> ();
		// selectedFiles must not be null here. Files that are not local are skipped because they
		// can never appear in this grid.
		for (MediaFile f : selectedFiles) 
			if (f instanceof HCLocalMediaFile)
				selectedFilesIDs.add (f.getMediaType().toString()+ f.getId());
		
		if (localMediaFiles != null)
			for (HCLocalMediaFile f : localMediaFiles)
			{
				String id = f.getMediaType().toString() + f.getId();
				if (selectedFilesIDs.contains (id))
					f.setSelected (true);
				else
					f.setSelected (false);
			}
		 	
		notifyDataSetChanged ();
	}
	
	public ArrayList<MediaFile> getSelectedFiles ()
	{
		return selectedFiles;
	}

	@Override
	public int getCount ()
	{
		return localMediaFiles == null ? 0 : localMediaFiles.size ();
	}

	@Override
	public Object getItem(int position)
	{
		return localMediaFiles != null && position < localMediaFiles.size () ? localMediaFiles.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Rows are disabled as list items, so taps are handled only by the view listeners attached
		// in getView.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HCLocalMediaFile mediaFile = localMediaFiles.get (position);
		LocalFilesHolder holder;
		
		// Dropping convertView forces a new inflate when a full rebuild was requested through
		// setShouldRebuildAllViews.
		if (shouldResetView)
			convertView = null;

		if (convertView == null)
		{
			holder = new LocalFilesHolder();

			convertView = LayoutInflater.from (context).inflate (R.layout.media_grid_item, null);

			holder.chkSelected = (CheckBox) convertView.findViewById (R.id.chk_selected);
			holder.imgThumb = (ImageView) convertView.findViewById (R.id.img_thumb);
			holder.txtDuration = (TextView) convertView.findViewById (R.id.txt_video_duration);
			holder.videoLayout = (LinearLayout) convertView.findViewById (R.id.layout_video);
			holder.infoView = convertView.findViewById (R.id.lt_video_info);
			holder.infoView.setVisibility (View.VISIBLE);
			holder.seekBar = (SeekBar) convertView.findViewById (R.id.seek_item_downloading);
			
			holder.imgThumb.setOnClickListener(this);
			holder.imgThumb.setOnLongClickListener (this);
			
			holder.infoView.setOnClickListener (this);
			holder.infoView.setBackgroundResource (R.drawable.thumb_play);

			convertView.setTag (holder);
			convertView.setOnClickListener (this);
		}
		else
			holder = (LocalFilesHolder) convertView.getTag();

		holder.chkSelected.setTag (mediaFile);
		holder.infoView.setTag (mediaFile);
		// The thumbnail is tagged with the holder rather than the file, so onClick can reach the
		// checkbox. The file itself is read from the checkbox tag.
		holder.imgThumb.setTag (holder);
		holder.chkSelected.setChecked (mediaFile.isSelected ());
			
		boolean isVideo = mediaFile.getMediaType().equals (MediaType.Video);
		if (isVideo)
		{
			holder.videoLayout.setVisibility (View.VISIBLE);
			holder.txtDuration.setText (HCUtils.getTime (mediaFile.getDuration ()));
		}
		else
			holder.videoLayout.setVisibility (View.INVISIBLE);
		
		// The download seek bar from the shared layout is always hidden in this grid.
		holder.seekBar.setVisibility (View.GONE);
		thumbsLoader.downloadImage (mediaFile, holder.imgThumb);

		return convertView;
	}
	
	private static class LocalFilesHolder
	{
		public CheckBox chkSelected;
		public ImageView imgThumb;
		public TextView txtDuration;
		public LinearLayout videoLayout;
		public View infoView;
		public SeekBar seekBar;
	}
	
	public void setInfoListener (InfoListener listener)
	{
		infoListener = listener;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.img_thumb)
		{	
			LocalFilesHolder holder = (LocalFilesHolder)v.getTag ();
            
            CheckBox chk = holder.chkSelected;
            MediaFile mediaFile = (MediaFile)chk.getTag ();
            
            // calc size
            long size = 0;
            if (selectedFiles != null)
            	for (MediaFile f : selectedFiles)
            	{
            		size += f.getSize ();
            	}
            
            HCSettings settings = HCSettings.getInstance (context);
            String title = context.getString (R.string.sorry);
            
            // Limits apply only when a file is about to be checked, and unchecking is always
            // allowed. Example: with a maximum of 5 files and 5 already selected, checking a sixth
            // shows this alert.
            if (!chk.isChecked () && selectedFiles != null && selectedFiles.size () >= settings.getMaxVideos ())
            	HCUtils.getAlertDialog (context, title, 
            			String.format (context.getString (R.string.more_than_total_number_of_files), settings.getMaxVideos () + ""), 
            			null).show ();
            
            else if (!chk.isChecked () && selectedFiles != null &&  
            		 (mediaFile.getSize() > settings.getMaxSingleFileSize () ||
            		  mediaFile.getSize() + size > settings.getMaxVideoSize ()))
            {
            	// Example: with a single-file limit of 100, a total limit of 300 and 250 already
            	// selected, a file of 60 brings the total to 310, which is over 300, so this alert
            	// is shown.
            	String s = context.getString (R.string.more_than_total_size_of_files) + context.getString (R.string.or_a_singe_file_greater_than);
            	HCUtils.getAlertDialog (context, title, 
            			String.format (s, HCUtils.getSize (settings.getMaxVideoSize ()), HCUtils.getSize (settings.getMaxSingleFileSize ())), 
            			null).show ();
            }
            else
            {
	            // The checkbox and the file's flag are toggled even without a selection list. The
	            // list and the settings are only updated when one was set.
	            chk.setChecked (!chk.isChecked());
	        	mediaFile.setSelected (chk.isChecked());
	            	
	        	if (selectedFiles != null)
	        	{
		        	// Any change to the selection resets the pending movie duration and
		        	// transcoding type to their defaults.
		        	settings.setUploadingMovieDuration (0);
		        	settings.setUploadingMovieTranscodingType (settings.defaultVideoTranscodingType ());
		        	
		        	if (chk.isChecked ())
		        	{
		        		// The first file to be selected resets the detected orientation.
		        		if (selectedFiles.size () == 0)
		        			settings.setUploadingMovieOrientation (HCMovieOrientationType.NotDetected);
		        		
		        		// The new file gets one more than the last selected file's order number.
		        		// Example: if the last is 4 the new one gets 5, and into an empty list it
		        		// gets 1.
		        		long lastOrderID = 0;
		        		if (selectedFiles.size () > 0)
		        			lastOrderID = selectedFiles.get (selectedFiles.size () - 1).getOrderNumber ();
		        		mediaFile.setOrderNumber (lastOrderID + 1);
		        		selectedFiles.add (mediaFile);
		        	}
		        	else
		        	{
		        		// Removing the first selected file, or emptying the list as checked below,
		        		// resets the orientation.
		        		if (selectedFiles.indexOf (mediaFile) == 0)
		        			settings.setUploadingMovieOrientation (HCMovieOrientationType.NotDetected);
		        	
		        		selectedFiles.remove (mediaFile);
		        		// Cut points, rotation and title are cleared, so a file that is selected
		        		// again starts with no edits.
		        		mediaFile.setVideoCutEnd(0);
		                mediaFile.setVideoCutStart(0);
		                mediaFile.setTranscodingRotationAngle (0);
		        		mediaFile.setTitleText (null);
		        		if (selectedFiles.size () == 0)
		        			settings.setUploadingMovieOrientation (HCMovieOrientationType.NotDetected);
		        	}
		        	
		        	if (infoListener != null)
		            	infoListener.updateInfo ();
	        	}
            }
		}
		else if (v.getId() == R.id.lt_video_info && infoListener != null)
			infoListener.tappedThumbOfMediaFile((MediaFile)v.getTag());
	}
	
	@Override
	public boolean onLongClick (View v)
	{
		// A long press is consumed only when a listener is set. Otherwise false is returned, so
		// the press is not consumed.
		if (v.getId() == R.id.img_thumb)
		{	
			LocalFilesHolder holder = (LocalFilesHolder)v.getTag ();
            
            CheckBox chk = holder.chkSelected;
            MediaFile mediaFile = (MediaFile)chk.getTag ();
            
            if (listener != null)
            {
            	listener.onMediaFileLongClick (mediaFile);
            	return true;
            }
		}
		
		return false;
	}
	
}
