/*
 * Login-type chooser: its buttons open the account login or account creation screen inside the
 * initial group activity, open a web page, or sign in as a guest. Guest sign-in first tries to
 * register a new user with guest credentials taken from HCUtils. If the server reports the user as
 * not registered, it falls back to logging in with the same credentials. Either successful path
 * saves the guest credentials to settings and then runs the app start-up request. Every failure
 * dismisses the progress dialog, re-enables the guest button and shows an error alert.
 */
package com.ixsatix.loginactivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsatix.HCInitialGroupActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONObject;

public class HCChooseLoginTypeActivity extends HCLoginActivityTemplate {
	
	private Button btnAccountLogin;
	private Button btnCreateAccount;
	private Button btnGuestLogin;
	private Button btnHighlightCamWeb;
	private TextView descriptionText;
	private HCSettings settings;
	private ProgressDialog progressDialog = null;

	private String userName = null;
	private String email = null;
	private String password = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_chooselogin_screen);
		
		settings = HCSettings.getInstance(getApplicationContext());
		
		btnAccountLogin = (Button)findViewById(R.id.btn_account_login);
		btnCreateAccount = (Button)findViewById(R.id.btn_create_account);
		btnGuestLogin = (Button)findViewById(R.id.btn_guest_login);
		btnHighlightCamWeb = (Button)findViewById(R.id.btn_highligth_cam_website);
		descriptionText = (TextView)findViewById(R.id.txt_login_description);
		
		btnAccountLogin.setOnClickListener(this);
		btnCreateAccount.setOnClickListener(this);
		btnGuestLogin.setOnClickListener(this);
		
		btnHighlightCamWeb.setOnClickListener(this);
		
		// The guest user name also serves as the email, and the one password is sent as both
		// password and confirmation when registering.
		userName = HCUtils.getGuestLoginEmail(getApplicationContext());
		email = userName;
		password = HCUtils.getGuestLoginPassword(getApplicationContext());
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		switch (v.getId()) {
		case R.id.btn_account_login:

			// Child screens are started through the hosting activity, so getActivity() must be an
			// HCInitialGroupActivity for the cast in getHCInitlalGroupActivity to succeed.
			getHCInitlalGroupActivity().startActivity(HCLoginActivity.class, "Login");			
			break;

		case R.id.btn_create_account:

			getHCInitlalGroupActivity().startActivity(HCCreateAccountActivty.class, "Create");
			break;

		case R.id.btn_guest_login:

			// There are two connectivity checks: hasAnyConnection here, and isInternetAvailable
			// inside loginAsGuest, each with its own alert.
			if (!HCUtils.hasAnyConnection(getActivity())) {
				HCUtils.getAlertDialog(getActivity(), R.string.sorry, R.string.no_connection_please_try_to_login_later).show();
			} else {
				// Disabling the button blocks repeat taps while a request is pending; each failure
				// path below re-enables it, and so does completion of start-up.
				btnGuestLogin.setEnabled(false);
				loginAsGuest();
			}
			break;

		case R.id.btn_highligth_cam_website:
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example"));
		    startActivity(myIntent);
			
		default:
			break;
		}
	}
	
