/*
 * Delivers download progress and state events to registered activity listeners on the UI thread.
 * Each event is posted once through the first registered activity, and the resulting Callback then
 * hands the same event to each remaining enabled listener. Listeners are matched by the identity
 * of both activity and listener object, and disabling one keeps its place in the list but skips
 * delivery to it.
 */
package com.ixsatix.service;

import android.app.Activity;

import java.util.ArrayList;

public class DownloadCallback {
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();
	
	public void onStateChange(DownloadManager.Task task, DownloadManager.TaskState oldState, DownloadManager.TaskState newState, String errorMsg) {
		// With no listeners the event is dropped; otherwise the first listener's activity serves
		// only to reach the UI thread, even if that listener is disabled.
		if (mListeners.size() > 0)
			mListeners.get(0).activity.runOnUiThread(new Callback(task, oldState, newState, errorMsg));
	}
	
	public void onProgress(DownloadManager.Task task, int progress) {
		if (mListeners.size() > 0)
			mListeners.get(0).activity.runOnUiThread(new Callback(task, progress));
	}

	/**
	 * Registering the same activity and listener pair twice has no effect, so each pair receives
	 * an event at most once.
	 */
	public void addListener(Activity activity, DownloadManager.Listener listener) {
		// Make sure we don't already have this listener
		for (int i = 0; i < mListeners.size(); ++i) {
			Listener l = mListeners.get(i);
			if (l.activity == activity && l.listener == listener) {
				return;
			}
		}
		
		mListeners.add(new Listener(activity, listener));
	}
	
	public void removeListener(Activity activity, DownloadManager.Listener listener) {
		for (int i = 0; i < mListeners.size(); ++i) {
			Listener l = mListeners.get(i);
			if (l.activity == activity && l.listener == listener) {
				mListeners.remove(i);
				break;
			}
		}
	}
	
	public void enableListener(Activity activity, DownloadManager.Listener listener, boolean enable) {
		for (int i = 0; i < mListeners.size(); ++i) {
			Listener l = mListeners.get(i);
			if (l.activity == activity && l.listener == listener) {
				l.enabled = enable;
				break;
			}
		}
	}
	
	private static class Listener {
		public Activity activity;
		public DownloadManager.Listener listener;
		public boolean enabled;
		
		public Listener(Activity activity, DownloadManager.Listener listener)
		{
			this.listener = listener;
			this.activity = activity;
			this.enabled = true;
		}
	}
	
	private class Callback
		implements Runnable
	{
		private static final int STATE_CHANGE = 0;
		private static final int PROGRESS = 1;
		
		private DownloadManager.Task mTask;
		private DownloadManager.TaskState mOldState;
		private DownloadManager.TaskState mNewState;
		private String mMessage;
		private int mProgress;
		
		private int mCallbackType;
		/**
		 * Index of the listener this run delivers to; 0 marks the first run, which also fans out
		 * to the rest.
		 */
		private int mListenerIndex;
		
		public Callback(DownloadManager.Task task, DownloadManager.TaskState oldState, DownloadManager.TaskState newState, String message)
		{
			mTask = task;
			mOldState = oldState;
			mNewState = newState;
			mMessage = message;
			mCallbackType = STATE_CHANGE;
			mListenerIndex = 0;
		}
		
		public Callback(DownloadManager.Task task, int progress)
		{
			mTask = task;
			mProgress = progress;
			mCallbackType = PROGRESS;
			mListenerIndex = 0;
		}
		
		@Override
		public void run()
		{
			if (mListenerIndex < mListeners.size()) {
				Listener listener = mListeners.get(mListenerIndex);
				if (listener.enabled) {
					if (mCallbackType == STATE_CHANGE) {
						listener.listener.onDownloadStateChange(mTask, mOldState, mNewState, mMessage);
					} else {
						listener.listener.onDownloadProgress(mTask, mProgress);
					}
				}
				
				// On the first run, also dispatch to the other listeners
				if (mListenerIndex == 0) {
					// run already executes on the UI thread, where runOnUiThread calls the action
					// at once, so each call re-enters run with mListenerIndex set to i, delivers
					// to that listener, and skips this loop because i isn't 0. With three
					// listeners the first run delivers to 0, then re-enters for 1 and 2.
					for (mListenerIndex = 1; mListenerIndex < mListeners.size(); ++mListenerIndex) {
						listener = mListeners.get(mListenerIndex);
						if (listener.enabled)
							mListeners.get(mListenerIndex).activity.runOnUiThread(this);
					}
				}
			}
		}
	};

}
