/*
 * Main settings screen, hosted in HCSettingsGroupActivity, which opens most sub-screens. Buttons
 * lead to feedback, sharing, friends, feed, guest conversion and file management. The theme and
 * video rows use a touch listener that both draws the pressed look and opens their screens. The
 * mode radio buttons and the Wi-Fi checkbox write to HCSettings as soon as they change.
 * updateState refreshes the guest-only controls and the theme and video labels each time the
 * window is attached and each time the screen resumes.
 */
package com.ixsatix.hcsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.FeedbackActivity;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.filemanagement.HCFileManagementActivity;
import com.ixsatix.hcfeed.HCFriendsActivity;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCSettingActivity extends HCActivityTemplate implements View.OnTouchListener
{
	private Button convertButton;
	private Button feedbackButton;
	private Button sharingButton;
	private Button friendButton;
	private Button feedButton;
	private Button goldPurchaseButton;
	private Button silverPurchaseButon;
	private Button bronzePurchaseButton;
	private Button refreshButton;
	private Button filemanagerButton;
	private TextView creditsTextView;
	private TextView themeValue;
	private TextView videoValue;
	private TextView purchaseTextView;
	private TextView youHaveTextView;
	private TextView txtVersion;
	private TextView videoText;
	private CheckBox wifiCheckBox;
	private LinearLayout themeLayout;
	private LinearLayout videoLayout;
	private RadioButton radioModeStore;
	private RadioButton radioModeSubscriptions;
	private HCSettings settings;
	private View modeSwitcher;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	// Must be set before anything below reads the settings, including the listeners and the
    	// onAttachedToWindow and onResume calls to updateState.
    	settings = HCSettings.getInstance(getApplicationContext());
        setContentView(R.layout.hc_settings_activity);
        
        feedbackButton = (Button)findViewById(R.id.btn_settings_feedback);
        sharingButton = (Button)findViewById(R.id.btn_settings_sharing);
        friendButton = (Button)findViewById(R.id.btn_settings_friends);
        feedButton = (Button)findViewById(R.id.btn_settings_feed);
        convertButton = 	(Button)findViewById(R.id.btn_settings_convert);
        bronzePurchaseButton = 	(Button)findViewById(R.id.btn_settings_purchase_bronze);
        silverPurchaseButon = 	(Button)findViewById(R.id.btn_settings_purchase_silver);
        goldPurchaseButton = 	(Button)findViewById(R.id.btn_settings_purchase_gold);
        refreshButton = 		(Button)findViewById(R.id.btn_settings_reload);
        creditsTextView = 	(TextView)findViewById(R.id.txt_settings_credits);
        purchaseTextView = (TextView)findViewById(R.id.txt_settings_purchase_more);
        youHaveTextView = (TextView)findViewById(R.id.txt_settings_you_have);
        wifiCheckBox = (CheckBox)findViewById(R.id.chk_settings_wifi);
        themeLayout = (LinearLayout)findViewById(R.id.layout_settings_theme);
        videoLayout = (LinearLayout)findViewById(R.id.layout_settings_video);      
        themeValue=(TextView)findViewById(R.id.txt_settings_theme);
        videoValue=(TextView)findViewById(R.id.txt_settings_video);
        videoText=(TextView)findViewById(R.id.txt_settings_video_title);
        radioModeStore = (RadioButton)findViewById(R.id.radio_settings_mode_store);
        radioModeSubscriptions = (RadioButton)findViewById(R.id.radio_settings_mode_subscriptions);
        modeSwitcher = findViewById(R.id.lt_settings_mode_switcher);
        filemanagerButton = (Button)findViewById(R.id.btn_settings_filemanager);
        
        txtVersion = (TextView)findViewById(R.id.txt_app_version);
        
        txtVersion.setText(HCUtils.getApplicationVersion(getParent()));
        
        // Touch listeners, not click listeners, so onTouch controls both the pressed background
        // and opening the sub-screen.
        themeLayout.setOnTouchListener(this);
        videoLayout.setOnTouchListener(this);
        
        // The switcher is hidden, but the radio buttons below are still set up and still save any
        // mode change.
        modeSwitcher.setVisibility(View.GONE);
        videoText.setText(getParent().getString(R.string.video_resolution));
        
        feedbackButton.setOnClickListener(this);
        sharingButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        feedButton.setOnClickListener(this);
        convertButton.setOnClickListener(this);
        bronzePurchaseButton.setOnClickListener(this);
        silverPurchaseButon.setOnClickListener(this);
        goldPurchaseButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        filemanagerButton.setOnClickListener(this);
        
        // application mode 0 is the store mode, 1 the subscriptions mode
        if (settings.getApplicationMode()==0)
        {
        	radioModeStore.setChecked(true);
            filemanagerButton.setVisibility(View.GONE);
        }
        else
        {
        	radioModeSubscriptions.setChecked(true);
        	// This start-up path also checks shouldShowFileManagement. The runtime switch to
        	// subscriptions mode below shows the button without that check.
        	filemanagerButton.setVisibility((HCUtils.shouldShowFileManagement(getParent()))?View.VISIBLE:View.GONE);
        }
        
        CompoundButton.OnCheckedChangeListener modeListener = new CompoundButton.OnCheckedChangeListener()
		{
			
			// Both radio buttons share this listener. The button being unchecked also reports,
			// with isChecked false, and that call is ignored.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked && buttonView.getId()==radioModeStore.getId())
				{
					settings.setApplicationMode(0);
		            filemanagerButton.setVisibility(View.GONE);
				}
				else if (isChecked && buttonView.getId()==radioModeSubscriptions.getId())
				{
					settings.setApplicationMode(1);
				    filemanagerButton.setVisibility(View.VISIBLE);
				}
			}
		};
		
        radioModeStore.setOnCheckedChangeListener(modeListener);
        radioModeSubscriptions.setOnCheckedChangeListener(modeListener);
        
        // The initial state is set before the listener is attached, so loading it does not write
        // the setting back.
        wifiCheckBox.setChecked(settings.shouldUploadUsingWIFI());
        wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				settings.setShouldUploadUsingWIFI(isChecked);
			}
		});
        
        if (settings.getLoginType().equals(HCLoginType.Guest))
        {
        	convertButton.setVisibility(View.VISIBLE);
        	videoLayout.setBackgroundResource(R.drawable.blue_top_round_enable);
			// Padding is reset after the background change, because setting a background resource
			// applies the drawable's own padding.
			videoLayout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent()).back();
	}
    @Override
	protected String getPathForHelpAction() {
		return "settings";
	}

	/**
	 * The theme row always uses the top-rounded drawables. The video row uses the top-rounded ones
	 * only for guests, which matches updateState.
	 */
	private void setViewTouched(View v,Boolean b){
		if(b){
			switch(v.getId()){
				case R.id.layout_settings_theme:
					v.setBackgroundResource(R.drawable.blue_top_round_pressed);	
					break;
				case R.id.layout_settings_video:
					if(settings.getLoginType().equals(HCLoginType.Guest))
						v.setBackgroundResource(R.drawable.blue_top_round_pressed);	 
					else
						v.setBackgroundResource(R.drawable.rounded_btn_80_pressed);
					break;
			}
		}else{
			switch(v.getId()){
				case R.id.layout_settings_theme:
					v.setBackgroundResource(R.drawable.blue_top_round_enable);	
					break;
				case R.id.layout_settings_video:
					if(settings.getLoginType().equals(HCLoginType.Guest))
						v.setBackgroundResource(R.drawable.blue_top_round_enable);	 
					else
						v.setBackgroundResource(R.drawable.rounded_btn_80);
					break;
			}
		}
		v.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Returns true for every action so the view keeps getting the rest of the gesture. ACTION_MOVE
	 * changes nothing, and ACTION_UP opens the screen wherever the finger is lifted.
	 */
	public boolean onTouch(View v, MotionEvent event){
		int eventID = event.getAction();
		switch(eventID)
		{
			case MotionEvent.ACTION_DOWN:
				setViewTouched(v,true);
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				setViewTouched(v,false);
				return true;
			case MotionEvent.ACTION_UP:	
				switch(v.getId()){
					case R.id.layout_settings_theme:
						getHcSettingsGroupActivity().startActivity(HCSettingsThemesActivity.class,"Themes");
						break;
					case R.id.layout_settings_video:
						getHcSettingsGroupActivity().startActivity(HCSettingsVideoActivity.class,"Video");
						break; 
				}
				setViewTouched(v,false);
				return true;
		}
		return true;
	}
    
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_settings_feedback:
        	startActivity(new Intent(getParent(), FeedbackActivity.class));
        	break;
        case R.id.btn_settings_sharing:
            getHcSettingsGroupActivity().startActivity(HCSharingSettingsActivity.class, "sharing_activity");
        	break;
        case R.id.btn_settings_friends:
        	// The friends screen needs a Facebook access token. Without one, the user is only told
        	// to log in.
        	if (settings.getFacebookAccessToken()==null)
        		Toast.makeText(getParent(), getParent().getString(R.string.please_login_to_facebook_under_settings_sharing), Toast.LENGTH_SHORT).show();
        	else
        		getHcSettingsGroupActivity().startActivity(HCFriendsActivity.class, "friends_activity");
        	break;
        case R.id.btn_settings_feed:
        	getHcSettingsGroupActivity().startActivity(HCSettingsFeedActivity.class, "feed_activity");
        	break;
        case R.id.btn_settings_convert:
        	getHcSettingsGroupActivity().startActivity(HCConvertGuestActivity.class, "convert_activity");
        	break;
        case R.id.btn_settings_filemanager:
            getHcSettingsGroupActivity().startActivity(HCFileManagementActivity.class, "FileManagement");
        	break;
        }
    }
	
    @Override
    public void onAttachedToWindow()
    {
        // Refreshing here and in onResume keeps the labels current after returning from the theme
        // or video screens.
        updateState();
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onResume()
    {
    	updateState();
    	super.onResume();
    }
    
    private void updateState()
    {
    	if (settings.getLoginType().equals(HCLoginType.Guest))
    	{
    		convertButton.setVisibility(View.VISIBLE);
    		videoLayout.setBackgroundResource(R.drawable.blue_top_round_enable);
    	}
    	else
    	{
    		convertButton.setVisibility(View.GONE);
    		videoLayout.setBackgroundResource(R.drawable.rounded_btn_80);
    	}
    	
		videoLayout.setPadding(0, 0, 0, 0);
		themeValue.setText(HCUtils.getThemeNameForType(settings.currentTheme(),getApplicationContext()));
    	// High maps to "high", Balanced to "medium", and any other type to "low".
    	if(settings.defaultVideoTranscodingType().equals(HCMovieTranscodingType.High))
			videoValue.setText(getParent().getString(R.string.high));
		else if(settings.defaultVideoTranscodingType().equals(HCMovieTranscodingType.Balanced))
			videoValue.setText(getParent().getString(R.string.medium));
		else
			videoValue.setText(getParent().getString(R.string.low));
    }
    
    private HCSettingsGroupActivity getHcSettingsGroupActivity(){
    	// This cast assumes the activity is always hosted by HCSettingsGroupActivity. Any other
    	// parent throws ClassCastException.
    	return (HCSettingsGroupActivity)getParent();
    }
    
    @Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		// Adds this screen's four plain text views to the theming done by the base class.
		HCUtils.applyThemeToTextViews(themeType, creditsTextView,
											     purchaseTextView,
											     youHaveTextView,
											     txtVersion);
	}
}
