/*
 * Shows a horizontal gallery of movie themes, a large thumbnail of the chosen theme, and a play
 * button for that theme's sample video once it has been downloaded. onCreate shows the cached
 * themes, selects the one saved in settings, and asks the server for fresh themes after 500 ms.
 * The server reply, whether success or failure, leads to restartThemes, which schedules
 * startFromIndex to load the thumbnail, start the download and set the controls. The adapter's
 * selected item number is the shared record of the current theme, and every download callback
 * compares task ids against it. Only the selected theme's video is meant to download: item clicks
 * cancel the other downloads, and progress from another theme's task cancels that task and starts
 * the selected one.
 */
package com.ixsatix.hccreate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixsatix.HCMediaActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.adapter.MovieThemesAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.model.HCMovieFilter;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.preview.HCVideoPreviewActivity;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.service.DownloadManager.Task;
import com.ixsatix.service.DownloadManager.TaskState;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.SizedImageLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCMovieThemesActivity extends HCMediaActivityTemplate implements
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
    private ImageView imageView;
    private Button playButton;
    /**
     * seekBar is only ever fed download percentages through setProgress; progressBar is only shown
     * and hidden together with it.
     */
    private ProgressBar seekBar;
    private ProgressBar progressBar;
    private Gallery gallery;
    private RelativeLayout bgView;
    private MovieThemesAdapter adapter;
    private SizedImageLoader imageLoader;
    
    /**
     * Set in onPause and cleared by whichever of onAttachedToWindow or onResume first finds
     * appearsOnScreen false and a non-empty adapter, so the controls are refreshed once per return
     * to the screen.
     */
    private boolean shouldRestartThemes = false;
    
    /**
     * Shown in onCreate and dismissed by either server callback; nulling it after dismissal lets
     * the null checks skip a second dismiss.
     */
    ProgressDialog serverProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_movie_themes_activity);
        
        // Read-modify-write: OR-ing in CREATE_MENU_THEMES keeps every other bit already set in the
        // stored mask.
        HCSettings.getInstance(getParent()).
                setCreateMovieMenuStateMask(HCSettings.getInstance(getParent()).getCreateMovieMenuStateMask() | HCSettings.CREATE_MENU_THEMES);
        
        imageLoader = new SizedImageLoader();
        
        playButton = (Button)findViewById(R.id.btn_movie_themes_play);
        progressBar = (ProgressBar)findViewById(R.id.progress_movies_themes);
        seekBar = (ProgressBar)findViewById(R.id.seek_movies_themes_downloading);
        gallery = (Gallery)findViewById(R.id.list_themes);
        bgView = (RelativeLayout)findViewById(R.id.lt_movie_themes_relative);
        imageView = (ImageView)findViewById(R.id.img_movie_themes_big_thumb);
        imageView.setScaleType(ScaleType.FIT_XY);
        
        //update adapter
        adapter = new MovieThemesAdapter(getParent());
        // Cached themes fill the gallery at once, before the server reply can replace them.
        adapter.setThemes(HCMovieFilter.restoreData(getParent()));
        
        // Falls back to index 0 when no theme name is saved or when no cached theme has that call
        // name.
        int item = 0;
        String lastThemeName = HCSettings.getInstance(getParent()).uploadingMovieTheme();
        if(lastThemeName != null)
        {
            for(HCMovieFilter theme : adapter.getThemes())
            {
                if(theme.getCallName().equals(lastThemeName))
                {
                    // indexOf gets the same object the loop is visiting, so it returns that
                    // theme's position unless an equal theme sits earlier in the list.
                    item = adapter.getThemes().indexOf(theme);
                    break;
                }
            }
        }
        adapter.setSelectedItemNumber(item);
        gallery.setAdapter(adapter);
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemClickListener(this);
        playButton.setOnClickListener(this);
        
        // The last argument makes the dialog non-cancelable, so it stays up until a server
        // callback dismisses it.
        serverProgress = ProgressDialog.show(getParent(), null, 
                getParent().getString(R.string.loading_in_progress), false, false);
        new Handler().postDelayed(new Runnable() 
        {
            public void run() 
            {
                getThemesFromServer();
            }
        }, 500);
    }
    
    protected String getPathForHelpAction() {
    	return "special_effects";
    }
    
    /**
     * Out-of-range indexes are ignored without any effect: with 3 themes, item 3 fails size() >
     * item and nothing changes.
     */
    private void startFromIndex(int item)
    {
        if(adapter != null && adapter.getThemes() != null && adapter.getThemes().size() > item)
        {
            adapter.setSelectedItemNumber(item);
            imageLoader.download(adapter.getThemes().get(item).getThumbURL(),
                    imageView);
            
            //first media download
            HCServerMediaFile mediaFile = getMediaFileFromTheme(adapter.getThemes().get(item));
            bgView.setBackgroundColor(Color.BLACK);
            // A download starts only when the file is missing and no task for its UUID is active;
            // cancelAllDownloads runs first so that only this theme's video is downloading.
            if(!mediaFile.isDownloaded())
            {
                Task task = DownloadManager.getTask(mediaFile.getUUID());
                if(!DownloadManager.isTaskActive(task))
                {
                    cancelAllDownloads();
                    actionDownload(adapter.getThemes().get(item));
                }
               
            }

            
            // Controls are set after the download call, so refreshControls sees the new task and
            // shows the progress bars rather than hiding them.
            refreshControls(adapter.getThemes().get(item));
            gallery.setSelection(item, true);
        }
        
        
    }
    
    @Override
    public void onClick(View view) 
    {
        switch(view.getId()) 
        {
            case R.id.btn_movie_themes_play:
                actionPlay();
                break;
        }
    }
    
    /**
     * Reads the theme at the adapter's selected index and opens the preview only when its video is
     * already on disk, passing the local file under the "path" extra; if it is not downloaded, the
     * tap does nothing.
     */
    private void actionPlay()
    {
        HCMovieFilter movie = (HCMovieFilter)gallery.getItemAtPosition(
                adapter.getSelectedItemNumber());
        HCServerMediaFile mediaFile = getMediaFileFromTheme(movie);
        if(mediaFile != null && mediaFile.isDownloaded())
        {
            Intent intent = new Intent();
            intent.setClass(getParent(), HCVideoPreviewActivity.class);
            intent.putExtra("path", mediaFile.getDownloadedFilePath());
            startActivity(intent);
        }
    }

    /**
     * Looks up a task by each listed theme's UUID and cancels the ones it finds, then resets the
     * bar to 0 so a new download starts from an empty bar.
     */
    private void cancelAllDownloads()
    {
        for(HCMovieFilter theme : adapter.getThemes())
        {
            Task task = DownloadManager.getTask(getThemeUUID(theme));
            if(task != null)
            {
                DownloadManager.cancelTask(task);
            }
        }
        
        seekBar.setProgress(0);
    }
    
    private void actionDownload(HCMovieFilter theme)
    {
        HCServerMediaFile mediaFile = getMediaFileFromTheme(theme);
        if(mediaFile != null && !mediaFile.isDownloaded())
        {
            Task task = DownloadManager.getTask(mediaFile.getUUID());
            // Also skips starting a download while DownloadManager reports itself paused.
            if(!DownloadManager.isTaskActive(task) && !DownloadManager.isPaused())
            {
                try 
                {
                    DownloadManager.download(mediaFile.getUUID(), 
                            mediaFile.generateSourceURL(), mediaFile.generateFileName());
                    
                    // The controls switch to the downloading state only if download() returned
                    // without throwing; on an exception they stay as they were.
                    seekBar.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    seekBar.setProgress(0);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        
    }

    /**
     * Picks one of three control states: downloaded shows only the play button; an active task
     * shows both bars with the task's current progress; otherwise everything is hidden. seekBar
     * becomes INVISIBLE, not GONE, so it keeps its layout space.
     */
    private void refreshControls(HCMovieFilter theme)
    {
        HCServerMediaFile mediaFile = getMediaFileFromTheme(theme);
        bgView.setBackgroundColor(Color.BLACK);
        if(!mediaFile.isDownloaded())
        {
            playButton.setVisibility(View.GONE);
            Task task = DownloadManager.getTask(mediaFile.getUUID());
            if(DownloadManager.isTaskActive(task))
            {
                seekBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                seekBar.setProgress(task.getProgress());
            }
            else
            {
                seekBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
        else
        {
            playButton.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds a new media file description on each call, so nothing is cached between calls; a null
     * theme gives null. The title is the last path segment of the example URL, e.g.
     * ".../clips/beach.mp4" gives "beach.mp4".
     */
    private HCServerMediaFile getMediaFileFromTheme(HCMovieFilter theme)
    {
        HCServerMediaFile mediaFile = null;
        
        if(theme != null)
        {
            mediaFile = new HCServerMediaFile();
            mediaFile.setMediaType(MediaType.Video);
            mediaFile.setUUID(getThemeUUID(theme));
            mediaFile.setSourceURL(theme.getExampleURL());
            mediaFile.setTitle(new File(theme.getExampleURL()).getName());
        }
        
        return mediaFile;
    }
    
    private String getThemeUUID(HCMovieFilter theme)
    {
        // The same example URL always yields the same id, which lets DownloadManager tasks be
        // found again for a theme; hashCode can be negative, giving ids such as
        // "THEME_VIDEO_-1234".
        return "THEME_VIDEO_" + theme.getExampleURL().hashCode();
    }
    
    /**
     * Depends on the adapter's selected number, so it follows the theme most recently set by
     * onItemClick or startFromIndex.
     */
    private String getSelectedItemUUID()
    {
        HCMovieFilter currentTheme = (HCMovieFilter)gallery.getItemAtPosition(
                adapter.getSelectedItemNumber());
        
        return getThemeUUID(currentTheme);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) 
    {
    }
    
    @Override
    public void onDownloadStateChange(Task task, TaskState oldState, TaskState newState, String error) 
    {
        // Only the selected theme's task drives the controls.
        if(!getSelectedItemUUID().equals(task.getTaskId()))
        {
            return;
        }
        
        switch (newState) 
        {
            case ERROR:
                seekBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case FINISHED:
                    // A FINISHED event that follows CANCELED or ERROR leaves the controls alone,
                    // so a cancelled or failed download never shows the play button.
                    if (oldState != TaskState.CANCELED && oldState != TaskState.ERROR ) 
                    {
                        seekBar.setVisibility(View.INVISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onDownloadProgress(Task task, int progress) 
    {
        
        // Progress for the selected theme updates the bar, and if the bar was hidden, for example
        // after returning to the screen, it also switches the controls to the downloading state.
        if(getSelectedItemUUID().equals(task.getTaskId()))
        {
            seekBar.setProgress(progress);
            if(seekBar.getVisibility() != View.VISIBLE)
            {
                seekBar.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Only tasks belonging to themes listed in this gallery are replaced; downloads with
            // any other id pass through untouched.
            boolean isInMyList = false;
            // a download of a theme other than the selected one is replaced by the selected one
            for(HCMovieFilter theme : adapter.getThemes())
            {
                Task myTask = DownloadManager.getTask(getThemeUUID(theme));
                if(myTask != null && myTask.equals(task))
                {
                    isInMyList = true;
                    break;
                }
            }
            
            if(isInMyList)
            {
                // The controls are hidden first and are shown again below only when the selected
                // theme's download starts or its file is found on disk.
                DownloadManager.cancelTask(task);
                seekBar.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                
                if(getSelectedItemUUID().length() > 0)
                {
                    task = DownloadManager.getTask(getSelectedItemUUID());
                    // Starts the selected theme's download only if it is not already running, so
                    // repeated progress events from the cancelled task do not start it twice.
                    if(!DownloadManager.isTaskActive(task))
                    {
                        HCMovieFilter movie = 
                                (HCMovieFilter)gallery.getItemAtPosition(
                                        adapter.getSelectedItemNumber());
                        HCServerMediaFile mediaFile = getMediaFileFromTheme(movie);
                        if(mediaFile != null && !mediaFile.isDownloaded())
                        {
                            try 
                            {
                                DownloadManager.download(mediaFile.getUUID(), mediaFile.generateSourceURL(), 
                                        mediaFile.generateFileName());
                                seekBar.setVisibility(View.VISIBLE);
                                playButton.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                seekBar.setProgress(0);
                            } catch (Exception e) 
                            {
                                e.printStackTrace();
                            }
                        }
                        else if(mediaFile != null && mediaFile.isDownloaded())
                        {
                            playButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Downloads are cancelled whenever the activity is destroyed, whether or not back was
        // pressed, so no theme video keeps downloading after this screen is gone.
        cancelAllDownloads();
        
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        cancelAllDownloads();
        super.onBackPressed();
    }

    @Override
    public void onAttachedToWindow()
    {
        // Brings the controls up to date with downloads that progressed or finished while the
        // screen was paused.
        if(!appearsOnScreen && shouldRestartThemes && adapter != null 
                && adapter.getCount() > 0)
        {
            shouldRestartThemes = false;
            HCMovieFilter movie = 
                    (HCMovieFilter)gallery.getItemAtPosition(
                            adapter.getSelectedItemNumber());
            refreshControls(movie);
        }
        
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onResume()
    {
        if(!appearsOnScreen && shouldRestartThemes && adapter != null 
                && adapter.getCount() > 0)
        {
            shouldRestartThemes = false;
            HCMovieFilter movie = 
                    (HCMovieFilter)gallery.getItemAtPosition(
                            adapter.getSelectedItemNumber());
            refreshControls(movie);
        }
        
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        // Marks that the controls may be out of date when the screen comes back.
        shouldRestartThemes = true;
        
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) 
    {
        // The adapter is updated before anything else so that later getSelectedItemUUID calls,
        // including download callbacks, already match the clicked theme.
        adapter.setSelectedItemNumber(position);
        final HCMovieFilter theme = (HCMovieFilter)gallery.getItemAtPosition(
                position);
        
        // Saving the call name lets restartThemes and the next onCreate select this theme again.
        HCSettings.getInstance(getParent()).setUploadingMovieTheme(theme.getCallName());
        imageLoader.download(theme.getThumbURL(),
                imageView);
        
        // Other downloads are cancelled and the controls refreshed before the new download is
        // posted, so the bars first show the clicked theme's current state.
        cancelAllDownloads();
        refreshControls(theme);
        
        // The download is posted to run 100 ms later, after the cancellations and refresh above;
        // actionDownload itself skips it if the file exists or a task is active.
        new Handler().postDelayed(new Runnable() 
        {
            public void run() 
            {
                actionDownload(theme);
            }
        }, 100);

    }
    
    /**
     * Finds the theme whose call name matches the saved one and schedules startFromIndex for it
     * 500 ms later; with no saved name, no adapter themes, or no match, it schedules index 0
     * instead. Only the first match is used.
     */
    private void restartThemes()
    {
        boolean notFound = true;
        String currentTheme = HCSettings.getInstance(getParent()).uploadingMovieTheme();
        
        if(adapter!= null && adapter.getThemes() != null && currentTheme != null)
        {
            for(HCMovieFilter theme : adapter.getThemes())
            {
                if(theme.getCallName().equals(currentTheme))
                {
                    notFound = false;
                    final int item = adapter.getThemes().indexOf(theme);
                    //restart at current theme
                    new Handler().postDelayed(new Runnable() 
                    {
                        public void run() 
                        {
                            startFromIndex(item);
                        }
                    }, 500);
                    break;
                }
            }
        }

        
        if(notFound)
        {
            new Handler().postDelayed(new Runnable() 
            {
                public void run() 
                {
                    startFromIndex(0);
                }
            }, 500);
        }
    }
    
    private void getThemesFromServer()
    {
        
        // Success and failure both end in restartThemes and dismissing the dialog, so the screen
        // always leaves the loading state after one reply.
        HCServerApi.getInstance().appStartUp(new HCServerApi.Listener() 
        {
            @Override
            public void requestDidFinish(JSONObject resp) 
            {
                try
                {
                    // A missing "filters" key throws JSONException, which is swallowed; the cached
                    // themes then stay in the adapter.
                    JSONArray array = resp.getJSONArray("filters");
                    Log.i("TEST", array.toString());
                    if(array != null && array.length() > 0)
                    {
                        // The array is stored and then read back through restoreData, so server
                        // themes reach the adapter in the same form as the cached ones; an empty
                        // array leaves the cache as it was.
                        HCMovieFilter.storeData(getParent(), array.toString());
                        adapter.setThemes(HCMovieFilter.restoreData(getParent()));
                    }
                }
                catch(JSONException e)
                {
                    
                }
                
                restartThemes();
                
                if(serverProgress != null)
                {
                    serverProgress.dismiss();
                    serverProgress = null;
                }
            }
            
            @Override
            public void requestDidFail(Exception error) 
            {
                restartThemes();
                
                if(serverProgress != null)
                {
                    serverProgress.dismiss();
                    serverProgress = null;
                }
            }
        });
    }
}
