/*
 * Shows the app's Facebook login state, runs the Facebook SDK authorize dialog to log in, and logs
 * out. On creation, a missing stored access token wipes web cookies and storage and starts the
 * dialog at once; a stored token shows the saved name with a logout label. The activity is its own
 * DialogListener: onComplete fetches the profile with the new token, saves the token, name, id and
 * facebook.com cookies in HCSettings, then moves to the friends screen. onClick uses the button
 * label to choose between a fresh authorize and a logout that clears the stored Facebook data.
 */
package com.ixsatix.hcsettings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import java.util.Date;

import org.json.JSONObject;

public class HCFacebookLoginActivity extends HCActivityTemplate implements Facebook.DialogListener {

    private Button btnLogin;
    private Facebook facebookClient;
    private TextView lbFacebookName;
    private TextView lbBottomMessage;
    private TextView lbTopMessageLine;

    private HCSettings settings;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Context appContext = this.getApplicationContext();
        setContentView(R.layout.hc_settings_logout);

        // Settings are obtained with the parent activity as context.
        settings = HCSettings.getInstance(getParent());

        btnLogin = (Button)findViewById(R.id.btn_logout);

        btnLogin.setOnClickListener(this);

        lbTopMessageLine = (TextView)findViewById(R.id.lb_top_message_line);
        
        lbFacebookName = (TextView)findViewById(R.id.lb_user_name);

        lbBottomMessage = (TextView)findViewById(R.id.lb_bottom_message_line);
        
        TextView lbNavigationTitle = (TextView)findViewById(R.id.txt_navigation_title);
        lbNavigationTitle.setText(appContext.getString(R.string.facebook));
        
        // A null token means logged out: the label is set to the login string, which onClick
        // compares against, and authorization starts without waiting for a tap.
        if (settings.getFacebookAccessToken() == null) {

            lbTopMessageLine.setVisibility(View.GONE);

            lbFacebookName.setVisibility(View.GONE);

            lbBottomMessage.setVisibility(View.VISIBLE);

            btnLogin.setText(getParent().getString(R.string.login));
            
            lbBottomMessage.setText(appContext.getString(R.string.you_are_not_logged_in_to_facebook));

            // Cookies and web storage are wiped before authorize, so the dialog starts without the
            // earlier web session's cookies.
            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(getParent());
            cookieSyncMngr.sync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            WebStorage.getInstance().deleteAllData();

            // facebookClient is assigned only here and in onClick. onComplete reads the token from
            // it, so it has to be the client that ran authorize.
            facebookClient = Util.getFacebookClient();

            // Asks for the publish_stream and offline_access permissions. The result arrives in
            // onComplete, onFacebookError, onError or onCancel of this activity.
            facebookClient.authorize(getParent(), settings.getFacebookApplicationId(), new String[] { "publish_stream", "offline_access" }, this);
        }
        else {
            lbTopMessageLine.setVisibility(View.VISIBLE);

            lbFacebookName.setVisibility(View.VISIBLE);

            lbBottomMessage.setVisibility(View.GONE);

            lbTopMessageLine.setText(appContext.getString(R.string.you_are_logged_in_to_facebook_as));
            lbFacebookName.setText(settings.getFacebookName());
            btnLogin.setText(getParent().getString(R.string.logout));
        }