private void loginAsGuest() {

		
		Context context = getApplicationContext();
		if (!HCUtils.isInternetAvailable(context)) {

			HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error),
					"No internet connectivity available.", errorHandler).show();
			btnGuestLogin.setEnabled(true);
			
		} else {

			String loggingIn = context
					.getString(R.string.logging_in);
			// Both flags are false, so the dialog can't be cancelled by the user and stays up
			// until a listener calls dismissProgressDialog.
			progressDialog = ProgressDialog.show(getActivity(),
					getText(R.string.app_name), loggingIn, false, false);

			Log.i(this.getClass().getSimpleName(), "Try New Registration");
			HCServerApi.getInstance().registerNewUser(userName, email,
					password, password, new RegisterCallBackListener());
		}
	}
	
	private class RegisterCallBackListener extends HCServerApi.Listener {

		public void requestDidFail(Exception exception) {

			dismissProgressDialog();
			btnGuestLogin.setEnabled(true);

			Context context = getApplicationContext();
			// Shows the exception's own message when one is given, otherwise a generic retry text.
			HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error),
					(exception != null) ? exception.getMessage() : context.getString(R.string.please_try_again_error), errorHandler).show();
		}

		public void requestDidFinish(JSONObject jsonObject) {

			try {

				Log.i(this.getClass().getSimpleName(),
						"Try Registration Guest Response "
								+ jsonObject.toString());

				// Any value other than "true" takes the login fallback below, and a missing field
				// throws into the catch; on success the credentials are saved before start-up is
				// requested.
				if (jsonObject.getString("registered").equals("true")) {

					savePrefences();
					HCServerApi.getInstance().appStartUp(
							new StartupListener());

				} else {

					// the guest account already exists, so log in with it
					Log.i(this.getClass().getSimpleName(),
							"Try Login Guest Registration");
					// The result goes to LoginCallBackListener, which saves the same preferences
					// when the login succeeds.
					HCServerApi.getInstance().loginToHighlightCam(userName,
							password, new LoginCallBackListener());
				}

			} catch (Exception e) {
				e.printStackTrace();

				dismissProgressDialog();
				btnGuestLogin.setEnabled(true);

				Context context = getApplicationContext();
				HCUtils.getAlertDialog(getActivity(),
						context.getString(R.string.error),
						context.getString(R.string.please_try_again_error), errorHandler).show();
			}
		}
	}

	private class LoginCallBackListener extends HCServerApi.Listener {

		public void requestDidFail(Exception exception) {
			// Unlike the registration listener, this calls the parent failure handler before
			// cleaning up, and it always shows the generic message.
			super.requestDidFail(exception);
			dismissProgressDialog();
			btnGuestLogin.setEnabled(true);

			Context context = getApplicationContext();
			HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error),
					context.getString(R.string.please_try_again_error), errorHandler).show();
		}

		public void requestDidFinish(JSONObject jsonObject) {
			try {

				Log.i(this.getClass().getSimpleName(),
						"Try Login Guest Response "
								+ jsonObject.toString());

				// Only the string "true" counts as logged in; any other value is treated as a
				// rejected login and shown as an error.
				if (jsonObject.getString("logged-in").equals("true")) {

					savePrefences();
					HCServerApi.getInstance().appStartUp(
							new StartupListener());
				} else {

					dismissProgressDialog();
					btnGuestLogin.setEnabled(true);

					Context context = getApplicationContext();
					HCUtils.getAlertDialog(getActivity(),
							context.getString(R.string.error),
							context.getString(R.string.please_try_again_error), errorHandler)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
				btnGuestLogin.setEnabled(true);

				Context context = getApplicationContext();
				HCUtils.getAlertDialog(getActivity(),
						context.getString(R.string.error),
						(e != null) ? e.getMessage() : context.getString(R.string.please_try_again_error), errorHandler).show();
			}
		}
	}

	private class StartupListener extends AppStartupListener {

		@Override
		public void requestDidFail(Exception exception) {

			super.requestDidFail(exception);
			dismissProgressDialog();
			btnGuestLogin.setEnabled(true);

			Context context = getApplicationContext();
			HCUtils.getAlertDialog(getActivity(), context.getString(R.string.error),
					context.getString(R.string.please_try_again_error), errorHandler).show();
		}

		@Override
		public void requestDidFinish(JSONObject jsonObject) {
			// The dialog is dismissed and the button re-enabled before the parent handles the
			// start-up result.
			dismissProgressDialog();
			btnGuestLogin.setEnabled(true);

			super.requestDidFinish(jsonObject);
		}

	}
	
	/**
	 * Stores Guest as the login type, the display name "Guest" and the guest credentials; these
	 * are the values HCAutoLogin later sends to loginToHighlightCam.
	 */
	private void savePrefences() {
		
		
		settings.setLoginType(HCLoginType.Guest);
		
		settings.setAutoLoginEmail(email);
		settings.setAutoLoginName("Guest");
		settings.setAutoLoginPword(password);
	}

	/**
	 * Setting the field to null makes a repeated call do nothing, since several failure and
	 * success paths each call this.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	protected void onApplyTheme(HCThemeType hcThemeType) {
		super.onApplyTheme(hcThemeType);
		
		HCUtils.applyThemeToTextViews(hcThemeType, new TextView[] {descriptionText});
	}
	
	/**
	 * A plain Handler with no message handling of its own, passed to each error alert.
	 */
	Handler errorHandler = new Handler();
	
	/**
	 * Casts the hosting activity, which must be an HCInitialGroupActivity.
	 */
	private HCInitialGroupActivity getHCInitlalGroupActivity() {
		return (HCInitialGroupActivity)getActivity();
	}

}
