/*
 * Runs a screen that starts, or re-attaches to, the one upload task that UploadManager keeps under
 * the id "upload", and mirrors that task's progress, network state and outcome. onCreate reads the
 * mode extra, binds to the manager and registers as its listener. In movie mode it first asks the
 * server which selected clips already exist, then calls doUpload. In clip mode it queues one clip,
 * and in any other mode it restores the view of a running task. doUpload builds an UploadSettings
 * from HCSettings and the parent group's selections and hands it to UploadManager. From then on,
 * the listener callbacks update the bars, labels and dialogs, and on finish, error or cancel they
 * move the parent activity group back; a self-reposting runnable refreshes the elapsed time and
 * network line every 500 ms while the screen is in front.
 */
package com.ixsatix.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.UploadManager;
import com.ixsatix.service.UploadManager.Mode;
import com.ixsatix.service.UploadManager.Task;
import com.ixsatix.service.UploadManager.TaskState;
import com.ixsatix.service.UploadNotificationHelper;
import com.ixsatix.service.UploadService;
import com.ixsatix.service.UploadSettings;
import com.ixsatix.utilities.HCDeviceUUIDFactory;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HCUploadActivity extends HCActivityTemplate 
implements View.OnClickListener, UploadManager.Listener
{	
	public static final String ACTIVITY_ID 			= "Uploading";
	/**
	 * Intent extra key whose value is one of the three mode strings below; onCreate treats a
	 * missing value as UPLOADING_MOVIE, and any unknown string falls through to the restore path.
	 */
	public static final String UPLOADING_MODE 		= "mode";
	public static final String UPLOADING_MOVIE 		= "UPLOADING_MOVIE";
	public static final String UPLOADING_CLIP  		= "UPLOADING_CLIP";
	/**
	 * Key of the parcelable HCLocalMediaFile that onCreate reads whenever it does not show the
	 * token icon.
	 */
	public static final String CLIP_TO_UPLOAD  		= "CLIP_TO_UPLOAD";	
	public static final String UPLOADING_RESTORE 	= "UPLOADING_RESTORE";
	
	/**
	 * Message codes for the dialog handler below; alert and connection dialogs are built first and
	 * then shown by posting one of these.
	 */
	private static final int DISMISS_DIALOG			= 10;
	private static final int SHOW_ALERT_DIALOG		= 11;
	private static final int SHOW_CONNECTION_DIALOG	= 12;	
            
	private ProgressDialog progressDialog = null;
	private AlertDialog    alertDialog    = null;
	/**
	 * Holds the "connection lost, upload is paused" warning; it is set back to null whenever it is
	 * dismissed, so a null value means no such warning is pending.
	 */
	private AlertDialog    connectionDialog    = null;
    /**
     * Last known network state; updateProcessName and START_UPLOADING read it, and
     * onConnectionStateChanged compares it with the new state to detect a loss or a return.
     */
    private boolean isWifiNetworkConnected, isCellularNetworkConnected;
    
    /**
     * Set to null by uploadComplete; most checks below treat null the same as UPLOADING_MOVIE.
     */
    private String mode = UPLOADING_MOVIE;    
    private HCLocalMediaFile uploadingClip = null;
    
	/**
	 * Local clips for which the database holds a UUID at the current transcoding quality;
	 * checkClipAtNumber walks this list by index.
	 */
	private ArrayList<HCLocalMediaFile> filesToCheck = new ArrayList<HCLocalMediaFile>();    
	/**
	 * The media list passed to UploadSettings; in movie mode it can also get the selected local
	 * song appended.
	 */
	private ArrayList<MediaFile> fileToUpload = new ArrayList<MediaFile>();
	boolean  mIsBound;
    /**
     * True between onResume/onAttachedToWindow and onPause/onDetachedFromWindow; callbacks use it
     * to choose between a dialog and a Toast.
     */
    boolean  isActive;
    /**
     * Set on the STARTED state; onResume uses it to leave the screen once the upload it started is
     * no longer active.
     */
    boolean  uploadStarted;

    Messenger mService = null;
    
    /**
     * Used only to schedule the refresh runnable; dialogs go through the separate handler field.
     */
    private Handler mHandler = new Handler();   	
    /**
     * Refresh tick that reposts itself every 500 ms only while UploadManager has an "upload" task;
     * when getTask returns null it does not repost, which ends the chain.
     */
    private Runnable mUpdateProgressTask = new Runnable()
    {
        @Override
        public void run()
        {
            Task task = UploadManager.getTask("upload");
            if (task == null) 
            ;
            else
            {
            	// Example: 3,725,000 ms gives 3725 s, so minutes is 62 and hours is 1, then
            	// minutes becomes 2 and seconds 5, shown as "01:02:05".
            	int seconds = (int) (task.getElapsedTime() / 1000);
            	
        		int minutes = seconds / 60;
        		int hours = minutes / 60;
        		minutes = minutes % 60;
        		
        		seconds = seconds % 60;
        		String progressTime = "";
        		// While paused, progressTime stays empty, so the elapsed label is blanked rather
        		// than frozen.
        		if (!UploadManager.isPaused("upload"))
        			progressTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        			
            	elapsedTime.setText(progressTime);
            	// A finished task is still drawn once more, but updateProgressByTask itself only
            	// changes the view while the task counts as active.
            	if (UploadManager.isTaskActive("upload") || task.getState() == TaskState.FINISHED)
            		updateProgressByTask(task);
            	
            	boolean isWifiConnected = HCUtils.isNetworkWIFI(HCUploadActivity.this);
            	Context ctx = getApplicationContext();
            	String status = "";
            	// The network line names the connection in use when the service reports a network;
            	// otherwise it says what the upload waits for, based on the Wi-Fi-only setting.
            	if (UploadService.mIsNetworkAvailable)
            	{
            		if (isWifiConnected)
            			status = ctx.getString(R.string.wifi_connected);
            		else
            			status = UploadService.getNetworkStateVerbose();
            		
            		// The transfer error's length is read directly, so the task must return a
            		// non-null string here; an empty string means no error is appended.
            		String s3error = task.getTransferError();
            		if (s3error.length()>0)
            			status = status.concat("S3: " + s3error);
            	}
            	else
            	if (settings.shouldUploadUsingWIFI())
            		status = ctx.getString(R.string.waiting_for_wifi);
            	else
            		status = ctx.getString(R.string.waiting_for_wifi_or_cellular);
            	
            	networkStatus.setText(status);
            	
            	// Reposting from inside run keeps the 500 ms chain going until stopUpdating
            	// removes it or the task disappears.
            	mHandler.postDelayed(this, 500);
            }
        }
    };
    
	/**
	 * Shows the dialogs that the other methods build. Showing one kind first dismisses and drops
	 * the other, so an alert replaces a connection warning and the reverse.
	 */
	Handler handler = new Handler()
	{
		@Override
		 public void handleMessage(Message msg) 
		 {
           switch (msg.what) 
            {
                case SHOW_ALERT_DIALOG:
                	if (connectionDialog != null)
                	{
                		connectionDialog.dismiss();
                		connectionDialog = null;
                	}
                	if (alertDialog != null)
                       	alertDialog.show();
                	break;
                case SHOW_CONNECTION_DIALOG:
                	if (alertDialog != null)
                	{
                		alertDialog.dismiss();
                		alertDialog = null;
                	}
                	if (connectionDialog != null)
                	   	connectionDialog.show();
                	break;
                // Only dismisses progressDialog; the field keeps its reference until doUpload
                // clears it.
                case DISMISS_DIALOG:
                	if (progressDialog != null)
                	   progressDialog.dismiss();
                	break;
			default:
				break;
            }
	     }
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Context parent = this.getApplicationContext();
    	// Built from the application context; doUpload later takes the device UUID string from it.
    	uuidFactory = new HCDeviceUUIDFactory(parent);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_upload_activity);
        btnPause = (Button) findViewById(R.id.hc_upload_pause_button);
        btnStop  = (Button) findViewById(R.id.hc_upload_stop_button);
        btnContinue  = (Button) findViewById(R.id.hc_upload_continue_button);
        txtCurrentProcessName = (TextView)findViewById(R.id.txt_current_process_name);
       
        tokenIcon = findViewById(R.id.lt_uploading_token);
        txtProgress = (TextView)findViewById(R.id.txt_upload_progress);
        txtDescription = (TextView)findViewById(R.id.txt_upload_description);
        
        elapsedTime = (TextView)findViewById(R.id.txt_elapsed_time);
        networkStatus = (TextView)findViewById(R.id.txt_network_status);
        
    	settings = HCSettings.getInstance(parent);  
    	
    	// Mode comes from the launching intent; a missing extra defaults to movie mode.
    	mode = getIntent().getStringExtra(UPLOADING_MODE);
    	
    	if (mode == null)
    		mode = UPLOADING_MOVIE;    
        
    	// Only a movie upload without a subscription shows a token cost. Costs 2 to 5 pick the
    	// matching reel drawable, and any other value (for example 0, 1 or 6) falls to the
    	// single-token image.
    	if (mode.equals(UPLOADING_MOVIE) && !settings.isSubscriptionMode())
    	{
        	int cost = getHCCreateActivityGroup().calculateMovieCost(); 
        	switch (cost)
        	{
        		case 2:
        			tokenIcon.setBackgroundResource(R.drawable.film_reel_token_n2);
            		break;        		
        		case 3:
        			tokenIcon.setBackgroundResource(R.drawable.film_reel_token_n3);
            		break;
        		case 4:
        			tokenIcon.setBackgroundResource(R.drawable.film_reel_token_n4);
            		break;
        		case 5:
        			tokenIcon.setBackgroundResource(R.drawable.film_reel_token_n5);
            		break;
        		default:
        			tokenIcon.setBackgroundResource(R.drawable.film_reel_token_n1);
        		break;
        	}
    	}
    	else
    	{
	       	// INVISIBLE hides the icon but keeps its layout space; the clip read next stays null
	       	// if the intent has no CLIP_TO_UPLOAD extra.
	       	tokenIcon.setVisibility(View.INVISIBLE);
	        
	       	uploadingClip = getIntent().getParcelableExtra(CLIP_TO_UPLOAD);
    	}
    	
        // Both bars run on a 0–100 scale, matching the percent values the manager reports.
        fileUploadingProgress = (ProgressBar)findViewById(R.id.file_upload_progress);
        // Set the maximum value for the progress.
        fileUploadingProgress.setMax(100);
        uploadingProgress = (ProgressBar)findViewById(R.id.upload_progress);
        // Set the maximum value for the progress.
        uploadingProgress.setMax(100);
          
        
        // Initial network flags are read through the parent activity before any connection
        // callback arrives.
        isWifiNetworkConnected = HCUtils.isNetworkWIFI(this.getParent());
    	isCellularNetworkConnected = HCUtils.isNetworkCellular(this.getParent());
        
        // Binding and registering here lets state and progress callbacks reach this screen. The
        // bind also leads to onConnectedToService, which repeats the restore check.
        UploadManager.bind(this);
        
        UploadManager.addListener(this, this);
        
        // Movie mode takes a snapshot of the selected media. If a task is already running,
        // doUpload only clears the progress dialog and starts nothing new; otherwise the server
        // check runs first and calls doUpload when it ends.
        if (mode.equals(UPLOADING_MOVIE))
    	{
        	fileToUpload.addAll(HCMediaFilesWatcher.getInstance().getSelectedMediaFiles());
        	
        	if (UploadManager.isTaskActive("upload"))
        		doUpload();
        	else
        		checkForAlreadyUploadedFiles();
    	}
        else
        if (mode.equals(UPLOADING_CLIP))
        {
        	doUploadClip(uploadingClip);
        }
        else
        	updateIfRestore();
        
        
        
	    btnPause.setOnClickListener(this);
	    btnStop.setOnClickListener(this);
	    btnContinue.setOnClickListener(this);
	    
	    String s = getParent().getString(R.string.complete);
	    // The "complete" resource is used as a format string; 0.0 is the starting percentage.
	    txtProgress.setText(String.format(s, 0.0));
	    
	    Log.d("HighlightCam", "HCUploadActivity onCreate");
    }
    
    @Override
    public void onConnectedToService()
    {
    	updateIfRestore();
    }
    
    private void startUpdating()
    {
    	// The first tick comes 500 ms later and then reposts itself. stopUpdating removes every
    	// pending post of the runnable, which ends the chain.
    	mHandler.postDelayed(mUpdateProgressTask, 500);    	
    }
    
    private void stopUpdating()
    {
    	mHandler.removeCallbacks(mUpdateProgressTask);
    }

	/**
	 * Does nothing unless the task is active. The label follows the state, and the text shows, in
	 * this order of priority, paused, then no network, then the formatted real progress
	 * percentage.
	 */
	private void updateProgressByTask(Task task)
	{
		if (UploadManager.isTaskActive(task))
   		{
			if (task.getState() == TaskState.UPLOADING)
	   			txtCurrentProcessName.setText(getParent().getString(R.string.starting_upload));
			else
			if (task.getState() == TaskState.TRANSCODING_AND_UPLOADING)
				txtCurrentProcessName.setText(getParent().getString(R.string.starting));
   			
			uploadingProgress.setProgress(task.getProgress());
    		
			if (UploadManager.isPaused(task.getTaskId()))
    		{
    			String t = getParent().getString(R.string.paused);
        			txtProgress.setText(t);
    		}
    		else
    		if (!UploadService.mIsNetworkAvailable)
    		{
    			txtProgress.setText(R.string.no_network_connection);
    		}
    		else
    		{
    			String s = getParent().getString(R.string.complete);
        		txtProgress.setText(String.format(s, task.getRealProgress()));
    		}
    	}	
	}
	
	/**
	 * Acts only in restore mode. For an active task it redraws progress and sets mode from the
	 * task's own mode, so later movie/clip branches behave as they would for a fresh upload. If
	 * the task is not active and the service is connected, it treats the upload as failed.
	 */
	private void updateIfRestore()
	{
		if (mode != null && mode.equals(UPLOADING_RESTORE))
    	{
    		Task task = UploadManager.getTask("upload");
    		Log.i("TEST", "restoring upload paused = " + UploadManager.isPaused("upload"));
    		if (task != null)
    		Log.i("TEST", "task state = " + task.getState() + "paused = " + UploadManager.isPaused("upload"));

    		if (UploadManager.isTaskActive(task))
    		{
    			updateProgressByTask(task);
    			
    			if (task.getMode() == Mode.TASK_MOVIE)
    				mode = UPLOADING_MOVIE;
    			else
    				mode = UPLOADING_CLIP;
    			
    			// These two unbraced ifs nest, so the waiting-for-connection warning appears only
    			// when the task is not transcoding and the manager says it waits for a connection.
    			if (task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
    			if (UploadManager.isWaitingForConnection())
    			{
					if (settings.shouldUploadUsingWIFI())
    				{
						connectionDialog = HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.wifi_connection_has_been_lost_uploading_is_paused);
						txtCurrentProcessName.setText(getParent().getString(R.string.waiting_for_wifi_connection));
    				}
    				else
					{
    					connectionDialog = HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.internet_connection_has_been_lost_uploading_is_paused);
    					txtCurrentProcessName.setText(getParent().getString(R.string.waiting_for_internet_connection));
					}
    				handler.sendEmptyMessage(SHOW_CONNECTION_DIALOG);
    			}
    		}
    		else
    		{
    			if (UploadManager.isConnectedToService())
    			{
	    			// Removes the upload notification before the failure message is shown.
	    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(UploadNotificationHelper.NOTIFICATION_ID);
	
					alertDialog = new AlertDialog.Builder(getParent()).create();
			        Context context = this.getApplicationContext();	    	
			        alertDialog.setTitle(context.getString(R.string.sorry));
			    	alertDialog.setIcon(R.drawable.icon2);	
			    	alertDialog.setMessage(context.getString(R.string.your_upload_has_been_failed_because_of_an_error));
			    	
			        alertDialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() 
			        {
			  		     public void onClick(DialogInterface dialog, int which) 
			  		     {
			  		    	// OK on the failure dialog returns the create group to its root, or
			  		    	// goes back one step in any other activity-group parent.
			  		    	if (getParent() instanceof HCCreateActivityGroup)	    	
			  		    		getHCCreateActivityGroup().popToRoot(true);
			  		    	else
			  		    	if (getParent() instanceof HCActivityGroupTemplate)	    	
			  		    		((HCActivityGroupTemplate)getParent()).back(true);
			  	         } 
			  	     });
			    	handler.sendEmptyMessage(SHOW_ALERT_DIALOG);	
    			}	
    		}
    	}
	}
	
   
    /**
     * Keeps only local, non-audio, uncut clips that the database already maps to a UUID at the
     * current quality. The check then starts at index 0; with an empty list, checkClipAtNumber(0)
     * goes straight to doUpload.
     */
    private void checkForAlreadyUploadedFiles() 
    {
    	HCMovieTranscodingType quality = HCSettings.getInstance(getParent()).uploadingMovieTranscodingType();
		String uuid;
		for (MediaFile media : getHCCreateActivityGroup().getSelectedMediaFiles())
		{
			if (media instanceof HCLocalMediaFile) 
			if (!media.getMediaType().equals(MediaType.Audio))
			if (!media.isVideoCut())
			{
				uuid  = HCDataBase.getInstance().getUUIDForLocalFileWithQuality((HCLocalMediaFile)media, quality);
				if (uuid != null)
					filesToCheck.add((HCLocalMediaFile) media);
			}
		}
		
		checkClipAtNumber(0);
		
	}

	/**
	 * Checks one clip per server request and moves on from the callback, so the requests never
	 * overlap. Example: with two clips, indices 0 and 1 each send one request, then index 2 is not
	 * below the size and doUpload runs.
	 */
	private void checkClipAtNumber(final int index)
   {
   	if (index >= filesToCheck.size())
   		doUpload();
   	else
   	{
   		HCServerApi server = HCServerApi.getInstance();
   		 				 		 
   		// The UUID is looked up again with the same quality setting used when the list was
   		// filtered.
   		String uuid  = HCDataBase.getInstance().getUUIDForLocalFileWithQuality(filesToCheck.get(index), HCSettings.getInstance(getParent()).uploadingMovieTranscodingType());
   		 		
   		server.checkClipExistsOnServerWithUUID(uuid, new HCServerApi.Listener() 
		 {
				
				@Override
				public void requestDidFinish(JSONObject ret)
				{
					
					// A response without "highlight_uuid" throws JSONException, which is
					// swallowed, leaving null, so that clip gets no uploaded UUID.
					String uploadedUUID = null;
	         		try
	         		{
	            	    uploadedUUID = ret.getString("highlight_uuid");
	         		}
	         		catch (JSONException ex) {}
	         		
	         		if (uploadedUUID != null)
	         		{
	         			// Records the server's UUID on the same media object that was in the
	         			// selection.
	         			filesToCheck.get(index).setUploadedUUID(uploadedUUID);
	         		}
					
	         		checkClipAtNumber(index + 1);
				}
				
				@Override
				public void requestDidFail(Exception ex)
				{
					// A failed request is treated like "not on the server", so one failure does
					// not stop the chain from reaching doUpload.
					checkClipAtNumber(index + 1);
				}
		 });
   	
   	}
   }
	
	/**
	 * View references bound in onCreate; the callbacks assume they are set.
	 */
	private Button btnPause, btnStop, btnContinue;
	private TextView txtProgress, txtDescription, txtCurrentProcessName;    
	private TextView elapsedTime;
	private TextView networkStatus;
	private View   tokenIcon;
    private HCSettings settings;
    
    private ProgressBar fileUploadingProgress;
    private ProgressBar uploadingProgress;     
	/**
	 * Supplies the device UUID string that doUpload puts into the upload settings.
	 */
	private HCDeviceUUIDFactory uuidFactory;
	 
	/**
	 * Pause and Continue swap which of the two buttons is visible; all three buttons act on the
	 * shared "upload" task id.
	 */
	@Override
	public void onClick(View v)
	{
		if (btnPause.equals(v))
		{	
			UploadManager.pause("upload");
			btnPause.setVisibility(View.GONE);
			btnContinue.setVisibility(View.VISIBLE);
		}
		else		
		if (btnStop.equals(v))
		{	
			onUploadStop();
		}
		else
		if (btnContinue.equals(v))
		{
			UploadManager.resume("upload");
			btnPause.setVisibility(View.VISIBLE);
			btnContinue.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks for confirmation only while the task is active; otherwise Stop does nothing. "Yes"
	 * cancels the task, and the CANCELLED callback then moves the screen back, while "No" leaves
	 * the upload running.
	 */
	private void onUploadStop() 
	{
		if (UploadManager.isTaskActive("upload"))
		{
			alertDialog = new AlertDialog.Builder(getParent()).create();
			Context context = this.getApplicationContext();	    	
			alertDialog.setTitle(context.getString(R.string.warning));
			alertDialog.setIcon(R.drawable.icon2);	
			// A null mode gets the movie wording, in line with the other mode checks.
			if (mode == null || mode.equals(UPLOADING_MOVIE))	    	
				alertDialog.setMessage(context.getString(R.string.do_you_really_want_to_cancel_your_movie_upload));
			else
			alertDialog.setMessage(context.getString(R.string.do_you_really_want_to_cancel_your_clip_upload));
			
			alertDialog.setButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() 
			{
				     public void onClick(DialogInterface dialog, int which) 
				     {
				    	 UploadManager.cancelTask("upload");					    	
					 } 
				});
			
			alertDialog.setButton2(context.getString(R.string.no), new DialogInterface.OnClickListener() 
			{
				     public void onClick(DialogInterface dialog, int which) 
				     {  }
				});

		handler.sendEmptyMessage(SHOW_ALERT_DIALOG);	
		}	
	}

	/**
	 * Marks the screen inactive and stops the refresh chain, so callbacks arriving while it is
	 * hidden use Toasts instead of dialogs.
	 */
	@Override
	public void onPause()
    {
    	super.onPause();    	
    	isActive = false;
        stopUpdating();
        Log.d("HighlightCam", "HCUploadActivity onPause");
    }
    
	@Override
   	public void onResume()
    {
    	super.onResume();
    	Log.d("HighlightCam", "HCUploadActivity resume");
    	
    	// The one-off refresh and the timer start only when isActive was false. If
    	// onAttachedToWindow has already set it, this block is skipped.
    	if (!isActive)
    	{
    		Task task = UploadManager.getTask("upload");
    		updateProgressByTask(task);    		
    		startUpdating();
    		if (UploadManager.isTaskActive(task))
    			updateProcessName(task.getState());
	    }
    	
        isActive = true;
    	
    	// Once an upload has started, losing the task or having mode cleared by uploadComplete
    	// makes a return to this screen pop the create group to its root.
    	if (uploadStarted)
    	if (mode == null || !UploadManager.isTaskActive("upload")) 
    	{
    		Log.d("TEST", "RESUME UPLOAD ACTIVITY BUT NO UPLOAD TASK");
    		if (getParent() instanceof HCCreateActivityGroup)
    			getHCCreateActivityGroup().popToRoot(false);
    	}
    }
    
    
    /**
     * Same one-off progress and label refresh as onResume, but without starting the timer.
     */
    @Override
    public void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	if (!isActive)
    	{
    		Task task = UploadManager.getTask("upload");
    		updateProgressByTask(task);    		
   			if (UploadManager.isTaskActive(task))
   				updateProcessName(task.getState());
        }
    	
        isActive = true;
    	Log.d("HighlightCam", "HCUploadActivity onAttachedToWindow"); 
    }
    
    @Override
    public void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	isActive = false;
    	Log.d("HighlightCam", "HCUploadActivity onDetachedFromWindow");
    }
    
    /**
     * Clearing mode marks the upload as handled; onResume then pops back, and later mode checks
     * take the movie branch.
     */
    public void uploadComplete()
    {
    	Log.d("HighlightCam", "HCUploadActivity uploadComplete");
    	mode = null;
    }
    
    /**
     * Adds the clip as it arrived, null included, to the upload list and starts the upload.
     */
    private void doUploadClip(HCLocalMediaFile clip)
    {
    	fileToUpload.add(clip);    	
    	doUpload();
    }
    
    /**
     * Builds and starts a new task only when none is active; the progress dialog is cleared either
     * way.
     */
    private void doUpload()
    {
    	if (progressDialog != null)
    	{
    		progressDialog.dismiss();
            progressDialog = null;
    	}
    	
    	if (!UploadManager.isTaskActive("upload"))
    	{
	    	// In movie mode, a selected local song is appended to the files to upload.
	    	if ((mode == null || mode.equals(UPLOADING_MOVIE)) && getHCCreateActivityGroup().getSelectedLocalSong() != null && getHCCreateActivityGroup().getSelectedLocalSong().isSelected())
	    		fileToUpload.add(getHCCreateActivityGroup().getSelectedLocalSong());
	    	
	    	UploadSettings uploadData;
	    	// Clips always use High quality; only movie mode reads the quality from the upload
	    	// settings.
	    	HCMovieTranscodingType transcodingType = HCMovieTranscodingType.High;
			if (mode == null || mode.equals(UPLOADING_MOVIE))
				transcodingType = settings.uploadingMovieTranscodingType();
			
			uploadData = new UploadSettings("upload", transcodingType, fileToUpload);			
					        					        
	    	uploadData.deviceUUID = uuidFactory.getDeviceUUIDString();
	    	uploadData.pushToken = settings.getC2DMRegistrationID();
	    	// The duration setting is sent as a decimal string.
	    	uploadData.duration = Integer.toString(settings.uploadingMovieDuration());
			
		    uploadData.focusTypeId = settings.uploadingMovieFocusType().ordinal();
		    uploadData.movieName = settings.uploadingMovieName(getParent());
		    uploadData.movieTheme = settings.uploadingMovieTheme();
		    uploadData.orientationType = settings.uploadingMovieOrientation();
		    uploadData.userName = HCServerApi.getInstance().getUserName();
		    uploadData.password = HCServerApi.getInstance().getUserPassword();
		    uploadData.sessionId = HCServerApi.getInstance().getSessionCookie();		    
			// The balance is scaled to a whole percentage, for example 0.75 becomes 75; any
			// fraction beyond that is cut off by the int cast.
			uploadData.soundBalance = (int) (settings.uploadingMovieSoundBalance() * 100);
			
			uploadData.cost = settings.uploadingMovieCost();
		    
			// Clip mode sets the task mode only. Movie mode also attaches the selected song's
			// media ID and license terms when that song is flagged as selected.
			if (mode != null && mode.equals(UPLOADING_CLIP))
				uploadData.mode = Mode.TASK_CLIP;
			else
			{
			    uploadData.mode = Mode.TASK_MOVIE;
				if (getHCCreateActivityGroup().getSelectedRumblefishSong() != null && getHCCreateActivityGroup().getSelectedRumblefishSong().selected)
				{
			    	uploadData.rumblefishID = getHCCreateActivityGroup().getSelectedRumblefishSong().mediaIDString;
			    	uploadData.rumblefishLicense = getHCCreateActivityGroup().getSelectedRumblefishSong().lecenseTermsID;
				}
			}

		    txtCurrentProcessName.setText(getParent().getString(R.string.waiting));
		    
		    // Uses the same "upload" id that every lookup, pause, resume and cancel in this class
		    // refers to.
		    UploadManager.upload("upload", uploadData);
    	}
    }     
    
    /**
     * Returns null when there is no parent; otherwise it casts, so any parent that is not an
     * HCCreateActivityGroup throws ClassCastException.
     */
    private HCCreateActivityGroup getHCCreateActivityGroup()
    {
    	Activity a = getParent();
    	if (a == null) return null;
    	return (HCCreateActivityGroup)this.getParent();
    }
  
    /**
     * Unregisters and unbinds in the reverse order of onCreate, then drops the runnable so that no
     * queued tick runs after destruction.
     */
    @Override
    protected void onDestroy()
    {    	
    	Log.d("HighlightCam", "HCUploadActivity onDestroy");
    	UploadManager.removeListener(this, this);
    	UploadManager.unbind(this);
    	mHandler.removeCallbacks(mUpdateProgressTask);
    	mUpdateProgressTask = null;
        super.onDestroy();
    }
  
	@Override
	protected void onApplyTheme(HCThemeType theme)
	{
		super.onApplyTheme(theme);
    	// All five text views must already be bound from the layout when the theme is applied.
    	TextView[] textViews  = { txtProgress, txtDescription, txtCurrentProcessName, elapsedTime, networkStatus };
    	
    	HCUtils.applyThemeToTextViews(theme, textViews);	    	
	}
	
	/**
	 * Reacts to each state the manager reports for the task; states not listed are ignored.
	 */
	@Override
	public void onUploadStateChange(
			Task t, 
			TaskState oldState,
			TaskState newState, 
			String error) 
	{
		switch (newState)
		{
		// A new task resets both bars and the percentage text.
		case STARTED:
			uploadStarted = true;
			uploadingProgress.setProgress(0);
			fileUploadingProgress.setProgress(0);
			String s = getParent().getString(R.string.complete);
			txtProgress.setText(String.format(s, 0.0));
			txtCurrentProcessName.setText(getParent().getString(R.string.starting));
			break;		
		// Starts the refresh chain and checks the stored network flags, not a live reading,
		// against the Wi-Fi-only policy. A missing connection gives a dialog in front or a Toast
		// in the background.
		case START_UPLOADING:
			uploadingProgress.setProgress(0);
			s = getParent().getString(R.string.complete);
			txtProgress.setText(String.format(s, 0.0));
			updateProcessName(TaskState.UPLOADING);
			startUpdating();
			
			if (settings.shouldUploadUsingWIFI() && !isWifiNetworkConnected)
			{
				if (isActive)
			    {			    	
					// A new connection dialog is built only if none is currently showing.
					if (connectionDialog == null || !connectionDialog.isShowing())
					{
						connectionDialog = HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.wifi_connection_has_been_lost_uploading_is_paused);
						handler.sendEmptyMessage(SHOW_CONNECTION_DIALOG);
					}
			    }
				else
					Toast.makeText(getParent(), getParent().getString(R.string.wifi_connection_has_been_lost_uploading_is_paused), Toast.LENGTH_LONG).show();
			}
			else
			if (!settings.shouldUploadUsingWIFI() && !isWifiNetworkConnected && !isCellularNetworkConnected)
			{
				if (isActive) 
			    {
					if (connectionDialog == null || !connectionDialog.isShowing())
					{
						connectionDialog = HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.internet_connection_has_been_lost_uploading_is_paused);
						handler.sendEmptyMessage(SHOW_CONNECTION_DIALOG);
					}
			    }
				else
					Toast.makeText(getParent(), getParent().getString(R.string.internet_connection_has_been_lost_uploading_is_paused), Toast.LENGTH_LONG).show();
			}
			break;
		// Only the label changes; the bars keep their last values.
		case FINALIZE_UPLOADING:
			Log.i("HighlightCam", "UploadActivity finalizing upload");
			s = getParent().getString(R.string.finishing_upload);
			txtCurrentProcessName.setText(s);
			break;
		// A finished movie shows the "server is processing" message. Its OK, or the background
		// Toast path, pops to the root, selects tab index 1 and clears mode. A finished clip just
		// goes back one step.
		case FINISHED:
			Log.i("HighlightCam", "UploadActivity Uploading finished");
			
			stopUpdating();
			if (mode == null || mode.equals(UPLOADING_MOVIE))
			{
				if (isActive)
			    {
					uploadingProgress.setProgress(100);
					alertDialog = new AlertDialog.Builder(getParent()).create();
			        final Context context = this.getApplicationContext();	    	
			        alertDialog.setTitle(context.getString(R.string.uploading_alert_title));
			    	alertDialog.setIcon(R.drawable.icon2);	
			    	alertDialog.setMessage(context.getString(R.string.server_is_processing_we_will_let_you_know));
			        
			        alertDialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() 
			        {
			  		     public void onClick(DialogInterface dialog, int which) 
			  		     {
			  		    	 ((HCActivityGroupTemplate)getParent()).popToRoot(false);
			  		    	 if (HCTabActivity.getInstance() != null)
			  		    		 HCTabActivity.getInstance().selectTab(1);
			  		    	 uploadComplete();
			  		     } 
		  		     });
			        handler.sendEmptyMessage(SHOW_ALERT_DIALOG);
			    }
				else
				{
					Toast.makeText(getApplicationContext(), getParent().getString(R.string.upload_is_complete_server_is_processing), Toast.LENGTH_LONG).show();
					uploadComplete();
					((HCActivityGroupTemplate)getParent()).popToRoot(false);
				}
			}
			else
			{
				((HCActivityGroupTemplate)getParent()).back(false);
			}
		    
		    
			break;
		// The error text is placed into the resource format. For a movie, OK selects tab index 0
		// and pops to the root; for a clip it goes back one step; in both cases mode is cleared.
		case ERROR:
			Log.e("HighlightCam", "UploadActivity Uploading Error");
			stopUpdating();
			
			if (isActive)
		    {
		    	alertDialog = new AlertDialog.Builder(getParent()).create();
		        final Context context = this.getApplicationContext();	    	
		        alertDialog.setTitle(context.getString(R.string.error));
		    	alertDialog.setIcon(R.drawable.icon2);
		    	alertDialog.setMessage(
		    			String.format(context.getString(R.string.errror_while_uploading_files),
		    					error));
		        
		        alertDialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() 
		        {
		  		     public void onClick(DialogInterface dialog, int which) 
		  		     {
		  		    	
		  		    	 if (mode == null || mode.equals(UPLOADING_MOVIE))
		  		    	 {
		  		    		 if (HCTabActivity.getInstance() != null)
		  		    		 HCTabActivity.getInstance().selectTab(0);
		  		    		 ((HCActivityGroupTemplate)getParent()).popToRoot(false);
		  		    	 }
		  		    	 else			  		    	 
		  		    		 ((HCActivityGroupTemplate)getParent()).back();
		  		    	 
		  		    	 uploadComplete();
		  		     } 
		  		     });
				handler.sendEmptyMessage(SHOW_ALERT_DIALOG);
		    }
		    else
		    {
				// In the background, the same message appears as a Toast and the group pops to its
				// root, without a tab change or uploadComplete.
				String errMessage = String.format(getParent().getString(R.string.errror_while_uploading_files),
	    					error);
				Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_LONG).show();
		    	((HCActivityGroupTemplate)getParent()).popToRoot(false);
		    }
			break;
		// Cancellation moves back right away with no dialog, using the same movie/clip navigation
		// as the error path.
		case CANCELLED:
			Log.e("HighlightCam", "UploadActivity Uploading Canceled");
			mHandler.removeCallbacks(mUpdateProgressTask);
			if (mode == null || mode.equals(UPLOADING_MOVIE))
	    	{
	  		    if (HCTabActivity.getInstance() != null)
	  		    	HCTabActivity.getInstance().selectTab(0);
	  		    ((HCActivityGroupTemplate)getParent()).popToRoot(false);
	    	}
	    	else			  		    	 
	    		 ((HCActivityGroupTemplate)getParent()).back();
			uploadComplete();			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the label for the two working states. Uploading shows a waiting text when the stored
	 * flags break the network policy; other states leave the label unchanged.
	 */
	private void updateProcessName(TaskState state) 
	{
		if (state == TaskState.TRANSCODING_AND_UPLOADING)
			txtCurrentProcessName.setText(getParent().getString(R.string.starting));
		else
		if (state == TaskState.UPLOADING)
		{
			if (settings.shouldUploadUsingWIFI() && !isWifiNetworkConnected)
				txtCurrentProcessName.setText(getParent().getString(R.string.waiting_for_wifi_connection));
			else
			if (!settings.shouldUploadUsingWIFI() && !isWifiNetworkConnected && !isCellularNetworkConnected)			
				txtCurrentProcessName.setText(getParent().getString(R.string.waiting_for_internet_connection));
			else
				txtCurrentProcessName.setText(getParent().getString(R.string.starting_upload));
		}
	}

	/**
	 * Per-file and overall progress go to their own bars; the text shows the overall value.
	 */
	@Override
	public void onUploadProgress(Task t, int progress, int fileProgress) 
	{
		updateProcessName(t.getState());
		uploadingProgress.setProgress(progress);
		fileUploadingProgress.setProgress(fileProgress);
		String s = getParent().getString(R.string.complete);
		txtProgress.setText(String.format(s, progress));
	}

	/**
	 * Without an active task, only the flags are stored. With one, the old flags are compared with
	 * the new ones so that the warning appears on a loss and is dismissed on a return, except
	 * while transcoding.
	 */
	@Override
	public void onConnectionStateChanged(boolean wifiConnected, boolean cellularConnected) 
	{
		Log.i("TEST", "onConnectionStateChanged: wifi = " + wifiConnected + ", cellular = " + cellularConnected);
		
		Task task = UploadManager.getTask("upload");
		if (!UploadManager.isTaskActive(task))  
		{
			
			isWifiNetworkConnected = wifiConnected;
			isCellularNetworkConnected = cellularConnected;
		}
		else
		{
			if (settings.shouldUploadUsingWIFI())
			{
				// A loss under the Wi-Fi-only policy means Wi-Fi was up before and is down now.
				if (isWifiNetworkConnected && !wifiConnected && task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
				{
					if (task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
						txtCurrentProcessName.setText(getParent().getString(R.string.waiting_for_wifi_connection));
					
					if (isActive)
					{
						if (connectionDialog == null || !connectionDialog.isShowing())
						{
							connectionDialog = HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.wifi_connection_has_been_lost_uploading_is_paused);
							handler.sendEmptyMessage(SHOW_CONNECTION_DIALOG);
						}
					}
					else
						Toast.makeText(getParent(), getParent().getString(R.string.wifi_connection_has_been_lost_uploading_is_paused), Toast.LENGTH_LONG).show();
				}
				else
				if (!isWifiNetworkConnected && wifiConnected)
				{
					if (task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
						txtCurrentProcessName.setText(getParent().getString(R.string.resuming));
					if (connectionDialog != null && connectionDialog.isShowing())
					{
						connectionDialog.dismiss();
						connectionDialog = null;
					}						
				}
			}
			else
			if (!settings.shouldUploadUsingWIFI())
			{
				// Under the any-network policy, a loss means at least one link was up before and
				// both are down now. For example, old wifi=false, cellular=true and new
				// false/false counts as a loss.
				if ((isWifiNetworkConnected || isCellularNetworkConnected) && (!wifiConnected && !cellularConnected) && task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
				{
					if (task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
						txtCurrentProcessName.setText(getParent().getString(R.string.waiting_for_internet_connection));
					
					if (isActive)
				    {
						if (connectionDialog == null || !connectionDialog.isShowing())
						{
							connectionDialog = HCUtils.getAlertDialog(getParent(), R.string.warning_in_an_alert, R.string.internet_connection_has_been_lost_uploading_is_paused);
							handler.sendEmptyMessage(SHOW_CONNECTION_DIALOG);
						}
				    }
					else
						Toast.makeText(getParent(), getParent().getString(R.string.internet_connection_has_been_lost_uploading_is_paused), Toast.LENGTH_LONG).show();
				}				
				else
				if (!isWifiNetworkConnected && !isCellularNetworkConnected && (wifiConnected || cellularConnected))
				{
					if (task.getState() != TaskState.TRANSCODING_AND_UPLOADING)
						txtCurrentProcessName.setText(getParent().getString(R.string.resuming));
					if (connectionDialog != null && connectionDialog.isShowing())
					{
						connectionDialog.dismiss();
						connectionDialog = null;
					}
				}
			}
			// The flags are stored only after the comparisons, so the next callback compares
			// against this one.
			isWifiNetworkConnected = wifiConnected;
			isCellularNetworkConnected = cellularConnected;
		}
	}
}
