/*
 * Fills in the shared login screen from HCDefautLoginActivity for YouTube. The base class calls
 * shouldMakeLogin and shouldClearData, and uses isLoggedIn, getUserName, getLoggedInText and the
 * icon hook to draw its state. loginToYoutube sends the entered login and password to HCServerApi
 * and stores the returned token, login and password in HCSettings.
 */
package com.ixsatix.hcsettings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;

import org.json.JSONException;
import org.json.JSONObject;

public class HCYouTubeLoginActivity extends HCDefautLoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView title = (TextView) findViewById(R.id.txt_navigation_title);
		title.setText(getParent().getString(R.string.youtube));
		
		updateState();
	}	
	
	@Override
	protected void shouldMakeLogin() {
		loginToYoutube();
	}
	
	@Override
	protected void shouldClearData() {
		settings.setYoutubeLogin(null);
		settings.setYoutubePassword(null);
		settings.setYoutubeToken(null);
	}
	
	private void loginToYoutube() {
		// The button stays disabled and a non-cancellable progress dialog stays up until either
		// callback runs. Both callbacks dismiss the dialog and re-enable the button, so a second
		// request cannot start in the meantime.
		btnLogout.setClickable(false);
		progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.connecting_in_progress), false, false);
		HCServerApi.getInstance().loginToYoutube(loginEdit.getEditableText().toString(), 
				passwordEdit.getEditableText().toString(), new HCServerApi.Listener() {
			@Override
			public void requestDidFinish(JSONObject response) {
				try {
					// The keys are read in order, and a missing key throws JSONException, which
					// skips the writes after it. For example, a response without "Auth" stores
					// none of the three values, and the later check then depends on whatever token
					// was already stored.
					settings.setYoutubeToken(response.getString("Auth"));
					settings.setYoutubeLogin(response.getString("login"));
					settings.setYoutubePassword(response.getString("password"));
				} catch (JSONException e) {}
				if (settings.getYoutubeToken() != null) {
					updateState();
				} else Toast.makeText(getParent(), getParent().getString(R.string.sorry_login_error), Toast.LENGTH_SHORT).show();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				btnLogout.setClickable(true);
			}
			@Override
			public void requestDidFail(Exception error) {
				Toast.makeText(getParent(), getParent().getString(R.string.sorry_login_error), Toast.LENGTH_SHORT).show();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				btnLogout.setClickable(true);
			}			
		});
	}
	
	@Override
	protected boolean isLoggedIn() {
		// The logged-in state rests on the stored login rather than the token; shouldClearData
		// nulls both.
		return settings.getYoutubeLogin() != null;
	}
	
	@Override
	protected String getLoggedInText() {
		return getParent().getString(R.string.you_are_logged_in_to_youtube_as);
	}
	
	@Override
	protected int getResourseForServiceIcon() {
		return R.drawable.icon_youtube_setting;
	}
	
	@Override
	protected String getUserName() {
		return settings.getYoutubeLogin();
	}
}
