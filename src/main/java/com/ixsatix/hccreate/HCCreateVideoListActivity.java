/*
 * Shows two tabs inside a parent activity group: a grid of local media files the user can select
 * for a movie, and a pull-to-refresh list of friends with their clip counts fetched from the
 * server. Local files come from the shared HCMediaFilesWatcher singleton, and
 * updateFilesUsingNewData moves the group's selection onto each freshly loaded list before it
 * reaches filesAdapter. Friend counts are requested through HCServerApi; CallBackListener builds
 * the list and caches it in the watcher so later tab switches can reuse it. Three flags keep
 * resume, attach and tab switches from starting overlapping loads, and the host activity must be
 * an HCCreateActivityGroup because getParent is cast to it.
 */
package com.ixsatix.hccreate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.adapter.InfoListener;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.adapter.VideoFriendsListAdapter;
import com.ixsatix.adapter.VideoListAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.dialog.HCFilterDialog;
import com.ixsatix.model.HCFriendClipsData;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.preview.HCWebPreviewActivity;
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

public class HCCreateVideoListActivity extends HCMediaActivityTemplate implements View.OnClickListener, DialogInterface.OnDismissListener, VideoListAdapter.Listener, InfoListener, CompoundButton.OnCheckedChangeListener{
	public static final String ActivityID = "VideoListActivity";
	private RadioButton radioMyClips, radioFriendsClips;
	private GridView gridView;
	private TextView txtInfo;
	private TextView txtItemCount;
	private TextView txtSize;
	private Button btnClear;
	private Button btnShowFilterDialog;
	private Button btnRefresh;
	private Button btnFacebook;
	private View bottomPanel;
	private HCSettings settings;
	/**
	 * Watcher files version last applied to filesAdapter; updateLocalFiles compares it with the
	 * watcher's current version to decide whether to re-read the list.
	 */
	private int filesVersion = 0;
	private VideoListAdapter filesAdapter;
	private VideoFriendsListAdapter friendsAdapter;
	
	private ScrollPopupAdapter mScrollPopupAdapter;
	
	private PullToRefreshListView listView;
	private View infoView;
	
	private ViewSwitcher switchFilterRefreshButtons;
	private ProgressDialog progressDialog;
	
	/**
	 * Set once friend clip counts have been shown, from the watcher cache or a finished request;
	 * after that, checking the friends tab does not fetch again.
	 */
	private boolean wasFriendsClipsUpdate = false;
	/**
	 * True while a friendsClipsCount request is outstanding, so updateScreen does not start a
	 * second one.
	 */
	private boolean friendsClipsUpdateStarted = false;
	/**
	 * True from loadMedia until its callback or onDismiss runs; while set, updateInfo leaves the
	 * my-clips views alone and resume and attach skip updateScreen.
	 */
	private boolean isUpdatingLocalFiles = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = HCSettings.getInstance(getApplicationContext());
		setContentView(R.layout.hc_create_my_and_friends_clips);
		infoView = findViewById(R.id.lt_info);
		radioMyClips = (RadioButton)findViewById(R.id.radio_my_clips_filter);
		radioFriendsClips = (RadioButton)findViewById(R.id.radio_friends_clips_filter);
		btnFacebook = (Button)findViewById(R.id.btn_login_to_facebook);
		switchFilterRefreshButtons = (ViewSwitcher)findViewById(R.id.switch_filter_refresh_buttons);
		btnShowFilterDialog = (Button)findViewById(R.id.btn_filter);
		btnRefresh = (Button)findViewById(R.id.btn_refresh_friends_clips);
		// Hidden from the start; the code below only changes its clickability, so the pull gesture
		// is the visible refresh path.
		btnRefresh.setVisibility(View.INVISIBLE);
		btnClear = (Button)findViewById(R.id.btn_create_clear);
		txtInfo = (TextView)findViewById(R.id.txt_create_info);
		bottomPanel = findViewById(R.id.lt_create_bottom);
		
