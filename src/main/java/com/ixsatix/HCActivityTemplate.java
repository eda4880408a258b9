/*
 * Base activity for screens that are either hosted in an HCActivityGroupTemplate or run on their
 * own. setContentView inflates the layout, finds the optional standard views (main view,
 * navigation bar, filter, help and done buttons) and wires up the buttons. refreshTheme runs on
 * attach and on resume and reapplies backgrounds only when the settings' current theme differs
 * from the one last applied. When the parent is a group, back, done and some menu actions act on
 * the parent's stack; otherwise they act on this activity. onPause and onStop hide the parent
 * group's overlay, and onDestroy clears drawable callbacks across the main view's tree.
 */
package com.ixsatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixsatix.api.HCServerApi;
import com.ixsatix.hccamera.HCCameraGroupActivity;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.hcsettings.HCSettingsGroupActivity;
import com.ixsatix.preview.HCWebPreviewActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;

public class HCActivityTemplate extends Activity implements View.OnClickListener {

	/**
	 * Theme last applied. It is null until the first refreshTheme, which forces one initial apply.
	 */
	protected HCThemeType 		theme 			= null;
	/**
	 * These views are set by setContentView(int) and stay null if the layout lacks the matching
	 * id; each use checks for null.
	 */
	protected Button 			helpButton 		= null;
	protected Button 			doneButton 		= null;
	protected View 				mainView		= null;
	protected View				navigationBar	= null;
	protected View				filterView		= null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	// The returned instance is not kept, so this call matters only for what getInstance does
    	// with the application context.
    	HCSettings.getInstance(this.getApplicationContext());
	}
	
	@Override
	public void setContentView(int layoutResID){
		
		// Any Throwable from inflation is caught. An error dialog is shown instead, and the view
		// lookups below are skipped, so the view fields keep their earlier values.
		try{
			
			super.setContentView(layoutResID);
			
		} catch(Throwable e){
			
			// The dialog is owned by the parent group when there is one, and by this activity
			// otherwise.
			Activity owner = getParent() != null ? getParent() : this;
			AlertDialog ad = new AlertDialog.Builder(owner).create();

	    	ad.setTitle(owner.getString(R.string.sorry));
	    	ad.setIcon(R.drawable.icon2);
	    	ad.setMessage(owner.getString(R.string.unknown_error));
	    	
	    	ad.setButton(owner.getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int arg1) {
	                
					// OK acts like back, popping this screen from the parent group's stack when it
					// is hosted there.
					HCActivityTemplate.this.onBackPressed();
					
				}});
	    	
	    	ad.show();
	    	return;
		}
		
		mainView = findViewById(R.id.main_view);
		navigationBar = findViewById(R.id.navigation_bar);
		filterView = findViewById(R.id.lt_filter);
		
		helpButton = (Button) findViewById(R.id.btn_help);
		doneButton = (Button) findViewById(R.id.btn_done);
		
		if (helpButton != null) {
		    helpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    // Help opens only when the subclass supplies a path and the screen has a parent.
			    // The URL is the server address followed by help_ahc/help_ and the path, so the
			    // path camera gives …help_ahc/help_camera.
			    String helpAction = getPathForHelpAction();
			    if (helpAction != null && getParent() != null) {
				String url = HCServerApi.serverAddress() + "help_ahc/help_" + helpAction;
				Intent i = new Intent();
				i.setClass(getParent(), HCWebPreviewActivity.class);
				i.putExtra("url", url);
				i.putExtra("show_support_button", true);
				i.putExtra("title", "HighlightCam Help");
				HCActivityGroupTemplate ownerGroup = (HCActivityGroupTemplate) getParent();
				ownerGroup.startActivity(i, "webPreviewActivity");
			    }
			}
		    });
		}
		
		if(doneButton != null) {
			
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonDone();
				}
			});
		}
    }
	
	/**
	 * Inside a group, done pops to the root with animation; with no parent, it finishes. A parent
	 * that is not a group gets no action.
	 */
	protected void onButtonDone() {
		if (getParent() != null && getParent() instanceof HCActivityGroupTemplate) {
			HCActivityGroupTemplate parent = (HCActivityGroupTemplate) getParent();
			parent.popToRoot(true);
		}
		else if (getParent() == null) {
			this.finish();
		}
	}
	
	@Override
	  public void onClick(View v) {
	}
	
	/**
	 * Subclasses return the help page suffix; the default null makes the help button do nothing.
	 */
	protected String getPathForHelpAction() {
	    return null;
	}
	
	@SuppressWarnings("deprecation")
	protected void refreshTheme(){
		
		HCSettings settings = HCSettings.getInstance(getParent());
		if (theme == null || !theme.equals(settings.currentTheme())) {
			theme = settings.currentTheme();
			onApplyTheme(theme);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void onApplyTheme(HCThemeType theme){
		
		System.gc();
		System.gc();
	
		try{
			
			// backgrounds follow the declaration order of HCThemeType
			if(mainView != null){
				
				switch (theme.ordinal()) {
				case 0:
					mainView.setBackgroundResource(R.drawable.background_white_01);
					break;
				case 1:
					mainView.setBackgroundResource(R.drawable.background_blue_velvet);
					break;
				case 2:
					mainView.setBackgroundResource(R.drawable.background_blue_grate);
					break;
				case 3:
					mainView.setBackgroundResource(R.drawable.background_red_ascent);
					break;
				case 4:
					mainView.setBackgroundResource(R.drawable.background_green_felt);
					break;
				case 5:
					mainView.setBackgroundResource(R.drawable.background_black_industrial);
					break;
				case 6:
					mainView.setBackgroundResource(R.drawable.background_rusty);
					break;
				case 7:
					mainView.setBackgroundResource(R.drawable.background_steel);
					break;
			    }
			}
			
			// Kept when the ordinal matches no case.
			int bgId = R.drawable.navigation_bar_white_01;
			
			switch (theme.ordinal()) {
				case 0:
					bgId = R.drawable.navigation_bar_white_01;
					break;
				case 1:
					bgId = R.drawable.navigation_bar_velvet;
					break;
				case 2:
					bgId = R.drawable.navigation_bar_grate;
					break;
				case 3:
					bgId = R.drawable.navigation_bar_ascent;
					break;
				case 4:
					bgId = R.drawable.navigation_bar_felt;
					break;
				case 5:
					bgId = R.drawable.navigation_bar_industrial;
					break;
				case 6:
					bgId = R.drawable.navigation_bar_rusty;
					break;
				case 7:
					bgId = R.drawable.navigation_bar_steel;
					break;
		    	}
			
			if(navigationBar != null){
				navigationBar.setBackgroundResource(bgId);
			}
			
			if(filterView != null){
				filterView.setBackgroundResource(bgId);
			}
		
		} catch(Throwable e){
			//do nothing
		}
	}
    
	@Override
	public void onAttachedToWindow(){
		
		// Refreshing on attach and again on resume means a theme changed elsewhere shows up when
		// the screen returns.
		refreshTheme();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onResume(){
		
		refreshTheme();
		super.onResume();
	}
	
	@Override
    protected void onDestroy(){
		
		unbindDrawables(mainView);
		System.gc();
    	super.onDestroy();
    }
	
	/**
	 * Recursively sets each background drawable's callback to null, so the drawables no longer
	 * call back into these views; only backgrounds are touched.
	 */
	private void unbindDrawables(View view) {
	   
		if(view != null ){
			
			if (view.getBackground() != null) {
			    view.getBackground().setCallback(null);
			}
		
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					View v = ((ViewGroup) view).getChildAt(i);
					unbindDrawables(v);
				}
			}
		}
	}
    
	@Override
    protected void onStart(){
		super.onStart();
    }
	
	@Override
	protected void onStop() {
		// Hides the group's overlay whenever this screen leaves the foreground; onPause does the
		// same.
		if(getParent() != null && getParent() instanceof HCActivityGroupTemplate){
			((HCActivityGroupTemplate)getParent()).removeListPopup();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		if(getParent() != null && getParent() instanceof HCActivityGroupTemplate){
			((HCActivityGroupTemplate)getParent()).removeListPopup();
		}
		
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		final HCTabActivity tabActivity = HCTabActivity.getInstance();
		
		if(tabActivity == null)
			return false;
		
		MenuInflater inflator = getMenuInflater();
		
		// Screens inside the settings group get the settings submenu instead of the main menu.
		if(getParent() != null && getParent() instanceof HCSettingsGroupActivity){
			
			inflator.inflate(R.layout.settings_submenu_layout, menu);
			
		} else{
			
			inflator.inflate(R.layout.menu_layout, menu);
		}
		
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
    	boolean consumed = true;
    	
    	switch (item.getItemId()){
    		case R.id.menu_item_camera: {
    			
    			Intent intent = new Intent(getApplicationContext(), HCCameraGroupActivity.class);
				this.startActivity(intent);
    			
    			break;
    		}
    		
		case R.id.menu_item_setting: {

			Intent intent = new Intent(getApplicationContext(), HCSettingsGroupActivity.class);
			this.startActivity(intent);
			break;
		}
    									
		case R.id.menu_item_create: {
			
			// Inside the settings group, create only finishes this screen; elsewhere it switches
			// to tab 0 and resets the create group to its root.
			if(getParent() != null && getParent() instanceof HCSettingsGroupActivity){
				
				this.finish();
				
			} else{
				
				final HCTabActivity tabActivity = HCTabActivity.getInstance();
				
				//case select from menu
				if( tabActivity != null ){
					tabActivity.selectTab(0);
				}
				
				HCActivityGroupTemplate activityGroup = HCCreateActivityGroup.getInstance();
				
				if(activityGroup != null){
					activityGroup.popToRoot(false);
				}
			}
			
			break;
		}
		    		
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
    	
    	return consumed;
    }
    
	@Override
	public void onBackPressed(){
		// Inside a group, back pops the group's stack; otherwise the default handling runs.
		if (getParent() != null && getParent() instanceof HCActivityGroupTemplate) {
			HCActivityGroupTemplate ownerGroup = (HCActivityGroupTemplate)getParent();
			ownerGroup.back();
		} else
			super.onBackPressed();
	}
}
