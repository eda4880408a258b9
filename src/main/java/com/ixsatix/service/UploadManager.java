/*
 * Exposes an UploadService to activities through static methods, reached by binding to it with
 * Android's service binding. Uploads and listeners registered before the connection arrives are
 * queued and replayed in onServiceConnected, and after that calls go straight to the service. bind
 * and unbind share a reference count, so only a bind made at zero starts and binds the service,
 * and only the unbind that brings the count back to zero releases it. All state is static and
 * shared by every caller. While disconnected, queries fall back to null or false, or to true for
 * isPaused.
 */
package com.ixsatix.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

public class UploadManager {
	/**
	 * isTaskActive counts STARTED through FINALIZE_UPLOADING as active, and NOT_STARTED and the
	 * three end states as inactive.
	 */
	public enum TaskState {
		NOT_STARTED, 
		STARTED,
		TRANSCODING_AND_UPLOADING,
		START_UPLOADING,
		UPLOADING,
		FINALIZE_UPLOADING,
		FINISHED,
		ERROR,
		CANCELLED
	};

	public enum Mode {
		TASK_MOVIE,
		TASK_CLIP
	};

	/**
	 * Holds an addListener call made before the service connected; onServiceConnected registers it
	 * with the service.
	 */
	private static class PendingListener {
		public Activity activity;
		public Listener listener;		
				
		public PendingListener(Activity activity, Listener listener) {
			this.activity = activity;
			this.listener = listener;
		}
	}
	
	/**
	 * Holds an upload call made before the service connected; onServiceConnected passes it to
	 * addTask.
	 */
	private static class PendingTask {
		public String taskId;
		public UploadSettings settings;
		
		public PendingTask(String taskId, UploadSettings settings) {
			this.taskId = taskId;
			this.settings = settings;
		}
	}	
	
	public static final String DEFAULT_UPLOAD_ID = "upload";
	
	public interface Task {
		String getTransferError();
		double getRealProgress();
		int getProgress();
		TaskState getState();
		String getTitle();
		Mode getMode();
		long getElapsedTime();
		public String getTaskId();
	}	
	
	public interface Listener {
		void onUploadStateChange(Task task, TaskState oldState, TaskState newState, String error);
		void onUploadProgress(Task task, int progress, int fileProgress);
		void onConnectedToService();
		void onConnectionStateChanged(boolean wifiConnected, boolean cellularConnected);
	}	
	
	private static UploadService mService = null; 
	/**
	 * Null means nothing is queued, and onServiceConnected uses that to decide whether to call
	 * restartAndAddTask with the default id.
	 */
	private static ArrayList<PendingTask> mPendingTasks;
	private static ArrayList<PendingListener> mPendingListeners;
	/**
	 * Counts bind calls not yet matched by unbind; only the step between zero and one actually
	 * binds or unbinds.
	 */
	private static int mBindCounter = 0;
	
	public static boolean isConnectedToService() {
		return mService != null;
	}
	
	public static boolean isWaitingForConnection() {
		// Always false while not connected.
		return (mService != null) && mService.isWaitingForConnectionResume();
	}
	
	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Listeners are registered and told of the connection before queued tasks are added.
			// Both queues are then set to null, so later calls go straight to the service.
			mService = ((UploadService.UploadBinder)service).getService();			
			// When no tasks were queued, the service is asked to restart under DEFAULT_UPLOAD_ID
			// instead.
			if (mPendingTasks == null) {
				mService.restartAndAddTask(DEFAULT_UPLOAD_ID);
			}
			
			if (mPendingListeners != null) {
				for (int i = 0; i < mPendingListeners.size(); ++i) {
					PendingListener listener = mPendingListeners.get(i);
					mService.addListener(listener.activity, listener.listener);
					listener.listener.onConnectedToService();
				}
				
				mPendingListeners = null;
			}
			
			if (mPendingTasks != null) {
				for (PendingTask task : mPendingTasks) {
					mService.addTask(task.taskId, task.settings);
				}
				
				mPendingTasks = null;
			}				
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the queues and the counter makes the next bind start and bind the service
			// again from scratch.
			mService = null;
			