		btnClear.setOnClickListener(this);
		btnShowFilterDialog.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		
		txtItemCount = (TextView)findViewById(R.id.lb_item_count);
		txtSize = (TextView)findViewById(R.id.lb_total_size);
		
		// Counters read zero until updateInfo computes the real selection totals.
		txtItemCount.setText(String.format(getString(R.string.total_items), 0));
		txtSize.setText(String.format(getString(R.string.total_size), 0));
		
		filesAdapter = new VideoListAdapter(getParent());
		// Gives the adapter the group's current selection; onResume and onAttachedToWindow hand it
		// over again before redrawing.
		filesAdapter.setSelectedFiles(getHCCreateActivityGroup().getSelectedMediaFiles());
		filesAdapter.setInfoListener(this);
		filesAdapter.setListener(this);
		
		friendsAdapter = new VideoFriendsListAdapter(getParent());
		friendsAdapter.setListener(new AdapterListener());
		
		gridView = (GridView)findViewById(R.id.grid_create);
		gridView.setAdapter(filesAdapter);
		listView = (PullToRefreshListView)findViewById(R.id.list_create);
		listView.setAdapter(friendsAdapter);
		btnRefresh.setOnClickListener(this);
		
		radioFriendsClips.setOnCheckedChangeListener(this);
		radioMyClips.setOnCheckedChangeListener(this);
		
		// A cached list from the watcher is used directly; only a null list triggers a full scan
		// with a progress dialog. The selection is merged before the adapter gets the list so
		// selected files show as selected.
		ArrayList<HCLocalMediaFile> files = HCMediaFilesWatcher.getInstance().getMediaFiles();
		if (files != null) {
			updateFilesUsingNewData(files);
			filesAdapter.setLocalMediaFiles(files);
		}else {
			loadMedia();
		}
		
		
		// One scroll listener serves both views; while scrolling it pops up the date of the first
		// visible file or the first letter of the first visible friend's name.
		mScrollPopupAdapter = new ScrollPopupAdapter() {
			
			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				
				// The count checks keep getItem from reading past the end of the adapter. For a
				// friend named "Anna" the popup shows "A"; an empty or null name shows nothing.
				if (appearsOnScreen) {
					String s = null;
					
					if (radioMyClips.isChecked() && filesAdapter.getCount() > firstVisibleItem) {
						s = ((HCLocalMediaFile)filesAdapter.getItem(firstVisibleItem)).getDate();
					}else if (radioFriendsClips.isChecked() 
							&& friendsAdapter.getCount() > firstVisibleItem 
							&& friendsAdapter.getItem(firstVisibleItem) != null) {
						s = ((HCFriendClipsData)friendsAdapter.getItem(firstVisibleItem)).getName();
						if (s != null && s.length() > 0)
							s = s.substring(0, 1);
					}
					
					if (s != null){
						getHCCreateActivityGroup().showListPopupWithText(s);
					}
				}
			}
			
