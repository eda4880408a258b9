/*
 * Lists the artist names of one genre, taken either from the device's media (MY_MUSIC) or from the
 * Rumblefish search API (STORE), as picked by the "source" intent extra. onCreate reads the genre
 * extras, wires the adapter, then starts LoadMedia or getRumblefishArtists; both end by calling
 * filterByText, which copies the active source list into filteredArtists, the only list the
 * adapter reads. Tapping a row opens HCSongsActivity through the parent activity group, carrying
 * artist, genre and source extras. The search key toggles the filter bar.
 */
package com.ixsatix.hccreate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.rumblefish.HCRumblefishApi;
import com.ixsatix.rumblefish.HCRumblefishApiListener;
import com.ixsatix.rumblefish.models.HCAlbumData;
import com.ixsatix.rumblefish.models.HCLicenseData;
import com.ixsatix.rumblefish.models.HCSongData;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCMediaReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HCArtistsActivity extends HCAudioActivityTemplate {

	/**
	 * Reads only filteredArtists and also serves as the click listener of every row it inflates.
	 */
	private class ArtistsListAdapter extends CustomBaseAdapter implements View.OnClickListener{
	
		private ArrayList<String> getCurrentArray()
		{
			return filteredArtists;
		}
		
		@Override
		public int getCount() {
			return getCurrentArray() != null ? getCurrentArray().size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return getCurrentArray() != null ? getCurrentArray().get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String genre = getCurrentArray().get(position);
			
			ViewHolder holder = null;
			
			// A new row is inflated with the parent activity's inflater, tagged with its holder,
			// given the artist icon and click listener once, and has its description hidden; a
			// recycled row only gets its title replaced.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(HCArtistsActivity.this.getParent())
						.inflate(R.layout.artists_list_item, null);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.selected_audio_title_text);
				holder.thumb = (ImageView) convertView.findViewById(R.id.selected_audio_thumb_image);

				convertView.setTag(holder);
				
				TextView txtDescription = (TextView) convertView.findViewById(R.id.selected_audio_description_text);
				txtDescription.setVisibility(TextView.INVISIBLE);
				
				convertView.setOnClickListener(this);
				holder.thumb.setBackgroundResource(R.drawable.icon_music_artist);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtTitle.setText(genre);

			return convertView;
		}

		
		@Override
		public void onClick(View v) {
			// v is the row view, so its tag is the ViewHolder set in getView; the row's title text
			// is the artist name and the key into localAudioArtistsMap.
			ViewHolder holder  = (ViewHolder) v.getTag();
			
			Intent artistIntext = new Intent(HCArtistsActivity.this, HCSongsActivity.class);
			// Only local artists have an ID; store artists are passed on by name alone.
			if(source.equals(MusicSource.MY_MUSIC))
			{
				artistIntext.putExtra("artistID", localAudioArtistsMap.get(holder.txtTitle.getText()));
			}
			artistIntext.putExtra("artistName", holder.txtTitle.getText());
			artistIntext.putExtra("genreID", genreID);
			artistIntext.putExtra("genreName", genreName);
			artistIntext.putExtra("source", source.toString());
			// Started through the parent HCCreateActivityGroup under the name "Songs" rather than
			// with this activity's own startActivity.
			getHCCreateActivityGroup().startActivity(artistIntext, "Songs");
		}

	}

	private static class ViewHolder {
		public TextView txtTitle;
		public ImageView thumb;
	}

	/**
	 * Shows a modal, non-cancelable progress dialog on the parent, rebuilds localAudioArtistsMap
	 * off the UI thread, then on the UI thread copies the map's keys into localAudioArtists and
	 * reapplies the current filter.
	 */
	class LoadMedia extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(HCArtistsActivity.this.getParent(), null,
					getText(R.string.loading_in_progress), false, false);
			
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			localAudioArtistsMap.clear();
			// Keys are artist names and values are the IDs later sent as "artistID".
			localAudioArtistsMap.putAll(HCMediaReader.getArtistsByGenre(getParent(), genreID));
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();

			// Names come out in HashMap iteration order, not sorted.
			Iterator<String> iterator = localAudioArtistsMap.keySet().iterator();
			
			localAudioArtists.clear();
			
			while(iterator.hasNext())
			{
				localAudioArtists.add(iterator.next());
			}
			
			// Reapplying the text already in the filter box keeps a filter typed while loading.
			filterByText(filterEdit.getText().toString());
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Artist name to artist ID for local media.
	 */
	private HashMap<String, String> localAudioArtistsMap = new HashMap<String, String>();
	/**
	 * The list the adapter shows; rebuilt by every filterByText call.
	 */
	private ArrayList<String> filteredArtists = new ArrayList<String>();
	private ArrayList<String> localAudioArtists = new ArrayList<String>();
	/**
	 * Stays null until the store search succeeds; null means still loading or failed.
	 */
	private ArrayList<String> rumblefishAudioArtists= null;

	private ArtistsListAdapter adapter;

	private TextView titleView;
	private String genreID;
	private String genreName;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_audio_artists_activity);
		
		titleView = (TextView) findViewById(R.id.txt_navigation_title);
		
		configureDependences();
		
		genreID = getIntent().getStringExtra("genreID");
		genreName = getIntent().getStringExtra("genreName");
		
		// valueOf needs the extra to be exactly an enum constant name; a missing or unknown value
		// throws.
		source = MusicSource.valueOf(getIntent().getStringExtra("source"));

		titleView.setText(genreName);
		
		adapter = new ArtistsListAdapter();
		
		listView.setAdapter(adapter);
		
		// Hidden at start; the search key shows it.
		filterView.setVisibility(View.GONE);
		
		if(source.equals(MusicSource.MY_MUSIC))
		{
			new LoadMedia().execute();	
		}else
		{
			getRumblefishArtists();
		}
		
		listView.setOnScrollListener(new ScrollPopupAdapter() {
			
			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
				// Guards the index, since the list can be empty or shrink while scrolling.
				if(adapter.getCount() > firstVisibleItem)
				{
					String text =  (String) adapter.getItem(firstVisibleItem);
					
					if(text != null && text.length() > 0)
					{
						// Shows only the first character of the top visible name, for example "B"
						// for "Beatles".
						getHCCreateActivityGroup().showListPopupWithText((text.substring(0, 1)));
					}
				}
			}
			
			@Override
			public void wantsToRemovePopup() {
				getHCCreateActivityGroup().removeListPopup();
			}
			
		});
		
	}

	@Override
	protected void onButtonDone() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
		filterEdit.clearFocus();
		super.onButtonDone();
	}
	
	@Override
	protected void filterByText(String text) {
		filteredArtists.clear();
		
		ArrayList<String> currentArray = null;
		
		if(source.equals(MusicSource.MY_MUSIC))
		{
			currentArray = localAudioArtists;
		}else
		{
			currentArray = rumblefishAudioArtists;
		}
		
		// Store artists are still loading or failed to load
		if(currentArray == null)
		{
			adapter.notifyDataSetChanged();
			return;
		}
		
		if(text != null && text.length() != 0)
		{
			for (String song : currentArray) {
				if(song.toLowerCase().contains(text.toLowerCase()))
				{
					filteredArtists.add(song);
				}
			}
		}else
		{
			filteredArtists.addAll(currentArray);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private void getRumblefishArtists()
	{
		// Reset to null first so filterByText treats the store list as still loading until the
		// reply arrives.
		rumblefishAudioArtists = null;
		final ProgressDialog progressDialog = ProgressDialog.show(getParent(), null,
				getText(R.string.loading_in_progress), false, false);
		
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("genre",genreName );
		
		HashMap<String, String> options = new HashMap<String, String>();
		// Asks for a single page of up to 5000 names starting at offset 0.
		options.put("limit", "5000");
		options.put("offset", "0");
		
		// Only names and failure matter for an "artist" search; the other callbacks are left
		// empty.
		HCRumblefishApi.getInstance().searchForType("artist", filter,options , new HCRumblefishApiListener() {
			
			@Override
			public void didReceiveSongs(ArrayList<HCSongData> songs) {}
			
			@Override
			public void didReceiveNames(ArrayList<String> names) {
				// The reply becomes the store list and is filtered with the text currently in the
				// box before the dialog closes.
				rumblefishAudioArtists = names;
				filterByText(filterEdit.getText().toString());
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
			
			@Override
			public void didReceiveLicences(ArrayList<HCLicenseData> licenses) {}
			
			@Override
			public void didReceiveAlbums(ArrayList<HCAlbumData> albums) {}
			
			@Override
			public void didFailed(Exception error) {
				// On failure the store list stays null, so the list stays empty.
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Closing the filter bar also clears its text and refilters with "", so the full list
		// comes back.
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			if(filterView.getVisibility() == View.GONE)
			{
				filterView.setVisibility(View.VISIBLE);
			}
			else 
			{
				filterView.setVisibility(View.GONE);
				filterEdit.setText("");
				filterByText("");
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}

}
