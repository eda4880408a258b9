/*
 * Hosts the movie-creation screens, starting with the menu, and exposes itself through a static
 * instance so child screens can reach it. The shared HCMediaFilesWatcher holds the selected media
 * files and songs. The calculate methods read these selections together with HCSettings, derive an
 * upload parameter, and mostly write the result back to the settings so later reads see the
 * settled value. Back navigation is intercepted to confirm leaving an upload and to warn once
 * about mixing portrait and landscape items.
 */
package com.ixsatix.hccreate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCMovieFilter;
import com.ixsatix.model.MediaFile;
import com.ixsatix.rumblefish.models.HCSongData;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;

public class HCCreateActivityGroup extends HCActivityGroupTemplate {

	private static HCCreateActivityGroup instance = null;

	public static HCCreateActivityGroup getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the menu starts, so screens it opens can already reach this group through
		// getInstance.
		instance = this;
		startActivity(HCCreateMenuActivity.class, "Menu", false);
	}

	// Returns media files that are selected in gallery
	public ArrayList<MediaFile> getSelectedMediaFiles() {
		return HCMediaFilesWatcher.getInstance().getSelectedMediaFiles();
	}

	public HCLocalMediaFile getSelectedLocalSong() {
		return HCMediaFilesWatcher.getInstance().getSelectedLocalSong();
	}

	public void setSelectedLocalSong(HCLocalMediaFile selectedLocalSong) {
		HCMediaFilesWatcher.getInstance().setSelectedLocalSong(selectedLocalSong);
	}

	public HCSongData getSelectedRumblefishSong() {
		return HCMediaFilesWatcher.getInstance().getSelectedRumblefishSong();
	}

	public void setSelectedRumblefishSong(HCSongData selectedRumblefishSong) {
		HCMediaFilesWatcher.getInstance()
				.setSelectedRumblefishSong(selectedRumblefishSong);
	}

	public void clearAllCurrentMovieData() {
		HCUtils.clearAllCurrentMovieData(this);
	}

	public String calculateDefaultMovieName() {
		Log.d("TEST", "calculateDefaultMovieName");
		String name = null;
		HCSettings settings = HCSettings.getInstance(this);
		name = settings.getDefaultMovieName(this);
		// User can set name of movie in each mediafile configuration.
		// Get default name from first mediafile that has name set.
		ArrayList<MediaFile> mediaFiles = this.getSelectedMediaFiles();
		// The first media file with a non-empty title wins and is cut to 40 characters; if no file
		// has a title, the settings default is returned.
		for (MediaFile mf : mediaFiles) {
			if (mf.getTitleText() != null && mf.getTitleText().length() > 0) {
				name = mf.getTitleText();
				if (name.length() > 40) {
					name = name.substring(0, 40);
				}
				break;
			}
		}
		return name;
	}

	public float calculateMovieSoundBalance() {
		
		Log.d("TEST", "calculateMovieSoundBalance");
		float balanceToReturn = 0.0f;
		HCSettings settings = HCSettings.getInstance(this
				.getApplicationContext());
		
		if (this.getSelectedLocalSong() != null
				&& this.getSelectedLocalSong().isSelected()) {
			
			balanceToReturn = settings.uploadingMovieSoundBalance();
			// A stored balance of exactly zero is read as unset and replaced with 0.85. The local
			// song is checked first, so it wins over a selected Rumblefish song.
			if (balanceToReturn == 0.0f) {
				balanceToReturn = 0.85f;
			}
			
		} else if (this.getSelectedRumblefishSong() != null
				&& this.getSelectedRumblefishSong().selected) {

			balanceToReturn = settings.uploadingMovieSoundBalance();
			if (balanceToReturn == 0.0f) {
				balanceToReturn = 0.85f;
			}
			
			settings.setUploadingMovieRumblefishLicenseTerms(this.getSelectedRumblefishSong().lecenseTermsID);
			settings.setUploadingMovieRumblefishMediaID(this.getSelectedRumblefishSong().mediaIDString);
		}
		// This runs on every call, so when no song is selected a balance of zero is stored.
		settings.setUploadingMovieSoundBalance(balanceToReturn);
		return balanceToReturn;
	}

	public HCMovieOrientationType calculateMovieOrientation() {
		
		Boolean isPortrait = false;
		Log.d("TEST", "calculateMovieOrientation");
		
		HCSettings settings = HCSettings.getInstance(this.getApplicationContext());
		HCMovieOrientationType orientation = settings.uploadingMovieOrientation();
		
		// An explicit stored Portrait or Landscape is kept. Any other value is resolved from the
		// first selected item and saved only when at least one file is selected, so the result is
		// always Portrait or Landscape.
		if( orientation.equals(HCMovieOrientationType.Portrait) || orientation.equals(HCMovieOrientationType.Landscape) ) {
			isPortrait = orientation.equals(HCMovieOrientationType.Portrait);
		} else {
			isPortrait = HCUtils.isFirstItemPortrait(this.getSelectedMediaFiles());
			if (this.getSelectedMediaFiles().size() > 0) {
				if (isPortrait) {
					settings.setUploadingMovieOrientation(HCMovieOrientationType.Portrait);
				} else {
					settings.setUploadingMovieOrientation(HCMovieOrientationType.Landscape);
				}
			}
		}
		return isPortrait ? HCMovieOrientationType.Portrait : HCMovieOrientationType.Landscape;
	}

	public HCMovieTranscodingType calculateMovieTranscodingType() {
		
		Log.d("TEST", "calculateMovieTranscodingType");
		
		HCSettings settings = HCSettings.getInstance(this.getApplicationContext());
		HCMovieTranscodingType transcoding = settings.uploadingMovieTranscodingType();
		
		HCMovieTranscodingType maxTranscoding = HCUtils.detectMovieMaxTranscoding(this.getSelectedMediaFiles());
		
		// Compares by enum declaration order: a stored type later in the order than the files
		// allow is lowered to the allowed maximum and saved.
		if( transcoding.ordinal() > maxTranscoding.ordinal() ) {
			transcoding = maxTranscoding;
			settings.setUploadingMovieTranscodingType(maxTranscoding);
		}
		return transcoding;
	}

	public int calculateMovieCost() {

		Log.d("TEST", "calculateMovieCost");
		int costToReturn = 1;
		HCSettings settings = HCSettings.getInstance(this
				.getApplicationContext());

		// In subscription mode the cost is 1 and nothing is written to the settings.
		if( settings.isSubscriptionMode() ) {
			return costToReturn;
		}
		
		if (this.getSelectedRumblefishSong() != null
				&& this.getSelectedRumblefishSong().selected) {
			costToReturn++;
		}

		// This call may also lower and save the transcoding type.
		HCMovieTranscodingType transcoding = this
				.calculateMovieTranscodingType();
		if (transcoding.equals(HCMovieTranscodingType.High)) {
			costToReturn += 1;
		}

		if (settings.uploadingMovieTheme() != null) {
			String callName = settings.uploadingMovieTheme();
			ArrayList<HCMovieFilter> filters = HCMovieFilter
					.restoreData(this);
			if (filters != null) {
				for (HCMovieFilter item : filters) {
					// The theme is matched by call name, and only the first match adds its cost.
					// For example, a selected Rumblefish song, High transcoding and a theme
					// costing 2 give 1 + 1 + 1 + 2 = 5.
					if (item.getCallName().equals(callName)) {
						costToReturn += item.getCost();
						break;
					}
				}
			}
		}
		settings.setUploadingMovieCost(costToReturn);
		return costToReturn;
	}

	public int calculateMovieLength() {
		
		Log.d("TEST", "calculateMovieLength");
		
		int durationToReturn = 0;
		HCSettings settings = HCSettings.getInstance(this.getApplicationContext());
		durationToReturn = settings.uploadingMovieDuration();
		
		// A stored non-zero duration, capped at the maximum, is kept as it is; the song and media
		// durations below only matter when it is zero.
		if( durationToReturn > settings.getMaxMovieDuration() ) {
			durationToReturn = settings.getMaxMovieDuration();
		}
		
		int songDuration = 0;
		int defaultDuration = 0;
		int maxDuration = 0;
		
		if (this.getSelectedLocalSong() != null
				&& this.getSelectedLocalSong().isSelected()) {
			songDuration = (int) (this.getSelectedLocalSong().getDuration() / 1000);
		} else if (this.getSelectedRumblefishSong() != null
				&& this.getSelectedRumblefishSong().selected) {
			songDuration = this.getSelectedRumblefishSong().songDuration;
		}
		defaultDuration = HCUtils.detectMovieDefaultDuration(this.getSelectedMediaFiles());
		maxDuration = HCUtils.detectMovieTotalDuration(this.getSelectedMediaFiles());
		
		if( durationToReturn == 0 ) {
			
			//Has SongDuration? check with media files durations
			if( songDuration > 0 ) {
				
				// With a default of 30 and a total of 90, a 45-second song sets the length to 45.
				// A 20- or 120-second song falls back to 30, because durationToReturn is still
				// zero in this branch.
				if( songDuration >= defaultDuration && songDuration <= maxDuration ) {
					durationToReturn = songDuration;
				} else if( songDuration <= defaultDuration || durationToReturn == 0 ) {
					durationToReturn = defaultDuration;
				}
			} else {
				durationToReturn = defaultDuration;
			}
		}
		
		settings.setUploadingMovieDuration(durationToReturn);
		return durationToReturn;
	}

	@Override
	public void back() {
		// Assumes history is non-empty; the top entry's tag identifies the visible screen.
		final Object tag = history.get(history.size() - 1).getTag();
		if (tag != null && tag.equals("Uploading")) {
			showQuitDialog();
		} else {
			if (this.getCreateStackSize() > 1) {
				final HCSettings settings = HCSettings.getInstance(this);
				if (!settings.isOrientationWarningShown()) {
					if(HCUtils.detectMovieOrientation(this.getSelectedMediaFiles()).equals(HCMovieOrientationType.Both)) {
						// The warning appears only when more than one screen is stacked, it has
						// not been shown before, the selected items mix orientations, and the
						// visible screen is the video list or editor.
						if (tag.equals("VideoListActivity")
								|| tag.equals("VideoEditActivity")) {
								AlertDialog window = new AlertDialog.Builder(this).create();
								Context context = this.getApplicationContext();
								window.setTitle(context
										.getString(R.string.warning_in_an_alert));
								window.setMessage(context
										.getString(R.string.mixing_portrait_and_landscape_warning));
								window.setButton(context.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Marking the warning as shown first makes the
												// recursive back() skip this branch and reach
												// super.back().
												settings.setOrientationWarningShown(true);
												HCCreateActivityGroup.this
														.back();
											}
										});
								window.setButton2(context
										.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel also marks the warning as shown but stays
												// on the current screen.
												settings.setOrientationWarningShown(true);
											}
										});
								window.show();
								// Returning here keeps the current screen in place until the user
								// answers the dialog.
								return;
							}
					}
				}
			}
			super.back();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points to this group, so a newer instance
		// registered in onCreate is not dropped.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
