/*
 * Runs a queue of upload tasks on a pool of up to ten worker threads and reports their progress
 * through broadcasts, a foreground notification and listeners registered with an UploadCallback. A
 * worker claims an unowned task under the service monitor, executes it outside the lock, and then
 * removes it, unless the task failed or slept while a connection wait was in effect. A WiFi
 * receiver sets the connection-wait flags that the workers and onStateChange read, and pauses or
 * resumes the head task of the queue; a media receiver does the same when external storage is
 * unmounted and mounted. Tasks call back into onStateChange, which creates and dismisses the
 * notification and starts and stops the 500 ms progress timer. The service stops itself when the
 * bind and worker counts both reach zero: from onUnbind if the queue is also empty, or from the
 * last worker that finds no task.
 */
package com.ixsatix.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixsatix.R;
import com.ixsatix.service.UploadManager.Listener;
import com.ixsatix.service.UploadManager.Mode;
import com.ixsatix.service.UploadManager.Task;
import com.ixsatix.service.UploadManager.TaskState;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;

/**
 * The service is also the Runnable that every worker thread runs, so all workers share the run
 * loop and the state below, guarded by this instance's monitor.
 */
public class UploadService extends Service implements Runnable
{

    private UploadNotificationHelper mNotificationHelper;
    /**
     * addTask spawns no thread past this count. The extra task waits in the queue until an
     * existing worker finishes its current task and loops back to claim it.
     */
    private final int MAX_THREADS = 10;
    /**
     * Guarded by the service monitor. Index 0 is the head task, which the connection and storage
     * handlers pause and resume.
     */
    private ArrayList<UploadTask> mTasks = new ArrayList<UploadTask>();
    /**
     * Incremented in onBind and decremented in onUnbind. The last worker to exit resets it to zero
     * when it stops the service.
     */
    private int mBindCounter = 0;
    /**
     * Incremented in addTask before the thread starts, and decremented by a worker when it finds
     * no task to claim.
     */
    private int mThreadsCounter = 0;
    private UploadCallback mCallback = new UploadCallback();
    private WifiBroadcastReceiver mWifiBroadcastReceiver;
    private PhoneConnectionStateListener mPhoneStateListener;
    private SDCardMountReceiver mMountReceiver;
    /**
     * This instance flag is separate from the static mIsNetworkAvailable and from the
     * isNetworkAvailable() method. The WiFi receiver sets it false, and the run loop clears the
     * connection wait only while it is true.
     */
    private boolean isNetworkAvailable = true;
    private boolean isForegroundState;
    /**
     * While set, workers sleep instead of executing, and a task that fails stays queued.
     */
    private boolean isWaitingForConnectionResume;
    /**
     * Ensures that an eject followed by an unmount pauses the head task only once, and that only a
     * matching mount resumes it.
     */
    private boolean isWaitingForExternalStorageMount;
    /**
     * Set in onDestroy. It ends the WiFi polling thread started by the WiFi receiver.
     */
    private boolean isStopping;

    /**
     * Written by PhoneConnectionStateListener. mIsNetworkAvailable is refreshed by each progress
     * tick and each worker iteration.
     */
    private static String mNetworkStateVerbose;
    private static int mNetworkState;
    private static int mNetworkType;
    public static boolean mIsNetworkAvailable;

    /**
     * Action strings broadcast by onStateChange for task start, completion and failure.
     */
    public static final String DID_UPLOAD_MOVIE = "com.ixsatix.did_upload_movie";
    public static final String DID_UPLOAD_CLIP = "com.ixsatix.did_upload_clip";
    public static final String DID_START_MOVIE_UPLOAD = "com.ixsatix.did_start_movie_upload";
    public static final String DID_FAIL_TO_UPLOAD_MOVIE = "com.ixsatix.did_fail_to_upload_movie";

