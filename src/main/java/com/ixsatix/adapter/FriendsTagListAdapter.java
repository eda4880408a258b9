/*
 * Binds a list of friends to list rows showing a split first and last name, a source icon, an
 * avatar and a checkbox, and adds one extra empty row at the end. Selection is kept as a set of
 * friend IDs, and get/setSelectedIDs hand the same set object in and out. Tapping a row toggles
 * that friend's ID in the set, updates the checkbox and tells the Listener. Tapping the avatar
 * only reports the friend. Rows are recycled through ViewHolder, and the avatar's tag carries the
 * bound friend so onClick can find it.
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
import com.ixsatix.model.HCFriendData;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

public class FriendsTagListAdapter extends CustomBaseAdapter implements View.OnClickListener {

	private ArrayList<HCFriendData> allFriends = new ArrayList<HCFriendData>();
	private Context context = null;
	private Listener listener = null;
	private ImageLoader serverThumbsLoader = null;
	private HashSet<String> selectedIDs = null;
	private final static int CELL_HEIGHT_IN_DP = 60;
	private int cellHeightInPixels = 0;
	
	// region Initialization methods

	public FriendsTagListAdapter(Context context) {
		this.context = context;
		this.serverThumbsLoader = new ImageLoader();
		this.cellHeightInPixels = HCUtils.pxFromDP((Activity) context, CELL_HEIGHT_IN_DP);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public void setFriends(ArrayList<HCFriendData> arr) {
		this.allFriends = arr;
		notifyDataSetChanged();
	}
	
	public HashSet<String> getSelectedIDs() {
		return this.selectedIDs;
	}
	
	public void setSelectedIDs(HashSet<String> selectedIDs) {
		this.selectedIDs = selectedIDs;
	}

	// endregion

	// region Adapters methods

	@Override
	public int getCount() {
		// The extra position is the trailing empty cell, so 3 friends give a count of 4, and
		// position 3 is drawn by getEmptyView.
		return getCurrentArray().size() + 1;
	}

	@Override
	public Object getItem(int item) {
		// Returns null for the trailing empty position, because there the list size is not greater
		// than the index.
		return getCurrentArray() != null && getCurrentArray().size() > item ? getCurrentArray().get(item) : null;
	}

	private ArrayList<HCFriendData> getCurrentArray() {
		return allFriends;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last position is type 1, the empty cell. Every friend row is type 0, so the two
		// kinds are never recycled into each other.
		return position == getCount() - 1 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Handle empty cell
		if (getItemViewType(position) == 1) {
			// The empty cell skips the ViewHolder path and is returned as built.
			return HCUtils.getEmptyView(context, position, parent, cellHeightInPixels);
		}

		// Handle normal cell
		HCFriendData curObject = getCurrentArray().get(position);

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.friends_tag_list_item, null);

			holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_friends_item_avatar);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_friends_item_name);
			holder.txtLastName = (TextView) convertView.findViewById(R.id.txt_friends_item_last_name);
			holder.chkSelect = (CheckBox) convertView.findViewById(R.id.chk_selected);
			holder.iconFacebook = convertView.findViewById(R.id.lt_friends_item_facebook);
			holder.iconMixi = convertView.findViewById(R.id.lt_friends_item_mixi);
			
			// The avatar gets its own click listener, so onClick tells avatar taps apart from row
			// taps by view ID.
			holder.imgAvatar.setOnClickListener(this);
			
			// The row's tag holds the ViewHolder, and the default branch of onClick reads it back
			// from the clicked row.
			convertView.setTag(holder);

			convertView.setOnClickListener(this);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.iconFacebook.setVisibility(curObject.getType().equals(HCFriendData.FriendType.Facebook) ? View.VISIBLE : View.GONE);
		holder.iconMixi.setVisibility(curObject.getType().equals(HCFriendData.FriendType.Mixi) ? View.VISIBLE : View.GONE);
		// The tag is reset on every bind, so a recycled row reports the friend it shows now and
		// not the one it showed before.
		holder.imgAvatar.setTag(curObject);
		
		// The checkbox is set from the set on every bind, because a recycled row would otherwise
		// keep the previous friend's check state.
		holder.chkSelect.setChecked(selectedIDs != null && selectedIDs.contains(curObject.getID()));
		
		HCUtils.applyThemeToTextViews(HCSettings.getInstance(context).currentTheme(), new TextView[] {holder.txtName, holder.txtLastName});
		
		holder.txtName.setText(HCUtils.getNameFromFacebookName(curObject.getName()));
		holder.txtLastName.setText(HCUtils.getLastNameFromFacebookName(curObject.getName()));

		// This ID gets a bundled drawable instead of a thumbnail download.
		if (curObject.getID().equals(HCFriendData.FacebookHighlightCamID)) {
			holder.imgAvatar.setImageResource(R.drawable.icon2);			
		} else {
			serverThumbsLoader.downloadImage(curObject.getThumbURL(), holder.imgAvatar);
		}

		return convertView;
	}

	// endregion

	// region Listener methods
	
	@Override
	public void onClick(View v) {
		
		// With no listener set, neither kind of tap has any effect, and selection is not toggled
		// either.
		if (listener == null) return;
		
		switch (v.getId()) {
	
		case R.id.img_friends_item_avatar:
			listener.onPressedAvatar((HCFriendData) v.getTag());
			break;
			
		default:
			// Any other clicked view is taken to be a row view whose tag is a ViewHolder.
			ViewHolder holder = (ViewHolder) v.getTag();
			HCFriendData curObject = (HCFriendData) holder.imgAvatar.getTag();
			// Creates the set on first use, and from then on getSelectedIDs returns this new set.
			if (selectedIDs == null) {
				selectedIDs = new HashSet<String>();
			}
			boolean isChecked = false;
			// Toggles membership: an ID already present is removed and the box unchecked, and an
			// absent ID is added and checked.
			if (selectedIDs.contains(curObject.getID())) {
				selectedIDs.remove(curObject.getID());
				isChecked = false;
			} else {
				selectedIDs.add(curObject.getID());
				isChecked = true;
			}
			holder.chkSelect.setChecked(isChecked);
			listener.onSelectedFriend(curObject, isChecked);
		}
	}
	
	/**
	 * Callbacks for the two kinds of tap. onSelectedFriend receives the new checked state after
	 * the toggle.
	 */
	public static abstract class Listener {
		public abstract void onPressedAvatar(HCFriendData curObject);
		public abstract void onSelectedFriend(HCFriendData curObject, boolean isSelected);
	}
	
	// endregion

	// region View Holder

	private static class ViewHolder {
		public ImageView imgAvatar;
		public TextView txtName;
		public TextView txtLastName;
		public CheckBox chkSelect;
		public View iconFacebook;
		public View iconMixi;
	}

	// endregion

}
