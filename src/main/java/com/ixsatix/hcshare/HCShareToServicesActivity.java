/*
 * Shows one media file, either already on the server or still local, and lets the user share it to
 * outside services, email, SMS and the server's own feed and clips channels, tag friends on it,
 * and save a server copy into the device's movie library. onCreate picks SERVER or LOCAL mode from
 * the file's class, loads the matching layout and the stored share record, and fills the views.
 * Most share buttons go through prepareShareURL, which fetches the movie page URL and then a
 * shortened URL, caches both, and finally posts the service-specific Runnable to the handler. A
 * local file with no server UUID first has to be uploaded: the pending action waits in
 * postUploadRunnable until the upload-finished broadcast resumes it. Each successful share sets a
 * flag in shareData, saves it, and updateState turns the flags into visible icons.
 */
package com.ixsatix.hcshare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCSharedData;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.service.UploadManager;
import com.ixsatix.upload.HCUploadActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.example.android.network.ApiRequestUtils;
import org.example.android.oauth.OAuthClient;
import org.example.android.oauth.OAuthTokenStore;
import org.example.android.oauth.TokenExpiredException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Runs inside HCShareGroupActivity (see getHCShareGroupActivity), so dialogs, toasts and settings
 * use getParent() as their context rather than this activity.
 */
public class HCShareToServicesActivity extends HCMediaActivityTemplate {
	
	public final static String EXTRA_TITLE = "title";
	public final static String EXTRA_FRIENDS_TO_TAG = "friends_to_tag";
	public final static String EXTRA_FRIENDS_TO_UNTAG = "friends_to_untag";
	/**
	 * Broadcast action the friend-tagging screen sends back; FriendsTagsReceiver reads the two
	 * friend-list extras from it.
	 */
	public final static String TAGGED_FRIENDS_NOTIFICATION = "com.ixsatix.tagged_friends_notification";

    /**
     * SERVER when the intent's file is an HCServerMediaFile, LOCAL otherwise; it picks the layout,
     * the icon set, how movieUUID is found and where shareData is saved.
     */
    private enum Mode {
    	LOCAL,
    	SERVER
    }
    
    private Mode mode;
	
	/**
	 * The file as received from the intent; exactly one of localFile and serverFile is also set,
	 * matching mode.
	 */
	private MediaFile file = null;
	private HCLocalMediaFile localFile = null;
	private HCServerMediaFile serverFile = null;
	/**
	 * Share flags, description and server UUID for the file; in LOCAL mode it is reloaded from the
	 * database, keyed by file and default transcoding type, before most uses.
	 */
	private HCSharedData shareData;
	
	/**
	 * Created with the activity on the main thread, so posted Runnables run on the UI thread;
	 * worker threads and network callbacks use it to get back there.
	 */
	private Handler handler = new Handler();
	/**
	 * Server id of the movie; stays null for a local file that has not been uploaded, which is
	 * what sends sharing through the upload path.
	 */
	private String movieUUID = null;
	private String movieURL = null;
	/**
	 * Cached for the activity's lifetime: once set, prepareShareURL runs its Runnable straight
	 * away with no network calls.
	 */
	private String shortenURL = null;
	/**
	 * The one tracked progress dialog. Several steps create it only if it is null, so one dialog
	 * spans a whole request chain; dismissProgressDialog closes it and resets it to null.
	 */
	private ProgressDialog progressDialog = null;
	private HCSettings settings;
	/**
	 * Rebuilt from the server by getTaggedFriendsFromServer; its ids are handed to the tagging
	 * screen so it can preselect them.
	 */
	private ArrayList<HCFriendData> taggedFriends = new ArrayList<HCFriendData>();
	
	private UploadClipDidFinishReceiver receiver = null;
	
	/**
	 * Share action waiting for an upload to finish; the upload broadcast consumes it exactly once.
	 */
	private Runnable postUploadRunnable;
	
