/*
 * Delivers upload state, progress and connection events to registered listeners on their
 * activities' UI threads. Each event builds a Callback runnable and posts it to the first
 * listener's activity. When it runs there, it calls that listener if enabled and then posts itself
 * to the activity of each later enabled listener. Listeners are matched by their activity and
 * listener pair, so adding the same pair twice keeps one entry.
 */
package com.ixsatix.service;

import android.app.Activity;

import java.util.ArrayList;

public class UploadCallback {
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();

	/**
	 * True if at least one registered listener is enabled; an empty list gives false.
	 */
	public boolean hasActiveListeners() {
		boolean result = false;
		for (Listener l : mListeners) {
			if (l.enabled) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public void onStateChange(UploadManager.Task task,
			             UploadManager.TaskState oldState,
			             UploadManager.TaskState newState,
			             String errorMessage) {
		// With no listeners the event is dropped, and it is not kept for listeners added later.
		if (mListeners.size() > 0) {
			mListeners.get(0).activity.runOnUiThread(new Callback(task, oldState, newState, errorMessage));
		}
	}

	public void onProgress(UploadManager.Task task, int progress, int fileProgress) {
		if (mListeners.size() > 0) {
			mListeners.get(0).activity.runOnUiThread(new Callback(task, progress, fileProgress));
		}
	}

	public void onConnectionStateChanged(boolean wifiConnection, boolean cellularConnection) {
		if (mListeners.size() > 0) {
			mListeners.get(0).activity.runOnUiThread(new Callback(wifiConnection, cellularConnection));
		}
	}

	/**
	 * Compares both activity and listener by identity, so the same listener registered with a
	 * different activity is a separate entry.
	 */
	public void addListener(Activity activity, UploadManager.Listener listener) {
		// Check if the same listener already exists.
		for (int i = 0; i < mListeners.size(); i++) {
			Listener l = mListeners.get(i);
			if (l.activity == activity && l.listener == listener) {
				return;
			}
		}

		mListeners.add(new Listener(activity, listener));
	}

	public void removeListener(Activity activity, UploadManager.Listener listener) {
		// Removes only the first match, which is the only one addListener allows.
		for (int i = 0; i < mListeners.size(); i++) {
			Listener l = mListeners.get(i);
			if (l.activity == activity && l.listener == listener) {
				mListeners.remove(i);
				break;
			}
		}
	}
	
	public void enableListener(Activity activity, UploadManager.Listener listener, boolean enable) {
		// A disabled listener stays registered in its position but is skipped when callbacks run.
		for (int i = 0; i < mListeners.size(); i++) {
			Listener l = mListeners.get(i);
			if (l.activity == activity && l.listener == listener) {
				l.enabled = enable;
				break;
			}
		}
	}

	/**
	 * One runnable per event; mCallbackType picks the listener method, and only the fields set by
	 * the matching constructor carry meaning.
	 */
	private class Callback implements Runnable {
		private static final int STATE_CHANGE = 0;
		private static final int PROGRESS = 1;
		private static final int CONNECTION_CHANGE = 2;

		private UploadManager.Task mTask;
		private UploadManager.TaskState mOldState;
		private UploadManager.TaskState mNewState;
		private String mMessage;
		private int mProgress;
		private int mFileProgress;
		private boolean mWifiConnection;
		private boolean mCellularConnection;

		private int mCallbackType;
		/**
		 * The mListeners entry this run targets; it starts at 0 and is advanced by the fan-out
		 * loop in run.
		 */
		private int mListenerIndex;

		public Callback(UploadManager.Task task,
						UploadManager.TaskState oldState,
						UploadManager.TaskState newState,
						String message) {
			mTask = task;
			mOldState = oldState;
			mNewState = newState;
			mMessage = message;
			mCallbackType = STATE_CHANGE;
			mListenerIndex = 0;
		}

		public Callback(UploadManager.Task task, int progress, int fileProgress) {
			mTask = task;
			mProgress = progress;
			mFileProgress = fileProgress;
			mCallbackType = PROGRESS;
			mListenerIndex = 0;
		}

		public Callback(boolean wifiConnection, boolean cellularConnection) {
			mCallbackType = CONNECTION_CHANGE;
			mListenerIndex = 0;
			mWifiConnection = wifiConnection;
			mCellularConnection = cellularConnection;
		}

		@Override
		public void run() {
			// Returns without calling anyone if the list has shrunk below the target index, for
			// example after a listener was removed before the posted runnable ran.
			if (mListeners == null || mListenerIndex >= mListeners.size()) {
				return;
			}

			Listener l = mListeners.get(mListenerIndex);
			if (l.enabled) {
				if (mCallbackType == STATE_CHANGE) {
					l.listener.onUploadStateChange(mTask, mOldState, mNewState, mMessage);

				} else if (mCallbackType == PROGRESS) {
					l.listener.onUploadProgress(mTask, mProgress, mFileProgress);

				} else if (mCallbackType == CONNECTION_CHANGE) {
					l.listener.onConnectionStateChanged(mWifiConnection, mCellularConnection);
				}
			}

			// If that is the first listener, invoke callback for other ones.
			if (mListenerIndex == 0) {
				// Posts this same object once per later enabled listener, moving mListenerIndex
				// forward as it goes.
				for (mListenerIndex = 1; mListenerIndex < mListeners.size(); mListenerIndex++) {
					l = mListeners.get(mListenerIndex);
					if (l.enabled) {
						mListeners.get(mListenerIndex).activity.runOnUiThread(this);
					}
				}
			}
		}
	}

	private static class Listener {
		public Activity activity;
        public UploadManager.Listener listener;
        public boolean enabled;
        
        /**
         * Entries start enabled, so a newly added listener receives events right away.
         */
        public Listener(Activity activity, UploadManager.Listener listener) {
        	this.listener = listener;
        	this.activity = activity;
        	this.enabled = true;
        }
	}
}
