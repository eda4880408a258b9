/*
 * Lets the user choose the movie length in seconds, either by tapping a preset row (recommended,
 * music or original) or by using a seek bar and a number dialog. The seek bar comes from a custom
 * HCMovieLengthView and stores the length minus that view's current minimum. getSelectedDuration
 * and setDuration convert between seconds and progress, and every read or write of the length goes
 * through them. Preset taps, dialog results and the end of a drag all call saveDuration.
 * saveDuration stores the length in HCSettings, but caps it at the maximum movie duration and
 * shows an error dialog if that maximum is exceeded.
 */
package com.ixsatix.hccreate;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.dialog.HCMovieLengthDialog;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

public class HCOptionsLengthActivity extends HCActivityTemplate implements View.OnTouchListener,SeekBar.OnSeekBarChangeListener {
	
	private TextView movieText;
	private TextView originalText;
	private TextView musicText;
	private TextView recommendText;
	
	private LinearLayout recommendLayout;
	private LinearLayout musicLayout;
	private LinearLayout originalLayout;
	private LinearLayout movieLayout;
	private LinearLayout seekLayout;
	
	/**
	 * Holds the duration minus seekView's current minimum, not the duration itself.
	 */
	private SeekBar lenghtSeekBar;
	
	/**
	 * This and the next two fields are durations in seconds. musicValue stays 0 when no song is
	 * selected.
	 */
	private int originalValue;
	private int recommendValue;
	private int musicValue;	
	private HCSettings settings;
	private HCMovieLengthView seekView;
	/**
	 * This is the minimum duration derived from the selected media. maxValue is the largest of the
	 * offset starting length, the original duration and the recommended duration, and it is passed
	 * to the length view.
	 */
	private int minValue;
	private int maxValue;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set view content
        setContentView(R.layout.hc_options_length_activity);
		settings = HCSettings.getInstance(this.getParent());

		recommendLayout = (LinearLayout)findViewById(R.id.lt_length_recommend);
		musicLayout = (LinearLayout)findViewById(R.id.lt_length_music);
		originalLayout = (LinearLayout)findViewById(R.id.lt_length_original);
		movieLayout = (LinearLayout)findViewById(R.id.lt_length_movie); 
		movieText=(TextView) findViewById(R.id.txt_length_movie);
		recommendText=(TextView) findViewById(R.id.txt_length_recommend);
		musicText=(TextView) findViewById(R.id.txt_length_music);
		originalText=(TextView) findViewById(R.id.txt_length_original);
		lenghtSeekBar=(SeekBar) findViewById(R.id.seek_length);
		seekLayout = (LinearLayout)findViewById(R.id.lt_length_seek);
		// The layout's own seek bar is hidden. The field is later replaced by the bar that
		// HCMovieLengthView supplies.
		lenghtSeekBar.setVisibility(View.GONE);
		

		// Add listeners to detect touches in sub-layouts
		recommendLayout.setOnTouchListener(this);
		musicLayout.setOnTouchListener(this);
		originalLayout.setOnTouchListener(this);
		movieLayout.setOnTouchListener(this);
		
		// Music length option is only shown when a song is selected
		musicValue=0;
		boolean audioAvailability=false;
		if (getHCCreateActivityGroup().getSelectedLocalSong() != null && 
			getHCCreateActivityGroup().getSelectedLocalSong().isSelected()){
			audioAvailability=true;
			musicValue=(int)(getHCCreateActivityGroup().getSelectedLocalSong().getDuration()/1000);
		}
		if (getHCCreateActivityGroup().getSelectedRumblefishSong() != null &&
				getHCCreateActivityGroup().getSelectedRumblefishSong().selected){
			audioAvailability=true;
			musicValue=getHCCreateActivityGroup().getSelectedRumblefishSong().songDuration;
		}
		if(!audioAvailability)	
			musicLayout.setVisibility(View.GONE);
		
		recommendValue=HCUtils.detectMovieDefaultDuration(getHCCreateActivityGroup().getSelectedMediaFiles());
		originalValue=HCUtils.detectMovieTotalDuration(getHCCreateActivityGroup().getSelectedMediaFiles());
		int length = getHCCreateActivityGroup().calculateMovieLength();
		minValue=HCUtils.detectMovieMinDuration(getHCCreateActivityGroup().getSelectedMediaFiles());
		// The current length is clamped to the minimum and then offset by it. For example, with a
		// minimum of 30, a length of 20 gives progress 0 and a length of 45 gives progress 15.
		if(length < minValue)
			length=minValue;
		length-=minValue;
		maxValue=Math.max(Math.max(length, originalValue), recommendValue);
		Display display = getWindowManager().getDefaultDisplay();
		final HCMovieLengthView seekView = new HCMovieLengthView(this, display.getWidth(),originalValue,recommendValue,musicValue,maxValue,minValue);
		seekLayout.addView(seekView, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
		this.seekView=seekView;
		lenghtSeekBar=seekView.getSeekBar();
		lenghtSeekBar.setOnSeekBarChangeListener(this);
		// The listener is already attached, so this may update the movie label. The label is still
		// set explicitly just below, in case the progress did not change.
		lenghtSeekBar.setProgress(length);
		movieText.setText(stringFromDuration(getSelectedDuration()));
		recommendText.setText(stringFromDuration(recommendValue));
		musicText.setText(stringFromDuration(musicValue));
		originalText.setText(stringFromDuration(originalValue));
		
		
	}

