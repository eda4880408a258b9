/*
 * Shows the sharing-settings screen, with one button per sharing service; each button opens that
 * service's login screen inside the parent settings group. onCreate binds the buttons and sends
 * all their clicks to onClick. onClick maps the clicked view id to a login activity class and a
 * tag string, and passes both to the parent group's startActivity. The parent must be an
 * HCSettingsGroupActivity, because both the service check and the navigation go through
 * getParent().
 */
package com.ixsatix.hcsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCSharingSettingsActivity extends HCActivityTemplate {
	
	private Button btnFacebook = null;
	private Button btnHighlightCam = null;
	private Button btnTwitter = null;
	private Button btnYouTube = null;
	private Button btnMixi = null;
	private Button btnNico = null;
	private TextView titleText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_sharing_settings);

		btnFacebook = (Button) findViewById(R.id.btn_facebook);
		btnTwitter = (Button) findViewById(R.id.btn_twitter);
		btnHighlightCam = (Button) findViewById(R.id.btn_highligh_cam);
		btnYouTube = (Button) findViewById(R.id.btn_youtube);
		btnMixi = (Button) findViewById(R.id.btn_mixi);
		btnNico = (Button) findViewById(R.id.btn_niconico);
		titleText = (TextView) findViewById(R.id.txt_settings_share_title);
		
		btnFacebook.setOnClickListener(this);
		btnHighlightCam.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		btnYouTube.setOnClickListener(this);
		btnMixi.setOnClickListener(this);
		btnNico.setOnClickListener(this);
		// When this check fails, btnMixi and btnNico are set to GONE, so btnTwitter becomes the
		// last visible button and takes the bottom rounded background. The padding is set after
		// the background so the new drawable does not leave its own padding in effect.
		if (!HCUtils.shouldShowJapaneeseServices(getParent())) {
			btnTwitter.setBackgroundResource(R.drawable.btn_bottom_round_selector);
			btnTwitter.setPadding(10, 5, 10, 5);
			btnMixi.setVisibility(View.GONE);
			btnNico.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onClick(View v) {
		// Each listed id opens its login activity through the parent group with a tag string; any
		// other id falls through and nothing happens.
		switch (v.getId()) {
		case R.id.btn_highligh_cam:			
			getHcSettingsGroupActivity().startActivity(HCHighlightCamLoginActivity.class, "highlightcam");
			break;
		case R.id.btn_youtube:
			getHcSettingsGroupActivity().startActivity(HCYouTubeLoginActivity.class, "youtube");
			break;
		case R.id.btn_facebook:
			getHcSettingsGroupActivity().startActivity(HCFacebookLoginActivity.class, "facebook");
			break;
		case R.id.btn_twitter:
			getHcSettingsGroupActivity().startActivity(HCTwitterLoginActivity.class, "twitter");
			break;
		case R.id.btn_mixi:
			getHcSettingsGroupActivity().startActivity(HCMixiLoginActivity.class, "mixi");
			break;
		case R.id.btn_niconico:
			getHcSettingsGroupActivity().startActivity(HCNiconicoLoginActivity.class, "niconico");
			break;			
		}
	}	
	
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		// Only the title label is themed here; the buttons keep their drawable backgrounds.
		HCUtils.applyThemeToTextViews(themeType, new TextView[]{titleText});
	}
	
	/**
	 * The cast is unchecked, so a parent of another type throws ClassCastException on the first
	 * button click.
	 */
	private HCSettingsGroupActivity getHcSettingsGroupActivity() {
		return (HCSettingsGroupActivity) getParent();
	}
}
