/*
 * Builds and updates one ongoing upload notification posted under NOTIFICATION_ID.
 * createNotification must run first, because it sets the notification and the manager that
 * progressUpdate and completed use. It only builds the notification, and progressUpdate is what
 * first posts it. Each progress call rebuilds the text from the current title and a percentage
 * formatted with the complete string resource, and completed cancels the notification.
 */
package com.ixsatix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.ixsatix.HCTabActivity;
import com.ixsatix.R;

public class UploadNotificationHelper {
	public static final int NOTIFICATION_ID = 77687;
	
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private PendingIntent mContentIntent;
    private CharSequence mContentTitle;
    private Context mContext;
    private String mCompleteFormatString;
    private Service mOwnService;

    /**
     * Stores the application context rather than the one passed in. The complete format string is
     * read once here for progressUpdate(double).
     */
    public UploadNotificationHelper(Context context, Service ownService){
        mContext = context.getApplicationContext();
        mCompleteFormatString = mContext.getString(R.string.complete);

        mOwnService = ownService;
    }

    public void createNotification(UploadManager.Mode mode) {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int requestCode = 0;
        int notificationIcon = android.R.drawable.stat_sys_upload;

        CharSequence tickerText = mContext.getString(R.string.upload);
        long when = System.currentTimeMillis();

        mNotification = new Notification(notificationIcon, tickerText, when);

        mContentTitle = mContext.getString(R.string.preparing_and_uploading_your_selections);
        String formatString = mContext.getString(R.string.complete);
        // The initial text formats 0.0 with the same format string that later progress calls fill
        // with the real percentage.
        CharSequence contentText = String.format(formatString, 0d);

        Intent notificationIntent = new Intent(mContext, HCTabActivity.class);
        
        // Movie mode sets the on_create extra and any other mode sets the on_share extra.
        if (mode.equals(UploadManager.Mode.TASK_MOVIE)) {
        	notificationIntent.putExtra("com.ixsatix.should_run_upload_on_create", true);
        } else {
        	notificationIntent.putExtra("com.ixsatix.should_run_upload_on_share", true);
        }
        
        // Two PendingIntents wrap the same intent. The initial content uses one created from the
        // service with no flags. Later updates use mContentIntent, made with FLAG_UPDATE_CURRENT
        // so its extras replace those of an existing matching intent.
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        PendingIntent contentIntent = PendingIntent.getActivity(mOwnService, requestCode, notificationIntent, 0);
        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, contentIntent);
        // FLAG_ONGOING_EVENT keeps the user from dismissing the notification.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
    }
    
    /**
     * The new title shows only on the next progressUpdate, because this method does not repost.
     */
    public synchronized void setContentTitle(String contentTitle) {
    	mContentTitle = contentTitle;
    }

    public synchronized void progressUpdate(double percentageComplete) {
        CharSequence contentText = String.format(mCompleteFormatString, percentageComplete);
        
        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }
    
	/**
	 * Works like the other overload but puts the elapsed time, followed by two spaces, before the
	 * percentage, and reads the format string on each call.
	 */
	public synchronized void progressUpdate(String elapsedTimeStr, double percent) {
        CharSequence progressText = String.format(mContext.getString(R.string.complete), percent);
        mNotification.setLatestEventInfo(mContext, mContentTitle, elapsedTimeStr + "  " + progressText, mContentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		
	}

    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public Notification getNotification() {
    	return mNotification;
    }    
    
}
