/*
 * Feeds a list view with one row per shared-movie feed entry, plus an optional trailing "updating"
 * row. setFeedItems swaps in a new list and refreshes. getCount, getItemViewType and getView all
 * read feedItems and shouldShowUpdating together, so type 0 is a feed row and type 1 is the
 * updating row after the last entry. Binding the updating row calls the listener's onShouldUpdate.
 * Clicks on a row, its thumbnail or its avatar pass through onClick to the matching listener
 * callback, which gets the HCFeedData stored in the view tags.
 */
package com.ixsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCFeedData;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.util.ArrayList;

public class FeedListAdapter extends MediaAdapterTemplate implements View.OnClickListener{
	
	private Context context;
	private ArrayList<HCFeedData> feedItems = null;
	private Listener listener = null;
	private ImageLoader serverThumbsLoader;
	/**
	 * When true, one extra row follows the feed items; changing it does not call
	 * notifyDataSetChanged, so the list only reflects it on the next refresh.
	 */
	private boolean shouldShowUpdating = true;
	
	public FeedListAdapter(Context context){
		this.context = context;
		serverThumbsLoader = new ImageLoader();
	}	
	
	public void  setListener (Listener listener){
		this.listener = listener;
	}
	
	public boolean shouldShowUpdating() {
		return shouldShowUpdating;
	}

	public void setShouldShowUpdating(boolean shouldShowUpdating) {
		this.shouldShowUpdating = shouldShowUpdating;
	}

	public void setFeedItems(ArrayList<HCFeedData> feedItems){
		this.feedItems = feedItems;
		notifyDataSetChanged();
	}
	
	public ArrayList<HCFeedData> getFeedItems (){
		return feedItems;
	}
	
	@Override
	public int getCount() {
		// Example: 5 items with updating on gives 6, null items with updating on gives 1, and null
		// items with updating off gives 0.
		int count = 0;
		if (shouldShowUpdating)
			count = 1;
		if (feedItems != null)
			count = feedItems.size() + (shouldShowUpdating ? 1 : 0);
		return count;
	}

	@Override
	public Object getItem(int position) {
		HCFeedData file = null;
		if (feedItems != null )
			file = feedItems.get(position);
		return file;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions at or past the end of feedItems are the updating row. Example: with 3 items
		// and updating on, position 3 is type 1. With no items, type 1 is chosen only when
		// updating is shown.
		int viewType = 0;
		if (feedItems == null)
			viewType = shouldShowUpdating ? 1 : 0;
		else
			viewType = position < feedItems.size() ? 0 : 1 ;
		
		return viewType;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types keep the list from handing a recycled updating row to a feed row, or the
		// reverse.
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		
		if (getItemViewType(position) == 0){
			
			HCFeedData feed = feedItems.get(position);
			
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.feed_list_item, null);					
				holder.imgAvatar = (ImageView) view.findViewById(R.id.img_feed_item_avatar);
				holder.imgThumb = (ImageView) view.findViewById(R.id.img_feed_item_thumb);
				holder.txtName = (TextView) view.findViewById(R.id.txt_feed_item_facebook_name);
				holder.txtTitle = (TextView) view.findViewById(R.id.txt_feed_item_title);
				holder.txtDescription = (TextView) view.findViewById(R.id.txt_feed_item_description);
				holder.txtDuration= (TextView) view.findViewById(R.id.txt_feed_item_video_duration);
				holder.txtComments = (TextView) view.findViewById(R.id.txt_feed_item_comments);
				holder.infoView = view.findViewById(R.id.lt_item_info_icon);
				holder.seekBar = (SeekBar) view.findViewById(R.id.seek_item_downloading);
				// Listeners are attached only once, when the row is inflated; the feed tags are
				// refreshed on every bind, so a click on a recycled row reports its current entry.
				holder.imgThumb.setOnClickListener(this);
				holder.imgThumb.setTag(feed);
				holder.imgAvatar.setOnClickListener(this);
				holder.imgAvatar.setTag(feed);
				view.setTag(holder);
				view.setOnClickListener(this);
				
			} else {
				// A recycled row keeps its listeners and only needs its tags pointed at the new
				// entry.
				holder = (ViewHolder) view.getTag();
				holder.imgThumb.setTag(feed);
				holder.imgAvatar.setTag(feed);
			}
			
			
			// The theme is applied on every bind, so a recycled row picks up the current theme
			// setting.
			HCUtils.applyThemeToTextViews(HCSettings.getInstance(context).currentTheme(),
					new TextView[]{holder.txtName,holder.txtTitle,holder.txtDescription,holder.txtComments});
			holder.txtName.setText(feed.getFriendName());
			holder.txtTitle.setText(feed.getMovie().getTitle());
			holder.txtDescription.setText(feed.getDescription());
			holder.txtComments.setText(String.format(context.getString(R.string.comments), feed.getCommentsIDs().size()));
			holder.txtDuration.setText(HCUtils.getTime(feed.getMovie().getDuration()));
			
