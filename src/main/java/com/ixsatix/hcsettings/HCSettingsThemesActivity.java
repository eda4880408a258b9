/*
 * Theme picker built from eight row layouts, each paired with a checkbox, kept in two parallel
 * lists. A list index is also the HCThemeType ordinal. Touching a row checks its box and unchecks
 * the rest. Checking a box stores the matching theme in HCSettings, refreshes this screen and,
 * when the tab activity exists, its current tab. On create, the box for the stored theme is
 * checked.
 */
package com.ixsatix.hcsettings;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;

import java.util.ArrayList;

public class HCSettingsThemesActivity extends HCActivityTemplate implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener  {
	private HCSettings settings;
	
	private LinearLayout whiteSheetLayout;
	private LinearLayout blueVelvetLayout;
	private LinearLayout blueGrateLayout;
	private LinearLayout redAscentLayout;
	private LinearLayout greenFeltLayout;
	private LinearLayout blackIndustrialLayout;
	private LinearLayout rustyLayout;
	private LinearLayout steelLayout;
	private CheckBox whiteSheetCheckBox;
	private CheckBox blueVelvetCheckBox;
	private CheckBox blueGrateCheckBox;
	private CheckBox redAscentCheckBox;
	private CheckBox greenFeltCheckBox;
	private CheckBox blackIndustrialCheckBox;
	private CheckBox rustyCheckBox;
	private CheckBox steelCheckBox;
	
	/**
	 * Index i in layouts pairs with index i in checkboxes and with HCThemeType.values()[i], so any
	 * new theme must be added to both lists in ordinal order.
	 */
	private ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
	private ArrayList<CheckBox> checkboxes = new ArrayList<CheckBox>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_settings_themes_layout);
		
		this.settings =  HCSettings.getInstance(this.getParent());

		
		
		this.whiteSheetLayout = (LinearLayout)findViewById(R.id.lt_themes_white_sheet);
		this.blueVelvetLayout = (LinearLayout)findViewById(R.id.lt_themes_blue_velvet);
		this.blueGrateLayout =  (LinearLayout)findViewById(R.id.lt_themes_blue_grate);
		this.redAscentLayout = (LinearLayout)findViewById(R.id.lt_themes_red_ascent);
		this.greenFeltLayout = (LinearLayout)findViewById(R.id.lt_themes_green_felt);
		this.blackIndustrialLayout = (LinearLayout)findViewById(R.id.lt_themes_black_industrial);
		this.rustyLayout = (LinearLayout)findViewById(R.id.lt_themes_rusty);
		this.steelLayout = (LinearLayout)findViewById(R.id.lt_themes_steel);
				
		this.whiteSheetCheckBox = (CheckBox)findViewById(R.id.chk_themes_white_sheet);
		this.blueVelvetCheckBox = (CheckBox)findViewById(R.id.chk_themes_blue_velvet );
		this.blueGrateCheckBox = (CheckBox)findViewById(R.id.chk_themes_blue_grate);
		this.redAscentCheckBox = (CheckBox) findViewById(R.id.chk_themes_red_ascent);
		this.greenFeltCheckBox = (CheckBox)findViewById(R.id.chk_themes_green_felt);
	    this.blackIndustrialCheckBox = (CheckBox)findViewById(R.id.chk_themes_black_industrial);
		this.rustyCheckBox = (CheckBox)findViewById(R.id.chk_themes_rusty);
		this.steelCheckBox = (CheckBox)findViewById(R.id.chk_themes_steel);
		
		
		// list order matches HCThemeType ordinals
		this.layouts.add(this.whiteSheetLayout);
		this.layouts.add(this.blueVelvetLayout);
		this.layouts.add(this.blueGrateLayout);
		this.layouts.add(this.redAscentLayout);
		this.layouts.add(this.greenFeltLayout);
		this.layouts.add(this.blackIndustrialLayout);
		this.layouts.add(this.rustyLayout);
		this.layouts.add(this.steelLayout);
		
		
		this.checkboxes.add(	this.whiteSheetCheckBox);
		this.checkboxes.add(	this.blueVelvetCheckBox );
		this.checkboxes.add(	this.blueGrateCheckBox);
		this.checkboxes.add(	this.redAscentCheckBox);
		this.checkboxes.add(	this.greenFeltCheckBox);
        this.checkboxes.add(	this.blackIndustrialCheckBox);
		this.checkboxes.add(	this.rustyCheckBox);
		this.checkboxes.add(	this.steelCheckBox);
		
		
		
		for(LinearLayout lt :  this.layouts){
			lt.setOnTouchListener(this);
		}
		
		for(CheckBox chk : this.checkboxes){
			chk.setOnCheckedChangeListener(this);
		}
		
		
		// Listeners are already attached, so this check runs onCheckedChanged, saves the same
		// theme again and refreshes the display. The ordinal must be below eight or get throws.
		int selected = settings.currentTheme().ordinal();
		this.checkboxes.get((selected)).setChecked(true);
		
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.setViewTouched(v, true);
			return true;
		case MotionEvent.ACTION_UP:
		    // indexOf returns -1 for a view not in the list; then no i matches and every box is
		    // cleared. Touching the red ascent row, index 3, checks box 3 only.
		    int selected = this.layouts.indexOf(v);
			for (int i=0; i <this.checkboxes.size(); i++) {
				CheckBox chk = this.checkboxes.get(i);
				
				// Checking one box and clearing the rest fires onCheckedChanged, but only the box
				// turning on saves a theme.
				chk.setChecked(i == selected);
				
			}
			
		// ACTION_UP has no return, so it falls into this case, restores the normal background and
		// returns true.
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
		if(isChecked){
			// The index selects the theme by ordinal. For example, the steel box at index 7 picks
			// HCThemeType.values()[7].
			int selected = this.checkboxes.indexOf(buttonView);
			HCThemeType type = HCThemeType.values()[selected];
			
			this.settings.setCurrentTheme(type);
			
			this.refreshTheme();
			// The tab activity may not exist yet, so its current tab is only updated when
			// getInstance returns one.
			if(HCTabActivity.getInstance() != null){
				HCTabActivity.getInstance().updateThemeOnCurrentTab();
			}
			
		}
	}
	
	
	/**
	 * The white-sheet row, first in the list, gets the top-rounded drawable and the steel row,
	 * last, the bottom-rounded one. Every row in between gets the middle drawable, and padding is
	 * reset to zero after the swap.
	 */
	private void setViewTouched(View view, Boolean touched){
		
		if(touched){
			switch (view.getId()) {
			case R.id.lt_themes_white_sheet:
				view.setBackgroundResource(R.drawable.blue_top_round_pressed);
				break;
			case R.id.lt_themes_steel:
				view.setBackgroundResource(R.drawable.bottom_round_pressed);
				break;

			default:
				view.setBackgroundResource(R.drawable.blue_middle_pressed);
				break;
			}
			
		} else {
			
			switch (view.getId()) {
			case R.id.lt_themes_white_sheet:
				view.setBackgroundResource(R.drawable.blue_top_round_enable);
				break;
			case R.id.lt_themes_steel:
				view.setBackgroundResource(R.drawable.bottom_round_enable);
				break;

			default:
				view.setBackgroundResource(R.drawable.blue_middle_enable);
				break;
			}
			
		}
		
		view.setPadding(0,0,0,0);
		
	}
	

	/**
	 * Casts the parent, so this only works while the activity is hosted by an
	 * HCCreateActivityGroup.
	 */
	protected HCCreateActivityGroup getHCCreateActivityGroup() {
		return (HCCreateActivityGroup)this.getParent();
	}
}