	@Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent()).back();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setViewTouched(v, true);
			break;
		case MotionEvent.ACTION_UP:
			switch (v.getId()) {
			case R.id.lt_length_movie:
				showLengthDialog();
				break;
			case R.id.lt_length_recommend:
				// Each preset moves the bar and saves at once. A value below the current minimum,
				// such as a music length of 0, is raised to that minimum by setDuration.
				setDuration(recommendValue);
				saveDuration();
				break;
			case R.id.lt_length_music:
				setDuration(musicValue);
				saveDuration();
				break;
			case R.id.lt_length_original:
				setDuration(originalValue);
				saveDuration();
				break;
			default:
				break;
			}
			// Fall through to restore the background
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			setViewTouched(v, false);
			break;
		}
		
		return true;
	}
	
	private void showLengthDialog() {
		// Show movie length selector
		HCMovieLengthDialog dialog = new HCMovieLengthDialog(this.getParent(),
														 getSelectedDuration(),
														 1,
														 settings.getMaxMovieDuration());
		dialog.setOnValueSetListener(new HCMovieLengthDialog.OnValueSetListener() {
			public void onValueSet(int seconds) {
				seekView.setMovieValue(seconds);
				// After the view's movie value is set, saveDuration reads the duration back from
				// the seek bar.
				saveDuration();
			}
		});
		dialog.show();		
	}

	private void saveDuration(){
		// For example, with a maximum of 600 and a selection of 700, the message is formatted with
		// 10 (minutes). Then 600 is stored and the bar is moved to match.
		if (getSelectedDuration() > settings.getMaxMovieDuration()){

			Context context = this.getApplicationContext();
            String maximumDurationExceededErrorMessage = String.format(context.getString(R.string.is_the_maximum_supported_length),(settings.getMaxMovieDuration()/60));
        
            // Show maximum supported length error message
            HCUtils.getAlertDialog(this.getParent(), context.getString(R.string.error),maximumDurationExceededErrorMessage, null).show();
		
            settings.setUploadingMovieDuration(settings.getMaxMovieDuration());
			setDuration(settings.getMaxMovieDuration());
		}else
			settings.setUploadingMovieDuration(getSelectedDuration());
	}

	private int getSelectedDuration(){
		// This uses the view's current minimum, not the minValue field. For example, progress 15
		// with a minimum of 30 gives 45 seconds.
		return lenghtSeekBar.getProgress()+seekView.getCurrentMinValue();
	}
	
	private void setDuration(int duration){
		// This is the inverse of getSelectedDuration. Values below the minimum are clamped to it,
		// and SeekBar clamps values above its own maximum.
		if(duration<seekView.getCurrentMinValue())
			duration=seekView.getCurrentMinValue();
		duration-=seekView.getCurrentMinValue();
		lenghtSeekBar.setProgress(duration);	
	}

	/**
	 * Uses the same pressed and normal swap as the options screen. The movie-length row uses a
	 * rounded button shape, and the preset rows use top, middle and bottom shapes.
	 */
	private void setViewTouched(View v, Boolean isTouch){
		if (isTouch){
			switch (v.getId()) {
			case R.id.lt_length_movie:
				v.setBackgroundResource(R.drawable.rounded_btn_80_pressed);
				break;
			case R.id.lt_length_recommend:
				v.setBackgroundResource(R.drawable.blue_top_round_pressed);
				break;
			case R.id.lt_length_music:
				v.setBackgroundResource(R.drawable.blue_middle_pressed);
				break;
			case R.id.lt_length_original:
				v.setBackgroundResource(R.drawable.bottom_round_pressed);
				break;
			default:
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.lt_length_movie:
				v.setBackgroundResource(R.drawable.rounded_btn_80);
				break;
			case R.id.lt_length_recommend:
				v.setBackgroundResource(R.drawable.blue_top_round_enable);
				break;
			case R.id.lt_length_music:
				v.setBackgroundResource(R.drawable.blue_middle_enable);
				break;
			case R.id.lt_length_original:
				v.setBackgroundResource(R.drawable.bottom_round_enable);
				break;
			default:
				break;
			}
		}
		// The padding is reset because applying a background resource can bring in the drawable's
		// padding.
		v.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Treats the argument as seconds. Both fields are zero-padded to two digits, and a trailing
	 * space is added. For example, 61 gives "01 <min> 01 <sec> ".
	 */
	private String stringFromDuration(int msec) {

		StringBuilder length = new StringBuilder();
		
		int min = msec / 60;
		if (min < 10)
			length.append(0);
		length.append(min);
		length.append(" ");
		length.append(getString(R.string.short_minutes));
		length.append(" ");
		
		int sec = msec % 60;
		if (sec < 10)
			length.append(0);
		length.append(sec);
		length.append(" ");
		length.append(getString(R.string.short_seconds));
		length.append(" ");

		return length.toString();
	}
	
	protected HCCreateActivityGroup getHCCreateActivityGroup() {
    	// Returns null without a parent, and casting a parent of another type throws, so this
    	// screen must run inside HCCreateActivityGroup.
    	return (getParent() == null) ? null : (HCCreateActivityGroup)getParent();
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
	

		// Only the label follows every change. Storing the length waits for the end of the drag.
		movieText.setText(stringFromDuration(getSelectedDuration()));
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		saveDuration();
		
	}
	
	
}