	/**
	 * Resumes a deferred share when the app broadcasts that a clip upload finished.
	 */
	private class UploadClipDidFinishReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals("com.ixsatix.did_upload_clip")) {
	            runOnUiThread(new Runnable() {

	                @Override
	                public void run() {
	                	// The field is cleared before prepareShareURL runs, so a second upload
	                	// broadcast finds it null and does not repeat the share.
	                	if (postUploadRunnable != null) {
	                		Runnable r = postUploadRunnable;
	                		postUploadRunnable = null;
	                		// prepareShareURL re-reads the LOCAL share record, so it picks up the
	                		// UUID the upload just stored.
	                		prepareShareURL(r);
	                	}
	                }
	            });
	        }
	        else if (intent.getAction().equals("com.ixsatix.notification.minimovie_is_ready")) {
	            
	        }
	    }
	}
	
	
	/**
	 * Turns the tag screen's result into two HCFriendData lists and runs the tag requests on the
	 * UI thread.
	 */
	private class FriendsTagsReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(TAGGED_FRIENDS_NOTIFICATION)) {
            	
            	
            	HCShareToServicesActivity.this.runOnUiThread(new Runnable() {
                    
                	@Override
                    public void run() {
                    	Parcelable[] friendsToTag = intent.getParcelableArrayExtra(EXTRA_FRIENDS_TO_TAG);
            			Parcelable[] friendsToUntag = intent.getParcelableArrayExtra(EXTRA_FRIENDS_TO_UNTAG);
            			// Nothing happens when both extras are absent; if either is present
            			// tagFriends runs, even if the lists end up empty, and then only reloads
            			// the tags.
            			if (friendsToTag != null || friendsToUntag != null) {
            				ArrayList<HCFriendData> tagArray = new ArrayList<HCFriendData>();
            				ArrayList<HCFriendData> untagArray = new ArrayList<HCFriendData>();
            				if (friendsToTag != null) {
            					for (Parcelable f : friendsToTag) {
            						// Elements of any other Parcelable type are skipped silently.
            						if ( f instanceof HCFriendData) {
            							tagArray.add((HCFriendData)f);
            						}
            					}
            				}
            				if (friendsToUntag != null) {
            					for (Parcelable f : friendsToUntag) {
            						if ( f instanceof HCFriendData) {
            							untagArray.add((HCFriendData)f);
            						}
            					}
            				}
            				tagFriends(tagArray,untagArray);
            			}
                     }
                });
            }
	    }
	};
	
    private FriendsTagsReceiver tagsReceiver;

	/**
	 * Registers both receivers, decides the mode, loads the share record and UUID, binds the
	 * views, then fills them or shows an error if no file came in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// register DidUploadClip receiver
		receiver = new UploadClipDidFinishReceiver();
	    // Registered before anything else so an upload that finishes while the screen is open
	    // still reaches this activity.
	    registerAppReceiver(receiver, new IntentFilter("com.ixsatix.did_upload_clip"));
	    tagsReceiver = new FriendsTagsReceiver();
	    registerAppReceiver(tagsReceiver, new IntentFilter(TAGGED_FRIENDS_NOTIFICATION));
		
		Intent intent = getIntent();
		
		MediaFile file = intent.getParcelableExtra("mediaFile");

		// Generic record for the file; in LOCAL mode it is replaced below by the record tied to
		// the default transcoding type.
		shareData = HCDataBase.getInstance().getSharedDataForMediaFile(file);
		
		this.file = file;
		
		// Settings are read from the parent because this activity is embedded in a group host.
		settings = HCSettings.getInstance(getParent());
		
		if (file instanceof HCServerMediaFile) {
			mode = Mode.SERVER;
			serverFile = (HCServerMediaFile)file;
			movieUUID = serverFile.getUUID();
			
			setContentView(R.layout.hc_share_to_services_activity);
		}
		else {
			mode = Mode.LOCAL;
			localFile = (HCLocalMediaFile)file;
			// LOCAL share records are per transcoding quality, so the same file can have a
			// different UUID for each quality.
			shareData = HCDataBase.getInstance().getSharedDataForLocalFileWithTranscoding(localFile, settings.defaultVideoTranscodingType());
			movieUUID = shareData.getHcUUID();
			if (movieUUID == null) {
				// Falls back to the database's file-to-UUID map; the value may still be null,
				// meaning the file is not on the server yet.
				movieUUID = HCDataBase.getInstance().getUUIDForLocalFileWithQuality(localFile, settings.defaultVideoTranscodingType());
			}
			// LOCAL mode uses the v2 layout, which has separate feed and clips buttons instead of
			// the single server-share button.
			setContentView(R.layout.hc_share_to_services_activity_v2);
		}
		
		titleText = (TextView)findViewById(R.id.txt_share_services_title);
		dateText = (TextView)findViewById(R.id.txt_share_services_date);
		sizeText = (TextView)findViewById(R.id.txt_share_services_size);
		durationText = (TextView)findViewById(R.id.txt_share_services_duration);
		friendsTagsEdit = (EditText)findViewById(R.id.edit_share_services_tag_friends);
		descriptionEdit = (EditText)findViewById(R.id.edit_share_services_description);
		facebookButton = (Button)findViewById(R.id.btn_share_services_facebook);
		youtubeButton = (Button)findViewById(R.id.btn_share_services_youtube);
		mailButton = (Button)findViewById(R.id.btn_share_services_mail);
		twitterButton = (Button)findViewById(R.id.btn_share_services_twitter);
		smsButton = (Button)findViewById(R.id.btn_share_services_sms);
		mixiButton = (Button)findViewById(R.id.btn_share_services_mixi);
		nicoButton = (Button)findViewById(R.id.btn_share_services_niconico);
		imgThumb = (ImageView)findViewById(R.id.img_share_services_thumb);
		durationView = findViewById(R.id.lt_share_services_duration);
        infoView = findViewById(R.id.lt_item_info_icon);
        seekBar = (SeekBar)findViewById(R.id.seek_item_downloading);
        libratyButton = (Button)findViewById(R.id.btn_share_services_save);
        libraryText = (TextView)findViewById(R.id.txt_share_services_save_to);
        libraryView = findViewById(R.id.lt_share_services_save);
        libraryIcon = findViewById(R.id.lt_share_services_icon_library);

		
		// Limits the description to HCSettings.LONG_TEXT_LENGTH characters.
		HCUtils.setMaxCharsToEditText(descriptionEdit, HCSettings.LONG_TEXT_LENGTH);
		
		if (mode.equals(Mode.SERVER)) {
			highlightcamButton = (Button)findViewById(R.id.btn_share_services_highlightcam);
			highlightcamButton.setOnClickListener(this);
			// Order matters: updateState maps each index to a bit of the share mask. SERVER has 8
			// icons with no clips entry: facebook, youtube, server share, mail, twitter, sms,
			// mixi, niconico.
			sharedIcons = new View[] {
				findViewById(R.id.lt_share_services_icon_facebook),
				findViewById(R.id.lt_share_services_icon_youtube),
				findViewById(R.id.lt_share_services_icon_highlightcam),
				findViewById(R.id.lt_share_services_icon_mail),
				findViewById(R.id.lt_share_services_icon_twitter),
				findViewById(R.id.lt_share_services_icon_sms),
				findViewById(R.id.lt_share_services_icon_mixi),
				findViewById(R.id.lt_share_services_icon_niconico),
			};
		}
		else {
			hcClipsButton = (Button)findViewById(R.id.btn_share_services_hcclips);
			hcFeedButton = (Button)findViewById(R.id.btn_share_services_hcfeed);
			hcClipsButton.setOnClickListener(this);
			hcFeedButton.setOnClickListener(this);
			// LOCAL has 9 icons; clips sits at index 6, so here index and mask bit are equal for
			// every icon.
			sharedIcons = new View[] {
					findViewById(R.id.lt_share_services_icon_facebook),
					findViewById(R.id.lt_share_services_icon_youtube),
					findViewById(R.id.lt_share_services_icon_hcfeed),
					findViewById(R.id.lt_share_services_icon_mail),
					findViewById(R.id.lt_share_services_icon_twitter),
					findViewById(R.id.lt_share_services_icon_sms),
					findViewById(R.id.lt_share_services_icon_hcclips),
					findViewById(R.id.lt_share_services_icon_mixi),
					findViewById(R.id.lt_share_services_icon_niconico),
				};
		}
		
		facebookButton.setOnClickListener(this);
		youtubeButton.setOnClickListener(this);
		mailButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		mixiButton.setOnClickListener(this);
		nicoButton.setOnClickListener(this);
		smsButton.setOnClickListener(this);
		imgThumb.setOnClickListener(this);
		libratyButton.setOnClickListener(this);
				
		
		// Without a file, only an error alert is shown; its OK button leaves the screen and none
		// of the fields below are filled.
		if (file == null) {
			AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
			alertDialog.setTitle(getParent().getString(R.string.sorry));
			alertDialog.setIcon(R.drawable.icon2);
			alertDialog.setMessage(getParent().getString(R.string.error));
			alertDialog.setButton(getParent().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					});
			alertDialog.show();
		}
		
		else {
			// Shown as MM/dd/yy HH:mm, for example 03/07/14 18:05.
			dateText.setText(dateFormat.format(file.getDateAdded().getTime()));
			sizeText.setText(HCUtils.getSize(file.getSize()));
			durationText.setText(HCUtils.getTime(file.getDuration()));
			if (mode.equals(Mode.SERVER)) {	
				// A file already in the library makes the save button unclickable; otherwise the
				// library badge is hidden.
				if (serverFile.isSavedToMediaLibrary()) {
					libratyButton.setClickable(false);
				} else {
					libraryIcon.setVisibility(View.GONE);
				}
				titleText.setText(file.getTitle());
				if (serverFile.getThumbURL() != null) {
					new ImageLoader().downloadImage(serverFile.getThumbURL(),imgThumb);
				}
				else {
					imgThumb.setImageDrawable(getParent().getResources().getDrawable(R.drawable.no_thumb_shape));
				}
				
				// The info badge and seek bar reflect the download state: hidden when downloaded,
				// cancel icon with progress during an active download, a processing message while
				// the server is still processing, and a download icon otherwise.
				if (serverFile.isDownloaded()) {
					infoView.setVisibility(View.GONE);
		            seekBar.setVisibility(View.GONE);
				}
				else {
					String uuid = serverFile.getUUID();
					DownloadManager.Task task = DownloadManager.getTask(uuid);
					if (DownloadManager.isTaskActive(task)) {
			            infoView.setVisibility(View.VISIBLE);
			            infoView.setBackgroundResource(R.drawable.thumb_cancel);
						seekBar.setVisibility(View.VISIBLE);
						seekBar.setProgress(task.getProgress());
					}
					else if(serverFile.getStatus() == HCServerMediaFile.STATUS_PROCESSING || 
							serverFile.getStatus() == HCServerMediaFile.STATUS_WAITING_FOR_PROCESSING) {
						infoView.setVisibility(View.GONE);
			            infoView.setBackgroundResource(R.drawable.thumb_download);
			            // While processing, the date field holds the status message and the size
			            // is blanked, since there is no finished file yet.
			            dateText.setText(getParent().getString(R.string.processing_in_progress));
			            sizeText.setText("");
						seekBar.setVisibility(View.GONE);
					}
					else {
			            infoView.setVisibility(View.VISIBLE);
			            infoView.setBackgroundResource(R.drawable.thumb_download);
						seekBar.setVisibility(View.GONE);
					}
				}
				
				// In SERVER mode the mixi and niconico rows are removed from the layout when the
				// locale check fails.
				if (!HCUtils.shouldShowJapaneeseServices(getParent())) {
					findViewById(R.id.lt_share_services_mixi).setVisibility(View.GONE);
					findViewById(R.id.lt_share_services_niconico).setVisibility(View.GONE);
				}
				
			}
			else {
				// A local file gets its title from the EXTRA_TITLE extra, not from the MediaFile.
				titleText.setText(intent.getStringExtra(EXTRA_TITLE));
				infoView.setVisibility(View.GONE);
	            seekBar.setVisibility(View.GONE);
	            libraryView.setVisibility(View.GONE);
				new LocalThumbsLoader().downloadImage(localFile,imgThumb);
				
				if (!HCUtils.shouldShowJapaneeseServices(getParent())) {
					// In LOCAL mode mixi is INVISIBLE, keeping its space in the layout, while
					// niconico is GONE.
					findViewById(R.id.lt_share_services_mixi).setVisibility(View.INVISIBLE);
					findViewById(R.id.lt_share_services_niconico).setVisibility(View.GONE);
				}
			}
			
			// Restores the description saved by onPause or onDetachedFromWindow on an earlier
			// visit.
			if (shareData.getDescription() != null) {
				descriptionEdit.setText(shareData.getDescription());
			}
			
			// Images have no duration, so the duration row is hidden.
			if (file.getMediaType().equals(MediaType.Image)) {
				durationView.setVisibility(View.GONE);
			}
			
			// The tag field works as a button: every touch is consumed, so it never gets focus or
			// the keyboard, and ACTION_DOWN opens the tagging screen.
			friendsTagsEdit.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
						descriptionEdit.clearFocus();
						// Tags are attached to the server movie, so without a UUID the user is
						// told to share the file first.
						if (movieUUID != null) {
							Intent i = new Intent();
							i.setClass(getParent(), HCShareTagFriendsActivity.class);
							// Current tags go to the tagging screen as a String[] of friend ids
							// under "tagged_friends".
							if (taggedFriends != null && taggedFriends.size() > 0) {
								String[] ids = new String[taggedFriends.size()];
								for (int j =0; j < taggedFriends.size(); j++) {
									ids[j] = taggedFriends.get(j).getID();
								}
								i.putExtra("tagged_friends", ids);
							}
							
							getHCShareGroupActivity().startActivity(i,"friendsTag");
						}
						else {
							Toast.makeText(getParent(), R.string.you_have_to_share_this_file_first, Toast.LENGTH_SHORT).show();
						}
					}
					return true;
				}
			});
			
			// Icons are drawn from local data first; the tag fetch then shows its own loading
			// dialog, but only when a UUID is known.
			updateState();
			getTaggedFriendsFromServer();
		}
	}

	/**
	 * From API 33 (TIRAMISU) a receiver for app broadcasts must declare whether it is exported;
	 * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
	 */
	private void registerAppReceiver(BroadcastReceiver r, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(r, filter);
		}
	}

	private TextView titleText;
	private TextView dateText;
	private TextView sizeText;
	private TextView durationText;
	private View durationView;
	private View infoView;
	private SeekBar seekBar;
	private EditText descriptionEdit;
	private Button facebookButton;
	private Button youtubeButton;
	private Button hcFeedButton;
	private Button hcClipsButton;
	private Button mailButton;
	private Button twitterButton;
	private Button smsButton;
    private Button mixiButton;
    private Button nicoButton;
	private Button highlightcamButton;
	private ImageView imgThumb;
	private View[] sharedIcons;
	private Button deleteButton;
    private Button libratyButton;
    private TextView libraryText;
    private View libraryView;
    private View libraryIcon;
    
    private EditText friendsTagsEdit;
	
	/**
	 * SimpleDateFormat is not thread-safe; this shared static instance is only used from onCreate
	 * on the UI thread.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm");
	
	/**
	 * Whether the server request adds or removes the movie from a channel.
	 */
	private enum ShareMode {
		SHARE,
		UNSHARE
	}
	
	/**
	 * Default comes from the SERVER-layout button and is checked like Feed; All counts as shared
	 * only when both Feed and Clips are set.
	 */
	private enum ChannelMode {
		Default,
		Feed,
		Clips,
		All
	}
	
	/**
	 * Hides the keyboard and drops focus from the description before the base class handles Done.
	 */
	@Override
	protected void onButtonDone() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
		descriptionEdit.clearFocus();
		
		super.onButtonDone();
	}

	private boolean isSavedToLibrary() {
		return false;
	}

	/**
	 * Services that need a stored login put their display name in account instead of sharing; one
	 * toast after the switch asks the user to log in there.
	 */
	@Override
	public void onClick(View v) {
		String account = null;
		switch (v.getId()) {
		
		case R.id.img_share_services_thumb:
			if (mode.equals(Mode.SERVER)) {
				actionThumb(serverFile);
			}
			else {
				actionThumb(localFile);
			}
			break;
		case R.id.btn_share_services_save:
			// Save applies only in SERVER mode. A downloaded file is moved into the movies
			// directory; a file not yet downloaded is downloaded straight into the library.
			if (mode.equals(Mode.SERVER) && !isSavedToLibrary()) {
				if (serverFile.isDownloaded()) {
					if (! serverFile.isSavedToMediaLibrary()) {
						File file = new File(serverFile.getDownloadedFilePath());
						// Plain concatenation, so getMoviesDirectory() must already end with a
						// path separator; for example "/x/Movies/" + "a.mp4" gives
						// "/x/Movies/a.mp4".
						String newPath = HCUtils.getMoviesDirectory() + file.getName();
						// renameTo returns false when the move fails, for example across mount
						// points; the database paths are then left unchanged.
						if (file.renameTo(new File(newPath))) {
							HCDataBase.getInstance().setFilePathForClip(serverFile.getUUID(), newPath);
							if (HCDataBase.getInstance().isFeedMovieUUID(serverFile.getUUID())) {
								// Feed movies keep their own path record, which has to follow the
								// move as well.
								HCDataBase.getInstance().updateFeedMovieFilePath(serverFile.getUUID(), newPath);
							}
							// The media scan makes the moved file show up in the gallery; the
							// watcher flag makes the app's file lists refresh.
							HCUtils.scanFile(newPath, getApplicationContext());
							HCMediaFilesWatcher.getInstance().setShouldUpdateFiles(true);
						}
						// isSavedToMediaLibrary is read again after the move, so the badge and
						// toast show the result rather than the state before the move.
						libraryIcon.setVisibility(serverFile.isSavedToMediaLibrary()?View.VISIBLE:View.GONE);
						if (serverFile.isSavedToMediaLibrary()) {
							Toast.makeText(getParent(), getParent().getString(R.string.saved_to_the_gallery), Toast.LENGTH_SHORT)
							     .show();
						} else {
							Toast.makeText(getParent(), getParent().getString(R.string.failed_to_save_toThe_gallery), Toast.LENGTH_SHORT)
						     .show();
						}
					}
				} else {
					DownloadManager.Task task = DownloadManager.getTask(serverFile.getUUID());
					// Tapping save again during an active download does nothing.
					if (!DownloadManager.isTaskActive(task)) {
						
						if (serverFile.getStatus() == HCServerMediaFile.STATUS_PROCESSING) {
							HCUtils.getAlertDialog(getParent(), 0,R.string.we_are_preparing_your_video).show();
						}	
						else {
							try {
		                        DownloadManager.downloadToTheLibrary(serverFile.getUUID(), serverFile.generateSourceURL(), serverFile.generateFileName());
		                        // Inherited field; onDownloadStateChange opens a preview when the
		                        // download with this UUID finishes.
		                        uuidToShowOnTheScreen = serverFile.getUUID();
		                        Toast.makeText(getParent(), getParent().getString(R.string.file_will_be_added_after_download),
		                                Toast.LENGTH_LONG)
		                             .show();
		                    }
		                    catch (Exception e) {
		                        e.printStackTrace();
		                    }

						}
					}
				}
									
				updateState();
			}
			break;
		case R.id.btn_share_services_highlightcam:
			shareToHighlightCam(ChannelMode.Default);
			break;
		case R.id.btn_share_services_facebook:
			// Without a Facebook token, the login dialog runs first and the share continues from
			// its success callback.
			if (settings.getFacebookAccessToken() == null) {
				showFacebookLogin(new Runnable() {
					
					@Override
					public void run() {
						prepareShareURL(new Runnable() {
							
							@Override
							public void run() {
								shareToFacebook();
							}
						});
					}
				});
			}
			else {
				prepareShareURL(new Runnable() {
					
					@Override
					public void run() {
						shareToFacebook();
					}
				});
			}
			break;
		case R.id.btn_share_services_youtube:
			// shareToYoutube logs in again with stored credentials; the stored token here only
			// decides whether the user has set up an account.
			if (settings.getYoutubeToken() == null) {
				account = getParent().getString(R.string.youtube);
			}
			else {
				prepareShareURL(new Runnable() {
					
					@Override
					public void run() {
						shareToYoutube();
					}
				});
			}
			break;
		case R.id.btn_share_services_mail:
			prepareShareURL(new Runnable() {
				
				@Override
				public void run() {
					shareByEmail();
				}
			});
			break;
		case R.id.btn_share_services_twitter:
			if (settings.getTwitterAccessToken() == null) {
				account = getParent().getString(R.string.twitter);
			}
			else {
				prepareShareURL(new Runnable() {
					
					@Override
					public void run() {
						shareToTwitter();
					}
				});
			}
			break;
		case R.id.btn_share_services_sms:
			prepareShareURL(new Runnable() {
				
				@Override
				public void run() {
					shareBySMS();
				}
			});
			break;
		case R.id.btn_share_services_mixi:
			// Check user has logged in to mixi.
	        OAuthTokenStore tokenStore = new OAuthTokenStore(getParent());
	        if (!tokenStore.hasToken()) {
	        	account = getParent().getString(R.string.mixi);
	        } else {
	            prepareShareURL(new Runnable() {
					
					@Override
					public void run() {
						shareToMixi();
					}
				});
	        }
	        break;
		case R.id.btn_share_services_niconico:
	        if (settings.getNicoNicoToken() == null) {
                account = getParent().getString(R.string.niconico);
	        } else {
	            prepareShareURL(new Runnable() {
                    
                    @Override
                    public void run() {
                        shareToNicoNico();
                    }
                });
	        }
			break;
		case R.id.btn_share_services_hcfeed:
			shareToHighlightCam(ChannelMode.Feed);			
			break;
		case R.id.btn_share_services_hcclips:
			shareToHighlightCam(ChannelMode.Clips);		
			break;
		}
		// Only one login toast is shown, and only when a login-required service had no
		// credentials.
		if (account != null) {
			postMessageByToast(String.format(getParent().getString(R.string.please_login_to_your_x_account), account));
		}
		// The keyboard stays as it is for the thumbnail and save buttons, which do not share the
		// description.
		if (v.getId() != R.id.img_share_services_thumb && v.getId() != R.id.btn_share_services_save) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
			descriptionEdit.clearFocus();
		}
	}	
	
	/**
     * Logs in to niconico with the stored credentials, then submits the movie.
     */
    private void shareToNicoNico () {
        String login = settings.getNicoNicoLogin();
        String password = settings.getNicoNicoPassword();
        if (login == null || password == null) {
            Toast.makeText(getParent(),getParent().getString(R.string.please_login_to_niconico), Toast.LENGTH_LONG).show();
            return;
        }
        // Created only if absent, so an already open dialog stays up through login and submit.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
        }
        HCServerApi.getInstance().loginToNicoNico(login, password, new HCServerApi.Listener() {
            
            @Override
            public void requestDidFinish(JSONObject response) {
                try {
                    // When Auth is missing, the previously stored token is left unchanged, so the
                    // check below depends on whatever token was already saved.
                    settings.setNicoNicoToken(response.getString("Auth"));
                } catch (JSONException e) {
                }
                if (settings.getNicoNicoToken() != null) {
                    submitMovieToNicoNico();
                }
                else {
                    dismissProgressDialog();
                    postMessageByToast(getParent().getString(R.string.sorry_niconico_authentification_error));
                }
            }
            
            @Override
            public void requestDidFail(Exception error) {
                dismissProgressDialog();
                postMessageByToast(getParent().getString(R.string.sorry_niconico_authentification_error));
            }
        });
    }
    
    /**
     * submit clip to server, then server submit it to nicoNico
     */
    private void submitMovieToNicoNico() {
        // Sends the token together with the stored login and password; the server posts the movie
        // to niconico itself.
        HCServerApi.getInstance().submitMovieToNicoNico(movieUUID, descriptionEdit.getEditableText().toString(),
                settings.getNicoNicoToken(),
                settings.getNicoNicoLogin(), settings.getNicoNicoPassword(), new HCServerApi.Listener() {

            @Override
            public void requestDidFinish(JSONObject response) {
                boolean success = false;
                try {
                    // A missing "success" key counts as failure.
                    success = response.getBoolean("success");
                }
                catch (JSONException e) {
                }
                dismissProgressDialog();
                if (success) {
                    postMessageByToast(getParent().getString(R.string.shared_on_niconico));
                    shareData.setSharedOnNicoNico(true);
                    saveSharedData();
                    updateState();
                }
                else {
                    postMessageByToast(getParent().getString(R.string.sorry_submitting_error));
                }
            }

            @Override
            public void requestDidFail(Exception error) {
                dismissProgressDialog();
                postMessageByToast(getParent().getString(R.string.sorry_submitting_error));
            }
        });
    }

    /**
     * Cancels any running download of the movie, asks the server for a refund, then deletes the
     * local copy, announces the deletion and leaves the screen.
     */
    private void refundMovie(final HCServerMediaFile file) {
		DownloadManager.Task task = DownloadManager.getTask(file.getUUID());
		// Cancelled first so a running download does not keep writing the file that is deleted on
		// success.
		if (DownloadManager.isTaskActive(task)) {
			DownloadManager.cancelTask(task);
		}
		
		progressDialog = ProgressDialog.show(getParent(), getText(R.string.app_name), getText(R.string.refunding_in_progress),false,false);
		
		HCServerApi.getInstance().refundMovie(file.getUUID(), new HCServerApi.Listener() {
			@Override
			public void requestDidFinish(JSONObject response) {
				dismissProgressDialog();
				String savedFile = HCDataBase.getInstance().getFilePathForClip(file.getUUID());
                if (savedFile != null) {
                    if (new File(savedFile).exists()) {
                        new File(savedFile).delete();
                    }
                }
				String message = null;
				try {
					message = response.getString("message");
				} catch (JSONException e) {
					;
				}
				// The server's message is shown when present; an empty or missing one falls back
				// to the default text.
				if (message == null || message.length() == 0) {
					message = getParent().getString(R.string.your_movie_has_been_refunded);
				}
				
				// The "Movie_Deleted" broadcast with the UUID lets other screens drop the movie
				// from their lists.
				Intent i = new Intent("Movie_Deleted");
                i.putExtra("UUID", file.getUUID());
				getParent().sendBroadcast(i);
				
				Toast.makeText(getParent(), message, Toast.LENGTH_SHORT).show();
				getParent().onBackPressed();
				
			}

			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
				Toast.makeText(getParent(), getParent().getString(R.string.movie_refunding_failed), Toast.LENGTH_SHORT).show();
			}
		});
    }

	/**
	 * Same flow as refundMovie, but it deletes the movie on the server and always shows the fixed
	 * deletion message.
	 */
	private void deleteMovieFromServer(final HCServerMediaFile file) {
        DownloadManager.Task task = DownloadManager.getTask(file.getUUID());
        if (DownloadManager.isTaskActive(task)) {
            DownloadManager.cancelTask(task);
        }
        
        progressDialog = ProgressDialog.show(getParent(), getText(R.string.app_name), getText(R.string.deleting_in_progress),false,false);
        
        HCServerApi.getInstance().deleteMovie(file.getUUID(), new HCServerApi.Listener() {
            @Override
            public void requestDidFinish(JSONObject response) {
                dismissProgressDialog();
                String savedFile = HCDataBase.getInstance().getFilePathForClip(file.getUUID());
                if (savedFile != null) {
                	if (new File(savedFile).exists()) {
                		new File(savedFile).delete();
                	}
                }
                Intent i = new Intent("Movie_Deleted");
                i.putExtra("UUID", file.getUUID());
                getParent().sendBroadcast(i);
                
                Toast.makeText(getParent(), getParent().getString(R.string.your_movie_has_been_deleted), Toast.LENGTH_SHORT).show();
                getParent().onBackPressed();
                
            }

            @Override
            public void requestDidFail(Exception error) {
                dismissProgressDialog();
                Toast.makeText(getParent(), getParent().getString(R.string.movie_deletion_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * Shows one dialog for the whole batch; tagNextFriend sends the requests one at a time and
	 * dismisses it at the end.
	 */
	private void tagFriends(final ArrayList<HCFriendData> friendsToTag,final ArrayList<HCFriendData> friendsToUntag) {
		progressDialog = ProgressDialog.show(getParent(), null, getParent().getString(R.string.tagging_friends), false, false);
		tagNextFriend(friendsToTag,friendsToUntag);
	}

	/**
	 * Consumes the lists by removing the head each time: all tags go first, then untags, and each
	 * request starts only after the previous one succeeds. For example tag [A, B] and untag [C]
	 * sends A, B, then C untagged, then reloads. The first failure stops the batch.
	 */
	private void tagNextFriend(final ArrayList<HCFriendData> friendsToTag,final ArrayList<HCFriendData> friendsToUntag) {
		boolean untag = false;
		HCFriendData nextFriend = null;
		if (friendsToTag.size() > 0) {
			nextFriend = friendsToTag.get(0);
			friendsToTag.remove(0);
		}
		else if (friendsToUntag.size() > 0) {
			nextFriend = friendsToUntag.get(0);
			friendsToUntag.remove(0);
			untag = true;
		}
		
		// Both lists are empty: the batch is done and the field is reloaded so it shows the
		// server's view of the tags.
		if (nextFriend == null) {
			dismissProgressDialog();
			getTaggedFriendsFromServer();
		}
		else {
			HCServerApi.getInstance().tagFriendInMovie(movieUUID, nextFriend, untag, new HCServerApi.Listener() {

				@Override
				public void requestDidFinish(JSONObject response) {
					super.requestDidFinish(response);
					tagNextFriend(friendsToTag, friendsToUntag);
				}

				@Override
				public void requestDidFail(Exception error) {
					super.requestDidFail(error);
					Toast.makeText(getParent(), R.string.some_of_your_friends_are_failed_to_tag, Toast.LENGTH_SHORT).show();
					getTaggedFriendsFromServer();
					dismissProgressDialog();
				}
			});
		}
	}

	/**
	 * Three cache levels: with a short URL the action runs at once, with only the page URL just
	 * the shortening is done, and otherwise the whole chain starts from the UUID. The Runnable is
	 * always posted, never run inline.
	 */
	private void prepareShareURL(final Runnable r) {
		if (shortenURL != null) {
			handler.post(r);
		}
		else if (movieURL != null) {
			getShortenURL(r);
		}
		else {
			if (mode.equals(Mode.SERVER)) {
				getMovieURL(r);
			}
			else {
				// Re-read because an upload may have given the local file a UUID since onCreate.
				shareData = HCDataBase.getInstance().getSharedDataForLocalFileWithTranscoding(localFile, settings.defaultVideoTranscodingType());
				movieUUID = shareData.getHcUUID();
				if (movieUUID != null) {
					getMovieURL(r);
				}
				else {
					checkFileOnServer(r);
				}
			}
		}
	}

	/**
	 * Decides whether a local clip must be uploaded before sharing; it ends in getMovieURL, a
	 * not-ready toast, or the upload prompt.
	 */
	private void checkFileOnServer(final Runnable r) {
		if (mode.equals(Mode.LOCAL)) {
			shareData = HCDataBase.getInstance().getSharedDataForLocalFileWithTranscoding(localFile, settings.defaultVideoTranscodingType());
			movieUUID = shareData.getHcUUID();
		}
		if (movieUUID != null) {
			// Assigned unconditionally, replacing any tracked dialog, for the duration of the
			// server check.
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.checking_for_file_on_server), false, false);
			HCServerApi.getInstance().checkClipExistsOnServerWithUUID(movieUUID, new HCServerApi.Listener() {
			
				@Override
				public void requestDidFinish(JSONObject response) {
					dismissProgressDialog();
					String uuid = null;
					Boolean notReady = false;
					try {
						// The returned "highlight_uuid" is only tested for presence; getMovieURL
						// keeps using movieUUID.
						uuid = response.getString("highlight_uuid");
					} catch (JSONException e) {
						try {
							// Only read when "highlight_uuid" is absent; "unavailable" equal to
							// "not_ready" means the server has the clip but has not finished
							// processing it.
							notReady = response.getString("unavailable").equals("not_ready");
						} catch (JSONException e1) {
						}
					}
					if (uuid != null) {
						// Posted so getMovieURL opens its dialog after this callback has dismissed
						// the current one.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								getMovieURL(r);
							}
						});
					}
					else if (notReady) {
						Toast.makeText(getParent(), getParent().getString(R.string.not_ready_yet), Toast.LENGTH_SHORT).show();
					}
					else {
						// The server does not know the clip: the action is kept for the upload
						// broadcast and the user is asked to upload.
						postUploadRunnable = r;
						showUploadingDialog();
					}
				}

				@Override
				public void requestDidFail(Exception error) {
					dismissProgressDialog();
				}
			});
		}
		else {
			postUploadRunnable = r;
			showUploadingDialog();
		}
		
	}
	
	/**
	 * UploadManager runs one task under the "upload" key; while it is active, the user is told to
	 * wait instead of starting another upload.
	 */
	private void showUploadingDialog() {
		if (!UploadManager.isTaskActive("upload")) {
			showShouldUploadDialog();
        }
        else {
            showAlreadyUploadingDialog();
        }
	}

	private void showAlreadyUploadingDialog() {
	    HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.please_wait_for_the_current_upload_to_complete_and_try_again).show();
	}
	
	
	
	private void showShouldUploadDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
		Context context = getApplicationContext();
		alertDialog.setTitle(context.getString(R.string.warning_in_an_alert));
		alertDialog.setMessage(context.getString(R.string.first_you_need_to_upload));
		alertDialog.setButton(context.getString(R.string.upload_button_title),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Refuses when there is neither a cellular nor a Wi-Fi connection, and on
						// cellular when the settings require Wi-Fi for uploads.
						if (!HCUtils.isNetworkCellular(getParent()) && !HCUtils.isNetworkWIFI(getParent())) {
							HCUtils.getAlertDialog(getParent(), R.string.error, R.string.you_have_no_internet_connection).show();
						}
						else if (!HCUtils.isNetworkWIFI(getParent()) && settings.shouldUploadUsingWIFI()) {
							HCUtils.getAlertDialog(getParent(), R.string.error, R.string.to_upload_using_cellular_network_you_must_change_setting).show();
						}
						else {
							Intent i = new Intent();
							i.setClass(getParent(), HCUploadActivity.class);
							// Opens the upload screen in clip mode with the local file; the
							// finished upload triggers UploadClipDidFinishReceiver.
							i.putExtra("mode", "UPLOADING_CLIP");
							i.putExtra("CLIP_TO_UPLOAD", localFile);
							getHCShareGroupActivity().startActivity(i, "Uploading");
						}
					}
				});
		alertDialog.setButton2(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}
	
	/**
	 * Does nothing when movieUUID is null. Otherwise the dialog opened here stays up into
	 * getShortenURL, which reuses it because progressDialog is not null.
	 */
	private void getMovieURL(final Runnable r) {
		if (movieUUID != null) {
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.loading_in_progress), false, false);
			HCServerApi.getInstance().getMovieShowURL(movieUUID, new HCServerApi.Listener() {
				
				@Override
				public void requestDidFinish(JSONObject response) {
					try {
						// A missing "url" leaves movieURL null, which ends the chain with the
						// dialog dismissed and no message.
						movieURL = response.getString("url");
					} catch (JSONException e) {
					}
					if (movieURL != null) {
						getShortenURL(r);
					}
					else {
						dismissProgressDialog();
					}
				}
				@Override
				public void requestDidFail(Exception error) {
					dismissProgressDialog();
				}
			});
		}
	}
	
	/**
	 * The dialog is opened only when the chain starts at the shortening step because movieURL was
	 * already cached.
	 */
	private void getShortenURL(final Runnable r) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.loading_in_progress), false, false);
		}
		HCServerApi.getInstance().shortenURLFromURLString(movieURL, new HCServerApi.Listener() {
			
			@Override
			public void requestDidFinish(JSONObject response) {
				int statusCode = 0;
				try {
					statusCode = response.getInt("status_code");
				} catch (JSONException e) {
				}
				// Only a 2xx status_code counts; a missing code reads as 0 and fails. A success
				// response looks like {"status_code":200,"data":{"url":...}}.
				if (statusCode >= 200 && statusCode < 300) {
					try {
						shortenURL = response.getJSONObject("data").getString("url");
					} catch (JSONException e) {
					}
				}
				dismissProgressDialog(); 
				if (shortenURL != null) {
					handler.post(r);
				}
				else {
					// Any failure leaves shortenURL null, so the next share attempt tries
					// shortening again.
					postMessageByToast(getParent().getString(R.string.failed_to_get_shortened_url));
				}
			}

			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
				postMessageByToast(getParent().getString(R.string.failed_to_get_shortened_url));
			}
		});
	}

	/**
	 * Sharing to the server's channels requires a Facebook login because the request carries the
	 * Facebook id; without a token the method retries itself after login.
	 */
	private void shareToHighlightCam(final ChannelMode channel) {
		if (settings.getFacebookAccessToken() != null) {
			boolean shared;
			if (channel.equals(ChannelMode.Clips)) {
				shared = shareData.isSharedOnHighlightCamClips();
			}
			else if (channel.equals(ChannelMode.Feed) || channel.equals(ChannelMode.Default)) {
				shared = shareData.isSharedOnHighlightCamFeed();
			}
			else {
				shared = 	shareData.isSharedOnHighlightCamClips() && shareData.isSharedOnHighlightCamFeed();
			}
			// When the chosen channel is already shared, the dialog offers to unshare; No does
			// nothing.
			if (shared) {
				Context context = getApplicationContext();
				AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
				alertDialog.setTitle(context.getString(R.string.sharing));
				alertDialog.setMessage(context.getString(R.string.already_shared_alert_message));
				alertDialog.setButton(context.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								prepareToHCSubmit(ShareMode.UNSHARE,channel);
							}
						});
				alertDialog.setButton2(context.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertDialog.show();
			}
			else {
				prepareToHCSubmit(ShareMode.SHARE, channel);
			}
		}
		else {
			showFacebookLogin(new Runnable() {
				
				@Override
				public void run() {
					shareToHighlightCam(channel);
				}
			});
		}
	}

	/**
	 * SERVER files submit at once. A LOCAL file without a UUID defers the submit until after
	 * upload, and the upload receiver passes it through prepareShareURL, so URLs are fetched
	 * before the submit runs.
	 */
	private void prepareToHCSubmit(final ShareMode share, final ChannelMode channel) {
		if (mode.equals(Mode.SERVER)) {
			submitToHighlightCam(share, channel);
		}
		else {
			shareData = HCDataBase.getInstance().getSharedDataForLocalFileWithTranscoding(localFile, settings.defaultVideoTranscodingType());
			movieUUID = shareData.getHcUUID();
			if (movieUUID != null) {
				submitToHighlightCam(share, channel);
			}
			else {
				postUploadRunnable = new Runnable() {
					
					@Override
					public void run() {
						submitToHighlightCam(share, channel);
					}
				};
				showUploadingDialog();
			}
		}
	}

	/**
	 * Shows a confirm dialog; its login button opens the Facebook login, which runs success when
	 * it finishes.
	 */
	private void showFacebookLogin(Runnable success) {
		HCUtils.getAlertDialog(getParent(), 0, R.string.please_login_to_fb, R.string.login, R.string.cancel, new Runnable() {
						@Override
						public void run() {
							HCUtils.showFacebookLoginDialog(getParent(),success);
						}
					}, null).show();
	}

	/**
	 * The parameter mode shadows the Mode field; in this method it is the ShareMode. The requested
	 * channel is combined with the current flags to give the channel the server should end up
	 * with.
	 */
	private void submitToHighlightCam(final ShareMode mode, final ChannelMode channel) {
		if (progressDialog == null) {
			if (mode.equals(ShareMode.SHARE)) {
				progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
			}
			else {
				progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.unsharing_in_progress), false, false);
			}
		}
		
		String message = descriptionEdit.getText().toString();
		String channelType = null;
		ShareMode fixedMode = mode;
		
		if (mode.equals(ShareMode.SHARE)) {
			if (channel.equals(ChannelMode.Feed)) {
				// Sharing Feed while Clips is already shared asks for "All", so the server keeps
				// both channels.
				if (shareData.isSharedOnHighlightCamClips()) {
					channelType = "All";
				}
				else {
					channelType = "Feed";
				}
			}
			else if (channel.equals(ChannelMode.Clips)) {
				if (shareData.isSharedOnHighlightCamFeed()) {
					channelType = "All";
				}
				else {
					channelType = "Clips";
				}
			}
			else if (channel.equals(ChannelMode.All)) {
				channelType = "All";
			}
		}
		else {		
			// Removing Feed while Clips stays shared is sent as a SHARE of "Clips" only, and
			// likewise the other way round; the server thus ends with just the remaining channel.
			// ChannelMode.Default matches no branch and leaves channelType null.
			if (channel.equals(ChannelMode.Feed)) {
				if (shareData.isSharedOnHighlightCamClips()) {
					channelType = "Clips";
					fixedMode = ShareMode.SHARE;
				}
				else {
					channelType = "Feed";
				}
			}
			else if (channel.equals(ChannelMode.Clips)) {
				if (shareData.isSharedOnHighlightCamFeed()) {
					channelType = "Feed";
					fixedMode = ShareMode.SHARE;
				}
				else {
					channelType = "Clips";
				}
			}
			else if (channel.equals(ChannelMode.All)) {
				channelType = "All";
			}
		}
		
		HCServerApi.getInstance().shareMovieToHCFriends(movieUUID , message , settings.getFacebookID(), channelType, fixedMode.equals(ShareMode.UNSHARE), new HCServerApi.Listener() {
			
			@Override
			public void requestDidFinish(JSONObject response) {
				try {
					// Uses the requested mode, not fixedMode, so an unshare that was sent as a
					// share of the remaining channel still clears the flag for the channel the
					// user picked.
					if (response.getBoolean("now_shared") && mode.equals(ShareMode.SHARE)) {
						int mesId = R.string.shared_on_highlightcam;
						
						if (channel.equals(ChannelMode.Feed)) {
							mesId = R.string.shared_on_highlightcam_feed;
							shareData.setSharedOnHighlightCamFeed(true);
						}
						else if (channel.equals(ChannelMode.Clips)) {
							mesId = R.string.shared_on_highlightcam_clips;
							shareData.setSharedOnHighlightCamClips(true);
						}
						else {
							// Default and All only set the Feed flag here.
							shareData.setSharedOnHighlightCamFeed(true);
						}
						
						postMessageByToast(getParent().getString(mesId));
						shareData.setHasBeenShared(true);
						saveSharedData();
					}
					else {
						int mesId = R.string.unshared_on_highlightcam;
						
						if (channel.equals(ChannelMode.Feed)) {
							mesId = R.string.unshared_on_highlightcam_feed;
							shareData.setSharedOnHighlightCamFeed(false);
						}
						else if (channel.equals(ChannelMode.Clips)) {
							mesId = R.string.unshared_on_highlightcam_clips;
							shareData.setSharedOnHighlightCamClips(false);
						}
						else {
							shareData.setSharedOnHighlightCamFeed(false);
						}
						
						postMessageByToast(getParent().getString(mesId));
						saveSharedData();
					}
					updateState();
					settings.setShouldRefreshFeed(true);
				} catch (Exception e) {
					postMessageByToast(getParent().getString(R.string.sorry_server_error));
				}
				dismissProgressDialog();
			}
			
			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
				postMessageByToast(getParent().getString(R.string.sorry_we_were_unable_to_share_your_movie_on_highlightcam));
			}
		});
		
	}

	/**
	 * Posts the link on a worker thread because the Facebook request blocks on the network; the
	 * server is told of the share back on the UI thread.
	 */
	private void shareToFacebook() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Facebook facebook = Util.getFacebookClient();
				facebook.setAccessToken(settings.getFacebookAccessToken());
				Bundle parameters = new Bundle();
				if (descriptionEdit.getText().toString().length() > 0) {
					parameters.putString("message", descriptionEdit.getText().toString());
				}
				else {
					// The message parameter is always sent, as an empty string when there is no
					// description.
					parameters.putString("message", "");
				}
				parameters.putString("link", shortenURL);
				boolean success = true;
				try {
					facebook.request("me/links", parameters, "POST");
				} catch (Exception e) {
					success = false;
					e.printStackTrace();
				}
				if (success) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							submitSharedToFacebookResultToServer();
						}
					});
				}
				else {
					// postMessageByToast posts to the handler, so it is safe to call from this
					// worker thread.
					postMessageByToast(getParent().getString(R.string.sorry_submitting_error));
					dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * The Facebook flag is set only after the server acknowledges; if that call fails, the dialog
	 * closes without a message even though the link was posted.
	 */
	private void submitSharedToFacebookResultToServer() {
		HCServerApi.getInstance().submittedMovieToService(movieUUID, "facebook", new HCServerApi.Listener() {
			
			@Override
			public void requestDidFinish(JSONObject response) {
				postMessageByToast(getParent().getString(R.string.shared_on_facebook));
				shareData.setSharedOnFacebook(true);
				saveSharedData();
				updateState();
				dismissProgressDialog();
			}
			
			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
			}
		});
	}

	/**
	 * A three-step chain sharing one dialog: log in with the stored credentials, send the token to
	 * the server, then ask the server to upload the movie.
	 */
	private void shareToYoutube() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
		}
		HCServerApi.getInstance().loginToYoutube(settings.getYoutubeLogin(), settings.getYoutubePassword(), new HCServerApi.Listener() {
			@Override
			public void requestDidFinish(JSONObject response) {
				try {
					// As with niconico, a response without Auth leaves any previously stored token
					// in place.
					settings.setYoutubeToken(response.getString("Auth"));
				} catch (JSONException e) {
				}
				if (settings.getYoutubeToken() != null) {
					sendYoutubeToken();
				}
				else {
					dismissProgressDialog();
					postMessageByToast(getParent().getString(R.string.sorry_youtube_authentification_error));
				}
			}
			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
				postMessageByToast(getParent().getString(R.string.sorry_youtube_authentification_error));
			}
		});
	}

	private void sendYoutubeToken() {
		HCServerApi.getInstance().sendYouTubeToken(settings.getYoutubeToken(), new HCServerApi.Listener() {
			
			@Override
			public void requestDidFinish(JSONObject response) {
				submitMovieToYoutube();
			}

			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
				postMessageByToast(getParent().getString(R.string.sorry_server_error));
			}
		});
	}

	private void submitMovieToYoutube() {
		HCServerApi.getInstance().submitMovieToYoutube(movieUUID, descriptionEdit.getEditableText().toString(),new HCServerApi.Listener() {
			@Override
			public void requestDidFinish(JSONObject response) {
				boolean success = false;
				try {
					success = response.getBoolean("success");
				}
				catch (JSONException e) {
				}
				dismissProgressDialog();
				if (success) {
					postMessageByToast(getParent().getString(R.string.shared_on_youtube));
					shareData.setSharedOnYouTube(true);
					saveSharedData();
					updateState();
				}
				else {
					postMessageByToast(getParent().getString(R.string.sorry_submitting_error));
				}
			}
			@Override
			public void requestDidFail(Exception error) {
				dismissProgressDialog();
				postMessageByToast(getParent().getString(R.string.sorry_submitting_error));
			}
		});
	}

	/**
	 * Resetting to null lets the next step create a fresh dialog instead of reusing one that was
	 * dismissed.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Posts the description, a space and the short URL as a mixi voice status on a worker thread,
	 * signed with the stored OAuth token.
	 */
	private void shareToMixi() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
		}
		String message = descriptionEdit.getText().toString() + " " + shortenURL;
        
        ArrayList<NameValuePair> request = new ArrayList<NameValuePair>();
        request.add(new BasicNameValuePair("status", message));
        ResponseHandler<Void> responseHandler = new ResponseHandler<Void>() {
            public Void handleResponse(HttpResponse response) throws ClientProtocolException,
                    IOException {
                // The response handler runs on the worker thread, and the dialog is dismissed
                // before the status is checked.
                dismissProgressDialog();
                if (response == null) {
                    throw new NullPointerException("response is null");
                }
                
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                case HttpStatus.SC_OK:
                    Log.e("TEST", EntityUtils.toString(response.getEntity(), "UTF-8"));
                    return null;
                case HttpStatus.SC_UNAUTHORIZED:
                    // A 401 becomes TokenExpiredException; the retryable flag comes from
                    // OAuthClient's reading of the response.
                    boolean retryable = OAuthClient.isTokenExpiredResponse(response);
                    throw new TokenExpiredException("invalid token", retryable);
                default:
                    throw new HttpResponseException(statusCode, "unexpected response: " + response.getStatusLine().toString() + ": " + EntityUtils.toString(response.getEntity()));
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiRequestUtils.doPostRequest("http://api.mixi-platform.com/2/voice/statuses/update",
                         request,
                            responseHandler,
                            new OAuthTokenStore(getParent()));
                }
                catch (Exception e1) {
                    // Every failure is handled the same way: the trace is logged and the dialog
                    // closed.
                    if (e1 != null) {
                        e1.printStackTrace();
                    }
                    dismissProgressDialog();
                }
            }
        }).start();
   
    }

	/**
	 * Runs the status update on a worker thread; success is recorded on the UI thread through the
	 * handler.
	 */
	private void shareToTwitter() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
				twitter.setOAuthAccessToken(new AccessToken(settings.getTwitterAccessToken(), settings.getTwitterAccessTokenSecret()));
			
				String description = descriptionEdit.getEditableText().toString();
				String message = description.length() > 0 ? description : "";
				
				String suffix = " ";
				
				// The 4 characters reserve room for the "... " suffix. With a 20-character URL,
				// messageLength is 116, so a 150-character description becomes its first 115
				// characters, then "... ", then the URL: 139 in total.
				int messageLength = 140 - shortenURL.length() - 4;
				
				// Shorter descriptions are kept whole and joined with a single space; when the URL
				// alone leaves no room (messageLength <= 0), the text is not cut.
				if (message.length() > messageLength && messageLength > 0 ) {
					message = message.substring(0, messageLength-1);
					suffix = "... ";
				}
				
				message += (suffix + shortenURL);
				
				try {
					twitter.updateStatus(message);
					postMessageByToast(getParent().getString(R.string.shared_on_twitter));
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Tells the server about the share without waiting for the result,
							// then saves the flag and refreshes the icons.
							sharedToService("twitter");
							shareData.setSharedOnTwitter(true);
							saveSharedData();
							updateState();
						}
					});
				} catch (TwitterException e) {
					postMessageByToast(getParent().getString(R.string.failed_to_share));
				}
				// Reached on both success and failure, so the dialog always closes.
				dismissProgressDialog();
			}
		}).start();
	}

	/**
	 * Opens the SMS composer with the description or a default text and the short URL; smsto:
	 * without a number lets the user pick the recipient.
	 */
	private void shareBySMS() {
		String description = descriptionEdit.getText().toString();
		if (description.length() == 0) {
			description = "Check out my latest HighlightCam Video!";
		}
		String bodyString = description + " " + shortenURL;
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", bodyString);
		// The flag is saved as soon as the composer opens, whether or not a message is sent; the
		// icons refresh 2 seconds later.
		shareData.setSharedOnSMS(true);
		saveSharedData();
		getParent().startActivity(it);
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {               
            	updateState();
            }
        }, 2000);
		
	}

	/**
	 * Uses the same key the reads use: the MediaFile in SERVER mode, and the local file plus
	 * default transcoding type in LOCAL mode.
	 */
	private void saveSharedData() {
		if (mode.equals(Mode.SERVER)) {
			HCDataBase.getInstance().setSharedDataForMediaFile(shareData, file);
		}
		else {
			HCDataBase.getInstance().setSharedDataForLocalFileWithTranscoding(localFile, shareData, settings.defaultVideoTranscodingType());
		}
	}

	/**
	 * Builds an HTML email whose subject is the description (or a default title) and whose body
	 * links that title and the short URL, then opens a chooser.
	 */
	private void shareByEmail() {
		String description = descriptionEdit.getText().toString();
		if (description.length() == 0) {
			description = getParent().getString(R.string.highlightcam_minimovie);
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/html");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, description);
		String checkOutText = getParent().getString(R.string.check_out_my_new_minimovie);
		String titleLink = "<br/><a href=\"" + shortenURL + "\">\"" + description + "\"</a>";
		String urlIntro = getParent().getString(R.string.here_is_the_url);
		String urlLink = " <a href=\"" + shortenURL + "\">" + shortenURL + "</a>";
		// Html.fromHtml turns the markup into a Spanned, so mail apps that take styled text keep
		// the links.
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(checkOutText + titleLink + "<br/>" + urlIntro + urlLink + "<br/><br/><br/><br/><div>" + getParent().getString(R.string.highlightcam_mail_description) + "</div>"));
		// Like SMS, the flag is saved and the refresh scheduled before the chooser appears,
		// regardless of whether mail is sent.
		shareData.setSharedOnEmail(true);
		saveSharedData();
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {               
            	updateState();
            }
        }, 2000);
		getParent().startActivity(Intent.createChooser(shareIntent, "Email:"));
	}

	/**
	 * Only refreshes the share icons; the request and result codes are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("TEST","onActivityResult " + requestCode + " " + resultCode);
		updateState();
	}

	/**
	 * Reports a share to the server without waiting; the plain Listener ignores the result.
	 */
	private void sharedToService(String service) {
		HCServerApi.getInstance().submittedMovieToService(movieUUID,service, new HCServerApi.Listener());
	}

	/**
	 * Safe from any thread, because the toast is always shown through the main-thread handler.
	 */
	private void postMessageByToast(final String message) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getParent(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Reacts only in SERVER mode and only to the task whose id is this file's UUID.
	 */
	@Override
    public void onDownloadStateChange(DownloadManager.Task task, DownloadManager.TaskState oldState, DownloadManager.TaskState newState, String message) {
        switch (newState) {
        case QUEUED:
            if (mode.equals(Mode.SERVER) && task.getTaskId().equals(serverFile.getUUID())) {
                seekBar.setProgress(0);
                seekBar.setVisibility(View.VISIBLE);
                infoView.setBackgroundResource(R.drawable.thumb_cancel);
                infoView.setVisibility(View.VISIBLE);
            }
            break;
        case FINISHED:
            if (mode.equals(Mode.SERVER) && task.getTaskId().equals(serverFile.getUUID())) {
                // A FINISHED that follows CANCELED or ERROR leaves the views alone, since no file
                // was produced.
                if (oldState != DownloadManager.TaskState.CANCELED && oldState != DownloadManager.TaskState.ERROR) {
                    seekBar.setVisibility(View.GONE);
                    infoView.setVisibility(View.GONE);
                    libraryIcon.setVisibility(serverFile.isSavedToMediaLibrary()?View.VISIBLE:View.GONE);
                    if (serverFile.isSavedToMediaLibrary()) {
                    	libratyButton.setClickable(false);
                    }
                    
                    
                    // The preview opens only for a download started here by the save button, as
                    // recorded in uuidToShowOnTheScreen.
                    if (uuidToShowOnTheScreen != null && uuidToShowOnTheScreen.equals(task.getTaskId()) && serverFile.getUUID().equals(uuidToShowOnTheScreen)) {
                        previewDownloadedServerFile(serverFile);
                    }
                }
            }
            break;
        case ERROR:
        case CANCELED:
            if (mode.equals(Mode.SERVER) && task.getTaskId().equals(serverFile.getUUID())) {
                seekBar.setVisibility(View.GONE);
                infoView.setBackgroundResource(R.drawable.thumb_download);
                infoView.setVisibility(View.VISIBLE);
            }
            break;
        default:
            // do nothing
            break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadManager.Task download, int progress) {
        if (mode.equals(Mode.SERVER) && download.getTaskId().equals(serverFile.getUUID())) {
            seekBar.setProgress(progress);
        }
    }
	
	/**
	 * Uses its own local dialog, separate from progressDialog, so it does not disturb a share
	 * chain in progress. It replaces taggedFriends with the server's list and shows the names in
	 * the tag field.
	 */
	private void getTaggedFriendsFromServer() {
		if (movieUUID != null) {
			final ProgressDialog progress = ProgressDialog.show(getParent(), null, getParent().getString(R.string.loading_in_progress), false, false);
			HCServerApi.getInstance().getTaggedFriendsForMovie(movieUUID, true, new HCServerApi.Listener() {
				
				@Override
				public void requestDidFinish(JSONObject response) {
					super.requestDidFinish(response);
					// Cleared before parsing, so a response without "tag_dicts" leaves an empty
					// list and an empty field.
					taggedFriends.clear();
					JSONArray friends = null;
					try {
						friends = response.getJSONArray("tag_dicts");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (friends != null) {
						for (int i =0; i < friends.length(); i++) {
							try {
								JSONObject friend = friends.getJSONObject(i);
								HCFriendData f = new HCFriendData();
								f.setID(friend.getString("tagged_friend_id"));
								f.setName(friend.getString("name"));
								taggedFriends.add(f);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					
					StringBuilder builder = new StringBuilder();
					for (HCFriendData f : taggedFriends) {
						builder.append(f.getName());
						// Separators go between names only, for example [Ann, Bo] gives "Ann, Bo".
						if (taggedFriends.indexOf(f) < taggedFriends.size() - 1) {
							builder.append(", ");
						}
					}
					friendsTagsEdit.setText(builder.toString());					
					if (progress != null) {
						progress.dismiss();
					}
				}
				
				@Override
				public void requestDidFail(Exception error) {
					super.requestDidFail(error);
					if (progress != null) {
						progress.dismiss();
					}
				}
			});
		}
	}
	
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		// Only these four text views follow the theme; the edit fields and buttons keep the
		// layout's styling.
		HCUtils.applyThemeToTextViews(themeType, new TextView[] {titleText, dateText , sizeText, libraryText});
	}

    /**
     * Shows or hides each service icon according to one bit of the share mask; in LOCAL mode the
     * record is reloaded first so that changes made elsewhere, such as after an upload, appear.
     */
    private void updateState() {
		if (mode.equals(Mode.LOCAL)) {
			shareData = HCDataBase.getInstance().getSharedDataForLocalFileWithTranscoding(localFile, settings.defaultVideoTranscodingType());
		}
		if (shareData != null) {
			for (int i = 0; i < sharedIcons.length; i++) {
				int bitNumber = i;
				// server layout has no clips icon, so icons from index 6 on map to the next bit
				if (mode.equals(Mode.SERVER) && i >= 6) {
					bitNumber = i + 1;
				}
				if ((shareData.getSharedMask() & 1 << bitNumber) != 0) {
					sharedIcons[i].setVisibility(View.VISIBLE);
				}
				else {
					sharedIcons[i].setVisibility(View.GONE);
				}
			}
			if (deleteButton != null) {
				// Whether the button refunds or deletes is stored in its tag as well as its label.
				if (serverFile != null && HCUtils.canRefundServerMediaFile(serverFile)) {
					deleteButton.setText(getParent().getString(R.string.refund));
					deleteButton.setTag("refund");
				}
				else {
					deleteButton.setText(getParent().getString(R.string.delete));
					deleteButton.setTag("delete");
				}
			}
		}
	}

	/**
	 * Saves the typed description when the window detaches, as onPause does below.
	 */
	@Override
	public void onDetachedFromWindow() {
		if (shareData != null) {
			shareData.setDescription(descriptionEdit.getText().toString());
			saveSharedData();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onPause() {
		if (shareData != null) {
			shareData.setDescription(descriptionEdit.getText().toString());
			saveSharedData();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
			// Both receivers are unregistered and the fields nulled, so a second call does not
			// unregister them twice.
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			if (tagsReceiver != null) {
				unregisterReceiver(tagsReceiver);
				tagsReceiver = null;
			}
		
		super.onDestroy();
	}
	
	/**
	 * Casts the parent; this activity has to be hosted by HCShareGroupActivity, or any call here
	 * throws ClassCastException.
	 */
	protected HCShareGroupActivity getHCShareGroupActivity() {
		return (HCShareGroupActivity)getParent();
	}

	@Override
	protected void onResume() {
		// Refreshes icons on return from other screens, such as the SMS or email apps.
		updateState();
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateState();
	}

	/**
	 * Gives the base template the single server file so it can track its downloads; null in LOCAL
	 * mode.
	 */
	@Override
	protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() {
		ArrayList<HCServerMediaFile> files;
		if (serverFile == null) {
			files = null;
		}
		else {
			files = new ArrayList<HCServerMediaFile>();
			files.add(serverFile);
		}
		return files;
	}

}
