/*
 * Lists friends whose server clips can be picked, with one extra non-selectable row after the last
 * friend. Each friend row shows a first and last name split from the friend's name and an avatar.
 * It also shows how many of the shared HCMediaFilesWatcher selection are server clips from that
 * friend. Taps on the avatar and on the row both go through onClick to a Listener. setListener
 * must be called before rows can be tapped, because onClick calls the listener directly.
 */
package com.ixsatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.model.HCFriendClipsData;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.util.ArrayList;

public class VideoFriendsListAdapter extends CustomBaseAdapter implements View.OnClickListener
{
	/**
	 * A class with empty default methods, so callers override only the callbacks they need.
	 */
	public static class Listener
	{
		public void onSelectedFriend (HCFriendClipsData friend) {}
		public void onPressedFriendAvatar (HCFriendClipsData friend) {}
		public int headerHeight () {return 0;}
		    
	}
	
	/**
	 * Height of the trailing empty row, converted once to pixels in the constructor.
	 */
	private static final int CELL_HEIGHT_IN_DP = 60;

	private Context context;
	private int cellHeightInPixels;
	private ArrayList<HCFriendClipsData> hcFriends = new ArrayList<HCFriendClipsData> ();
	private ImageLoader serverThumbsLoader;
	private Listener listener;
	
	public VideoFriendsListAdapter (Context context)
	{
		this.context = context;
		serverThumbsLoader = new ImageLoader ();
		// The context is cast to Activity, so passing any other kind of Context throws a
		// ClassCastException here.
		cellHeightInPixels = HCUtils.pxFromDP ((Activity)context, CELL_HEIGHT_IN_DP);	
	}
	
    public void setHCFriends (ArrayList<HCFriendClipsData> friends)
    {
    	// On null the current list is emptied in place. Because non-null lists are kept by
    	// reference, this also empties a list some caller passed in earlier.
    	if (friends == null)
    		hcFriends.clear ();
    	else
    		hcFriends = friends;
    	
    	notifyDataSetChanged ();
    }
    
    public ArrayList<HCFriendClipsData> getHCFriends ()
    {
    	return hcFriends;
    }

    @Override
	public int getCount ()
	{
		// There is always one more row than there are friends. Example: 3 friends give 4 rows,
		// where positions 0 to 2 are friends and 3 is the empty row.
		return hcFriends == null ? 1 : hcFriends.size () + 1;
	}

	@Override
	public Object getItem (int position)
	{
		return hcFriends != null && position < hcFriends.size () ? hcFriends.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

    @Override
	public int getItemViewType (int position)
	{
		// Type 0 is a friend row and type 1 is the trailing empty row. Keeping two types means a
		// friend view is never handed in as convertView for the empty row, or the reverse.
		return (hcFriends != null && position < hcFriends.size ()) ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount ()
	{
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// The trailing empty row cannot be selected.
		return getItemViewType (position) != 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The empty row is built fresh by HCUtils.getEmptyView and ignores convertView.
		if (getItemViewType (position) == 1)
			return HCUtils.getEmptyView (context, position, parent, cellHeightInPixels);

		HCFriendClipsData friend = hcFriends.get(position);
		FriendsHolder holder;

		if (convertView == null)
		{
			holder = new FriendsHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.video_list_friend_item, null);

			holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_friends_item_avatar);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_friends_item_name);
			holder.txtLastName = (TextView) convertView.findViewById(R.id.txt_friends_item_last_name);
			holder.txtSelected = (TextView) convertView.findViewById(R.id.txt_friends_item_selected);
			holder.imgAvatar.setOnClickListener (this);
			
			convertView.setOnClickListener (this);
			convertView.setTag (holder);
		}
		else
			holder = (FriendsHolder) convertView.getTag();

		// The avatar tag is refreshed on every bind. Avatar taps read the friend from this tag,
		// and row taps reach it through the holder, so both resolve to the friend now shown.
		holder.imgAvatar.setTag (friend);

		
		
		 // set theme color
		
		HCUtils.applyThemeToTextViews (HCSettings.getInstance(context).currentTheme(), 
									   new TextView[] {holder.txtName, 
													   holder.txtLastName, 
													   holder.txtSelected});
		 		 
		holder.txtName.setText (HCUtils.getNameFromFacebookName (friend.getName()));
		holder.txtLastName.setText (HCUtils.getLastNameFromFacebookName (friend.getName()));
		
		// Counts selected files that are server files from this friend and are not video cuts.
		// Example: two whole clips and one cut from this friend give a count of 2.
		int selected = 0;
		ArrayList<MediaFile> selectedMediaFiles = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles ();
		
		for (MediaFile file : selectedMediaFiles)
		{
			if (file instanceof HCServerMediaFile && 
				((HCServerMediaFile)file).getFriendID().equals (friend.getID()) && 
				!file.isVideoCut ())
			{
				selected++;
			}
		}

		// When the count is zero the text is set to null, so a recycled row does not keep an old
		// count.
		String selectedStr = null;
		if (selected > 0)
			selectedStr = String.format (context.getString (R.string.selected_integer), selected);
		holder.txtSelected.setText (selectedStr);
		
		// One special friend ID gets a bundled icon instead of a downloaded avatar.
		if ( friend.getID().equals (HCFriendData.FacebookHighlightCamID))
			holder.imgAvatar.setImageResource (R.drawable.icon2);
		else
			serverThumbsLoader.downloadImage (friend.getThumbURL(), holder.imgAvatar);

		return convertView;
	}

	@Override
	public void onClick(View view)
	{
		// The avatar's tag holds the friend directly, while the row's tag holds the holder.
		// Because of this, the row branch goes through the holder's avatar tag.
		if (view.getId() == R.id.img_friends_item_avatar)
			listener.onPressedFriendAvatar ((HCFriendClipsData)view.getTag());
        else
        {
		
			FriendsHolder holder = (FriendsHolder)view.getTag();
		
			HCFriendClipsData friend = (HCFriendClipsData)holder.imgAvatar.getTag ();
	    	listener.onSelectedFriend (friend);
    	}
	}
	
	public void setListener (Listener listener)
	{
		this.listener = listener;
	}

	private static class FriendsHolder
	{
		public ImageView imgAvatar;
		public TextView txtName;
		public TextView txtLastName;
		public TextView txtSelected;
	}
}
