/*
 * Lists the songs of one artist and genre, taken either from the device's media library or from a
 * Rumblefish search, as chosen by the "source" intent extra. Loading fills localSongs (through
 * LoadMedia on a background thread) or rumblefishSongs (through the API callback). Both paths then
 * call filterByText, which rebuilds the filtered list that the adapter reads. The adapter draws
 * rows, marks the song held by the activity group as selected, and handles play, stop and row
 * taps. One MediaPlayer is shared by all rows and starts as soon as it is prepared. Store samples
 * not yet on disk are downloaded first and played from didDownload.
 */
package com.ixsatix.hccreate;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.rumblefish.HCRumblefishApi;
import com.ixsatix.rumblefish.HCRumblefishApiListener;
import com.ixsatix.rumblefish.HCRumblefishDownloadingListener;
import com.ixsatix.rumblefish.models.HCAlbumData;
import com.ixsatix.rumblefish.models.HCLicenseData;
import com.ixsatix.rumblefish.models.HCSongData;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCMediaReader;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays songs from the specified artist
 */
public class HCSongsActivity extends HCAudioActivityTemplate
{
    private TextView titleView;

    /** local music list */
    private ArrayList<HCLocalMediaFile> localSongs = new ArrayList<HCLocalMediaFile>();

    /** server music list */
    private ArrayList<HCSongData> rumblefishSongs = new ArrayList<HCSongData>();

    /** local filtered music list */
    private ArrayList<HCLocalMediaFile> filteredLocalSongs = new ArrayList<HCLocalMediaFile>();

    /** server filtered music list */
    private ArrayList<HCSongData> filteredRumbleSongs = new ArrayList<HCSongData>();

    /** music list adpter */
    private SongsListAdapter adapter;

    /** current artistID for local music */
    private String artistID;

    /** current genreID for local music */
    private String genreID;

    /** current artist for rumblefish music */
    private String artistName;

    /** current genre for rumblefish music */
    private String genreName;

