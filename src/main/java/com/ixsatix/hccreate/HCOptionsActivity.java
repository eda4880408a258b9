/*
 * Runs the options screen for a movie being created, inside the parent HCCreateActivityGroup. On
 * creation it marks the options menu as visited in HCSettings, restores the focus radio and the
 * custom movie name from the settings' uploading values, and writes each change straight back to
 * the settings. Touching the length, audio, video or orientation row shows a pressed background,
 * and releasing it opens the matching sub-screen through the group. onAttachedToWindow fills each
 * row's summary text from values the group calculates. The movie name is saved both on key release
 * and when Done is pressed.
 */
package com.ixsatix.hccreate;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCMovieFocusType;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

public class HCOptionsActivity extends HCActivityTemplate implements View.OnTouchListener{
	
	/**
	 * The children are read by index when the screen opens: 0 is Balanced, 1 is People, 2 is
	 * Action and 3 is any other focus type. The change listener maps radio ids instead.
	 */
	private RadioGroup focusGroup;
	private TextView lengthValue;
	private TextView audioValue;
	private TextView videoValue;
	private TextView videoText;
	private TextView orientationValue;
	
	private LinearLayout lengthLayout;
	private LinearLayout audioLayout;
	private LinearLayout videoLayout;
	private LinearLayout orientationLayout;
	/**
	 * This row starts hidden. onAttachedToWindow shows it only for High transcoding outside
	 * subscription mode.
	 */
	private LinearLayout videoTokenLayout;
	
	private EditText nameEdit;	
	
	private HCSettings settings;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set view content
        setContentView(R.layout.hc_options_activity);

		// The settings are obtained with the parent activity, which is the same parent that
		// getHCCreateActivityGroup casts to the group.
		settings = HCSettings.getInstance(this.getParent());
		
		// Mark the options menu as visited
		int menuMask = settings.getCreateMovieMenuStateMask();
		// OR-ing the flag into the stored mask keeps the bits other create menus have already set.
		settings.setCreateMovieMenuStateMask(menuMask | HCSettings.CREATE_MENU_OPTIONS);
		
		// Get layout widgets
		lengthLayout = (LinearLayout)findViewById(R.id.layout_options_length);
		audioLayout = (LinearLayout)findViewById(R.id.layout_options_audio);
		videoLayout = (LinearLayout)findViewById(R.id.layout_options_video);
		orientationLayout = (LinearLayout)findViewById(R.id.layout_options_orientation);
		videoTokenLayout=(LinearLayout)findViewById(R.id.lt_options_video_token);
		videoTokenLayout.setVisibility(View.INVISIBLE);
		
		// Get layout widgets
		lengthValue = (TextView)findViewById(R.id.txt_options_length);
		audioValue = (TextView)findViewById(R.id.txt_options_audio);
		videoValue = (TextView)findViewById(R.id.txt_options_video);
		videoText=(TextView)findViewById(R.id.txt_options_video_title);
		orientationValue = (TextView)findViewById(R.id.txt_options_orientation);
		
		
		// Get main layout widgets
		focusGroup = (RadioGroup)findViewById(R.id.radio_group_options);
		nameEdit = (EditText)findViewById(R.id.edit_options_name);

		videoText.setText(this.getParent().getString(R.string.video_resolution));
		
		
		// Set maximum movie name
		HCUtils.setMaxCharsToEditText(nameEdit, HCSettings.MEDIUM_TEXT_LENGTH);
		
		// Check selected radio button
		String defaultMovieName = settings.getDefaultMovieName(this.getParent());
		String uploadMovieName = settings.uploadingMovieName(this.getParent());
		HCMovieFocusType focusType = settings.uploadingMovieFocusType();
		// A focus type other than the three tested here selects the fourth radio, which the
		// listener saves back as Voice.
		if (focusType.equals(HCMovieFocusType.Balanced)){
			((RadioButton)focusGroup.getChildAt(0)).setChecked(true);
			
		}else if (focusType.equals(HCMovieFocusType.People)){
			((RadioButton)focusGroup.getChildAt(1)).setChecked(true);
		}else if (focusType.equals(HCMovieFocusType.Action)){
			((RadioButton)focusGroup.getChildAt(2)).setChecked(true);
		}else{
			((RadioButton)focusGroup.getChildAt(3)).setChecked(true);
		}
		
