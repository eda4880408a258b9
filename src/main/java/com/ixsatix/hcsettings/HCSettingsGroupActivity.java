/*
 * Hosts the settings screens as an activity group, starts HCSettingActivity as its first child,
 * and offers an options menu for the camera, settings and finishing. A static count of started
 * instances backs isOnScreen, which other screens can query. When the last instance stops and none
 * of the preview or edit screens report being on screen, the media files watcher's search
 * directories are cleared and it is told to update its files.
 */
package com.ixsatix.hcsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.hccamera.HCCameraGroupActivity;
import com.ixsatix.preview.HCImageEditActivity;
import com.ixsatix.preview.HCImagePreviewActivity;
import com.ixsatix.preview.HCVideoPreviewActivity;

public class HCSettingsGroupActivity extends HCActivityGroupTemplate  {

	private static boolean isOnScreen;
	/**
	 * Rises in onStart and falls in onStop. The menu can start another instance of this activity
	 * on top of a started one, so a single flag would not be enough.
	 */
	private static int startedCount;
	
	public static boolean isOnScreen(){
		
		return isOnScreen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.startActivity(HCSettingActivity.class, "SettingsView", false);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		    getMenuInflater().inflate(R.layout.settings_submenu_layout, menu);
		    return true;
	}
		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
	    switch(item.getItemId()) {
	      case R.id.menu_item_camera:
	          startActivity(new Intent(getApplicationContext(), HCCameraGroupActivity.class));
	    	  break;
	      case R.id.menu_item_setting:
	    	  // Opens a new instance of this same group on top. The started count keeps isOnScreen
	    	  // true while either instance is started.
	    	  startActivity(new Intent(getApplicationContext(), HCSettingsGroupActivity.class));
	    	  break;
	      case R.id.menu_item_create:
	    	  finish();
	    	  break;
        default:
          // Items this menu does not handle go to the superclass, and its return value is passed
          // on.
          rv = super.onOptionsItemSelected(item);
          break;
	    }
	    return rv;
	}
	
	@Override
	protected void onStop() {
		// The flag is cleared before the check below once no instance remains started, so this
		// screen itself counts as gone.
		startedCount--;
		HCSettingsGroupActivity.isOnScreen = startedCount > 0;
		super.onStop();
		if(!HCSettingsGroupActivity.isOnScreen() && !HCVideoPreviewActivity.isOnScreen() && !HCImagePreviewActivity.isOnScreen() && !HCImageEditActivity.isOnScreen()){
			HCMediaFilesWatcher.getInstance().setSearchDirs(null);				
			HCMediaFilesWatcher.getInstance().setShouldUpdateFiles(true);								
		}
	}
	
	@Override
	protected void onStart() {
		// Incremented before super.onStart so the flag is already set while the start runs.
		startedCount++;
		HCSettingsGroupActivity.isOnScreen = true;
		super.onStart();
	}

}
