/*
 * Runs a bound, sticky Android service that downloads files over HTTP on up to MAX_THREADS worker
 * threads that share one task list. addTask appends a task, saves the list to a private file and
 * starts a worker if the pool has room. Each worker in run claims the first QUEUED task and
 * streams it to a temp file, then moves the file into the movies folder or to the task's own path
 * and records that path in HCDataBase. The service object's monitor guards the list, both counters
 * and the pause count, and pause and resume hold workers between reads. State and progress changes
 * go to DownloadCallback listeners, and saved tasks are reloaded as QUEUED when the service is
 * created.
 */
package com.ixsatix.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.service.DownloadManager.Task;
import com.ixsatix.service.DownloadManager.TaskState;
import com.ixsatix.utilities.HCUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

public class DownloadService extends Service implements Runnable {
	/**
	 * Name of the private app file that holds the task list written by saveTasks and read by
	 * loadTasks.
	 */
	private static final String FILE_NAME = "downloader";
	/**
	 * Delimits every field in the saved task string, so no task id, URL or file name may contain
	 * it, since stringToTasks splits at each occurrence.
	 */
	private static final String SEPARATOR = ":)";

	/**
	 * Upper bound on concurrent workers; onCreate and addTask start a thread only while
	 * mThreadsCounter is below it.
	 */
	private final int MAX_THREADS = 10;
	private ArrayList<DownloadTask> mTasks;
	/**
	 * Count of open bindings; the service stops itself only when this and mThreadsCounter have
	 * both dropped to zero.
	 */
	private int mBindCounter = 0;
	/**
	 * Number of live workers, raised before a thread starts and lowered by run when that worker
	 * finds no QUEUED task.
	 */
	private int mThreadsCounter = 0;
	/**
	 * Nesting count of pause calls; workers wait while it is positive, so each pause needs a
	 * matching resume.
	 */
	private int mPaused = 0;
	private DownloadCallback mCallback = new DownloadCallback();

