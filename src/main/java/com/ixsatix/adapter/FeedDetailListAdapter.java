/*
 * Shows one feed entry followed by its comments in a single list. Position 0 is a header for the
 * feed's movie, and positions 1 onward map to comments at index position − 1. Two view types keep
 * header rows and comment rows from being recycled into each other. The header shows movie
 * details, whether the movie is saved to the library, and download progress from DownloadManager,
 * and it registers its views in the inherited maps by movie UUID. Comment rows show author, date
 * and text, and reveal edit or delete buttons by comparing the IDs stored in HCSettings. Clicks
 * come back to onClick, which passes them to a Listener with either the feed data or the tagged
 * comment.
 */
package com.ixsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCFeedComment;
import com.ixsatix.model.HCFeedData;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FeedDetailListAdapter extends MediaAdapterTemplate implements OnClickListener {

	/**
	 * Child views of the header row, kept in the row's tag so rebinding skips the lookups.
	 */
	private static class HeaderHolder {
		public ImageView imgThumb;
		public TextView txtName;
		public TextView txtDate;
		public TextView txtTitle;
		public TextView txtDescription;
		public TextView txtSize;
		public TextView txtDuration;
		public Button libraryButton;
		public TextView libraryText;
		public Button btnAdd;
		public View infoView;
		public SeekBar seekBar;
		public View libraryIcon;
	}

	/**
	 * Child views of a comment row, kept in the row's tag.
	 */
	private static class ViewHolder {
		public TextView txtLastName;
		public Button btnDelete;
		public ImageView imgAvatar;
		public TextView txtDate;
		public TextView txtName;
		public TextView txtComment;
		public Button btnEdit;
	}

	/**
	 * Shared formatters: the header shows only the date, and comments put hour and minute before
	 * the date.
	 */
	public static final SimpleDateFormat headerDateFormat = new SimpleDateFormat("MM/dd/yy");
	public static final SimpleDateFormat commentDateFormat = new SimpleDateFormat("HH:mm MM/dd/yy");
	private HCFeedData feedData = null;
	/**
	 * Null until setFeedComments is called; until then the list shows only the header.
	 */
	private ArrayList<HCFeedComment> comments = null;
	private Context context = null;
	private Listener listener = null;
	private ImageLoader serverThumbsLoader;

	public FeedDetailListAdapter(Context context, HCFeedData feedData) {
		this.context = context;
		this.feedData = feedData;
		serverThumbsLoader = new ImageLoader();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setFeedComments(ArrayList<HCFeedComment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra slot for the header: three comments give a count of 4, and a null comment list
		// gives 1.
		return comments == null ? 1 : (comments.size() + 1);
	}

	@Override
	public Object getItem(int position) {
		if (position == 0) {
			return feedData;
		}
		// Shifts by one to skip the header, so position 1 returns comment 0.
		return comments == null ? null : comments.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The header is type 0 and every comment is type 1. getViewTypeCount returns 2 to match,
		// so ListView only hands back a recycled row of the same kind.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast of a recycled tag to HeaderHolder relies on the view types above, which keep
		// comment rows out of this branch.
		if (position == 0) {
			HeaderHolder headerHolder;
			if (convertView == null) {
				headerHolder = new HeaderHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.comments_header, null);
				headerHolder.txtName = (TextView) convertView.findViewById(R.id.txt_comments_header_name);
				headerHolder.txtDate = (TextView) convertView.findViewById(R.id.txt_comments_header_date);
				headerHolder.txtTitle = (TextView) convertView.findViewById(R.id.txt_comments_header_title);
				headerHolder.txtDescription = (TextView) convertView.findViewById(R.id.txt_comments_header_description);
				headerHolder.txtSize = (TextView) convertView.findViewById(R.id.txt_comments_header_size);
				headerHolder.btnAdd = (Button) convertView.findViewById(R.id.btn_comments_header_add);
				headerHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_comments_header_thumb);
				headerHolder.libraryButton = (Button) convertView.findViewById(R.id.btn_comments_header_save);
				headerHolder.libraryText = (TextView) convertView.findViewById(R.id.txt_comments_header_save_to);
				headerHolder.libraryIcon = convertView.findViewById(R.id.lt_comments_header_icon_library);
				headerHolder.infoView = convertView.findViewById(R.id.lt_item_info_icon);
				headerHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seek_item_downloading);
				headerHolder.txtDuration = (TextView) convertView.findViewById(R.id.txt_comments_header_duration);
				headerHolder.libraryButton.setOnClickListener(this);
				headerHolder.btnAdd.setOnClickListener(this);
				headerHolder.imgThumb.setOnClickListener(this);
				convertView.setTag(headerHolder);
			} else {
				headerHolder = (HeaderHolder) convertView.getTag();
			}

			// Both branches set the icon and clickability because rows are recycled. A saved movie
			// shows the library icon and makes the save button unclickable; an unsaved movie hides
			// the icon and makes the button clickable again.
			if (feedData.getMovie().isSavedToMediaLibrary()) {
				headerHolder.libraryIcon.setVisibility(View.VISIBLE);
				headerHolder.libraryButton.setClickable(false);
			} else {
				headerHolder.libraryIcon.setVisibility(View.GONE);
				headerHolder.libraryButton.setClickable(true);
			}
			headerHolder.txtDuration.setText(HCUtils.getTime(feedData.getMovie().getDuration()));

			// The theme is applied on every bind, so rebound rows pick up the current theme.
			HCUtils.applyThemeToTextViews(HCSettings.getInstance(context).currentTheme(), new TextView[]{
					headerHolder.txtDate,
					headerHolder.txtTitle,
					headerHolder.txtDescription,
					headerHolder.txtSize,
					headerHolder.txtName,
					headerHolder.libraryText});
			headerHolder.txtName.setText(feedData.getFriendName());
			headerHolder.txtDate.setText(headerDateFormat.format(feedData.getShared()));
			headerHolder.txtTitle.setText(feedData.getMovie().getTitle());
			headerHolder.txtDescription.setText(feedData.getDescription());
			headerHolder.txtSize.setText(HCUtils.getSize(feedData.getMovie().getSize()));
			serverThumbsLoader.downloadImage(feedData.getMovie().getThumbURL(), headerHolder.imgThumb);

			// Maps the movie's UUID to this header's seek bar and icon in the inherited maps.
			progressMap.put(feedData.getMovie().getUUID(), headerHolder.seekBar);
			iconMap.put(feedData.getMovie().getUUID(), headerHolder.infoView);

			// Same three download states as the edit list: downloaded hides both views, an active
			// task shows the cancel icon and its progress, and otherwise only the download icon is
			// shown.
			if (feedData.getMovie().isDownloaded()) {
				headerHolder.infoView.setVisibility(View.GONE);
				headerHolder.seekBar.setVisibility(View.GONE);
			} else {
				String uuid = feedData.getMovie().getUUID();
				DownloadManager.Task task = DownloadManager.getTask(uuid);
				if (DownloadManager.isTaskActive(task)) {
					headerHolder.infoView.setVisibility(View.VISIBLE);
					headerHolder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
					headerHolder.seekBar.setVisibility(View.VISIBLE);
					headerHolder.seekBar.setProgress(task.getProgress());
				} else {
					headerHolder.infoView.setVisibility(View.VISIBLE);
					headerHolder.infoView.setBackgroundResource(R.drawable.thumb_download);
					headerHolder.seekBar.setVisibility(View.GONE);
				}
			}

		} else {
			// Comment positions exist only when the count is above 1, which needs a non-null
			// comments list.
			HCFeedComment comment = comments.get(position - 1);

			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.comments_item, null);
				viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_comments_avatar);
				viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_comments_name);
				viewHolder.txtLastName = (TextView) convertView.findViewById(R.id.txt_comments_last_name);
				viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txt_comments_date);
				viewHolder.txtComment = (TextView) convertView.findViewById(R.id.txt_comments_text);
				viewHolder.btnDelete = (Button) convertView.findViewById(R.id.btn_comments_delete);
				viewHolder.btnEdit = (Button) convertView.findViewById(R.id.btn_comments_edit);
				viewHolder.btnDelete.setOnClickListener(this);
				viewHolder.btnEdit.setOnClickListener(this);
				viewHolder.imgAvatar.setOnClickListener(this);
				// The avatar tag is set in both branches so a click reports the comment shown now,
				// not the one the recycled row held before.
				viewHolder.imgAvatar.setTag(comment);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.imgAvatar.setTag(comment);
			}
			// Delete and edit tags are refreshed on every bind for the same reason.
			viewHolder.btnDelete.setTag(comment);
			viewHolder.btnEdit.setTag(comment);
			HCUtils.applyThemeToTextViews(HCSettings.getInstance(context).currentTheme(), new TextView[]{
					viewHolder.txtName,
					viewHolder.txtLastName,
					viewHolder.txtDate,
					viewHolder.txtComment});
			// The comment's friend name is split into first and last name by the HCUtils helpers.
			viewHolder.txtName.setText(HCUtils.getNameFromFacebookName(comment.getFriendName()));
			viewHolder.txtLastName.setText(HCUtils.getLastNameFromFacebookName(comment.getFriendName()));
			viewHolder.txtDate.setText(commentDateFormat.format(comment.getCreated()));
			viewHolder.txtComment.setText(comment.getText());

			// Check if user has right to edit or remove comment
			String facebookID = HCSettings.getInstance(context).getFacebookID();
			String mixiID = HCSettings.getInstance(context).getMixiID();
			// && binds tighter than ||, so each ID is compared only when it is non-null. The
			// comment's author may edit and delete it, and the feed's owner may only delete it.
			// Anyone else gets neither: delete is INVISIBLE so its space stays, and edit is GONE.
			if (facebookID != null && facebookID.equals(comment.getFriendID()) ||
					mixiID != null && mixiID.equals(comment.getFriendID())) {
				viewHolder.btnDelete.setVisibility(View.VISIBLE);
				viewHolder.btnEdit.setVisibility(View.VISIBLE);
			} else if (facebookID != null && facebookID.equals(feedData.getFriendID()) ||
					mixiID != null && mixiID.equals(feedData.getFriendID())) {
				viewHolder.btnDelete.setVisibility(View.VISIBLE);
				viewHolder.btnEdit.setVisibility(View.GONE);
			} else {
				viewHolder.btnDelete.setVisibility(View.INVISIBLE);
				viewHolder.btnEdit.setVisibility(View.GONE);
			}

			// The avatar URL is built from the comment's friend ID and loaded through the same
			// image loader as the header thumbnail.
			String avatarURL = String.format("http://graph.facebook.com/%s/picture", comment.getFriendID());
			serverThumbsLoader.downloadImage(avatarURL, viewHolder.imgAvatar);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Header clicks pass the adapter's feedData, and comment clicks pass the comment
			// stored in the clicked view's tag. Ids without a case do nothing.
			switch (v.getId()) {
			case R.id.img_comments_header_thumb:
				listener.onPressedHeaderThumb(feedData);
				break;
			case R.id.btn_comments_header_save:
				listener.onPressedHeaderLibraryButton(feedData);
				break;
			case R.id.btn_comments_header_add:
				listener.onPressedAddComment(feedData);
				break;
			case R.id.img_comments_avatar:
				listener.onPressedCommentAvatar((HCFeedComment) v.getTag());
				break;
			case R.id.btn_comments_delete:
				listener.onPressedCommentDelete((HCFeedComment) v.getTag());
				break;
			case R.id.btn_comments_edit:
				listener.onPressedCommentEdit((HCFeedComment) v.getTag());
				break;
			}
		}
	}

	/**
	 * A class with empty methods rather than an interface, so a caller overrides only the
	 * callbacks it needs and the rest do nothing.
	 */
	public static class Listener {
		public void onPressedAddComment(HCFeedData feedData) {}
		public void onPressedHeaderLibraryButton(HCFeedData feedData) {}
		public void onPressedHeaderThumb(HCFeedData feedData) {}
		public void onPressedCommentAvatar(HCFeedComment commentData) {}
		public void onPressedCommentDelete(HCFeedComment commentData) {}
		public void onPressedCommentEdit(HCFeedComment commentData) {}
	}
}