    /**
     * One player is shared by every row; its prepared listener starts playback, so callers only
     * reset, set a source and prepare. It is set to null in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Id of the local song whose row shows the stop button; -1 means no local song is playing.
     */
    private long playingLocalFileID = -1;
    /**
     * Rumblefish media id, parsed as a long, of the store song whose row shows stop; getView
     * compares it with Long.parseLong(mediaIDString). -1 means none.
     */
    private long playingServerFileID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_audio_artists_activity);

        mediaPlayer = new MediaPlayer();
        // Playback begins once preparation completes, both after the play button and after a
        // finished download.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

        titleView = (TextView) findViewById(R.id.txt_navigation_title);

        configureDependences();

        artistID = getIntent().getStringExtra("artistID");
        genreID = getIntent().getStringExtra("genreID");

        artistName = getIntent().getStringExtra("artistName");
        genreName = getIntent().getStringExtra("genreName");

        // valueOf throws if the extra is missing or is not a MusicSource name; this value decides
        // which pair of lists the whole screen uses.
        source = MusicSource.valueOf(getIntent().getStringExtra("source"));

        titleView.setText(artistName);

        adapter = new SongsListAdapter();
        listView.setAdapter(adapter);
        // The filter bar starts hidden; the search key toggles it in onKeyUp.
        filterView.setVisibility(View.GONE);
        if (source.equals(MusicSource.MY_MUSIC)) {
            new LoadMedia().execute();
        }
        else {
            getRumblefishSongs();
        }

        // While scrolling, shows the first letter of the topmost visible title as an index hint; a
        // first visible title "Blue Sky" shows "B".
        listView.setOnScrollListener(new ScrollPopupAdapter() {
            @Override
            public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The count check keeps getItem in range when the list has shrunk, for example
                // after filtering.
                if (adapter.getCount() > firstVisibleItem) {
                    String text;
                    if (source.equals(MusicSource.MY_MUSIC)) {
                        text = ((HCLocalMediaFile) adapter.getItem(firstVisibleItem)).getTitle();
                    } else {
                        text = ((HCSongData) adapter.getItem(firstVisibleItem)).titleString;
                    }
                    // Null or empty titles show no popup.
                    if (text != null && text.length() > 0) {
                        getHCCreateActivityGroup().showListPopupWithText(text.substring(0, 1));
                    }
                }
            }

            @Override
            public void wantsToRemovePopup() {
                getHCCreateActivityGroup().removeListPopup();
            }
        });
    }

    /**
     * Hides the soft keyboard and drops focus from the filter field before the inherited done
     * handling runs.
     */
    @Override
    protected void onButtonDone()
    {
        // hide the keyboard here
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        filterEdit.clearFocus();
        super.onButtonDone();
    }

    /**
     * Clears both filtered lists, then refills only the one for the current source. Matching is a
     * case-insensitive substring test on the title, so "lo" keeps "Hello" and "LOVE". A null or
     * empty filter copies the whole list. Titles must be non-null, because toLowerCase is called
     * on each one.
     */
    @Override
    protected void filterByText(String filterString) {
        String bufferString = filterString;
        filteredLocalSongs.clear();
        filteredRumbleSongs.clear();
        if (source.equals(MusicSource.MY_MUSIC)) {
            if (bufferString == null || bufferString.length() == 0) {
                filteredLocalSongs.addAll(localSongs);
            } else {
                for (HCLocalMediaFile item : localSongs) {
                    if (item.getTitle().toLowerCase().contains(bufferString.toLowerCase())) {
                        filteredLocalSongs.add(item);
                    }
                }
            }
        } else {
            if (bufferString == null || bufferString.length() == 0) {
                filteredRumbleSongs.addAll(rumblefishSongs);
            } else {
                for (HCSongData item : rumblefishSongs) {
                    if (item.titleString.toLowerCase().contains(bufferString.toLowerCase())) {
                        filteredRumbleSongs.add(item);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the list only when the group's selected song is among the rows now shown, matched by
     * local id or by Rumblefish media id. For My Music with no local selection the else branch
     * runs, but filteredRumbleSongs is then empty because filterByText clears it, so nothing is
     * redrawn.
     */
    @Override
    protected void selectedItemStateChanged()
    {
        if (source.equals(MusicSource.MY_MUSIC) && getHCCreateActivityGroup().getSelectedLocalSong() != null) {
            HCLocalMediaFile selectedSong = getHCCreateActivityGroup().getSelectedLocalSong();

            for (HCLocalMediaFile item : filteredLocalSongs) {
                if (item.getId() == selectedSong.getId()) {
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (getHCCreateActivityGroup().getSelectedRumblefishSong() != null) {
            HCSongData selectedSong = getHCCreateActivityGroup().getSelectedRumblefishSong();

            for (HCSongData item : filteredRumbleSongs) {
                if (item.mediaIDString.equals(selectedSong.mediaIDString)) {
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        // The uploading movie duration is reset to 0 on every call, whether or not a redraw
        // happened.
        HCSettings.getInstance(getParent()).setUploadingMovieDuration(0);
    }
    
    /*
    loads the songs of the current genre and artist from rumblefish and shows them
     */

    private void getRumblefishSongs() {
        Context context = getApplicationContext();
        // A non-cancelable dialog blocks the screen until one of the callbacks dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getParent(), null, context.getString(R.string.loading_in_progress), false, false);

        // Store songs are filtered by the genre and artist names from the intent, not by the ids
        // used for local music.
        HashMap<String, String> filters = new HashMap<String, String>();
        filters.put("genre", genreName);
        filters.put("artist", artistName);

        HashMap<String, String> searchOptions = new HashMap<String, String>();
        // A single request for up to 5000 results from offset 0; no further pages are fetched.
        searchOptions.put("limit", "5000");
        searchOptions.put("offset", "0");
        searchOptions.put("type", "field");
        searchOptions.put("mode", "inexact");

        HCRumblefishApi.getInstance().searchForType("song", filters, searchOptions, new HCRumblefishApiListener() {
            @Override
            public void didReceiveNames(ArrayList<String> names) {}

            @Override
            public void didReceiveSongs(ArrayList<HCSongData> songs) {
                // Replaces the full list, then applies whatever text is already in the filter
                // field, so filtering also covers newly loaded songs.
                rumblefishSongs.clear();
                rumblefishSongs.addAll(songs);
                filterByText(filterEdit.getText().toString());
                progressDialog.dismiss();
            }

            @Override
            public void didReceiveAlbums(ArrayList<HCAlbumData> albums) {}

            @Override
            public void didReceiveLicences(ArrayList<HCLicenseData> licences) {}

            @Override
            public void didFailed(Exception e) {
                // On failure the list is emptied and shown empty; no error is shown to the user
                // here.
                rumblefishSongs.clear();
                filterByText(filterEdit.getText().toString());
                progressDialog.dismiss();
            }
        });        
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        // Pending sample downloads are cancelled before the player is released. The player cannot
        // be used after release, which is why it is then set to null.
        HCRumblefishApi.getInstance().cancelAllDownloads();
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Stops playback and cancels downloads like onDestroy, but does not release the player;
        // that happens in onDestroy.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        HCRumblefishApi.getInstance().cancelAllDownloads();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The search key toggles the filter bar. Hiding it also clears the text and restores the
        // full list through filterByText("").
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (filterView.getVisibility() == View.GONE) {
                filterView.setVisibility(View.VISIBLE);
            } else {
                filterView.setVisibility(View.GONE);
                filterEdit.setText("");
                filterByText("");
            }
        }
        // The key event is passed on to the superclass in every case.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reads local songs off the UI thread while a blocking dialog is shown; onPostExecute runs on
     * the UI thread, so filtering and adapter updates happen there.
     */
    class LoadMedia extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.loading_in_progress), false, false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Assigns a new list object instead of refilling the old one; onPostExecute then
            // filters from it.
            localSongs = HCMediaReader.getSongs(getParent(), genreID, artistID);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            filterByText(filterEdit.getText().toString());
            progressDialog.dismiss();
        }
    }
    
    /**
     * Serves rows from the filtered list that matches the source. It is also the click handler for
     * rows and their buttons, and the download listener for store samples.
     */
    private class SongsListAdapter extends CustomBaseAdapter implements View.OnClickListener, HCRumblefishDownloadingListener
    {
        private LocalThumbsLoader localThumbsLoader = new LocalThumbsLoader();

        public SongsListAdapter()
        {
        }

        public int getCount()
        {
            return (getCurrentArray() != null) ? getCurrentArray().size() : 0;
        }

        public Object getItem(int position)
        {
            return (getCurrentArray() != null) ? getCurrentArray().get(position) : null;
        }

        public long getItemId(int position)
        {
            // Positions serve as ids, so an item's id changes when the filter changes.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled: the holder and listeners are attached only when a row is first
            // inflated, and every per-item field is set again below so that a reused row shows no
            // stale state.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getParent()).inflate(R.layout.audio_list_item, null);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.selected_audio_title_text);
                holder.thumb = (ImageView) convertView.findViewById(R.id.selected_audio_thumb_image);
                holder.txtDescription = (TextView) convertView.findViewById(R.id.selected_audio_description_text);
                holder.txtDuration = (TextView) convertView.findViewById(R.id.selected_audio_duration_text);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.selected_audio_checkbox);
                holder.playButton = (Button) convertView.findViewById(R.id.selected_audio_play_btn);
                holder.stopButton = (Button) convertView.findViewById(R.id.selected_audio_stop_btn);
                holder.progress = (ProgressBar)convertView.findViewById(R.id.selected_audio_progress);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.playButton.setOnClickListener(this);
                holder.stopButton.setOnClickListener(this);
                convertView.setTag(holder);
                // The whole row is clickable. Its tag is the holder, which onClick's default
                // branch uses to reach the item through the play button's tag.
                convertView.setOnClickListener(this);

                holder.thumb.setBackgroundResource(R.drawable.icon_music_file);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            if (source.equals(MusicSource.MY_MUSIC)) {
                HCLocalMediaFile item = (HCLocalMediaFile)(getCurrentArray().get(position));

                holder.txtTitle.setText(item.getTitle());
                holder.txtDuration.setText(HCUtils.getTime(item.getDuration()));
                holder.txtDescription.setText(item.getDisplayName());

                // The checkbox is ticked only for the row whose id matches the group's selected
                // song, following that song's flag. Every other item has its own selected flag
                // forced to false.
                HCLocalMediaFile currentSelectedFile = getHCCreateActivityGroup().getSelectedLocalSong();
                if ((currentSelectedFile != null) && (currentSelectedFile.getId() == item.getId())) {
                    if (currentSelectedFile.isSelected()) {
                        item.setSelected(true);
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                        item.setSelected(false);
                    }
                }
                else {
                    holder.checkBox.setChecked(false);
                    item.setSelected(false);
                }

                // With a mini thumb id of 0 the generic icon is kept; otherwise the loader puts
                // the image into this view.
                if (item.getMiniThumbId() == 0) {
                    holder.thumb.setBackgroundResource(R.drawable.icon_music_file);
                } else {
                    localThumbsLoader.downloadImage(item, holder.thumb);
                }

                // The row that is playing shows stop instead of play.
                if (item.getId() == playingLocalFileID) {
                    holder.playButton.setVisibility(View.GONE);
                    holder.stopButton.setVisibility(View.VISIBLE);
                } else {
                    holder.stopButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                }

                // The play button's tag carries the item; onClick reads it both for playing and
                // for selecting.
                holder.playButton.setTag(item);
            } else {
                HCSongData item = (HCSongData)(getCurrentArray().get(position));

                holder.thumb.setBackgroundResource(R.drawable.icon_music_file);
                holder.txtTitle.setText(item.titleString);
                // songDuration is in seconds and getTime takes milliseconds, so 200 becomes 200000
                // before formatting.
                holder.txtDuration.setText(HCUtils.getTime(item.songDuration * 1000));
                holder.txtDescription.setText(item.album);

                HCSongData currentSelectedFile = getHCCreateActivityGroup().getSelectedRumblefishSong();
                if ((currentSelectedFile != null) && (currentSelectedFile.mediaIDString.equals(item.mediaIDString))) {
                    if (currentSelectedFile.selected) {
                        item.selected = true;
                        holder.checkBox.setChecked(true);
                    }
                    else {
                        item.selected = false;
                        holder.checkBox.setChecked(false);
                    }
                }
                else {
                    item.selected = false;
                    holder.checkBox.setChecked(false);
                }

                // The progress bar shows while the API lists this song's id as downloading.
                if(HCRumblefishApi.getInstance().getDownloadingIDS().contains(item.mediaIDString)) {
                    holder.progress.setVisibility(View.VISIBLE);
                }
                else {
                    holder.progress.setVisibility(View.INVISIBLE);
                }

                // mediaIDString must be numeric; otherwise parseLong throws NumberFormatException.
                if (Long.parseLong(item.mediaIDString) == playingServerFileID) {
                    holder.playButton.setVisibility(View.GONE);
                    holder.stopButton.setVisibility(View.VISIBLE);
                } else {
                    holder.stopButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                }

                holder.playButton.setTag(item);
            }                
            return convertView;
        }

        private ArrayList<? extends Object> getCurrentArray()
        {
            return source.equals(MusicSource.MY_MUSIC) ? filteredLocalSongs : filteredRumbleSongs;
        }

        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.selected_audio_stop_btn: {
                    // Stop resets the player only if it is playing, then clears both playing ids
                    // so every row shows its play button again.
                    System.gc();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.reset();
                    }
                    playingLocalFileID = -1;
                    playingServerFileID = -1;
                    notifyDataSetChanged();
                }
                break;

                case R.id.selected_audio_play_btn: {
                    System.gc();
                    // Reset returns the player to its idle state, which setDataSource requires.
                    mediaPlayer.reset();
                    if (source.equals(MusicSource.MY_MUSIC)) {
                        HCLocalMediaFile localMediaFile = (HCLocalMediaFile)view.getTag();
                        try {
                            mediaPlayer.setDataSource(localMediaFile.getFilePath());
                            // prepare() is synchronous, and the prepared listener then starts
                            // playback. On any error the exception is only printed.
                            mediaPlayer.prepare();
                            playingLocalFileID = localMediaFile.getId();
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any running sample download is cancelled first, so a download started
                        // for an earlier tap does not go on to play.
                        HCRumblefishApi.getInstance().cancelAllDownloads();
                        HCSongData songData = (HCSongData)view.getTag();
                        File fileToExists = new File(songData.sampleFilePath());
                        if (fileToExists.exists()) {
                            Log.d("HighlightCam", "song exists on file system");
                            try {
                                // The descriptor is given to the player and the stream is closed
                                // straight away; the player does not need the descriptor kept open
                                // after setDataSource returns.
                                FileInputStream sampleStream = new FileInputStream(new File(songData.sampleFilePath()));
                                try {
                                    mediaPlayer.setDataSource(sampleStream.getFD());
                                } finally {
                                    sampleStream.close();
                                }
                                mediaPlayer.prepare();
                                playingServerFileID = Long.parseLong(songData.mediaIDString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Log.d("HighlightCam", "begin downloading song");
                            // A sample not yet on disk is downloaded with this adapter as the
                            // listener, and didDownload then plays it. The playing id is cleared
                            // meanwhile, so no row shows stop.
                            HCRumblefishApi.getInstance().downloadSampleForSong(songData, this);
                            playingServerFileID = -1;
                        }
                        notifyDataSetChanged();
                    }
                }
                break;

                default: {
                    // Row tap. Duration is compared in seconds: local durations are in
                    // milliseconds, so 245000 becomes 245. With a maximum of 180 seconds the
                    // message shows 180 / 60 = 3 minutes.
                    ViewHolder holder = (ViewHolder)view.getTag();
                    int duration = 0;
                    if (source.equals(MusicSource.MY_MUSIC)) {
                        HCLocalMediaFile localMediaFile = (HCLocalMediaFile)holder.playButton.getTag();
                        duration = (int) (localMediaFile.getDuration() / 1000L);
                    } else {
                        HCSongData songData = (HCSongData)holder.playButton.getTag();
                        duration = songData.songDuration;
                    }

                    HCSettings settings = HCSettings.getInstance(getParent());
                    if (duration > settings.getMaxMusicDuration()) {
                        Context context = getApplicationContext();
                        String message = String.format(context.getString(R.string.music_selection_is_longer_than), (settings.getMaxMusicDuration() / 60));
                        HCUtils.getAlertDialog(getParent(), context.getString(R.string.sorry), message, null).show();
                    } else {
                        settings.setUploadingMovieDuration(0);
                        if (source.equals(MusicSource.MY_MUSIC)) {
                            HCLocalMediaFile localMediaFile = (HCLocalMediaFile)holder.playButton.getTag();
                            // Toggles the tapped item's flag and hands the item to the activity
                            // group as the selected song; getView then ticks only the row whose id
                            // matches it.
                            localMediaFile.setSelected(!localMediaFile.isSelected());
                            getHCCreateActivityGroup().setSelectedLocalSong(localMediaFile);
                            updateSelected();
                            notifyDataSetChanged();
                        } else {
                            HCSongData songData = (HCSongData)holder.playButton.getTag();
                            songData.selected = !songData.selected;

                            getHCCreateActivityGroup().setSelectedRumblefishSong(songData);

                            updateSelected();
                            notifyDataSetChanged();
                       }
                    }   
                }
            }
        }


        /* HCRumblefishDownloadingListener
           --------------------------------------------------------------------------------------------------
         */

        @Override
        public void didDownload(HCSongData song)
        {
            Log.d("HighlightCam", "download did finish " + song.sampleFilePath());
            // A download that finishes after the screen is gone finds the player released.
            if (mediaPlayer == null) {
                return;
            }
            System.gc();
            // The reset stops whatever was playing before the downloaded sample is loaded.
            mediaPlayer.reset();
            // The sample is played only on the store screen; the list is redrawn either way.
            if (source.equals(MusicSource.STORE)) {
                try {
                    FileInputStream sampleStream = new FileInputStream(new File(song.sampleFilePath()));
                    try {
                        mediaPlayer.setDataSource(sampleStream.getFD());
                    } finally {
                        sampleStream.close();
                    }
                    mediaPlayer.prepare();
                    playingServerFileID = Long.parseLong(song.mediaIDString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void updateProgress(HCSongData song, int progress)
        {
        }

        @Override
        public void didFail(Exception e)
        {
            Log.d("HighlightCam", "download did fail");
            // Redrawing on failure lets the progress bars follow the API's current list of
            // downloading ids.
            notifyDataSetChanged();
        }        
    }
    

    /**
     * Caches a row's child views, so findViewById runs only once for each inflated row.
     */
    private static class ViewHolder {
        public TextView txtDescription;
        public TextView txtTitle;
        public TextView txtDuration;
        public ImageView thumb;
        public CheckBox checkBox;
        public Button playButton;
        public Button stopButton;
        public ProgressBar progress;
    }
}
