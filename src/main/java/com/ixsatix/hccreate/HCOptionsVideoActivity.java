/*
 * Lets the user choose the video transcoding level (Performance, Balanced or High) from three
 * tappable rows with checkboxes, labelled with low, medium and high resolution strings. On
 * creation it reads the saved level from HCSettings and caps it at the highest level the selected
 * media files allow, or at Performance in subscription mode. It then checks the matching box, and
 * it dims and tags as disabled the rows above the cap. Touches on untagged rows show a pressed
 * background and, on release, check that row's box; onCheckedChanged then saves the checked level.
 * The token row is visible only while High is chosen outside subscription mode.
 */
package com.ixsatix.hccreate;

import android.app.Activity;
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
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

public class HCOptionsVideoActivity extends HCActivityTemplate  implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener{
	
	private LinearLayout perfomanceLayout;
	private LinearLayout balancedLayout;
	private LinearLayout highLayout;
	private CheckBox perfomanceCheckBox;
	private CheckBox balancedCheckBox;
	private CheckBox highCheckBox;
	private TextView performanceText;
	private TextView balancedText;
	private TextView highText;
	private HCSettings settings;
	private LinearLayout tokenLayout;
	private TextView titleText;
	private TextView navigationText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_options_video_activity);
		settings = HCSettings.getInstance(getParent());
		perfomanceLayout = (LinearLayout) findViewById(R.id.lt_video_perfomance);
		balancedLayout = (LinearLayout) findViewById(R.id.lt_video_balanced);
		highLayout = (LinearLayout) findViewById(R.id.lt_video_high);
		tokenLayout = (LinearLayout) findViewById(R.id.lt_video_token);
		// The token row starts hidden and only appears once a High choice is applied below or in
		// onTouch.
		tokenLayout.setVisibility(View.INVISIBLE);
		perfomanceCheckBox = (CheckBox) findViewById(R.id.chk_video_perfomance);
		balancedCheckBox = (CheckBox) findViewById(R.id.chk_video_balanced);
		highCheckBox = (CheckBox) findViewById(R.id.chk_video_high);
		performanceText = (TextView) findViewById(R.id.txt_video_perfomance);
		balancedText = (TextView) findViewById(R.id.txt_video_balanced);
		highText = (TextView) findViewById(R.id.txt_video_high);
		titleText = (TextView) findViewById(R.id.txt_video_default_title);
		navigationText = (TextView) findViewById(R.id.txt_navigation_title);
		
		performanceText.setText(getParent().getString(R.string.video_resolution_low));
		balancedText.setText(getParent().getString(R.string.video_resolution_medium));
		highText.setText(getParent().getString(R.string.video_resolution_high));
		navigationText.setText(getParent().getString(R.string.video_resolution));
		titleText.setVisibility(View.GONE);
		perfomanceCheckBox.setOnCheckedChangeListener(this);
		balancedCheckBox.setOnCheckedChangeListener(this);
		highCheckBox.setOnCheckedChangeListener(this);
		perfomanceLayout.setOnTouchListener(this);
		balancedLayout.setOnTouchListener(this);
		highLayout.setOnTouchListener(this);
		
		HCMovieTranscodingType transcodingType = settings.uploadingMovieTranscodingType();

		// The cap is taken from the parent group's selected files, so this needs a parent;
		// getHCCreateActivityGroup returns null without one.
		HCMovieTranscodingType maxTranscodingType = HCUtils.detectMovieMaxTranscoding(getHCCreateActivityGroup().getSelectedMediaFiles());
		if (settings.isSubscriptionMode()) { // doesn't let user manage his media qulity when he is scubscribed
			maxTranscodingType = HCMovieTranscodingType.Performance;
		}
		
		// The comparison uses ordinals, so the cap follows the declaration order of
		// HCMovieTranscodingType; for example, a saved High with a Balanced cap is lowered to
		// Balanced when High is declared after Balanced.
		if(transcodingType.ordinal() > maxTranscodingType.ordinal()) {
			transcodingType = maxTranscodingType;
		}
		
		// The listeners are attached before this point, so checking the box also writes the capped
		// level back to settings through onCheckedChanged. A value matching none of the three
		// branches leaves every box unchecked.
		if (transcodingType.equals(HCMovieTranscodingType.Performance)) {
			perfomanceCheckBox.setChecked(true);
			tokenLayout.setVisibility(View.INVISIBLE);
		} else if (transcodingType.equals(HCMovieTranscodingType.Balanced)) {
			balancedCheckBox.setChecked(true);
			tokenLayout.setVisibility(View.INVISIBLE);
		} else if (transcodingType.equals(HCMovieTranscodingType.High)) {
			highCheckBox.setChecked(true);
			if (!settings.isSubscriptionMode()) {
				tokenLayout.setVisibility(View.VISIBLE);
			} else {
				tokenLayout.setVisibility(View.INVISIBLE);
			}
		}
		
		// Only the rows above the cap are dimmed and tagged; any other cap, such as High, leaves
		// all three rows enabled.
		if (maxTranscodingType.equals(HCMovieTranscodingType.Balanced)) {

			highText.setTextColor(0xffaaaaaa);
			highLayout.setTag("disabled");
		} else if (maxTranscodingType.equals(HCMovieTranscodingType.Performance)) {

			highText.setTextColor(0xffaaaaaa);
			balancedText.setTextColor(0xffaaaaaa);
			highLayout.setTag("disabled");
			balancedLayout.setTag("disabled");
		}

	}

	/**
	 * Hands the Done action to the parent group's back(), so the parent must be an
	 * HCActivityGroupTemplate.
	 */
	@Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent() ).back();
	}

	@Override
	protected String getPathForHelpAction() {
		return "options_video";
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Tagged rows swallow every event here, so they never show a pressed background and never
		// change the checked level.
		if (view.getTag() != null && view.getTag().equals("disabled")){
			return true;
		}
		// Returning true on DOWN is what lets the row receive the rest of the gesture; every other
		// path also returns true.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setViewTouched(view, true);
			break;
		case MotionEvent.ACTION_UP:
			switch (view.getId()) {
			case R.id.lt_video_perfomance:
				perfomanceCheckBox.setChecked(true);
				balancedCheckBox.setChecked(false);
				highCheckBox.setChecked(false);
				tokenLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.lt_video_balanced:
				perfomanceCheckBox.setChecked(false);
				balancedCheckBox.setChecked(true);
				highCheckBox.setChecked(false);
				tokenLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.lt_video_high:
				if (!settings.isSubscriptionMode()) {
					tokenLayout.setVisibility(View.VISIBLE);
				}
				// The three boxes are kept exclusive by hand; onCheckedChanged ignores the
				// unchecked ones, so only High is saved.
				perfomanceCheckBox.setChecked(false);
				balancedCheckBox.setChecked(false);
				highCheckBox.setChecked(true);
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
		// Each checked box saves its own level and unchecking writes nothing, so the last box
		// checked decides the stored level.
		if(isChecked) {
			if(buttonView.getId() == R.id.chk_video_perfomance){
				settings.setUploadingMovieTranscodingType(HCMovieTranscodingType.Performance);
			}
			else if (buttonView.getId() == R.id.chk_video_balanced){
				settings.setUploadingMovieTranscodingType(HCMovieTranscodingType.Balanced);
			}
			else if (buttonView.getId() == R.id.chk_video_high){
				settings.setUploadingMovieTranscodingType(HCMovieTranscodingType.High);
			}
		}
	}

	
	/**
	 * Swaps each of the three rows between its pressed and enabled drawable; a view with any other
	 * id keeps its background but still has its padding reset.
	 */
	private void setViewTouched(View view, Boolean touched) {
		if (touched) {
			switch (view.getId()) {
			case R.id.lt_video_perfomance:
				view.setBackgroundResource(R.drawable.blue_top_round_pressed);
				break;
			case R.id.lt_video_balanced:
				view.setBackgroundResource(R.drawable.blue_middle_pressed);
				break;
			case R.id.lt_video_high:
				view.setBackgroundResource(R.drawable.bottom_round_pressed);
				break;
			}
		} else {
			switch (view.getId()) {
			case R.id.lt_video_perfomance:
				view.setBackgroundResource(R.drawable.blue_top_round_enable);
				break;
			case R.id.lt_video_balanced:
				view.setBackgroundResource(R.drawable.blue_middle_enable);
				break;
			case R.id.lt_video_high:
				view.setBackgroundResource(R.drawable.bottom_round_enable);
				break;
			}

		}

		// Setting a background can replace the view's padding with the drawable's own, so the
		// padding is reset to zero after each swap.
		view.setPadding(0, 0, 0, 0);
	}

	
	/**
	 * Returns null when there is no parent; otherwise it casts the parent, which must then be an
	 * HCCreateActivityGroup.
	 */
	protected HCCreateActivityGroup getHCCreateActivityGroup() {
		Activity parent = getParent();
		return (parent == null? null: (HCCreateActivityGroup)getParent());
	}

}
