/*
 * Shows the user's server movies and the local clips available for sharing in two switchable
 * lists, and turns taps, swipes and edit actions on their rows into sharing, renaming, refunding
 * and deleting. Movies are fetched a page at a time by getMoviesFromServer. The CallBackListener
 * of the latest request merges each reply into serverMovies, adds not-ready movies from the
 * database and a placeholder for a running upload, sorts the list and hands it to the movies
 * adapter. Clips come from HCMediaFilesWatcher and are reloaded when its files version changes.
 * Receivers registered in onCreate and removed in onDestroy react to tab switches, movie and
 * upload events, and deletions.
 */
package com.ixsatix.hcshare;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.adapter.ShareListAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.dialog.HCFilterDialog;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.service.UploadManager;
import com.ixsatix.upload.HCUploadActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCShareActivity extends HCMediaActivityTemplate implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener {

    /**
     * Fling thresholds used by MyGestureDetector.onFling, in pixels and pixels per second. A swipe
     * counts only if it drifts no more than SWIPE_MAX_OFF_PATH vertically, covers more than
     * SWIPE_MIN_DISTANCE horizontally and moves faster than SWIPE_THRESHOLD_VELOCITY horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 30;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Page size for movie requests. An UPDATE asks for this many further rows, and a REFRESH of an
	 * empty list asks for this many from offset 0.
	 */
	private static final int OFFSET_INCREMENT = 20;

    /**
     * Shared by every blocking operation in this screen. A non-null value also tells
     * getNewMoviesFromServer and renameMovies that a dialog is already up, and
     * dismissProgressDialog sets it back to null.
     */
    ProgressDialog progressDialog = null;

	private Button btnShowFilterDialog;
	private ViewSwitcher switchFilterRefreshButtons;
	private Button refreshButton;
	private Button editButton;
	private RadioButton radioMovies;
	private RadioButton radioClips;
	private PullToRefreshListView moviesListView;
	private ListView clipsListView;
	private ShareListAdapter shareMoviesAdapter;
	private ShareListAdapter shareClipsAdapter;
	/**
	 * Rows given to the movies adapter: movies parsed from server replies, not-ready movies from
	 * the database and at most one upload placeholder, re-sorted by added date after each merge.
	 * The same list object is handed to the adapter again after every change.
	 */
	private ArrayList<HCServerMediaFile> serverMovies;
	/**
	 * Version of HCMediaFilesWatcher's files last given to the clips adapter. updateLocalFiles
	 * compares it with the watcher's current version to decide whether to reload.
	 */
	private int filesVersion = 0;
	private TextView txtInfo;

	/**
	 * Broadcast action handled by MovieDeletedNotifier; the intent carries the movie's server id
	 * under MOVIE_UUID.
	 */
	public static final String MOVIE_DELETED = "Movie_Deleted";
    public static final String MOVIE_UUID = "UUID";

    private TabBarChangedReceiver tabChangedNotifier = null;
    private MiniMovieInfoReceiver minimovieNotifier = null;
    private MovieDeletedNotifier movieDeletedNotifier = null;

    /**
     * Set when a refresh is asked for while a progress dialog is open. dismissProgressDialog
     * clears it and then starts the deferred REFRESH.
     */
    private boolean callGetMoviesFromServerAgain = false;

    /**
     * True when the movies list must be fetched again the next time the movies tab is checked or
     * shown, for example after a movie-ready broadcast arrived while this screen was hidden.
     */
    private boolean shouldUpdateMovieList;
    
    /**
     * Mode of the request in flight. CallBackListener reads it to decide whether the reply
     * replaces serverMovies or extends it.
     */
    private UpdateMode updateMode;


	/**
	 * True from the start of getMoviesFromServer until its current listener answers. While it is
	 * set, paging requests from the adapter and merges on upload start are skipped.
	 */
	private boolean isUpdating = false;

	/**
	 * Listener of the most recent listOfFinalizedMovies request; responses to earlier requests
	 * are ignored.
	 */
	private CallBackListener currentListener;

	/**
	 * Becomes true after the first successful reply. checkAdapter shows the no-movies text only
	 * then, not while the list has simply never been loaded.
	 */
	private boolean wasUpdate = false;
	private boolean canCancelDialog = true;

	Handler errorHandler;

    /**
     * The list and the handler are created here rather than in onCreate, so serverMovies is never
     * null. The Handler binds to the looper of the thread that constructs the activity.
     */
    public HCShareActivity() {
        super();
        serverMovies = new ArrayList<HCServerMediaFile>();
        shouldUpdateMovieList = false;
        errorHandler = new Handler();
    }

	//fake server id of movie being uploaded
	final String temporaryUUID = "12345678987654321";

	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_share_activity);
        // Marking the movie list stale makes the first check of the movies tab, or the first
        // screen check while visible, fetch from the server through getNewMoviesFromServer.
        shouldUpdateMovieList = true;
		
		radioMovies = (RadioButton) findViewById(R.id.radio_share_movies);
		radioClips = (RadioButton) findViewById(R.id.radio_share_clips);
		
		txtInfo = (TextView) findViewById(R.id.txt_share_info);
		// The info text stays hidden until checkAdapter finds the visible list empty.
		txtInfo.setVisibility(View.GONE);
		
		switchFilterRefreshButtons = (ViewSwitcher) findViewById(R.id.switch_share_refresh_filter_buttons);
		btnShowFilterDialog = (Button) findViewById(R.id.btn_share_filter);
		editButton = (Button) findViewById(R.id.btn_share_edit);
		
		// The filter dialog changes the watcher's share filter. onDismiss in this activity
		// reapplies the filter and reloads the clips adapter once the dialog closes.
		btnShowFilterDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HCFilterDialog dialog = new HCFilterDialog(getParent(), HCMediaFilesWatcher.FilesFilter.Share);
				dialog.setOnDismissListener(HCShareActivity.this);
				dialog.show();
			}
		});
		
		refreshButton = (Button) findViewById(R.id.btn_share_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				getMoviesFromServer(UpdateMode.REFRESH);
			}
		});
		
		// The refresh button stays invisible, and onCheckedChanged hides it again on every tab
		// change. Reloading goes through the pull-to-refresh header, which requests the same
		// REFRESH.
		refreshButton.setVisibility(View.INVISIBLE);
		
		moviesListView = (PullToRefreshListView) findViewById(R.id.list_share_movies);
		clipsListView = (ListView) findViewById(R.id.list_share_clips);
		
		// Both adapters take the parent activity as context, since this activity lives inside an
		// activity group. They start without the updating row until a reply sets it from
		// total_count.
		shareMoviesAdapter = new ShareListAdapter(getParent());
		shareMoviesAdapter.setListener(new AdapterListener());
		shareMoviesAdapter.setMode(ShareListAdapter.Mode.MY_MOVIES);
		shareMoviesAdapter.setShouldShowUpdating(false);
		moviesListView.setAdapter(shareMoviesAdapter);
		
		shareClipsAdapter = new ShareListAdapter(getParent());
		shareClipsAdapter.setListener(new AdapterListener());
		shareClipsAdapter.setMode(ShareListAdapter.Mode.MY_CLIPS);
		shareClipsAdapter.setShouldShowUpdating(false);
		clipsListView.setAdapter(shareClipsAdapter);
		
		// Both radio buttons report to this activity; onCheckedChanged does its main work only for
		// the one that became checked.
		radioMovies.setOnCheckedChangeListener(this);
		radioClips.setOnCheckedChangeListener(this);
		
        tabChangedNotifier = new TabBarChangedReceiver();
        // Receivers stay registered from here until onDestroy, so they also fire while the share
        // tab is hidden. appearsOnScreen tells them whether to act at once or to defer.
        registerReceiver(tabChangedNotifier, new IntentFilter("com.ixsatix.should_update_tab_root_activity)"));
        
        minimovieNotifier = new MiniMovieInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixsatix.notification.minimovie_is_ready");
        filter.addAction("com.ixsatix.did_upload_movie");
        filter.addAction("com.ixsatix.did_fail_to_upload_movie");
        filter.addAction("com.ixsatix.did_start_movie_upload");
        filter.addAction("com.ixsatix.movie_creation_dialog_did_disappear");
        registerReceiver(minimovieNotifier, filter);
        
        movieDeletedNotifier = new MovieDeletedNotifier();
        registerReceiver(movieDeletedNotifier, new IntentFilter(MOVIE_DELETED));
        
        editButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// Edit mode is toggled on the movies adapter and copied to the clips adapter, so
        		// both lists are always in the same mode.
        		shareMoviesAdapter.setEditMode(!shareMoviesAdapter.isEditMode());
        		shareClipsAdapter.setEditMode(shareMoviesAdapter.isEditMode());
        		
        		// Leaving edit mode commits the names typed into rows. Both adapters' renaming
        		// maps are merged into one map keyed by file. Clip titles are stored in the
        		// database and dropped from the map, and server entries with an empty or unchanged
        		// name are dropped too. Whatever remains is renamed on the server, one entry at a
        		// time, by renameMovies.
        		if (!shareMoviesAdapter.isEditMode()) {
        			editButton.setText(getParent().getString(R.string.edit));
        			
        			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
        			
        			HashMap<MediaFile, String> map = new HashMap<MediaFile, String>();
        			map.putAll(shareClipsAdapter.getRenamingMap());
        			map.putAll(shareMoviesAdapter.getRenamingMap());
        			
        			// Local titles need no request, so they are written to the database here and
        			// removed from the map, leaving only entries that need the server.
        			if (shareClipsAdapter.getLocalMediaFiles() != null) {
        				for (HCLocalMediaFile file : shareClipsAdapter.getLocalMediaFiles()) {
        					if (map.containsKey(file)) {
        						String text = map.get(file); 
        						HCDataBase.getInstance().setTitleToLocalFile(text, file);
        						map.remove(file);
        					}
        				}
        				
        				shareClipsAdapter.notifyDataSetChanged();
        			}
        			
        			// Example: a movie titled A that was edited to an empty string, or back to A,
        			// is dropped. Edited to B, it stays in the map and is renamed.
        			for (HCServerMediaFile file : serverMovies) {
        				if (map.containsKey(file)) {
        					String text = map.get(file);
        					if (text.length() == 0 || text.equals(file.getTitle())) {
        						map.remove(file);
        					}
        				}
        			}
        			
        			// renameMovies takes the map's first key, so it is only called with a
        			// non-empty map.
        			if (map.size() > 0) {
        				renameMovies(map);
        			}
        		}
        		else {
        			editButton.setText(getParent().getString(R.string.done));
        		}
        	}
        });

        // While the list scrolls, the popup shows the shared date of the first visible movie. The
        // count and null checks keep getItem within the adapter, and the radio check stops a
        // hidden list from driving the popup.
        moviesListView.setOnScrollListener(new ScrollPopupAdapter() {
			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (shareMoviesAdapter.getCount() > firstVisibleItem &&  radioMovies.isChecked() &&
						shareMoviesAdapter.getItem(firstVisibleItem) != null) {
					String text = ((HCServerMediaFile) shareMoviesAdapter.getItem(firstVisibleItem)).getSharedDate();
					getHCShareGroupActivity().showListPopupWithText(text);
				}
			}

			@Override
			public void wantsToRemovePopup() {
				getHCShareGroupActivity().removeListPopup();
			}

            // Outside edit mode, a scroll closes any swiped-open row and hides the keyboard that
            // row may have raised.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                if (shareMoviesAdapter.getEditingItemPosition() != ShareListAdapter.EDITING_NONE && !shareMoviesAdapter.isEditMode()) {
                    shareMoviesAdapter.setEditingItemPosition(ShareListAdapter.EDITING_NONE);
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
                }
            }

		});
        
        // Same popup for the clips list, using each local file's date.
        clipsListView.setOnScrollListener(new ScrollPopupAdapter() {
			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (shareClipsAdapter.getCount()> firstVisibleItem &&  radioClips.isChecked()) {
					String text = ((HCLocalMediaFile) shareClipsAdapter.getItem(firstVisibleItem)).getDate();
					getHCShareGroupActivity().showListPopupWithText(text);
				}
			}

			@Override
			public void wantsToRemovePopup() {
				getHCShareGroupActivity().removeListPopup();
			}

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                if (shareClipsAdapter.getEditingItemPosition() != ShareListAdapter.EDITING_NONE && !shareClipsAdapter.isEditMode()) {
                    shareClipsAdapter.setEditingItemPosition(ShareListAdapter.EDITING_NONE);
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
                }
            }
		});

        // Each list gets its own detector, and taps and flings are routed through
        // MyGestureDetector. Returning the detector's result lets the list itself handle any touch
        // the detector does not consume.
        final GestureDetector moviesGestureDetector = new GestureDetector(new MyGestureDetector());
        moviesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return moviesGestureDetector.onTouchEvent(event);
            }});

        final GestureDetector clipsGestureDetector = new GestureDetector(new MyGestureDetector());
        clipsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return clipsGestureDetector.onTouchEvent(event);
            }});

        // Pull-to-refresh reloads from offset 0 as many rows as are already shown; see
        // getMoviesFromServer.
        this.moviesListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMoviesFromServer(UpdateMode.REFRESH);
            }
        });
	}
	
	/**
	 * The list and adapter are picked by which radio button is checked, so gestures and row
	 * actions act on the visible tab.
	 */
	private ListView getCurrentList() {
		return radioMovies.isChecked() ? moviesListView : clipsListView;
	}
	
	private ShareListAdapter getCurrentAdapter() {
		return radioMovies.isChecked() ? shareMoviesAdapter : shareClipsAdapter;
	}
	
	/**
	 * Toggles the swiped-open state of the row under a fling. Flinging the open row closes it and
	 * hides the keyboard; flinging any other row opens that one instead. Movie positions are
	 * shifted down by one because the pull-to-refresh list puts its header at position 0, so the
	 * header and an invalid position both fail the range check. Example: a fling on list position
	 * 3 of movies opens adapter row 2. Nothing happens in edit mode.
	 */
	private void leftFling(int index) {
		Log.i("TEST", "swipe left " + index);
		if (radioMovies.isChecked()) {
			index--;
		}
		if (index < getCurrentAdapter().getCount() && index >= 0 && !getCurrentAdapter().isEditMode()) {
			
			if (getCurrentAdapter().getEditingItemPosition() == index) {
				getCurrentAdapter().setEditingItemPosition(ShareListAdapter.EDITING_NONE);
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
			}
            else {
            	getCurrentAdapter().setEditingItemPosition(index);
			}
        }
	}
	
	/**
	 * Same toggle as leftFling, so a swipe in either direction opens or closes a row.
	 */
	private void rightFling(int index) {
		Log.i("TEST", "swipe right " + index);
		if (radioMovies.isChecked()) {
			index--;
		}
		if (index < getCurrentAdapter().getCount() && index >= 0 && !getCurrentAdapter().isEditMode()) {
			if (getCurrentAdapter().getEditingItemPosition() == index) {
				getCurrentAdapter().setEditingItemPosition(ShareListAdapter.EDITING_NONE);
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
			}
            else {
            	getCurrentAdapter().setEditingItemPosition(index);
			}
        }
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {


		/**
		 * Maps the tap to an adapter index the same way the fling handlers do. If no row is swiped
		 * open, or edit mode is on, the tap opens HCShareToServicesActivity for that file. A movie
		 * that is uploading, waiting for processing, processing or in error shows its own alert
		 * instead. If a row is swiped open, the tap only closes it and hides the keyboard.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int pos = getCurrentList().pointToPosition((int) e.getX(), (int) e.getY());
			if (radioMovies.isChecked()) {
				pos--;
			}
			if (pos < getCurrentAdapter().getCount() && pos >= 0) {
				if (getCurrentAdapter().getEditingItemPosition() == ShareListAdapter.EDITING_NONE || getCurrentAdapter().isEditMode()) {
					MediaFile mediaFile = (MediaFile) getCurrentAdapter().getItem(pos);
					
					if (mediaFile instanceof HCServerMediaFile && ((HCServerMediaFile) mediaFile).getStatus() == HCServerMediaFile.STATUS_UPLOADING ) {
						HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.you_cannot_share_a_movie_during_upload).show();
					}
					else if (mediaFile instanceof HCServerMediaFile && ( ((HCServerMediaFile) mediaFile).getStatus() == HCServerMediaFile.STATUS_WAITING_FOR_PROCESSING || ((HCServerMediaFile) mediaFile).getStatus() == HCServerMediaFile.STATUS_PROCESSING) ) {
                        HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.you_cannot_share_a_movie_during_processing).show();
                    }
                    else if (mediaFile instanceof HCServerMediaFile && ( ((HCServerMediaFile) mediaFile).getStatus() == HCServerMediaFile.STATUS_ERROR) ) {
                        HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.your_movie_has_error).show();
                    }
					else if (mediaFile != null ) {
						Intent i = new Intent();
						i.setClass(getParent(), HCShareToServicesActivity.class);
						i.putExtra("mediaFile", mediaFile);
						
						// Clips have no title field of their own, so the stored title is used.
						// When none is stored, the number_symbol_number format is filled with the
						// clip's 1-based position in the adapter; for example, the third clip gets
						// 3.
						if (mediaFile instanceof HCLocalMediaFile) {
							String title = HCDataBase.getInstance().getTitleForLocalFile((HCLocalMediaFile) mediaFile);
							if (title == null || title.length() == 0) {
								int position = getCurrentAdapter().getLocalMediaFiles().indexOf(mediaFile) + 1;
								title = String.format(getParent().getString(R.string.number_symbol_number), position);
							}
							i.putExtra("title", title);
						}

						getHCShareGroupActivity().startActivity(i, "shareToServicesActivity");
					}
                }
                else {
                    getCurrentAdapter().setEditingItemPosition(ShareListAdapter.EDITING_NONE);
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
                }
			}
			// Returning false leaves the tap unconsumed.
			return false;
		}

		/**
		 * A fling that drifts more than SWIPE_MAX_OFF_PATH pixels vertically is ignored; for
		 * example, a drift of 300 pixels. Otherwise a move of more than 30 pixels left or right,
		 * faster than 200 pixels per second, picks the row at the end point's height, sampled at x
		 * 0. Any exception is swallowed, and the fling is always reported as unhandled.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					leftFling(getCurrentList().pointToPosition(0, (int) e2.getY()) );
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					rightFling(getCurrentList().pointToPosition(0, (int) e2.getY()) );
				}
			} catch (Exception e) {}
			return false;
        }
    }
	
	/**
	 * Receives row actions from both adapters. getCurrentAdapter picks the visible adapter
	 * wherever an action does not name one.
	 */
	private class AdapterListener extends ShareListAdapter.Listener {

		/**
		 * The thumb action is left to actionThumb. Outside edit mode, an open swiped row is closed
		 * afterwards.
		 */
		@Override
		public void onPressedThumb(MediaFile mediaFile) {
            actionThumb(mediaFile);
            if (getCurrentAdapter().getEditingItemPosition() != ShareListAdapter.EDITING_NONE && !getCurrentAdapter().isEditMode()) {
                getCurrentAdapter().setEditingItemPosition(ShareListAdapter.EDITING_NONE);
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            }
		}
		
		/**
		 * Unlike a tap through the gesture detector, this path blocks only movies still uploading;
		 * any other status goes straight to the share screen.
		 */
		@Override
		public void onPressedItem(MediaFile mediaFile) {
			if (mediaFile instanceof HCServerMediaFile && ((HCServerMediaFile) mediaFile).getStatus() == HCServerMediaFile.STATUS_UPLOADING ) {
				HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.you_cannot_share_a_movie_during_upload).show();
			}
			else {				
				Intent i = new Intent();
				i.setClass(getParent(), HCShareToServicesActivity.class);
				i.putExtra("mediaFile", mediaFile);
				
				if (mediaFile instanceof HCLocalMediaFile) {
					String title = HCDataBase.getInstance().getTitleForLocalFile((HCLocalMediaFile) mediaFile);
					if (title == null || title.length() == 0) {
						int position = getCurrentAdapter().getLocalMediaFiles().indexOf(mediaFile) + 1;
						title = String.format(getParent().getString(R.string.number_symbol_number), position);
					}
					i.putExtra("title", title);
				}
				
				getHCShareGroupActivity().startActivity(i, "shareToServicesActivity");
			}
		}
		
		/**
		 * Only server movies get a rename dialog. Its positive button rejects an empty or
		 * unchanged name with a toast and otherwise calls renameMovieOnServer. Both buttons
		 * re-enable the refresh button.
		 */
		@Override
		public void onPressedRename(final MediaFile file) {
			if (file instanceof HCServerMediaFile) {
				LinearLayout view = new LinearLayout(getParent());
				view.setGravity(Gravity.CENTER);
				
				final EditText editRename = new EditText(getParent());
				HCUtils.setMaxCharsToEditText(editRename, HCSettings.MEDIUM_TEXT_LENGTH);
				editRename.setGravity(Gravity.CENTER);
				editRename.setHint(getParent().getString(R.string.enter_new_name));
				editRename.setText(((HCServerMediaFile) file).getTitle());
				editRename.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
				view.addView(editRename);
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(getParent());
				dialog.setView(view)
					.setTitle(getParent().getString(R.string.rename))
					.setMessage(getString(R.string.please_enter_new_name_for_your_movie))
					.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Example: for a movie titled Trip, the text Trip or an empty text
							// gives the invalid-name toast, while Trip 2 sends the rename.
							if ( (editRename.getText().toString() == null) || (editRename.getText().toString().length() <= 0) || (editRename.getText().toString().equals(((HCServerMediaFile) file).getTitle())) ) {
								Toast.makeText(getParent(), getParent().getString(R.string.sorry_invalid_name), Toast.LENGTH_SHORT).show();
							}
							else {
								renameMovieOnServer((HCServerMediaFile) file, editRename.getText().toString());
								InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.hideSoftInputFromWindow(editRename.getWindowToken(), 0);
							}
							refreshButton.setClickable(true);
						}
					})
					.setNegativeButton(getString(R.string.cancel_in_an_alert), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(editRename.getWindowToken(), 0);
							refreshButton.setClickable(true);
						}
					}).show();
				
				// The keyboard is requested right after the dialog is shown, so the field can be
				// typed into at once.
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editRename, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		
		/**
		 * Asks for confirmation before refunding. On yes the movie goes to refundMovie, and any
		 * swiped-open row in the movies list is closed outside edit mode.
		 */
		@Override
		public void onPressedRefund(final MediaFile file) {
			if (file instanceof HCServerMediaFile) {
	            Context context = getApplicationContext();
	            AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
	            alertDialog.setTitle(context.getString(R.string.request_refund_alert_title));
	            alertDialog.setMessage(context.getString(R.string.sure_you_want_to_delete));
	            alertDialog.setButton(getParent().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	refundMovie((HCServerMediaFile) file);
	                	if (shareMoviesAdapter.getEditingItemPosition() != ShareListAdapter.EDITING_NONE && !shareMoviesAdapter.isEditMode()) {
	                		shareMoviesAdapter.setEditingItemPosition(ShareListAdapter.EDITING_NONE);
	                		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                		mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
	                	}
	                	refreshButton.setClickable(true);
	                }
	            });
	            alertDialog.setButton2(getParent().getString(R.string.no), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	refreshButton.setClickable(true);
	                }
	            });
	            alertDialog.show();
	        }
		}
		
		/**
		 * Server movies are deleted through deleteMovieFromServer, with no confirmation asked
		 * here. A clip is deleted from storage first. Only if File.delete succeeds is it removed
		 * from the adapter and the files watcher; otherwise a toast reports the failure and the
		 * list is unchanged.
		 */
		@Override
		public void onPressedDelete(MediaFile file) {
			if (file instanceof HCServerMediaFile) {
				deleteMovieFromServer((HCServerMediaFile) file);
			}
			else {
				File f = new File(((HCLocalMediaFile) file).getFilePath());
				if (f.delete()) {
					shareClipsAdapter.getLocalMediaFiles().remove(file);
					shareClipsAdapter.notifyDataSetChanged();
					HCMediaFilesWatcher.getInstance().deleteFile(getParent(), (HCLocalMediaFile) file);
				}
				else {
					Toast.makeText(getParent(), getParent().getString(R.string.cannot_delete_file), Toast.LENGTH_SHORT).show();
				}
			}
			if (getCurrentAdapter().getEditingItemPosition() != ShareListAdapter.EDITING_NONE && !getCurrentAdapter().isEditMode()) {
                getCurrentAdapter().setEditingItemPosition(ShareListAdapter.EDITING_NONE);
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            }
		}

        /**
         * Called by the adapter to load the next page. It is ignored while a request is pending,
         * so one page is never asked for twice.
         */
        public void onShouldUpdate() {
            if (!isUpdating)
            {
                getMoviesFromServer(UpdateMode.UPDATE);
            }
        }

        /**
         * Renames sent from a row. A server movie is renamed only for a non-empty name that
         * differs from its title. A clip's title is stored locally as given, even when it is
         * empty.
         */
        public void onRename(MediaFile file, String text) {
            if (file instanceof HCServerMediaFile && text.length() > 0 && !file.getTitle().equals(text)) {
                renameMovieOnServer((HCServerMediaFile) file, text);
            }
            else if (file instanceof HCLocalMediaFile)
            {
                HCDataBase.getInstance().setTitleToLocalFile(text,(HCLocalMediaFile) file);
            }
        }

        /**
         * These tell the adapter which rows of its own list are on screen, by matching the
         * adapter's mode to the list it belongs to.
         */
        @Override
        public int firstVisibleItem(ShareListAdapter adapter) {
            return adapter.getMode().equals(ShareListAdapter.Mode.MY_MOVIES) ? moviesListView.getFirstVisiblePosition() : clipsListView.getFirstVisiblePosition();
        }

        @Override
        public int lastVisibleItem(ShareListAdapter adapter) {
            return adapter.getMode().equals(ShareListAdapter.Mode.MY_MOVIES) ? moviesListView.getLastVisiblePosition() : clipsListView.getLastVisiblePosition();
        }
	}
	
	/**
	 * Renames one map entry per call and calls itself again from the server callback until the map
	 * is empty, so requests go out strictly one after another. The progress dialog is opened only
	 * if none is showing, and it is closed after the last entry. A failed entry is dropped just
	 * like a successful one, and the closing toast reports failure only when the last request
	 * failed. Example: three server renames make three requests in sequence and show one toast.
	 */
	private void renameMovies(final HashMap<MediaFile, String> map) {
        final Context context = getParent();
        if (progressDialog == null) {
        	progressDialog = ProgressDialog.show(context,
        			getText(R.string.app_name),
        			getText(R.string.renaming_in_progress), false, false/*cancel*/);
        }
        
        // The map must be non-empty here, or next() throws.
        final MediaFile file = map.keySet().iterator().next();
        // A local entry still in the map is dropped without any request.
        if (file instanceof HCLocalMediaFile) {
        	map.remove(file);
    		if (map.size() == 0) {
    			dismissProgressDialog();
    			Toast.makeText(context, getText(R.string.renaming_complete), Toast.LENGTH_SHORT).show();
    			shareClipsAdapter.notifyDataSetChanged();
    		}
    		else {
    			renameMovies(map);
    		}
        }
        else {
            final HCServerMediaFile serverClip = (HCServerMediaFile) file;
            HCServerApi.getInstance().renameMovie(serverClip.getUUID(), map.get(serverClip), new HCServerApi.Listener() {
            		
            	public void requestDidFinish(JSONObject json) {
            		// The new title is set on every entry of serverMovies that equals the renamed
            		// file, so the adapter shows it after the final notify.
            		for (HCServerMediaFile file : serverMovies) {
            			if (file.equals(serverClip)) {
            				file.setTitle(map.get(serverClip));
            			}
            		}
            		
            		map.remove(serverClip);
            		if (map.size() == 0) {
            			dismissProgressDialog();
            			Toast.makeText(context, getText(R.string.renaming_complete), Toast.LENGTH_SHORT).show();
            			shareMoviesAdapter.notifyDataSetChanged();
            		}
            		else {
            			renameMovies(map);
            		}
            	}

            	public void requestDidFail(Exception e) {
            		map.remove(serverClip);
            		if (map.size() == 0) {
            			dismissProgressDialog();
            			Toast.makeText(context, getParent().getString(R.string.movie_renaming_failed), Toast.LENGTH_SHORT).show();
            			shareMoviesAdapter.notifyDataSetChanged();
            		}
            		else {
            			renameMovies(map);
            		}
            	}
            });
        }
	}
	
	/**
	 * Renames a single movie behind a blocking dialog, with the refresh button disabled until
	 * dismissProgressDialog re-enables it. On success the title is changed on the object the
	 * adapter shows; on failure the old title stays.
	 */
	private void renameMovieOnServer(final HCServerMediaFile file, final String newName) {
		final Context context = getParent();

		progressDialog = ProgressDialog.show(context,
				getText(R.string.app_name),
				getText(R.string.renaming_in_progress), false, false/*cancel*/);
 
		refreshButton.setClickable(false);
		HCServerApi.getInstance().renameMovie(file.getUUID(), newName, new HCServerApi.Listener() {
			
			
			@Override
			public void requestDidFinish(JSONObject json) {
				dismissProgressDialog();
				Toast.makeText(context, getText(R.string.renaming_complete), Toast.LENGTH_SHORT).show();
				file.setTitle(newName);
				shareMoviesAdapter.notifyDataSetChanged();
			}

			@Override
			public void requestDidFail(Exception e) {
				dismissProgressDialog();
				Toast.makeText(context, getParent().getString(R.string.movie_renaming_failed), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Cancels any active download of the movie before the request, then shows a blocking dialog.
	 * On success, the downloaded file stored for the movie's id is deleted. The server's message
	 * is shown, or a default text when the message is missing or empty. The movie is then removed
	 * from serverMovies and the list handed back to the adapter.
	 */
	private void refundMovie(final HCServerMediaFile file) {
		DownloadManager.Task task = DownloadManager.getTask(file.getUUID());
		if (DownloadManager.isTaskActive(task)) {
			DownloadManager.cancelTask(task);
		}
		
		progressDialog = ProgressDialog.show(getParent(),
				getText(R.string.app_name),
				getText(R.string.refunding_in_progress), false, false/*cancel*/);
		refreshButton.setClickable(false);
		
		HCServerApi.getInstance().refundMovie(file.getUUID(), new HCServerApi.Listener() {
			@Override
			public void requestDidFinish(JSONObject json) {
				dismissProgressDialog();
				String savedFile = HCDataBase.getInstance().getFilePathForClip(file.getUUID());
				if (savedFile != null && new File(savedFile).exists()) {
					new File(savedFile).delete();
				}
				
				String message = null;
				// A reply without a message leaves it null, so the default text is shown.
				try {
					message = json.getString("message");
				} catch (JSONException e) {
				
				}
				
				if (message == null || message.length() == 0) {
					message = getParent().getString(R.string.your_movie_has_been_refunded);
				}
				
				Toast.makeText(getParent(), message, Toast.LENGTH_SHORT).show();
				serverMovies.remove(file);
				shareMoviesAdapter.setServerMediaFiles(serverMovies);
			}

			@Override
			public void requestDidFail(Exception e) {
				dismissProgressDialog();
				Toast.makeText(getParent(), getParent().getString(R.string.movie_refunding_failed), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Works like refundMovie but sends the delete request and always shows a fixed success text.
	 */
	private void deleteMovieFromServer(final HCServerMediaFile file) {
		DownloadManager.Task task = DownloadManager.getTask(file.getUUID());
		if (DownloadManager.isTaskActive(task)) {
			DownloadManager.cancelTask(task);
		}
		
		progressDialog = ProgressDialog.show(getParent(),
    			getText(R.string.app_name),
    			getText(R.string.deleting_in_progress), false, false/*cancel*/);
    	refreshButton.setClickable(false);
    	
    	HCServerApi.getInstance().deleteMovie(file.getUUID(), new HCServerApi.Listener() {

    		@Override
    		public void requestDidFinish(JSONObject json) {
    			dismissProgressDialog();
    			String savedFile = HCDataBase.getInstance().getFilePathForClip(file.getUUID());
    			if (savedFile != null && new File(savedFile).exists()) {
    				new File(savedFile).delete();
    			}
    			
    			Toast.makeText(getParent(), getParent().getString(R.string.your_movie_has_been_deleted), Toast.LENGTH_SHORT).show();
    			serverMovies.remove(file);
    			shareMoviesAdapter.setServerMediaFiles(serverMovies);
    		}

    		@Override
    		public void requestDidFail(Exception e) {
    			dismissProgressDialog();
    			Toast.makeText(getParent(), getParent().getString(R.string.movie_deletion_failed), Toast.LENGTH_SHORT).show();
    		}
    	});
	}
	
	/**
	 * Requests one page of finalized movies. REFRESH starts at offset 0 and asks for as many rows
	 * as are shown, or OFFSET_INCREMENT when none are, so a reload keeps the depth the user had
	 * reached. For example, with 35 movies shown it asks for 35 rows from offset 0. A progress
	 * dialog appears unless the movie creation dialog is on screen; MiniMovieInfoReceiver shows it
	 * later if that dialog closes while the request is pending.
	 */
	private void getMoviesFromServer(UpdateMode updateMode)
	{
        // Puts the pull-to-refresh header into its refreshing state, also for loads started by
        // paging or a broadcast.
        moviesListView.prepareForRefresh();
		refreshButton.setClickable(false/*enable*/);
		int offset;
		int limit;

		this.updateMode = updateMode;
		if (this.updateMode.equals(UpdateMode.REFRESH) ) {
			offset = 0;
			if (serverMovies.size() == 0)
			{
				limit = OFFSET_INCREMENT;
			} else {
				limit = serverMovies.size();
			}
			if (!HCTabActivity.getInstance().isShowingMovieCreationDialog())
			{
				progressDialog = ProgressDialog.show(getParent(),
					this.getText(R.string.app_name),
					getParent().getString(R.string.getting_movie_list), false, false/*cancel*/);
			}
		} else {
			// Only movies returned by the server count; local not-ready entries and the upload
			// placeholder are skipped.
			offset = 0;
			// Example: 25 entries, 3 of them local not-ready movies and 1 the upload placeholder,
			// give offset 21 and limit 20, so the next page starts right after the last server
			// row.
			HashSet<String> notReadyMoviesUUIDS = HCDataBase.getInstance().getNotReadyMoviesUUIDS();
			for (HCServerMediaFile movie : serverMovies) {
				if (!notReadyMoviesUUIDS.contains(movie.getUUID()) && movie.getStatus() != HCServerMediaFile.STATUS_UPLOADING) {
					offset++;
				}
			}
			limit = OFFSET_INCREMENT;
		}

		// isUpdating and currentListener are set just before the request, so CallBackListener can
		// recognise and drop a reply to any older request.
		isUpdating = true;
		
		currentListener = new CallBackListener();
		HCServerApi.getInstance().listOfFinalizedMovies(offset, limit, currentListener);
	}

    /**
     * Removes the movie named in the broadcast from serverMovies and updates the adapter; a
     * missing id is ignored. The loop stops right after the removal, because going on with a
     * for-each loop over a list changed inside it throws ConcurrentModificationException.
     */
    private class MovieDeletedNotifier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(MOVIE_DELETED)) {
                String uuid = intent.getStringExtra(MOVIE_UUID);
                if (uuid != null) {
                    for(HCServerMediaFile file : serverMovies) {
                        if (file.getUUID().equals(uuid)) {
                            serverMovies.remove(file);
                            shareMoviesAdapter.setServerMediaFiles(serverMovies);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * One instance per request. Only the instance held in currentListener acts, so overlapping
     * refreshes cannot apply a stale reply.
     */
    private class CallBackListener extends HCServerApi.Listener {

		/**
		 * On failure the dialog is closed and the update flag reset. The error alert appears only
		 * while the screen is visible, but the empty-state text and the refresh header are updated
		 * either way.
		 */
		@Override
		public void requestDidFail(Exception e) {
			if (this != currentListener) {
				return;
			}
			dismissProgressDialog();
			isUpdating = false;
		    if (appearsOnScreen) {
                final Context context = getParent();
                HCUtils.getAlertDialog(context, getText(R.string.error), getText(R.string.please_try_again_error), errorHandler).show();
		    }
            checkAdapter(radioClips.isChecked());
            moviesListView.onRefreshComplete();
		}

		@Override
		public void requestDidFinish(JSONObject json) {

			if (this != currentListener) {
				return;
			}
			isUpdating = false;
			wasUpdate = true;
			// The not-ready set is read once, both to strip old local entries and to mark returned
			// movies as ready.
			HashSet<String> notReadyMoviesUUIDS = HCDataBase.getInstance().getNotReadyMoviesUUIDS();
			
			// REFRESH starts from an empty list. UPDATE, or an answer without a "videos" array,
			// keeps the server rows but strips the local not-ready entries and the upload
			// placeholder, because both are added again below.
			if (updateMode.equals(UpdateMode.REFRESH) && json.optJSONArray("videos") != null) {
				serverMovies.clear();
			}
			else
			{
				for (int i = serverMovies.size() - 1; i >= 0; i--) {
					HCServerMediaFile movie = serverMovies.get(i);
					if (notReadyMoviesUUIDS.contains(movie.getUUID())) {
						serverMovies.remove(i);
					}
					else if (movie.getStatus() == HCServerMediaFile.STATUS_UPLOADING) {
						serverMovies.remove(i);
					}
				}
			}
            // Movies the server reports with error status stay out of the list. They are announced
            // in one alert, and each is then deleted on the server with a listener that ignores
            // the result.
            ArrayList<HCServerMediaFile> filesWithError = new ArrayList<HCServerMediaFile>();
			try {
				JSONArray jsonArray = json.getJSONArray("videos");

				// A malformed entry is skipped and the rest are still parsed; a reply without a
				// videos array adds nothing.
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						HCServerMediaFile serverMediaFile = new HCServerMediaFile(jsonArray.getJSONObject(i));
						serverMediaFile.setMediaType(MediaType.Video);

                        if (serverMediaFile.getStatus() != HCServerMediaFile.STATUS_ERROR) {
                            serverMovies.add(serverMediaFile);
                        }
                        else {
                            filesWithError.add(serverMediaFile);
                        }
						
						// A not-ready movie that the server now returns is marked ready in the
						// database before the not-ready list is read below.
						if (notReadyMoviesUUIDS.contains(serverMediaFile.getUUID()) ) {
							HCDataBase.getInstance().setMovieIsReady(serverMediaFile.getUUID());
						}
					} catch (JSONException e) {
						//something wrong with serverMediaFile object
					}
				}
			} catch (JSONException e) {
				// something wrong with json wrap
			}
			
			// This is compared before the local entries are added, so only server rows count. With
			// 40 rows loaded and a total_count of 55, the updating row is kept; with 55 of 55, or
			// with no total_count, it is removed.
			try {
				shareMoviesAdapter.setShouldShowUpdating(serverMovies.size() < json.getInt("total_count"));
			} catch (JSONException e) {
				shareMoviesAdapter.setShouldShowUpdating(false);
			}
			
			// Local not-ready movies are added after the server rows. In UPDATE mode they were
			// stripped above, so each one appears once.
			ArrayList<HCServerMediaFile> notReadyMovies = HCDataBase.getInstance().getNotReadyMovies();
			serverMovies.addAll(notReadyMovies);
				
			// While a movie upload task is active, a placeholder row stands for it. It has the
			// current time, the task's title, uploading status and the fixed temporary id, and
			// tapping it shows the upload alert.
			UploadManager.Task task = UploadManager.getTask("upload");
			if (UploadManager.isTaskActive(task) && task.getMode().equals(UploadManager.Mode.TASK_MOVIE)) {
				HCServerMediaFile uploadingFile = new HCServerMediaFile();
				Calendar added = Calendar.getInstance();
				added.setTime(new Date());
				uploadingFile.setDateAdded(added);
				uploadingFile.setDateShared(added);
				uploadingFile.setTitle(task.getTitle());
				uploadingFile.setStatus(HCServerMediaFile.STATUS_UPLOADING);
				uploadingFile.setUUID(temporaryUUID);
				serverMovies.add(uploadingFile);
			} 
			
			// Passing the arguments in reverse sorts in the opposite order of
			// compareByAddedDateTo.
			Collections.sort(serverMovies, new Comparator<HCServerMediaFile>() {
				@Override
				public int compare(HCServerMediaFile object1, HCServerMediaFile object2) {
					return object2.compareByAddedDateTo(object1);
				}
			});
			
			shareMoviesAdapter.setServerMediaFiles(serverMovies);

            if (filesWithError.size() > 0) {
                HCUtils.getAlertDialog(getParent(), R.string.error, R.string.error_while_making_your_movie).show();

                for (HCServerMediaFile badFile : filesWithError) {
                    HCServerApi.getInstance().deleteMovie(badFile.getUUID(), new HCServerApi.Listener());
                }
            }
			
			// Closing the dialog here can start a deferred REFRESH through
			// callGetMoviesFromServerAgain, which then reloads the list just merged.
			if (canCancelDialog) {
				dismissProgressDialog();
			}
			
			checkAdapter(radioClips.isChecked());
            moviesListView.onRefreshComplete();
		}
	}
	
	/**
	 * Ends a blocking operation: closes the dialog if there is one and re-enables refresh. It then
	 * starts any REFRESH that getNewMoviesFromServer deferred while the dialog was open. The flag
	 * is cleared before that call, so the deferred refresh runs once.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		refreshButton.setClickable(true);
		
		if (callGetMoviesFromServerAgain) {
			callGetMoviesFromServerAgain = false;
			getMoviesFromServer(UpdateMode.REFRESH);
		}
	}
	
	/**
	 * Rebuilds the local part of the movie list without asking the server. Old not-ready entries
	 * and the upload placeholder are removed, walking from the end so removals do not shift
	 * indexes not yet visited. Then the current not-ready movies, and a fresh placeholder for an
	 * active movie upload, are added. Finally the list is re-sorted and handed to the adapter.
	 */
	private void addAllNotUploadedMovies() {
		
		HashSet<String> notReadyMoviesUUIDS = HCDataBase.getInstance().getNotReadyMoviesUUIDS();
		
		for (int i = serverMovies.size() - 1; i >= 0; i--) {
			HCServerMediaFile movie = serverMovies.get(i);
			if (notReadyMoviesUUIDS.contains(movie.getUUID())) {
				serverMovies.remove(i);
			}
			else if (movie.getStatus() == HCServerMediaFile.STATUS_UPLOADING) {
				serverMovies.remove(i);
			}
		}

        ArrayList<HCServerMediaFile> notReadyMovies = HCDataBase.getInstance().getNotReadyMovies();
		
		if (notReadyMovies.size() > 0) {
			serverMovies.addAll(notReadyMovies);
		}
		
		UploadManager.Task task = UploadManager.getTask("upload");
		if (UploadManager.isTaskActive(task) && task.getMode().equals(UploadManager.Mode.TASK_MOVIE)) {
			HCServerMediaFile uploadingFile = new HCServerMediaFile();
			Calendar added = Calendar.getInstance();
			added.setTime(new Date());
			uploadingFile.setDateAdded(added);
			uploadingFile.setDateShared(added);
			uploadingFile.setTitle(task.getTitle());
			uploadingFile.setStatus(HCServerMediaFile.STATUS_UPLOADING);
			uploadingFile.setUUID(temporaryUUID);
			serverMovies.add(uploadingFile);
		} 
		
		Collections.sort(serverMovies, new Comparator<HCServerMediaFile>() {
			public int compare(HCServerMediaFile object1, HCServerMediaFile object2) {
				return object2.compareByAddedDateTo(object1);
			}
		});
		
		shareMoviesAdapter.setServerMediaFiles(serverMovies);
	}

    /**
     * Help topic for the visible tab.
     */
    @Override
    protected String getPathForHelpAction() {
        String path;
        if (radioMovies.isChecked()) {
            path = "share_movies";
        }
        else {
            path = "share_clips";
        }

        return path;
    }

    /**
     * Mirrors download task states on the movies adapter, keyed by task id, which is the movie's
     * id. A FINISHED state straight after a cancel or an error is not treated as a completed
     * download. Otherwise, if the finished movie is the one waiting to be shown, it is looked up
     * in serverMovies and previewed.
     */
    @Override
    public void onDownloadStateChange(DownloadManager.Task task, DownloadManager.TaskState oldState, DownloadManager.TaskState state, String message) {

        switch (state) {
            case QUEUED: {
                shareMoviesAdapter.startDownloading(task.getTaskId());
            } break;
            case FINISHED: {
				if (oldState != DownloadManager.TaskState.CANCELED && oldState != DownloadManager.TaskState.ERROR) {
					shareMoviesAdapter.finishDownloading(task.getTaskId());
					if (uuidToShowOnTheScreen != null && uuidToShowOnTheScreen.equals(task.getTaskId())) {
						HCServerMediaFile file = null;
						for (HCServerMediaFile f : serverMovies) {
							if (f.getUUID().equals(uuidToShowOnTheScreen)) {
								file = f;
								break;
							}
						}
						if (file != null) {
							previewDownloadedServerFile(file);
						}
					}
				}
            } break;
            case ERROR: {
                shareMoviesAdapter.failedDownloading(task.getTaskId());
            } break;
            case CANCELED: {
				shareMoviesAdapter.cancelDownloading(task.getTaskId());
            } break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadManager.Task download, int progress) {
        // Progress is forwarded to the row whose id matches the task.
        shareMoviesAdapter.setDownloadingProgressForUUID(progress, download.getTaskId());
    }

	/**
	 * Both radio buttons report here, and only the one becoming checked does the work, so the
	 * filter/refresh switcher advances once per tab change. Any swiped-open row is closed and the
	 * popup removed. The clips tab then reloads local files as needed. The movies tab fetches from
	 * the server when the list is stale, and otherwise only updates its empty-state text.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			if (shareClipsAdapter.getEditingItemPosition() != ShareListAdapter.EDITING_NONE) {
                shareClipsAdapter.setEditingItemPosition(ShareListAdapter.EDITING_NONE);
            }
			
			if (shareMoviesAdapter.getEditingItemPosition() != ShareListAdapter.EDITING_NONE) {
				shareMoviesAdapter.setEditingItemPosition(ShareListAdapter.EDITING_NONE);
			}
			getHCShareGroupActivity().removeListPopup();

			switchFilterRefreshButtons.showNext();
			
			if (button.getId() == R.id.radio_share_clips) {				
				moviesListView.setVisibility(View.GONE);
				clipsListView.setVisibility(View.VISIBLE);
				
				updateLocalFiles();

				checkAdapter(true);
			}
			else {
				moviesListView.setVisibility(View.VISIBLE);
				clipsListView.setVisibility(View.GONE);

                if (shouldUpdateMovieList) {
                    getNewMoviesFromServer();
                }
				else {
					checkAdapter(false);
				}
			}
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
	            
		}
		// Runs for both callbacks, keeping the refresh button hidden whichever tab is shown.
		refreshButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * After the filter dialog closes, the share filter is reapplied and the filtered files go to
	 * the clips adapter. Storing their version stops updateLocalFiles from reloading the same
	 * files.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		HCMediaFilesWatcher.getInstance().filterLocalFiles(getParent(), HCMediaFilesWatcher.FilesFilter.Share);
		
		shareClipsAdapter.setLocalMediaFiles(HCMediaFilesWatcher.getInstance().getShareFiles());
		filesVersion = HCMediaFilesWatcher.getInstance().getFilesVersion();
	}
	
	/**
	 * Rescans media behind a non-cancelable horizontal progress dialog ranging from 0 to 100,
	 * which is passed to the watcher. The callback closes the dialog, gives the share files to the
	 * clips adapter, records their version and updates the empty-state text for the visible tab.
	 */
	private void loadMedia() {
		final Context context = getApplicationContext();
		final ProgressDialog p = new ProgressDialog(getParent());
    	p.setMessage(context.getString(R.string.loading_in_progress));
    	p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	p.setMax(100);
    	p.setCancelable(false);
    	p.show();

    	HCMediaFilesWatcher.getInstance().updateFiles(getParent(), p, new Runnable() {
    		@Override
			public void run() {
    			p.dismiss();
    			ArrayList<HCLocalMediaFile> files = HCMediaFilesWatcher.getInstance().getShareFiles();
    			
    			shareClipsAdapter.setLocalMediaFiles(files);
    			filesVersion = HCMediaFilesWatcher.getInstance().getFilesVersion();
    			checkAdapter(radioClips.isChecked());
    		}
    	});
	}

    /**
     * Shows the info text instead of an empty list. For clips, a text is chosen only after the
     * watcher has loaded files at least once. Unmounted storage is checked first; next comes no
     * media at all even with the widest filter; otherwise a hint says the filter hides every clip.
     * For movies, the no-movies text needs both an empty list and at least one successful reply.
     */
    private void checkAdapter(boolean itIsClips) {
		if (itIsClips) {
			if (shareClipsAdapter.getCount() == 0 && HCMediaFilesWatcher.getInstance().getFilesVersion() > 0) {
				if (!HCUtils.isExternalStorageMounted()) {
					txtInfo.setText(getParent().getString(R.string.the_files_on_your_sdcard_are_not_accessible_please_unmount_your_device));
				}
				else if (HCMediaFilesWatcher.getInstance().getNumberOfMediaFilesWithWideFilterSettings(getParent()) == 0) {
			    	txtInfo.setText(getParent().getString(R.string.use_your_camera_or_download_media_and_it_will_appear_here));
			    }
			    else {
			    	txtInfo.setText(getParent().getString(R.string.no_clips_shown_change_your_filter_settings));
			    }
				
				txtInfo.setVisibility(View.VISIBLE);
				clipsListView.setVisibility(View.GONE);
			}
			else {
				clipsListView.setVisibility(View.VISIBLE);
				txtInfo.setVisibility(View.GONE);
			}
		}
		else {
			if (serverMovies.isEmpty() && wasUpdate) {
				txtInfo.setText(getParent().getString(R.string.you_dont_have_movies_yet));
				txtInfo.setVisibility(View.VISIBLE);
				moviesListView.setVisibility(View.GONE);
			}
			else {
				txtInfo.setVisibility(View.GONE);
				moviesListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Clears the stale flag and refreshes at once. If another progress dialog is showing, the
	 * refresh is deferred until dismissProgressDialog runs.
	 */
	private void getNewMoviesFromServer() {
        shouldUpdateMovieList = false;
        if (progressDialog == null) {
            getMoviesFromServer(UpdateMode.REFRESH);
        }
        else {
        	callGetMoviesFromServerAgain = true;
        }
	}
	
	/**
	 * Reloads the clips adapter only when needed. A full rescan runs when the watcher asks for
	 * one. The watcher's current list is used when its version differs from filesVersion or the
	 * adapter has no list, and a rescan runs when the watcher has none yet. If nothing changed,
	 * the adapter is left alone.
	 */
	private void updateLocalFiles() {
		ArrayList<HCLocalMediaFile> files = HCMediaFilesWatcher.getInstance().getShareFiles();
		if (HCMediaFilesWatcher.getInstance().shouldUpdateFiles()) {			
			loadMedia();
		}
		else if (filesVersion != HCMediaFilesWatcher.getInstance().getFilesVersion()) {
			if (files != null) {
				shareClipsAdapter.setLocalMediaFiles(files);
			}
			else {
				loadMedia();
			}
		}
		else if (shareClipsAdapter.getLocalMediaFiles() == null) {
			if (files != null) {
				shareClipsAdapter.setLocalMediaFiles(files);
			}
			else {
				loadMedia();
			}
		}
	}

    /**
     * Handles movie lifecycle broadcasts. A ready movie triggers a fetch if the movies tab is
     * visible, clearing the notification 500 ms later; otherwise it marks the list stale. A
     * finished or failed upload rebuilds the local entries. An upload start does the same unless a
     * list request is pending, whose reply adds the placeholder anyway. If the movie creation
     * dialog disappears while a request is pending, the progress dialog skipped earlier is shown.
     */
    private class MiniMovieInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            Log.i("HighlightCam", "MiniMovieInfoReceiver onReceive " + intent.getAction());

            if (intent.getAction().equals("com.ixsatix.notification.minimovie_is_ready") || intent.getAction().equals("com.ixsatix.notification.minimovie_is_failed")) {
                if (intent.getAction().equals("com.ixsatix.notification.minimovie_is_ready")) {
                    Log.i("HighlightCam", "MiniMovieInfoReceiver NOTIFICATION_MINIMOVIE_IS_READY");
                }
                else
                {
                    Log.i("HighlightCam", "MiniMovieInfoReceiver NOTIFICATION_MINIMOVIE_IS_READY");
                }
				

                if (appearsOnScreen && radioMovies.isChecked()) {
                    Log.i("HighlightCam", "MiniMovieInfoReceiver appearsOnScreen");
                    getNewMoviesFromServer();
					
					new Handler().postDelayed(new Runnable() {
						public void run() {
							clearNotification();
						}
					}, 500);
				
                }
				else {
					shouldUpdateMovieList = true;
				}
			}
			else if (intent.getAction().equals("com.ixsatix.did_upload_movie") || intent.getAction().equals("com.ixsatix.did_fail_to_upload_movie")) {
				Log.i("HighlightCam", "MiniMovieInfoReceiver addAllNotUploadedMovies");
				addAllNotUploadedMovies();
			}
			else if (intent.getAction().equals("com.ixsatix.movie_creation_dialog_did_disappear")) {
				if (progressDialog == null && isUpdating) {
					progressDialog = ProgressDialog.show(getParent(), HCShareActivity.this.getText(R.string.app_name), HCShareActivity.this.getParent().getString(R.string.getting_movie_list), false, false/*cancel*/);
				}
			}
			else if (intent.getAction().equals("com.ixsatix.did_start_movie_upload")) {
				Log.i("HighlightCam", "MiniMovieInfoReceiver DID_START_MOVIE_UPLOAD");
				if (!isUpdating) {
					Log.i("HighlightCam", "MiniMovieInfoReceiver addAllNotUploadedMovies");
					addAllNotUploadedMovies();
				}
			}
		
		}
	}
	
	/**
	 * Tracks whether the share tab is visible from the tab-change broadcast, where index 1 selects
	 * this tab. If the share root is on top, the screen is marked visible, a pending show-movies
	 * request checks the movies tab, and the screen is refreshed. If deeper screens are stacked
	 * and movies should be shown, the stack is popped to its root unless the top screen is tagged
	 * Uploading. Any other index marks the screen hidden.
	 */
	private class TabBarChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ixsatix.should_update_tab_root_activity)") && intent.getIntExtra("com.ixsatix.tab_activity_index", -1) == 1) {
            	Log.i("TEST", "tab changed to share");
            	Intent tabIntent = HCTabActivity.getInstance().getIntent();
            	if (((HCActivityGroupTemplate) getParent()).history.size() == 1) {
            		Log.i("TEST", "share is active");
            		appearsOnScreen = true;
            		if (tabIntent.getBooleanExtra("com.ixsatix.should_show_movies_on_share", false)) {
	            		// The extra is removed once handled, so the same request does not switch
	            		// tabs again on a later visit.
	            		tabIntent.removeExtra("com.ixsatix.should_show_movies_on_share");
	            		Log.i("TEST", "INTENT REMOVED");
	            		if (!radioMovies.isChecked()) {
	            			radioMovies.setChecked(true);
	            		}
            		}
                    checkForScreenUpdate();
    				refreshTheme();
            		clearNotification();
            	}
            	else {
            		if (tabIntent.getBooleanExtra("com.ixsatix.should_show_movies_on_share", false) && ((HCActivityGroupTemplate) getParent()).history.size() > 1) {
	            		tabIntent.removeExtra("com.ixsatix.should_show_movies_on_share");
	            		Log.i("TEST", "INTENT REMOVED");
                        ArrayList<View> stack = ((HCActivityGroupTemplate) getParent()).history;
                        if (!stack.get(stack.size()-1).getTag().equals("Uploading")) {
	                		((HCActivityGroupTemplate) getParent()).popToRoot(false);
	                		if (!radioMovies.isChecked()) {
	                			radioMovies.setChecked(true);
	                		}
                    	}
            		}
            	}
            }
            else {
            	appearsOnScreen = false;
            	Log.i("TEST", "share is not active");
            }
        }
    }

	/**
	 * Besides the screen check, a pending upload-restore flag on the tab activity's intent opens
	 * the upload screen in restore mode. The flag is removed first, so this happens only once.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		checkForScreenUpdate();
		
		Intent i = HCTabActivity.getInstance().getIntent();
		if (i.getBooleanExtra("com.ixsatix.should_run_upload_on_share", false)) {
			i.removeExtra("com.ixsatix.should_run_upload_on_share");
			Intent intent = new Intent(getParent(), HCUploadActivity.class);
			intent.putExtra("mode", "UPLOADING_RESTORE");
			getHCShareGroupActivity().startActivity(intent, "Uploading", false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkForScreenUpdate();
	}
	
	/**
	 * Acts only while the screen is visible. After applying any pending show-movies request, the
	 * clips tab refreshes its local files. On the movies tab a stale list is fetched; otherwise
	 * the local entries are merged again, or an empty list is only redrawn, before the empty-state
	 * text is updated. The notification is cleared in each case.
	 */
	private void checkForScreenUpdate() {
		if (appearsOnScreen) {
			Intent tabIntent = HCTabActivity.getInstance().getIntent();
    		if (tabIntent.getBooleanExtra("com.ixsatix.should_show_movies_on_share", false)) {
        		tabIntent.removeExtra("com.ixsatix.should_show_movies_on_share");
        		Log.i("TEST", "INTENT REMOVED");
        		if (!radioMovies.isChecked()) {
        			radioMovies.setChecked(true);
        		}
    		}
            if (radioClips.isChecked()) {
                updateLocalFiles();
                checkAdapter(radioClips.isChecked());
            }
            else if (shouldUpdateMovieList) {
                getNewMoviesFromServer();
            }
            else {
				if (serverMovies.size() > 0) {
					addAllNotUploadedMovies();
				}
				else {
	            	shareMoviesAdapter.notifyDataSetChanged();
				}
                checkAdapter(radioClips.isChecked());
            }
			clearNotification();
		}
	}
	
	/**
	 * Cancels the app notification posted under this fixed id.
	 */
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(78737);
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see and change the same entries the
	 * movies adapter was given.
	 */
	@Override
	protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
		return serverMovies;
	}
    
    /**
     * Each receiver is unregistered once and its field cleared, matching the registrations made in
     * onCreate.
     */
    @Override
	protected void onDestroy() {
    	if (tabChangedNotifier != null) {
    		unregisterReceiver(tabChangedNotifier);
    		tabChangedNotifier = null;
    	}
    	
    	if (minimovieNotifier != null) {
    		unregisterReceiver(minimovieNotifier);
    		minimovieNotifier = null;
    	}
    	
    	if (movieDeletedNotifier != null) {
    		unregisterReceiver(movieDeletedNotifier);
    		movieDeletedNotifier = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * The parent is cast without a check, so this activity must be hosted by HCShareGroupActivity.
     */
    private HCShareGroupActivity getHCShareGroupActivity() {
        return (HCShareGroupActivity) getParent();
    }

	/**
	 * Both adapters are redrawn so their rows pick up the new theme.
	 */
	@Override
	protected void onApplyTheme(HCThemeType theme) {
		super.onApplyTheme(theme);
		HCUtils.applyThemeToTextViews(theme, new TextView[] {txtInfo});
		
		shareClipsAdapter.notifyDataSetChanged();
		shareMoviesAdapter.notifyDataSetChanged();
	}

	/**
	 * REFRESH reloads from offset 0 and replaces the list; UPDATE appends the next page after the
	 * server rows already held.
	 */
	enum UpdateMode {REFRESH, UPDATE}
}