			mPendingListeners = null;
			mPendingTasks = null;
			mBindCounter = 0;
		}
	};
	
	public static boolean bind(Activity activity) {
		// Example: two activities bind; the first starts and binds the service (count 1) and the
		// second only raises it to 2. One unbind from each brings it back to 0 and unbinds. A
		// value below zero, left by extra unbind calls, is treated as unbound and reset.
		if (mBindCounter <= 0) {		
			mBindCounter = 0;
			
			// Starts service
			Context context = activity.getApplicationContext();
			Intent bindIntent = startService(context);
			
			// And binds to it
			if (!context.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE)) {
				// The counter is not raised on failure, so the next bind tries to bind again.
				return false;
			}
		}

		++mBindCounter;
		return true;
	}
	
	public static void unbind(Activity activity) {
		--mBindCounter;
		
		if (mBindCounter == 0) {
			mBindCounter = 0;
			
			Context context = activity.getApplicationContext();
			context.unbindService(mConnection);
			mService = null;
		}
	}
	
	/**
	 * Before the connection, tasks are queued in call order and handed to addTask once it arrives.
	 */
	public static void upload(String taskId, UploadSettings settings) {
		if (mService != null) {
			mService.addTask(taskId, settings);
		} else {
			if (mPendingTasks == null) {
				mPendingTasks = new ArrayList<PendingTask>();
			}
			
			mPendingTasks.add(new PendingTask(taskId, settings));
		}
	}
	
	/**
	 * Starting the service as well as binding to it keeps it running after the last unbind until
	 * stopSelf; bind reuses the returned intent for bindService.
	 */
	public static Intent startService(Context context) {
		Intent serviceIntent = new Intent(context, UploadService.class);
		context.startService(serviceIntent);
		
		return serviceIntent;
	}
	
	public static void stopService(Context context) {
		// Does nothing while disconnected. Resetting the counter makes the next bind start and
		// bind again.
		if (mService != null) {
			mBindCounter = 0;
			context.getApplicationContext().unbindService(mConnection);
			
			mService.stopSelf();
			mService = null;
		}
	}
	
	public static boolean isPaused(String taskId) {
		// Reports paused while not connected.
		return (mService == null) || mService.isPaused(taskId);
	}
	
	public static void pause(String taskId) {
		if (mService != null) {
			mService.pause(taskId);
		}
	}
	
	public static void resume(String taskId) {
		if (mService != null) {
			mService.resume(taskId);
		}
	}
	
	public static Task getTask(String taskId) {
		return (mService != null) ? mService.getTask(taskId) : null;
	}
	
	public static boolean isTaskActive(Task task) {
		boolean result = false;
		if (task != null) {
			switch (task.getState()) {
				case NOT_STARTED:
				case FINISHED: 
				case ERROR:
				case CANCELLED:
					result = false;
					break;
				default:
					result = true;
					break;
			}
		}

		return result;
	}
	
	public static boolean isTaskActive(String taskId) {
		// Any exception while looking up or reading the task is reported as inactive.
		try {
			return isTaskActive(getTask(taskId));
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean cancelTask(Task task) {
		return (mService != null) ? mService.cancelTask(task) : false;
	}
	
	public static boolean cancelTask(String taskId) {
		Task task = getTask(taskId);
		return (task != null) ? cancelTask(task) : false;
	}
	
	public static void addListener(Activity activity, Listener listener) {
		if (mService == null) {
			if (mPendingListeners == null) {
				mPendingListeners = new ArrayList<PendingListener>();
			}
			
			// Pending entries match only on the identity of both activity and listener, so
			// repeating the same call adds no duplicate.
			for (int i = 0; i < mPendingListeners.size(); ++i) {
				PendingListener pendingListener = mPendingListeners.get(i);
				if ((pendingListener.activity == activity) && (pendingListener.listener == listener)) {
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
			// Only the first matching pending entry is removed.
			for (int i = 0; i < mPendingListeners.size(); ++i) {
				PendingListener pendingListener = mPendingListeners.get(i);
				if ((pendingListener.activity == activity) && (pendingListener.listener == listener)) {
					mPendingListeners.remove(i);
					return;
				}
			}
		}
	}
	
	public static void enableListener(Activity activity, Listener listener, boolean enabled) {
		// Not queued, so a call made before the connection has no effect.
		if (mService != null) {
			mService.enableListener(activity, listener, enabled);
		}
	}
}