    /**
     * A Handler bound to the looper of the thread that constructs the service; mUpdateProgressTask
     * runs on it.
     */
    private Handler mHandler = new Handler();
    // Refreshes the notification with elapsed time and progress every 500 ms
    private Runnable mUpdateProgressTask = new Runnable()
    {
        public void run()
        {
            try
            {
                mIsNetworkAvailable = isNetworkAvailable();
                // Only the task with id "upload" drives the notification text. When no such task
                // exists, the tick just reschedules itself.
                UploadTask task = (UploadTask) getTask("upload");
                if (task != null)
                {
                    // Example: 3725000 ms gives secs 3725, then min 62 and secs 5, then hrs 1 and
                    // min 2, shown as 01:02:05.
                    int secs = (int) (task.getElapsedTime() / 1000L);
                    int min = secs / 60;
                    secs = secs % 60;
                    int hrs = min / 60;
                    min = min % 60;

                    // A " + " marks a phase as active and " - " as idle, so " + 01:02:05 - " means
                    // transcoding is running and uploading is not.
                    String transcoding = " - ";
                    if (task.isTranscodingInProgress())
                        transcoding = " + ";

                    String uploading = " - ";
                    if (task.isUploadingInProgress())
                        uploading = " + ";

                    String timeStr = String.format(transcoding + "%02d:%02d:%02d" + uploading, hrs, min, secs);

                    mNotificationHelper.progressUpdate(timeStr, task.getRealProgress());
                }
                // Reschedules itself, so the chain runs until stopUpdating removes it. An
                // exception thrown before this line skips rescheduling and ends the updates.
                mHandler.postDelayed(this, 500);
            }
            catch(Exception e)
            {
                Log.e("UPLOAD", "e15: Exception caught in ProgressCallback:" + e.toString());
            }
        }
    };

    /**
     * Hands in-process clients the service instance directly.
     */
    public class UploadBinder extends Binder
    {
        UploadService getService()
        {
            return UploadService.this;
        }
    }

