/*
 * Runs one media upload job: the source files are ordered, the ones that need it are transcoded
 * with FFmpeg on a worker thread, and each finished file is sent to S3 as a multipart upload on a
 * second worker thread, after which the server is told about it. execute() drives a polling state
 * machine on the calling thread. It starts the next transcode or the next upload whenever the
 * matching in-progress flag is clear, and the two stages share the queue mTaskState.mUploadFiles.
 * Progress from both stages is weighted by byte size into one percentage, and pause, resume and
 * cancel are coordinated through this object's monitor. For movie tasks the settings and the
 * UploadState are saved after each step, so restartTask can resume an interrupted job.
 */
package com.ixsatix.service;

import android.os.Environment;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client2;
import com.amazonaws.services.s3.internal.ServiceUtils;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.MediaType;
import com.ixsatix.s3.SigningManager;
import com.ixsatix.service.UploadSettings.SourceFile;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.sylelix.ffmpeg.EncoderFFMPEG;
import com.sylelix.ffmpeg.FFMPEGCallbacks;
import com.sylelix.ffmpeg.VideoAffineTransform;
import com.sylelix.ffmpeg.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one upload. The task is built with the constructor, started with execute()
 * or rebuilt with restartTask(), and controlled from other threads through pause(), resume() and
 * cancel().
 */
public class UploadTask implements UploadManager.Task {

	/**
	 * Unchecked, so it can leave any depth of the processing code without a throws clause.
	 */
	public static class CancelException extends RuntimeException {
	}

	public static enum Mode {
        TASK_MOVIE,
        TASK_CLIP
	}
	
	/**
	 * Upper bound in bytes of one S3 multipart part; upload_part sends min(remaining bytes, this).
	 */
	private static final long MAX_PART_SIZE = 6000000;

	/**
	 * The maximum uploading progress.
	 */
	private static final int UPLOADING_MAX_PROGRESS = 99;

	/**
	 * Finalizing is mapped into the 99..100 range by setProgress, so the task only reports 100
	 * once finalize_uploading has run.
	 */
	private static final int FINALIZING_MIN_PROGRESS = 99;
	private static final int FINALIZING_MAX_PROGRESS = 100;
	
	/**
	 * Last overall percentage stored by setProgress; only changed under this object's lock.
	 */
	private int mProgress;
	/**
	 * Pause nesting count: each pause() raises it and each resume() lowers it, and workers block
	 * in waitPaused while it is above zero.
	 */
	private int mPaused = 0;
	private Thread mThread = null;
	private int partsSinceRestart = 0;

	/**
	 * Starting time of the upload.
	 */
	private long mStartTime;

	/**
	 * The time that the waiting state started. This is set to 0 when the upload
	 * is not in waiting state. The elapsed time returned by the upload manager
	 * does not include this waiting time.
	 */
	private long mPausedTime;

	/**
	 * Whether the task uploads a clip or a movie.
	 */
	private UploadManager.Mode mMode;
	
	private String mTaskId;
	
	private String mDeviceUUID;
	private List<SourceFile> mSortedSourceFiles;
	private List<SourceFile> mSourceFiles;

	private String mPushToken;
	
	/**
	 * Last S3 part failure text with its retry count, or "uploading" after a part succeeds.
	 */
	private String mS3Error = "";

	private String mDuration;
	private int mFocusTypeId;
	private String mMovieName;
	private HCMovieOrientationType mOrientationType;
	private HCMovieTranscodingType mTranscodingType;
	private String mUserName;
	private String mPassword;
	private String mSessionId;
	private String mRumblefishID;
	private String mRumblefishLicense;
	private String mMovieTheme;
	private int mSoundBalance;
	private int mCost;
	private String mMusicRelativePath;
	private UploadSettings mSettings;
	
	private int mWidth = 320;
	private int mHeight = 480;
	
	/**
	 * Counts failed part uploads since start_uploading last reset it; the count is appended to the
	 * stored S3 error text.
	 */
	private int mSendErrorCounter = 0;

	/**
	 * Resumable progress (indices, sizes, upload ids, ETags), saved as one object for movie tasks.
	 */
	UploadState mTaskState;
	
	private void setS3Error(String error) {
		synchronized (mS3Error) {
			mS3Error = error;
		}
	}
	
	@Override
	public String getTransferError() {
		synchronized (mS3Error) {
			return mS3Error;
		}
	}

	private UploadService mService;
	private AmazonS3Client2 mAmazonS3Client;
	private UploadManager.TaskState mState;
	
	/**
	 * Copies the settings into fields and builds a fresh UploadState. It sorts a copy of the
	 * source list, and that sorted order drives both transcoding and uploading, while mSourceFiles
	 * keeps the user's order for finalize_uploading.
	 */
	public void initUploadTask(UploadService service, String upload_id, UploadSettings settings) {
    	this.mService = service;
    	this.mTaskId = upload_id;
    	this.mDeviceUUID = settings.deviceUUID;
    	this.mSourceFiles = settings.getSourceFiles();
    	this.mPushToken = settings.pushToken;
    	this.mDuration = settings.duration;
    	this.mFocusTypeId = settings.focusTypeId;
    	this.mMovieName = settings.movieName;
    	this.mOrientationType = settings.orientationType;
    	this.mTranscodingType = settings.transcodingType;
    	this.mUserName = settings.userName;
    	this.mPassword = settings.password;
    	this.mSessionId = settings.sessionId;
    	mMode = settings.mode;
    	mRumblefishID = settings.rumblefishID;
    	mRumblefishLicense = settings.rumblefishLicense;
    	mMovieTheme = settings.movieTheme;
    	mSoundBalance = settings.soundBalance;
    	mCost = settings.cost;
    	
    	mTaskState = new UploadState();
    	
    	// One ETag is stored per uploaded part of the current file, and the list is cleared when
    	// each file starts and ends.
    	mTaskState.mUploadedPartsEtags = new ArrayList<String>(mSourceFiles.size());
    	mTaskState.mCurrentUploadingFile = mTaskState.mCurrentTranscodingFile = 0;

    	mState = UploadManager.TaskState.NOT_STARTED;
    	// sorted copy of the source files
    	mSortedSourceFiles = new ArrayList<SourceFile>(mSourceFiles.size());
    	mSortedSourceFiles.addAll(mSourceFiles);

    	// files that need uploading first, largest estimated upload size first
    	Collections.sort(mSortedSourceFiles, new Comparator <SourceFile>() {

    		@Override
    		public int compare(SourceFile srcFile1, SourceFile srcFile2) {
    			int res;
    			if (srcFile1.uploadingNeeded() && srcFile2.uploadingNeeded()) {
    				long f1 = 1, f2 = 1;
    				if (srcFile1.transcodingNeeded() || srcFile2.transcodingNeeded()) {
    					if (srcFile1.transcodingNeeded())
    						f1 = 3;
    					if (srcFile2.transcodingNeeded())
    						f2 = 3;
    					// Transcoded files are weighted at a third of their original size.
    					// Example: a 9 MB file needing transcoding counts as 3 MB, so a 4 MB file
    					// that only needs uploading gives diff 4-3 > 0 and sorts ahead of it.
    					long diff = srcFile2.originalLength()/f2 - srcFile1.originalLength()/f1;
    					res = (diff == 0) ? 0 : ((diff > 0) ? 1 : -1);
    				} else {
    					long diff = srcFile2.originalLength() - srcFile1.originalLength();
    					res = (diff == 0) ? 0 : ((diff > 0) ? 1 : -1);
    				}
    			} else {
    				// When at most one of the pair needs uploading, the one that does comes first
    				// and two that don't compare equal.
    				if (srcFile1.uploadingNeeded())
    					res = -1;
    				else if (srcFile2.uploadingNeeded())
    					res = 1;
    				else
    					res = 0;
    			}
    			return res;
    		}
    	});

    	// Filled in sorted order as files finish transcoding, because transcode_next handles one
    	// file at a time by index.
    	mTaskState.mUploadFiles = new ArrayList<SourceFile>(mSortedSourceFiles.size());
	}
	

