/*
 * Holds one download's fixed id, URL, target file name and library flag, plus a state and a
 * progress percent that worker and UI threads share. Access to state and progress is synchronized
 * on the task, and both setters return the previous value so callers can send callbacks only when
 * something changes.
 */
package com.ixsatix.service;

import com.ixsatix.service.DownloadManager.TaskState;

public class DownloadTask implements DownloadManager.Task {
	private String mTaskId;
	private String mURL;
	private String mFileName;
	private TaskState mState;
	private int mProgress;
	private boolean mSaveToTheLibrary;

	public DownloadTask(String taskId, String url, String fileName, boolean saveToTheLibrary) {
		mTaskId = taskId;
		mURL = url;
		mFileName = fileName;
		// New tasks start as NOT_STARTED, and download workers skip them until their state is set
		// to QUEUED.
		mState = TaskState.NOT_STARTED;
		mProgress = 0;
		mSaveToTheLibrary = saveToTheLibrary;
	}

	@Override
	public String getFileName() {
		return mFileName;
	}

	@Override
	public String getURL() {
		return mURL;
	}

	@Override
	public String getTaskId() {
		return mTaskId;
	}

	@Override
	public synchronized TaskState getState() {
		return mState;
	}

	@Override
	public synchronized int getProgress() {
		return mProgress;
	}

	public synchronized TaskState setState(TaskState state) {
		TaskState oldState = mState;
		mState = state;
		return oldState;
	}

	public synchronized int setProgress(int progress) {
		int oldProgress = mProgress;
		mProgress = progress;
		return oldProgress;
	}

	public boolean shouldSaveToTheLibrary() {
		return mSaveToTheLibrary;
	}
}
