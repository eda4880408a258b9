/*
 * Shows one feed item's movie header and its comments in a list, running as a child of
 * HCFeedGroupActivity, which supplies the context for dialogs and the date popup. Comments are
 * fetched from the server on create, on refresh, after the comment dialog reports a send, and
 * after a delete. Each fetch or delete disables the refresh button and shows a progress dialog,
 * and the server callbacks undo both. Download callbacks from the template reach the adapter keyed
 * by task id, which is compared with the movie UUID. Taps in the adapter go through
 * AdapterListener to comment dialogs, downloads and saving to the gallery.
 */
package com.ixsatix.hcfeed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.adapter.FeedDetailListAdapter;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hcsettings.HCSettingsGroupActivity;
import com.ixsatix.hcshare.HCShareGroupActivity;
import com.ixsatix.model.HCFeedComment;
import com.ixsatix.model.HCFeedData;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.preview.HCWebPreviewActivity;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.service.DownloadManager.Task;
import com.ixsatix.service.DownloadManager.TaskState;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCFeedDetailActivity
extends HCMediaActivityTemplate
implements HCCommentDialog.Listener
{
	/**
	 * Read from the "feedData" intent extra; onCreate and the server calls dereference it without
	 * a check, so the launching intent must supply it.
	 */
	private HCFeedData 				feedData = null;
	
	private FeedDetailListAdapter 	adapter;
	private ListView 				listView;
	private Button 					refreshButton;
	/**
	 * Created on the first successful fetch, then cleared and refilled on later ones, so the
	 * adapter always receives the same list instance.
	 */
	private ArrayList<HCFeedComment>	comments = null;
	/**
	 * Holds only the latest dialog; each fetch or delete replaces it, and the matching callback
	 * dismisses whichever one is current.
	 */
	private ProgressDialog         	progressDialog = null;
	
	/**
	 * Handed to HCUtils.getAlertDialog by both server failure paths.
	 */
	Handler errorHandler = new Handler();
	
	/* OVERRIDES */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_feed_detail_activity);
		
		feedData = (HCFeedData)getIntent().getParcelableExtra("feedData");
		
		listView = (ListView)findViewById(R.id.list_feed_detail);
		refreshButton = (Button)findViewById(R.id.btn_feed_refresh);
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				getCommentsFromServer();
			}
		});
		
		// Built with the parent group activity as context rather than this child activity.
		adapter = new FeedDetailListAdapter(getParent(), feedData);
		adapter.setListener(new AdapterListener());
		listView.setAdapter(adapter);
		
		getCommentsFromServer();
		
		listView.setOnScrollListener(new ScrollPopupAdapter() {
		
			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				// Position 0 is skipped, as is any position at or past the adapter count; for any
				// other first visible row the popup shows that row's creation date, so the item
				// there must be an HCFeedComment.
				if(adapter.getCount()>firstVisibleItem&&firstVisibleItem!=0)
				{
					HCFeedComment hcFeedComment = (HCFeedComment)adapter.getItem(firstVisibleItem);
					
					String date =  FeedDetailListAdapter.commentDateFormat.format(hcFeedComment.getCreated() );

					getHCFeedGroupActivity().showListPopupWithText(date); 
				}
			}

			@Override
			public void wantsToRemovePopup() 
			{
				getHCFeedGroupActivity().removeListPopup();
			}
		});
	}
	
	private void getCommentsFromServer()
	{
		// Re-enabled only in the server callbacks, so a second refresh cannot start while one is
		// pending.
		refreshButton.setClickable(false);
		
		String gettingCommentsText = getApplicationContext().getString(R.string.getting_comments_from_server);
		
		// The fourth argument (indeterminate) and the fifth (cancelable) are both false, so the
		// user cannot dismiss the dialog and only a callback closes it.
		progressDialog = ProgressDialog.show(getParent(),
				null,
				gettingCommentsText,
				false,
				false);
		
		// Comments are requested by the movie's UUID, not by the feed ID.
		HCServerApi.getInstance().listOfComments(
				feedData.getMovie().getUUID(),
				new CallBackListener());
	}
	
	private void deleteComment(String commentID)
	{
		refreshButton.setClickable(false);
		
		Context context = getApplicationContext();
		
		progressDialog = ProgressDialog.show(getParent(),
				null,
				context.getString(R.string.deleting_comment_in_progress),
				false,
				false);
		
		HCServerApi.getInstance().deleteComment(commentID, new HCServerApi.Listener() {
			
			@Override
			public void requestDidFinish(JSONObject response) 
			{
				progressDialog.dismiss();
				
				refreshButton.setClickable(true);
				
				// A successful delete reloads the whole list, which shows its own progress dialog
				// after this one is dismissed.
				getCommentsFromServer();
			}
			
			@Override
			public void requestDidFail(Exception exception) 
			{
				progressDialog.dismiss();
				
				refreshButton.setClickable(true);
				
				HCUtils.getAlertDialog(getParent(), getParent().getString(R.string.error), getParent().getString(R.string.please_try_again_error), errorHandler).show();
				
			} 
		});
	}
	
	@Override 
	public void onCommentSent() 
	{
		// Called by HCCommentDialog for both new and edited comments; the list is reloaded rather
		// than patched.
		getCommentsFromServer();
	}
	
	@Override
	protected void onApplyTheme(HCThemeType type) 
	{
		super.onApplyTheme(type);
		
		// Redraws the rows so they pick up the new theme.
		adapter.notifyDataSetChanged();
	}
	
	private HCFeedGroupActivity getHCFeedGroupActivity()
	{
		return (HCFeedGroupActivity)getParent();
	}

	/* OVERRIDES -- download management -- */
	
	@Override
	public void onDownloadStateChange(Task task, TaskState oldState, TaskState newState, String path) 
	{
		// Task ids are compared with movie UUIDs below, so the adapter looks rows up by UUID.
		switch(newState)
		{
		case QUEUED:
			adapter.startDownloading(task.getTaskId());
			break;
		case FINISHED:
			// A FINISHED event that arrives after CANCELED or ERROR is ignored, so a cancelled or
			// failed row is never marked done.
			if(oldState != TaskState.CANCELED && oldState !=TaskState.ERROR)
			{
				adapter.finishDownloading(task.getTaskId());
				
				// uuidToShowOnTheScreen is set only by the library button; if that button queued
				// this feed's movie and its task is the one finishing, the movie is previewed as
				// soon as it is ready.
				if( uuidToShowOnTheScreen != null &&
					uuidToShowOnTheScreen.equals(task.getTaskId()) &&
					feedData.getMovie().getUUID().equals(uuidToShowOnTheScreen))
				{
					previewDownloadedServerFile(feedData.getMovie());
				}
				
				if(feedData.getMovie().getUUID().equals(task.getTaskId()))
					adapter.notifyDataSetChanged();
			}
			break;
		case ERROR:
			adapter.failedDownloading(task.getTaskId());
			break;
		case CANCELED:
			adapter.cancelDownloading(task.getTaskId());
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onDownloadProgress(Task task, int progress) 
	{
		adapter.setDownloadingProgressForUUID(progress, task.getTaskId());
	}
	
	/* OVERRIDES -- life cycle -- */
	
	@Override
	public void onAttachedToWindow() 
	{
		// appearsOnScreen comes from the template; the list is redrawn only while it is false,
		// before the superclass runs.
		if(appearsOnScreen==false)
			adapter.notifyDataSetChanged();

		super.onAttachedToWindow();
	}
	
	@Override
	protected void onResume() 
	{	
		if(appearsOnScreen==false)
			adapter.notifyDataSetChanged();
		
		super.onResume();
	}
	
	/* OVERRIDES */
	
	@Override
	protected ArrayList<HCServerMediaFile> getServerFilesForInternalUse() 
	{
		// Returns null when there is no feed data; otherwise a one-element list holding the feed's
		// movie.
		ArrayList<HCServerMediaFile> list = feedData==null ? null:new ArrayList<HCServerMediaFile>(); 
		
		if(list!=null)
			list.add(feedData.getMovie());
		
		return list;
	}
	
	@Override
	protected boolean canDownloadFile(HCServerMediaFile file)
	{
		boolean canDownload = true;
		
		// The cache limit is checked first; when it would be exceeded, the user may open settings
		// to raise it, and the download is refused whatever they choose.
		if (HCUtils.willDownloadPassCacheLimit(getParent(), file) == true) {

			canDownload = false;
			
			final AlertDialog alert = new AlertDialog.Builder(getParent()).create();
			alert.setTitle(getParent().getString(R.string.sorry));
			alert.setIcon(R.drawable.icon2);
			alert.setMessage(getParent().getString(R.string.to_download_this_file_you_will_have_to_increase_your_download_size_limit));
			alert.setButton(getParent().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(getApplicationContext(), HCSettingsGroupActivity.class));
				}
			});
			alert.setButton2(getParent().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			alert.show();
		} else if(HCUtils.willDownloadHitTotalLimit(file))
        {
        	canDownload = false;
        	
        	// Reached only when the cache limit passes but total storage would run short; it also
        	// refuses the download.
        	HCUtils.getAlertDialog	(	getParent(),
					R.string.sorry, 
					R.string.you_are_close_to_running_out_of_storage
					).
					show();
        }
		 
		return canDownload;
	}
	
	/* end of OVERRIDES */
	
	/* PRIVATE CLASSES */
		
	private class CallBackListener 
	extends HCServerApi.Listener {
		@Override
        public void requestDidFail(Exception exception) 
		{	
			progressDialog.dismiss();
			
			refreshButton.setClickable(true);
			
			Context context = getApplicationContext();
			
			HCUtils.getAlertDialog(	getParent(),
	                				context.getString(R.string.error),
	                				context.getString(R.string.please_try_again_error),
	                				errorHandler).
					show();
        }

		@Override
		public void requestDidFinish(JSONArray list) 
		{
			progressDialog.dismiss();
			
			refreshButton.setClickable(true);
			
			Log.i("TEST", list.toString());
			
			if(comments == null)
				comments = new ArrayList<HCFeedComment>();
			else
				comments.clear();
			
			// Entries that fail to parse are skipped without notice, so the list can hold fewer
			// items than the response.
			for (int i=0; i<list.length(); i++)
			{
				try 
				{
					JSONObject jsonObject = list.getJSONObject(i);
					HCFeedComment hcFeedComment = new HCFeedComment(jsonObject);
					// The feed ID comes from this screen's feedData, not from the JSON.
					hcFeedComment.setFeedID(feedData.getFeedID());
					comments.add(hcFeedComment);
				} catch (JSONException exception) {}
			}
			
			// newest comments first
			Collections.sort(comments, new Comparator<HCFeedComment>() {

				@Override
				public int compare(HCFeedComment object1, HCFeedComment object2) 
				{
					// Passing the second object first sorts by creation date in descending order.
					return object2.getCreated().compareTo(object1.getCreated());
				}
			});
			
			adapter.setFeedComments(comments);
			
			Log.i("TEST", "SHARE STACK SIZE = " + HCShareGroupActivity.getShareStackSize());
		}
	}
	
	private class AdapterListener
	extends FeedDetailListAdapter.Listener
	{
		@Override
		public void onPressedHeaderThumb(HCFeedData feed) 
		{	
			actionThumb(feed.getMovie());
		}
		
		@Override
		public void onPressedCommentAvatar(HCFeedComment data)
		{
			Intent i = new Intent();
			i.setClass(getParent(), HCWebPreviewActivity.class);
			// The friend's ID and name are passed to the web preview as extras.
			i.putExtra("undefinedID",data.getFriendID());
			i.putExtra("title",data.getFriendName());
			
			// Started through the group activity under the tag "webPreviewActivity", so it opens
			// inside the group.
			getHCFeedGroupActivity().startActivity(i,"webPreviewActivity");
		}
		
		@Override
		public void onPressedAddComment(HCFeedData data) 
		{
			// A new comment is tied to the movie UUID; the edit path instead passes the comment ID
			// and the current text.
			HCCommentDialog commentDialog = new HCCommentDialog(getParent(), data.getMovie().getUUID());
			commentDialog.setListener(HCFeedDetailActivity.this);
			commentDialog.show();
		}
		
		@Override
		public void onPressedHeaderLibraryButton(HCFeedData data) 
		{
			HCServerMediaFile movie = data.getMovie();
			
			// A downloaded file that is already in the library does nothing; a downloaded file
			// that is not is moved there; a file not yet downloaded is queued for download.
			if(movie.isDownloaded())
			{
				if(movie.isSavedToMediaLibrary() == false)
				{
					File file = new File(movie.getDownloadedFilePath());
					// Keeps the file name and joins it directly to the movies directory path.
					String newFilePath = HCUtils.getMoviesDirectory() + file.getName();
					if(!file.renameTo(new File(newFilePath)))
					{
						Toast.makeText(getParent(), getParent().getString(R.string.failed_to_save_toThe_gallery), Toast.LENGTH_SHORT).show();
						return;
					}
					
		        	// Both database records get the new path before the rescan, so the movie's
		        	// state matches the file's new location.
		        	HCDataBase.getInstance().setFilePathForClip(movie.getUUID(), newFilePath);
					HCDataBase.getInstance().updateFeedMovieFilePath(movie.getUUID(), newFilePath);
					
		        	HCUtils.scanFile(newFilePath, getApplicationContext());
		        	HCMediaFilesWatcher.getInstance().setShouldUpdateFiles(true);
		        	adapter.notifyDataSetChanged();
			        
		        	// Whether the move took effect is checked again through the movie itself, and
		        	// that result picks the toast.
		        	if(movie.isSavedToMediaLibrary())
		        		Toast.makeText(getParent(), getParent().getString(R.string.saved_to_the_gallery), Toast.LENGTH_SHORT).show();
		        	else
		        		Toast.makeText(getParent(), getParent().getString(R.string.failed_to_save_toThe_gallery), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Task task = DownloadManager.getTask(movie.getUUID());

				// A tap is ignored while a download task for this movie is active.
				if ( !DownloadManager.isTaskActive(task))
				{
					// While the server is still processing the video, an alert is shown instead of
					// starting a download.
					if(movie.getStatus()==HCServerMediaFile.STATUS_PROCESSING)
					{
						HCUtils.getAlertDialog	(	getParent(),
								0,	
								R.string.we_are_preparing_your_video).
								show();
					}
					else
					{
						try 
						{
							String url = movie.generateSourceURL();
							String fileName = movie.generateFileName();
							
							DownloadManager.downloadToTheLibrary(movie.getUUID(), url, fileName);										
							
							// Read by onDownloadStateChange to preview the movie once this
							// download finishes.
							uuidToShowOnTheScreen = movie.getUUID();
							
							Toast.makeText(getParent(), getParent().getString(R.string.file_will_be_added_after_download), Toast.LENGTH_LONG).show();
						} catch (Exception exception) 
						{
							// Any failure while building the URL or queueing the download is only
							// logged.
							exception.printStackTrace();
						}		
					}
				}
			}
		}
		
		@Override
		public void onPressedCommentDelete(final HCFeedComment data) 
		{
			Context context = getApplicationContext();
			
			final AlertDialog alert = new AlertDialog.Builder(getParent()).create();
			alert.setTitle(context.getString(R.string.warning_in_an_alert));
			alert.setIcon(R.drawable.icon2);
			alert.setMessage(context.getString(R.string.do_you_want_to_delete_this_comment));
			alert.setButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					// The delete request is sent only when the user confirms.
					deleteComment(data.getCommentID());
				}
				
			});
			alert.setButton2(context.getString(R.string.no), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					
				}  
			});
			alert.show();
		}
		
		@Override
		public void onPressedCommentEdit(HCFeedComment data) 
		{
			HCCommentDialog commentDialog = new HCCommentDialog(getParent(), data.getCommentID(), data.getText());
			commentDialog.setListener(HCFeedDetailActivity.this);
			commentDialog.show();
		}
	}
}
