/*
 * Automatic sign-in screen: on creation it shows the stored login name, or a guest label, and
 * after a two-second delay sends the stored email and password to the server. A successful login
 * response leads to an app start-up request handled by the inherited start-up listener. A failed
 * or rejected login shows a dialog whose retry button repeats the login and whose cancel button
 * closes the screen. The shouldFinish flag is shared by the cancel button, back press and dialog
 * exit so that server callbacks arriving late skip their dialogs once the user has left.
 */
package com.ixsatix.loginactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatix.HCInitialGroupActivity;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCLoginType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONObject;

public class HCAutoLogin extends HCLoginActivityTemplate {
	
	private HCSettings settings;
	private TextView email;
	private TextView titleText;
	private Button btnCancel;
	private ProgressBar progressBar;
	private ProgressBar darkProgressBar;

	private HCServerApi.RequestLauncher requestLauncher = null;
	
	/**
	 * Set when the user cancels, backs out or exits from the dialog, and never reset to false; the
	 * listeners check it before showing a dialog or passing on the start-up result.
	 */
	private boolean shouldFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_auto_login);		
		settings = HCSettings.getInstance(getApplicationContext());

		email = (TextView) findViewById(R.id.lb_email);
		titleText = (TextView) findViewById(R.id.logging_in_as);
		
		if (settings.getLoginType().equals(HCLoginType.Guest)) {
			email.setText(getString(R.string.guest_type_of_login));
		} else {

			email.setText(settings.getAutoLoginName());
		}
		
		btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		
		progressBar = (ProgressBar)findViewById(R.id.auto_progress_bar);
		// Both progress bars start hidden; each login attempt later shows just one of them, the
		// dark one under the WhiteSheet theme.
		progressBar.setVisibility(View.INVISIBLE);
		darkProgressBar = (ProgressBar)findViewById(R.id.auto_dark_progress_bar);
		darkProgressBar.setVisibility(View.INVISIBLE);
		
		// This only schedules the request, so the theme colours below are set before any login is
		// sent.
		dologin();	
		
		if (settings.currentTheme() == HCThemeType.WhiteSheet){//dark nav and menu buttons
			((TextView)findViewById(R.id.navigation_bar)).setTextColor(Color.WHITE);
		    
			TextView loggingInAs = (TextView)findViewById(R.id.logging_in_as);
			loggingInAs.setTextColor(Color.DKGRAY);
			email.setTextColor(Color.DKGRAY);
		}
	}
	
	public void onClick(View view) {

		if (view == btnCancel) {
			
			shouldFinish = true;

			// Removing the pending delayed login means that cancelling within the first two
			// seconds sends no request at all.
			retryHandler.removeCallbacks(runnable);
			
			// requestLauncher stays null until the first login request has been sent.
			if (requestLauncher != null) {
				requestLauncher.stopHttpRequest();
			}
			
			HCSettings settings = HCSettings.getInstance(getApplicationContext());
			HCLoginType loginType = settings.getLoginType();
			// A HighlightCam account goes back to the manual login screen with its stored status
			// untouched; any other login type is marked logged out and sent to the initial group
			// screen.
			if (loginType.equals(HCLoginType.HighlightCam)) {
							
				Intent intent = new Intent(getApplicationContext(), HCLoginActivity.class);
				startActivity(intent);			
			} else {

				settings.setHCLoggedInStatus(false);
				Intent intent = new Intent(getApplicationContext(), HCInitialGroupActivity.class);
				startActivity(intent);	
			}			
			
			finish();
		}		
	}

	private void dologin() {

		// The runnable runs on the main thread after 2 * 1000 = 2000 ms.
		retryHandler.postDelayed(runnable, 2 * 1000);
	}


	private class LoginListener extends HCServerApi.Listener {

		public void requestDidFail(Exception exception) {
			progressBar.setVisibility(View.INVISIBLE);
			darkProgressBar.setVisibility(View.INVISIBLE);
			
			// The progress bars are hidden even after cancellation, but the retry dialog appears
			// only while the screen is still active.
			if (!shouldFinish) {
				
				showRetryDialog((getApplicationContext()).getString(R.string.alert_login_failed_please_try_again));
			}
		}

		public void requestDidFinish(JSONObject jsonObject) {
			try {

				if (!shouldFinish) {

					// The answer must carry a "logged-in" field equal to the string "true"; a
					// missing field throws and reaches the catch below, which shows the same retry
					// dialog.
					if (jsonObject.getString("logged-in").equals("true")) {
						
						HCServerApi.getInstance().appStartUp(new StartupListener());	
					} else {
						showRetryDialog((getApplicationContext()).getString(R.string.alert_login_failed_please_try_again));
					}	
				}				
			} catch (Exception e) {
				
				showRetryDialog((getApplicationContext()).getString(R.string.alert_login_failed_please_try_again));
			}
		}
	}
	
	private class StartupListener extends AppStartupListener {
		
		public void requestDidFail(Exception exception) {

			progressBar.setVisibility(View.INVISIBLE);
			darkProgressBar.setVisibility(View.INVISIBLE);
			
			if (!shouldFinish) {
				
				showRetryDialog((getApplicationContext()).getString(R.string.alert_login_failed_please_try_again));
			}
			
			// The parent failure handler runs even after the user has left, unlike the success
			// path below.
			super.requestDidFail(exception);
		}

		@Override
		public void requestDidFinish(JSONObject jsonObject) {
			progressBar.setVisibility(View.INVISIBLE);
			darkProgressBar.setVisibility(View.INVISIBLE);
			
			if (!shouldFinish) {
				
				// Start-up results reach the parent handler only while the screen is still active.
				super.requestDidFinish(jsonObject);
			}
		}		
	}


	/**
	 * Receives the dialog's cancel message: it marks the screen as finishing and closes it without
	 * opening another screen.
	 */
	Handler exitRequestHandler = new Handler() {
		public void handleMessage(Message message) {

			shouldFinish = true;
			HCAutoLogin.this.finish();
		}
	};

	/**
	 * Receives the dialog's retry message and sends the same request as the delayed runnable, but
	 * at once.
	 */
	Handler retryHandler = new Handler() {
		public void handleMessage(Message message) {

			if (theme.equals(HCThemeType.WhiteSheet)) {
				darkProgressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			// Replacing requestLauncher lets a later cancel stop the newest request.
			requestLauncher = HCServerApi.getInstance().loginToHighlightCam(settings.getAutoLoginEmail(), settings.getAutoLoginPword(), new LoginListener());
		}
	};

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {
		public void run() {

			if (theme.equals(HCThemeType.WhiteSheet)) {
				darkProgressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
			requestLauncher = HCServerApi.getInstance().loginToHighlightCam(settings.getAutoLoginEmail(), settings.getAutoLoginPword(), new LoginListener());
		}
	};

	private void showRetryDialog(String error) {
		// Any exception while building or showing the dialog is swallowed, which leaves the screen
		// with hidden progress bars and no dialog.
		try {
			
			Context context = getApplicationContext();
			// The dialog is built on getActivity() rather than the application context, since a
			// dialog needs an activity window.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setTitle(context.getString(R.string.error));
			alertDialog.setMessage(error);
			// retry re-runs the login, cancel closes this screen
			alertDialog.setButton(context.getString(R.string.retry), Message.obtain(retryHandler, 1));
			alertDialog.setButton2(context.getString(R.string.cancel), Message.obtain(exitRequestHandler, 1));
			alertDialog.show();

		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onApplyTheme(HCThemeType hcThemeType) {
		super.onApplyTheme(hcThemeType);
		
		// Applies the theme colours to the two labels after the parent's own theme handling.
		HCUtils.applyThemeToTextViews(hcThemeType, new TextView[] {email, titleText});
	}

	@Override
	public void onBackPressed() {
		
		shouldFinish = true;

		// Unlike the cancel button, this does not call stopHttpRequest; a request already sent
		// still completes, and shouldFinish keeps its listeners from showing the retry dialog.
		retryHandler.removeCallbacks(runnable);
		
		super.onBackPressed();
	}

}