	/**
	 * Handed to binding clients so that code in this package can reach the service instance
	 * through getService.
	 */
	public class DownloadBinder extends Binder {
		DownloadService getService(){
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Changed under the lock because onUnbind and exiting workers read it when deciding
		// whether to stop.
		synchronized (this) {
			mBindCounter++;
		}
		return new DownloadBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		synchronized (this) {
			mBindCounter --;

			// Stops only when no client is bound and no worker is running; otherwise the last
			// worker to exit in run makes the same check.
			if (mBindCounter <= 0 && mThreadsCounter <= 0) {
				stopSelf();
			}

			return false;
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Saved tasks come back as QUEUED, or as an empty list if the file is missing or cannot be
		// parsed.
		mTasks = loadTasks(this);

		// Start download threads.
		for (int i = 0; i < mTasks.size() && i < MAX_THREADS; ++i) {
			// One thread per restored task, capped at MAX_THREADS; for example, 3 saved tasks
			// start 3 workers and 25 start 10. A worker exits as soon as it finds no QUEUED task.
			mThreadsCounter ++;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then reloads the saved tasks.
		return Service.START_STICKY;
	}

	/**
	 * Does nothing when a non-null taskId matches a task already in the list; a null taskId skips
	 * that check. The list is saved before any thread starts, so the new task survives a restart
	 * even if no worker has claimed it yet.
	 */
	public void addTask(String taskId, String url, String fileName, boolean saveToTheLibrary) {
		DownloadTask task;
		boolean startNewThread = false;

		synchronized (this) {
			// Check if a task with the same taskId already exists.
			if (null != taskId) {
				for (int i = 0; i < mTasks.size(); ++i) {
					String id = mTasks.get(i).getTaskId();
					if (null != id && id.equals(taskId)) {
						return;
					}
				}
			}

			// Create a new task.
			task = new DownloadTask(taskId, url, fileName, saveToTheLibrary);
			mTasks.add(task);
			saveTasks(this, mTasks);

			// Create a new thread if needed.
			if (mThreadsCounter < MAX_THREADS) {
				mThreadsCounter ++;
				// The counter is raised inside the lock so two concurrent calls cannot both push
				// the pool past MAX_THREADS, while the thread itself is started after the lock is
				// released.
				startNewThread = true;
			}

			// Set the task state.
			setTaskState(task, TaskState.QUEUED, null);
		}

		// When the pool is full, no thread starts here and a running worker claims the QUEUED task
		// on its next scan of the list.
		if (startNewThread) {
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Listeners hear only real transitions, so setting the same state twice sends one callback.
	 * This is called both inside and outside the service lock.
	 */
	private void setTaskState(DownloadTask task, TaskState newState, String errorMessage) {
		TaskState oldState = task.setState(newState);
		if (oldState != newState) {
			mCallback.onStateChange(task, oldState, newState, errorMessage);
		}
	}

	/**
	 * Uses the same change filter as setTaskState; for example, reporting 42 percent again after
	 * 42 sends no callback.
	 */
	private void setTaskProgress(DownloadTask task, int progress) {
		int oldProgress = task.setProgress(progress);
		if (oldProgress != progress) {
			mCallback.onProgress(task, progress);
		}
	}

	@Override
	public void run() {
		// Several workers scan the same list, so switching a task to WORKING under the lock while
		// claiming it keeps two workers from taking the same task.
		for (;;) {
			// Get the first pending task.
			DownloadTask task = null;
			synchronized (this) {
				for (int i = 0; i < mTasks.size(); ++i) {
					DownloadTask t = mTasks.get(i);
					if (t.getState() == TaskState.QUEUED) {
						task = t;
						setTaskState(task, TaskState.WORKING, null);
						break;
					}
				}

				if (null == task) {
					// If we cannot find a task, exit the loop.
					mThreadsCounter --;
					if (mBindCounter <= 0 && mThreadsCounter <= 0){
					    mThreadsCounter = 0;
					    mBindCounter = 0;
					    stopSelf();
					}
					break;
				}
			}

			// Setup http connection.
			String url = task.getURL();
			String fileName = task.getFileName();
			// Downloads to the temp directory under the target's base name, for example clip.mp4
			// for a/b/clip.mp4, and the file is moved to its final place only after reading ends.
			String tmpFileName = HCUtils.getTempDirectoryPath() + "/" + (new File(fileName)).getName();
			try {
				// Throws IOException for a non-HTTP URL or any status other than 200, and the
				// generic catch below handles it.
				HttpURLConnection connection = openHttpConnection(url);
				// getContentLength is an int and is -1 when the server sends no length. The progress
				// and the length check below are then skipped.
				long fileSize = (long) connection.getContentLength();

				// Download file.
				InputStream in = null;
				FileOutputStream out = null;
				try {
					// Opened before the input stream, so the finally block closes only the streams
					// that were actually opened.
					out = OpenFileStream(tmpFileName, task);
					in = connection.getInputStream();
					byte[] buf = new byte[4096];
					long count = 0;
					for (;;) {
						int len = in.read(buf);
						if (len == -1) {
							break;
						}

						// Wait while the download is paused.
						synchronized (this) {
							// Blocks between reads while paused until resume calls notifyAll; the
							// chunk already read is written once the worker continues.
							while (mPaused > 0) {
								try {
									wait();
								} catch (Exception ex) {
								}
							}
						}

						// Check for the cancel state.
						if (task.getState() == TaskState.CANCELED) {
							// Stops copying when cancelTask has marked this WORKING task CANCELED;
							// the partial temp file is deleted below.
							break;
						}

						// Write the data in the file, and set the progress.
						out.write(buf, 0, len);
						count += len;
						if (fileSize > 0) {
							// Percent of bytes read, for example 1048576 of 4194304 bytes gives
							// 25; long arithmetic keeps 100 * count from overflowing on large
							// files.
							setTaskProgress(task, (int) (100 * count / fileSize));
						}
					}
				} finally {
					if (null != in) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
					if (null != out) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}

				// Rename the temporary file, or delete it.
				File tmpFile = new File(tmpFileName);
				// With an unknown length of -1, only the CANCELED and ERROR states lead to
				// deletion; otherwise the written size must equal the reported length.
				if (task.getState() == TaskState.CANCELED ||
					task.getState() == TaskState.ERROR ||
					(fileSize >= 0 && tmpFile.length() != fileSize)) {

					// Delete the temporary file in case of cancel, error or invalid file length.
					tmpFile.delete();
					// A task still WORKING here failed only the length check, so only that case
					// becomes ERROR, and a canceled task keeps CANCELED.
					if (task.getState() == TaskState.WORKING) {
						setTaskState(task, TaskState.ERROR, "Invalid file length: " + url);
					}

				} else {
					String filePath;
					if (task.shouldSaveToTheLibrary()) {
						// Store file in the Movies folder.
						File file = new File(task.getFileName());
						filePath = HCUtils.getMoviesDirectory() + file.getName();
						// If renameTo fails, the IOException goes to the generic catch, which
						// deletes the temp file and marks the task ERROR.
						if (!tmpFile.renameTo(new File(filePath))) {
							throw new IOException("Unable to move the file to " + filePath);
						}
						// Only files moved into the movies folder are scanned and flagged to the
						// watcher; files stored at the task's own path are not.
						HCUtils.scanFile(filePath, getApplicationContext());

						HCMediaFilesWatcher.getInstance().setShouldUpdateFiles(true);

						HCDataBase.getInstance().setFilePathForClip(task.getTaskId(), filePath);
					} else {
						// Store file at the task's file path.
						filePath = task.getFileName();
						if (!tmpFile.renameTo(new File(filePath))) {
							throw new IOException("Unable to move the file to " + filePath);
						}
						HCDataBase.getInstance().setFilePathForClip(task.getTaskId(), filePath);
					}

					// Update database.
					boolean shouldCloseDB = false;
					// Opens the database only when it is closed and closes it only if it was
					// opened here, so a connection opened elsewhere stays open.
					if (!HCDataBase.isDBOpen()){
						HCDataBase.getInstance().openDataBase(getApplicationContext());
						shouldCloseDB = true;
					}
					HCDataBase.getInstance().setFilePathForClip(task.getTaskId(), filePath);
					if ( HCDataBase.getInstance().isFeedMovieUUID(task.getTaskId()) ) {
						HCDataBase.getInstance().updateFeedMovieFilePath(task.getTaskId(), filePath);
					}
					if (shouldCloseDB) {
						HCDataBase.getInstance().closeDataBase();
					}
				}

				// Update the state.
				if (task.getState() == TaskState.WORKING) {
					// A task canceled during the download keeps CANCELED; only a task still
					// WORKING moves to FINISHED.
					setTaskState(task, TaskState.FINISHED, null);
				}
			} catch (UnknownHostException e) {
				// Delete the temporary file.
				(new File(tmpFileName)).delete();
				// Host lookup failures get their own message; any other exception, rename failures
				// included, reports its own message.
				setTaskState(task, TaskState.ERROR, "Unable to connect to the server: " + url);
			} catch (Exception ex) {
				// Delete the temporary file.
				(new File(tmpFileName)).delete();
				setTaskState(task, TaskState.ERROR, ex.getMessage());
			}

			synchronized (this) {
				// Delete the task.
				mTasks.remove(task);
				// Every processed task leaves both the list and the saved file whatever its final
				// state, so a failed download is not restored on restart.
				saveTasks(this, mTasks);
			}
		}
	}

	/**
	 * Creates any missing parent directories under the lock so workers do not race each other,
	 * then retries the open every 500 ms: 21 attempts with 20 sleeps, after which the last
	 * IOException is rethrown.
	 */
	private FileOutputStream OpenFileStream(String fileName, DownloadTask task) throws IOException {
		int waitTime = 0;

		synchronized (this) {
			File file = new File(fileName);
			File dir = file.getParentFile();
			if (null != dir) {
				if (!dir.exists()) {
					dir.mkdirs();
				} else if (!dir.isDirectory()) {
					throw new IOException("File name " + fileName + "is conflicting with the existing file " + dir.getPath());
				}
			}
		}

		while (true) {
			try {
				return new FileOutputStream(fileName);
			} catch (IOException ex) {
				if (waitTime >= 10*1000) {
					throw ex;
				}

				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

				waitTime += 500;
			}
		}
	}

	private HttpURLConnection openHttpConnection(String urlString) throws IOException {
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		// Redirects are followed, but only a final status of 200 is accepted, so codes such as 206
		// or 304 are rejected.
		httpConn.setAllowUserInteraction(false);
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setRequestMethod("GET");
		httpConn.setDoInput(true);
		httpConn.connect();
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			httpConn.disconnect();
			throw new IOException("Unable to connect to " + urlString);
		}

		return httpConn;
	}

	/**
	 * Writes the count, then four fields per task, each followed by SEPARATOR, so one task gives
	 * count, id, URL, name and a 1 or 0 flag. A null id or name is appended as the text null.
	 */
	private static String tasksToString(ArrayList<DownloadTask> tasks) {
		StringBuffer buf = new StringBuffer();
		buf.append(tasks.size());
		buf.append(SEPARATOR);

		for (int i = 0; i < tasks.size(); ++i) {
			DownloadTask task = tasks.get(i);
			buf.append(task.getTaskId());
			buf.append(SEPARATOR);
			buf.append(task.getURL());
			buf.append(SEPARATOR);
			buf.append(task.getFileName());
			buf.append(SEPARATOR);
			buf.append(task.shouldSaveToTheLibrary() ? '1' : '0');
			buf.append(SEPARATOR);
		}

		return buf.toString();
	}

	/**
	 * Parses the tasksToString format by cutting from start to the next SEPARATOR for each field.
	 * Malformed text throws StringIndexOutOfBoundsException or NumberFormatException, which
	 * loadTasks turns into an empty list. Each restored task is set to QUEUED so workers will
	 * claim it.
	 */
	private static ArrayList<DownloadTask> stringToTasks(String str) {
		int start = 0;

		// Number of tasks.
		int end = str.indexOf(SEPARATOR, start);
		String tmp = str.substring(start, end);
		start = end + SEPARATOR.length();
		int n = Integer.parseInt(tmp);

		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		for (int i = 0; i < n; ++i) {
			// Task ID.
			end = str.indexOf(SEPARATOR, start);
			String taskId = str.substring(start, end);
			start = end + SEPARATOR.length();

			// URL.
			end = str.indexOf(SEPARATOR, start);
			String url = str.substring(start, end);
			start = end + SEPARATOR.length();

			// File name.
			end = str.indexOf(SEPARATOR, start);
			String fileName = str.substring(start, end);
			start = end + SEPARATOR.length();

			// Save to the library flag.
			end = str.indexOf(SEPARATOR, start);
			boolean saveToTheLibrary = str.substring(start, end).equals("1");
			start = end + SEPARATOR.length();

			// Create the task.
			DownloadTask task = new DownloadTask(taskId, url, fileName, saveToTheLibrary);
			task.setState(TaskState.QUEUED);
			tasks.add(task);
		}

		return tasks;
	}

	/**
	 * Rewrites the whole file in MODE_PRIVATE on each call, and write errors are swallowed, so the
	 * file can lag behind the list in memory.
	 */
	public static void saveTasks(Context context, ArrayList<DownloadTask> tasks) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			FileWriter fw = new FileWriter(fos.getFD());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(tasksToString(tasks));
			bw.flush();
		} catch (Exception ex) {
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Reads the entire file in 1024-character chunks before parsing; a missing file or a parse
	 * failure yields an empty list, not an exception.
	 */
	public static ArrayList<DownloadTask> loadTasks(Context context) {
		ArrayList<DownloadTask> tasks;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(FILE_NAME);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[1024];
			int numRead;
			while ((numRead = br.read(buf)) != -1) {
				sb.append(String.valueOf(buf, 0, numRead));
			}

			tasks = stringToTasks(sb.toString());
		} catch (Exception e) {
			tasks = new ArrayList<DownloadTask>();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}

		return tasks;
	}

	/**
	 * Check if the download is paused or not.
	 */
	public boolean isPaused() {
		synchronized (this) {
			return mPaused > 0;
		}
	}

	/**
	 * Calls nest, so two pauses need two resumes before workers continue.
	 */
	public void pause() {
		synchronized (this) {
			mPaused ++;
		}
	}

	public void resume() {
		synchronized (this) {
			// Clamped at zero so an extra resume cannot leave the count negative and cancel out a
			// later pause; waiting workers are woken only when the count reaches zero.
			mPaused --;
			if (mPaused <= 0) {
				mPaused = 0;
				try {
					notifyAll();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * A snapshot taken under the lock of each task's base file name, for example clip.mp4 for
	 * /sdcard/x/clip.mp4; tasks with a null file name are skipped.
	 */
	public HashSet<String> getAllDownloadingNames() {
		HashSet<String> names = new HashSet<String>();

		synchronized (this) {
			for (int i = 0; i < mTasks.size(); i++) {
				DownloadTask task = mTasks.get(i);
				if (task.getFileName() != null) {
					names.add((new File(task.getFileName())).getName());

				}
			}
		}

		return names;

	}

	/**
	 * Returns the task object from the list, so its state and progress keep changing as workers
	 * run; returns null when nothing matches or taskId is null.
	 */
	public Task getTask(String taskId) {
		synchronized (this) {
			for (int i = 0; i < mTasks.size(); ++i) {
				DownloadTask task = mTasks.get(i);
				String id = task.getTaskId();
				if (null != id && id.equals(taskId)) {
					return task;
				}
			}
		}

		return null;
	}

	public void addListener(Activity activity, DownloadManager.Listener listener) {
		// DownloadCallback receives every change that setTaskState and setTaskProgress report.
		mCallback.addListener(activity, listener);
	}

	public void removeListener(Activity activity, DownloadManager.Listener listener) {
		mCallback.removeListener(activity, listener);
	}

	public void enableListener(Activity activity, DownloadManager.Listener listener, boolean enable) {
		mCallback.enableListener(activity, listener, enable);
	}

	/**
	 * Only FINISHED and ERROR tasks refuse cancellation. The cast requires a task that came from
	 * this service. A QUEUED task marked CANCELED is removed from the list, as no worker claims it.
	 */
	public boolean cancelTask(Task task) {
		TaskState state = task.getState();
		if (state == TaskState.FINISHED) {
			return false;
		} else if (state == TaskState.ERROR) {
			return false;
		}

		synchronized (this) {
			// Read under the lock, so no worker can claim a QUEUED task between this test and its
			// removal from the list.
			boolean queued = task.getState() == TaskState.QUEUED;
			setTaskState((DownloadTask) task, TaskState.CANCELED, null);
			if (queued) {
				mTasks.remove(task);
				saveTasks(this, mTasks);
			}
		}
		return true;
	}
}