			serverThumbsLoader.downloadImage(feed.getMovie().getThumbURL(), holder.imgThumb);

			// The special friend ID gets a bundled icon; any other friend gets a remote
			// profile-picture URL built from the friend ID.
			if (feed.getFriendID().equals(HCFriendData.FacebookHighlightCamID)){
				holder.imgAvatar.setImageResource(R.drawable.icon2);
				holder.txtName.setText(feed.getFriendName());
			}else{
				String fbThumbURL = "http://graph.facebook.com/" + feed.getFriendID() + "/picture";
				serverThumbsLoader.downloadImage(fbThumbURL, holder.imgAvatar);
			}
			
			// Registers this row's seek bar and info view in the inherited maps under the movie
			// UUID; a recycled row is registered again under its new entry's UUID.
			progressMap.put(feed.getMovie().getUUID(), holder.seekBar);
			iconMap.put(feed.getMovie().getUUID(), holder.infoView);
			
			// A downloaded movie hides both widgets. Otherwise an active download task shows the
			// cancel icon with its progress, and no active task shows the download icon without a
			// bar.
			if( feed.getMovie().isDownloaded()){
				holder.infoView.setVisibility(View.GONE);
				holder.seekBar.setVisibility(View.GONE);
			}
			else{
				String itemUUID = feed.getMovie().getUUID();
				DownloadManager.Task item = DownloadManager.getTask(itemUUID);

				if (DownloadManager.isTaskActive(item)){
					holder.infoView.setVisibility(View.VISIBLE);
					holder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
					holder.seekBar.setVisibility(View.VISIBLE);
					holder.seekBar.setProgress(item.getProgress());
				}
				else{
					holder.infoView.setVisibility(View.VISIBLE);
					holder.infoView.setBackgroundResource(R.drawable.thumb_download);
					holder.seekBar.setVisibility(View.GONE);
				}
			}
		} else{ //updating
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.updating_list_item, null);
			}
			// This runs on every bind of the updating row, so the listener may be asked to update
			// repeatedly.
			if (listener != null)
				listener.onShouldUpdate();
			
		}
		return view;
	}
	
	@Override
	public void onClick(View view) {
		
		// With no listener set, all clicks are ignored.
		if (listener == null)
			return;
		
		switch (view.getId()) {
		case R.id.img_feed_item_thumb:
			listener.onPressedThumb((HCFeedData) view.getTag());
			break;
		case R.id.img_feed_item_avatar:
			listener.onPressedAvatar((HCFeedData) view.getTag());
			break;
		default:
			// The whole-row click lands here: the row's tag is its ViewHolder, and the entry is
			// read from the thumbnail's tag.
			ViewHolder holder = (ViewHolder) view.getTag();
			listener.onPressedItem((HCFeedData) holder.imgThumb.getTag());
			break;
		}
	}
	
	private static class ViewHolder {
		public ImageView imgThumb;
		public TextView txtTitle;
		public TextView txtName;
		public ImageView imgAvatar;
		public TextView txtDescription;
		public TextView txtComments;
		public TextView txtDuration;
		public View infoView;
		public SeekBar seekBar;
	}
	
	/**
	 * The methods are empty rather than abstract, so callers override only the callbacks they
	 * need.
	 */
	public static class Listener {
		public void onPressedThumb(HCFeedData item) { };
		public void onPressedAvatar(HCFeedData item) { };
		public void onPressedItem(HCFeedData item) {}
		public void onShouldUpdate () {};
	}
}
