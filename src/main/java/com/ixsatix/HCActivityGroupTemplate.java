/*
 * Hosts child activities as a stack of decor views in history, each tagged with the local activity
 * id it was started under. The startActivity overloads and replaceView push views; back and
 * popToRoot pop them and destroy their child activities. Each push or pop is followed by
 * updateStackSize, which mirrors the stack size into a static counter chosen by the subclass type.
 * onCreate creates an overlay TextView that is added to the window later through the handler;
 * showListPopupWithText shows it and hides it again after three seconds. Back on the root screen
 * switches to the first tab or asks whether to quit.
 */
package com.ixsatix;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsatix.hccamera.HCCameraGroupActivity;
import com.ixsatix.hccreate.HCCreateActivityGroup;
import com.ixsatix.hcfeed.HCFeedGroupActivity;
import com.ixsatix.hcsettings.HCSettingsGroupActivity;
import com.ixsatix.hcshare.HCShareGroupActivity;
import com.ixsatix.service.UploadManager;
import com.ixsatix.utilities.HCUiCommons;

import java.util.ArrayList;

public class HCActivityGroupTemplate extends ActivityGroup {
	
	/**
	 * Stack sizes of the create, share and feed groups, written only by updateStackSize and
	 * readable without an instance. There is one value per group type, so a second live instance
	 * of the same subclass overwrites the first one's count.
	 */
	private static int createStackSize = 0;
	private static int shareStackSize = 0;
	private static int feedStackSize = 0;

	/**
	 * Stack of child decor views with the root screen at index 0; each view's tag holds the id
	 * passed to startActivity, which destroyActivity needs when the view is popped.
	 */
	public ArrayList<View> history;
	
	private WindowManager 		mWindowManager;
	private TextView 			mDialogText;
	/**
	 * A single instance, so that removeCallbacks in showListPopupWithText can cancel a hide that
	 * is still pending.
	 */
	private RemoveWindow 		mRemoveListPopup = new RemoveWindow();
	private Handler 		     mHandler = new Handler();
	
	/**
	 * Set only after the posted addView has run, so onDestroy never removes an overlay that was
	 * never added.
	 */
	private boolean popupViewIsAdded = false;
	
	public static int getCreateStackSize(){
		return createStackSize;
	}

	public static int getShareStackSize(){
		return shareStackSize;
	}
	
	public static int getFeedStackSize(){
		return feedStackSize;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        history = new ArrayList<View>();
        // history is still empty here, so this resets this group's static counter to 0.
        updateStackSize();
        
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_overlay, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Runs on the handler after onCreate returns. FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE
		// let touches and focus pass through the overlay to the content below.
		mHandler.post(new Runnable() {
			public void run() {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				mWindowManager.addView(mDialogText, lp);
				popupViewIsAdded = true;
			}
		});
    }
    
    /**
     * Copies history's size into the counter that matches the runtime subclass; other subclasses
     * update nothing. A null history counts as 0.
     */
    private void updateStackSize(){
    	if(this instanceof HCCreateActivityGroup){
    		createStackSize = ( (history != null) ? history.size() : 0);
    	} else if(this instanceof HCFeedGroupActivity){
    		feedStackSize = ( (history != null) ? history.size() : 0);
    	} else if(this instanceof HCShareGroupActivity){
    		shareStackSize = ( (history != null) ? history.size() : 0);
    	}
    }
    
    /**
     * CLEAR_TOP lets the local activity manager reuse an activity already running under this id;
     * its decor view is then pushed through replaceView with slide animations.
     */
    public void startActivity(Intent intent, String id) {
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	View view = getLocalActivityManager().startActivity(id, intent)
        .getDecorView();
    	view.setTag(id);
    	replaceView(view);
    }
    
    /**
     * With animate false, the current top view still slides out to the left, but the new view
     * appears without an incoming animation.
     */
    public void startActivity(Intent intent, String id, boolean animate) {
	    if (animate) {
	    	startActivity(intent, id);
	    } else {
	    	if( history.size() > 0 ){
	    		history.get(history.size() - 1).startAnimation(HCUiCommons.outToLeftAnimation());
	    	}
	    	
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        View newView = getLocalActivityManager().
	                            startActivity(id, intent).
	                            getDecorView();
	        newView.setTag(id);
	        history.add(newView);
	        updateStackSize();
	        setContentView(newView);
	    }
	}
    
