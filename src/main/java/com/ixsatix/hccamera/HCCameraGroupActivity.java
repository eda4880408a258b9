/*
 * Launches an installed camera app in place of this tab's own screen, then hands control back to
 * the tab host. On its first resume it asks the package manager for every activity that answers
 * the image-capture intent, picks one and starts it directly as a launcher intent. When the camera
 * returns, or when no camera app exists (after showing an alert), it selects tab 0 of the shared
 * HCTabActivity and finishes itself.
 */
package com.ixsatix.hccamera;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.utilities.HCUtils;

import java.util.List;

public class HCCameraGroupActivity extends HCActivityTemplate {
	
	private boolean launched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_camera_activity);
	}
	
	
	/**
	 * Chooses a camera activity in three passes over the same query result and keeps the first
	 * hit, so the passes' order sets the priority.
	 */
	private void launchCamera()
	{
		Intent cameraIntent = null;
	    final List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),0);
	    
		// First preference: an activity whose class name contains ".android.".
		for (ResolveInfo resolve : listCam) {
				if (resolve.activityInfo.name.contains(".android.")) {
					cameraIntent = new Intent(Intent.ACTION_MAIN);
				    cameraIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				    cameraIntent.setComponent(new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name));
				    break;
				}
			}
			
			// Second preference: a class name containing the device manufacturer or brand,
			// lowercased to match lowercase package-style names.
			if(cameraIntent == null) {
				for (ResolveInfo resolve : listCam) {
					if (   resolve.activityInfo.name.contains(Build.MANUFACTURER.toLowerCase())
							|| resolve.activityInfo.name.contains(Build.BRAND.toLowerCase())){
						cameraIntent = new Intent(Intent.ACTION_MAIN);
					    cameraIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					    cameraIntent.setComponent(new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name));
					    break;
					}
				}
			}
			
			// Last resort: the first resolved activity, when there is at least one.
			if(cameraIntent == null && listCam.size() > 0) {
				cameraIntent = new Intent(Intent.ACTION_MAIN);
			    cameraIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			    cameraIntent.setComponent(new ComponentName(listCam.get(0).activityInfo.packageName, listCam.get(0).activityInfo.name));
			}
	    
	    if(cameraIntent != null) {
	    	// The shared watcher is flagged before the camera starts.
	    	HCMediaFilesWatcher.getInstance().setShouldUpdateFiles(true);
	    	startActivityForResult(cameraIntent,0);
	    } else {
	    	
	    	// No camera app at all: move the user back to tab 0, show the alert there, and close
	    	// this placeholder activity.
	    	HCTabActivity tabActivity = HCTabActivity.getInstance();
	    	if(tabActivity != null)
	    	{
	    		tabActivity.selectTab(0);
	    		HCUtils.getAlertDialog(tabActivity, R.string.sorry, R.string.cannot_find_any_camera_app).show();
	    	}
	    	
	    	finish();
	    }
	}
	
	
	/**
	 * Request and result codes are ignored: whatever the camera returns, the user goes back to tab
	 * 0 and this activity closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HCTabActivity tabActivity = HCTabActivity.getInstance();
		if(tabActivity != null)
		{
			tabActivity.selectTab(0);
		}
		
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume runs again when the camera activity returns, so this flag limits launchCamera
		// to the first resume of this instance.
		if(launched == false) {
			launched = true;
			launchCamera();
		}
	}
}
