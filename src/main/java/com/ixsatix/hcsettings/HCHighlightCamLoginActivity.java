/*
 * Shows which account the app is logged in with and performs a full logout. onCreate fills the
 * shared logout layout with either the guest label or the stored auto-login name, and picks the
 * navigation title the same way. A tap on the logout button wipes web cookies and storage, clears
 * the stored credentials and Facebook data, and sets the login type back to Guest. It then
 * finishes the hosting group and the tab activity, if one exists, and starts
 * HCInitialGroupActivity.
 */
package com.ixsatix.hcsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.HCTabActivity;
import com.ixsatix.R;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCHighlightCamLoginActivity extends HCActivityTemplate {

    private Button btnLogout;
    private TextView lbUserName;
    private TextView lbTopMessageLine;
    
    private HCSettings settings;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        settings = HCSettings.getInstance(this.getApplicationContext());

        setContentView(R.layout.hc_settings_logout);

        btnLogout = (Button)findViewById(R.id.btn_logout);

        View serviceIcon = findViewById(R.id.lt_service_icon);        
        serviceIcon.setBackgroundResource(R.drawable.icon_highlightcam_setting);

        lbUserName = (TextView)findViewById(R.id.lb_user_name);
        
        Context appContext = getApplicationContext();
        
        // Only the Guest type shows the guest label; every other login type shows the stored
        // auto-login name and the account title.
        boolean isGuesLoginType = settings.getLoginType().equals(HCLoginType.Guest);
        
        if (isGuesLoginType) {
            
            lbUserName.setText(appContext.getString(R.string.guest_type_of_login));
        }
        else {
            lbUserName.setText(settings.getAutoLoginName());
        }
        
        TextView lbNavigationTitle = (TextView)findViewById(R.id.txt_navigation_title);
        lbNavigationTitle.setText(appContext.getString(isGuesLoginType ? R.string.guest_type_of_login : R.string.account_type_of_login));
        
        lbTopMessageLine = (TextView)findViewById(R.id.lb_top_message_line);
        
        lbTopMessageLine.setText(appContext.getString(R.string.you_are_logged_in_to_highlightcam_as));
        
        btnLogout.setOnClickListener(this);
    }

    protected void onButtonDone() {
        ((HCActivityGroupTemplate) getParent()).back();
    }    

    public void onClick(View v) {

        // Only the logout button triggers the reset; clicks from any other view are ignored.
        if (v == btnLogout) {

            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(getParent());
            cookieSyncMngr.sync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            WebStorage.getInstance().deleteAllData();

            // Along with the account credentials and logged-in flag, the Facebook token, name and
            // friend-sync flag are cleared, so this logout also drops the Facebook link.
            settings.setAutoLoginEmail(null);
            settings.setAutoLoginName(null);
            settings.setAutoLoginPword(null);
            settings.setHCLoggedInStatus(false);           
            settings.setFacebookAccessToken(null);
            settings.setFacebookName(null);
            settings.setFacebookFriendsSynchronized(false);
            
            // Guest is the state this screen leaves behind, and it matches the guest branch in
            // onCreate.
            settings.setLoginType(HCLoginType.Guest);
            
            HCUtils.updateCrittercismUserName(getParent());
            
            
            // The hosting group and, when present, the tab activity are finished before the
            // initial screen starts, so the back stack does not lead back into them.
            getParent().finish();
            
            if (HCTabActivity.getInstance() != null) {
                
                HCTabActivity.getInstance().finish();
            }
            
            Intent menuIntent = new Intent(getApplicationContext(), com.ixsatix.HCInitialGroupActivity.class);
            startActivity(menuIntent);

        }
    }
    
    /**
     * Applies the theme to the top message line and the user name.
     */
    @Override
    protected void onApplyTheme(HCThemeType themeType) {
        super.onApplyTheme(themeType);
        
        HCUtils.applyThemeToTextViews(themeType, new TextView[] {                
                lbTopMessageLine,
                lbUserName});
        
    }    
    
}