	public void startActivity(Class<?> activityClass, String id) {
        View view = getLocalActivityManager().
                startActivity( id, new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ).
                getDecorView();
        view.setTag(id);
        
        replaceView(view);
	}
	
	/**
	 * With animate false, neither the old view nor the new one is animated, unlike the Intent
	 * overload.
	 */
	public void startActivity(Class<?> activityClass, String id, boolean animate) {
	    if (animate) {
	    	startActivity(activityClass, id);
	    } else {
	        View newView = getLocalActivityManager().
	                            startActivity(id, new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).
	                            getDecorView();
	        newView.setTag(id);
	        history.add(newView);
	        updateStackSize();
	        setContentView(newView);
	    }
	}
	
	/**
	 * Pushes v as the new top: the previous top slides out to the left, and v becomes the content
	 * and slides in from the right. For example, [A, B] becomes [A, B, v].
	 */
	public void replaceView(View v) {
		
		if( history.size() > 0 ){
    		history.get(history.size() - 1).startAnimation(HCUiCommons.outToLeftAnimation());
    	}
		
	    history.add(v);
	    updateStackSize();
	    setContentView(v);
	    v.startAnimation(HCUiCommons.inFromRightAnimation());
	}
	
	/**
	 * Without animation, destroys every child above index 0 from the top down and shows the root.
	 * history must hold at least one view, or history.get(0) throws. For example, [A, B, C]
	 * destroys C, then B, leaving [A].
	 */
	public void popToRoot(boolean animated){
		if(animated == false){
			
			// Counting down keeps the indexes of the entries still to be removed valid.
			for( int i = history.size() - 1; i > 0 ; i-- ){
				View view = history.get(i);
				getLocalActivityManager().destroyActivity((String)view.getTag(), true);
				history.remove(i);
			}
			
			updateStackSize();
			View rootView = history.get(0);
			setContentView(rootView);
			
		}
		else{
			popToRoot();
		}
	}
	
	/**
	 * Redisplays the top view without changing the stack; history must not be empty.
	 */
	public void showCurrent(){
		View view = history.get(history.size() - 1);
	    setContentView(view);
	}
	
	/**
	 * Animated variant: the top view slides out to the right and is destroyed, the views in
	 * between are destroyed without animation, and the root slides in from the left. With one view
	 * or none, nothing happens.
	 */
	public void popToRoot(){
	    if ( history.size() > 1 ) {
	        View view = history.get(history.size() - 1);
	        view.startAnimation(HCUiCommons.outToRightAnimation());
	        // Removing by object drops the first matching entry, which is the top as long as each
	        // view appears only once in the stack.
	        history.remove(view);
	        getLocalActivityManager().destroyActivity((String)view.getTag(), true);
	        
	        for( int i = history.size() - 1; i > 0 ; i-- ){
				View v = history.get(i);
				getLocalActivityManager().destroyActivity((String)v.getTag(), true);
				history.remove(i);
			}
	        
	        View rootView = history.get(0);
	        updateStackSize();
	        setContentView(rootView);
	        
	        rootView.startAnimation(HCUiCommons.inFromLeftAnimation());
	    }
	}
	
	/**
	 * Pops and destroys the top child and shows the one beneath it sliding in from the left. On
	 * the root screen it calls wantsToQuit instead.
	 */
	public void back() {
	    if ( history.size() > 1 ) {
	        View view = history.get(history.size() - 1);
	        view.startAnimation(HCUiCommons.outToRightAnimation());
	        history.remove(view);
	        getLocalActivityManager().destroyActivity((String)view.getTag(), true);
	        View newView = history.get(history.size() - 1);
	        updateStackSize();
	        setContentView(newView);
	        newView.startAnimation(HCUiCommons.inFromLeftAnimation());
	        
	    } else {
	        wantsToQuit();
	    }
	}
	
	/**
	 * animated true delegates to back(); false does the same pop with no animations.
	 */
	public void back(boolean animated) {
		if(animated == true){
			back();
		}
		else{
			if ( history.size() > 1 ) {
		        
	        	View view = history.get(history.size() - 1);
	        	history.remove(view);
	        	getLocalActivityManager().destroyActivity((String)view.getTag(), true);
	        	View newView = history.get(history.size() - 1);
	        	updateStackSize();
	        	setContentView(newView);
		        
		    } else {
		        wantsToQuit();
		    }
		}
	}
	