	public boolean isTranscodingInProgress() {
		return mTranscodingInProgress;
	}

	public boolean isUploadingInProgress() {
		return mTaskState.mUploadingInProgress;
	}

	@Override
	public String getTitle() {
		return mMovieName;
	}
	
	/**
	 * Rebuilds a movie task after the service restarts, from the saved settings and state. It
	 * returns null when either was not saved or the state is rejected by restart_processing.
	 */
	static public UploadTask restartTask(UploadService service, String upload_id) {
	    UploadSettings settings;

	    settings = (UploadSettings)HCUtils.loadObject("UploadTask_mSettings");
	    if (settings == null)
	    	return null;
	    
		UploadTask task = new UploadTask(service, upload_id, settings, false);

		if(task.restart_processing()) {
			return task;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Loads the saved UploadState and resumes it. The load count guards against reusing the same
	 * saved state repeatedly: when incrementLoadCount reports more than 1, both saved files are
	 * deleted and false is returned.
	 */
	public boolean restart_processing() {
	    log("restart_processing");
		
		mTaskState = (UploadState)HCUtils.loadObject("UploadTask_mTaskState");
		if(mTaskState == null || mTaskState.incrementLoadCount() > 1) {
          deleteSavedState();
          return false;
		}
		
		// The state is saved while its load count is raised; the count is reset only in memory
		// afterwards.
		saveTaskState();
		
		mTaskState.resetLoadCount();
		startTimer();
		mTranscodingInProgress = false;
		
		// The upload thread is relaunched only if a file was mid-upload when the state was saved.
		// Transcoding resumes at mCurrentTranscodingFile because the in-progress flag was just
		// cleared.
		// The relaunched upload thread signs at once, so it gets the saved session as execute() does.
		SigningManager.getInstance().loginToHCServer(mUserName, mPassword, mSessionId);
		restart_file_uploading();
		
		setState(UploadManager.TaskState.STARTED);
		setState(UploadManager.TaskState.START_UPLOADING);
		setState(UploadManager.TaskState.TRANSCODING_AND_UPLOADING);
		
		return true;
	}
	
	/**
	 * With saveSettings true, a movie task persists its settings before initialisation and its
	 * fresh state after it; restartTask passes false because both are already on disk.
	 */
	public UploadTask(UploadService service, String upload_id, UploadSettings settings, boolean saveSettings) {
		mSettings = settings;
		
		if (saveSettings) {
			if (settings.mode == UploadManager.Mode.TASK_MOVIE)
				HCUtils.saveObject(settings, "UploadTask_mSettings");
		}
    	
    	initUploadTask(service, upload_id, settings);

    	if (saveSettings)
    		saveTaskState();
	}

	@Override
	public String getTaskId() {
		return mTaskId;
	}

	/**
	 * Return the task state.
	 */
	@Override
	public synchronized UploadManager.TaskState getState() {
		return mState;
	}

	/**
	 * Return the progress.This value is either from encoding or uploading
	 * depending on the state.
	 */
	@Override
	public synchronized int getProgress() {
		return mProgress;
	}

	@Override
	public synchronized double getRealProgress() {
		// Overall percentage is each stage's percentage weighted by its byte total. Example: 100
		// bytes to transcode at 50% plus 200 bytes to upload at 25% gives (50 + 50) / 300 * 100 =
		// 33.3.
		long total = mTaskState.mTotalSizeToTranscode + mTaskState.mTotalSizeToUpload;
		double res = (total > 0) ? ((mTranscodingProgress*mTaskState.mTotalSizeToTranscode/100 + mUploadingProgress*mTaskState.mTotalSizeToUpload/100)/total*100) : 0;
		if(res > 100)
			res = 100;
		return res;
	}
	
	public synchronized double getTotalSize() {
		return (mTaskState.mTotalSizeToTranscode + mTaskState.mTotalSizeToUpload);
	}
	
	/**
	 * Blocks the calling worker while the task is paused. wait() releases the monitor so resume()
	 * or cancel() can run and notifyAll; an interrupt ends the wait early.
	 */
	synchronized private void waitPaused() {
		while (mPaused > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True once the service stops or the task is cancelled or has failed; both worker threads and
	 * execute() poll this.
	 */
	private boolean isTaskStopping() {
		return mService.isStopping() || mState == UploadManager.TaskState.CANCELLED || mState == UploadManager.TaskState.ERROR;
	}
	
	/**
	 * Besides answering, stops any running transcode or upload thread when the task is stopping.
	 */
	private boolean checkTaskRunning() {
		if (isTaskStopping()) {
			interruptProcessing();
			return false;
		} 
		
		return true;
	}
	
	public UploadManager.TaskState setState(UploadManager.TaskState state) {
		return setState(state, null);
	}

	/**
	 * The state is changed and observers are notified under this object's lock. onStateChange
	 * fires only on a real change, so repeated calls with the same state are silent.
	 */
	private UploadManager.TaskState setState(UploadManager.TaskState state, String message) {
		UploadManager.TaskState oldstate;

		synchronized (this) {
			oldstate = mState;
			mState = state;
			if (oldstate != state)
				mService.onStateChange(this, oldstate, state, message);
		}
		return oldstate;
	}
	
	public void setError(String err) {
		setState(UploadManager.TaskState.ERROR, err);
	}

	private void log(String s) {
		Log.i("UPLOAD", s);
	}


	/**
	 * Receives S3 byte-transfer events for the part being uploaded and turns them into task
	 * progress.
	 */
	private class UploaderCallback implements ProgressListener {
		/**
		 * Bytes of the current part sent so far, scaled to original-file units; upload_part resets
		 * it to 0 before each part.
		 */
		public double mSize = 0;
		
		public void updateProgress() {
			// Upload totals count each file's original length, so completed and in-flight bytes
			// are compared on that scale before being merged with transcoding progress.
			mUploadingProgress = (mTaskState.mTotalSizeToUpload != 0) ? ((mTaskState.mCompletedUploadingSize + mSize)*100/mTaskState.mTotalSizeToUpload):0;
			long total = mTaskState.mTotalSizeToTranscode + mTaskState.mTotalSizeToUpload;
			double overallProgress = (total > 0) ? ((mTranscodingProgress*mTaskState.mTotalSizeToTranscode/100 + mUploadingProgress*mTaskState.mTotalSizeToUpload/100)/total*100) : 0;
			setProgress((int)overallProgress, (int)mUploadingProgress, 0, 100, true);
			waitPaused();
			mService.updateConnectionStatus();
		}
		
		@Override
		public void progressChanged(ProgressEvent progressEvent) {
			if(progressEvent.getBytesTransfered() != 0) {
				// Dividing by the current file's compression ratio converts transferred bytes to
				// original-size bytes. Example: a 30 MB video transcoded to 10 MB has ratio 1/3,
				// so each 1 MB sent counts as 3 MB.
				mSize += progressEvent.getBytesTransfered()/mCurrentFileCompression;
				updateProgress();
			}			
		}
	}

	private class TranscoderCallback implements FFMPEGCallbacks {

		@Override
		public boolean CancelCallback() {
			synchronized (UploadTask.this) {
				if (mState == UploadManager.TaskState.CANCELLED) {
					return true;
				}
			}
			return mService.isStopping();
		}

		@Override
		public void ProgressCallback(int progress) {
			try {
				// Bytes fully transcoded plus the current file's share, as a percentage of all
				// bytes to transcode. Example: 40 MB done, a 20 MB file at 50%, 100 MB total gives
				// (4000 + 1000) / 100 = 50.
				mTranscodingProgress = (int)((mCompletedTranscodingSize*100 + mCurrentTranscodeFileSize*progress)/mTaskState.mTotalSizeToTranscode);
				double overallProgress = (mTranscodingProgress*mTaskState.mTotalSizeToTranscode/100 + mUploadingProgress*mTaskState.mTotalSizeToUpload/100)/(mTaskState.mTotalSizeToTranscode + mTaskState.mTotalSizeToUpload)*100;
				setProgress((int)overallProgress, progress, 0, 100, false);
			} catch (Exception e) {
				log("Exception caught in ProgressCallback:" + e.toString());
			}
		}
	}
	
	/**
	 * Maps a 0..100 progress value into the start..end range and stores it capped at end. It
	 * blocks first while the task is paused, so both worker threads stall on their next progress
	 * report.
	 */
	private synchronized void setProgress(int progress, int progressInFile, int start, int end, boolean uploading) {
		try {
			waitPaused();

			// Example: finalizing passes progress 100 with start 99 and end 100, giving 99 + 1 *
			// 100 / 100 = 100.
			progress = start + (end - start) * progress / 100;

			int oldProgress = mProgress;
			mProgress = Math.min(progress, end);

			progressInFile = Math.min(100, Math.max(0, progressInFile));

			if (oldProgress != mProgress) {
				log("Progress:" + mProgress + "  File progress:" + progressInFile
						+ (uploading ? " uploading" : " encoding"));
			}
		} catch (Exception e) {
			log("Exception caught in setProgress:" + e.toString());
		}

	}

	/**
	 * Created lazily on first use and then shared by every S3 call of this task.
	 */
	private AmazonS3Client2 getAmazonS3Client() {
		if (mAmazonS3Client == null) {
			mAmazonS3Client = new AmazonS3Client2(new BasicAWSCredentials("", ""));
		}
		return mAmazonS3Client;
	}

	/**
	 * A missing file under external storage is given time to reappear while storage is unmounted:
	 * it is polled every 500 ms for up to 80 s, and false is returned at once on interruption.
	 */
	private boolean fileExists(File srcFile) {
		boolean exists;
		exists = srcFile.exists();
		if(!exists) {
			File extStorage = HCUtils.getExternalStorageDirectory();		
			if(srcFile.getPath().startsWith(extStorage.getPath()) && Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
				long startWaitingTime = System.currentTimeMillis();
				while(startWaitingTime + 80000 > System.currentTimeMillis()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return false;
					} catch (Exception e) {
						return false;
					}
					exists = srcFile.exists();
					if(exists)
						break;
				}
			}
		}
		return exists;
	}
	
	/**
	 * Adds up the byte totals that weight progress, checks that every source file that needs local
	 * work exists, and moves the state to TRANSCODING_AND_UPLOADING. A missing file throws, and
	 * execute() turns that into ERROR.
	 */
	private void start_processing() {
		startTimer();
		
        log("start_processing");
	    
		if (mSortedSourceFiles.size() > 0) {
			mTaskState.mTotalSizeToTranscode = 0; mCompletedTranscodingSize = 0;
			log("start_processing, num files to process=" + mSortedSourceFiles.size());

			for(SourceFile srcFile: mSortedSourceFiles) {
				log("file title='" + srcFile.getTitle() + "' file type=" + srcFile.getType());
				// Server files with no cut and no rotation, and title cards, have no local data,
				// so they are neither checked nor counted.
				if(srcFile.isServerType() && !srcFile.isVideoCut() && srcFile.getTranscodingRotation() == 0)
					continue;
				if(srcFile.isTitle())
					continue;

				File sourceFile = new File(srcFile.getPath());

				if(!fileExists(sourceFile)) {
					Log.e("UPLOAD", "e1: Source file: " + sourceFile.getPath() + " is missing");
					throw new RuntimeException("Source file: " + sourceFile.getPath() + " is missing.");
				}

				log("start_processing file path=" + srcFile.getPath());
				// A file to transcode counts its original length in both totals, because upload
				// progress is also measured in original-size bytes.
				if(srcFile.transcodingNeeded()) {
					long compressedSize = sourceFile.length();
					mTaskState.mTotalSizeToTranscode += compressedSize;
					mTaskState.mTotalSizeToUpload += compressedSize;
					log("start_processing transcode file length=" + compressedSize);
				} else if(srcFile.uploadingNeeded()) {
					mTaskState.mTotalSizeToUpload += sourceFile.length();
				}
			}

			// The state only advances when there is at least one source file; each setState call
			// reports its own transition.
			mTranscodingInProgress = false;
			setState(UploadManager.TaskState.STARTED);
			setState(UploadManager.TaskState.START_UPLOADING);
			setState(UploadManager.TaskState.TRANSCODING_AND_UPLOADING);
			start_uploading();
		}
		
		saveTaskState();
	}

	/**
	 * Runs on the transcoding thread; any failure is recorded, moves the task to ERROR and stops
	 * the other worker.
	 */
	Runnable mTranscodeTask = new Runnable() { public void run() {
		try {
			do_trancode_task();
		} catch (Throwable t) {
			mTranscodeError = t.getMessage();
			setState(UploadManager.TaskState.ERROR, t.getMessage());
			interruptProcessing();
		}
	}};

	private Thread mTranscodingThread; 
	
	private String mTranscodeError = "";
	public String getTrancodeError() {
		synchronized (mTranscodeError) {
			return mTranscodeError;
		}
	}

	private boolean mTranscodingInProgress;
    private long mCurrentTranscodeFileSize = 0;
	private long mCompletedTranscodingSize = 0;
	private double mTranscodingProgress = 0;
    private double mUploadingProgress = 0;

    private String mBucketName;
    private double mCurrentFileCompression;

	private TranscoderCallback mTranscoderCallback = new TranscoderCallback();
	private UploaderCallback mUploaderCallback = new UploaderCallback();
    
    private void addFileToUpload(UploadSettings.SourceFile srcFile) {
		// add the source file to the upload list
		synchronized (mTaskState.mUploadFiles) {
			mTaskState.mUploadFiles.add(srcFile);
		}
    }
    
    private SourceFile getSourceFile(int ndx) {
		synchronized (mSortedSourceFiles) {
			return mSortedSourceFiles.get(ndx);
		}    	
    }
    
	/**
	 * Called from the execute() loop; starts at most one transcode at a time. Files that need no
	 * transcoding are queued for upload straight away.
	 */
	private void transcode_next() {
		int numSourceFiles;
		synchronized (mSortedSourceFiles) {
			numSourceFiles = mSortedSourceFiles.size(); 
		}
		if (!mTranscodingInProgress && mTaskState.mCurrentTranscodingFile != numSourceFiles) {
			log("transcode_next enter");
			SourceFile srcFile = getSourceFile(mTaskState.mCurrentTranscodingFile);
			// Skipped files advance the index immediately and are saved, so a restart does not
			// revisit them.
			if (!srcFile.transcodingNeeded()) {
				addFileToUpload(srcFile);
				mTaskState.mCurrentTranscodingFile++;
				saveTaskState();
			} else {
				File destFile = new File(srcFile.getUploadPath());
				// stale file check
				if (destFile.exists()) {
					destFile.delete();
				}
				log("transcode_next: starting new transcode, title='" + srcFile.getTitle() + "' upload path='" + srcFile.getUploadPath() + "'");
				// The flag is set before the thread starts, so the next loop pass cannot launch a
				// second transcode.
				mTranscodingInProgress = true;
				mTranscodingThread = new Thread(null, mTranscodeTask, "TranscodeTask");
				mTranscodingThread.start();
			}
		}
	}

	/**
	 * Transcodes the file at mCurrentTranscodingFile into its upload path on the worker thread.
	 * Cut videos are stream-copied; other videos are re-encoded at a size and bitrate set by
	 * mTranscodingType. The source orientation matrix is then written into the output. Every
	 * failure is rethrown as RuntimeException for mTranscodeTask.
	 */
	private void do_trancode_task() {
		SourceFile srcFile = getSourceFile(mTaskState.mCurrentTranscodingFile);
		File sourceFile = new File(srcFile.getPath());
		mCurrentTranscodeFileSize = sourceFile.length();
		
		File destFile = new File(srcFile.getUploadPath());
		Log.i("UPLOAD", "do_trancode_task starting to transcode file, path=" + srcFile.getPath());

		EncoderFFMPEG enc;
		try {
			enc = new EncoderFFMPEG();
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}

		try {
			enc.setCallbacks(mTranscoderCallback);

			int width = srcFile.getWidth();
			int height = srcFile.getHeight();
			
			long timeLength = srcFile.getDuration();

			// Dimensions and duration read from the file replace the ones in the settings, and the
			// duration is stored back on the source file.
			if (enc.ffmpegPrepareGetVideoData(sourceFile.getPath())) {
				VideoInfo vi = enc.ffmpegGetVideoInfo();
				width = vi.getWidth();
				height = vi.getHeight();

				srcFile.setDuration(vi.getDuration());
				timeLength = vi.getDuration();
			} else {
				Log.e("UPLOAD", "e2: Unable to read video data from " + sourceFile.getPath());
				throw new RuntimeException("Unable to read video data from " + sourceFile.getPath());
			}

			if (!mTranscodingType.equals(HCMovieTranscodingType.High)) {
			}

			// Cuts keep the original streams and only trim by the start and end times.
			if (srcFile.isVideoCut()) {
				// if we video cut upload result as is without re-encoding
				enc.ffmpegPrepareEncode();
				enc.ffmpegSetVideoCodec("copy");
				enc.ffmpegSetAudioCodec("copy");
				enc.ffmpegSetStartTime(srcFile.getVideoCutStart());
				enc.ffmpegSetDuration(srcFile.getVideoCutEnd() - srcFile.getVideoCutStart());
			} else {
				// encode video to 15fps at 360 or 20fps at 480 maintaining aspect ratio
				enc.ffmpegPrepareEncode();
				enc.ffmpegSetVideoCodec("mpeg4");
				enc.ffmpegSetAudioCodec("mp2");

				double seconds = timeLength / 1000.0;
				// Average bitrate in bits per second from size and duration. Example: 30,000,000
				// bytes over 60 s gives 4,000,000.
				int originalBitrate = (int) (mCurrentTranscodeFileSize / seconds * 8);
				
				switch (mTranscodingType) {
				case Performance:
					int desiredBitrate = 1024 * 1024;
					// The target is lowered to 80% of the source when the source is within 10% of
					// it. Example: a 1,000,000 bps source under the 1,048,576 target gets 800,000,
					// and sources already at or below the target keep their own rate.
					if (originalBitrate < desiredBitrate * 1.1)
						desiredBitrate = (int) (originalBitrate * 0.8);
					if (originalBitrate <= desiredBitrate)
						desiredBitrate = originalBitrate;
					enc.ffmpegSetVideoBitrate(desiredBitrate);	//1,048,576 = 1MB
					enc.ffmpegSetVideoFramerate(15);
					if (width > 360) {
						// Width is capped at 360 and height is scaled to keep the aspect ratio,
						// rounded down to a multiple of 8. Example: 1280x720 becomes 360 x (259200
						// / 1280 / 8 * 8) = 360x200.
						height = (360 * height / width / 8) * 8; // divisible by 8
						width = 360;
					}
					break;
				case Balanced:
					desiredBitrate = 2 * 1024 * 1024;
					if (originalBitrate < desiredBitrate * 1.1)
						desiredBitrate = (int) (originalBitrate * 0.8);
					if (originalBitrate <= desiredBitrate)
						desiredBitrate = originalBitrate;
					enc.ffmpegSetVideoBitrate(desiredBitrate); //ffmpegSetVideoBitrate: 2,097,152 = 2MB
					enc.ffmpegSetVideoFramerate(20);
					if (width > 480) {
						height = (480 * height / width / 8) * 8; // divisible by 8
						width = 480;
					}
					break;
				case High:
					break;
				}
			}

			enc.ffmpegSetAudioSampleRate(22050);
			enc.ffmpegSetVideoSize(width, height);
			if (srcFile.isVideoCut()) {
				Log.i("UPLOAD", "do_trancode_task isVideoCut = true");
				enc.ffmpegSetStartTime(srcFile.getVideoCutStart());
				enc.ffmpegSetDuration(srcFile.getVideoCutEnd() - srcFile.getVideoCutStart());
			} else {
				enc.ffmpegSetDuration(srcFile.getDuration());
			}

			Log.i("UPLOAD", "do_trancode_task currentFile path = '" + sourceFile.getPath() + "' uploadFile path = '" + destFile.getPath() + "'");
			if (!enc.ffmpegEncodeFile(sourceFile.getPath(), destFile.getPath())) {
				Log.e("UPLOAD", "e3: Error transcoding " + sourceFile.getPath());
				if (srcFile.isVideoCut())
					throw new RuntimeException("Cannot cut video " + sourceFile.getPath());
				else
					throw new RuntimeException("Error transcoding vieo " + sourceFile.getPath());
			}

			VideoAffineTransform transform;
			// Cut videos get a plain rotation by the requested angle, rotated server files combine
			// their stored angle with the requested one, and other files keep the source matrix
			// unchanged.
			if (srcFile.isVideoCut()) {	// for cut videos use the exact rotation angle
				transform = HCUtils.getRotationTransform(width, height, srcFile.getTranscodingRotation());
			} else {
				if (srcFile.getType().equals(SourceFile.Type.Server) && srcFile.getTranscodingRotation() != 0) {
					int angle = HCUtils.getAngleFromTransform(EncoderFFMPEG.getTransformMatrix(sourceFile.getPath()));
					// Example: a stored angle of 270 plus a requested 180 gives 450, which is
					// brought back to 90.
					angle += srcFile.getTranscodingRotation();
					if (angle >= 360)
						angle -= 360;
					else if (angle < 0)
						angle += 360;

					transform = HCUtils.getRotationTransform(width, height, angle); 	
				} else {
					transform = EncoderFFMPEG.getTransformMatrix(sourceFile.getPath());
				}
			}
			EncoderFFMPEG.setTransformMatrix(destFile.getPath(), transform);
		} catch (Throwable t) {
      		Log.e("UPLOAD", "e4: in do_transcode_task" + t.getMessage());
      		throw new RuntimeException(t.getMessage());
		} finally {
			if (enc != null) {
				try {
	      			enc.release();
	      		} catch (Throwable t) {
	      		}
			}
		}

		// These updates run only after a successful encode, so a failed file is never queued for
		// upload.
		mTaskState.mCurrentTranscodingFile++;
		
		mCompletedTranscodingSize += mCurrentTranscodeFileSize;

		addFileToUpload(srcFile);
		
		// Cleared after the file is queued, so when execute() sees the flag drop the file is
		// already in mUploadFiles.
		mTranscodingInProgress = false;

		saveTaskState();
	}

	private Thread mUploadingThread;
	
	private void startUploadThread() {
		mUploadingThread = new Thread(null, mUploadTask, "UploadTask");
		mUploadingThread.start();
	}

	/**
	 * Resets the upload counters for a fresh run; upload_next starts the actual work.
	 */
	private void start_uploading() {
		mTaskState.mCompletedUploadingSize = 0;
		mTaskState.mCurrentUploadingFile = 0;
		mTaskState.mUploadedSize = 0;
		mSendErrorCounter = 0;

		mTaskState.mUploadingInProgress = false;
	}

	/**
	 * After a restart, relaunches the upload thread only if a file was mid-upload. The part size
	 * and compression ratio are not in the saved state, so they are recomputed from the source
	 * file first.
	 */
	private void restart_file_uploading() {
		if (mTaskState.mCurrentUploadingFile < mSortedSourceFiles.size()) {
			SourceFile srcFile = getSourceFile(mTaskState.mCurrentUploadingFile);
			if (mTaskState.mUploadingInProgress) {
				mBucketName = "uploads.highlightcam";
				mCurrentUploadFileSize = srcFile.uploadLength();
				// Upload length divided by original length; UploaderCallback and upload_part use
				// it to convert sent bytes to original-size bytes.
				mCurrentFileCompression = (double) mCurrentUploadFileSize/srcFile.originalLength();
				
				startUploadThread();
			}
		}
	}
	
	/**
	 * Opens a new S3 multipart upload for the current file and stores its key and upload id in the
	 * saved state, so later parts, including parts sent after a restart, reuse them.
	 */
	private void start_file_uploading() {
		SourceFile srcFile = getSourceFile(mTaskState.mCurrentUploadingFile);
		String path = srcFile.getPath();
		int dotPos = path.lastIndexOf('.');
		if (dotPos < 0) {
			path = "";
		} else {
			path = path.substring(dotPos);
		}

		// A new key is built each time from the device id, a timestamp, a random UUID and the
		// source's extension including the dot, or no extension when the path has no dot. Example:
		// a path ending in a.mp4 gives a key ending in .mp4.
		mTaskState.mKey = "iphonefiles/" + mDeviceUUID + '_' + System.currentTimeMillis() + '/'
				+ UUID.randomUUID() + path;

		mTaskState.mUploadedPartsEtags.clear();

		mBucketName = "uploads.highlightcam";

		InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(mBucketName,	mTaskState.mKey);
		initRequest.setCannedACL(CannedAccessControlList.PublicRead);
		InitiateMultipartUploadResult initResults = getAmazonS3Client().initiateMultipartUpload(initRequest);
		mTaskState.mUploadId = initResults.getUploadId();	
		
		
		mCurrentUploadFileSize = srcFile.uploadLength();
		mCurrentFileCompression = (double) mCurrentUploadFileSize/srcFile.originalLength();
	}

	/**
	 * Closes the multipart upload, then reports the file to the server and stores the returned id
	 * on the source file. Audio is not reported; its key becomes the soundtrack path sent at
	 * finalize. Title cards skip S3 and are reported with their caption.
	 */
	private void end_file_uploading() {
		SourceFile srcFile = getSourceFile(mTaskState.mCurrentUploadingFile);

		if (!srcFile.getType().equals(SourceFile.Type.Title)) {
			AmazonS3Client2 s3 = getAmazonS3Client();

			List<PartETag> partETags = new LinkedList<PartETag>();
			// Part numbers are rebuilt from list positions starting at 1, matching the order in
			// which upload_part appended the ETags.
			for (int i = 0; i < mTaskState.mUploadedPartsEtags.size(); i++) {
				partETags.add(new PartETag(i + 1, mTaskState.mUploadedPartsEtags.get(i)));
			}

			CompleteMultipartUploadRequest req = new CompleteMultipartUploadRequest(mBucketName, mTaskState.mKey, mTaskState.mUploadId, partETags);
			s3.completeMultipartUpload(req);
		}

		if (srcFile.getMediaType() == MediaType.Audio) {
			mMusicRelativePath = mTaskState.mKey;
		} else {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (srcFile.getMediaType() == MediaType.Image) {
				nvps.add(new BasicNameValuePair("width", "0"));
				nvps.add(new BasicNameValuePair("height", "0"));
				nvps.add(new BasicNameValuePair("keep_seconds", "4"));
				if(srcFile.getType().equals(SourceFile.Type.Title)) {
					nvps.add(new BasicNameValuePair("p__caption", srcFile.getTitleText()));
					// A title card has no S3 object, so a fixed value is sent as its video key.
					mTaskState.mKey = "http";
				}
				nvps.add(new BasicNameValuePair("video", mTaskState.mKey));
			} else {
				nvps.add(new BasicNameValuePair("video", mTaskState.mKey));

				EncoderFFMPEG enc = null;
				try {
					// Any failure while reading the uploaded video's dimensions or matrix is
					// swallowed, and the report is still sent with whatever fields were added so
					// far.
					try {
						enc = new EncoderFFMPEG();
					} catch (Throwable t) {
					}

					if (!enc.ffmpegPrepareGetVideoData(srcFile.getUploadPath())) {
						Log.e("UPLOAD", "e5: Unable to read video data from " + srcFile.getPath());
						throw new RuntimeException("Unable to read video data from " + srcFile.getPath());
					}
					VideoInfo vi = enc.ffmpegGetVideoInfo();

					int width = vi.getWidth();
					int height = vi.getHeight();

					nvps.add(new BasicNameValuePair("width", Integer.toString(width)));
					nvps.add(new BasicNameValuePair("height", Integer.toString(height)));

					VideoAffineTransform transform = new VideoAffineTransform();
					try {
						transform = EncoderFFMPEG.getTransformMatrix(srcFile.getUploadPath());
					} catch (Throwable t) {
					}

					// The six matrix values are sent as a JSON object whose values are all quoted
					// strings.
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					sb.append("\"txfa\":\"").append(transform.a).append("\",");
					sb.append("\"txfb\":\"").append(transform.b).append("\",");
					sb.append("\"txfc\":\"").append(transform.c).append("\",");
					sb.append("\"txfd\":\"").append(transform.d).append("\",");
					sb.append("\"txftx\":\"").append(transform.tx).append("\",");
					sb.append("\"txfty\":\"").append(transform.ty).append("\"");
					sb.append("}");

					nvps.add(new BasicNameValuePair("transform", sb.toString()));
				} catch (Throwable t) {
				} finally {
					if (enc != null) {
						try {
							enc.release();
						} catch (Throwable t) {
						}
					}
				}
			}

			// The reply must carry highlight_uuid; otherwise the upload fails with an
			// invalid-response error.
			JSONObject json = SigningManager.getInstance().uploadSuccess(nvps);
			String srcUUID;
			try {
				srcUUID = json.getString("highlight_uuid");
			} catch (JSONException e) {
  		      	Log.e("UPLOAD", "e6: Error uploading " + srcFile.getPath());
  		        throw new RuntimeException("Error uploading " + srcFile.getPath() + " - invalid server response");
			}

			srcFile.setUuid(srcUUID);
			// The settings now hold the new id, so the next saveTaskState writes them to disk as
			// well.
			mSettingsModified = true;

			if (!srcFile.isVideoCut()) {
				boolean selfOpenedDB = false;
				// The database is opened only when it is closed, and closed again only if this
				// method opened it.
				if (!HCDataBase.isDBOpen()) {
					HCDataBase.getInstance().openDataBase(mService);
					
					selfOpenedDB = true;
				}
				
				HCDataBase.getInstance().setUUIDForLocalFileWithQuality(srcUUID, srcFile.getHashId(), srcFile.getPath(), mTranscodingType);

				if (selfOpenedDB)
					HCDataBase.getInstance().closeDataBase();
			}
		}

		mTaskState.mUploadedPartsEtags.clear();
	}

	private long mCurrentUploadFileSize = 0;

	/**
	 * Upload a file segment to the server. Returns the size of the uploaded
	 * segment, 0 if no segment is left, or -1 if the upload was interrupted.
	 */
	private long upload_part(int partNum) {
		// Example: a 14,000,000-byte file is sent as parts of 6,000,000, 6,000,000 and 2,000,000
		// bytes, and the fourth call returns 0.
		long partSize = Math.min(mCurrentUploadFileSize - mTaskState.mUploadedSize, MAX_PART_SIZE);
		if (partSize <= 0) {
			partSize = 0;
		} else {
			Log.i("UPLOAD", "upload_part partSize=" + partSize);
			SourceFile srcFile = getSourceFile(mTaskState.mCurrentUploadingFile);
			AmazonS3Client2 s3 = getAmazonS3Client();

			UploadPartRequest uploadRequest = new UploadPartRequest();

			// Progress is counted per part; bytes from finished parts are already in
			// mCompletedUploadingSize.
			mUploaderCallback.mSize = 0;
			
			uploadRequest.setProgressListener(mUploaderCallback);

			uploadRequest.setBucketName(mBucketName);
			uploadRequest.setKey(mTaskState.mKey);
			uploadRequest.setUploadId(mTaskState.mUploadId);
			uploadRequest.setPartNumber(partNum);
			uploadRequest.setPartSize(partSize);
			uploadRequest.setFile(new File(srcFile.getUploadPath()));
			uploadRequest.setFileOffset(mTaskState.mUploadedSize);
			
            UploadPartResult res = null;
            // Retries the same part until S3 answers. Each pass without a network, and each
            // failure, first waits 50 ms, and an interrupt or a stopping task makes the call
            // return -1.
            do {
                try {
					if (!UploadService.mIsNetworkAvailable) {
						if (!waitAndCheckForInterrupt())
							return -1;
					} else {
           		 		res = s3.uploadPart(uploadRequest);
					}
	            } catch (Throwable t) {
					mSendErrorCounter++;
	            	String error = t.getMessage() + " (" + mSendErrorCounter + ")";
					setS3Error(error);
					Log.e("UPLOAD", "e11: S3 Error " + error);

					if (!waitAndCheckForInterrupt())
						return -1;
					
	                if (isTaskStopping()) {
	                	return -1;
	                }
	            }
	        } while (res == null);
            // A successful part replaces any earlier error text.
            setS3Error("uploading");
			String etag = res.getETag();
			if (etag == null) {
				Log.e("UPLOAD", "e7: Error uploading, etag is null, file = " + srcFile.getPath());
				throw new RuntimeException("e7: Error uploading, etag is null, file = " + srcFile.getPath());
			}
			mTaskState.mUploadedPartsEtags.add(etag);
			mTaskState.mUploadedSize += partSize;
			
			// Completed bytes advance in original-size units, matching mTotalSizeToUpload.
			mTaskState.mCompletedUploadingSize += partSize/mCurrentFileCompression;
		}
		
		return partSize;
	}

    /**
     * For a file that is not uploaded, its whole upload length is counted as done, so overall
     * progress can still reach the total.
     */
    private void updateUploadedFileProgress(SourceFile srcFile) {
		mUploaderCallback.mSize = srcFile.uploadLength();
		if (mUploaderCallback.mSize != 0) {
			mUploaderCallback.updateProgress();
		}
		mTaskState.mCompletedUploadingSize += mUploaderCallback.mSize;    	
    }
    
	private String mUploadError = "";
	public String getUploadError() {
		synchronized (mUploadError) {
			return mUploadError;
		}
	}

	/**
	 * Runs on the upload thread; any failure is recorded, moves the task to ERROR and stops the
	 * other worker.
	 */
	Runnable mUploadTask = new Runnable() { public void run() {
		try {
			do_upload_task();
		} catch (Throwable t) {
			synchronized (mUploadError) {
				Log.e("UPLOAD", "Error: " + t.toString());
				mUploadError = t.toString();
				setState(UploadManager.TaskState.ERROR, t.toString());
				interruptProcessing();
			}
		}
	}};

	/**
	 * Called from the execute() loop; starts at most one upload thread, and only for a file that
	 * transcoding has already queued.
	 */
	private void upload_next() {
		int num;
		synchronized (mTaskState.mUploadFiles) {
			num = mTaskState.mUploadFiles.size(); 
		}
	    
		if (!mTaskState.mUploadingInProgress && mTaskState.mCurrentUploadingFile != num) {
			log("upload_next enter");
			SourceFile srcFile;
			synchronized (mTaskState.mUploadFiles) {
				srcFile = mTaskState.mUploadFiles.get(mTaskState.mCurrentUploadingFile); 
			}
			// Files that should not be uploaded are counted as done and skipped on the execute
			// thread without starting a worker.
			if (!srcFile.shouldUpload()) {
				log("upload_next: title='" + srcFile.getTitle() + "', does not need uploading, type=" + srcFile.getType());
				updateUploadedFileProgress(srcFile);
				mTaskState.mCurrentUploadingFile++;
			} else {
				log("upload_next: starting new upload title='" + srcFile.getTitle() + "'");
				mTaskState.mUploadingInProgress = true;
				mTaskState.mPartNumber = 1;
				startUploadThread();
			}
		}
	}
    
	boolean mSettingsModified = false;
	/**
	 * Writes the state, and the settings when they changed, for movie tasks only. It locks this
	 * object and the state so a save does not interleave with another thread's save.
	 */
	private synchronized void saveTaskState() {
		// state is only saved for movie uploads
		if (mMode == UploadManager.Mode.TASK_MOVIE){
			synchronized (mTaskState) {
				HCUtils.saveObject(mTaskState, "UploadTask_mTaskState");
				mTaskState.update();
				if (mSettingsModified)
					HCUtils.saveObject(mSettings, "UploadTask_mSettings");
			}
			mSettingsModified = false;
		}
	}
	
	
	/**
	 * Uploads every part of the current queued file, then closes and reports it. The part number
	 * in the saved state lets a restarted task continue from the next unsent part.
	 */
	private void do_upload_task() {
		SourceFile srcFile;
		synchronized (mTaskState.mUploadFiles) {
			srcFile = mTaskState.mUploadFiles.get(mTaskState.mCurrentUploadingFile); 
		}
		if (srcFile.uploadingNeeded()) {
			// Only a fresh file opens a new multipart upload; a resumed one keeps its saved key
			// and upload id.
			if (mTaskState.mPartNumber == 1)
				start_file_uploading(); 

			Log.i("UPLOAD", "do_upload_task starting to upload file, path=" + srcFile.getPath());
			while (true) {
				// A positive result is bytes sent, 0 means the file is complete, and a negative
				// result leaves the in-progress flag set and returns.
				long partResult = upload_part(mTaskState.mPartNumber);
				if (partResult <= 0) {
					if (partResult < 0)
						return; // error
					else
						break;
				}
				mTaskState.mPartNumber++;
				// Saved after every part so a restart loses at most the part in flight.
				saveTaskState();
				Log.i("UPLOAD", "upload_part is finished");
			}
			end_file_uploading();
		} else if (srcFile.getType().equals(SourceFile.Type.Title)) {
			end_file_uploading();
		} else {
			updateUploadedFileProgress(srcFile);
		}

		// The per-file counter is reset before the index advances, so the next file starts at
		// offset 0.
		mTaskState.mUploadedSize = 0;
		
		mTaskState.mCurrentUploadingFile++;
		mTaskState.mUploadingInProgress = false;

		saveTaskState();
	}

	/**
	 * For movie tasks, sends one request listing all uploaded ids in the user's order plus the
	 * movie options, records the returned movie as not ready, and clears the current selection.
	 * Both task modes then end at 100% and FINISHED with the saved state removed.
	 */
	private void finalize_uploading() {
		if (mMode == UploadManager.Mode.TASK_MOVIE) {

			String[] FOCUS_TYPES = {"Default", "Face", "Action", "Voice" };

			HCMovieOrientationType localOrientationType = mOrientationType;
			// Undetected or mixed orientation is sent as landscape.
			if (localOrientationType == HCMovieOrientationType.NotDetected || localOrientationType == HCMovieOrientationType.Both)
				localOrientationType = HCMovieOrientationType.Landscape;

			// check if any of the sources originally had text overlays. if so we'll have to generate clip instructions with text overlays
			JSONArray clipInstructions = null;
			// Clip instructions are built only when some non-title source carries overlay text.
			for (UploadSettings.SourceFile sourceFile : mSourceFiles) {
				if (!sourceFile.getType().equals(UploadSettings.SourceFile.Type.Title) && sourceFile.getTitleText() != null) {
					clipInstructions = new JSONArray();
					break;
				}
			}

			// generate uuids list parameter
			StringBuffer uuids = new StringBuffer();
			boolean first = true;
			// Ids are joined with ':' in the user's order; audio is left out because it goes in
			// soundtrack_url.
			for (int i = 0; i < mSourceFiles.size(); i++) {
				SourceFile sourceFile = mSourceFiles.get(i);

				if (!sourceFile.getMediaType().equals(MediaType.Audio)) {	// music should only be added to the music parameter not to uuids list
					String uuid = sourceFile.getUuid();
					if (!first)
						uuids.append(':');
					first = false;
					uuids.append(uuid);

					if (clipInstructions != null) {
						try {
							JSONObject clipInstruction = new JSONObject();
							clipInstruction.put("uuid", uuid);
							if (sourceFile.getTitleText() != null && !sourceFile.getType().equals(UploadSettings.SourceFile.Type.Title))
								clipInstruction.put("p__text_overlay", sourceFile.getTitleText());
							clipInstructions.put(clipInstruction);
						} catch (JSONException e) {
							Log.e("UPLOAD", "e8: Unable to add text overlay to the clip " + sourceFile.getPath());
							throw new RuntimeException("Unable to add text overlay to the clip " + sourceFile.getPath());
						}
					}
				}
			}

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("uuids", uuids.toString()));
			
			nvps.add(new BasicNameValuePair("p__target_duration", mDuration));
			// mFocusTypeId indexes this four-entry array, so it must be 0..3.
			nvps.add(new BasicNameValuePair("theme_mode", FOCUS_TYPES[mFocusTypeId]));
			nvps.add(new BasicNameValuePair("fit_duration", "1"));
			nvps.add(new BasicNameValuePair("film_name", mMovieName));
			nvps.add(new BasicNameValuePair("title", mMovieName));
			nvps.add(new BasicNameValuePair("p__page_orientation", localOrientationType.toString().toLowerCase()));
			nvps.add(new BasicNameValuePair("cost", "" + mCost));
			nvps.add(new BasicNameValuePair("user_device", mDeviceUUID));
			nvps.add(new BasicNameValuePair("p__quality", mTranscodingType.toString().toLowerCase()));
			
			// The balance is sent as a fraction only when positive. Example: 75 is sent as 0.75.
			if (mSoundBalance > 0 )
				nvps.add(new BasicNameValuePair("p__volume_balance", "" + mSoundBalance/100.0f));
			
			if (mPushToken != null) {
				nvps.add(new BasicNameValuePair("push_service", "c2dm"));
				// The push token is sent Base64-encoded from its platform-default byte encoding.
				nvps.add(new BasicNameValuePair("token_b64", ServiceUtils.toBase64(mPushToken.getBytes())));
			}
			
			if (mMusicRelativePath != null) {
				nvps.add(new BasicNameValuePair("soundtrack_url", mMusicRelativePath));
			}
			
			if (mRumblefishID != null && mRumblefishID.length() > 0) {
				nvps.add(new BasicNameValuePair("rumblefish_media_id", mRumblefishID));
				if (mRumblefishLicense != null && mRumblefishLicense.length() > 0) {
					nvps.add(new BasicNameValuePair("rumblefish_license_terms_id", mRumblefishLicense));
				} else {
					// A media id without license terms is sent with a placeholder terms value.
					nvps.add(new BasicNameValuePair("rumblefish_license_terms_id", "NOT AVAILABLE"));
				}
			}
			
			if (mMovieTheme != null) {
				nvps.add(new BasicNameValuePair("p__filter", mMovieTheme));
			}

			if (clipInstructions != null) {
				JSONObject instructions = new JSONObject();
				try {
					instructions.put("clip_instructions", clipInstructions);
					nvps.add(new BasicNameValuePair("p__instructions", instructions.toString()));
					Log.w("TEST", "w1 JSON INSTRUCTIONS: " + instructions.toString());
				} catch (JSONException e) {
					Log.e("UPLOAD", "e10: Unable to add text overlay to the movie");
					throw new RuntimeException("Unable to add text overlay to the movie");
				}
			}

			// The reply must carry highlight_uuid for the movie to be stored locally; if it does
			// not, the JSONException is swallowed and the task still finishes.
			JSONObject json = SigningManager.getInstance().sendFinalize(nvps);

			String movieUUID;
  		    try {
				movieUUID = json.getString("highlight_uuid");
				
				boolean selfOpenedDB = false;
				if (!HCDataBase.isDBOpen()) {
					HCDataBase.getInstance().openDataBase(mService);
					selfOpenedDB = true;
				}
					
				HCDataBase.getInstance().addNotReadyMovie(movieUUID, mMovieName);
				
				HCSettings.getInstance(mService).incrementCreatedMoviesCount();

				HCUtils.clearAllCurrentMovieData(mService);
				HCMediaFilesWatcher.getInstance().saveSelectedFiles(mService);

				if (selfOpenedDB)
					HCDataBase.getInstance().closeDataBase();
			} catch (JSONException e) {
			}
		}

		// Both workers have ended by now, so their references are dropped.
		mUploadingThread = mTranscodingThread = null;

		// Goes through the 99..100 mapping so the final value is exactly 100.
		setProgress(FINALIZING_MAX_PROGRESS, FINALIZING_MAX_PROGRESS, FINALIZING_MIN_PROGRESS, FINALIZING_MAX_PROGRESS, false);
		setState(UploadManager.TaskState.FINISHED);
		
		deleteSavedState();
	}
	
	private void deleteSavedState() {
		HCUtils.deleteTempFile("UploadTask_mTaskState");
		HCUtils.deleteTempFile("UploadTask_mSettings");
	}
	
	/**
	 * Interrupts whichever worker threads are marked in progress and clears their flags, so the
	 * execute loop can start new work after a stop is lifted.
	 */
	private synchronized void interruptProcessing() {
		Log.w("UPLOAD", "w2: interruptProcessing");
		
		if(mTaskState.mUploadingInProgress) {
			Log.w("UPLOAD", "interruptProcessing cancelling upload in progress");
			mUploadingThread.interrupt();
			mUploadingThread = null;
			mTaskState.mUploadingInProgress = false;
		}
		
		if(mTranscodingInProgress) {
			Log.w("UPLOAD", "interruptProcessing cancelling transcoding in progress");
			mTranscodingThread.interrupt();
			mTranscodingThread = null;
			mTranscodingInProgress = false;
		}
	}

	/**
	 * Sleeps up to 50 ms on this object's monitor, so resume() or cancel() can wake it early.
	 * Returns false, after stopping both workers, when the waiting thread is interrupted.
	 */
	private synchronized boolean waitAndCheckForInterrupt() {
		boolean interrupted;

		try {
			wait(50);
			interrupted = false;
		} catch (InterruptedException e) {
			Log.e("UPLOAD", "e12: interrupted in waitAndCheckForInterrupt -- " + e.toString());
			interruptProcessing();
			interrupted = true;
		}
		
		return !interrupted;
	}

	
	/**
	 * Runs the task until it finishes, fails or is stopped.
	 */
	public void execute() {
		// Both the first run and a restarted run sign in with the saved session before any upload
		// request.
		SigningManager.getInstance().loginToHCServer(mUserName, mPassword, mSessionId);
		try {
			while (true) {
				// Only STARTED, TRANSCODING_AND_UPLOADING and FINALIZE_UPLOADING loop or act; any
				// other state ends the call.
				switch (mState) {
				case STARTED:
					start_processing();
					continue;
				case TRANSCODING_AND_UPLOADING:
					{
						// Starts true only when both a transcode and an upload are running.
						boolean anyInProgress = (mTranscodingInProgress && mTaskState.mUploadingInProgress);
						if (!anyInProgress) {
							// wait while transcoding if every transcoded file has already been uploaded
							boolean waitingForTranscoding;
							if (mTranscodingInProgress) {
								int num;
								synchronized (mTaskState.mUploadFiles) {
									num = mTaskState.mUploadFiles.size(); 
								}
								// With a transcode running and every queued file already uploaded,
								// the loop waits for the next file instead of spinning.
								waitingForTranscoding = num == mTaskState.mCurrentUploadingFile;
							} else {
								waitingForTranscoding = false;
							}
							anyInProgress = waitingForTranscoding;
						}

						if (anyInProgress) {
							if (!waitAndCheckForInterrupt())
								return;
						}

						if (!checkTaskRunning())
							return;

						transcode_next();

						if (!checkTaskRunning())
							return;

						upload_next();

						if (!checkTaskRunning())
							return;
					}

					// Done when every sorted file has passed through the upload stage.
					if (mTaskState.mCurrentUploadingFile == mSortedSourceFiles.size()) {
						setState(UploadManager.TaskState.FINALIZE_UPLOADING);
					}
					continue;
				case FINALIZE_UPLOADING:
					finalize_uploading();
					break;
				}
				return;
			}
		} catch (RuntimeException e) {
			setState(UploadManager.TaskState.ERROR, e.getMessage());
			interruptProcessing();
			
			return;
		} finally {
			// Transcoded output files are deleted when the task finishes, fails or is cancelled,
			// but a movie task keeps them when the service stops, so its restored task can still
			// upload them. Clip tasks are never restored.
			if (!mService.isStopping() || mState == UploadManager.TaskState.CANCELLED || mMode != UploadManager.Mode.TASK_MOVIE)
				clearTranscodedFiles();
		}
	}

	/**
	 * Deletes the output file of every source that needed transcoding; deletion errors are only
	 * logged.
	 */
	public void clearTranscodedFiles() {
		try {
			for(SourceFile srcFile: mSortedSourceFiles) {
				if(srcFile.transcodingNeeded())
					(new File(srcFile.getUploadPath())).delete();
			}
		} catch (Throwable t) {
  			Log.e("UPLOAD", "e13: clearTranscodedFiles" + t.getMessage());
		}
	}

	/**
	 * Return whether the task is for a clip or a movie.
	 */
	@Override
	public UploadManager.Mode getMode() {
		return mMode;
	}

	private void startTimer() {
		mStartTime = System.currentTimeMillis();
		mPausedTime = 0;
	}

	/**
	 * Return the elapsed time, not including waiting time.
	 */
	@Override
	public synchronized long getElapsedTime() {
		// While paused, time is frozen at the moment the pause began. Example: start 1000, pause
		// at 5000 and resume at 8000 moves start to 4000, so at 10000 the elapsed time is 6000.
		long now = System.currentTimeMillis();
		return (mPausedTime > 0) ? (mPausedTime - mStartTime) : (now - mStartTime);
	}

	/**
	 * Pause the task and return the paused count. This method is reentrant.
	 */
	public synchronized int pause() {
		if (mPaused == 0)
			mPausedTime = System.currentTimeMillis();
		++mPaused;
		return mPaused;
	}

	/**
	 * True if the task is paused.
	 */
	public synchronized boolean isPaused() {
		return mPaused > 0;
	}

	/**
	 * Resume the task and return the paused count. If the paused count is 0,
	 * the task is resumed.
	 * 
	 * @return the paused count
	 */
	public synchronized int resume() {
		// Extra resumes are absorbed because the count is clamped at 0. The start time is shifted
		// by the paused span, and waiting workers are woken.
		--mPaused;
		if (mPaused <= 0) {
			mStartTime += System.currentTimeMillis() - mPausedTime;
			mPausedTime = 0;
			mPaused = 0;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}
		return mPaused;
	}

	/**
	 * Cancel the task and return true if the task has been cancelled.
	 */
	public synchronized boolean cancel() {
		// Only a running or paused task can be cancelled. A second cancel still returns true but
		// does not notify or delete again.
		UploadManager.TaskState from = mState;
		if (from != UploadManager.TaskState.FINISHED && from != UploadManager.TaskState.ERROR
				&& from != UploadManager.TaskState.NOT_STARTED) {
			if (from != UploadManager.TaskState.CANCELLED) {
				mState = UploadManager.TaskState.CANCELLED;
				// Paused workers are released so they can see the CANCELLED state and stop.
				if (mPaused > 0) {
					mPaused = 0;
					try {
						notifyAll();
					} catch (Exception e) {
					}
				}
				mService.onStateChange(this, from, mState, null);
				
				deleteSavedState();
			}
			return true;
		}
		return false;
	}

	public Thread getThread() {
		return mThread;
	}

	public void setThread(Thread mThread) {
		this.mThread = mThread;
	} 
}