		// Add listener to detect when a radio has been selected
		focusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id not listed, including the balanced radio's, stores Balanced.
				switch (checkedId) {
				case R.id.radio_focus_people:
					settings.setUploadingMovieFocusType(HCMovieFocusType.People);
					break;
				case R.id.radio_focus_action:
					settings.setUploadingMovieFocusType(HCMovieFocusType.Action);
					break;
				case R.id.radio_focus_voice:
					settings.setUploadingMovieFocusType(HCMovieFocusType.Voice);
					break;					
				default:
					settings.setUploadingMovieFocusType(HCMovieFocusType.Balanced);
					break;
				}
			}
		});
		
		// Set default movie name
		nameEdit.setHint(getHCCreateActivityGroup().calculateDefaultMovieName());
		// The field is filled only when the stored name differs from the default name. Otherwise
		// it stays empty so the calculated default shows as the hint.
		if (!uploadMovieName.equals(defaultMovieName))
			nameEdit.setText(uploadMovieName);
		
		// Add listener to detect when the name has been changed
		nameEdit.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // The text is read on key release, when it already includes the typed character.
		        // An empty field stores null rather than an empty string.
		        if (event.getAction() == KeyEvent.ACTION_UP){
		        	String name = nameEdit.getText().toString();
		        	if (name.length() == 0)
		        		settings.setUploadingMovieName(null);
			        else
			        	settings.setUploadingMovieName(nameEdit.getText().toString());
		        }
		        // Returning false leaves the key event unconsumed, so the EditText still handles
		        // the typing itself.
		        return false;
		    }
		});
		
		// Add listeners to detect touches in sub-layouts
		lengthLayout.setOnTouchListener(this);
		audioLayout.setOnTouchListener(this);
		videoLayout.setOnTouchListener(this);
		orientationLayout.setOnTouchListener(this);
		
		// Audio levels are only shown when a song is selected
		if ((getHCCreateActivityGroup().getSelectedLocalSong() != null && 
			getHCCreateActivityGroup().getSelectedLocalSong().isSelected()) ||
			(getHCCreateActivityGroup().getSelectedRumblefishSong() != null &&
			getHCCreateActivityGroup().getSelectedRumblefishSong().selected))
			audioLayout.setVisibility(View.VISIBLE);
		else
			audioLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onButtonDone() {
		
		// Save movie name
		String name = nameEdit.getText().toString();
     	// The same empty-to-null rule as the key listener is applied here. This stores the final
     	// text even if no key-up event reached the listener.
     	if (name.length() == 0)
     		settings.setUploadingMovieName(null);
        else
        	settings.setUploadingMovieName(nameEdit.getText().toString());
		
		// Hide keyboard (if opened)
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		
		// Clean
		nameEdit.clearFocus();
		
		// The base Done handling runs last, after the name is stored and the keyboard is
		// dismissed.
		super.onButtonDone();
	}
	
	@Override
	protected String getPathForHelpAction() {
		return "options";
	}
	/**
	 * Picks a pressed or normal background by row id. The top row gets a rounded-top shape, the
	 * audio and video rows share the middle shape, and the orientation row gets a rounded-bottom
	 * shape. Other ids keep their background.
	 */
	private void setViewTouched(View v, Boolean isTouch){
		if (isTouch){
			switch (v.getId()) {
			case R.id.layout_options_length:
				v.setBackgroundResource(R.drawable.blue_top_round_pressed);
				break;
			case R.id.layout_options_audio:
			case R.id.layout_options_video:
				v.setBackgroundResource(R.drawable.blue_middle_pressed);
				break;
			case R.id.layout_options_orientation:
				v.setBackgroundResource(R.drawable.bottom_round_pressed);
				break;
			default:
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.layout_options_length:
				v.setBackgroundResource(R.drawable.blue_top_round_enable);
				break;
			case R.id.layout_options_audio:
			case R.id.layout_options_video:
				v.setBackgroundResource(R.drawable.blue_middle_enable);
				break;
			case R.id.layout_options_orientation:
				v.setBackgroundResource(R.drawable.bottom_round_enable);
				break;
			default:
				break;
			}
		}
		// Setting a background resource can apply the drawable's own padding, so padding is reset
		// to zero after every swap.
		v.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_UP falls through into the cancel and outside cases, so a released row gets its
		// normal background back after its sub-screen is started.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setViewTouched(v, true);
				break;
			case MotionEvent.ACTION_UP:
				// Each row opens its sub-screen inside the group under a string tag. Any other
				// view id only has its background restored.
				switch (v.getId()) {
					case R.id.layout_options_length:
						getHCCreateActivityGroup().startActivity(HCOptionsLengthActivity.class, "MovieLength");
						break;
					case R.id.layout_options_audio:
						getHCCreateActivityGroup().startActivity(HCOptionsAudioActivity.class, "AudioLevels");
						break;
					case R.id.layout_options_video:
						getHCCreateActivityGroup().startActivity(HCOptionsVideoActivity.class, "VideoQuality");
						break;
					case R.id.layout_options_orientation:
						getHCCreateActivityGroup().startActivity(HCOptionsOrientationActivity.class, "Orientation");
						break;
					default:
						break;
				}
				
				// Hide keyboard (if opened)
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
				
				// Clean
				nameEdit.clearFocus();
				
				// Fall through to restore the background
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				setViewTouched(v, false);
				break;
		}
		
		// Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
		// listener after ACTION_DOWN.
		return true;
	}
	
	@Override
	public void onAttachedToWindow() {
		
		// Movie length
		int length = getHCCreateActivityGroup().calculateMovieLength();
		this.lengthValue.setText(stringFromDuration(length));
		
		// Video quality
		HCMovieTranscodingType transcodingType = getHCCreateActivityGroup().calculateMovieTranscodingType();
		String low = this.getApplicationContext().getString(R.string.low);
		String medium = this.getApplicationContext().getString(R.string.medium);
		String high=this.getApplicationContext().getString(R.string.high);
		Boolean contextBaseService=true;
		// A transcoding type other than these three leaves the video text and the token row as
		// they were.
		if (transcodingType.equals(HCMovieTranscodingType.Performance)){
			String message=this.getApplicationContext().getString(R.string.video_quality_performance);
			videoValue.setText(contextBaseService ? low : message);
			videoTokenLayout.setVisibility(View.INVISIBLE);
		}else if (transcodingType.equals(HCMovieTranscodingType.Balanced)){
			String message=this.getApplicationContext().getString(R.string.video_quality_balanced);
			videoValue.setText(contextBaseService ? medium : message);
			videoTokenLayout.setVisibility(View.INVISIBLE);
		}else if (transcodingType.equals(HCMovieTranscodingType.High)){
			String message=this.getApplicationContext().getString(R.string.video_quality_high);
			videoValue.setText(contextBaseService ? high: message);
			// The token row appears only for High quality when the settings are not in
			// subscription mode.
			if(!settings.isSubscriptionMode())
				videoTokenLayout.setVisibility(View.VISIBLE);
			else
				videoTokenLayout.setVisibility(View.INVISIBLE);
		}
		
		// Movie orientation
		HCMovieOrientationType orientationType = getHCCreateActivityGroup().calculateMovieOrientation();
		String portrait=this.getApplicationContext().getString(R.string.video_orientation_portrait);
		String landscape=this.getApplicationContext().getString(R.string.video_orientation_landscape);
		
		// Any orientation other than Portrait is shown as landscape.
		if (orientationType.equals(HCMovieOrientationType.Portrait)){
			
			
			orientationValue.setText(portrait);
		} else
			orientationValue.setText(landscape);
		
		// Audio levels
		int theme = (int) (getHCCreateActivityGroup().calculateMovieSoundBalance() * 100.0F);
		int original = 100 - theme;
		audioValue.setText((original < 10 ? "0" : "") +
							original + "/" +
							(theme < 10 ? "0" : "") +
							theme);
		
		
		
		super.onAttachedToWindow();
	}
	
	/**
	 * Treats the argument as seconds despite its name. Minutes and seconds are each zero-padded to
	 * two digits, and a trailing space is added. For example, 125 gives "02 <min> 05 <sec> ".
	 * Minutes above 99 simply print more digits.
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
	
	/**
	 * Returns null without a parent. Callers dereference the result directly, and a parent that is
	 * not an HCCreateActivityGroup throws ClassCastException, so this screen must be hosted by
	 * that group.
	 */
	protected HCCreateActivityGroup getHCCreateActivityGroup() {
    	return (getParent() == null) ? null : (HCCreateActivityGroup)getParent();
    }
}
