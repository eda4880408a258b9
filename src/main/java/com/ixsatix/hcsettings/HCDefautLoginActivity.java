/*
 * Provides a base login/logout settings screen that subclasses adapt by overriding hooks: the
 * service icon resource, the logged-in check, the texts and user name to display, and the login
 * and clear-data actions. onCreate binds the shared hc_settings_logout layout and registers the
 * activity for the button's clicks. onClick decides between login and logout by comparing the
 * button's current label with the login string, and updateState rewrites that label along with the
 * visibility of the fields and messages. In this class the hooks return 0, false or null, and the
 * login and clear actions do nothing.
 */
package com.ixsatix.hcsettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

public class HCDefautLoginActivity extends HCActivityTemplate {

    protected Button btnLogout;
    protected TextView lbUserName;
    protected TextView lbBottomMessage;
    protected TextView lbTopMessageLine;
    protected EditText loginEdit, passwordEdit;
    protected LinearLayout loginLayout;
    protected HCSettings settings;
    protected View serviceIcon;
    protected ProgressDialog progressDialog = null;
    /**
     * When true, the logged-out state shows the email/password fields and a login tap requires
     * both to be filled. When false, the bottom logged-out message is shown instead and a login
     * tap calls shouldMakeLogin directly.
     */
    protected boolean shouldShowEdits = true;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        settings = HCSettings.getInstance(this.getApplicationContext());

        setContentView(R.layout.hc_settings_logout);

        btnLogout = (Button)findViewById(R.id.btn_logout);

        lbUserName = (TextView)findViewById(R.id.lb_user_name);

        lbBottomMessage = (TextView)findViewById(R.id.lb_bottom_message_line);
        
        loginLayout = (LinearLayout)findViewById(R.id.lt_service_login);
        
        loginEdit = (EditText)findViewById(R.id.email);
        
        passwordEdit = (EditText)findViewById(R.id.password);
        
        serviceIcon = findViewById(R.id.lt_service_icon);
        
        // A positive resource id shows the icon. The base hook returns 0, which makes the icon
        // INVISIBLE, so it still takes up its space in the layout.
        if (this.getResourseForServiceIcon() > 0) {
            serviceIcon.setBackgroundResource(this.getResourseForServiceIcon());
            serviceIcon.setVisibility(View.VISIBLE);
        }
        else {
            serviceIcon.setVisibility(View.INVISIBLE);
        }
        
        HCUtils.setMaxCharsToEditText(loginEdit, HCSettings.MEDIUM_TEXT_LENGTH);
        HCUtils.setMaxCharsToEditText(passwordEdit, HCSettings.MEDIUM_TEXT_LENGTH);
        
        lbTopMessageLine = (TextView)findViewById(R.id.lb_top_message_line);
        
        btnLogout.setOnClickListener(this);
    }

    /**
     * Hook: a subclass returns a drawable id for the service icon; 0 or a negative value means no
     * icon.
     */
    protected int getResourseForServiceIcon() {
        return 0;   
    }
    
    protected void onButtonDone() {
        
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        inputManager.hideSoftInputFromWindow(loginEdit.getWindowToken(), 0);
        loginEdit.clearFocus();

        inputManager.hideSoftInputFromWindow((passwordEdit.getWindowToken()), 0);
        passwordEdit.clearFocus();
        
        ((HCActivityGroupTemplate) getParent()).back();
    }
    
    public void onClick(View v) {
        // The button label holds the state: updateState sets it to the login string while logged
        // out, so a match means a login attempt and any other label means logout. The login string
        // is read from the parent's resources.
        if (btnLogout.getText().equals(getParent().getString(R.string.login))) {
            
            if (shouldShowEdits) {
                
                // The keyboard is hidden before validation, so it closes even when the
                // required-fields toast follows.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                
                inputManager.hideSoftInputFromWindow(loginEdit.getWindowToken(), 0);
                loginEdit.clearFocus();

                inputManager.hideSoftInputFromWindow((passwordEdit.getWindowToken()), 0);
                passwordEdit.clearFocus();
                
                
                // Both fields must be non-empty. Example: a filled email with an empty password
                // shows the toast and never reaches shouldMakeLogin.
                if (loginEdit.getEditableText().toString() != null && loginEdit.getEditableText().toString().length() > 0 &&
                        passwordEdit.getEditableText().toString() != null && passwordEdit.getEditableText().toString().length() > 0) {
                    
                  shouldMakeLogin();  
                }
                else {
                    Toast.makeText(getParent(), 
                            getParent().getString(R.string.login_and_password_are_required), 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                
            }
            else {
                shouldMakeLogin();
            }
        }
        else {
           // Logout path: the subclass clears its data first, so that updateState, which asks
           // isLoggedIn, then shows the logged-out layout.
           shouldClearData();
           updateState();
        }
    }
    
    /**
     * Hook for the login action. When shouldShowEdits is true it runs only after both fields pass
     * the non-empty check.
     */
    protected void shouldMakeLogin() {
        
    }
    
    protected void shouldClearData() {
        
    }
    
    protected boolean isLoggedIn() {
        return false;
    }
    
    protected String getLoggedInText() {
        return null;
    }
    
    protected String getLoggedOutText() {
        return null;
    }
    
    protected String getUserName() {
        return null;
    }
    
    /**
     * Rebuilds the screen from isLoggedIn. Logged out shows the fields or the logged-out message
     * and sets the label to login. Logged in hides the fields and the bottom message, shows the
     * top line and user name, and sets the label to logout, which onClick reads back.
     */
    protected void updateState() {
        if (!isLoggedIn()) {
            
            if (shouldShowEdits) {
                loginLayout.setVisibility(View.VISIBLE);
            }
            else {
                lbBottomMessage.setVisibility(View.VISIBLE);
                lbBottomMessage.setText(getLoggedOutText());
            }
            
            // INVISIBLE keeps the top line's space, while the user name uses GONE and collapses.
            lbTopMessageLine.setVisibility(View.INVISIBLE);
            
            lbUserName.setVisibility(View.GONE);
            
            btnLogout.setText(getParent().getString(R.string.login));
        }
        else {
            loginLayout.setVisibility(View.GONE);
            lbTopMessageLine.setVisibility(View.VISIBLE);            
            lbUserName.setVisibility(View.VISIBLE);
            lbUserName.setText(getUserName());
            lbTopMessageLine.setText(getLoggedInText());
            btnLogout.setText(getParent().getString(R.string.logout));
            lbBottomMessage.setVisibility(View.GONE);
        }       
    }
    
    /**
     * Only the three message labels are passed to the theme helper.
     */
    @Override
    protected void onApplyTheme(HCThemeType themeType) {
        super.onApplyTheme(themeType);
        
        HCUtils.applyThemeToTextViews(themeType, new TextView[] {
                lbTopMessageLine,
                lbUserName,
                lbBottomMessage,
                });        
        
    }    
}
