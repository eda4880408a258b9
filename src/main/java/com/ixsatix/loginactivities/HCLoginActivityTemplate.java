/*
 * Base for the login screens: it fills an optional version label whenever a layout is set,
 * provides the start-up reply handler both screens extend, and picks the activity used for dialogs
 * and navigation. AppStartupListener.requestDidFinish marks the user as logged in and copies each
 * optional limit from the start-up JSON into HCSettings, skipping any key that is absent. It then
 * opens HCTabActivity and finishes the current screen.
 */
package com.ixsatix.loginactivities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.model.HCMovieFilter;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCLoginActivityTemplate extends HCActivityTemplate {
	/**
	 * Null when the current layout has no txt_app_version view.
	 */
	protected TextView txtVersion;
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// The label is looked up after every setContentView, so subclasses that set their layout
		// in onCreate get it filled.
		txtVersion = (TextView)findViewById(R.id.txt_app_version);
		if(txtVersion != null)
		{
			txtVersion.setText(HCUtils.getApplicationVersion(getActivity()));
		}

	}
	protected class AppStartupListener extends HCServerApi.Listener
	{
		/**
		 * Does nothing; the subclasses show the error and restore their UI before calling it.
		 */
		@Override
		public void requestDidFail(Exception error) {
		}
		@Override
		public void requestDidFinish(JSONObject response) {
			HCSettings settings = HCSettings.getInstance(getActivity());
			settings.setHCLoggedInStatus(true);
			try
			{
				// The "message" key is optional; when present it is shown in an untitled alert.
				String message = response.getString("message");
				HCUtils.getAlertDialog(getActivity(), null, message, null).show();
			}
			catch(JSONException e){}
			
			settings.setApplicationURL(getString(R.string.url_to_hc));
			try
			{
				// Each key is read in its own try, so a missing one skips only its own setting.
				int maxVideos = response.getInt("max_videos");
				settings.setMaxVideos(maxVideos);
			}
			catch(JSONException e){}
			
			try {
				// max_video_size becomes the single-file limit, while max_video_total_size is
				// passed to setMaxVideoSize.
				long maxVideoSize = response.getLong("max_video_size");
				settings.setMaxSingleFileSize(maxVideoSize);
			}
			catch(JSONException e){}
			
			try {
				long maxTotalVideoSize = response.getLong("max_video_total_size");
				settings.setMaxVideoSize(maxTotalVideoSize);
			}
			catch(JSONException e){}
			


			try {
				// server sends minutes; stored in seconds
				int videoDuration = 60*response.getInt("max_movie_duration");
				settings.setMaxMovieDuration(videoDuration);
				settings.setMaxMusicDuration(videoDuration+600);
			}
			catch(JSONException e){}
			
			try {
				JSONArray movieFilters = response.getJSONArray("filters");
				// An empty filters array leaves the stored filters untouched.
				if(movieFilters != null && movieFilters.length()>0){
					HCMovieFilter.storeData(getActivity(), movieFilters.toString());
				}
			}
			catch(JSONException e){}
			
			Intent myIntent = new Intent(getApplicationContext(), HCTabActivity.class);
			// Passes the last opened tab under the key "initaitTab".
			myIntent.putExtra("initaitTab", settings.getLastOpenedTab());
			getActivity().startActivity(myIntent);
			// Finishes the login screen so that back navigation does not return to it.
			getActivity().finish();
		}
	}
	protected Activity getActivity()
	{
		// Returns the parent activity when this one is hosted inside another, otherwise this
		// activity.
		return getParent() != null ? getParent() : this;
	}
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		if(txtVersion != null){
			HCUtils.applyThemeToTextViews(themeType, new TextView[]{txtVersion});
		}
	}
}
