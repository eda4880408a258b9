/*
 * Shows the clips one friend has shared on the server in a pull-to-refresh list, and lets the user
 * pick them into the selection held by the parent HCCreateActivityGroup. onCreate seeds the
 * adapter from the per-friend cache in HCMediaFilesWatcher. updateScreen, run from onResume or
 * onAttachedToWindow, starts a first REFRESH once a Facebook token exists. updateFriendsClips
 * fetches a page through HCServerApi; its callback merges and sorts the clips, writes them back to
 * the watcher and adapter, and calls updateFilesUsingNewData so selected entries point at the
 * fresh objects. Two flags keep fetches from overlapping or repeating, and download callbacks
 * reach the adapter by task id, which is matched against clip UUIDs.
 */
package com.ixsatix.hccreate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.adapter.FriendsClipsFakeGridAdapter;
import com.ixsatix.adapter.InfoListener;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCFriendsClipsActivity extends HCMediaActivityTemplate implements View.OnClickListener, InfoListener {

	public static final String EXTRA_FRIEND_ID = "friendID";
	public static final String EXTRA_FRIEND_NAME = "friendName";

	/**
	 * Page size: an UPDATE asks for this many more clips, and a REFRESH of an empty list asks for
	 * this many.
	 */
	private static final int OFFSET_INCREMENT = 32;
	
	private String friendID;
	private String friendName;
	private TextView txtTitle;
	private TextView txtInfo;
	private PullToRefreshListView listView;
	
	private Button btnRefresh;
	private Button btnClear;
	private TextView txtItemCount;
	private TextView txtSize;
	private HCSettings settings;
	private FriendsClipsFakeGridAdapter adapter;
	private enum UpdateMode {REFRESH, UPDATE};
	/**
	 * The server callback reads this field rather than its own parameter to decide between
	 * replacing and appending.
	 */
	private UpdateMode updateMode;
	/**
	 * Set once a server list exists, either cached or fetched, so updateScreen does not
	 * auto-refresh again.
	 */
	private boolean wasFriendsClipsUpdate = false;
	/**
	 * True while a request is in flight; onShouldUpdate and updateScreen check it before starting
	 * another.
	 */
	private boolean friendsClipsUpdateStarted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = HCSettings.getInstance(getApplicationContext());
		setContentView(R.layout.hc_friends_clips_activity);
		btnRefresh = (Button) findViewById(R.id.btn_refresh_friends_clips);
		btnClear = (Button) findViewById(R.id.btn_create_clear);
		txtInfo = (TextView) findViewById(R.id.txt_create_info);
		txtTitle = (TextView) findViewById(R.id.txt_navigation_title);
		
		btnRefresh.setVisibility(View.INVISIBLE);
		btnClear.setOnClickListener(this);
		txtItemCount = (TextView) findViewById(R.id.lb_item_count);
		txtSize = (TextView) findViewById(R.id.lb_total_size);
		txtItemCount.setText(String.format(getString(R.string.total_items), 0));
		txtSize.setText(String.format(getString(R.string.total_size), 0));
		
		friendID = getIntent().getStringExtra(EXTRA_FRIEND_ID);
		friendName = getIntent().getStringExtra(EXTRA_FRIEND_NAME);
		txtTitle.setText(friendName);
		
		updateInfo();

		adapter = new FriendsClipsFakeGridAdapter(getParent());
		adapter.setSelectedFiles(getHCCreateActivityGroup().getSelectedMediaFiles());
		// Reconciles the selection with the cached clips before the adapter gets them; a null
		// cache is allowed here and is checked again below.
		updateFilesUsingNewData(HCMediaFilesWatcher.getInstance().getServerFilesForFriend(friendID));
		adapter.setServerMediaFiles(HCMediaFilesWatcher.getInstance().getServerFilesForFriend(friendID));
		// Cached clips count as an update already done, so no automatic refresh follows, and the
		// adapter is flagged to show its updating state.
		if (adapter.getServerMediaFiles() != null && adapter.getServerMediaFiles().size() > 0) {
			wasFriendsClipsUpdate = true;
			adapter.setShouldShowUpdating(true);
		} else {
			adapter.setShouldShowUpdating(false);
		}
		adapter.setInfoListener(this);
		adapter.setListener(new AdapterListener());
		listView = (PullToRefreshListView) findViewById(R.id.list_friends_clips);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ScrollPopupAdapter() {

			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The date popup is shown only while on screen, and only for an index the adapter
				// actually holds; it shows the shared date of the top visible clip.
				if (appearsOnScreen && adapter.getCount() > firstVisibleItem && adapter.getItem(firstVisibleItem) != null) {
					getHCCreateActivityGroup().showListPopupWithText(((HCServerMediaFile) adapter.getItem(firstVisibleItem)).getSharedDate());
				}
			}

			@Override
			public void wantsToRemovePopup() {
				getHCCreateActivityGroup().removeListPopup();
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				updateFriendsClips(UpdateMode.REFRESH);
			}
		});
	}
	
	@Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent()).back();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getPathForHelpAction() {
		return "create_friends";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_refresh_friends_clips:
				updateFriendsClips(UpdateMode.REFRESH);
				break;
			case R.id.btn_create_clear:
				// Clearing resets each clip's cut, rotation and title before the shared selection
				// is emptied, so a clip picked again starts unedited; updateInfo then sees zero
				// items and clears the group's current movie data.
				for (MediaFile video : adapter.getSelectedFiles()) {
					video.setSelected(false);
					video.setVideoCutEnd(0);
					video.setVideoCutStart(0);
					video.setTranscodingRotationAngle(0);
					video.setTitleText(null);
				}
				getHCCreateActivityGroup().getSelectedMediaFiles().clear();
				adapter.notifyDataSetChanged();
				updateInfo();
				break;
		
			default:
				break;
		}
	}

	@Override
	public void updateInfo() {
		// Example: two selected clips of 1000 and 2500 bytes give a total of 3500, which
		// HCUtils.getSize formats for the size label.
		ArrayList<MediaFile> mediaFiles = getHCCreateActivityGroup().getSelectedMediaFiles();
		txtItemCount.setText(String.format(getString(R.string.total_items), mediaFiles.size()));
		long size = 0;
		for (MediaFile mediaFile : mediaFiles) {
			size += mediaFile.getSize();
		}
		txtSize.setText(String.format(getString(R.string.total_size), HCUtils.getSize(size)));
		if (mediaFiles.size() == 0) {
			getHCCreateActivityGroup().clearAllCurrentMovieData();
		}
	}
	
	@Override
	public void tappedThumbOfMediaFile(MediaFile mediaFile) {
		actionThumb(mediaFile);
	}	

	/**
	 * Swaps selected server clips for the matching objects in a new list by UUID, so selection
	 * flags and edits live on the objects the adapter shows. Example: selection [A(order 1),
	 * B(order 2, cut)] and new list [A'] gives A' selected with order 1 and A's title, and after
	 * sorting [A', B].
	 */
	private void updateFilesUsingNewData(ArrayList<HCServerMediaFile> serverMediaFiles) {
		ArrayList<MediaFile> selectedMediaFiles = getHCCreateActivityGroup().getSelectedMediaFiles();
		HashMap<String, HCServerMediaFile> selectedServerFiles = new HashMap<String, HCServerMediaFile>();
		// Walks backward so removing index i does not shift the elements still to visit; cut or
		// rotated clips stay in place untouched.
		for (int i = selectedMediaFiles.size() - 1; i >= 0; i--) {
			MediaFile mediaFile = selectedMediaFiles.get(i);
			// we shouldn't reference files that were already cut
			if (mediaFile instanceof HCServerMediaFile && !mediaFile.isVideoCut() && mediaFile.getTranscodingRotationAngle() == 0) {
				selectedServerFiles.put(((HCServerMediaFile)mediaFile).getUUID(), (HCServerMediaFile) mediaFile);
				selectedMediaFiles.remove(i);
			}
		}
		if (serverMediaFiles != null) {
			for(HCServerMediaFile serverMediaFile : serverMediaFiles) {
				if (selectedServerFiles.containsKey(serverMediaFile.getUUID())) {
					serverMediaFile.setSelected(true);
					serverMediaFile.setOrderNumber(selectedServerFiles.get(serverMediaFile.getUUID()).getOrderNumber());
					serverMediaFile.setTitleText(selectedServerFiles.get(serverMediaFile.getUUID()).getTitleText());
					selectedMediaFiles.add(serverMediaFile);
					selectedServerFiles.remove(serverMediaFile.getUUID());
				} else {
					serverMediaFile.setSelected(false);					
				}
			}
		}
		// Selected clips missing from the new list are put back, so they stay selected.
		selectedMediaFiles.addAll(selectedServerFiles.values());
		// Restores the user's order by ascending order number after the replacements were appended
		// at the end.
		Collections.sort(selectedMediaFiles, new Comparator<MediaFile>() {

			@Override
			public int compare(MediaFile object1, MediaFile object2) {
				return (int) (object1.getOrderNumber() - object2.getOrderNumber());
			}
		});
	}

	/**
	 * Bridges the adapter to the activity: it asks for the next page, reads the visible range from
	 * the list, and opens the stats dialog on a long click.
	 */
	private class AdapterListener extends FriendsClipsFakeGridAdapter.Listener {
		
		@Override
		public void onShouldUpdate() {
			// Ignored while a fetch is running, so a request for the next page cannot start a
			// second, overlapping request.
			if (!friendsClipsUpdateStarted) {
				updateFriendsClips(UpdateMode.UPDATE);
			}
		}
		
		@Override
		public int firstVisibleItem() {
			return listView.getFirstVisiblePosition();
		}
		
		@Override
		public int lastVisibleItem() {
			return listView.getLastVisiblePosition();
		}
		
		@Override
		public void onMediaFileLongClick(MediaFile mediaFile) {
			HCVideoItemStatsDialog dialog = new HCVideoItemStatsDialog(getParent(), mediaFile);
			dialog.show();
		}
	}
	
	/**
	 * REFRESH reloads from offset 0 enough clips to cover what is shown (at least 32) behind a
	 * modal progress dialog; UPDATE appends the next 32 with no dialog. Example: with 40 clips
	 * loaded, REFRESH asks offset 0, count 40, and UPDATE asks offset 40, count 32.
	 */
	private void updateFriendsClips(final UpdateMode updateMode) {
		// Every path through both callbacks ends with onRefreshComplete, which closes this
		// refreshing state.
		listView.prepareForRefresh();
		btnRefresh.setClickable(false);
		friendsClipsUpdateStarted = true;
		this.updateMode = updateMode;
		int offset = 0;
		int maxNumberOfMediaFiles = 0;
		final ProgressDialog progressDialog;
		if (this.updateMode.equals(UpdateMode.REFRESH)) {
			offset = 0;
			if (adapter.getServerMediaFiles().size() == 0) {
				maxNumberOfMediaFiles = OFFSET_INCREMENT;
			} else {
				maxNumberOfMediaFiles = adapter.getServerMediaFiles().size(); 
			}
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.getting_friends_clips), false, false);
		} else {
			offset = adapter.getServerMediaFiles().size();
			maxNumberOfMediaFiles = OFFSET_INCREMENT;
			progressDialog = null;
		}
		HCServerApi.getInstance().listOfFriendsClips(friendID, offset, maxNumberOfMediaFiles, new HCServerApi.Listener() {
			
			@Override
			public void requestDidFail(Exception exceptionFromHC) {
				btnRefresh.setClickable(true);
				friendsClipsUpdateStarted = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				listView.onRefreshComplete();
			}
			
			@Override
			public void requestDidFinish(JSONObject data) {
				btnRefresh.setClickable(true);
				friendsClipsUpdateStarted = false;
				wasFriendsClipsUpdate = true;
				ArrayList<HCServerMediaFile> tmpList = new ArrayList<HCServerMediaFile>();
				// UPDATE keeps the loaded clips and appends the page; REFRESH rebuilds the list
				// only from the response.
				if (HCFriendsClipsActivity.this.updateMode.equals(UpdateMode.UPDATE)) {
					tmpList.addAll(adapter.getServerMediaFiles());
				}
				try {
					JSONArray videos = data.getJSONArray("videos");
					for (int i = 0, count = videos.length(); i < count; i++) {
						// A single unparsable entry is skipped, but a missing "videos" array fails
						// the whole request.
						try {
							HCServerMediaFile mediaFile = new HCServerMediaFile(videos.getJSONObject(i));
							tmpList.add(mediaFile);
						} catch (JSONException ex) {
							continue;
						}		
					}
				} catch (JSONException ex) {
					requestDidFail(ex);
					return;
				}
				// Orders clips by friend name, then newest shared first within the same name.
				Collections.sort(tmpList, new Comparator<HCServerMediaFile>() {

					@Override
					public int compare(HCServerMediaFile object1, HCServerMediaFile object2) {
						if (object1.getFriendName().compareTo(object2.getFriendName()) == 0) {
							return -object1.getDateShared().compareTo(object2.getDateShared());
						} else {
							return object1.getFriendName().compareTo(object2.getFriendName());
						}
					}
				});
				try {
					// The server's total for this friend decides whether more remain. Example: a
					// total of 50 with 32 loaded keeps updating on; the next UPDATE adds 18,
					// making 50, and turns it off. A missing map or key turns it off.
					JSONObject mapFriendIDToCount = data.getJSONObject("friend_id_to_count_dict");
					int duplicatesCount = mapFriendIDToCount.getInt(friendID);
					adapter.setShouldShowUpdating(tmpList.size() < duplicatesCount);
				} catch (JSONException ex) {
					adapter.setShouldShowUpdating(false);
				}
				HCMediaFilesWatcher.getInstance().setServerFiles(tmpList);
				// Reconciles before the adapter receives the list, so selected entries are the
				// same objects it displays.
				updateFilesUsingNewData(tmpList);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				adapter.setServerMediaFiles(tmpList);
				HCMediaFilesWatcher.getInstance().setServerFilesForFriend(tmpList, friendID);
				listView.onRefreshComplete();
			}
		});
		
	}

	@Override
	protected void onApplyTheme(HCThemeType newTheme) {
		super.onApplyTheme(newTheme);
		HCUtils.applyThemeToTextViews(newTheme, new TextView[]{txtInfo});
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttachedToWindow() {
		// Skipped while already on screen; both this and onResume reload the selection and the
		// screen only when coming into view.
		if (!appearsOnScreen) {
			adapter.setSelectedFiles(getHCCreateActivityGroup().getSelectedMediaFiles());
			updateScreen();
		}
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onResume() {
		if (!appearsOnScreen) {
			adapter.setSelectedFiles(getHCCreateActivityGroup().getSelectedMediaFiles());
			updateScreen();
		}
		super.onResume();
	}
	
	private void updateScreen() {
		// Without a token the list is hidden and refresh disabled; with one, the first fetch runs
		// only if no update has happened and none is in flight.
		if (settings.getFacebookAccessToken() == null) {
			txtInfo.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			btnRefresh.setClickable(false);
		} else {
			txtInfo.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			btnRefresh.setClickable(true);
			if (!wasFriendsClipsUpdate && !friendsClipsUpdateStarted) {
				updateFriendsClips(UpdateMode.REFRESH);
			}
		}
	}
	
	@Override
	public void onDownloadStateChange(DownloadManager.Task download, DownloadManager.TaskState oldState, DownloadManager.TaskState newState, String errorMessage) {
		// Each state is passed to the adapter keyed by the task id, which matches a clip UUID.
		switch (newState) {
			case QUEUED:
				adapter.startDownloading(download.getTaskId());
				break;
			case FINISHED:
				// A FINISHED that follows CANCELED or ERROR is ignored, since the adapter was
				// already told about that earlier state.
				if (oldState == DownloadManager.TaskState.CANCELED || oldState == DownloadManager.TaskState.ERROR) {
					return;
				}
				adapter.finishDownloading(download.getTaskId());
				// If this download is the clip waiting to be previewed, its server file is looked
				// up in the adapter list and shown.
				if (uuidToShowOnTheScreen != null && uuidToShowOnTheScreen.equals(download.getTaskId())) {
					HCServerMediaFile serverFileToShow = null;
					for (HCServerMediaFile serverMediaFile : adapter.getServerMediaFiles()) {
						if (serverMediaFile.getUUID().equals(uuidToShowOnTheScreen)) {
							serverFileToShow = serverMediaFile;
							break;
						}
					}
					if (serverFileToShow != null) {
						previewDownloadedServerFile(serverFileToShow);
					}
				}
				break;
			case ERROR:
				adapter.failedDownloading(download.getTaskId());
				break;
			case CANCELED:
				adapter.cancelDownloading(download.getTaskId());
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDownloadProgress(DownloadManager.Task download, int newProgress) {
		adapter.setDownloadingProgressForUUID(newProgress, download.getTaskId());
	}
	
	@Override
	protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
		return adapter.getServerMediaFiles();
	}

	/**
	 * Returns null when the activity has no parent group.
	 */
	private HCCreateActivityGroup getHCCreateActivityGroup() {
		Activity activityGroup = getParent();
		return activityGroup == null ? null : (HCCreateActivityGroup)getParent();
	}
	
}