        // The Facebook icon is set in both states.
        View serviceIcon = findViewById(R.id.lt_service_icon);
        serviceIcon.setBackgroundResource(R.drawable.icon_facebook_setting);      
    }


    protected void onButtonDone() {    
        ((HCActivityGroupTemplate) getParent()).back();
    }

    /**
     * Fetches the shared client from Util and branches on the label. The login string means
     * authorize again with fresh cookies and storage; any other label means log out.
     */
    public void onClick(View v) {
        facebookClient = Util.getFacebookClient();
        if (btnLogin.getText().equals(getParent().getString(R.string.login))) {

            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(getParent());
            cookieSyncMngr.sync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            WebStorage.getInstance().deleteAllData();

            facebookClient.authorize(getParent(), settings.getFacebookApplicationId(), new String[] { "publish_stream", "offline_access" }, this);            
        }
        else {

            // A failing SDK logout is only printed. The stored token, name and friend-sync flag
            // are cleared either way, and the screen always ends in the logged-out state.
            try {
                facebookClient.logout(getParent());                
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            settings.setFacebookAccessToken(null);
            settings.setFacebookName(null);
            settings.setFacebookFriendsSynchronized(false);
            
            // Runs whenever the stored Facebook name changes, as it also does after a successful
            // login.
            HCUtils.updateCrittercismUserName(getParent());
            
            lbTopMessageLine.setVisibility(View.GONE);
            
            lbFacebookName.setVisibility(View.GONE);
            
            lbBottomMessage.setVisibility(View.VISIBLE);
            
            btnLogin.setText(getParent().getString(R.string.login));
            
            lbBottomMessage.setText(getApplicationContext().getString(R.string.you_are_not_logged_in_to_facebook));
        }        
    }

    /**
     * An empty bundle does nothing. Otherwise the graph request for "me" must return JSON with
     * name and id. Any exception is caught and shown as a not-logged-in toast; a failure while
     * reading the profile saves nothing, because the settings writes come after both getString
     * calls.
     */
    public void onComplete(Bundle values) {        
        if (!values.isEmpty()) {
            // results that carry a post_id are ignored
            if (!values.containsKey("post_id")) {
                try {
                    String accessToken =  facebookClient.getAccessToken();

                    String jsonResult = facebookClient.request("me");

                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String facebookName = jsonObject.getString("name");
                    String facebookID = jsonObject.getString("id");

                    settings.setFacebookAccessToken(accessToken);
                    settings.setFacebookName(facebookName);
                    settings.setFacebookID(facebookID);
                    
                    HCUtils.updateCrittercismUserName(getParent());
                    
                    lbFacebookName.setText(facebookName);
                    btnLogin.setText(getParent().getString(R.string.logout));
                    lbTopMessageLine.setVisibility(View.VISIBLE);
                    lbFacebookName.setVisibility(View.VISIBLE);
                    lbBottomMessage.setVisibility(View.GONE);
                    lbTopMessageLine.setText(getApplicationContext().getString(R.string.you_are_logged_in_to_facebook_as));
                        // The cookie store is synced before the facebook.com cookies are read and
                        // saved alongside the token.
                        CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(getParent());
                        cookieSyncMngr.sync();
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookies = cookieManager.getCookie("facebook.com");
                        settings.setFacebookCookies(cookies);
                        // The parent must be an HCSettingsGroupActivity. back(false) is called
                        // before the friends screen is started in the same group under the
                        // settings_friends key.
                        HCSettingsGroupActivity parentActivity = (HCSettingsGroupActivity) getParent();
                        
                        parentActivity.back(false);                    
                        parentActivity.startActivity(com.ixsatix.hcfeed.HCFriendsActivity.class, "settings_friends");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getParent(), getApplicationContext().getString(R.string.you_are_not_logged_in_to_facebook), Toast.LENGTH_LONG).show();
                }
            }

        }                
    }

    /**
     * Extracts a timestamp from a raw cookie string. The first name=value pair must split into
     * exactly two parts, or null is returned. The first parameter named m_user has its value split
     * on "%3A", and the second piece is parsed as epoch milliseconds: m_user=a%3A1000%3Ab gives
     * new Date(1000). A non-numeric second piece, or fewer than two pieces, returns null, and the
     * loop stops at the first m_user.
     */
    private Date parseRawCookie (String rawCookie) throws Exception {
        String[] rawCookieParams = rawCookie.split (";");
        String[] rawCookieNameAndValue = rawCookieParams[0].split ("=");
        if (rawCookieNameAndValue.length != 2) return null;
        for (int i = 0; i < rawCookieParams.length; i++) {
            String[] rawCookieParamNameAndValue = rawCookieParams[i].trim ().split ("=");
            if(rawCookieParamNameAndValue[0].trim().equals("m_user")) {
                String paramValue = rawCookieParamNameAndValue[1].trim();
                String [] parameters = paramValue.trim().split("%3A");
                if (parameters.length >= 2) {
                    try {
                        String cookie_value = parameters[1];
                        Log.e("TEST", cookie_value);
                        return new java.util.Date(Long.parseLong(cookie_value));
                    } catch (Exception e) {
                    }
                }
                break;
            }
        }

        return null;
    }

    /**
     * Errors and cancellation from the dialog leave the screen in its current state.
     */
    public void onFacebookError(FacebookError e) {        
    }

    public void onError(DialogError e) {        
    }

    public void onCancel() {
        
    }
    
    /**
     * Applies the theme to the name and both message labels.
     */
    @Override
    protected void onApplyTheme(HCThemeType themeType) {
        super.onApplyTheme(themeType);
        
        HCUtils.applyThemeToTextViews(themeType, new TextView[] {
                lbFacebookName,
                lbTopMessageLine,
                lbBottomMessage,
                });
    }    
}
