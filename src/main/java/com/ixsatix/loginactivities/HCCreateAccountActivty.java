/*
 * Collects an email address and a password typed twice, checks them on the device, and registers a
 * new account through the shared server API. createLogin checks in a fixed order (blank fields,
 * email format, password mismatch, connectivity) and shows the first failing alert. Only when all
 * checks pass does it disable the create button, show a progress dialog and send the request.
 * CallBackListener saves the credentials for auto-login and chains into the app start-up call,
 * whose StartupListener hands off to the template's handler. Every path after the request is sent
 * dismisses the dialog and re-enables the button.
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

public class HCCreateAccountActivty extends HCLoginActivityTemplate {
	private TextView titleText;
	private EditText txtEmail;
	private EditText txtPassword;
	private EditText txtConfirmPassword;
	private Button btnHCLogo;
	private Button btnCreateAccount;
	private Button btnNeedAccount;
	/**
	 * Kept as fields because the callback reads them after the request returns, to save them as
	 * auto-login values; each attempt overwrites them.
	 */
	private String email=null;
	private String password=null;
	/**
	 * Non-null only while a request is in flight; dismissProgressDialog closes it and resets it to
	 * null, so calling it twice is harmless.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Bound to the looper of the thread that constructs the activity, and passed to each error
	 * alert.
	 */
	Handler errorHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_account_creation);
		txtEmail = (EditText)findViewById(R.id.email);
		txtPassword = (EditText)findViewById(R.id.password);
		btnHCLogo = (Button)findViewById(R.id.btn_hc_logo);
		titleText = (TextView)findViewById(R.id.txt_login_title);
		txtConfirmPassword = (EditText)findViewById(R.id.confirm_password);
		btnNeedAccount = (Button)findViewById(R.id.btn_need_account);
		btnCreateAccount = (Button)findViewById(R.id.btn_create_account);
		// Caps each of the three fields at MEDIUM_TEXT_LENGTH characters.
		HCUtils.setMaxCharsToEditText(txtEmail, HCSettings.MEDIUM_TEXT_LENGTH);
		HCUtils.setMaxCharsToEditText(txtPassword, HCSettings.MEDIUM_TEXT_LENGTH);
		HCUtils.setMaxCharsToEditText(txtConfirmPassword, HCSettings.MEDIUM_TEXT_LENGTH);
		// All three buttons share this activity's onClick, which tells them apart by reference.
		btnHCLogo.setOnClickListener(this);
		btnCreateAccount.setOnClickListener(this);
		btnNeedAccount.setOnClickListener(this);
		// Returning false leaves the keyboard's default editor-action handling in place.
		txtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
	}
	@Override
	public void onClick(View v) {
		if(v == btnCreateAccount)
		{
			createLogin();
		}
		else if (v ==btnNeedAccount)
		{
			// Explanation alert with no title and no handler.
			HCUtils.getAlertDialog(getActivity(), null, getApplicationContext().getString(R.string.alert_why_do_i_need_an_account), null).show();
		}
		else if(v == btnHCLogo)
		{
			// Hands a fixed web address to whatever app handles ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://videoapp.example/iphone/password_reset/"));
			startActivity(intent);		
		}
		// Runs after every branch, including clicks from any other view: hides the keyboard and
		// clears focus on all three fields.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
		txtEmail.clearFocus();
		inputManager.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
		txtPassword.clearFocus();
		inputManager.hideSoftInputFromWindow(txtConfirmPassword.getWindowToken(), 0);
		txtConfirmPassword.clearFocus();
	}

	private void createLogin()
	{
		email = txtEmail.getText().toString().trim();
		password = txtPassword.getText().toString();
		String confirmPassword = txtConfirmPassword.getText().toString();
		// The checks run in this order, and only the first one that fails shows an alert; nothing
		// is sent in that case.
		if(email.length() == 0 || confirmPassword.length() == 0 ||
				password.length() == 0)
		{
			HCUtils.getAlertDialog(getActivity(), 
					getApplicationContext().getString(R.string.error), 
					getApplicationContext().getString(R.string.alert_login_password_and_reenter_required), 
					errorHandler).show();
		}
		else if(!HCUtils.isEmailValid(email))
		{
			HCUtils.getAlertDialog(getActivity(), 
					getApplicationContext().getString(R.string.error), 
					getApplicationContext().getString(R.string.alert_please_enter_valid_email_addres), errorHandler).show();
		}
		else if(!confirmPassword.equals(password))
		{
			HCUtils.getAlertDialog(getActivity(), 
					getApplicationContext().getString(R.string.error), getApplicationContext().getString(R.string.alert_password_misatch), 
					errorHandler).show();
		}
		else if(!HCUtils.hasAnyConnection(getActivity()))
		{
			HCUtils.getAlertDialog(getActivity(), R.string.sorry, 
					R.string.no_connection_please_try_to_login_later).show();
		}
		else
		{
			// Blocks repeat submissions while the request is in flight; each listener path that
			// ends the flow makes it clickable again.
			btnCreateAccount.setClickable(false);
			// The final false makes the dialog non-cancelable, so the user cannot close it while
			// the request runs.
			progressDialog = ProgressDialog.show(getActivity(), getText(R.string.app_name), getApplicationContext().getString(R.string.progress_creating_account), false, false);
			// The trimmed email is passed as both of the first two arguments.
			HCServerApi.getInstance().registerNewUser(email, email,
					password, confirmPassword, new CallBackListener());
		}
	}
	
	private void dismissProgressDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	private class CallBackListener extends HCServerApi.Listener
	{
		@Override
		public void requestDidFail(Exception error) {
			dismissProgressDialog();
			btnCreateAccount.setClickable(true);
			HCUtils.getAlertDialog(getActivity(), getApplicationContext().getString(R.string.error),
					getApplicationContext().getString(R.string.alert_please_try_again), errorHandler).show();
		}
		@Override
		public void requestDidFinish(JSONObject response) {
			try
			{
				response.toString();
				// A missing "registered" key, or a null response, throws here and falls to the
				// outer catch, which shows the generic retry alert.
				if(response.getString("registered").equals("true"))
				{
					// auto login
					HCSettings settings = HCSettings.getInstance(getApplicationContext());
					// Stored as auto-login values, with the email also used as the name, before
					// start-up runs.
					settings.setAutoLoginEmail(email);
					settings.setAutoLoginPword(password);
					settings.setAutoLoginName(email);
					settings.setLoginType(HCLoginType.HighlightCam);
					// The progress dialog stays open here; StartupListener dismisses it when
					// start-up ends.
					HCServerApi.getInstance().appStartUp(new StartupListener());
				}
				else
				{
					dismissProgressDialog();
					btnCreateAccount.setClickable(true);
					
					// Example: {"registered":"false","errors":{"username":["taken"]}} shows
					// "taken". If errors or username is absent or empty, message stays null and
					// the generic text is used.
					String message = null;
					try
					{
						JSONObject errors = response.getJSONObject("errors");
						JSONArray array = errors.getJSONArray("username");
						if(array.length()>0)
						{
							message = array.getString(0);
						}
					}
					catch (Exception e)
					{

					}
					HCUtils.getAlertDialog(getActivity(), getApplicationContext().getString(R.string.error), message==null?getApplicationContext().getString(R.string.alert_please_try_again):message, 
							errorHandler).show();
				}
			}
			catch(Exception e)
			{
				// Reached on any exception in the reply handling, so the UI is restored just as in
				// requestDidFail.
				dismissProgressDialog();
				btnCreateAccount.setClickable(true);
				HCUtils.getAlertDialog(getActivity(), 
				getApplicationContext().getString(R.string.error), getApplicationContext().getString(R.string.alert_please_try_again), 
				errorHandler).show();
			}
		}
	}
	
	/**
	 * Restores the button and dialog, then delegates to the template, whose success handler saves
	 * the server limits and opens the tab screen.
	 */
	private class StartupListener extends HCLoginActivityTemplate.AppStartupListener
	{
		@Override
		public void requestDidFail(Exception error) {
			dismissProgressDialog();
			btnCreateAccount.setClickable(true);
			HCUtils.getAlertDialog(getActivity(), getApplicationContext().getString(R.string.error), getApplicationContext().getString(R.string.alert_please_try_again), 
					errorHandler).show();
			super.requestDidFail(error);
		}
		@Override
		public void requestDidFinish(JSONObject response) {
			dismissProgressDialog();
			btnCreateAccount.setClickable(true);
			super.requestDidFinish(response);
		}
	}
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		// Themes the title here; the template's override themes the version label.
		HCUtils.applyThemeToTextViews(themeType, new TextView[]{titleText});
	}
}