    /**
     * Each bind is counted, so that onUnbind and the worker exit path know whether any clients
     * remain.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        synchronized (this)
        {
            mBindCounter++;
        }
        return new UploadBinder();
    }

    /**
     * Stops the service only when no binds, no workers and no queued tasks remain. Returning false
     * means onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);

        Log.w("UPLOAD", "w1: onUnbind");

        synchronized (this)
        {
            mBindCounter--;

            if (mBindCounter <= 0 && mThreadsCounter <= 0 && (mTasks == null || mTasks.size() == 0))
            {
                Log.w("UPLOAD", "w2: UploadService::onUnbind calling stopSelf");
                stopSelf();
            }
        }

        return false;
    }

    /**
     * Registers three event sources: WiFi supplicant changes, telephony data-connection state, and
     * media mount events. onDestroy unregisters all three.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("UPLOAD", "i4: UploadService::onCreate");

        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(mWifiBroadcastReceiver, wifiFilter);

        mPhoneStateListener = new PhoneConnectionStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        mMountReceiver = new SDCardMountReceiver();
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI. Without this scheme the filter would match only
        // intents that have no data, and these intents would never arrive.
        mediaFilter.addDataScheme("file");
        registerReceiver(mMountReceiver, mediaFilter);

    }


    /**
     * Tears down the receivers, the notification and the phone listener, then sets isStopping so
     * that any WiFi polling thread exits.
     */
    @Override
    public void onDestroy()
    {
        Log.e("UPLOAD", "e1: UploadService::onDestroy");
        if (mWifiBroadcastReceiver != null)
        {
            unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }

        if(mMountReceiver != null)
        {
            unregisterReceiver(mMountReceiver);
            mMountReceiver = null;
        }

        if (mNotificationHelper != null) {
            mNotificationHelper.completed();
            mNotificationHelper = null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        isStopping = true;
        
        super.onDestroy();
    }

    public int getNetworkState()
    {
        return mNetworkState;
    }

    public int getNetworkType()
    {
        return mNetworkType;
    }

    public boolean isWaitingForConnectionResume()
    {
        return isWaitingForConnectionResume;
    }

    /**
     * START_STICKY makes the system restart the service with a null intent after its process is
     * killed. That path restores the "upload" task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("UPLOAD", "UploadService::onStartCommand, intent: " + (intent != null ? intent.toString() : "null"));
        super.onStartCommand(intent, flags, startId);

        if (intent == null)
        {
            // Selects the SAX driver class that XMLReaderFactory loads. It is set only on the
            // restart path.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            restartAndAddTask("upload");
        }
        return Service.START_STICKY;
    }

    /**
     * Requires mNotificationHelper to be set; onStateChange creates it just before calling this.
     */
    private void doStartForeground()
    {
        startForeground(UploadNotificationHelper.NOTIFICATION_ID, mNotificationHelper.getNotification());
        isForegroundState = true;
    }

    /**
     * Synchronized, so the duplicate check and the enqueue are atomic with respect to other
     * synchronized callers. A null result from restartTask means there is nothing to restore.
     */
    public synchronized void restartAndAddTask(String taskId)
    {
        Log.i("UPLOAD", "UploadService::restartAndAddTask");
        if (!taskInProcess(taskId))
        {
            UploadTask task = UploadTask.restartTask(this, taskId);
            if (task != null)
                addTask(task);
        }
    }

    /**
     * The counter is changed inside the lock so that it stays consistent with run's decrement and
     * stop check, while the thread itself is started outside the lock.
     */
    public void addTask(UploadTask task)
    {
        boolean createThread = false;

        synchronized (this)
        {
            mTasks.add(task);

            if (mThreadsCounter < MAX_THREADS)
            {
                mThreadsCounter++;
                createThread = true;
            }
        }

        if (createThread)
        {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The mode string is matched against the ids of queued tasks, and the call returns silently on
     * a match.
     */
    public void addTask(String mode, UploadSettings taskData)
    {
        synchronized (this)
        {
            if (taskInProcess(mode))
                return;
        }

        UploadTask task = new UploadTask(this, mode, taskData, true);
        addTask(task);
    }

    /**
     * Not synchronized itself: callers hold the service monitor. A null id never matches.
     */
    private boolean taskInProcess(String taskId)
    {
        if (taskId != null)
            for (int i = 0; i < mTasks.size(); i++)
            {
                String tid = mTasks.get(i).getTaskId();
                if (tid != null && tid.equals(taskId))
                    return true;
            }

        return false;
    }

    /**
     * Worker loop. Each pass claims a task, executes it or sleeps, removes it when appropriate,
     * and may end the connection wait. The loop exits only when no task can be claimed.
     */
    public void run()
    {
        while (true)
        {
            // Starts true and is cleared only when execute returns normally.
            boolean error = true;
            UploadTask task = null;
            mIsNetworkAvailable = isNetworkAvailable();
            synchronized (this)
            {

                for (int i = 0; i < mTasks.size(); i++)
                {
                    UploadTask t = mTasks.get(i);

                    // Claims a task that no thread owns, or one this thread already owns. A task
                    // kept through a connection wait is therefore reclaimed by the same worker.
                    if (t.getThread() == null || t.getThread() == Thread.currentThread())
                    {
                        task = t;

                        // Only a task's first claim moves it from NOT_STARTED to STARTED; other
                        // states are left as they are.
                        if (task.getState() == TaskState.NOT_STARTED)
                            task.setState(TaskState.STARTED);

                        task.setThread(Thread.currentThread());
                        break;
                    }
                }

                // During a connection wait, if every queued task already has a thread, the head
                // task is taken anyway. This keeps a worker cycling on it instead of exiting.
                if (task == null && isWaitingForConnectionResume && mTasks.size() > 0)
                    task = mTasks.get(0);

                // With nothing to claim, the worker leaves the pool. The counters are reset to
                // zero so that later binds and adds start from a consistent count.
                if (task == null)
                {
                    mThreadsCounter--;

                    if (mBindCounter <= 0 && mThreadsCounter <= 0)
                    {
                        mThreadsCounter = 0;
                        mBindCounter = 0;
                        Log.e("UPLOAD", "e2: Uploading Service STOP");
                        stopSelf();
                    }

                    return;
                }
            }

            try
            {
                // During a wait the task is not executed. The worker sleeps 500 ms and error stays
                // true, so the task is kept for the next pass.
                if(!isWaitingForConnectionResume)
                {
                    Log.i("UPLOAD", "i1: Executing task " + task.getState());
                    task.execute();
                    error = false;
                }
                else
                {
                    Thread.sleep(500);
                }
            }
            catch (UploadTask.CancelException e)
            {
                Log.e("UPLOAD", "e4: SERVICE CANCEL EXCEPTION: " + e.getMessage());
            }
            catch (Exception e)
            {
                Log.e("UPLOAD", "e5: SERVICE EXCEPTION: " + e.getMessage());
                e.printStackTrace();
                try
                {
                    // Failures during a connection wait are not recorded on the task, so it can
                    // run again once the connection returns.
                    if(!isWaitingForConnectionResume)
                    {
                        Log.e("UPLOAD", "e6: SET TASK ERROR: " + e.getMessage());
                        task.setError(e.getMessage());
                    }
                }
                catch (Throwable t)
                {
                    Log.e("UPLOAD", "e7: SERVICE THROWABLE 1: " + t.getMessage());
                    t.printStackTrace();
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                Log.e("UPLOAD", "e8: SERVICE THROWABLE 2: " + t.getMessage());
            }

            synchronized (this)
            {
                // Removes the task after success or when no wait is in effect. Example: WiFi drops
                // mid-upload under the WiFi-only setting and execute throws; the flag is true, so
                // the task stays and the worker loops sleeping.
                if(!error || !isWaitingForConnectionResume)
                {
                    mTasks.remove(task);
                    Log.e("UPLOAD", "e9: Uploading Service TASK REMOVED");
                }

                // Reads the instance flag, which the WiFi polling thread sets true after resuming.
                // The wait ends when WiFi is up under the WiFi-only setting, or when any network
                // is up without it, and listeners are told.
                if(isNetworkAvailable)
                {
                    if(isWaitingForConnectionResume)
                    {
                        if(HCUtils.isNetworkWIFI(this) && HCSettings.getInstance(this).shouldUploadUsingWIFI())
                        {
                            mCallback.onConnectionStateChanged(HCUtils.isNetworkWIFI(this), HCUtils.isNetworkCellular(this));
                            isWaitingForConnectionResume = false;
                            Log.d("UPLOAD", "d1 isWaitingForConnectionResume = false, wifi is on");
                        }
                        else if((HCUtils.isNetworkWIFI(this) || HCUtils.isNetworkCellular(this)) && !HCSettings.getInstance(this).shouldUploadUsingWIFI())
                        {
                            mCallback.onConnectionStateChanged(HCUtils.isNetworkWIFI(this), HCUtils.isNetworkCellular(this));
                            isWaitingForConnectionResume = false;
                            Log.d("UPLOAD", "d2 isWaitingForConnectionResume = false, cellular is on");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for an unknown id.
     */
    public synchronized boolean isPaused(String taskId)
    {
        UploadTask task = _getTask(taskId);
        return task != null ? task.isPaused() : false;
    }

    /**
     * Looks the task up under the lock but calls pause outside it. Returns -1 when no task has
     * that id.
     */
    public int pause(String taskId)
    {
        UploadTask task;
        synchronized (this)
        {
            task = _getTask(taskId);
        }
        return task != null ? task.pause() : -1;
    }

    /**
     * Same lookup pattern as pause. Returns -1 when no task has that id.
     */
    public int resume(String taskId)
    {
        UploadTask task;
        synchronized (this)
        {
            task = _getTask(taskId);
        }
        return task != null ? task.resume() : -1;
    }

    private synchronized UploadTask headTask()
    {
        return mTasks.size() > 0 ? mTasks.get(0) : null;
    }

    /**
     * Returns the first match. Not synchronized: callers hold the monitor.
     */
    private UploadTask _getTask(String taskId)
    {
        for (int i = 0; i < mTasks.size(); i++)
        {
            UploadTask task = mTasks.get(i);
            String tid = task.getTaskId();
            if (tid != null && tid.equals(taskId))
                return task;
        }

        return null;
    }

    /**
     * Returns the UploadManager.Task view; the progress runnable casts it back to UploadTask.
     */
    public synchronized Task getTask(String taskId)
    {
        return _getTask(taskId);
    }

    /**
     * The first tick runs after 500 ms, and each tick posts the next.
     */
    private void startUpdating()
    {
        mHandler.postDelayed(mUpdateProgressTask, 500);
    }

    /**
     * removeCallbacks drops every pending post of the runnable, which ends the chain.
     */
    private void stopUpdating()
    {
         mHandler.removeCallbacks(mUpdateProgressTask);
    }

    /**
     * Since && binds tighter than ||, this reads as WiFi, or else cellular while the WiFi-only
     * setting is off.
     */
    private boolean isNetworkAvailable()
    {
        if(HCUtils.isNetworkWIFI(this) || !HCSettings.getInstance(this).shouldUploadUsingWIFI() && HCUtils.isNetworkCellular(this))
            return true;

        return false;
    }

    /**
     * Static synchronized methods lock the class, not the service instance monitor.
     */
    static private synchronized void setNetworkStateVerbose(String ns)
    {
        mNetworkStateVerbose =  ns;
    }

    static public synchronized String getNetworkStateVerbose()
    {
        return mNetworkStateVerbose;
    }

    /**
     * Listener registration is delegated to mCallback, which also receives the state changes
     * forwarded from onStateChange.
     */
    public void addListener(Activity activity, Listener listener)
    {
        mCallback.addListener(activity, listener);
    }

    public void removeListener(Activity activity, Listener listener)
    {
        mCallback.removeListener(activity, listener);
    }

    public void enableListener(Activity activity, Listener listener, boolean enable)
    {
        mCallback.enableListener(activity, listener, enable);
    }

    /**
     * Records the raw data-connection state and type in the statics and builds readable text for
     * getNetworkStateVerbose.
     */
    private class PhoneConnectionStateListener extends PhoneStateListener
    {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            Log.i("UPLOAD", "TelephonyManager Signal Strength Changed: " + signalStrength.toString());
            super.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType)
        {
            mNetworkType = networkType;
            mNetworkState = state;

            String network;
            // Any type not listed here is shown as "UNKNOWN".
            switch (networkType)
            {

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    network = "Unknown";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    network = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    network = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    network = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    network = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    network = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    network = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    network = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    network = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    network = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    network = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    network = "IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    network = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    network = "LTE";
                    break;
                default:
                    network = "UNKNOWN";
            }

            // Any state other than disconnected, suspended or connected, for example connecting,
            // is reported as transient.
            switch (state)
            {
                case TelephonyManager.DATA_DISCONNECTED:
                    setNetworkStateVerbose("Cellular disconnected");
                    Log.i("UPLOAD", "Data: Disconnected " + " network: " + network);
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    setNetworkStateVerbose("Cellular suspended");
                    Log.i("UPLOAD", "Data: Suspended " + " network: " + network);
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    setNetworkStateVerbose("Cellular connected: " + network);
                    Log.i("UPLOAD", "Data: Connected " + " network: " + network);
                    break;
                default:
                    setNetworkStateVerbose("Cellular connection transient");
                    Log.i("UPLOAD", "Data: Unknown " + " network: " + network);
            }

            super.onDataConnectionStateChanged(state, networkType);
        }
    }

    /**
     * Compares the intent's data string with the external storage path, so that only that volume
     * pauses or resumes the head task.
     */
    private class SDCardMountReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {
                String extPath = HCUtils.getExternalStoragePath();
                // The flag is checked first, so an eject followed by an unmount pauses only once.
                if(!isWaitingForExternalStorageMount && intent.getDataString().equals(extPath))
                {
                    isWaitingForExternalStorageMount = true;
                    UploadTask head = headTask();
                    if(head != null)
                    {
                        pause(head.getTaskId());
                        Log.d("UPLOAD", "d3 task paused");
                    }
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
            {
                String extPath = HCUtils.getExternalStoragePath();
                if(isWaitingForExternalStorageMount && intent.getDataString().equals(extPath))
                {
                    Log.e("UPLOAD", "Intent.ACTION_MEDIA_MOUNTED" + intent.getDataString() + " " + intent.getData().toString());
                    isWaitingForExternalStorageMount = false;
                    UploadTask head = headTask();
                    // Resumes only a head task that is still paused.
                    if(head != null && isPaused(head.getTaskId()))
                    {
                        resume(head.getTaskId());
                        Log.d("UPLOAD", "d4 task resumed");
                    }
                }
            }
        }
    }

    /**
     * Both supplicant actions are registered, but only the connection-change action changes state;
     * the others are only logged.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.e("UPLOAD", "WifiBroadcastReceiver " + action.toString());

            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
            {
                // A missing extra defaults to false and is treated as a disconnect.
                final boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                Log.e("UPLOAD", "e12: WIFI connected = " + connected);
                if (!connected)
                {
                    mCallback.onConnectionStateChanged(false, HCUtils.isNetworkCellular(UploadService.this));
                    // A WiFi drop starts a connection wait only under the WiFi-only setting;
                    // otherwise listeners are just notified.
                    if(HCSettings.getInstance(UploadService.this).shouldUploadUsingWIFI())
                    {
                        synchronized(UploadService.this)
                        {
                            isWaitingForConnectionResume = true;
                            isNetworkAvailable = false;
                        }

                        final UploadTask currentTask = headTask();
                        // The head task is paused unless it is transcoding and uploading at once
                        // or has already failed.
                        if (currentTask != null && !currentTask.getState().equals(TaskState.TRANSCODING_AND_UPLOADING) && !currentTask.getState().equals(TaskState.ERROR))
                        {
                            UploadService.this.pause(currentTask.getTaskId());
                            Log.e("UPLOAD", "e13: task paused");
                            if(mNotificationHelper != null)
                            {
                                if(HCSettings.getInstance(UploadService.this).shouldUploadUsingWIFI())
                                    mNotificationHelper.setContentTitle(getString(R.string.waiting_for_wifi_connection));
                                else
                                    mNotificationHelper.setContentTitle(getString(R.string.waiting_for_internet_connection));

                                mNotificationHelper.progressUpdate(currentTask.getProgress());
                            }
                        }
                    }
                }
                else if (isWaitingForConnectionResume)
                {
                    mCallback.onConnectionStateChanged(true, HCUtils.isNetworkCellular(UploadService.this));
                    final UploadTask currentTask = headTask();
                    if (currentTask != null && isPaused(currentTask.getTaskId()))
                    {

                        if(mNotificationHelper != null)
                            mNotificationHelper.setContentTitle(getString(R.string.resuming));

                        // Wait until WiFi is really up before resuming the paused task
                        Thread thread = new Thread(new Runnable()
                        {
                            // Polls every 200 ms until WiFi is reported up or the service is
                            // stopping, then resumes only if the wait and the pause both still
                            // hold. It sets isNetworkAvailable, and the run loop then clears the
                            // wait flag.
                            public void run()
                            {
                                while(!HCUtils.isNetworkWIFI(UploadService.this) && !isStopping)
                                {
                                    try
                                    {
                                        Thread.sleep(200);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }

                                if(HCUtils.isNetworkWIFI(UploadService.this) && !isStopping && isWaitingForConnectionResume && isPaused(currentTask.getTaskId()))
                                {
                                    resume(currentTask.getTaskId());
                                    Log.i("UPLOAD", "i2: task  resumed");

                                    synchronized(UploadService.this)
                                    {
                                        isNetworkAvailable = true;
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                    else
                    {
                        // There is no paused task to resume, so both flags are cleared here.
                        synchronized(UploadService.this)
                        {
                            isWaitingForConnectionResume = false;
                            isNetworkAvailable = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tasks report transitions here. STARTED brings up the notification and foreground state;
     * FINISHED, ERROR and CANCELLED clean up, broadcast and dismiss it; START_UPLOADING starts the
     * timer. Every change is then forwarded to the listeners.
     */
    public synchronized void onStateChange(UploadTask taskInfo, TaskState oldState, TaskState newState, String error)
    {
        Log.i("UPLOAD", "i3: UploadService::onStateChange " + newState);

        if(newState.equals(TaskState.STARTED))
        {
            sendBroadcast(new Intent(DID_START_MOVIE_UPLOAD));

            // The notification is created only once per run, so later STARTED transitions reuse
            // it.
            if(mNotificationHelper == null)
            {
                mNotificationHelper = new UploadNotificationHelper(getApplicationContext(), this);
                mNotificationHelper.createNotification(taskInfo.getMode());

                // startForeground needs the notification, so the helper is created first.
                doStartForeground();
            }
        }
        else if(newState.equals(TaskState.FINISHED) || newState.equals(TaskState.ERROR) || newState.equals(TaskState.CANCELLED))
        {
            taskInfo.clearTranscodedFiles();
            // The timer is stopped here, before the helper it updates is cleared below.
            stopUpdating();

            Intent intent;

            if(newState.equals(TaskState.FINISHED))
            {
                // A finished task broadcasts the movie action in TASK_MOVIE mode and the clip
                // action otherwise. ERROR and CANCELLED both broadcast the failure action.
                if(taskInfo.getMode().equals(Mode.TASK_MOVIE))
                    intent = new Intent(DID_UPLOAD_MOVIE);
                else
                    intent = new Intent(DID_UPLOAD_CLIP);
            }
            else if(newState.equals(TaskState.ERROR))
                intent = new Intent(DID_FAIL_TO_UPLOAD_MOVIE);
            else
                intent = new Intent(DID_FAIL_TO_UPLOAD_MOVIE);

            sendBroadcast(intent);

            if(mNotificationHelper != null)
            {
                mNotificationHelper.completed();
                mNotificationHelper = null;
            }
        }
        else if(newState.equals(TaskState.START_UPLOADING))
        {
            // A task that enters the upload phase during a connection wait is paused immediately.
            if(isWaitingForConnectionResume)
                pause(taskInfo.getTaskId());

            if(mNotificationHelper != null)
            {
                if(isWaitingForConnectionResume)
                {
                    if(HCSettings.getInstance(this).shouldUploadUsingWIFI())
                        mNotificationHelper.setContentTitle(getString(R.string.waiting_for_wifi_connection));
                    else
                        mNotificationHelper.setContentTitle(getString(R.string.waiting_for_internet_connection));
                }
                else
                    mNotificationHelper.setContentTitle(getString(R.string.uploading));

                mNotificationHelper.progressUpdate(0.0);
            }
            startUpdating();
        }
        else if(newState.equals(TaskState.TRANSCODING_AND_UPLOADING))
        {
            if(mNotificationHelper != null)
                mNotificationHelper.setContentTitle(getString(R.string.starting));

        }

        Log.e("UPLOAD", "e19: Service on state changed callback sending");
        mCallback.onStateChange(taskInfo, oldState, newState, error);
    }

    /**
     * Progress while uploading, on a task that is not paused, is taken as proof of a connection
     * and clears both wait flags. It uses mNotificationHelper without a null check, so a
     * notification must exist.
     */
    public void onProgress_old(UploadTask taskInfo, final int progress, int currentFileProgress, boolean isUploading)
    {
        if(isUploading)
        {
            if(!isPaused(taskInfo.getTaskId()))
            {
                if (isWaitingForConnectionResume || (!isNetworkAvailable))
                {
                    synchronized(UploadService.this)
                    {
                        isWaitingForConnectionResume = false;
                        isNetworkAvailable = true;
                    }
                }
            }
        }

        // The waiting titles are shown only when the task is not transcoding and uploading at
        // once; any other upload progress shows the uploading title.
        if(isUploading && isWaitingForConnectionResume && !taskInfo.getState().equals(TaskState.TRANSCODING_AND_UPLOADING))
        {
            if(HCSettings.getInstance(this).shouldUploadUsingWIFI())
                mNotificationHelper.setContentTitle(getString(R.string.waiting_for_wifi_connection));
            else
                mNotificationHelper.setContentTitle(getString(R.string.waiting_for_internet_connection));
        }
        else if(isUploading)
            mNotificationHelper.setContentTitle(getString(R.string.uploading));

        mNotificationHelper.progressUpdate(progress);

        mCallback.onProgress(taskInfo, progress, currentFileProgress);
    }

    /**
     * Clears both wait flags and then sets the notification title, so it needs mNotificationHelper
     * to be set.
     */
    public void updateConnectionStatus()
    {
        if (isWaitingForConnectionResume || (!isNetworkAvailable))
        {
            synchronized(UploadService.this)
            {
                isWaitingForConnectionResume = false;
                isNetworkAvailable = true;
            }
        }

        if(isWaitingForConnectionResume)
        {
            if(HCSettings.getInstance(this).shouldUploadUsingWIFI())
                mNotificationHelper.setContentTitle(getString(R.string.waiting_for_wifi_connection));
            else
                mNotificationHelper.setContentTitle(getString(R.string.waiting_for_internet_connection));
        }
        else
            mNotificationHelper.setContentTitle(getString(R.string.starting));
    }

    /**
     * Casts to UploadTask, so another Task implementation throws ClassCastException.
     */
    public boolean cancelTask(Task taskInfo)
    {
        UploadTask task = (UploadTask) taskInfo;
        return task.cancel();
    }

    /**
     * Synchronized reader for the flag set in onDestroy.
     */
    public synchronized boolean isStopping()
    {
        return isStopping;
    }

}
