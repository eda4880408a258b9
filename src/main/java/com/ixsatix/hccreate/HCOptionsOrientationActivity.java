/*
 * Lets the user choose portrait or landscape output for the movie being created, using two
 * tappable rows that each hold a checkbox. On creation it reads the selected media files from the
 * parent HCCreateActivityGroup, shows the detected orientation and a suggestion taken from the
 * first item, and checks the saved choice. Touching a row switches it to its pressed background,
 * and releasing it checks that row's box unless the detection result rules that row out.
 * onCheckedChanged then writes the checked orientation to HCSettings.
 */
package com.ixsatix.hccreate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

public class HCOptionsOrientationActivity extends HCActivityTemplate implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener{

	private LinearLayout portraitLayout;
	private LinearLayout landscapeLayout;
	private CheckBox portraitCheckBox;
	private CheckBox landscapeCheckBox;
	private TextView detectedValue;
	private TextView suggestText;
	private HCSettings settings;
	/**
	 * Detection result for the selected files, kept so onTouch can refuse a row that conflicts
	 * with it.
	 */
	private HCMovieOrientationType movieOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_options_orientation_activity);
		settings = HCSettings.getInstance(getParent());
		
		portraitLayout = (LinearLayout) findViewById(R.id.lt_orientation_portrait);
		landscapeLayout = (LinearLayout) findViewById(R.id.lt_orientation_landscape);
		portraitCheckBox = (CheckBox) findViewById(R.id.chk_orientation_portrait);
		landscapeCheckBox = (CheckBox) findViewById(R.id.chk_orientation_landscape);
		detectedValue = (TextView) findViewById(R.id.txt_orientation_detect);
		suggestText = (TextView) findViewById(R.id.txt_orientation_suggest);
		
		portraitCheckBox.setOnCheckedChangeListener(this);
		landscapeCheckBox.setOnCheckedChangeListener(this);
		portraitLayout.setOnTouchListener(this);
		landscapeLayout.setOnTouchListener(this);
		
		Context appContext = getApplicationContext();
		String portaritString = appContext.getString(R.string.video_orientation_portrait);
		String landscapeString = appContext.getString(R.string.video_orientation_landscape);
		
		movieOrientation = HCUtils.detectMovieOrientation(getHCCreateActivityGroup().getSelectedMediaFiles());
		// Both gets a combined label, and NotDetected shows the same portrait label as a Portrait
		// result.
		if (movieOrientation.equals(HCMovieOrientationType.Both))
			detectedValue.setText(portaritString + " & " + landscapeString);
		else if (movieOrientation.equals(HCMovieOrientationType.NotDetected) || movieOrientation.equals(HCMovieOrientationType.Portrait))
			detectedValue.setText(portaritString);
		else
			detectedValue.setText(landscapeString);
		
		
		// The suggestion comes only from the first selected item, so a mixed selection still gets
		// a single suggested orientation.
		boolean portrait = HCUtils.isFirstItemPortrait(getHCCreateActivityGroup().getSelectedMediaFiles());
		String suggestString;
		if (portrait)
			suggestString = portaritString;
		else
			suggestString = landscapeString;
		suggestText.setText(String.format(getApplicationContext().getString(R.string.we_suggest_video_orientation), suggestString));
		
		
		HCMovieOrientationType orientationType = settings.uploadingMovieOrientation();
		// Any saved value other than Portrait or Landscape falls back to the suggested
		// orientation.
		if (!orientationType.equals(HCMovieOrientationType.Portrait) && !orientationType.equals(HCMovieOrientationType.Landscape)) {
			orientationType = portrait? HCMovieOrientationType.Portrait: HCMovieOrientationType.Landscape;
		}
		portrait = orientationType.equals(HCMovieOrientationType.Portrait);
		// The listeners are already attached, so checking a box here also writes that orientation
		// back to settings through onCheckedChanged, provided the box was not already checked.
		if (portrait)
			portraitCheckBox.setChecked(true);
		else
			landscapeCheckBox.setChecked(true);
		
	}

	/**
	 * Hands the Done action to the parent group's back(), so the parent must be an
	 * HCActivityGroupTemplate.
	 */
	@Override
	protected void onButtonDone() {
		
		((HCActivityGroupTemplate)getParent() ).back();
		
	}
	
	
	/**
	 * Returns null when there is no parent; otherwise it casts the parent, which must then be an
	 * HCCreateActivityGroup.
	 */
	protected HCCreateActivityGroup getHCCreateActivityGroup() {
		Activity parent = getParent();
		return (parent == null? null: (HCCreateActivityGroup)getParent());
	}

	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every path returns true, so the row consumes the gesture; returning true on DOWN is what
		// lets it receive the later UP or CANCEL events.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setViewTouched(view, true);
			break;
		case MotionEvent.ACTION_UP:
			//Check if needs to throw an exeption message
			switch (view.getId()) {
			case R.id.lt_orientation_portrait:
				// A Landscape detection result blocks the portrait row with a dialog and leaves
				// both boxes unchanged.
				if (movieOrientation.equals(HCMovieOrientationType.Landscape)) {
					HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.you_have_to_have_one_portrait_orientation_file_at_least).show();
				} else {
					portraitCheckBox.setChecked(true);
					// The two boxes are kept exclusive by hand, unchecking the other one here.
					landscapeCheckBox.setChecked(false);
				}
				break;
			case R.id.lt_orientation_landscape:
				if (movieOrientation.equals(HCMovieOrientationType.Portrait)) {
					HCUtils.getAlertDialog(getParent(), R.string.sorry, R.string.you_have_to_have_one_landscape_orientation_file_at_least).show();
				} else {
					portraitCheckBox.setChecked(false);
					landscapeCheckBox.setChecked(true);
				}
				break;
			default:
				break;
			}
			// falls through to reset the background
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// This is reached from UP by fall-through as well as from CANCEL or OUTSIDE, so the
			// pressed background is restored whenever the gesture ends.
			setViewTouched(view, false);
			break;
		default:
			return true;
		}
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checked events are stored, so the unchecked half of a swap writes nothing.
		if (isChecked) {
			if (buttonView.getId() == R.id.chk_orientation_portrait) {
				settings.setUploadingMovieOrientation(HCMovieOrientationType.Portrait);
			} else if (buttonView.getId() == R.id.chk_orientation_landscape){
				settings.setUploadingMovieOrientation(HCMovieOrientationType.Landscape);
			}
		}
	}
	
	private void setViewTouched(View view, Boolean touched) {
		if (touched) {
			switch (view.getId()) {
			case R.id.lt_orientation_portrait:
				view.setBackgroundResource(R.drawable.blue_top_round_pressed);
				break;
			case R.id.lt_orientation_landscape:
				view.setBackgroundResource(R.drawable.bottom_round_pressed);
				break;
			}
		} else {
			switch (view.getId()) {
			case R.id.lt_orientation_portrait:
				view.setBackgroundResource(R.drawable.blue_top_round_enable);
				break;
			case R.id.lt_orientation_landscape:
				view.setBackgroundResource(R.drawable.bottom_round_enable);
				break;
			}
			
		}
		
		// Setting a background can replace the view's padding with the drawable's own, so the
		// padding is reset to zero after each swap.
		view.setPadding(0, 0, 0, 0);
	}
}
