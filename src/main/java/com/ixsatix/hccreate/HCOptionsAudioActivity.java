/*
 * Lets the user set the mix between the original clip sound and the theme song with a 0–100 seek
 * bar taken from a custom HCAudioLevelsView. The bar starts at the group's calculated sound
 * balance. The original and theme labels update on every progress change, and the value is stored
 * in HCSettings as a fraction only when the user lets go of the bar. Done returns to the previous
 * screen of the parent group.
 */
package com.ixsatix.hccreate;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCOptionsAudioActivity extends HCAudioActivityTemplate implements SeekBar.OnSeekBarChangeListener{

	HCSettings settings = null;
	private TextView originalValue;
	private TextView themeValue;
	private TextView titleText;
	private SeekBar seekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_options_audio_activity);
		configureDependences();
		settings=HCSettings.getInstance(this.getParent());
		// The inherited selected-media controls are hidden, and the row's click handler is removed
		// further down, so this screen only adjusts levels.
		this.selectedMediaCheckBox.setVisibility(View.INVISIBLE);
		this.selectedMediaToken.setVisibility(View.INVISIBLE);
		
		// Audio levels
		originalValue = (TextView)findViewById(R.id.txt_audio_original);
		themeValue = (TextView)findViewById(R.id.txt_audio_theme);
		titleText = (TextView)findViewById(R.id.txt_audio_title);
				
		// Add custom seek bar
		LinearLayout seekLayout = (LinearLayout)findViewById(R.id.lt_audio_seek);
		Display display = getWindowManager().getDefaultDisplay();
		final HCAudioLevelsView view = new HCAudioLevelsView(this, display.getWidth());
		seekLayout.addView(view, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		// Connect seek bar to settings
		seekBar = view.getSeekBar();
		// With a maximum of 100, progress reads directly as the theme percentage.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(this);
		// The listener is attached first, so setting a progress that differs from the current one
		// runs onProgressChanged and fills the labels.
		seekBar.setProgress((int) (getHCCreateActivityGroup().calculateMovieSoundBalance() * 100.0F));
		selectedMediaLayout.setOnClickListener(null);
	}
	
	@Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent()).back();
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateLabels();
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
	}	
	
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is saved only when the drag ends, not on every step. For example, progress 30
		// is stored as 0.3.
		settings.setUploadingMovieSoundBalance((float)seekBar.getProgress()/100);
	}
	
	// Show original and theme volumes as two-digit percentages
	private void updateLabels() {
		
		// Progress is the theme share and the original gets the remainder. For example, 7 shows
		// "93%" for the original and "07%" for the theme.
		int theme = seekBar.getProgress();
		int original = 100 - theme;
		originalValue.setText((original < 10 ? "0" : "") + original + "%");
		themeValue.setText((theme < 10 ? "0" : "") + theme + "%");
		
	}
	//apply theme
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		
		// Apply theme to text views
		TextView[] textViews = {titleText};
		HCUtils.applyThemeToTextViews(themeType, textViews);
	}
}
