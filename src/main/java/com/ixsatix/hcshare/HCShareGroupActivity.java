/*
 * Hosts the share flow inside an activity group, opening the share activity as its first screen
 * and choosing what the back key does from the tag of the newest history entry.
 */
package com.ixsatix.hcshare;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCTabActivity;

public class HCShareGroupActivity extends HCActivityGroupTemplate{

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startActivity(HCShareActivity.class, "shareActivity", false);
	}
	
	@Override
	public void onBackPressed() {
		// The last history entry is the screen currently on top.
		Object tag = history.get(history.size()-1).getTag();
		
		if(tag != null && tag.equals("Uploading")) {
			// While uploading, the back button switches to the first tab
			// instead of going back in the history.
			
			HCTabActivity.getInstance().selectTab(0);
		} else {
			super.back();
		}
	}
	
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   Log.i("TEST", "onActivityResult " + requestCode + " " + resultCode);

	}
}
