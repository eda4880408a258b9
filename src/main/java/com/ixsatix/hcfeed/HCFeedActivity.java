/*
 * Shows a paged feed of friends' shared movies, fetched from the server, with pull-to-refresh,
 * page-by-page loading, like and comment dialogs, and automatic download of movies.
 * getFeedFromServer marks a request as running, records its UpdateMode and asks
 * listOfFriendsMovies for an offset and limit. CallBackListener merges the "videos" reply into
 * feedItems, sorts it, saves each item to the database and hands the list to the adapter.
 * updateState lets a fetch happen only when a Facebook access token is stored. Each response and
 * each finished or failed download ends in startAutoDownloadIfNeeded, which starts at most one new
 * download per call.
 */
package com.ixsatix.hcfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.adapter.FeedInlineListAdapter;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hcsettings.HCSettingsGroupActivity;
import com.ixsatix.model.HCFeedComment;
import com.ixsatix.model.HCFeedData;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.preview.HCWebPreviewActivity;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCFeedActivity
	extends HCMediaActivityTemplate
	implements HCCommentDialog.Listener {
	/**
	 * Page size: an UPDATE asks for this many items after the ones already loaded, and a REFRESH
	 * asks for this many when nothing is loaded yet.
	 */
	private static final int OFFSET_INCREMENT = 10;

	/**
	 * Only a REFRESH sets this dialog; both callback paths dismiss it and set it back to null.
	 */
	private ProgressDialog progressDialog = null;

	private Button refreshButton;
	private PullToRefreshListView listView;
	private FeedInlineListAdapter adapter;

	/**
	 * Holds every item loaded so far, sorted newest share first after each response, and is passed
	 * to the adapter through setFeedItems.
	 */
	private ArrayList<HCFeedData> feedItems = new ArrayList<HCFeedData>();

	private Button friendsButton;

	/**
	 * Set by the first successful response; until then, updateState always starts a REFRESH.
	 */
	private boolean wasFirstUpdate = false;
	private TextView infoText;
	private Button btnFacebook;
	private View infoView;

	/**
	 * Prevents overlapping requests: getFeedFromServer sets it and returns early while it is set,
	 * and both callback paths clear it.
	 */
	private boolean updateStarted = false;
	/**
	 * Mode of the request in flight; requestDidFinish reads it to decide whether to drop the old
	 * items.
	 */
	private UpdateMode updateMode;

	private TabBarChangedReceiver tabChangedNotifier = null;
	/**
	 * Day filter used for the last fetch; updateState compares it with the current setting to
	 * detect that the user changed it.
	 */
	private int currentDaysFilter;
	/**
	 * True only during the startAutoDownloadIfNeeded call made from the FINISHED branch, so the
	 * size-limit toast appears only right after a download completes.
	 */
	private boolean downloadingJustFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_feed_activity);

		refreshButton = (Button) findViewById(R.id.btn_feed_refresh);
		friendsButton = (Button) findViewById(R.id.btn_feed_friends);
		listView = (PullToRefreshListView) findViewById(R.id.list_feed);
		infoText = (TextView) findViewById(R.id.txt_feed_info);
		btnFacebook = (Button) findViewById(R.id.btn_login_to_facebook);
		infoView = findViewById(R.id.lt_info);

		listView.setDividerHeight(1);
		adapter = new FeedInlineListAdapter(getParent());
		adapter.setListener(new AdapterListener());
		adapter.setShouldShowUpdating(false);
		listView.setAdapter(adapter);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFeedFromServer(UpdateMode.REFRESH);
			}
		});
		friendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHCFeedGroupActivity().startActivity(HCFriendsActivity.class, "FriendsActivity");
			}
		});

		tabChangedNotifier = new TabBarChangedReceiver();
		// The action text, including its closing parenthesis, must match the string checked in
		// TabBarChangedReceiver character for character.
		registerReceiver(tabChangedNotifier, new IntentFilter("com.ixsatix.should_update_tab_root_activity)"));

		currentDaysFilter = HCSettings.getInstance(getParent()).feedStorageDays();

		sharedMovieNotifier = new MiniMovieShared();
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixsatix.notification.minimovie_is_shared");
		registerReceiver(sharedMovieNotifier, f);

		// While scrolling, the popup shows the shared date of the first visible row; for a comment
		// row, the date comes from the feed item that owns the comment.
		listView.setOnScrollListener(new ScrollPopupAdapter() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Guards against a first visible position beyond the adapter's rows, which can
				// happen while the list is being refreshed.
				if (adapter.getCount() > firstVisibleItem) {
					if (adapter.getItem(firstVisibleItem) != null) {
						if (adapter.getItem(firstVisibleItem) instanceof HCFeedData) {
							getHCFeedGroupActivity().showListPopupWithText(
									((HCFeedData) adapter.getItem(firstVisibleItem)).getMovie().getSharedDate());
						}
						else if (adapter.getItem(firstVisibleItem) instanceof HCFeedComment) {
							HCFeedComment comment = (HCFeedComment) adapter.getItem(firstVisibleItem);
							getHCFeedGroupActivity().showListPopupWithText(
									adapter.getFeedByID(comment.getFeedID()).getMovie().getSharedDate());
						}
					}
				}
			}

			@Override
			public void wantsToRemovePopup() {
				getHCFeedGroupActivity().removeListPopup();
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getFeedFromServer(UpdateMode.REFRESH);
			}
		});

		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HCUtils.showFacebookLoginDialog(getParent(), new Runnable() {
					@Override
					public void run() {
						updateState();
					}
				});
			}
		});
	}

	/**
	 * Both paths clear updateStarted, dismiss any progress dialog, make the refresh button
	 * clickable again and call onRefreshComplete so the pull-to-refresh header resets.
	 */
	private class CallBackListener extends HCServerApi.Listener {
		@Override
		public void requestDidFail(Exception e) {
			updateStarted = false;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			refreshButton.setClickable(true);

			Context c = getApplicationContext();
			HCUtils.getAlertDialog(getParent(), c.getString(R.string.error),
					c.getString(R.string.please_try_again_error), errorHandler).show();

			listView.onRefreshComplete();
		}

		@Override
		public void requestDidFinish(org.json.JSONObject result) {
			// Clearing the settings flag here stops updateState from starting another REFRESH on
			// the next resume.
			wasFirstUpdate = true;
			HCSettings.getInstance(getParent()).setShouldRefreshFeed(false);

			updateStarted = false;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			refreshButton.setClickable(true);

			Log.d("HighlightCam", result.toString());

			// A refresh refetches from offset 0, so the old items are dropped before the new ones
			// are added; UPDATE appends to them. An answer without a "videos" array drops nothing.
			if (updateMode.equals(UpdateMode.REFRESH) && result.optJSONArray("videos") != null) {
				feedItems.clear();
			}
			try {
				JSONArray suggestions = result.getJSONArray("videos");
				for (int i = 0; i < suggestions.length(); i++) {
					// A malformed entry is skipped on its own. A missing "videos" array leaves the
					// list as it was.
					try {
						feedItems.add(new HCFeedData(suggestions.getJSONObject(i)));
					}
					catch (JSONException e) {

					}
				}
				// The arguments are swapped, which reverses the order compareBySharedDateTo gives,
				// so the newest shared date comes first.
				Collections.sort(feedItems, new Comparator<HCFeedData>() {
					@Override
					public int compare(HCFeedData object1, HCFeedData object2) {
						return object2.getMovie().compareBySharedDateTo(object1.getMovie());
					}
				});
			}
			catch (JSONException e1) {

			}

			// Every item, old and new, is written again with its UUID, share time and downloaded
			// file path.
			for(HCFeedData data : feedItems) {
				HCDataBase.getInstance().setFeedInfo(data.getMovie().getUUID(),
						data.getShared().getTime(), data.getMovie().getDownloadedFilePath());
			}

			try {
				// The adapter's "updating" row stays on while fewer items are loaded than the
				// server's total_count. For example, 20 loaded of 35 keeps it on, and the adapter
				// later calls onShouldUpdate. A reply without total_count turns it off.
				adapter.setShouldShowUpdating(feedItems.size() < result.getInt("total_count"));
			}
			catch (JSONException e) {
				adapter.setShouldShowUpdating(false);
			}

			adapter.setFeedItems(feedItems);

			startAutoDownloadIfNeeded();

			listView.onRefreshComplete();
		}
	}

	public enum UpdateMode {
		REFRESH,
		UPDATE
	}

	/**
	 * Reacts only to tab index 2, and only when the parent group's history has a single entry. It
	 * then marks the screen as visible and reloads cache limits, rows, state and theme.
	 */
	private class TabBarChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ixsatix.should_update_tab_root_activity)")) {
				// A missing extra gives -1, which never matches.
				int idx = intent.getIntExtra("com.ixsatix.tab_activity_index", -1);
				if (idx == 2) {
					if (((HCActivityGroupTemplate) getParent()).history.size() == 1) {
						appearsOnScreen = true;
						updateCache();
						adapter.notifyDataSetChanged();
						updateState();
						refreshTheme();
					}
				}
			}
		}
	}

	private class AdapterListener extends FeedInlineListAdapter.Listener {
		@Override
		public void onPressedFeedAvatar(HCFeedData feed) {
			Intent browser = new Intent();
			browser.setClass(getParent(), HCWebPreviewActivity.class);
			browser.putExtra("undefinedID", feed.getFriendID());
			browser.putExtra("title", feed.getFriendName());
			getHCFeedGroupActivity().startActivity(browser, "webPreviewActivity");
		}

		@Override
		public void onPressedThumb(HCFeedData feed) {
			actionThumb(feed.getMovie());
		}

		@Override
		public void onPressedItem(HCFeedData feed) {
			Intent swipe = new Intent();
			swipe.setClass(getParent(), HCFeedDetailActivity.class);
			swipe.putExtra("feedData", feed);
			getHCFeedGroupActivity().startActivity(swipe, "feedDetailActivity");
		}

		@Override
		public void onPressedAddCommentButton(final HCFeedData feed) {
			final android.app.ProgressDialog progress =
					ProgressDialog.show(getParent(), null,
							getParent().getString(R.string.loading_in_progress), false, false);
			HCServerApi.getInstance().favoriteMovie(feed.getMovie().getUUID(), false, true, new HCServerApi.Listener() {
				@Override
				public void requestDidFinish(JSONObject result) {
					super.requestDidFinish(result);
					progress.dismiss();

					final boolean nowFavorited = result.optBoolean("now_favorited");
					AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
					alertDialog.setMessage(feed.getMovie().getTitle());

					alertDialog.setButton(AlertDialog.BUTTON1, nowFavorited ? getParent().getString(R.string.unlike) :
							getParent().getString(R.string.like),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final android.app.ProgressDialog progress =
											ProgressDialog.show(getParent(), null,
													getParent().getString(R.string.loading_in_progress), false, false);

									HCServerApi.getInstance().favoriteMovie(feed.getMovie().getUUID(),
											nowFavorited, false, new HCServerApi.Listener() {
										@Override
										public void requestDidFinish(JSONObject result) {
											super.requestDidFinish(result);
											// The count changes only when the server reports that
											// the state actually changed: +1 when the movie is now
											// a favorite, -1 when it is not.
											if(result.optBoolean("now_favorited") !=
													result.optBoolean("previously_favorited")) {
												if(result.optBoolean("now_favorited")) {
													feed.setFavoritesCount(feed.getFavoritesCount() + 1);
												}
												else {
													feed.setFavoritesCount(feed.getFavoritesCount() - 1);
												}
											}

											adapter.notifyDataSetChanged();
											progress.dismiss();
										}

										@Override
										public void requestDidFail(Exception e) {
											super.requestDidFail(e);
											progress.dismiss();
											Toast.makeText(getParent(), R.string.failed_to_post, Toast.LENGTH_SHORT).show();
										}
									});
								}
							});

					// The third button opens the comment dialog. This activity is its listener, so
					// onCommentSent reloads the feed.
					alertDialog.setButton(AlertDialog.BUTTON3, getParent().getString(R.string.comment),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									HCCommentDialog d = new HCCommentDialog(getParent(), feed.getMovie().getUUID());
									d.setListener(HCFeedActivity.this);
									d.show();
								}
							});
					alertDialog.show();
				}

				@Override
				public void requestDidFail(Exception e) {
					super.requestDidFail(e);
					progress.dismiss();

					HCCommentDialog d = new HCCommentDialog(getParent(), feed.getMovie().getUUID());
					d.setListener(HCFeedActivity.this);
					d.show();
				}
			});
		}

		@Override
		public void onPressedCommentAvatar(HCFeedComment comment) {
			Intent browser = new Intent();
			browser.setClass(getParent(), HCWebPreviewActivity.class);
			browser.putExtra("undefinedID", comment.getFriendID());
			browser.putExtra("title", comment.getFriendName());
			getHCFeedGroupActivity().startActivity(browser, "webPreviewActivity");
		}

		@Override
		public void onPressedCommentItem(HCFeedData feed, HCFeedComment comment) {
			Intent swipe = new Intent();
			swipe.setClass(getParent(), HCFeedDetailActivity.class);
			swipe.putExtra("feedData", feed);
			getHCFeedGroupActivity().startActivity(swipe, "feedDetailActivity");
		}

		@Override
		public void onShouldUpdate() {
			if (!updateStarted) {
				getFeedFromServer(UpdateMode.UPDATE);
			}
		}

		@Override
		public int firstVisibleItem() {
			// Lets the adapter know which rows are on screen.
			return listView.getFirstVisiblePosition();
		}

		@Override
		public int lastVisibleItem() {
			return listView.getLastVisiblePosition();
		}
	}

	/**
	 * Passed to the error alert shown in requestDidFail.
	 */
	Handler errorHandler = new Handler();

	@Override
	public void onAttachedToWindow() {
		// Runs only while appearsOnScreen is false. Exceptions are printed and swallowed, so a
		// failed reload does not stop the window attach.
		if (!appearsOnScreen) {
			try {
				updateCache();
				adapter.notifyDataSetChanged();
				updateState();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onAttachedToWindow();
	}

	@Override
	protected void onResume() {
		// Does the same reload as onAttachedToWindow, under the same condition.
		if (!appearsOnScreen) {
			try {
				updateCache();
				adapter.notifyDataSetChanged();
				updateState();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onResume();
	}

	@Override
	protected void onApplyTheme(HCThemeType theme) {
		super.onApplyTheme(theme);
		// infoText is the only text view themed here; list rows pick up the theme when they are
		// redrawn.
		HCUtils.applyThemeToTextViews(theme, new TextView[] { infoText });
		adapter.notifyDataSetChanged();
	}

	private void updateCache() {
		// Applies the feed storage days and cache size from settings to the media cache before any
		// fetch.
		HCSettings settings = HCSettings.getInstance(getParent());
		HCUtils.updateMediaCacheDirectory(settings.feedStorageDays(), settings.feedStorageCacheSize());
	}

	private void updateState() {
		HCSettings settings = HCSettings.getInstance(getParent());
		// With no access token, the list is hidden and the info view with the Facebook login
		// button is shown instead; that button's callback runs updateState again.
		if (settings.getFacebookAccessToken() == null) {
			// not linked with facebook
			listView.setVisibility(View.GONE);
			infoView.setVisibility(View.VISIBLE);
			friendsButton.setEnabled(false);
			friendsButton.setTextColor(Color.GRAY);
			refreshButton.setClickable(false);
		}
		else {
			friendsButton.setEnabled(true);
			refreshButton.setClickable(true);
			friendsButton.setTextColor(Color.WHITE);
			infoView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			if (!updateStarted) {
				if (!wasFirstUpdate) { // first ever update
					getFeedFromServer(UpdateMode.REFRESH);
				}
				else {
					if (settings.shouldRefreshFeed() ||
							settings.feedStorageDays() != currentDaysFilter) { // user changed something
						currentDaysFilter = settings.feedStorageDays();
						// Clearing first makes the REFRESH limit fall back to OFFSET_INCREMENT,
						// because the old items may not match the new day filter.
						feedItems.clear();
						getFeedFromServer(UpdateMode.REFRESH);
					}
				}
			}
		}

		// Runs whether or not a token is present; the method applies its own checks.
		startAutoDownloadIfNeeded();
	}

	private void getFeedFromServer(UpdateMode mode) {
		// Only one request may run at a time; a repeated call while a request is in flight is
		// dropped.
		if (updateStarted) {
			return;
		}
		listView.prepareForRefresh();
		refreshButton.setClickable(false);
		updateCache();
		String msg = getApplicationContext().getString(R.string.downloading_from_server);
		updateStarted = true;
		updateMode = mode;

		int offset;
		int limit;

		// A REFRESH reloads the whole range already shown. With 30 items, it asks for offset 0 and
		// limit 30; with none, it asks for offset 0 and limit 10. Only a REFRESH shows a blocking
		// progress dialog.
		if (updateMode.equals(UpdateMode.REFRESH)) {
			offset = 0;
			if (feedItems.size() == 0) {
				limit = OFFSET_INCREMENT;
			}
			else {
				limit = feedItems.size();
			}

			progressDialog = ProgressDialog.show(getParent(), null, msg, false, false);
		}
		else {
			// An UPDATE continues after the loaded items. With 30 items, it asks for offset 30 and
			// limit 10.
			offset = feedItems.size();
			limit = OFFSET_INCREMENT;
		}

		// The day filter is read again here, so the request always uses the current setting.
		int days = HCSettings.getInstance(getParent()).feedStorageDays();

		HCServerApi.getInstance().listOfFriendsMovies(days, true, offset, limit, new CallBackListener());
	}

	private HCFeedGroupActivity getHCFeedGroupActivity() {
		Activity a = getParent();
		// Returns null when there is no parent; otherwise it casts the parent to the feed group.
		return a == null ? null : (HCFeedGroupActivity) getParent();
	}

	private class MiniMovieShared extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ixsatix.notification.minimovie_is_shared")) {
				// Waits 500 ms, then reloads the feed and cancels the notification.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getFeedFromServer(UpdateMode.REFRESH);
						clearNotification();
					}
				}, 500);
			}
		}
	}

	private MiniMovieShared sharedMovieNotifier = null;

	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification with the fixed id 78620.
		notificationManager.cancel(78620);
	}

	@Override
	protected String getPathForHelpAction() {
		return "feed";
	}

	@Override
	public void onCommentSent() {
		// Reloads the loaded range so the new comment appears.
		getFeedFromServer(UpdateMode.REFRESH);
	}

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are unregistered and set to null, so they cannot
		// be unregistered a second time.
		if (tabChangedNotifier != null) {
			unregisterReceiver(tabChangedNotifier);
			tabChangedNotifier = null;
		}
		if (sharedMovieNotifier != null) {
			unregisterReceiver(sharedMovieNotifier);
			sharedMovieNotifier = null;
		}

		super.onDestroy();
	}

	@Override
	protected boolean canDownloadFile(HCServerMediaFile file) {
		// Two checks in order. Passing the cache limit opens a dialog whose Yes button starts the
		// settings screen. Nearing the total storage limit shows an alert. Both return false, so
		// the download is refused.
		if (HCUtils.willDownloadPassCacheLimit(getParent(), file)) {
			AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
			alertDialog.setTitle(getParent().getString(R.string.sorry));
			alertDialog.setIcon(R.drawable.icon2);
			alertDialog.setMessage(getParent().
					getString(R.string.to_download_this_file_you_will_have_to_increase_your_download_size_limit));

			alertDialog.setButton(getParent().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(getApplicationContext(), HCSettingsGroupActivity.class));
				}
			});
			alertDialog.setButton2(getParent().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alertDialog.show();
			return false;
		}
		else if (HCUtils.willDownloadHitTotalLimit(file)) {
			HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.you_are_close_to_running_out_of_storage).show();
			return false;
		}

		return true;
	}

	private void startAutoDownloadIfNeeded() {

		// Acts only when none of the listed movies is downloading, the screen is visible and
		// automatic updates are enabled in settings.
		if (!areThereAnyDownloads(getServerFilesForInternalUse()) && appearsOnScreen &&
				HCSettings.getInstance(getParent()).feedStorageAutomaticUpdates()) {
			// only the first file that is not downloaded yet is considered
			for (HCFeedData feed : adapter.getFilteredItems()) {
				if (feed.getMovie().isDownloaded()) {
					continue;
				}

				if (HCUtils.willDownloadPassCacheLimit(getParent(), feed.getMovie()) ||
						HCUtils.willDownloadHitTotalLimit(feed.getMovie())) {
					// When the next movie would pass a limit, the scan stops. The toast is shown
					// only right after a download has finished.
					if (downloadingJustFinished) {
						Toast.makeText(getParent(),
								getParent().getString(R.string.downloading_complete_feed_management_size_limit_reached),
								Toast.LENGTH_LONG).show();
					}
					return;
				}
				else {
					// Cleared so that this automatic download does not open a preview when it
					// finishes.
					uuidToShowOnTheScreen = null;

					try {
						DownloadManager.download(feed.getMovie().getUUID(),
								feed.getMovie().generateSourceURL(), feed.getMovie().generateFileName());
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					return;
				}
			}
		}
	}

	@Override
	protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
		// Returns the movies of the adapter's filtered items, in the same order, or null when the
		// adapter has no filtered list.
		if (adapter.getFilteredItems() == null) {
			return null;
		}

		ArrayList<HCServerMediaFile> lst = new ArrayList<HCServerMediaFile>();
		for (HCFeedData feed : adapter.getFilteredItems()) {
			lst.add(feed.getMovie());
		}

		return lst;
	}

	@Override
	public void onDownloadStateChange(DownloadManager.Task task, DownloadManager.TaskState oldState,
	                                  DownloadManager.TaskState newState, String filePath) {
		// Maps each state change onto the adapter row that has the task's id.
		switch (newState) {
			case QUEUED:
				adapter.startDownloading(task.getTaskId());
				break;

			case CANCELED:
				adapter.cancelDownloading(task.getTaskId());
				break;

			case ERROR:
				adapter.failedDownloading(task.getTaskId());
				// After a failure, the next movie not yet downloaded is tried.
				startAutoDownloadIfNeeded();
				break;

			case FINISHED:
				// A FINISHED that follows CANCELED or ERROR is ignored.
				if ((oldState != DownloadManager.TaskState.CANCELED) && (oldState != DownloadManager.TaskState.ERROR)) {
					adapter.finishDownloading(task.getTaskId());
					// Only the movie the user asked to watch is previewed; it is found in
					// feedItems, not in the filtered list.
					if (uuidToShowOnTheScreen != null && uuidToShowOnTheScreen.equals(task.getTaskId())) {
						HCServerMediaFile file = null;
						for (HCFeedData feed : feedItems) {
							if (feed.getMovie().getUUID().equals(uuidToShowOnTheScreen)) {
								file = feed.getMovie();
								break;
							}
						}
						if (file != null) {
							previewDownloadedServerFile(file);
						}
					}

					// The flag is true only for this call, so the limit toast can appear here and
					// nowhere else.
					downloadingJustFinished = true;
					startAutoDownloadIfNeeded();
					downloadingJustFinished = false;
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadManager.Task download, final int progress) {
		// Progress is routed to the adapter row by the task's id.
		adapter.setDownloadingProgressForUUID(progress, download.getTaskId());
	}
}