			@Override
			public void wantsToRemovePopup() {
				getHCCreateActivityGroup().removeListPopup();
			}
		};
		gridView.setOnScrollListener(mScrollPopupAdapter);
		listView.setOnScrollListener(mScrollPopupAdapter);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pull-to-refresh goes through the same path as the refresh button; it ends with
				// onRefreshComplete on success, failure or a missing token.
				updateFriendsClips();
			}
		});
	}

	/**
	 * Done hands control back to the parent group instead of finishing this activity.
	 */
	@Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent()).back();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The help page depends on the checked tab: my clips gives "create_myclips", anything else
	 * gives the friends page.
	 */
	@Override
	protected String getPathForHelpAction() {
		String path = null;
		if (radioMyClips.isChecked()) {
			path = "create_myclips";
		}else {
			path = "create_friendsclips";
		}

		return path;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// When a tab becomes checked while the scroll listener reports scrolling, both views get a
		// zero scrollBy; the popup is removed on every change.
		if(isChecked && mScrollPopupAdapter.isScrolling()) {
			gridView.scrollBy(0,0);
			listView.scrollBy(0,0);
		}
		getHCCreateActivityGroup().removeListPopup();
		// Each radio fires for both check and uncheck, so only the isChecked branches act.
		// showNext flips the switcher between filter and refresh buttons, which keeps it in step
		// only while the two tabs become checked in turn.
		switch (buttonView.getId()) {
		case R.id.radio_my_clips_filter:
			if (isChecked) {
				bottomPanel.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				switchFilterRefreshButtons.showNext();
				// An empty grid picks one of three messages: storage not mounted, no media even
				// with the wide filter, or the current filter hides everything.
				if (filesAdapter.getCount() == 0) {
					if (!HCUtils.isExternalStorageMounted()) {
						txtInfo.setText(getParent().getString(R.string.the_files_on_your_sdcard_are_not_accessible_please_unmount_your_device));
					}else {
						if (HCMediaFilesWatcher.getInstance().getNumberOfMediaFilesWithWideFilterSettings(getParent()) == 0) {
							txtInfo.setText(getParent().getString(R.string.use_your_camera_or_download_media_and_it_will_appear_here));
						}else {
							txtInfo.setText(getParent().getString(R.string.no_clips_shown_change_your_filter_settings));
						}
					}
					infoView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
					btnFacebook.setVisibility(View.GONE);
				}else {
					gridView.setVisibility(View.VISIBLE);
					infoView.setVisibility(View.GONE);
				}
				// Runs after the views are set so a rescan or version change can replace the grid
				// contents.
				updateLocalFiles();
			}
			break;
		case R.id.radio_friends_clips_filter:
			if (isChecked) {
				bottomPanel.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				switchFilterRefreshButtons.showNext();
				btnRefresh.setVisibility(View.INVISIBLE);
				
				// Without an access token the tab shows a login prompt and button instead of the
				// list, and refresh is disabled.
				if (settings.getFacebookAccessToken() == null){
					txtInfo.setText(getParent().getString(R.string.please_login_to_facebook_under_settings_sharing));
					infoView.setVisibility(View.VISIBLE);
					btnFacebook.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					btnRefresh.setClickable(false);
				}else {
					// The first visit uses the watcher's cached friends when present, otherwise
					// fetches; later visits keep whatever list the adapter already has.
					if (!wasFriendsClipsUpdate) {
						btnRefresh.setClickable(true);
						infoView.setVisibility(View.GONE);
						if (HCMediaFilesWatcher.getInstance().getFriendsWithClips() != null) {
							friendsAdapter.setHCFriends(HCMediaFilesWatcher.getInstance().getFriendsWithClips());
							wasFriendsClipsUpdate = true;
						}else {
							updateFriendsClips();
						}
					}else {
						btnRefresh.setClickable(true);
					}
				}
			}
			break;

		default:
			break;
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_filter:{
			// The filter dialog edits media filter settings; onDismiss reapplies them and reloads
			// the grid.
			HCFilterDialog dialog = new HCFilterDialog(getParent(), HCMediaFilesWatcher.FilesFilter.Media);
			dialog.setOnDismissListener(this);
			dialog.show();
			break;
		}
		case R.id.btn_refresh_friends_clips:
			updateFriendsClips();
			break;
		case R.id.btn_login_to_facebook:
			// After a successful login the list replaces the prompt and a fetch starts at once.
			HCUtils.showFacebookLoginDialog(getParent(), new Runnable() {
				
				@Override
				public void run() {
					infoView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					updateFriendsClips();
				}
			});
			break;
		case R.id.btn_create_clear:
			// Cut points, rotation and title are reset on each selected file before the group's
			// list is emptied; updateInfo then shows zero items and clears the group's movie data.
			for (MediaFile f : filesAdapter.getSelectedFiles()) {
				f.setSelected(false);
				f.setVideoCutEnd(0);
				f.setVideoCutStart(0);
				f.setTranscodingRotationAngle(0);
				f.setTitleText(null);
			}
			getHCCreateActivityGroup().getSelectedMediaFiles().clear();
			filesAdapter.notifyDataSetChanged();
			updateInfo();
			break;
		default:
			break;
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reapplies the filter through the watcher, then follows the same merge, adapter and
		// version steps as the loadMedia callback.
		HCMediaFilesWatcher.getInstance().filterLocalFiles(getParent(), HCMediaFilesWatcher.FilesFilter.Media);
		
		ArrayList<HCLocalMediaFile> files = HCMediaFilesWatcher.getInstance().getMediaFiles();
		updateFilesUsingNewData(files);
		filesAdapter.setLocalMediaFiles(files);
		
		filesVersion = HCMediaFilesWatcher.getInstance().getFilesVersion();
		
		isUpdatingLocalFiles = false;
		// An empty result calls updateInfo so the info message replaces the grid.
		if (files != null && files.size() == 0) {
			updateInfo();
		}
	}


	@Override
	public void updateInfo() {
		// Totals the selection: sizes 1000 and 2500 give 3500, which HCUtils.getSize formats for
		// the size label.
		ArrayList<MediaFile> data = getHCCreateActivityGroup().getSelectedMediaFiles();
		txtItemCount.setText(String.format(getString(R.string.total_items), data.size()));
		long total_size = 0;
		if (data != null) {
			for (MediaFile f : data) {
				total_size += f.getSize();
			}
		}
		txtSize.setText(String.format(getString(R.string.total_size), HCUtils.getSize(total_size)));
		
		// An empty selection also clears the group's current movie data.
		if (data == null || data.size() == 0){
			getHCCreateActivityGroup().clearAllCurrentMovieData();
		}
		
		// Skipped during a scan so the grid and message are not set from a list about to be
		// replaced.
		if (radioMyClips.isChecked() && !isUpdatingLocalFiles) {
			listView.setVisibility(View.GONE);
			if (filesAdapter.getCount() == 0) {
				if (!HCUtils.isExternalStorageMounted()) {
					txtInfo.setText(getParent().getString(R.string.the_files_on_your_sdcard_are_not_accessible_please_unmount_your_device));
				}else {
					if (HCMediaFilesWatcher.getInstance().getNumberOfMediaFilesWithWideFilterSettings(getParent()) == 0) {
						txtInfo.setText(getParent().getString(R.string.use_your_camera_or_download_media_and_it_will_appear_here));
					}else {
						txtInfo.setText(getParent().getString(R.string.no_clips_shown_change_your_filter_settings));
					}
				}
				infoView.setVisibility(View.VISIBLE);
				btnFacebook.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
			}else {
				gridView.setVisibility(View.VISIBLE);
				infoView.setVisibility(View.GONE);
				btnFacebook.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void tappedThumbOfMediaFile(MediaFile f) {
		actionThumb(f);
	}
	
	// Carries the selection state of local files over to the freshly loaded file objects
	private void updateFilesUsingNewData(ArrayList<HCLocalMediaFile> newData){
		ArrayList<MediaFile> selectedData = getHCCreateActivityGroup().getSelectedMediaFiles();
		HashMap<String, HCLocalMediaFile> selectedLocalVideoData = new HashMap<String, HCLocalMediaFile>();
		HashMap<String, HCLocalMediaFile> selectedLocalImageData = new HashMap<String, HCLocalMediaFile>();
		
		// Walks backwards so remove(i) does not shift unvisited entries. Local images and uncut
		// local videos move into maps keyed by file path; cut videos and non-local files stay in
		// the group's list.
		for (int i=selectedData.size()-1; i >= 0; i--) {
			MediaFile f = selectedData.get(i);
			if (f instanceof HCLocalMediaFile) {
				if (f.getMediaType().equals(MediaType.Video) && !f.isVideoCut()) {
					selectedLocalVideoData.put(((HCLocalMediaFile)f).getFilePath(), (HCLocalMediaFile)f);
					selectedData.remove(i);
				}else if (f.getMediaType().equals(MediaType.Image)) {
					selectedLocalImageData.put(((HCLocalMediaFile)f).getFilePath(), (HCLocalMediaFile)f);
					selectedData.remove(i);
				}
			}
		}
		if (newData != null) {
			// Each new file whose path is in a map takes over selection, order number and title
			// and goes back into the group's list; its map entry is dropped. Files not found there
			// are unselected.
			for (HCLocalMediaFile f : newData) {
				if (f.getMediaType().equals(MediaType.Video)) {
					if (selectedLocalVideoData.containsKey(f.getFilePath())) {
						f.setSelected(true);
						f.setOrderNumber(selectedLocalVideoData.get(f.getFilePath()).getOrderNumber());
						f.setTitleText(selectedLocalVideoData.get(f.getFilePath()).getTitleText());
						selectedData.add(f);
						selectedLocalVideoData.remove(f.getFilePath());
					}else {
						f.setSelected(false);
					}
				}else if (f.getMediaType().equals(MediaType.Image)) {
					if (selectedLocalImageData.containsKey(f.getFilePath())) {
						f.setSelected(true);
						f.setOrderNumber(selectedLocalImageData.get(f.getFilePath()).getOrderNumber());
						f.setTitleText(selectedLocalImageData.get(f.getFilePath()).getTitleText());
						selectedData.add(f);
						selectedLocalImageData.remove(f.getFilePath());
					}else {
						f.setSelected(false);
					}
				}
			}
		}
		
		// Map entries left over have paths missing from newData; they are still kept in the
		// selection, and the list is sorted by order number, so 3, 1, 2 becomes 1, 2, 3.
		selectedData.addAll(selectedLocalVideoData.values());
		selectedData.addAll(selectedLocalImageData.values());
		
		Collections.sort(selectedData, new Comparator<MediaFile>() {
			
			@Override
			public int compare(MediaFile object1, MediaFile object2) {
				return (int)(object1.getOrderNumber() - object2.getOrderNumber());
			}
		});
		
		// Leftover selected files are put at the front of newData, marked selected, so the grid
		// still shows them; walking backwards with add(0) keeps them in sorted order.
		for (int i = selectedData.size() - 1; i >= 0; i--) {
			MediaFile f = selectedData.get(i);
			if (f instanceof HCLocalMediaFile && (selectedLocalImageData.containsKey(((HCLocalMediaFile)f).getFilePath()) || selectedLocalVideoData.containsKey(((HCLocalMediaFile)f).getFilePath()))) {
				f.setSelected(true);
				newData.add(0, (HCLocalMediaFile)f);
			}
		}
	}
	
	/**
	 * Shows a non-cancelable horizontal progress dialog, max 100, hands it to the watcher's
	 * updateFiles, and finishes the work in the completion Runnable.
	 */
	private void loadMedia(){
		isUpdatingLocalFiles = true;
		Context con = getApplicationContext();
		final ProgressDialog progress = new ProgressDialog(getParent());
		progress.setMessage(con.getString(R.string.loading_in_progress));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setCancelable(false);
		progress.show();
		HCMediaFilesWatcher.getInstance().updateFiles(getParent(), progress, new Runnable() {
			@Override
			public void run() {
				// Dismisses the dialog, merges the selection into the new list, records its
				// version and clears the loading flag; an empty or null list also calls updateInfo
				// to show the message.
				progress.dismiss();
				ArrayList<HCLocalMediaFile> newFiles = HCMediaFilesWatcher.getInstance().getMediaFiles();
				
				updateFilesUsingNewData(newFiles);
				
				filesAdapter.setLocalMediaFiles(newFiles);
				
				filesVersion = HCMediaFilesWatcher.getInstance().getFilesVersion();
				isUpdatingLocalFiles = false;
				if (newFiles == null || newFiles.size() == 0) {
					updateInfo();
				}
			}
		});
	}
	
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		
		HCUtils.applyThemeToTextViews(themeType, new TextView[]{
				txtInfo
		});
		
		filesAdapter.notifyDataSetChanged();
		friendsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAttachedToWindow() {
		// Refreshes only when not already on screen and no scan is running; onResume uses the same
		// guard.
		if (!appearsOnScreen && !isUpdatingLocalFiles) {
			filesAdapter.setSelectedFiles(getHCCreateActivityGroup().getSelectedMediaFiles());
			updateScreen();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onResume() {
		if (!appearsOnScreen  && !isUpdatingLocalFiles) {
			filesAdapter.setSelectedFiles(getHCCreateActivityGroup().getSelectedMediaFiles());
			updateScreen();
		}
		
		super.onResume();
	}
	
	/**
	 * Sets the views for the checked tab and finishes with updateInfo for the counters and the
	 * my-clips state.
	 */
	private void updateScreen(){
		if (radioFriendsClips.isChecked() && settings.getFacebookAccessToken() == null){
			txtInfo.setText(getParent().getString(R.string.please_login_to_facebook_under_settings_sharing));
			infoView.setVisibility(View.VISIBLE);
			btnFacebook.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			btnRefresh.setClickable(false);
		}else if (radioFriendsClips.isChecked()) {
			infoView.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			btnRefresh.setClickable(true);
			// Fetches only if no list has been shown yet and no request is in flight.
			if (!wasFriendsClipsUpdate && !friendsClipsUpdateStarted) {
				updateFriendsClips();
			}
			
			// Redraws the friend rows even when no fetch starts.
			friendsAdapter.notifyDataSetChanged();
		}else {
			listView.setVisibility(View.GONE);
			btnRefresh.setClickable(true);
			updateLocalFiles();
		}
		
		updateInfo();
	}
	
	/**
	 * A rescan is started when the watcher asks for one; otherwise a changed version re-reads the
	 * list, e.g. filesVersion 3 against watcher version 4, and a null list falls back to a rescan.
	 */
	private void updateLocalFiles(){
		if (HCMediaFilesWatcher.getInstance().shouldUpdateFiles()) {
			loadMedia();
		}else {
			if (filesVersion != HCMediaFilesWatcher.getInstance().getFilesVersion()) {
				ArrayList<HCLocalMediaFile> newFiles = HCMediaFilesWatcher.getInstance().getMediaFiles();
								
				if (newFiles != null) {
					updateFilesUsingNewData(newFiles);
					filesAdapter.setLocalMediaFiles(newFiles);
				}else {
					loadMedia();
				}
			}
		}		
	}
	
	/**
	 * Without a token the pull refresh is ended and a toast is shown. Otherwise the request is
	 * marked started, refresh is disabled, a modal dialog is shown and the list header enters its
	 * refresh state until CallBackListener ends it.
	 */
	private void updateFriendsClips(){
		if (settings.getFacebookAccessToken() == null) {
			listView.onRefreshComplete();
			Toast.makeText(getParent(), getParent().getString(R.string.please_login_to_facebook_under_settings_sharing), Toast.LENGTH_SHORT).show();
			return;
		}else {
			friendsClipsUpdateStarted = true;
			btnRefresh.setClickable(false);
			String str = getApplicationContext().getString(R.string.getting_friends_list);
			progressDialog = ProgressDialog.show(getParent(), null, str, false, false);
			listView.prepareForRefresh();
			HCServerApi.getInstance().friendsClipsCount(new CallBackListener());
		}
	}
	
	@Override
	public void onDownloadStateChange(DownloadManager.Task download, DownloadManager.TaskState oldState,
			DownloadManager.TaskState newState, String errorMessage) {
	}

	@Override
	public void onDownloadProgress(DownloadManager.Task download, int newProgress) {
	}

	@Override
	protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
		return null;
	}
	
	/**
	 * Returns null when there is no parent; otherwise the parent is cast to the group type.
	 */
	private HCCreateActivityGroup getHCCreateActivityGroup(){
		Activity act = getParent();
		return act==null ? null : (HCCreateActivityGroup) getParent();
	}
	
	
	/**
	 * Handles the friendsClipsCount reply, whose "friend_id_to_count_dict" object maps IDs to clip
	 * counts. An ID matching the user's own Facebook or Mixi ID is built from settings; any other
	 * ID is looked up in the database.
	 */
	private class CallBackListener extends HCServerApi.Listener{
		@Override
		public void requestDidFinish(JSONObject jsonObject) {
			friendsClipsUpdateStarted = false;
			wasFriendsClipsUpdate = true;
			btnRefresh.setClickable(true);
			ArrayList<HCFriendClipsData> friends = new ArrayList<HCFriendClipsData>();
			try {
				JSONObject jObjFriends = jsonObject.getJSONObject("friend_id_to_count_dict");
				JSONArray names = jObjFriends.names();
				HCDataBase dataBase = HCDataBase.getInstance();
				for (int i = 0; i < names.length(); i++){
					// A failure on one entry skips only that entry. Whatever was collected is
					// still cached, shown, and the dialog and refresh are closed.
					try {
						String name = names.getString(i);
						// For example {"123": 4} with own Facebook ID "123" yields an entry with
						// the stored Facebook name and a count of 4.
						if ((settings.getFacebookID() != null && settings.getFacebookID().equals(name)) 
								|| (settings.getMixiID() != null && settings.getMixiID().equals(name))) {
							HCFriendClipsData f = new HCFriendClipsData();
							f.setID(name);
							if (settings.getFacebookID() != null && settings.getFacebookID().equals(name)){
								f.setName(settings.getFacebookName());
								f.setType(HCFriendData.FriendType.Facebook);
							}else{
								f.setName(settings.getMixiName());
								f.setType(HCFriendData.FriendType.Mixi);
							}
							f.setHCFriend(true);
							f.setBlocked(false);
							f.setClipsCount(jObjFriends.getInt(name));
							friends.add(f);
						}else {
							HCFriendData friend = dataBase.getFriendByID(name);
							int clipCount = jObjFriends.getInt(name);
							HCFriendClipsData f = new HCFriendClipsData(friend, clipCount);
							friends.add(f);
						}
					} catch (Exception e) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			HCMediaFilesWatcher.getInstance().setFriendsWithClips(friends);
			friendsAdapter.setHCFriends(friends);
			progressDialog.dismiss();
			listView.onRefreshComplete();
		}

		@Override
		public void requestDidFail(Exception error) {
			btnRefresh.setClickable(true);
			progressDialog.dismiss();
			friendsClipsUpdateStarted = false;
			listView.onRefreshComplete();
		}
	}
	
	/**
	 * Routes friend-row events: the avatar opens a web preview keyed by account type, selecting a
	 * row opens that friend's clips, and headerHeight reports the pull-to-refresh header height.
	 */
	private class AdapterListener extends VideoFriendsListAdapter.Listener{

		@Override
		public void onPressedFriendAvatar(HCFriendClipsData f) {
			Intent i = new Intent();
			i.setClass(getParent(), HCWebPreviewActivity.class);
			if (f.getType().equals(HCFriendData.FriendType.Facebook)) {
				// Only Facebook and Mixi types add an ID extra; the title is always the friend's
				// name.
				i.putExtra("facebookID", f.getID());
			}else if (f.getType().equals(HCFriendData.FriendType.Mixi)) {
				i.putExtra("mixiID", f.getID());
			}
			i.putExtra("title", f.getName());
			getHCCreateActivityGroup().startActivity(i, "webPreviewActivity");
		}

		@Override
		public void onSelectedFriend(HCFriendClipsData f) {
			Intent i = new Intent();
			i.setClass(getParent(), HCFriendsClipsActivity.class);
			i.putExtra("friendID", f.getID());
			i.putExtra("friendName", f.getName());
			getHCCreateActivityGroup().startActivity(i, "friendsClipsActivity");
		}
		
		@Override
		public int headerHeight() {
			return listView.getRefreshViewHeight();
		}
		
	}
	
	@Override
	public void onMediaFileLongClick(MediaFile mediaFile) {
		new HCVideoItemStatsDialog(getParent(), mediaFile).show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The popup belongs to the group, so it is removed whenever this activity pauses or stops.
		getHCCreateActivityGroup().removeListPopup();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		getHCCreateActivityGroup().removeListPopup();
	}
}
