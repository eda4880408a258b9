/*
 * Base for the audio-picking screens of the create flow, holding the views and state they share. A
 * subclass sets its content view and then calls configureDependences, which binds the list, the
 * optional filter box and the selected-song row by id, sends each filter text change to the
 * overridable filterByText, and fills the selected row. That row shows whichever song the parent
 * HCCreateActivityGroup holds: a local file first, otherwise a Rumblefish song, otherwise an alert
 * text. Tapping the row toggles its checkbox, writes the state back to that song and calls the
 * selectedItemStateChanged hook.
 */
package com.ixsatix.hccreate;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.rumblefish.models.HCSongData;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

public class HCAudioActivityTemplate extends HCActivityTemplate {

	/**
	 * MY_MUSIC reads the device's media; STORE queries the Rumblefish API.
	 */
	public static enum MusicSource { MY_MUSIC, STORE };
	
	
	protected ListView listView;
	protected LinearLayout selectedMediaLayout;
	protected CheckBox selectedMediaCheckBox;
	protected ImageView selectedMediaThumb;
	protected TextView selectedMediaTitleText;
	protected TextView selectedMediaDescriptionText;
	protected ImageView selectedMediaToken;
	protected TextView selectedMediaAlertText;
	protected MusicSource source = MusicSource.MY_MUSIC;
	protected EditText filterEdit;
	
	
	public HCAudioActivityTemplate() {
		super();
	}

	/**
	 * Must run after setContentView, because every view is looked up by id; only filterEdit may be
	 * absent, and every other view is used without a null check.
	 */
	public void configureDependences() {
		listView = (ListView) findViewById(R.id.list_audio);
		
		// Selected media layout.
		selectedMediaLayout = (LinearLayout) findViewById(R.id.selected_audio_cell_layout);
		selectedMediaCheckBox = (CheckBox) findViewById(R.id.selected_audio_checkbox);
		selectedMediaThumb = (ImageView) findViewById(R.id.selected_audio_thumb_image);
		selectedMediaTitleText = (TextView) findViewById(R.id.selected_audio_title_text);
		selectedMediaDescriptionText = (TextView) findViewById(R.id.selected_audio_description_text);
		selectedMediaToken = (ImageView) findViewById(R.id.selected_audio_token_image);
		selectedMediaAlertText = (TextView) findViewById(R.id.selected_audio_info_text);
		
		filterEdit = (EditText) findViewById(R.id.edit_filter);
		
		if(filterEdit != null) {
			HCUtils.setMaxCharsToEditText(filterEdit, HCSettings.MEDIUM_TEXT_LENGTH);
			
			filterEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every edit refilters; s+"" turns the CharSequence into a String.
					filterByText(s+"");
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
		
		// Needs the parent activity group, so it runs only once the activity is hosted.
		updateSelected();
		
		selectedMediaLayout.setOnClickListener(new View.OnClickListener() {
	       	@Override
	       	public void onClick(View v) {
	       		// A local song takes precedence over a Rumblefish song when both are set, matching
	       		// updateSelected.
	       		selectedMediaCheckBox.setChecked(!selectedMediaCheckBox.isChecked());
	       		if(getHCCreateActivityGroup().getSelectedLocalSong() != null ) {
	       			getHCCreateActivityGroup().getSelectedLocalSong().setSelected(selectedMediaCheckBox.isChecked());
	       		} else if(getHCCreateActivityGroup().getSelectedRumblefishSong() != null) {
	       			getHCCreateActivityGroup().getSelectedRumblefishSong().selected = selectedMediaCheckBox.isChecked();
	       			// The token icon shows only for a selected store song outside subscription
	       			// mode.
	       			if(!HCSettings.getInstance(getParent()).isSubscriptionMode())
	       				selectedMediaToken.setVisibility( !selectedMediaCheckBox.isChecked() ? View.INVISIBLE : View.VISIBLE);
	       			else
	       				selectedMediaToken.setVisibility(View.INVISIBLE);
	       		}
	       		selectedItemStateChanged();
	       	}
	    });
	}
	
	/**
	 * Empty hook that subclasses override to react to the row's checkbox change.
	 */
	protected void selectedItemStateChanged() {
		
	}
	
	protected void filterByText(String text) {
		// To be implemented by children.
	}

	/**
	 * Three cases: a local song, a Rumblefish song, or none, in which case the row is hidden and
	 * the alert text shown.
	 */
	protected void updateSelected() {
		if(getHCCreateActivityGroup().getSelectedLocalSong() != null ) {	
			HCLocalMediaFile song = getHCCreateActivityGroup().getSelectedLocalSong();
			
			selectedMediaLayout.setVisibility(View.VISIBLE);
			
			selectedMediaCheckBox.setChecked( song.isSelected());
			selectedMediaThumb.setBackgroundResource(R.drawable.icon_music_file);
			selectedMediaTitleText.setText(song.getTitle());
			selectedMediaDescriptionText.setText(song.getDisplayName());
			selectedMediaToken.setVisibility(View.INVISIBLE);
			
			selectedMediaAlertText.setVisibility(View.GONE);
			
		} else if(getHCCreateActivityGroup().getSelectedRumblefishSong() != null) {
			HCSongData song = getHCCreateActivityGroup().getSelectedRumblefishSong();
			
			selectedMediaLayout.setVisibility(View.VISIBLE);
			
			selectedMediaCheckBox.setChecked(song.selected);
			selectedMediaThumb.setBackgroundResource(R.drawable.icon_music_file);
			selectedMediaTitleText.setText(song.titleString);
			selectedMediaDescriptionText.setText(song.album);
			
			if(!HCSettings.getInstance(getParent()).isSubscriptionMode())
				selectedMediaToken.setVisibility(!song.selected ? View.INVISIBLE : View.VISIBLE);
			else
				selectedMediaToken.setVisibility(View.INVISIBLE);
			
			selectedMediaAlertText.setVisibility(View.GONE);
		} else 
		{
			selectedMediaLayout.setVisibility(View.GONE);
			
			selectedMediaAlertText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes the selected row whenever the window attaches, so a selection made on another
	 * screen shows here.
	 */
	@Override
	public void onAttachedToWindow() {
		updateSelected();
		super.onAttachedToWindow();
	}

	/**
	 * Null when there is no parent; a parent of any other type makes the cast throw
	 * ClassCastException.
	 */
	protected HCCreateActivityGroup getHCCreateActivityGroup()
	{
		Activity v = getParent();
		
		if(v == null)
		{
			return null;
		}else
		{
			return (HCCreateActivityGroup) getParent();
		}
	}
	
}
