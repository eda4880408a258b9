/*
 * Plays one video full screen from the "path" intent extra on a SurfaceView. In EDIT mode it also
 * lets the user add a title overlay, rotate the clip, or split it into two entries of the shared
 * selected-files list. onCreate resolves the mode and the MediaFile, and surfaceCreated builds and
 * synchronously prepares a MediaPlayer. onPrepared and onVideoSizeChanged each call
 * startVideoPlayback once readiness and size are known; it sizes the surface, starts playback and,
 * for a resume or an edit, mutes, seeks or pauses. A thread started in onStart posts
 * updateProgress to the main handler every 100 ms to move the seek bar, fade the title and stop at
 * the cut end. The callbacks share mutable fields, mainly the video size, the ready flags,
 * resumeAfterSleepPosition, shouldPauseAfterSeek and shouldClose.
 */
package com.ixsatix.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.io.IOException;
import java.util.ArrayList;

public class HCVideoPreviewActivity extends Activity implements SurfaceHolder.Callback,
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener,
	View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener 
{
	/**
	 * Intent extra key holding a Mode name; onCreate parses it with Mode.valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	public static final String MODE = "mode";
	/**
	 * Intent extra key for the position in the selected-files list; the default -1, or any
	 * out-of-range value, makes onCreate look the file up by path instead.
	 */
	public static final String INDEX = "index";
	protected static final String TAG = "TEST";
	/**
	 * PREVIEW finishes the activity when playback completes; EDIT shows the cut, rotate and text
	 * buttons, the title overlay and the done button.
	 */
	public static enum Mode { PREVIEW, EDIT }
	public static enum Orientation { PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE };
	
	static int offset = -2;
	
	protected MediaPlayer mMediaPlayer;
	protected SurfaceView mPreview;
	protected SurfaceHolder holder;
	protected FrameLayout controlsFrame;
	
	protected View controlsView;
	protected SeekBar seekBar;
	protected TextView txtCurrent;
	protected TextView txtEnd;
	protected Button btnPlay;
	protected Button btnPause;
	protected Button btnText;
	protected Button btnCut;
	protected Button btnRotate;
	protected Button btnDone;
	protected TextView textCover;
	
	protected String path;
	protected View iconOrientation;
	/**
	 * Set when EDIT playback reaches its end, by onCompletion or at the cut end in updateProgress;
	 * the play button then seeks back to the cut start before playing.
	 */
	private boolean playbackFinished;
	protected int startPosition;
	protected int endPosition;
	protected View blackView;
	protected RelativeLayout mainView;
	
	protected int mVideoWidth;
    protected int mVideoHeight;
    /**
     * Flag indicates whether we know size of the video already or not.
     */
    protected boolean mIsVideoSizeKnown = false;
    /**
     * Flag indicates whether the video is ready to be started or not.
     */
    protected boolean mIsVideoReadyToBePlayed = false;
    /**
     * Current playing mode. It's by default in {@value Mode#PREVIEW} mode. Could be changed to {@value Mode#EDIT}
     */
    protected Mode mode = Mode.PREVIEW;
    /**
     * Becomes true only after prepare() returns in surfaceCreated; most player calls in this class
     * are guarded by it.
     */
    private boolean isMediaPlayerCreated = false;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; only then does onProgressChanged
     * seek, and meanwhile updateProgress leaves the bar alone.
     */
    private boolean changingSliderValue;
    /**
     * Volatile because the polling thread reads it while the main thread sets it.
     */
    private volatile boolean shouldClose;
    /**
     * Incremented by each startProgressPolling call; a polling thread keeps looping only while
     * this still equals the value it captured.
     */
    private volatile int pollingGeneration;
    private MediaFile file;
    /**
     * Static, so it is shared by every instance; onStart sets it and onStop clears it.
     */
    private static boolean isOnScreen = false;
    public static boolean isOnScreen() {
		return isOnScreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.hc_video_preview_activity);
		
		mPreview = (SurfaceView) findViewById(R.id.video_surface);
		blackView = findViewById(R.id.lt_video_black);
		mainView = (RelativeLayout) findViewById(R.id.lt_video_main);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(this);
		
		// Title overlay: up to 10 centered white lines with a black shadow, added on top of the
		// video; resizeCover later shrinks it to the video's on-screen box.
		textCover = new EllipsizingTextView(this);
		textCover.setMaxLines(10);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		textCover.getPaint().setFakeBoldText(false);
		textCover.getPaint().setShadowLayer(4, 1, 1, Color.BLACK);
		textCover.setLayoutParams(params);
		textCover.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textCover.setTextColor(Color.WHITE);
		mainView.addView(textCover);
		
		String selectedMode = this.getIntent().getStringExtra(MODE);
		if (selectedMode != null)
			mode = Mode.valueOf(selectedMode);
		
		path = this.getIntent().getStringExtra("path");
		// A parcelled file is only a starting value; both lookups below can replace it.
		if (this.getIntent().getParcelableExtra("file") != null)
			file = (MediaFile) this.getIntent().getParcelableExtra("file");
		
		int index = this.getIntent().getIntExtra(INDEX, -1);
		
		// With no usable index, search the selected files for the entry whose local path, or
		// non-null downloaded path, equals the intent path; with a valid index, take that entry
		// directly.
		if (index < 0 || index >= HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().size())
		{
			ArrayList<MediaFile> selectedFiles = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles(); 
			for (MediaFile f: selectedFiles)
			{
				if (f instanceof HCLocalMediaFile)
					if (((HCLocalMediaFile) f).getFilePath().equals(path))
					{
						file = f;
						break;
					}
					else
						continue;
				
				if (f instanceof HCServerMediaFile)
					if (((HCServerMediaFile) f).getDownloadedFilePath() != null && ((HCServerMediaFile) f).getDownloadedFilePath().equals(path))
					{
						file = f;
						break;
					}
					else
						continue;
			}		
		}
		else
		{
			file = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().get(index);
		}
		
		// Without a MediaFile there is nowhere to store a title, cut or rotation, so editing is
		// turned off.
		if (file == null)
			mode = Mode.PREVIEW;

		// Stays hidden until startVideoPlayback shows it in EDIT mode.
		btnDone.setVisibility(View.INVISIBLE);
		if (mode.equals(Mode.EDIT))
			textCover.setVisibility(View.VISIBLE);
		else
			textCover.setVisibility(View.INVISIBLE);
		
		// The player is created in surfaceCreated, because setDisplay needs a surface; registering
		// this callback is what starts that chain.
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	MediaScannerConnection connection;
	
	/**
	 * Fits the video's aspect ratio into the screen and sizes the overlay to that box, minus 10
	 * px. Example: a 1280x720 screen and a 640x480 video give wCoef 0.5 and hCoef 0.667, so the
	 * height is 720, the width is 640/(480/720)=960, and the params become 950x710.
	 */
	private void resizeCover() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		final int screenWidth = metrics.widthPixels;
		final int screenHeight = metrics.heightPixels;
		
		final float wCoef = (float) mVideoWidth / screenWidth;
		final float hCoef = (float) mVideoHeight / screenHeight;
		
		float textWidth;
    	float textHeigth;
		if (wCoef > hCoef)
		{
			textWidth = screenWidth;
			textHeigth = (mVideoHeight / (mVideoWidth / textWidth));	
		} else
		{
			textHeigth = screenHeight;
			textWidth = (mVideoWidth / (mVideoHeight / textHeigth));
		}		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) textWidth - 10, (int) textHeigth - 10);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		textCover.setLayoutParams(params);	
	}

	/**
	 * Each finger-down toggles the controls between VISIBLE and GONE, and does nothing before
	 * loadControls runs. It returns false so the event is not marked consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (controlsView != null && controlsView.getVisibility() != View.VISIBLE)
				controlsView.setVisibility(View.VISIBLE);
			else if (controlsView != null) 
				controlsView.setVisibility(View.GONE);
		}	
		return false;
	}
	
	/**
	 * Refits the surface to the new window: when the window is relatively wider than the video,
	 * fill its height, otherwise fill its width. Example: an 800x480 window (1.67) and a 640x480
	 * video (1.33) give height 480 and width 640.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{		
		super.onConfigurationChanged(newConfig);
 
		int windowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int windowHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		float windowAR = (float) windowWidth / windowHeight;
		float videoAR = (float) mVideoWidth / mVideoHeight;
		LayoutParams lp = mPreview.getLayoutParams();
    	
    	if (windowAR > videoAR)
    	{   		     		
    		lp.height = windowHeight;
    		lp.width = (int) ((float) mVideoWidth / mVideoHeight * lp.height);    		
    	} else
    	{
    		lp.width = windowWidth;
    		lp.height = (int) ((float) mVideoHeight / mVideoWidth * lp.width);
    	}
    	mPreview.setLayoutParams(lp);
	}
	
	 @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) 
	 {
		 Log.d(TAG, "onBufferingUpdate percent:" + percent);
	 }

	 /**
	  * Also called with null from onClick's error handler. In EDIT mode the player is kept, so the
	  * user can replay from the cut start.
	  */
	 @Override
	 public void onCompletion(MediaPlayer mp) 
	 {
		 if (mode.equals(Mode.PREVIEW))
		 {
			 Log.d(TAG, "onCompletion called");
			 releaseMediaPlayer();
			 doCleanUp();
			 finish();
		 } else
		 {
			 playbackFinished = true;
		 }
	 }
	 
	 /**
	  * Angle the orientation icon was last rotated to; it is the start angle of the next
	  * rotateView animation.
	  */
	 private int currentVideoRotationAngle = 0;
	 private Orientation videoOrientation = Orientation.LANDSCAPE;
	 private Orientation screenOrientation = Orientation.LANDSCAPE;
	 /**
	  * Maps the stored rotation angle (0, 90, 180 or 270) and the raw aspect to the video's
	  * orientation, locks the screen to the raw aspect, and picks the icon angle from the pair.
	  * Example: 1920x1080 at 90 degrees gives PORTRAIT video on a LANDSCAPE screen, so the icon
	  * turns 0 to 270. Any other angle leaves videoOrientation unchanged.
	  */
	 protected void updateVideoOrientation()
	 {		   
		int angle = 0;
		if (file != null)
			angle = HCUtils.getVideoRotationAngle(file);
		
		if (angle == 0)
			videoOrientation = mVideoWidth > mVideoHeight ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		else
			if (angle == 90)
				videoOrientation = mVideoWidth > mVideoHeight ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
			else
				if (angle == 180)
					videoOrientation = mVideoWidth > mVideoHeight ? Orientation.REVERSE_LANDSCAPE : Orientation.REVERSE_PORTRAIT;
				else
					if (angle == 270)
						videoOrientation = mVideoWidth > mVideoHeight ? Orientation.REVERSE_PORTRAIT : Orientation.REVERSE_LANDSCAPE;
	
		
		// The screen lock follows only the raw width and height, not the rotation angle.
		if (mVideoWidth > mVideoHeight)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			screenOrientation = Orientation.LANDSCAPE;
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			screenOrientation = Orientation.PORTRAIT;
		}
			
		//calculate rotation angle
		int newRotationAngle = 0;
		if (videoOrientation.equals(Orientation.PORTRAIT) && screenOrientation.equals(Orientation.PORTRAIT))
			newRotationAngle = 0;
		else
			if (videoOrientation.equals(Orientation.PORTRAIT) && screenOrientation.equals(Orientation.LANDSCAPE))
				newRotationAngle = 270;
			else	
				if (videoOrientation.equals(Orientation.LANDSCAPE) && screenOrientation.equals(Orientation.PORTRAIT))
					newRotationAngle = 90;
				else				
					if (videoOrientation.equals(Orientation.LANDSCAPE) && screenOrientation.equals(Orientation.LANDSCAPE))
						newRotationAngle = 0;
					else					
						if (videoOrientation.equals(Orientation.REVERSE_PORTRAIT) && screenOrientation.equals(Orientation.PORTRAIT))
							newRotationAngle = 180;
						else
							if (videoOrientation.equals(Orientation.REVERSE_PORTRAIT) && screenOrientation.equals(Orientation.LANDSCAPE))
								newRotationAngle = 90;
							else 
								if (videoOrientation.equals(Orientation.REVERSE_LANDSCAPE) && screenOrientation.equals(Orientation.PORTRAIT))
									newRotationAngle = 270;
								else
									if (videoOrientation.equals(Orientation.REVERSE_LANDSCAPE) && screenOrientation.equals(Orientation.LANDSCAPE))
										newRotationAngle = 180;
			
		// For taller-than-wide videos the 90 and 270 results are swapped, because the screen was
		// locked to portrait above.
		if (mVideoWidth < mVideoHeight)
		{
			if (newRotationAngle == 90)
				newRotationAngle = 270;
			else
				if (newRotationAngle == 270)
					newRotationAngle = 90;
		}
			
		// btnPlay is null only until the first loadControls, so the controls, the overlay size and
		// the initial title are set up once, on the first call.
		if (btnPlay == null)
		{
			this.loadControls(R.layout.video_player_controls_0_normal);
			this.resizeCover();
			if (mode.equals(Mode.EDIT))
				textCover.setText(file.getTitleText());
		}
		
		// Animating only on change keeps the icon from flicking on repeated calls with the same
		// result.
		if (newRotationAngle != currentVideoRotationAngle)
		{
			this.rotateView(iconOrientation, currentVideoRotationAngle, newRotationAngle);
			currentVideoRotationAngle = newRotationAngle;
		}
	}
	 
	/**
	 * Rotates the view about its centre; fillAfter keeps the end angle after the animation, and
	 * the 10 ms duration makes the turn look instant.
	 */
	private void rotateView(View view, int from, int to)
	 {
		RotateAnimation rot = new RotateAnimation(from, to, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
				rot.setFillAfter(true);
				rot.setDuration(10);
				view.startAnimation(rot);
	 }

	/**
	 * Checks for cutting of video is applied and corrects it's start time   
	 */
	protected void updateControlsIfVideoIsCut() 
	{
		// Only applies to an edited, cut file with a prepared player; it reuses the pending-seek
		// mechanism so that onSeekComplete pauses on the cut start.
		if (file != null && file.isVideoCut() && mode.equals(Mode.EDIT) && isMediaPlayerCreated)
		{  
			 resumeAfterSleepPosition = (int) file.getVideoCutStart();
			 // Zero means no pending seek in onSeekComplete, so a cut starting at 0 is stored as 1
			 // ms.
			 if (resumeAfterSleepPosition == 0) resumeAfterSleepPosition = 1;
			 
			 makePlayButtonVisible(true);
			 seekBar.setProgress(0);
				
			 // Muted here because onSeekComplete pauses the player and then restores the volume.
			 mMediaPlayer.setVolume(0, 0);
			 try {					
				 // Blocks the calling thread for 100 ms before the seek.
				 Thread.sleep(100);
			 } catch (InterruptedException ie) {}				
			 mMediaPlayer.seekTo(resumeAfterSleepPosition);
			 
			 // The labels show the cut range rather than the whole file.
			 txtCurrent.setText(HCUtils.getTime(file.getVideoCutStart()));
			 txtEnd.setText(HCUtils.getTime(file.getVideoCutEnd()));
		}
	}
	
	/**
	 * Zero sizes are ignored, so playback still waits for a real size.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	{
		Log.v(TAG, "onVideoSizeChanged called");
		if (width == 0 || height == 0)		
		{
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		
		// check local file by file path 
		if (HCUtils.isLocalMPEG4VideoFile(file))
		{
			mVideoWidth = file.getVideoWidth();
			mVideoHeight = file.getVideoHeight();			
		}
		else
		{
			mVideoWidth = width;
			mVideoHeight = height;
			Log.e(TAG, "file == null");
		}
		
		updateVideoOrientation();	
		
		// Playback needs both this size callback and onPrepared, in either order.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}
	
	/**
	 * If the size is already known, it starts at once. Otherwise it reads the size from the
	 * player. If that is zero too, it asks for a media scan of the path and falls back to the
	 * file's stored size. When that is also zero, it waits for onVideoSizeChanged.
	 */
	@Override
    public void onPrepared(MediaPlayer mp) 
	{
		Log.d(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        } else
        {        	
        	mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			
			if (mVideoWidth == 0 || mVideoHeight == 0)
			{				
				HCUtils.scanFile(path, this);
				if (file != null && file.getVideoWidth() > 0 && file.getVideoHeight() > 0)
				{
					mVideoWidth = file.getVideoWidth();
					mVideoHeight = file.getVideoHeight();
						
					updateVideoOrientation();
					startVideoPlayback();
				}				
			} else
			{
				updateVideoOrientation();
				startVideoPlayback();
			}
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) 
	{
		Log.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	/**
	 * Also invoked by onResume when the surface survived a pause. doCleanUp first clears the size
	 * and ready flags left from any earlier player.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		
		doCleanUp();
        mMediaPlayer = new MediaPlayer();
        try {
        	
        	mMediaPlayer.setDataSource(path);
            
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setOnBufferingUpdateListener(this);
	        mMediaPlayer.setOnCompletionListener(this);
	        mMediaPlayer.setOnPreparedListener(this);
	        mMediaPlayer.setOnVideoSizeChangedListener(this);
	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mMediaPlayer.setOnSeekCompleteListener(this);
	        mMediaPlayer.setScreenOnWhilePlaying(true);
            // Synchronous prepare on the main thread; any failure below shows a toast and closes
            // the activity.
            mMediaPlayer.prepare();
            isMediaPlayerCreated = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            showPlayerErrorAndClose();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showPlayerErrorAndClose();
        } catch (IOException e) {
            e.printStackTrace();
            showPlayerErrorAndClose();
        } catch (Throwable t) {
        	t.printStackTrace();
        	showPlayerErrorAndClose();
        }
	}

	private void showPlayerErrorAndClose()
	{
		// The application context is used so the toast stays on screen after finish().
		Context context = getApplicationContext();
		HCUtils.showToast(context, context.getString(R.string.multimedia_player_error), Toast.LENGTH_LONG);
		releaseMediaPlayer();
		doCleanUp();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved so the next startVideoPlayback can seek back to it muted and pause
		// there.
		if (mMediaPlayer != null && isMediaPlayerCreated) {
			 mMediaPlayer.pause();
			 makePlayButtonVisible(true);
			 resumeAfterSleepPosition = mMediaPlayer.getCurrentPosition();
		}
		// The player is always released on pause; onResume or surfaceCreated rebuild it.
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onDestroy() {
		releaseMediaPlayer();
		doCleanUp();
		System.gc();
		super.onDestroy();
	}
	
	 /**
	  * Releases the player before super, which finishes the activity; this also sets shouldClose,
	  * which stops polling.
	  */
	 @Override
    public void onBackPressed() 
	 {	
		 releaseMediaPlayer();
		 doCleanUp();
		 shouldClose = true;
		 textCover.setVisibility(View.GONE);
		 super.onBackPressed();
	 }

    /**
     * Setting shouldClose also ends the progress polling thread.
     */
    private void releaseMediaPlayer() 
    {
    	textCover.setVisibility(View.GONE);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        shouldClose = true;
    }

    /**
     * Resets the size and readiness so a new player must report both again before playback starts.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }
    
    /**
     * true shows play and hides pause, false does the reverse; null checks allow calls before the
     * controls are loaded.
     */
    private void makePlayButtonVisible(boolean value)
    {
    	if (btnPlay != null)
			 btnPlay.setVisibility(value ? View.VISIBLE : View.GONE);
	   
    	if (btnPause != null)
			 btnPause.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts video playback. 
     */
    protected void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        
        if (isMediaPlayerCreated) 
        {
        	 if (mode.equals(Mode.PREVIEW))
        		 makePlayButtonVisible(false);
        	 
        	 if (mVideoWidth == 0 || mVideoHeight == 0)
        	 {
        		 mMediaPlayer.start();
        		 this.updateControlsIfVideoIsCut();
        	 }
        	 else
        	 {        	
		         int windowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		         int windowHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		         float windowAR = (float) windowWidth / windowHeight;
		         float videoAR = (float) mVideoWidth / mVideoHeight;	         
		         LayoutParams lp = mPreview.getLayoutParams();
		        	
		        	// An aspect gap over 0.05 fills the height, otherwise the width. Example: a
		        	// 1280x720 window (1.78) and a 640x480 video (1.33) give height 720 and width
		        	// 960.
		        	if (Math.abs(windowAR - videoAR) > 0.05)
		        	{   		     		
		        		lp.height = windowHeight;
		        		lp.width = (int) ((float) mVideoWidth / mVideoHeight * lp.height);	        		
		        	} else
		        	{
		        		lp.width = windowWidth;
		        		lp.height = (int) ((float) mVideoHeight / mVideoWidth * lp.width);
		        	}
		        	
		        	// Clamps the longer side to the window's longer side. Example: a 720x1280
		        	// window and a 1920x1080 video first get 2275x1280, then height becomes
		        	// 1280*1280/2275, which is 720 after truncation, and width becomes 1280.
		        	if (Math.max(windowWidth, windowHeight) < Math.max(lp.width, lp.height))
		        	{
		        		if (lp.width >= lp.height)
		        		{
		        			lp.height *= ((float) Math.max(windowWidth, windowHeight) / lp.width);
		        			lp.width = Math.max(windowWidth, windowHeight);
		        		} else
		        		{
		        			lp.width *= ((float) Math.max(windowWidth, windowHeight) / lp.height);
		        			lp.height = Math.max(windowWidth, windowHeight);
		        		}
		        	}
		        	mPreview.setLayoutParams(lp);
		        	// The buffer takes the video's own size; the view's layout params decide the
		        	// size on screen.
		        	holder.setFixedSize(mVideoWidth, mVideoHeight);  
		        	
		        	mMediaPlayer.start();
		        	// Resume after a pause: it seeks muted, and onSeekComplete pauses on that
		        	// frame, restores the volume and clears the position.
		        	if (resumeAfterSleepPosition != 0)
		        	{
		        		makePlayButtonVisible(true);
		        		seekBar.setProgress(0);
		        		mMediaPlayer.setVolume(0, 0);
		        		try {					
		    				Thread.sleep(100);
		    			} catch (InterruptedException ie) {}				
		        		mMediaPlayer.seekTo(resumeAfterSleepPosition);
		        	} else
		        		if (mode.equals(Mode.EDIT) && (file == null || !file.isVideoCut()))
		        		{
		        			// Uncut EDIT: it plays muted for 100 ms so a frame is drawn, then
		        			// pauses at the start with the volume restored.
		        			mMediaPlayer.setVolume(0, 0);
		        			try {					
		        				Thread.sleep(100);
		        			} catch (InterruptedException ie) {}				
		        			mMediaPlayer.pause();
		        			mMediaPlayer.setVolume(1, 1);
		        			this.updateProgress();
		        		} else
		        			if (mode.equals(Mode.EDIT) && file != null && file.isVideoCut())
		        			{
		        				updateControlsIfVideoIsCut();
		        			}
		        	
		        	// During a resume of a cut video the black cover stays until onSeekComplete
		        	// hides it.
		        	if (resumeAfterSleepPosition == 0 || file == null || !file.isVideoCut())
		        		blackView.setVisibility(View.GONE);
		        	
		        	if (mode.equals(Mode.EDIT))
		        		btnDone.setVisibility(View.VISIBLE);
        	 }
        }
    }
    
    /**
     * Swaps in a fresh controls view from the given layout and pins it to the bottom. The layout
     * must contain every id looked up here, because each button and the seek bar are used without
     * null checks.
     */
    protected void loadControls(int controlsViewID) 
    {
    	if (controlsView != null) 
    	{
    		mainView.removeView(controlsView);
    		controlsView = null;
    	}
    	
		controlsView = LayoutInflater.from(this).inflate(controlsViewID, null);
		
		seekBar = (SeekBar) controlsView.findViewById(R.id.seek_video_controls_playback);
		txtCurrent = (TextView) controlsView.findViewById(R.id.txt_video_controls_current);
		txtEnd = (TextView) controlsView.findViewById(R.id.txt_video_controls_max);
		btnPlay = (Button) controlsView.findViewById(R.id.btn_video_controls_play);
		btnPause = (Button) controlsView.findViewById(R.id.btn_video_controls_pause);
		btnText = (Button) controlsView.findViewById(R.id.btn_video_controls_add_text);
		btnCut = (Button) controlsView.findViewById(R.id.btn_video_controls_cut);
		btnRotate = (Button) controlsView.findViewById(R.id.btn_video_controls_rotate);
		iconOrientation = controlsView.findViewById(R.id.lt_video_controls_orientation_icon);
		
		// The edit buttons are only made visible here; otherwise they keep the layout's
		// visibility.
		if (mode.equals(Mode.EDIT))
		{
			btnCut.setVisibility(View.VISIBLE);
			btnRotate.setVisibility(View.VISIBLE);
			btnText.setVisibility(View.VISIBLE);
		}
			
		
		// attach listeners
		btnPlay.setOnClickListener(this);
		btnPause.setOnClickListener(this);		
		btnText.setOnClickListener(this);		
		btnCut.setOnClickListener(this);		
		btnRotate.setOnClickListener(this);		
		seekBar.setOnSeekBarChangeListener(this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainView.addView(controlsView, params);
	}

	/**
	 * Any exception from a button is handled as a player failure: onCompletion(null) finishes in
	 * PREVIEW mode but only marks playback finished in EDIT mode, and a toast is shown.
	 */
	@Override
	public void onClick(View v) 
	{		
		try
		{
			switch (v.getId())
			{
				case R.id.btn_done:
					onBackPressed();
					break;
					
				case R.id.btn_video_controls_add_text:
					showTitleDialog();
					break;

				case R.id.btn_video_controls_cut:
					
					if (file != null && file instanceof HCLocalMediaFile)
					{
						String fp = ((HCLocalMediaFile) file).getFilePath(); 
						// The extension test ignores case, so "3GP" is refused as well.
						if (HCUtils.getPathExtention(fp).toLowerCase().equals("3gp"))
						{
							HCUtils.getAlertDialog(this, R.string.sorry, R.string.you_cannot_cut_3gp_files).show();
							break;
						}
					}
					
					// Refuses cuts within 2 seconds of either end of the current range.
					if (!this.canCutVideo())
					{
						HCUtils.getAlertDialog(this, R.string.sorry, R.string.cannot_cut_a_video_within_2_seconds).show();
						break;
					}
					
					// Pausing first fixes the position the confirmed cut will use.
					mMediaPlayer.pause();
					this.makePlayButtonVisible(true);
					
					Builder builder = new AlertDialog.Builder(this);				
					AlertDialog alertDialog = builder.create();
					alertDialog.setTitle(this.getString(R.string.video_cut));
					alertDialog.setIcon((R.drawable.icon2));	  
					alertDialog.setMessage(this.getString(R.string.do_you_want_to_cut_your_video));
					alertDialog.setButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
			  			
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
			  			{
							cutVideo();
			  			}
					});			  
				  
					alertDialog.setButton2(this.getString(R.string.no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
						{
							//do nothing
						}				
					});
					alertDialog.show();
					
					break;
					
				case R.id.btn_video_controls_play:
					mMediaPlayer.start();				
					// After an edited cut clip has played to its end, play restarts from the cut
					// start instead of the end.
					if (file != null && file.isVideoCut() && mode.equals(Mode.EDIT) && playbackFinished)
					{ 
						playbackFinished = false;
						seekBar.setProgress(0);
	    				mMediaPlayer.seekTo((int) file.getVideoCutStart());
					}
					this.makePlayButtonVisible(false);
					break;
					
				case R.id.btn_video_controls_pause:
					mMediaPlayer.pause();
					this.makePlayButtonVisible(true);
					
					break;
				
				case R.id.btn_video_controls_rotate:			
					// Advances the rotation by 90 and wraps at 360, so 270 becomes 0.
					int newAngle = HCUtils.getVideoRotationAngle(file) + 90;
					if (newAngle >= 360) newAngle -= 360;
					HCUtils.setVideoRotationAngle(file, newAngle);
					this.updateVideoOrientation();
					
					// Only an uncut local file has its cached thumbnail dropped.
					if (file instanceof HCLocalMediaFile && !file.isVideoCut())
						LocalThumbsLoader.removeThumbCacheForFile((HCLocalMediaFile) file);
					
					// Only rotating the first selected file resets the stored upload orientation
					// to NotDetected.
					if (HCMediaFilesWatcher.getInstance().getSelectedMediaFiles().indexOf(file) == 0)
						HCSettings.getInstance(this).setUploadingMovieOrientation(HCMovieOrientationType.NotDetected);
						
					break;
					
			}
		}
		catch (Exception e)
		{
			onCompletion(null);
			Context context = getApplicationContext();
			HCUtils.showToast(context, context.getString(R.string.multimedia_player_error), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Minimum distance, in ms, between a cut point and either end of the range.
	 */
	private static final long NO_CUT_LENGTH = 2000;
	/**
	 * True only when a file and a player exist and the position is more than 2000 ms past the
	 * range start and more than 2000 ms before its end. Example: uncut, 10000 ms long, position
	 * 5000 gives 3000 > 2000 and 7000 < 10000, so true; position 1500 gives false.
	 */
	private boolean canCutVideo()
	{
		boolean result = false;
		
		if (file != null && mMediaPlayer != null)
		{			
			long start = 0;
			long end = file.getDuration();
			long pos = mMediaPlayer.getCurrentPosition();
			
			if (file.isVideoCut())
			{
				start = file.getVideoCutStart();
				end = file.getVideoCutEnd();
			} 
			
			if (pos - start > NO_CUT_LENGTH && pos + NO_CUT_LENGTH < end)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Splits the file at the current position. A copy of the same kind takes [position, end], the
	 * original's end becomes the position, and the copy is inserted right after the original in
	 * the shared list. Example: a 10000 ms clip cut at 4000 gives a copy spanning 4000 to 10000
	 * and an original ending at 4000.
	 */
	private void cutVideo()
	{	
		MediaFile secondPart;
		if (file instanceof HCLocalMediaFile)
		{
			secondPart = new HCLocalMediaFile();
			((HCLocalMediaFile) secondPart).setFilePath(((HCLocalMediaFile) file).getFilePath());
			((HCLocalMediaFile) secondPart).setDateTaken(((HCLocalMediaFile) file).getDateTaken());
			((HCLocalMediaFile) secondPart).setActualSize(((HCLocalMediaFile) file).getActualSize());
			((HCLocalMediaFile) secondPart).setDisplayName(((HCLocalMediaFile) file).getDisplayName());
			((HCLocalMediaFile) secondPart).setPhoneStorage(((HCLocalMediaFile) file).getPhoneStorage());
			((HCLocalMediaFile) secondPart).setUploadedUUID(((HCLocalMediaFile) file).getUploadedUUID());
		}
		else
		{
			secondPart = new HCServerMediaFile();
			((HCServerMediaFile) secondPart).setDateShared(((HCServerMediaFile) file).getDateShared());
			((HCServerMediaFile) secondPart).setFriendID(((HCServerMediaFile) file).getFriendID());
			((HCServerMediaFile) secondPart).setFriendName(((HCServerMediaFile) file).getFriendName());
			((HCServerMediaFile) secondPart).setSecondaryURL(((HCServerMediaFile) file).getSecondaryURL());
			((HCServerMediaFile) secondPart).setSourceURL(((HCServerMediaFile) file).getSourceURL());
			((HCServerMediaFile) secondPart).setStatus(((HCServerMediaFile) file).getStatus());
			((HCServerMediaFile) secondPart).setThumbURL(((HCServerMediaFile) file).getThumbURL());
			((HCServerMediaFile) secondPart).setUUID(((HCServerMediaFile) file).getUUID());
		}
		
		secondPart.setDateAdded(file.getDateAdded());
		secondPart.setDuration(file.getDuration());
		secondPart.setId(file.getId());
		secondPart.setMediaType(file.getMediaType());
		secondPart.setMiniThumbId(file.getMiniThumbId());
		secondPart.setSelected(true);
		secondPart.setSize(file.getSize());
		secondPart.setTitle(file.getTitle());
		secondPart.setVideoHeight(file.getVideoHeight());
		secondPart.setVideoWidth(file.getVideoWidth());

		secondPart.setVideoCutStart(mMediaPlayer.getCurrentPosition());
		// A local file's transcoding angle is refreshed from its current rotation first, so both
		// parts carry the same angle.
		if (file instanceof HCLocalMediaFile)
			file.setTranscodingRotationAngle(HCUtils.getVideoRotationAngle(file));
		secondPart.setTranscodingRotationAngle(file.getTranscodingRotationAngle());
		
		// The end is the player duration unless the file already has a non-zero cut end that
		// differs from it; this keeps an earlier cut's end for the second part.
		long end = mMediaPlayer.getDuration();
		if (file.getVideoCutEnd() != 0 && file.getVideoCutEnd() != end)
			end = file.getVideoCutEnd();
		secondPart.setVideoCutEnd(end);		
		file.setVideoCutEnd(mMediaPlayer.getCurrentPosition());
		
		ArrayList<MediaFile> selectedFiles = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles(); 
		// Inserted at the original's index plus one; the loop then renumbers the whole list 1..n.
		selectedFiles.add(selectedFiles.indexOf(file) + 1, secondPart);
		
		int order = 0;
		for (MediaFile f: selectedFiles)
		{
			order++;
			f.setOrderNumber(order);
		}	
		
		// Starting muted lets updateControlsIfVideoIsCut seek back to the original's cut start,
		// where onSeekComplete pauses.
		mMediaPlayer.start();
		mMediaPlayer.setVolume(0, 0);
		updateControlsIfVideoIsCut();
	}

	/**
	 * Pauses and opens a dialog with an EditText prefilled from the overlay and limited to
	 * HCSettings.LONG_TEXT_LENGTH characters. Set writes the text to the overlay and the file;
	 * both buttons hide the keyboard.
	 */
	private void showTitleDialog()
	{
    	mMediaPlayer.pause();
		this.makePlayButtonVisible(true);
    	
    	LinearLayout view = new LinearLayout(this);
    	view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	final EditText editTitle = new EditText(this);
    	HCUtils.setMaxCharsToEditText(editTitle, HCSettings.LONG_TEXT_LENGTH);
    	editTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	editTitle.setText(this.textCover.getText());
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.leftMargin = 10;
    	params.rightMargin = 10;
    	editTitle.setLayoutParams(params);
    	view.addView(editTitle);
    	
    	Builder dialog = new AlertDialog.Builder(this);
    	dialog.setView(view)
    		  .setTitle(this.getString(R.string.edit_text))
    		  .setMessage(this.textCover.getText().length() > 0 ? this.getString(R.string.change_title) : this.getString(R.string.add_new_title))
    		  .setPositiveButton(this.getString(R.string.set), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					String titleText = editTitle.getText().toString();
					textCover.setText(titleText);
					file.setTitleText(titleText);
					
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    			mgr.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
				}
			})
			.setNegativeButton(this.getString(R.string.cancel_in_an_alert), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    			mgr.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
				}
			})
			.show();
    	
    	// The keyboard is requested 200 ms later, once the dialog has been shown.
    	new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    		mgr.showSoftInput(editTitle, 1);
			}
		}, 200);
    	
	}

	/**
	 * Reacts only to drags. It treats progress as a percentage of the current range. Example: cut
	 * 2000 to 8000 and progress 50 give 6000*50/100+2000 = 5000 ms; uncut 10000 ms and progress 25
	 * give 2500.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (changingSliderValue && isMediaPlayerCreated && mMediaPlayer != null)
		{  			
			long start = 0;
			long end = mMediaPlayer.getDuration();
			
			if (file != null && file.isVideoCut() && mode != null && mode.equals(Mode.EDIT))
			{ 
				start = file.getVideoCutStart();
				// A cut end of 0 means no end was set, so the full duration is used.
				if (file.getVideoCutEnd() == 0)
					end = mMediaPlayer.getDuration();
				else
					end = file.getVideoCutEnd();
			}
					
			long duration = end - start;
			int position = (int) (progress * duration / 100 + start);
			
			//workaround for seekTo function
			if (!mMediaPlayer.isPlaying()) 
			{
				shouldPauseAfterSeek = true;
				mMediaPlayer.setVolume(0, 0);
				mMediaPlayer.start();
			}			
			mMediaPlayer.seekTo(position);
			
			if (txtCurrent != null)
				txtCurrent.setText(HCUtils.getTime(position));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		changingSliderValue = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		changingSliderValue = false;
	}

	/**
	 * Non-zero means a muted seek to this position is pending and onSeekComplete must pause there;
	 * 0 means none.
	 */
	private int resumeAfterSleepPosition = 0;
	/**
	 * Set when a drag started a paused player; onSeekComplete pauses it again.
	 */
	private boolean shouldPauseAfterSeek = false;
	
	/**
	 * A pending resume takes priority: wait 100 ms for the frame, pause, unmute, refresh the
	 * controls, uncover the video and clear the position.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) 
	{	
		if (isMediaPlayerCreated)
		{
			if (resumeAfterSleepPosition != 0)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {}
				mMediaPlayer.pause();
				mMediaPlayer.setVolume(1, 1);
				updateProgress();
				blackView.setVisibility(View.GONE);
				resumeAfterSleepPosition = 0;
			} else
			if (shouldPauseAfterSeek)
			{
				mMediaPlayer.pause();
				shouldPauseAfterSeek = false;
				mMediaPlayer.setVolume(1, 1);
			}
		}
	}

	@Override
	protected void onStart() 
	{	
		// Each start sets the flag, clears shouldClose and shows the black cover until playback
		// begins, then starts a new polling thread.
		isOnScreen = true;
		shouldClose = false;
		blackView.setVisibility(View.VISIBLE);
		startProgressPolling();
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A pause without a stop keeps the surface, so surfaceCreated is not called again.
		if (mMediaPlayer == null && holder.getSurface() != null && holder.getSurface().isValid())
		{
			// releaseMediaPlayer set shouldClose during the pause, so it is cleared before polling
			// restarts.
			shouldClose = false;
			surfaceCreated(holder);
			startProgressPolling();
		}
	}

	private void startProgressPolling()
	{
		// Polls every 100 ms until shouldClose is set by onStop, onBackPressed or
		// releaseMediaPlayer. The work is posted to handler, so updateProgress always runs on the
		// main thread. A newer call ends the older thread, so only one polls at a time.
		final int generation = ++pollingGeneration;
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				// The loop ends on either close or a newer generation.
				while (!shouldClose && generation == pollingGeneration)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run() 
						{
							// Re-checked on the main thread because the player may have been
							// released after the post was queued.
							if (mMediaPlayer != null && isMediaPlayerCreated && mMediaPlayer.isPlaying() && !shouldClose)
							{
								updateProgress();
							}
						}
					});
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
		}).start();
	}
	
	/**
	 * Created while the activity is constructed, so its posts run on the main thread.
	 */
	Handler handler = new Handler();
	/**
	 * Refreshes the seek bar, the time labels, the title overlay and the cut end from the player's
	 * position. Bar value = (pos - start) * 100 / duration. Example: cut 2000 to 8000 and pos 5000
	 * give 3000*100/6000 = 50.
	 */
	private void updateProgress()
	{
		if (isMediaPlayerCreated)
		{
			int pos = mMediaPlayer.getCurrentPosition();		
			long start = 0;
			long end = mMediaPlayer.getDuration();
			if (file != null && file.isVideoCut() && mode.equals(Mode.EDIT))
			{ 
				start = file.getVideoCutStart();
				if (file.getVideoCutEnd() == 0)
					end = mMediaPlayer.getDuration();
				else
					end = file.getVideoCutEnd();
			}
					
			long duration = end - start;
	
			// For a long, this means a duration of at least 1, which keeps the division below from
			// dividing by zero.
			if (seekBar != null && !changingSliderValue && duration >= 0.05)
				seekBar.setProgress((int) ((pos - start) * 100 / duration));
			
			if (txtCurrent != null)
				txtCurrent.setText(HCUtils.getTime(pos));
			
			if (txtEnd != null)
				txtEnd.setText(HCUtils.getTime(end));
			
			if (file != null && mode.equals(Mode.EDIT) && file.getTitleText() != null && file.getTitleText().length() > 0)
			{		
				// The title stays for the first 4000 ms of the range. Between 4000 and 4500 it
				// fades out over 500 ms and then goes GONE; past 4500, such as after a seek, it is
				// hidden at once.
				if (pos - start >= 4000)
				{
					// The animation check stops each 100 ms tick from restarting a fade already
					// running.
					if (textCover.getVisibility() != View.GONE && textCover.getAnimation() == null)
					{
						if (pos - start <= 4500)
						{
							Animation fadeOut = new AlphaAnimation(1, 0);
							fadeOut.setInterpolator(new AccelerateInterpolator());
							fadeOut.setDuration(500);		 
							fadeOut.setAnimationListener(new Animation.AnimationListener() 
							{		
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) 
								{
									textCover.setVisibility(View.GONE);
								}
							});		 
						
							textCover.startAnimation(fadeOut);
						} else
							textCover.setVisibility(View.GONE);
					}
				} else
					if (pos - start < 4000 && textCover.getVisibility() != View.VISIBLE)
						textCover.setVisibility(View.VISIBLE);
			}
						
			//check video cut
			if (file != null && file.isVideoCut() && mode.equals(Mode.EDIT) && pos >= end)
			{
				mMediaPlayer.pause();
				this.makePlayButtonVisible(true);
				playbackFinished = true;
			}
		}
	}

	@Override
	protected void onStop() 
	{
		isOnScreen = false;
		// Stops the polling thread at its next check.
		shouldClose = true;
		super.onStop();
	}

}
