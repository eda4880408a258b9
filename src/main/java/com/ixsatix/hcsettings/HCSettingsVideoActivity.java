/*
 * Picks the default video transcoding type from Performance, Balanced and High, using three
 * row/checkbox pairs that act as a radio group. Labels come from the parent activity's strings,
 * and the stored type's box is checked on create. Touching a row checks its box and clears the
 * other two, and the checked listener saves the matching type to HCSettings. The token row is
 * hidden.
 */
package com.ixsatix.hcsettings;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCSettingsVideoActivity extends HCActivityTemplate implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
    
	private HCSettings settings;
	
	private LinearLayout perfomanceLayout;
	private LinearLayout balancedLayout;
	private LinearLayout highLayout;
	private LinearLayout tokenLayout;
	
	private CheckBox perfomanceCheckBox;
	private CheckBox balancedCheckBox;
	private CheckBox highCheckBox;
	
	
	private TextView titleText;
	private TextView performanceText;
	private TextView balancedText;
	private TextView highText;
	
	private TextView navigationText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_options_video_activity);
		
		// Settings and every label string below are taken through the parent activity, so this
		// screen has to be hosted inside one.
		this.settings =  HCSettings.getInstance(this.getParent());
		
		this.perfomanceLayout = (LinearLayout)findViewById(R.id.lt_video_perfomance);
		this.balancedLayout = (LinearLayout)findViewById(R.id.lt_video_balanced);
		this.highLayout = (LinearLayout)findViewById(R.id.lt_video_high);
		this.tokenLayout = (LinearLayout)findViewById(R.id.lt_video_token);
		// INVISIBLE hides the token row but keeps its space in the layout, unlike GONE.
		this.tokenLayout.setVisibility(View.INVISIBLE);
		this.perfomanceCheckBox = (CheckBox)findViewById(R.id.chk_video_perfomance);
		this.balancedCheckBox = (CheckBox) findViewById(R.id.chk_video_balanced);
		this.highCheckBox = (CheckBox) findViewById(R.id.chk_video_high);
		
		
		this.titleText = (TextView)findViewById(R.id.txt_video_default_title);
		this.performanceText = (TextView)findViewById(R.id.txt_video_perfomance);
		this.balancedText =  (TextView)findViewById(R.id.txt_video_balanced);
		this.highText = (TextView)findViewById(R.id.txt_video_high);
		this.navigationText = (TextView)findViewById(R.id.txt_navigation_title);
		
		this.performanceText.setText(this.getParent().getString(R.string.video_resolution_low));
		this.balancedText.setText(this.getParent().getString(R.string.video_resolution_medium));
		this.highText.setText(this.getParent().getString(R.string.video_resolution_high));
		this.titleText.setText(this.getParent().getString(R.string.default_highlightcam_movie_resolution));
		this.navigationText.setText(this.getParent().getString(R.string.video_resolution));
		
		this.perfomanceCheckBox.setOnCheckedChangeListener(this);
		this.balancedCheckBox.setOnCheckedChangeListener(this);
		this.highCheckBox.setOnCheckedChangeListener(this);
		
		this.perfomanceLayout.setOnTouchListener(this);
		this.balancedLayout.setOnTouchListener(this);
		this.highLayout.setOnTouchListener(this);
		
		
		// Listeners are attached before this, so checking the stored type's box runs
		// onCheckedChanged and writes the same value back. A type matching none of the three
		// leaves every box unchecked.
		HCMovieTranscodingType transcodingType = this.settings.defaultVideoTranscodingType();
		
		if(transcodingType.equals(HCMovieTranscodingType.Performance)){
			this.perfomanceCheckBox.setChecked(true);
			
		} else if(transcodingType.equals(HCMovieTranscodingType.Balanced)){
			this.balancedCheckBox.setChecked(true);
		} else if(transcodingType.equals(HCMovieTranscodingType.High)){
			this.highCheckBox.setChecked(true);
		}
	}
	
	protected String getPathForHelpAction(){
		return "settings_video";
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.setViewTouched(v, true);
			return true;
		case MotionEvent.ACTION_UP:
		    
			switch (v.getId()) {
			case R.id.lt_video_perfomance:
				// Only the box turning on is persisted. The two unchecks are ignored by
				// onCheckedChanged.
				this.perfomanceCheckBox.setChecked(true);
				this.balancedCheckBox.setChecked(false);
				this.highCheckBox.setChecked(false);

				this.setViewTouched(v, false);
				break;
		    case R.id.lt_video_balanced:
		    	this.perfomanceCheckBox.setChecked(false);
				this.balancedCheckBox.setChecked(true);
				this.highCheckBox.setChecked(false);

				this.setViewTouched(v, false);
				break;
		    case R.id.lt_video_high:
		    	this.perfomanceCheckBox.setChecked(false);
				this.balancedCheckBox.setChecked(false);
				this.highCheckBox.setChecked(true);
			
				this.setViewTouched(v, false);
				break;
			// A touch from any other view only restores its background.
			default:
				this.setViewTouched(v, false);
				break;
			}
			
		    return true;	
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			this.setViewTouched(v, false);
		    return true;
		    
		default:
			return true;
			
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecks are ignored, so each selection writes exactly one transcoding type.
		if(isChecked){
			if(buttonView.getId() == R.id.chk_video_perfomance){
				this.settings.setDefaultVideoTranscodingType(HCMovieTranscodingType.Performance);
			} else 
			if(buttonView.getId() == R.id.chk_video_balanced){
				this.settings.setDefaultVideoTranscodingType(HCMovieTranscodingType.Balanced);
			} else 
			if(buttonView.getId() == R.id.chk_video_high){
				this.settings.setDefaultVideoTranscodingType(HCMovieTranscodingType.High);
			}
			
		}
	}
	
/**
 * Performance, Balanced and High rows get top-rounded, middle and bottom-rounded drawables.
 * Pressed drawables are used while touched and enabled ones otherwise, and padding is reset to
 * zero after each swap.
 */
private void setViewTouched(View view, Boolean touched){
		
		if(touched){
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
			default:
				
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
			default:
				
				break;
			}
			
		}
		
		view.setPadding(0,0,0,0);
		
	}

@Override
protected void onApplyTheme(HCThemeType themeType) {
	super.onApplyTheme(themeType);
	
	// Only the title is themed here. The row labels keep their layout styling.
	HCUtils.applyThemeToTextViews(themeType, new TextView[]{titleText});
}

}
