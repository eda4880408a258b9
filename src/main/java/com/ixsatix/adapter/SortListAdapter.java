/*
 * Backs a reorderable list of media files in which each row shows a thumbnail, a duration strip
 * for videos and a delete button. The adapter works on the very list handed to setFiles, so
 * deletes and drag moves change that caller's list in place. getView tags each delete button with
 * its row's file. onTouch removes that file when a touch is lifted inside the button, while
 * onRemove and onDrop act as drag-and-drop callbacks that remove by index or move an item and
 * renumber the order.
 */
package com.ixsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.util.ArrayList;

public class SortListAdapter extends CustomBaseAdapter implements ListAdapter, RemoveListener, DropListener, View.OnTouchListener
{
	private Context context;
	private ArrayList<MediaFile> _files = new ArrayList<MediaFile> ();
	private LocalThumbsLoader localThumbsLoader;
	private ImageLoader serverThumbsLoader;
	
	public SortListAdapter(Context context)
	{
		this.context = context;
		localThumbsLoader = new LocalThumbsLoader ();
		serverThumbsLoader = new ImageLoader ();
	}
	
	public void setFiles (ArrayList<MediaFile> value)
	{
		// The reference is kept as given, so later removals and moves are seen by whoever owns
		// this list.
		_files = value;
		notifyDataSetChanged ();
	}
	
	@Override
	public boolean areAllItemsEnabled () {
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public int getCount()
	{
		return _files.size();
	}

	@Override
	public Object getItem(int position)
	{
		return _files.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MediaFile mf = _files.get(position);
		ViewHolder holder;

		if (convertView == null)
		{
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.sort_list_item, null);

			holder.imgThumb = (ImageView) convertView.findViewById(R.id.img_sort_thumb);
			holder.txtDuration = (TextView) convertView.findViewById(R.id.txt_sort_video_duration);
			holder.videoLayout = (LinearLayout) convertView.findViewById(R.id.lt_sort_video);
			holder.btnDelete = convertView.findViewById (R.id.lt_sort_delete);
			holder.btnDelete.setOnTouchListener (this);
			// The tag is set here and again on reuse, so the delete button always removes the file
			// the row currently shows, not the one it was first built for.
			holder.btnDelete.setTag (mf);
			holder.imgThumb.setTag (mf);

			convertView.setTag (holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			holder.imgThumb.setTag (mf);
			holder.btnDelete.setTag (mf);
		}

		// A recycled row may still carry the pressed drawable from an earlier touch, so the normal
		// background is restored on every bind.
		holder.btnDelete.setBackgroundResource (R.drawable.btn_sort_delete);
		if (mf.getMediaType().equals(MediaType.Video))
		{
			holder.videoLayout.setVisibility (View.VISIBLE);
			holder.txtDuration.setText (HCUtils.getTime (mf.getDuration()));
		}
		else
			holder.videoLayout.setVisibility (View.INVISIBLE);
			
		
		if (mf instanceof HCLocalMediaFile)
			localThumbsLoader.downloadImage ((HCLocalMediaFile)mf, holder.imgThumb);
		else if (mf instanceof HCServerMediaFile)
		{
			HCServerMediaFile serverFile = (HCServerMediaFile)mf;
			serverThumbsLoader.downloadImage (serverFile.getThumbURL(), holder.imgThumb);
		}
		
		return convertView;
	}
	
	private static class ViewHolder
	{
		public ImageView imgThumb;
		public TextView txtDuration;
		public View btnDelete;
		public LinearLayout videoLayout;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
    {
		// The touch x is relative to the button, so a value from 0 up to its width means the
		// finger is still over it.
		int toolX = (int)event.getX();
		int lenX = v.getWidth ();
		
		if (v.getId() == R.id.lt_sort_delete)
		{
			if (event.getAction() == MotionEvent.ACTION_UP && (toolX >= 0 && toolX < lenX))
			{
				// Removal is by object match on the tagged file, not by position, so it still
				// works after the list has been reordered.
				_files.remove (v.getTag());
				notifyDataSetChanged ();
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource (R.drawable.btn_sort_delete_pressed);
			else if (event.getAction() == MotionEvent.ACTION_OUTSIDE ||
					 event.getAction() == MotionEvent.ACTION_CANCEL ||
					 toolX < 0 || toolX > lenX)
				v.setBackgroundResource (R.drawable.btn_sort_delete);
		}
		
		// Returning true consumes every touch on the button, so the row underneath does not also
		// react to it.
		return true;
	}

	@Override
	public void onRemove(int which)
	{
		//check if which is valid
		if (which >= 0 && which < _files.size())
		{
			_files.remove (which);
			notifyDataSetChanged ();
		}
		
	}

	@Override
	public void onDrop(int from, int to)
	{
		// Example: with [A,B,C], onDrop(0,2) removes A to give [B,C], then inserts at 2 to give
		// [B,C,A].
		MediaFile file = _files.get (from);
		_files.remove (from);
		_files.add (to, file);
		
		// After a move every file is renumbered from zero in list order, so for [B,C,A] B gets 0,
		// C gets 1 and A gets 2.
		long order = 0;
		for (MediaFile f : _files)
			f.setOrderNumber (order++);
	}
}
