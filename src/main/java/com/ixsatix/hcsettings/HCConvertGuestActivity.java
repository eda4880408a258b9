/*
 * Lets a guest user turn the guest account into an email-and-password account. A click on the
 * convert button runs requestConvert, which checks the two fields locally, disables the button,
 * shows a blocking progress dialog and passes the email and password to HCServerApi with a
 * CallBackListener. The listener closes the dialog and re-enables the button. On a "success"
 * status it saves the entered credentials as the auto-login values and returns to the previous
 * screen once the confirmation alert is dismissed; other outcomes show an error alert. The email
 * and password fields carry the submitted values from requestConvert to the callback.
 */
package com.ixsatix.hcsettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs inside a parent activity group: every dialog and alert uses getParent() as its context, and
 * navigation goes through the parent's back().
 */
public class HCConvertGuestActivity extends HCActivityTemplate {

    private Button convertButton;
    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Set by requestConvert from the text fields and read by the success callback to store them in
     * HCSettings; the button stays disabled while a request is pending, so a second tap cannot
     * replace them.
     */
    private String password;
    private String email;
    /**
     * Created in requestConvert and dismissed in either callback method; null until the first
     * request passes validation.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Passed to every alert this screen builds through HCUtils.getAlertDialog.
     */
    Handler errorHandler = new Handler(); 
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_settings_convert_account_activity);
        
        convertButton = (Button)findViewById(R.id.btn_settings_convert_convert);
        
        
        emailEdit = (EditText)findViewById(R.id.edit_settings_convert_email);
        
        
        passwordEdit = (EditText)findViewById(R.id.edit_settings_convert_password);
        
        // Caps both fields at HCSettings.MEDIUM_TEXT_LENGTH characters.
        HCUtils.setMaxCharsToEditText(emailEdit, HCSettings.MEDIUM_TEXT_LENGTH);
        HCUtils.setMaxCharsToEditText(passwordEdit, HCSettings.MEDIUM_TEXT_LENGTH);
        
        // On the keyboard's Done action in the password field, the keyboard is hidden and both
        // fields lose focus; returning false leaves the action unconsumed, so the editor's default
        // handling still runs.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {                                  
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        
                        inputManager.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
                        emailEdit.clearFocus();

                        inputManager.hideSoftInputFromWindow((passwordEdit.getWindowToken()), 0);
                        passwordEdit.clearFocus();
                    }
                    return false;
                }
            });        
        
        convertButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                requestConvert();    
            }
        });
        
        
    }
    
    /**
     * Checks run in order: an empty email or password shows the required-fields alert first, so an
     * empty email never reaches the format check. Only input that passes both checks is sent to
     * the server, and only then is the keyboard hidden.
     */
    private void requestConvert() {
        
        this.email = emailEdit.getText().toString();
        this.password = passwordEdit.getText().toString();
        
        if (this.email.length() == 0 || this.password.length() == 0) {
            HCUtils.getAlertDialog(getParent(), getText(R.string.error), getText(R.string.login_and_password_are_required_error), errorHandler).show();
            return;
        }
        
        if (!HCUtils.isEmailValid(this.email)) {
            HCUtils.getAlertDialog(getParent(), getText(R.string.error), getText(R.string.please_enter_valid_email), errorHandler).show();
            return;            
        }
        
        // Keeps a second tap from starting a parallel request; each callback method turns the
        // button back on.
        convertButton.setEnabled(false);
        
        // The final argument makes the dialog non-cancelable, so the user waits until a callback
        // dismisses it.
        this.progressDialog = ProgressDialog.show(getParent(), getText(R.string.app_name), getText(R.string.converting_in_progress), false, false);
        
        HCServerApi.getInstance().convertGuestAccountToEmail(this.email, this.password, new CallBackListener());
        
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);                
        
        inputManager.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
        emailEdit.clearFocus();

        inputManager.hideSoftInputFromWindow((passwordEdit.getWindowToken()), 0);
        passwordEdit.clearFocus();
        
    }

    /**
     * Handles the server outcome. requestDidFail restores the button and shows a generic try-again
     * alert; requestDidFinish interprets the JSON response.
     */
    private class CallBackListener extends HCServerApi.Listener {
        @Override public void requestDidFail(final Exception error) {
            
            progressDialog.dismiss();
            convertButton.setEnabled(true);
            
            Context appContext = getApplicationContext();
            
            HCUtils.getAlertDialog(getParent(), appContext.getString(R.string.error) , appContext.getString(R.string.please_try_again_error), errorHandler).show();
        }
        @Override public void requestDidFinish(final JSONObject response) {            

            final Context appContext = getApplicationContext();
            
            try {
                


                // The inner try handles the expected response shape. If it throws, for example
                // because the status, errors or username key is missing, its catch shows the
                // response's message field. If message is missing too, the outer catch shows the
                // generic try-again alert.
                try {

                    // Runs before any parsing, so the dialog closes and the button works again
                    // even when the response is malformed.
                    progressDialog.dismiss();
                    convertButton.setEnabled(true);
                    
                    String status = response.getString("status");
                    
                    if (status.equals("success")) {
                        // SUCCESS
                        
                        HCSettings settings = HCSettings.getInstance(getApplicationContext());
                       
                        // The email is stored both as the auto-login email and as the display
                        // name, and the login type is switched from guest to the account type.
                        settings.setAutoLoginEmail(email);
                        settings.setAutoLoginPword(password); 
                        settings.setAutoLoginName(email);
                        settings.setLoginType(HCLoginType.HighlightCam);
                      
                        AlertDialog alert = HCUtils.getAlertDialog(getParent(), appContext.getString(R.string.success) , appContext.getString(R.string.account_converted), errorHandler);
                        
                        // Returning to the previous screen waits until the user dismisses the
                        // success alert. The cast requires the parent to be an
                        // HCSettingsGroupActivity.
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            
                            public void onDismiss(DialogInterface arg0) {
                                
                                ((HCSettingsGroupActivity) getParent()).back();                                
                            }
                        });
                        
                        alert.show();
                        
                    }
                    else {
                                                                        
                        // Example: {"status":"error","errors":{"username":["taken"]}} shows an
                        // alert reading "taken"; an empty username array shows nothing.
                        JSONObject errors = response.getJSONObject("errors");
                        
                        JSONArray username = errors.getJSONArray("username");
                        
                        if (username.length() > 0) 
                            HCUtils.getAlertDialog(getParent(), appContext.getString(R.string.error) , username.getString(0), errorHandler).show();
                            
                        
                    }
                    
                }
                catch (Exception e) {
                                        
                    // Reached when the expected keys are absent. getString throws again if message
                    // is missing, which passes control to the outer catch.
                    String errorMessage = response.getString("message");
                    
                    HCUtils.getAlertDialog(getParent(), appContext.getString(R.string.error) , errorMessage, errorHandler).show();
                }
                
                
            }
            catch (Exception e) {

                HCUtils.getAlertDialog(getParent(), appContext.getString(R.string.error) , appContext.getString(R.string.please_try_again_error), errorHandler).show();
            }
            
            
            
        }
    }
    
    /**
     * Hides the keyboard and clears focus from both fields before asking the parent group to go
     * back one screen.
     */
    protected void onButtonDone() {
        
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        inputManager.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
        emailEdit.clearFocus();

        inputManager.hideSoftInputFromWindow((passwordEdit.getWindowToken()), 0);
        passwordEdit.clearFocus();
        
        ((HCActivityGroupTemplate) getParent()).back();
    }    
    
}
