/*
 * Static front end for a bound DownloadService: activities bind and unbind through a shared
 * counter, and download, pause, resume, lookup and cancel calls go straight to the service once it
 * is connected. Binding completes asynchronously, so listeners added before onServiceConnected are
 * queued and registered there, while download calls throw until the service arrives. Most queries
 * answer null, false or paused when no service is held.
 */
package com.ixsatix.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;

public class DownloadManager {
	public interface Task {
        public String getTaskId();
		public String getURL();
		public String getFileName();
		public int getProgress();
		public TaskState getState();
	}
	
	public enum TaskState {
		NOT_STARTED,
		QUEUED,
		WORKING,
		FINISHED,
		ERROR,
		CANCELED
	}
	
	public interface Listener {
		public void onDownloadProgress(Task task, int progress);
		public void onDownloadStateChange(Task task, TaskState oldState, TaskState newState, String errMessage);
	}

	private static DownloadService mService;
	private static ArrayList<PendingListener>	mPendingListeners;
	/**
	 * Number of outstanding bind calls; the service is bound on the first and unbound when the
	 * count returns to 0.
	 */
	private static int mBindCounter = 0;

    private static ServiceConnection mConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
            // Take the service from the binder and register listeners added while unbound
    		mService = ((DownloadService.DownloadBinder)service).getService();
    		
    		if (mPendingListeners != null) {
    			for (int i = 0; i < mPendingListeners.size(); ++i) {
    				PendingListener l = mPendingListeners.get(i);
    				mService.addListener(l.activity, l.listener);
    			}
    			mPendingListeners = null;
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mPendingListeners = null;
            // Resetting the counter makes the next bind call start and bind the service again
            // instead of only incrementing.
            mBindCounter = 0;
        }
    };
    
    public static boolean bind(Activity activity)
    {
    	// Bind, bind, unbind leaves the counter at 1 and the binding in place; a second unbind
    	// reaches 0 and unbinds. If bindService fails, the counter stays 0 so the next call
    	// retries.
    	if (mBindCounter <= 0)
    	{
    		mBindCounter = 0;
	    	// The application context keeps the binding independent of whichever activity made the
	    	// first call.
	    	Context context = activity.getApplicationContext();
			// Starting the service before binding lets it keep running after the last unbind.
			Intent intent = startService(context);
	    	boolean result = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			if (!result) {
				return false;
			}
    	}
    	
		++mBindCounter;
		return true;
    }
    
    public static void unbind(Activity activity)
    {
    	// Extra unbind calls are ignored and keep the counter at 0.
    	if (mBindCounter <= 0) {
    		mBindCounter = 0;
    	} else {
    		--mBindCounter;
    		if (mBindCounter == 0) {
	    		Context context = activity.getApplicationContext();
	    		context.unbindService(mConnection);
	    		// Cleared here because onServiceDisconnected isn't called for a deliberate unbind.
	    		mService = null;
    		}
    	}
    }
    
	public static void download(String taskId, String url, String path)
		throws RuntimeException
	{
		// mService is set only in onServiceConnected, so a call made right after bind can still
		// throw.
		if (mService == null) {
			throw new RuntimeException("Download manager is closed.");
		}
		if (path == null) {
			throw new RuntimeException("Downloading path is null");
		}
        
		// The final flag is false here and true in downloadToTheLibrary, which skips the null
		// check on its file name.
		mService.addTask(taskId, url, path, false);
	}
	
	public static void downloadToTheLibrary(String taskId, String url, String fileName)
		throws RuntimeException
	{
		if (mService == null) {
			throw new RuntimeException("Download manager is closed.");
		}
		
		mService.addTask(taskId, url, fileName, true);
	}
	
	public static Intent startService(Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		context.startService(intent);
		return intent;
	}
	
	public static boolean isPaused() {
		// With no service connected, downloads count as paused.
		return mService == null || mService.isPaused();
	}

	public static void pause() {
		if (mService != null) {
			mService.pause();
		}
	}
	
	public static void resume() {
		if (mService != null) {
			mService.resume();
		}
	}
	
	public static Task getTask(String taskId) {
		return mService != null ? mService.getTask(taskId) : null;
	}
	
	public static HashSet<String> getAlldownloadingFileNames() {
	    return mService != null ? mService.getAllDownloadingNames() : null;
    }

	public static boolean isTaskActive(Task task) {
		// Only QUEUED and WORKING count as active; NOT_STARTED and the three end states don't.
		return task != null && (task.getState() == TaskState.WORKING || task.getState() == TaskState.QUEUED);
	}
	
	public static boolean cancelTask(Task task) {
		return mService != null ? mService.cancelTask(task) : false;
	}

	public static void addListener(Activity activity, Listener listener) {
		// While unbound, each pair is queued once for onServiceConnected to register.
		if (mService == null) {
			if (mPendingListeners == null) {
				mPendingListeners = new ArrayList<PendingListener>();
			}
			// Make sure we don't already have this listener
			for (int i = 0; i < mPendingListeners.size(); ++i) {
				PendingListener l = mPendingListeners.get(i);
				if (l.activity == activity && l.listener == listener) {
					return;
				}
			}
			mPendingListeners.add(new PendingListener(activity, listener));
		} else {
			mService.addListener(activity, listener);
		}
		
	}

	public static void removeListener(Activity activity, Listener listener) {
		if (mService != null) {
			mService.removeListener(activity, listener);
		} else if (mPendingListeners != null) {
			for (int i = 0; i < mPendingListeners.size(); ++i) {
				PendingListener l = mPendingListeners.get(i);
				if (l.activity == activity && l.listener == listener) {
					mPendingListeners.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Has no effect while unbound, since queued entries carry no enabled flag.
	 */
	public static void enableListener(Activity activity, Listener listener, boolean enabled) {
		if (mService != null) {
			mService.enableListener(activity, listener, enabled);
		}
	}
	
	private static class PendingListener {
		public Activity activity;
		public Listener listener;
		
		public PendingListener(Activity activity, Listener listener) {
			this.activity = activity;
			this.listener = listener;
		}
	}
}