	/**
	 * On the tab screen, any tab other than the first is switched to tab 0 instead of quitting,
	 * and the quit dialog appears only on tab 0. Off the tab screen, the group simply finishes.
	 */
	private void wantsToQuit(){
		// case if we are on the tab screen
		if(HCTabActivity.isOnScreen()){
			if(HCTabActivity.getInstance().getCurrentTab() != 0){
				// select the first tab (create highlight)
				HCTabActivity.getInstance().selectTab(0);
				
			} else{
				// if we are on the first tab (create highlight) bring out a quit dialog
				showQuitDialog();
			}
			// case if we are not on the tab screen
		} else{
			finish();
		}
	}
	
	/**
	 * The message depends on whether UploadManager reports the "upload" task as active. Yes
	 * finishes this group; No has an empty handler, so the dialog just closes.
	 */
	public void showQuitDialog(){
		
		final Context appContext = getApplicationContext();

		AlertDialog ad = new AlertDialog.Builder(this).create();

    	ad.setTitle(appContext.getString(R.string.strong_warning_in_an_alert));
    	ad.setIcon(R.drawable.icon2);
    	
    	UploadManager.Task currentUploadTask = UploadManager.getTask("upload");
    	
    	if( UploadManager.isTaskActive(currentUploadTask) ){
    		ad.setMessage(appContext.getString(R.string.do_you_want_to_leave_highlightcam_your_movie_will_continue_to_upload));
    	} else{
    		ad.setMessage(appContext.getString(R.string.do_you_want_to_leave_highlightcam));
    	}
    	
    	ad.setButton(appContext.getString(R.string.yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int arg1) {
                
				finish();
				
			}});
    	ad.setButton2(appContext.getString(R.string.no), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int arg1) {
				// dismiss dialog (stay on current screen)
				
			}
		});
    	
    	ad.show();
	}
	
	/**
	 * The menu appears only while an HCTabActivity instance exists; returning false suppresses it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		final HCTabActivity tabActivity = HCTabActivity.getInstance();
		
		if(tabActivity == null)
			return false;
		
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.layout.menu_layout, menu);
		
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
    	boolean consumed = true;
    	
    	// Camera and settings launch their group activities through the single-argument
    	// startActivity, not the stack. Create switches to tab 0 and clears the create group to
    	// its root without animation. Other items go to the superclass.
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
			
			final HCTabActivity tabActivity = HCTabActivity.getInstance();
			tabActivity.selectTab(0);
			
			HCActivityGroupTemplate activityGroup = HCCreateActivityGroup.getInstance();
			if(activityGroup != null){
				
				activityGroup.popToRoot(false);
			}
			
			break;
		}
		    		
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
    	
    	return consumed;
    }
    
    /**
     * Back goes through the view stack instead of finishing the group directly.
     */
    @Override
    public void onBackPressed(){
    	back();
    }
    
    private final class RemoveWindow implements Runnable {
		public void run() {
			removeListPopup();
		}
	}
    
    /**
     * Hides the overlay but leaves it attached to the window.
     */
    public void removeListPopup(){
    	if (mDialogText.getVisibility() == View.VISIBLE) {
    		mDialogText.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Cancels any pending hide before posting a new one 3000 ms out, so repeated calls keep the
     * overlay visible until 3 s after the last call.
     */
    public void showListPopupWithText(String text){
	    
    		if (mDialogText.getVisibility() == View.INVISIBLE) {
    			mDialogText.setVisibility(View.VISIBLE);
		}

    		mDialogText.setText(text);
    		mHandler.removeCallbacks(mRemoveListPopup);
    		mHandler.postDelayed(mRemoveListPopup, 3000);
    }
    
    /**
     * Clears history first, so updateStackSize resets this group's counter to 0.
     */
    @Override
    protected void onDestroy() {
    		if(history != null){
    			history.clear();
    		}
    		
    		updateStackSize();
    		
    		// Exceptions from removeView are caught and printed, so destruction still reaches
    		// super.onDestroy.
    		if (mWindowManager != null && mDialogText != null && popupViewIsAdded){
    			try{
    				mWindowManager.removeView(mDialogText);
    		
    			} catch(IllegalArgumentException e){
    				e.printStackTrace();
    				
    		    } catch(Exception e){
    		    	e.printStackTrace();
    		    }
    		}
    		
    		super.onDestroy();
    }
}
