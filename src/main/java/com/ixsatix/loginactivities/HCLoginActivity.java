/*
 * Signs in an existing account with an email and password and, on success, runs the shared app
 * start-up step. onClick routes three buttons: two open fixed web pages, and the login button
 * hides the keyboard and calls requestLogin. requestLogin checks for blank fields and
 * connectivity, then disables the button, shows a non-cancelable progress dialog and calls the
 * server login. CallBackListener either saves the credentials for auto-login and chains into
 * start-up, or shows the server's first "__all__" error. StartupListener closes the dialog before
 * handing over to the template.
 */
package com.ixsatix.loginactivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HCLoginActivity extends HCLoginActivityTemplate implements
View.OnClickListener {
	/**
	 * Read by the callback after the request returns, to save them as auto-login values.
	 */
	private String email;
	private String password;
	private EditText txtEmail;
	private EditText txtPassword;
	private Button btnLogin;
	private Button btnPasswordReset;
	private Button btnHcLogo;
	private TextView titleText;
	/**
	 * Non-null only while a request is in flight.
	 */
	private ProgressDialog progressDialog = null;
	Handler errorHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_login_screen);
		txtEmail = (EditText)findViewById(R.id.email);
		txtPassword = (EditText) findViewById(R.id.password);
		// Returning false keeps the keyboard's default editor action.
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		HCUtils.setMaxCharsToEditText(txtEmail, HCSettings.MEDIUM_TEXT_LENGTH);
		HCUtils.setMaxCharsToEditText(txtPassword, HCSettings.MEDIUM_TEXT_LENGTH);
		btnPasswordReset = (Button)findViewById(R.id.btn_password_reset);
		btnHcLogo = (Button)findViewById(R.id.btn_hc_logo);
		btnLogin = (Button) findViewById(R.id.btn_login);
		titleText = (TextView)findViewById(R.id.txt_login_title);
		btnPasswordReset.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnHcLogo.setOnClickListener(this);
	}

	public void onClick(View view) {
		if(view ==  btnHcLogo){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example"));
			startActivity(intent);
		}
		else if(view == btnLogin){
			// Only the login button hides the keyboard and clears focus before sending.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);	
			txtEmail.clearFocus();
			inputManager.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
			txtPassword.clearFocus();
			requestLogin();
		}
		else if(view == btnPasswordReset){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://videoapp.example/iphone/password_reset/"));
			startActivity(intent);
		}
	}
	private void requestLogin(){
		// The email is neither trimmed nor format-checked here, so a trailing space is sent as
		// part of it.
		email = txtEmail.getText().toString();
		password = txtPassword.getText().toString();
		if(email.length() == 0 || password.length() == 0){			
			// Uses this activity as the dialog context, whereas the other alerts use
			// getActivity(), which returns the parent when there is one.
			HCUtils.getAlertDialog(this, getString(R.string.error),
					getString(R.string.login_and_password_and_reenter_are_required), errorHandler).show();
		}
		else if(!HCUtils.hasAnyConnection(getActivity())){
			HCUtils.getAlertDialog(getActivity(), R.string.sorry, 
					R.string.no_connection_please_try_to_login_later).show();
		}
		else{
			// Stops repeat logins while the request is in flight; every later path re-enables it.
			btnLogin.setClickable(false);
			progressDialog = ProgressDialog.show(getActivity(), getText(R.string.app_name), getString(R.string.logging_in), false, false);
			HCServerApi.getInstance().loginToHighlightCam(email, password, new CallBackListener());
		}
	}
	private void dismissProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Handles the login reply and keeps the dialog open only when start-up follows.
	 */
	private class CallBackListener extends HCServerApi.Listener{

		@Override
		public void requestDidFail(Exception error) {
			dismissProgressDialog();
			btnLogin.setClickable(true);
			Context context = getApplicationContext();
			HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error), 
					context.getString(R.string.alert_login_failed_please_try_again), 
					errorHandler).show();
		}

		@Override
		public void requestDidFinish(JSONObject response) {
			Context context;
			try {
				// A missing "logged-in" key, or a null response, throws and ends in the outer
				// catch with the generic login-failed alert.
				if(response.getString("logged-in").equals("true")){
					HCSettings settings = HCSettings.getInstance(getApplicationContext());
					settings.setAutoLoginEmail(email);
					settings.setAutoLoginPword(password);
					settings.setAutoLoginName(email);
					settings.setLoginType(HCLoginType.HighlightCam);
					// Credentials are saved before start-up, and StartupListener dismisses the
					// dialog later.
					HCServerApi.getInstance().appStartUp(new StartupListener());
				}
				else{
					// Example: {"logged-in":"false","errors":{"__all__":["Bad password"]}} shows
					// "Bad password"; if that array is missing or empty, the generic text is
					// shown.
					String message = null;
					try
					{
						JSONObject errors = response.getJSONObject("errors");
						JSONArray array = errors.getJSONArray("__all__");
						if(array.length()>0){
							message = array.getString(0);
						}
					}
					catch (Exception e) {

					}
					dismissProgressDialog();
					btnLogin.setClickable(true);
					context = getApplicationContext();
					HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error), 
							message==null?context.getString(R.string.alert_login_failed_please_try_again):message, errorHandler).show();
				}
			} catch (Exception e) {
				// Any exception while reading the reply restores the UI the same way a failed
				// request does.
				dismissProgressDialog();
				btnLogin.setClickable(true);
				context = getApplicationContext();
				HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error), 
						context.getString(R.string.alert_login_failed_please_try_again), 
						errorHandler).show();
			}
		}
	}

	/**
	 * Restores the button and dialog, then lets the template finish the start-up handling.
	 */
	private class StartupListener extends HCLoginActivityTemplate.AppStartupListener
	{
		@Override
		public void requestDidFail(Exception error) {
			dismissProgressDialog();
			btnLogin.setClickable(true);
			Context context = getApplicationContext();
			// Uses a different retry string from the login-failure alerts above.
			HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error), 
					context.getString(R.string.please_try_again_error), 
					errorHandler).show();
			super.requestDidFail(error);
		}
		@Override
		public void requestDidFinish(JSONObject response) {
			dismissProgressDialog();
			btnLogin.setClickable(true);
			super.requestDidFinish(response);
		}
	}
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		HCUtils.applyThemeToTextViews(themeType, new TextView[]{titleText});
	}

}
