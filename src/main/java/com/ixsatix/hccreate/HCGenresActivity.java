/*
 * Shows a list of music genres from one of two sources, the device's own audio or a remote
 * catalogue, chosen by two radio buttons. On creation it asks HCUtils to scan several public
 * folders and starts LoadMedia, which fills localAudioGenresMap off the UI thread and then copies
 * its keys into localAudioGenres. The remote list is fetched through HCRumblefishApi when the
 * store button is checked while that list is still null, that is, on first use or after a failed
 * fetch. GenresListAdapter reads whichever list matches the checked radio button, and a tapped row
 * opens HCArtistsActivity for that genre inside the activity group.
 */
package com.ixsatix.hccreate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixsatix.R;
import com.ixsatix.rumblefish.HCRumblefishApi;
import com.ixsatix.rumblefish.HCRumblefishApiListener;
import com.ixsatix.rumblefish.models.HCAlbumData;
import com.ixsatix.rumblefish.models.HCLicenseData;
import com.ixsatix.rumblefish.models.HCSongData;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCMediaReader;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HCGenresActivity extends HCAudioActivityTemplate {

    private RadioButton radioMyMusic;
    private RadioButton radioStoreMusic;
    private GenresListAdapter adapter;
    /**
     * Local genres keyed by display name; the value is the ID passed on as genreID when a row is
     * tapped.
     */
    private HashMap<String, String> localAudioGenresMap = new HashMap<String, String>();
    /**
     * Copy of the map's keys, made in onPostExecute on the UI thread; the adapter lists these in
     * the HashMap's iteration order, which is not sorted.
     */
    private ArrayList<String> localAudioGenres = new ArrayList<String>();
    /**
     * Remote genre names; null means not yet fetched or the last fetch failed, and the adapter
     * then reports zero rows.
     */
    private ArrayList<String> rumblefishAudioGenres = null;
    private ViewFlipper bannerFlipper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hc_audio_genres_activity);
        configureDependences();


        radioMyMusic = (RadioButton) findViewById(R.id.radio_audio_mymusic);
        radioStoreMusic = (RadioButton) findViewById(R.id.radio_audio_store);

        adapter = new GenresListAdapter();
        listView.setAdapter(adapter);


        bannerFlipper = (ViewFlipper) findViewById(R.id.flipper_rumblefish_banner);
        // Kept hidden until a successful remote fetch, and shown then only if the settings say the
        // banner has not been played yet.
        bannerFlipper.setVisibility(View.GONE);

        radioStoreMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter picks its list from radioMyMusic.isChecked() directly, so this
                // refresh does not depend on source; source is what onClick sends on to the next
                // screen.
                adapter.notifyDataSetChanged();
                source = isChecked ? HCAudioActivityTemplate.MusicSource.STORE : HCAudioActivityTemplate.MusicSource.MY_MUSIC;
                // A loaded list is reused on later switches, while a null list (never fetched or
                // failed) triggers a new request.
                if (isChecked && rumblefishAudioGenres == null)
                    getRumblefishGenres();
            }
        });

        //Scan folders for Audio
        HCUtils.scanDirectory(Environment.DIRECTORY_DCIM, getParent());
        HCUtils.scanDirectory(Environment.DIRECTORY_DOWNLOADS, getParent());
        HCUtils.scanDirectory(Environment.DIRECTORY_MUSIC, getParent());
        HCUtils.scanDirectory(Environment.DIRECTORY_NOTIFICATIONS, getParent());
        HCUtils.scanDirectory(Environment.DIRECTORY_RINGTONES, getParent());

        //execute AsyncTask to load Audio
        new LoadMedia().execute();
    }

    @Override
    protected String getPathForHelpAction() {
        return "audio";
    }


    private void getRumblefishGenres() {

        // Cleared first so that, until names arrive, the store view shows no rows.
        rumblefishAudioGenres = null;

        // Modal and not cancelable; both listener outcomes dismiss it, so it stays up until the
        // API calls back.
        final ProgressDialog progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.loading_in_progress), false, false);

        // Of the listener callbacks only didReceiveNames and didFailed act; the song, album and
        // licence ones are left empty.
        HCRumblefishApi.getInstance().searchForType("genre", null, null, new HCRumblefishApiListener() {

            public void didReceiveNames(ArrayList<String> names) {
                rumblefishAudioGenres = names;
                // Refresh only if the store list is on screen; otherwise the new names appear when
                // the user switches to it.
                if (radioStoreMusic.isChecked())
                    adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                // Animate banner if not shown
                if (!HCSettings.getInstance(getParent()).isRumbleBannerShown()) {
                    animateRumblefishBanner();
                }
            }

            public void didReceiveSongs(ArrayList<HCSongData> songs) {
            }

            public void didReceiveAlbums(ArrayList<HCAlbumData> albums) {
            }

            public void didReceiveLicences(ArrayList<HCLicenseData> licences) {
            }

            public void didFailed(Exception error) {
                // The list stays null, so the store view shows zero rows and the next check of the
                // store button sends a new request.
                if (radioStoreMusic.isChecked())
                    adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Plays a three-stage banner sequence: the flipper starts at a 1000 ms interval with the
     * push-down pair, the end of each stage's out-animation swaps in the next pair at 1500 ms
     * (down, then left, then up), and the end of push_up_out hides the banner and records it as
     * shown so didReceiveNames does not play it again.
     */
    private void animateRumblefishBanner() {
        bannerFlipper.setVisibility(View.VISIBLE);
        bannerFlipper.setFlipInterval(1000);
        bannerFlipper.startFlipping();

        final Animation push_down_in = AnimationUtils.loadAnimation(getParent(), R.anim.push_down_in);
        final Animation push_down_out = AnimationUtils.loadAnimation(getParent(), R.anim.push_down_out);
        final Animation push_left_in = AnimationUtils.loadAnimation(getParent(), R.anim.push_left_in);
        final Animation push_left_out = AnimationUtils.loadAnimation(getParent(), R.anim.push_left_out);
        final Animation push_up_in = AnimationUtils.loadAnimation(getParent(), R.anim.push_up_in);
        final Animation push_up_out = AnimationUtils.loadAnimation(getParent(), R.anim.push_up_out);

        // Hide the banner after the last animation and remember it was shown
        push_up_out.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                bannerFlipper.setVisibility(View.GONE);
                HCSettings.getInstance(getParent()).setRumbleBannerShown(true);
            }
        });

        push_left_out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                bannerFlipper.setFlipInterval(1500);
                bannerFlipper.setInAnimation(push_up_in);
                bannerFlipper.setOutAnimation(push_up_out);
            }
        });

        push_down_out.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                bannerFlipper.setFlipInterval(1500);
                bannerFlipper.setInAnimation(push_left_in);
                bannerFlipper.setOutAnimation(push_left_out);
            }
        });

        // Set after the listeners are attached, so the first flip uses the push-down pair and the
        // chain above starts from it.
        bannerFlipper.setInAnimation(push_down_in);
        bannerFlipper.setOutAnimation(push_down_out);
    }


    /**
     * Adapter for list of genres
     */
    private class GenresListAdapter extends CustomBaseAdapter implements View.OnClickListener {

        /**
         * Chooses by the my-music button alone; any other state shows the remote list, which may
         * be null.
         */
        private ArrayList<String> getCurrentArray() {
            return radioMyMusic.isChecked() ? localAudioGenres : rumblefishAudioGenres;
        }

        public int getCount() {
            // Zero rows while the chosen list is null, for example before the remote fetch has
            // answered.
            return getCurrentArray() != null ? getCurrentArray().size() : 0;
        }

        public Object getItem(int position) {
            return getCurrentArray() != null ? getCurrentArray().get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            final String genre = getCurrentArray().get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent; recycled rows come back through convertView, so the
                // holder and click listener are set up once per inflated row.
                convertView = LayoutInflater.from(getParent()).inflate(R.layout.genre_list_item, null);

                holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_genre_title);

                convertView.setTag(holder);
                // The adapter handles every row's click, reaching the row's title through the tag
                // set above.
                convertView.setOnClickListener(this);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtTitle.setText(genre);
            return convertView;
        }

        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();

            Intent i = new Intent(HCGenresActivity.this, HCArtistsActivity.class);

            // The ID is looked up in localAudioGenresMap by the shown title, so it is the value
            // LoadMedia stored under that name; a title not in that map gives a null extra.
            i.putExtra("genreID", localAudioGenresMap.get(holder.txtTitle.getText()));
            i.putExtra("genreName", holder.txtTitle.getText());
            // Sends the source last set by the store radio listener.
            i.putExtra("source", source.toString());

            // Started as a child of the activity group under the label Artists, not as a separate
            // top-level activity.
            getHCCreateActivityGroup().startActivity(i, "Artists");
        }

        private class ViewHolder {
            public TextView txtTitle;
        }
    }

    /**
     * Async task in order to not stuck the UI
     */
    class LoadMedia extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work begins and dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.loading_in_progress), false, false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // GET LOCAL AUDIO LIST
            localAudioGenresMap.clear();
            // Runs on a worker thread; only the map is refilled here, while the list the adapter
            // reads is rebuilt later on the UI thread.
            localAudioGenresMap.putAll(HCMediaReader.getGenres(getParent()));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Rebuilds the displayed list from the map's keys, which the HashMap yields in no
            // defined order.
            Iterator<String> iterator = localAudioGenresMap.keySet().iterator();
            localAudioGenres.clear();

            while (iterator.hasNext())
                localAudioGenres.add(iterator.next());

            // Refresh only while local music is shown; otherwise the new list appears when the
            // user switches back.
            if (radioMyMusic.isChecked())
                adapter.notifyDataSetChanged();
        }
    }
}
