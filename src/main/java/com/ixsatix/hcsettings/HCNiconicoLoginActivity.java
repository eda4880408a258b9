/*
 * Niconico sign-in screen built on the shared login activity. It sends the typed login and
 * password through HCServerApi and saves the returned token, login and password in settings.
 * Logged-in state and the shown user name come from the saved login.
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

public class HCNiconicoLoginActivity extends HCDefautLoginActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView t = (TextView)findViewById(R.id.txt_navigation_title);
		t.setText(getParent().getString(R.string.niconico));
		updateState();
	}
	
	@Override
	protected void shouldMakeLogin()
	{
		loginToNicoNico();
	}

	@Override
	protected void shouldClearData()
	{
		// Clearing the login alone is enough to make isLoggedIn return false.
		settings.setNicoNicoLogin(null);
		settings.setNicoNicoPassword(null);
		settings.setNicoNicoToken(null);
	}
	
	private void loginToNicoNico()
	{
		// Disabled while the request runs and enabled again in both callbacks, so the button
		// cannot be used during a request.
		btnLogout.setClickable(false);
		progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.connecting_in_progress), false, false);
		HCServerApi.getInstance().loginToNicoNico(loginEdit.getEditableText().toString(), 
				passwordEdit.getEditableText().toString(), new HCServerApi.Listener()
		{
			public void requestDidFinish(JSONObject json)
			{
				try
				{
					// A missing key ends the block quietly, and values already set stay saved. If
					// "Auth" is absent, the earlier token stays, and the null check below looks at
					// that earlier token.
					settings.setNicoNicoToken(json.getString("Auth"));
					settings.setNicoNicoLogin(json.getString("login"));
					settings.setNicoNicoPassword(json.getString("password"));
				}
				catch (JSONException e) { }
				if (settings.getNicoNicoToken() != null)
					updateState();
				else
					Toast.makeText(getParent(), getParent().getString(R.string.sorry_login_error), Toast.LENGTH_SHORT).show();
				if (progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				btnLogout.setClickable(true);
			}
			
			public void requestDidFail(Exception exception)
			{
				Toast.makeText(getParent(), getParent().getString(R.string.sorry_login_error), Toast.LENGTH_SHORT).show();
				if (progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				btnLogout.setClickable(true);
			}
		});
	}

	@Override
	protected boolean isLoggedIn()
	{
		return settings.getNicoNicoLogin()!=null;
	}

	@Override
	protected String getLoggedInText()
	{
		return getParent().getString(R.string.you_are_logged_in_to_niconico_as);
	}
	
	@Override
	protected int getResourseForServiceIcon()
	{
		return R.drawable.icon_niconico;
	}

	@Override
	protected String getUserName()
	{
		return settings.getNicoNicoLogin();
	}	
}
