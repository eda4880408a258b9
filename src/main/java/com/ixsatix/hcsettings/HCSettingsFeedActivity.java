/*
 * Edits the feed-storage settings: whether updates are automatic or manual, how many days to keep,
 * and the cache size. onCreate reads the shared HCSettings instance to set up the controls.
 * Checkbox changes and finished seek-bar drags write values back to it, and onDestroy passes the
 * stored days and cache size to HCUtils.updateMediaCacheDirectory. The two row layouts act as a
 * radio pair. Both seek bars hold offsets from a minimum: one day, and the minimum cache size in
 * whole megabytes.
 */
package com.ixsatix.hcsettings;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCSettingsFeedActivity extends HCActivityTemplate implements View.OnTouchListener, CheckBox.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	
	private HCSettings settings;
	
	private LinearLayout manualLayout,automaticLayout;
	private CheckBox manualCheck, automaticCheck;
	
	private SeekBar daysSeek, sizeSeek;
	private TextView daysValue, sizeValue;
	
	private TextView minSizeText, maxSizeText;
	
    private TextView updatesText;
	private TextView daysText, cacheText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_settings_feed_activity);
		
		
		this.settings = HCSettings.getInstance(this.getApplicationContext());
		
		       
		
		this.manualLayout = (LinearLayout)findViewById(R.id.lt_feed_settings_manual);
		this.automaticLayout = (LinearLayout)findViewById(R.id.lt_feed_settings_automatic);
		this.manualCheck = (CheckBox)findViewById(R.id.chk_feed_settings_manual);
		this.automaticCheck = (CheckBox)findViewById(R.id.chk_feed_settings_automatic);
		
		this.daysSeek = (SeekBar)findViewById(R.id.seek_feed_settings_days);
		this.sizeSeek = (SeekBar)findViewById(R.id.seek_feed_settings_cache);
		this.daysValue = (TextView)findViewById(R.id.txt_feed_settings_days);
		this.sizeValue = (TextView)findViewById(R.id.txt_feed_settings_size_value);
		this.minSizeText = (TextView)findViewById(R.id.txt_feed_settings_size_min);
		this.maxSizeText = (TextView)findViewById(R.id.txt_feed_settings_size_max);
		
		this.updatesText = (TextView)findViewById(R.id.txt_feed_settings_updates);
		this.daysText = (TextView)findViewById(R.id.txt_feed_settings_max_days);
		this.cacheText = (TextView)findViewById(R.id.txt_feed_settings_size_cache);
					
		this.manualLayout.setOnTouchListener(this);
		this.automaticLayout.setOnTouchListener(this);
		
		// The boxes are set before their listeners are attached at 68-69, so loading the saved
		// state does not call onCheckedChanged and write the same value back.
		this.automaticCheck.setChecked(settings.feedStorageAutomaticUpdates());
		this.manualCheck.setChecked(!this.automaticCheck.isChecked());
		
		
		this.manualCheck.setOnCheckedChangeListener(this);
		this.automaticCheck.setOnCheckedChangeListener(this);
		
		
		this.minSizeText.setText(HCUtils.getSize(HCUtils.getMinFeedCache()));
		this.maxSizeText.setText(HCUtils.getSize(HCUtils.getMaxFeedCache()));
		
		// Listeners are attached before the setProgress calls below, so any progress change there
		// goes through onProgressChanged and fills the value labels.
		this.daysSeek.setOnSeekBarChangeListener(this);
		this.sizeSeek.setOnSeekBarChangeListener(this);
		
		
		// days seek bar covers 1..30 days; size seek bar counts megabytes above the minimum cache size
		this.daysSeek.setMax(29);
		// Each bound is truncated to whole megabytes before subtracting. For example, a 10 MB
		// minimum and a 100 MB maximum give a max of 90.
		this.sizeSeek.setMax((int)(HCUtils.getMaxFeedCache() / 1024L / 1024L - HCUtils.getMinFeedCache() / 1024L / 1024L));
		
		
		// A stored 7 days becomes progress 6. SeekBar clamps stored values outside 1..30 to the
		// 0..29 range.
		this.daysSeek.setProgress(settings.feedStorageDays()-1);
		
		// With a 10 MB minimum, a stored 50 MB cache becomes progress 40.
		this.sizeSeek.setProgress((int)(settings.feedStorageCacheSize() / 1024L / 1024L - HCUtils.getMinFeedCache() / 1024L / 1024L));
		
	}
	
	protected String getPathForHelpAction(){
		return "settings_feedstorage";
	}
	
	
	/**
	 * Swaps the background of the touched row between its pressed and normal drawables. The
	 * automatic row uses the top-rounded drawables and the manual row the bottom-rounded ones; any
	 * other view keeps its background.
	 */
	private void setViewTouched(View view, Boolean touched){
		
		if(touched){
			switch (view.getId()) {
			case R.id.lt_feed_settings_automatic:
				view.setBackgroundResource(R.drawable.blue_top_round_pressed);
				break;
			case R.id.lt_feed_settings_manual:
				view.setBackgroundResource(R.drawable.bottom_round_pressed);
				break;

			default:
				
				break;
			}
			
		} else {
			
			switch (view.getId()) {
			case R.id.lt_feed_settings_automatic:
				view.setBackgroundResource(R.drawable.blue_top_round_enable);
				break;
			case R.id.lt_feed_settings_manual:
				view.setBackgroundResource(R.drawable.bottom_round_enable);
				break;

			default:
				
				break;
			}
			
		}
		
		// Setting a background drawable can replace the view's padding with the drawable's own, so
		// padding is forced back to zero after every swap.
		view.setPadding(0,0,0,0);
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.setViewTouched(v, true);
			return true;
		case MotionEvent.ACTION_UP:
		    
			switch (v.getId()) {
			case R.id.lt_feed_settings_automatic:
				// Both boxes are set, but only the one going to checked reaches the setting.
				// onCheckedChanged ignores unchecks, and setting a box to its current state fires
				// no callback.
				this.manualCheck.setChecked(false);
				this.automaticCheck.setChecked(true);
				this.setViewTouched(v, false);
				break;
		    case R.id.lt_feed_settings_manual:
				this.manualCheck.setChecked(true);
				this.automaticCheck.setChecked(false);
				this.setViewTouched(v, false);
				break;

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
		// Only a box turning on is persisted. The other box's uncheck is ignored, so each switch
		// writes the setting once.
		if(isChecked){
			if(buttonView.getId() == R.id.chk_feed_settings_automatic){
				settings.setFeedStorageAutomaticUpdates(true);
			} else 
			if(buttonView.getId() == R.id.chk_feed_settings_manual){
				settings.setFeedStorageAutomaticUpdates(false);
			}
			
		}
	}
	
	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(seekBar.getId() == R.id.seek_feed_settings_days){
			// Progress 0 is shown as "1", matching the one-day offset.
			this.daysValue.setText(""+(seekBar.getProgress()+1));
		} else if (seekBar.getId() == R.id.seek_feed_settings_cache){
			// Converts back to bytes. Progress 5 with a 10 MB minimum shows 5 MB plus the minimum,
			// formatted by getSize.
			this.sizeValue.setText(HCUtils.getSize(seekBar.getProgress() * 1024L * 1024L + HCUtils.getMinFeedCache()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saving happens only when a drag ends, not on every move. The programmatic setProgress
		// calls in onCreate therefore never write settings.
		if(seekBar.getId() == R.id.seek_feed_settings_days){
			
			settings.setFeedStorageDays(seekBar.getProgress()+1);
			
		} else if (seekBar.getId() == R.id.seek_feed_settings_cache){
			
			// Progress 40 with a 10 MB minimum stores 40 * 1048576 bytes plus the minimum. The
			// minimum is added in full bytes, not rounded to whole megabytes.
			settings.setFeedStorageCacheSize(seekBar.getProgress() * 1024L * 1024L + HCUtils.getMinFeedCache());
		}
	}

	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		
		HCUtils.applyThemeToTextViews(themeType, new TextView[]{updatesText,daysText,cacheText});
		
	}
	
	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, with whatever values the settings hold when the screen
		// closes.
		HCUtils.updateMediaCacheDirectory(settings.feedStorageDays(), settings.feedStorageCacheSize());
		super.onDestroy();
	}
	


}
