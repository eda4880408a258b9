/*
 * Keeps the app-wide catalogue of local image and video files, filtered and sorted views of it,
 * server file lists and the user's selection in one lazily created instance. A load runs as two
 * chained background tasks. The first walks the search directories, drops stale database entries
 * and sends unseen files to the media scanner. The second copies media store rows for new files
 * into the database and reloads the full list. Callers attach callbacks and progress dialogs to
 * the running load, and one handler delivers progress, filtering and callbacks in posting order;
 * the selection persists in a private file.
 */
package com.ixsatix;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.filemanagement.HCFileManagementFilterDialog;
import com.ixsatix.model.HCFriendClipsData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCTitleText;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.rumblefish.models.HCSongData;
import com.ixsatix.service.StateReader;
import com.ixsatix.service.StateWriter;
import com.ixsatix.utilities.HCFilterMediaType;
import com.ixsatix.utilities.HCFilterSortType;
import com.ixsatix.utilities.HCMediaFilterOrder;
import com.ixsatix.utilities.HCMediaReader;
import com.ixsatix.utilities.HCPhoneStorage;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;

public class HCMediaFilesWatcher {
	
	/**
	 * Recomputes the media search directories off the main thread; any failure is swallowed and
	 * the previous directory list is kept. While it runs, updateFiles parks new loads in
	 * STATE_WAITING_FOR_DIRECTORIES instead of starting them.
	 */
	class RefreshFolders extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			try {
				ArrayList<String> dirs = HCUtils.getDirectoriesForMediaFilesSearch();
				setSearchDirs(dirs);
			} catch (Throwable t) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clearing refreshProcess and starting a waiting load happen under the same lock
			// updateFiles uses, so a load requested during the refresh is started here rather than
			// being left parked.
			synchronized(HCMediaFilesWatcher.this) {
				refreshProcess = null;
				if (currentProcess != null && currentProcess.state == LoadMedia.STATE_WAITING_FOR_DIRECTORIES) {
					currentProcess.state = LoadMedia.STATE_PREPARING;
					// Switching back to STATE_PREPARING makes doInBackground run the directory
					// walk first.
					currentProcess.execute();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * One pass of the load pipeline, chosen by state: STATE_PREPARING walks directories and scans,
	 * STATE_PARSING reads the media store. A preparing task is replaced by a fresh parsing task
	 * that inherits its callbacks and dialogs, because an AsyncTask instance can be executed only
	 * once.
	 */
	class LoadMedia extends AsyncTask<Void, Void, Void>
	{
		public static final int STATE_PREPARING = 0;
		public static final int STATE_PARSING = 1;
		public static final int STATE_WAITING_FOR_DIRECTORIES = 2;
		
		public int state = STATE_PREPARING;
		public Context context;
		/**
		 * Files the directory walk found new or changed; set only on the parsing task.
		 */
		public ArrayList<File> newFiles;
		
		/**
		 * Callbacks and dialogs accumulate from every updateFiles call made while this load is in
		 * progress, so one pass serves all of those callers.
		 */
		public ArrayList<Runnable> callbacks = new ArrayList<Runnable>();
		public ArrayList<ProgressDialog> dialogs = new ArrayList<ProgressDialog>();
		/**
		 * Starts true so updateFiles joins this task instead of creating another; cleared when the
		 * parsing stage finishes or the preparing stage fails.
		 */
		public boolean isRunning = true;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			if (state == STATE_PREPARING)
				updateFilteredFiles(context, dialogs);
			else
				parseFilesAfterScanning(context, dialogs, newFiles);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Only the parsing stage ends the load; a preparing task finishes without notifying
			// because it has already handed its callbacks to the parsing task it created.
			if (state == STATE_PARSING)
			{
				synchronized(HCMediaFilesWatcher.this) {
					isRunning = false;
					// These posts queue behind the filtering runnable posted near the end of
					// parseFilesAfterScanning on the same handler, so callbacks run after
					// mediaFiles and shareFiles are refilled.
					for (Runnable callback : callbacks)
						handler.post(callback);
					currentProcess = null;
				}
			}
			super.onPostExecute(result);
		}
	}
	

    /**
     * Created on the first getInstance call; the handler field below binds to that thread's
     * looper.
     */
    private static HCMediaFilesWatcher				instance 					= null;
    
    private LoadMedia								currentProcess				= null;
    private RefreshFolders							refreshProcess				= null;
    
    private ArrayList<String> 						searchDirs 					= null;
    /**
     * Every local file the app database knows after the last parse; null until the first load
     * finishes, which several methods treat as not loaded yet.
     */
    private ArrayList<HCLocalMediaFile> 			files						= null;
    /**
     * mediaFiles and shareFiles are filtered views of files, refilled in place by filterLocalFiles
     * so references returned by their getters stay current.
     */
    private ArrayList<HCLocalMediaFile> 			mediaFiles 					= null;
    private ArrayList<HCLocalMediaFile> 			shareFiles					= null;
    private ArrayList<HCServerMediaFile>			serverFiles					= null;
    private ArrayList<MediaFile>					selectedMediaFiles			= null;
    private ArrayList<HCFriendClipsData>			friendsWithClips			= null;
    private ArrayList<HCLocalMediaFile>				managerLocalFiles			= null;
    private ArrayList<HCServerMediaFile>			managerServerFiles			= null;
    /**
     * Server file lists keyed by friend ID; getServerFilesForFriend returns null for an ID never
     * stored.
     */
    private HashMap<String, ArrayList<HCServerMediaFile>> serverFilesMap		= new HashMap<String, ArrayList<HCServerMediaFile>>();
    
    private HCLocalMediaFile						selectedLocalSong			= null;
    private HCSongData								selectedRumblefishSong		= null;

    /**
     * True when the last parse dropped stale rows, telling callers another load is due.
     */
    private boolean 								shouldUpdateFiles 			= false;
    
    /**
     * Incremented after every parse and every deletion from files, so a caller can compare a saved
     * value to detect that the list changed.
     */
    private int										filesVersion				= 0;
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the instance; progress updates, filtering, parsing-task starts and load
     * callbacks are posted through it.
     */
    private Handler 								handler 					= new Handler();

    /**
     * Shares of a 0 to 100 progress bar: 5 for finding directories, 5 for the walk and filter, 70
     * for media scanning.
     */
    private static final float						PROGRESS_DIR_PARSING		= 5;
    private static final float						PROGRESS_NEW_FILES_FILTER	= 5;
    private static final float						PROGRESS_SCANNING			= 70;
    
    public ArrayList<MediaFile> getSelectedMediaFiles() 
    {
    	// Created lazily, so this getter does not return null even before loadSelectedFiles runs.
    	if (selectedMediaFiles == null)
    		selectedMediaFiles = new ArrayList<MediaFile>();
    	
		return selectedMediaFiles;
	}

	public static HCMediaFilesWatcher getInstance() 
	{
        if (instance == null) 
        	instance = new HCMediaFilesWatcher();
        
        return instance;
    }
    
    /**
     * Synchronized because RefreshFolders and LoadMedia read and replace the directory list from
     * worker threads.
     */
    public synchronized ArrayList<String> getSearchDirs() 
    {
		return searchDirs;
	}

	public synchronized void setSearchDirs(ArrayList<String> searchDirs) 
	{
		this.searchDirs = searchDirs;
	}
	
	public ArrayList<HCLocalMediaFile> getMediaFiles() 
	{
		return mediaFiles;
	}

	public ArrayList<HCLocalMediaFile> getShareFiles() 
	{
		return shareFiles;
	}

	public ArrayList<HCServerMediaFile> getServerFiles() 
	{
		return serverFiles;
	}
	
	public ArrayList<HCServerMediaFile> getServerFilesForFriend(String friendID) {
		return serverFilesMap.get(friendID);
	}
	
	public ArrayList<HCFriendClipsData> getFriendsWithClips() {
		return friendsWithClips;
	}
	
	public ArrayList<HCLocalMediaFile> getManagerLocalFiles() {
		return managerLocalFiles;
	}
	
	public ArrayList<HCServerMediaFile> getManagerServerFiles() {
		return managerServerFiles;
	}
	
	public void setManagerServerFiles(ArrayList<HCServerMediaFile> serverFiles) {
		managerServerFiles = serverFiles;
	}
	
	public void setFriendsWithClips(ArrayList<HCFriendClipsData> friendsWithClips) {
		this.friendsWithClips = friendsWithClips;
	}
	
	public void setServerFiles(ArrayList<HCServerMediaFile> serverFiles) {
		this.serverFiles = serverFiles;
	}
	
	public void setServerFilesForFriend(ArrayList<HCServerMediaFile> serverFiles, String friendID) {
		serverFilesMap.put(friendID, serverFiles);
	}

	public boolean shouldUpdateFiles() 
	{
		return shouldUpdateFiles;
	}

	public void setShouldUpdateFiles(boolean shouldUpdateFiles) 
	{
		// Setting the flag to true is ignored until a first load has filled files; false is always
		// accepted.
		if (shouldUpdateFiles == false || files != null)
			this.shouldUpdateFiles = shouldUpdateFiles;
	}
	
	public HCLocalMediaFile getSelectedLocalSong() {
		return selectedLocalSong;
	}
	
	/**
	 * The local song and the HCSongData song are mutually exclusive: setting either clears the
	 * other, and saveSelectedFiles writes whichever is set.
	 */
	public void setSelectedLocalSong(HCLocalMediaFile selectedLocalSong) {
		this.selectedLocalSong = selectedLocalSong;
		selectedRumblefishSong = null;
	}
	
	public HCSongData getSelectedRumblefishSong() {
		return selectedRumblefishSong;
	}
	
	public void setSelectedRumblefishSong(HCSongData selectedRumblefishSong) {
		this.selectedRumblefishSong = selectedRumblefishSong;
		selectedLocalSong = null;
	}
	
	public int getFilesVersion() {
		return filesVersion;
	}
	
	/**
	 * Builds an OR of LIKE clauses matching any row whose column lies under one of the paths,
	 * doubling single quotes so each SQL literal stays intact. For paths "/a" and "/b's" on column
	 * _data it yields "(_data like '/a/%' ) or (_data like '/b''s/%' )"; an empty list yields an
	 * empty string.
	 */
	private String getDirectoryExpressions(ArrayList<String> paths, String column)
    {
    	StringBuilder filter = new StringBuilder();
    	
    	ArrayList<String> videoDirectories = new ArrayList<String>();

        for (int ndx = 0; ndx < paths.size(); ndx++)
            videoDirectories.add(column + " like '" + paths.get(ndx).replace("'", "''") + "/%' ");
        
        if (!videoDirectories.isEmpty())
        {
            // The iterator loop appends " or " only between expressions and exits after the last
            // one; the isEmpty check above keeps next() from being called on an empty list.
            for (ListIterator<String> dir = videoDirectories.listIterator();;)
            {
            	String directoryExpression = dir.next();
            	
            	filter.append("(" + directoryExpression + ")");
            	
                if (dir.hasNext())
                	filter.append(" or ");
                else
                	break;
            }
        }
        
        return filter.toString();
    }
	
	/**
	 * Counts the whole catalogue, ignoring any filter settings; 0 before the first load.
	 */
	public int getNumberOfMediaFilesWithWideFilterSettings(Context context)
	{
		return files == null ? 0 : files.size();
	}
	
	/**
	 * The reader and writer must be given the same separator and version to read back the saved
	 * selection.
	 */
	private static final String					PERSISTANCE_FILE_NAME		= "selectedFiles.hc";
	private static final String					PERSISTANCE_SEPARATOR		= ":)";
	private static final int 					PERSISTANCE_VERSION			= 0;
	
	/**
	 * Recursively walks dir, adding to newFiles each visible image or video file whose path is
	 * absent from filteredPaths or whose stored hash no longer matches. Every matching path it
	 * meets is removed from filteredPaths, so afterwards the map holds only stored paths not found
	 * on disk. Entries hidden by flag or by a leading dot are skipped, and hidden directories are
	 * not descended into.
	 */
	private void filterFilesInDir(File dir, ArrayList<File> newFiles, HashMap<String, String> filteredPaths) {
		File files[] = null;
		
		// An unreadable directory is treated like an empty one: a thrown exception or a null
		// result just skips it.
		try {
			files = dir.listFiles();
		} catch (Exception e) {}
				
		if (files != null) {
			for (File f : files) {
				if (f.exists()) {
					boolean hidden = f.isHidden() || f.getName().startsWith(".");

					if (!f.isDirectory() && !hidden) {
						if (HCUtils.isVideoFile(f.getPath()) || HCUtils.isImageFile(f.getPath())) {
							if (filteredPaths.containsKey(f.getPath())) {
								// An equal hash means the stored row is current; a different hash
								// sends the file to be parsed again. Both branches remove the path
								// so it is not deleted afterwards.
								if (HCDataBase.getInstance().getHashStringForFilteredFile(f).equals(filteredPaths.get(f.getPath())))
									filteredPaths.remove(f.getPath());
								else {
									newFiles.add(f);
									filteredPaths.remove(f.getPath());
								}
							}
							else {
								newFiles.add(f);
							}
						}
					}
					else if (!hidden)
						filterFilesInDir(f, newFiles, filteredPaths);
				}
			}
		}
	}

	/**
	 * Starts a load or joins the one in progress. A new LoadMedia is created only when none exists
	 * or the current one has finished; otherwise the callback and dialog join the existing task
	 * and are served when it completes. If a folder refresh is running the task is parked in
	 * STATE_WAITING_FOR_DIRECTORIES, and RefreshFolders starts it afterwards.
	 */
	public void updateFiles(final Context context, final ProgressDialog dialog, Runnable callback) 
	{
		boolean shouldExecute = false;

		synchronized(this) {
			if (currentProcess == null || !currentProcess.isRunning) {
				currentProcess = new LoadMedia();
				currentProcess.context = context;
				shouldExecute = true;
			}
			
			if (callback != null)
				currentProcess.callbacks.add(callback);
			if (dialog != null)
				currentProcess.dialogs.add(dialog);
			
			// While a refresh runs, nothing is executed here; RefreshFolders.onPostExecute starts
			// the parked task.
			if (refreshProcess != null) {
				currentProcess.state = LoadMedia.STATE_WAITING_FOR_DIRECTORIES;
				shouldExecute = false;
			}
				
			if (shouldExecute && refreshProcess == null)
				currentProcess.execute();
			else if (refreshProcess != null)
				currentProcess.state = LoadMedia.STATE_WAITING_FOR_DIRECTORIES;
		}
	}
	
	/**
	 * Starts a directory refresh only when neither a refresh nor a load is active, so a refresh
	 * does not overlap a load that began before it.
	 */
	public void refreshFolders() {
		synchronized (this) {
			if (refreshProcess == null && currentProcess == null) {
				refreshProcess = new RefreshFolders();
				refreshProcess.execute();
			}
		}
	}
    
	/**
	 * Posts the update to the handler so the dialogs are touched on its thread rather than on the
	 * worker reporting progress.
	 */
	private void updateProgress(final ArrayList<ProgressDialog> dialogs, final int progress) 
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProgressDialog dialog : dialogs)
					dialog.setProgress(progress);
			}
		});
	}
	
	/**
	 * First stage of a load, run on the LoadMedia worker. It loads stored path-to-hash pairs,
	 * fills searchDirs if not yet known, walks each search directory for new or changed files,
	 * deletes database entries for paths no longer found and picks which new files still need the
	 * media scanner. It then swaps currentProcess for a STATE_PARSING task carrying the same
	 * dialogs and callbacks, and starts it when scanning is done, or at once if nothing needs
	 * scanning.
	 */
	private void updateFilteredFiles(final Context context, final ArrayList<ProgressDialog> dialogs) 
	{		
		try {
			HashMap<String, String> filteredPaths = HCDataBase.getInstance().getFilteredFilePaths(null);
	    	updateProgress(dialogs, 0);
	    	
	    	double time = System.currentTimeMillis();
			Log.e("TEST", "updating started");
			
	    	if (getSearchDirs() == null) {
				setSearchDirs(HCUtils.getDirectoriesForMediaFilesSearch());
			}
	    	
	    	updateProgress(dialogs, (int) (PROGRESS_DIR_PARSING));
	    	
	    	Log.e("TEST", "dirs calculation = " + (System.currentTimeMillis() - time));
	    	time = System.currentTimeMillis();
	    	
	    	ArrayList<File> newFiles = new ArrayList<File>();
			
			for (String dirPath : getSearchDirs()) {
				File dir = new File(dirPath);
				
				filterFilesInDir(dir, newFiles, filteredPaths);
			}
			
			Log.e("TEST", "filter files in dir = " + (System.currentTimeMillis() - time));
	    	time = System.currentTimeMillis();
			
			// Paths left in the map were not met by the walk, so their rows are removed.
			for (String path : filteredPaths.keySet()) {
				HCDataBase.getInstance().deleteFilteredFilePath(path);
			}
			
			Log.e("TEST", "delete old files = " + (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
	    	
			HashSet<String> scannedFilesUUIDs = HCDataBase.getInstance().getAllScannedScanedFilesUUIDs();
			final HashSet<String> pathsToScan = new HashSet<String>();
			
			// With no scanned-file records at all, nothing is sent to the scanner;
			// parseFilesAfterScanning then checks each loaded file against the disk instead and
			// records it as scanned.
			if (scannedFilesUUIDs.size() > 0) {
				for (File newFile : newFiles) {
					if (!scannedFilesUUIDs.contains(HCDataBase.getInstance().scannedFileUUIDFromFile(newFile)))
						pathsToScan.add(newFile.getAbsolutePath());
				}
			}
			
			updateProgress(dialogs, (int) (PROGRESS_DIR_PARSING + PROGRESS_NEW_FILES_FILTER));
			
			// The parsing task reuses the current lists of dialogs and callbacks, so callers who
			// joined during this stage are still notified.
			synchronized (this) {
				final LoadMedia task = new LoadMedia();
				task.context = context;
				task.state = LoadMedia.STATE_PARSING;
				task.newFiles = newFiles;
				task.dialogs = currentProcess.dialogs;
				task.callbacks = currentProcess.callbacks;
				task.isRunning = true;
				currentProcess = task;
			}
			
			final int filesNumber = pathsToScan.size();
			
			if (filesNumber == 0) {
				// The start is posted so execute is called on the handler's thread rather than
				// this worker, as AsyncTask requires execute on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (HCMediaFilesWatcher.this) {
							currentProcess.execute();
						}
					}
				});
			}
			else {
				String[] scanPaths = new String[pathsToScan.size()];
				pathsToScan.toArray(scanPaths);
				MediaScannerConnection.scanFile(context.getApplicationContext(), scanPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
					
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// Progress is computed before the path is removed, so for 4 files the
						// callbacks report 10, 27, 45 and 62, each finished file adding 70 / 4 =
						// 17.5.
						updateProgress(dialogs, (int) (PROGRESS_DIR_PARSING + PROGRESS_NEW_FILES_FILTER + (filesNumber - pathsToScan.size()) * (PROGRESS_SCANNING / filesNumber)));
						
						pathsToScan.remove(path);
						// Recording the file as scanned keeps later loads from sending it to the
						// scanner again.
						HCDataBase.getInstance().addFileToScannedFiles(new File(path));
						
						// The last completed scan starts the parsing task.
						if (pathsToScan.size() == 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									synchronized (HCMediaFilesWatcher.this) {
										currentProcess.execute();
									}
								}
							});
						}
					}
				});
			}
		}
		catch (Exception e) {
			// On failure the load ends here: files becomes an empty list, the task is marked
			// finished and each callback is still posted, so waiting callers are notified.
			files = new ArrayList<HCLocalMediaFile>();
			synchronized (this) {
				currentProcess.isRunning = false;
				for (Runnable callback : currentProcess.callbacks)
					handler.post(callback);
				currentProcess = null;
			}
		}
	}
	
	/**
	 * Second stage of a load, run on the STATE_PARSING worker. It queries the media store for the
	 * new files, stores each returned row through HCDataBase, reloads files from the database and
	 * then posts filtering of the media and share views. The scanned-file set is read again here,
	 * so it includes files the scanner stage recorded.
	 */
	private void parseFilesAfterScanning(Context context, ArrayList<ProgressDialog> dialogs, ArrayList<File> newFiles) {
		Cursor videoCursor, videoCursorInternal, imageCursor, imageCursorInternal, commonVideoCursor, commonImageCursor;
		
		HashSet<String> scannedFilesUUIDs = HCDataBase.getInstance().getAllScannedScanedFilesUUIDs();
		
		// the media scanner phase only ran before parsing when files had been scanned earlier
		float VIDEO_PROGRESS_START = PROGRESS_DIR_PARSING + PROGRESS_NEW_FILES_FILTER;
		if (scannedFilesUUIDs.size() > 0)
			VIDEO_PROGRESS_START += PROGRESS_SCANNING;
		
		// With earlier scans, parsing fills 80 to 100; on a first run it fills 10 to 80 and the
		// disk check below fills 80 to 100.
		float imageEndProgress = scannedFilesUUIDs.size() > 0 ? 100 : 80;
		
		updateProgress(dialogs, (int) (VIDEO_PROGRESS_START));
		try {
			// look up the new files in the media store
			String directoryExpressionVideo = "_data IN (";
	    	String directoryExpressionImage = "_data IN (";
	    	
	    	StringBuilder videoPaths = new StringBuilder();
	    	StringBuilder imagePaths = new StringBuilder();
	    	
	    	// Each new file goes into the video list, or otherwise the image list, quoted with
	    	// single quotes doubled and followed by a comma; the trailing comma is cut when the IN
	    	// clause is closed.
	    	for (File file : newFiles) {
	    		if (HCUtils.isVideoFile(file.getPath()))
	    			videoPaths.append("'" + file.getPath().replace("'", "''") + "',");
	    		else
	    			imagePaths.append("'" + file.getPath().replace("'", "''") + "',");
	    	}
	    	
	    	float prog = 0;
	    	// The step splits the parsing range over newFiles, one step per returned row: a first
	    	// run with 10 new files moves (80 - 10) / 10 = 7 points per row. Zero new files gives
	    	// a zero step rather than a division by zero.
	    	float progStep = newFiles.size() > 0 ? (imageEndProgress - VIDEO_PROGRESS_START) / (float) newFiles.size() : 0;
	    	
	    	if (videoPaths.length() > 0) {
	    		directoryExpressionVideo += videoPaths.toString().substring(0, videoPaths.length() - 1) + ")";
	    		
	    		videoCursor = HCMediaReader.getVideosCursor(context, HCPhoneStorage.External, directoryExpressionVideo, null);
	    		videoCursorInternal = HCMediaReader.getVideosCursor(context, HCPhoneStorage.Internal, directoryExpressionVideo, null);
	    		// External and internal storage are both queried and read as one cursor.
	    		commonVideoCursor = new MergeCursor(new Cursor[] { videoCursor, videoCursorInternal });
	    		
	    		
	    		if (commonVideoCursor != null && commonVideoCursor.moveToFirst()) {
	    			do {
	    	            prog += progStep;
	    	            Integer progress = (int) (VIDEO_PROGRESS_START + prog);
	    	            
	    	            try {
	    	            	updateProgress(dialogs, progress);
	    	            	// A row that fails to store is skipped so the rest of the batch is
	    	            	// still read.
	    	            	HCDataBase.getInstance().addNewFilteredFile(context, commonVideoCursor);
	    	            }
	    	            catch (Exception e) {}
	    	            
	    	        } while (commonVideoCursor.moveToNext());
	    		}
	    		
	    		if (commonVideoCursor != null)
	    			commonVideoCursor.close();
	    	}
	    	
	    	if (imagePaths.length() > 0) {
	    		directoryExpressionImage += imagePaths.toString().substring(0, imagePaths.length() - 1) + ")";
	    		
	    		imageCursor = HCMediaReader.getImagesCursor(context, HCPhoneStorage.External, directoryExpressionImage, null);
	    		imageCursorInternal = HCMediaReader.getImagesCursor(context, HCPhoneStorage.Internal, directoryExpressionImage, null);
	    		commonImageCursor = new MergeCursor(new Cursor[] { imageCursor, imageCursorInternal });
	    		
	    		if (commonImageCursor != null && commonImageCursor.moveToFirst()) {
	    			do {
	    				prog += progStep;
	    	            Integer progress = (int) (VIDEO_PROGRESS_START + prog);
	    	            
	    	            try {
	    	            	updateProgress(dialogs, progress);
	    	            	HCDataBase.getInstance().addNewFilteredFile(context, commonImageCursor);
	    	            }
	    	            catch (Exception e) {}
	    	        } while (commonImageCursor.moveToNext());
	    		}
	    		
	    		if (commonImageCursor != null)
	    			commonImageCursor.close();
	    	}
			
	    	// files is replaced by everything in the database, not only this batch, so it reflects
	    	// the whole catalogue after the walk's deletions.
	    	files = HCDataBase.getInstance().getAllFilteredFiles();
			
	    }
		catch (Throwable t) {
	    	Log.e("HCMediaFilesWatcher", "HCMediaFilesWatcher::updateFilteredFiles Class: " + t.getClass().getName() + " Message: " + t.getMessage() + " toString: " + t.toString());
	    	files = new ArrayList<HCLocalMediaFile>();
	    }
		
		// Bumped even when parsing failed, since files was then replaced by an empty list.
		filesVersion++;
		shouldUpdateFiles = false;
		
		// Runs only when no file had been recorded as scanned. Walking backwards lets remove(ndx)
		// drop entries without skipping the next one. A row whose file is gone, not a regular
		// file, hidden or of a different size is dropped and flags another update; a matching one
		// is recorded as scanned so later loads use the scanner path. With 20 files each pass adds
		// (100 - 80) / 20 = 1 point.
		if (scannedFilesUUIDs.size() == 0 && files.size() > 0) {
			float step = 0;
			float progressStep = newFiles.size() > 0 ? (100 - imageEndProgress) / files.size() : 0;
			
			for (int ndx = files.size() - 1; ndx >= 0; --ndx) {
				HCLocalMediaFile m = files.get(ndx);
				
				File f = new File(m.getFilePath());
				
				if (!f.exists() || !f.isFile() || f.isHidden() || f.length() != m.getSize()) {
					files.remove(ndx);
					shouldUpdateFiles = true;
					Log.e("TEST", "Data of file from media table is old " + f.getPath());
				}
				else {
					HCDataBase.getInstance().addFileToScannedFiles(new File(m.getFilePath()));
				}
				
				step += progressStep;
				
				updateProgress(dialogs, (int) (imageEndProgress + step));
			}
		}
		
		// filterLocalFiles fills these in place, so they must exist before the posted filtering
		// runs.
		if (mediaFiles == null)
			mediaFiles = new ArrayList<HCLocalMediaFile>();
		if (shareFiles == null)
			shareFiles = new ArrayList<HCLocalMediaFile>();
		
		final Context filterContext = context;
		// Filtering is posted rather than run here, so it touches mediaFiles and shareFiles on the
		// handler's thread, ahead of the load callbacks posted later to the same handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				filterLocalFiles(filterContext, FilesFilter.Media);
				filterLocalFiles(filterContext, FilesFilter.Share);
			}
		});
		
		updateProgress(dialogs, 100);
	}
	
	/**
	 * Removes the file from the catalogue, both filtered views, the manager list and the
	 * selection, then drops its thumbnail and deletes it through HCMediaReader. filesVersion
	 * changes only when the catalogue is loaded, and the selection is saved again only if the file
	 * was selected.
	 */
	public void deleteFile(Context context, HCLocalMediaFile file) {
		if (files != null) {
			files.remove(file);
			filesVersion++;
		}
		if (mediaFiles != null)
			mediaFiles.remove(file);
		if (shareFiles != null)
			shareFiles.remove(file);
		if (managerLocalFiles != null)
			managerLocalFiles.remove(file);
		if (selectedMediaFiles != null && selectedMediaFiles.contains(file)) {
			selectedMediaFiles.remove(file);
			saveSelectedFiles(context);
		}
		
		LocalThumbsLoader.removeThumbCacheForFile(file);
		HCMediaReader.deleteFile(context, file);
	}
	
	/**
	 * Looks the path up in files so the in-memory lists are updated too; a path not in the
	 * catalogue is deleted through HCMediaReader alone. files must be loaded before this is
	 * called, since the loop reads it directly.
	 */
	public void deleteFile(Context context, String filePath) {
		HCLocalMediaFile deleteMe = null;
		
		for (HCLocalMediaFile file : files) {
			if (file.getFilePath().equals(filePath)) {
				deleteMe = file;
				break;
			}
		}
		
		if (deleteMe != null)
			deleteFile(context, deleteMe);
		else
			HCMediaReader.deleteFile(context, filePath);
	}
	
	/**
	 * Rebuilds managerLocalFiles from files, keeping files taken within the LOCAL date range from
	 * settings, inclusive at both ends. It then sorts by name, size or otherwise date, reversed
	 * for any order other than Forward. Any exception, including files not yet being loaded,
	 * leaves a new empty list.
	 */
	public void filterManagerFiles(Context context) {
		if (managerLocalFiles == null)
			managerLocalFiles = new ArrayList<HCLocalMediaFile>();
		
		HCSettings settings = HCSettings.getInstance(context);
		String filterID = HCFileManagementFilterDialog.Mode.LOCAL.toString();
		
		try {
			long dateFrom = settings.getFileManagerDateFrom(filterID).getTime();
			long dateTo = settings.getFileManagerDateTo(filterID).getTime();
			
			// Cleared in place on success; the catch instead replaces the list, so a reference
			// obtained earlier then keeps the old contents.
			managerLocalFiles.clear();
			
			for (HCLocalMediaFile file : files) {
				long fileDate = file.getDateTaken().getTimeInMillis();
				if (fileDate >= dateFrom && fileDate <= dateTo)
					managerLocalFiles.add(file);
			}
			
			final HCMediaFilterOrder order = settings.getFileManagerOrderType(filterID);
			final HCFilterSortType sort = settings.getFileManagerSortType(filterID);
			
			if (order.equals(HCMediaFilterOrder.Forward)) {
		        Collections.sort(managerLocalFiles, new Comparator<HCLocalMediaFile>() {
		            public int compare(HCLocalMediaFile arg0, HCLocalMediaFile arg1) {
		            	return sort.equals(HCFilterSortType.NAME) ? compareFilesByName(arg0, arg1) : 
		            		sort.equals(HCFilterSortType.SIZE) ? compareFilesBySize(arg0, arg1) : compareFilesByDate(arg0, arg1);
		            }
		        });
		    }
		    else {
		        Collections.sort(managerLocalFiles, new Comparator<HCLocalMediaFile>() {
		            public int compare(HCLocalMediaFile arg0, HCLocalMediaFile arg1) {
		            	return sort.equals(HCFilterSortType.NAME) ? compareFilesByName(arg1, arg0) : 
		            		sort.equals(HCFilterSortType.SIZE) ? compareFilesBySize(arg1, arg0) : compareFilesByDate(arg1, arg0);
		            }
		        });
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("TEST", e.getMessage());
			managerLocalFiles = new ArrayList<HCLocalMediaFile>();
		}
	}
	
	/**
	 * Selects which filtered view and which stored filter settings filterLocalFiles uses.
	 */
	public enum FilesFilter {
		Media,
		Share
	}
	
	/**
	 * Refills mediaFiles or shareFiles from files using that view's stored date range, media type
	 * and order; does nothing before the first load. A Video setting keeps videos, All keeps
	 * everything and any other setting keeps images, with both date bounds inclusive. The list is
	 * cleared and filled in place and sorted by the files' natural order, reversed unless the
	 * order is Forward.
	 */
	public void filterLocalFiles(Context context, FilesFilter filter) {
		if (files == null)
			return;
		
		HCSettings settings = HCSettings.getInstance(context);
		long dateFrom = settings.currentFilterDateFrom(filter.toString()).getTime();
		long dateTo = settings.currentFilterDateTo(filter.toString()).getTime();
		HCFilterMediaType filterMediaType = settings.defaultMediaFilterType(filter.toString());
		
		MediaType requested = filterMediaType.equals(HCFilterMediaType.Video) ? MediaType.Video : MediaType.Image;
		
		ArrayList<HCLocalMediaFile> filtered = filter.equals(FilesFilter.Media) ? mediaFiles : shareFiles;
		
		filtered.clear();
		
		for (HCLocalMediaFile file : files) {
			long fileDate = file.getDateTaken().getTimeInMillis();
			if (fileDate >= dateFrom && fileDate <= dateTo &&
					(filterMediaType.equals(HCFilterMediaType.All) || file.getMediaType().equals(requested)))
				filtered.add(file);
		}
		
		final HCMediaFilterOrder order = settings.defaultMediaFilterOrder(filter.toString());
		
		if (order.equals(HCMediaFilterOrder.Forward)) {
	        Collections.sort(filtered, new Comparator<HCLocalMediaFile>() {
	            public int compare(HCLocalMediaFile arg0, HCLocalMediaFile arg1) {
	                return arg0.compareTo(arg1);
	            }
	        });
	    }
	    else {
	        Collections.sort(filtered, new Comparator<HCLocalMediaFile>() {
	            public int compare(HCLocalMediaFile arg0, HCLocalMediaFile arg1) {
	                return arg1.compareTo(arg0);
	            }
	        });
	    }
	}
	
	/**
	 * Returns a media store sort clause on the _ID column, asc when the view's order is Forward
	 * and desc otherwise, for example "_id desc"; null for a missing or audio media type.
	 */
	public String getOrderForFilter(Context context, MediaType mediaType, FilesFilter filter)
	{
		String orderBy = null;
		
		if (mediaType != null && !mediaType.equals(MediaType.Audio))
		{
			boolean forward = HCSettings.getInstance(context).defaultMediaFilterOrder(filter.toString()).equals(HCMediaFilterOrder.Forward);
        	String sort = forward ? " asc" : " desc";
        	String sortColumn = mediaType.equals(MediaType.Video) ? MediaStore.Video.VideoColumns._ID : MediaStore.Images.ImageColumns._ID;
        	orderBy = sortColumn + sort;
		}
		
		return orderBy;
	}
	
	/**
	 * Builds a media store selection for the view's date range and search directories, for example
	 * "datetaken >= 1000 and datetaken <= 2000 and ((_data like '/x/%' ))"; null for a missing or
	 * audio media type.
	 */
	public String getSelectionForFilter(Context context, MediaType mediaType, FilesFilter f)
	{
		String selection = null;
		String dateTakenColumnName = null;
		String dataColumnName = null;
		
    	if (mediaType != null && !mediaType.equals(MediaType.Audio))
    	{
    		if (mediaType.equals(MediaType.Video))
    		{
    			dateTakenColumnName = MediaStore.Video.Media.DATE_TAKEN;
    			dataColumnName = MediaStore.Video.Media.DATA;
    		}
    		else
    		{
    			dateTakenColumnName = MediaStore.Images.Media.DATE_TAKEN;
    			dataColumnName = MediaStore.Images.Media.DATA;
    		}
    		
    		HCSettings settings = HCSettings.getInstance(context);
            StringBuilder sb = new StringBuilder();
            
            sb.append(dateTakenColumnName);
    		sb.append(" >= ");
    		sb.append(settings.currentFilterDateFrom(f.toString()).getTime());
    		
    		sb.append(" and ");
    		
    		sb.append(dateTakenColumnName);
    		sb.append(" <= ");
    		sb.append(settings.currentFilterDateTo(f.toString()).getTime());
    		
    		// Directories are computed afresh here rather than taken from searchDirs, and each one
    		// is handed to HCUtils.scanDirectoryAtPath before the clause is built.
    		ArrayList<String> paths = HCUtils.getDirectoriesForMediaFilesSearch();
    		
    		for (String path : paths)
            	HCUtils.scanDirectoryAtPath(path, context);
    		
    		String videoDirectoryExpression = getDirectoryExpressions(paths, dataColumnName);
    		
    		// With no directories, the clause filters by date only.
    		if (videoDirectoryExpression.length() > 0)
    			sb.append(" and (" + videoDirectoryExpression + ")");
    		
    		selection = sb.toString();
    	}
		
		return selection;
	}
	
	/**
	 * Writes the count of entries, then for each entry its class's simple name followed by its own
	 * saved fields: selected media files first, then the local song, then the HCSongData song.
	 * With nothing selected the file is deleted instead, so loadSelectedFiles starts empty.
	 */
	public void saveSelectedFiles(Context context) {
		if ((selectedMediaFiles != null && selectedMediaFiles.size() > 0) || selectedLocalSong != null || selectedRumblefishSong != null) {
			StateWriter writer = new StateWriter(PERSISTANCE_SEPARATOR, PERSISTANCE_VERSION);
			int size = 0;
			
			if (selectedMediaFiles != null && selectedMediaFiles.size() > 0)
				size += selectedMediaFiles.size();
			if (selectedLocalSong != null)
				size++;
			if (selectedRumblefishSong != null)
				size++;
			
			// The count must equal the number of entries written below, since loadSelectedFiles
			// reads exactly that many.
			writer.add(size);
			
			if (selectedMediaFiles != null && selectedMediaFiles.size() > 0) {
				for (MediaFile file : selectedMediaFiles) {
					writer.add(file.getClass().getSimpleName());
					file.save(writer);
				}
			}
			
			if (selectedLocalSong != null) {
				writer.add(selectedLocalSong.getClass().getSimpleName());
				selectedLocalSong.save(writer);
			}
			
			if (selectedRumblefishSong != null) {
				writer.add(selectedRumblefishSong.getClass().getSimpleName());
				selectedRumblefishSong.save(writer);
			}
			
			writer.save(context, PERSISTANCE_FILE_NAME);
		}
		else {
			context.deleteFile(PERSISTANCE_FILE_NAME);
		}
	}
	
	/**
	 * Resets the selection, then reads entries written by saveSelectedFiles, dispatching on the
	 * stored simple class name, so renaming any of these classes stops their saved entries from
	 * loading. An audio HCLocalMediaFile becomes the selected local song and other local files
	 * join the media selection. A missing or unreadable file is logged and keeps whatever was read
	 * before the error.
	 */
	public void loadSelectedFiles(Context context) {
		selectedMediaFiles = new ArrayList<MediaFile>();
		selectedRumblefishSong = null;
		selectedLocalSong = null;
		
		try {
			StateReader reader = new StateReader(context, PERSISTANCE_FILE_NAME, PERSISTANCE_SEPARATOR, PERSISTANCE_VERSION);
			
			int size = reader.readInt();
			
			for (int ndx = 0; ndx < size; ++ndx) {
				String className = reader.readString();
				
				if (className.equals(HCLocalMediaFile.class.getSimpleName())) {
					HCLocalMediaFile file = new HCLocalMediaFile(reader);
					
					if (file.getMediaType().equals(MediaType.Audio))
						selectedLocalSong = file;
					else
						selectedMediaFiles.add(file);
				}
				else if (className.equals(HCServerMediaFile.class.getSimpleName())) {
					selectedMediaFiles.add(new HCServerMediaFile(reader));
				}
				else if (className.equals(HCSongData.class.getSimpleName())) {
					selectedRumblefishSong = new HCSongData(reader);
				}
				else if (className.equals(HCTitleText.class.getSimpleName())) {
					selectedMediaFiles.add(new HCTitleText(reader));
				}
			}
		}
		catch (Exception e) {
			Log.e("HCMediaFilesWatcher", "HCMediaFilesWatcher::loadSelectedFiles Class: " + e.getClass().getName() + " Message: " + e.getMessage() + " toString: " + e.toString());
		}
	}
	
	/**
	 * Deletes the selection file by a fixed path under the app's data directory.
	 */
	public void clearSavedData() {
		new File("data/data/com.ixsatix/files/" + PERSISTANCE_FILE_NAME).delete();
	}
    
	/**
	 * Compares the two dates taken as Date values, earliest first.
	 */
	private int compareFilesByDate(HCLocalMediaFile file1, HCLocalMediaFile file2)
	{
		return file1.getDateTaken().getTime().compareTo(file2.getDateTaken().getTime());
	}
	
	private int compareFilesByName(HCLocalMediaFile file1, HCLocalMediaFile file2)
	{
		File f1 = new File(file1.getFilePath());
		File f2 = new File(file2.getFilePath());
		
		return f1.getName().compareTo(f2.getName());
	}
	
	private int compareFilesBySize(HCLocalMediaFile file1, HCLocalMediaFile file2)
	{
		// Returns -1, 0 or 1 from direct comparisons of the two sizes.
		return file1.getSize() < file2.getSize() ? -1 : file1.getSize() == file2.getSize() ? 0 : 1;
	}
}
