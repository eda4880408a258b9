/*
 * Mixi sign-in screen built on the shared login activity, with the credential fields turned off.
 * If settings hold no Mixi access token, creation starts the sign-in flow at once. That flow first
 * copies the token saved in settings into an empty OAuth token store. A background thread then
 * gets a valid token, or the Mixi authorization dialog is shown instead. authorizationComplete
 * copies the store's token back into settings and loads the user's profile on another thread,
 * saving the display name and id; failures clear the Mixi login. The inherited progressDialog is
 * shared by these steps, and dismissDialog checks it for null before closing it.
 */
package com.ixsatix.hcsettings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.R;
import com.ixsatix.utilities.HCUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.example.android.network.ApiRequestUtils;
import org.example.android.oauth.CallbackListener;
import org.example.android.oauth.ErrorInfo;
import org.example.android.oauth.OAuthClient;
import org.example.android.oauth.OAuthToken;
import org.example.android.oauth.OAuthTokenStore;
import org.example.android.oauth.TokenExpiredException;
import org.json.JSONObject;

public class HCMixiLoginActivity extends HCDefautLoginActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the field already holds false while the base class
		// runs its own onCreate.
		shouldShowEdits = false;
		super.onCreate(savedInstanceState);
		TextView t = (TextView)findViewById(R.id.txt_navigation_title);
		t.setText(getParent().getString(R.string.mixi));
		updateState();
		if (!isLoggedIn())
			loginToMixi();
	}

	@Override
	protected void shouldMakeLogin()
	{
		loginToMixi();
	}

	@Override
	protected void shouldClearData()
	{
		HCUtils.logoutFromMixi(getParent());
		updateState();
	}

	private void  loginToMixi()
	{
		// The token exists in two places, the OAuth store and the settings. The store is refilled
		// from the settings only when it has no access token.
		OAuthTokenStore store = new OAuthTokenStore(getParent());
		if (store.getToken().accessToken == null)
		{
			OAuthToken token = new OAuthToken();
			token.accessToken = settings.getMixiAccessToken();
			token.expiresOn = settings.getMixiExpiration();
			token.refreshToken = settings.getMixiRefreshToken();
			store.setToken(token);
		}
		
		final Handler handler = new Handler();
		if (store.hasToken())
		{
			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.checking_in_progress), false, false);
			new Thread(new Runnable(){

				public void run() {
					OAuthToken token = null;
					try
					{
						// Runs off the UI thread because it may make a network request. A protocol
						// or IO failure leaves token null, which forces the dialog below.
						token = ApiRequestUtils.getValidAccessToken(new OAuthTokenStore(getParent()));
					} catch (ClientProtocolException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					// expiresOn is compared with the current time in milliseconds. For example, a
					// token that expired one second ago gives true, so the user must sign in
					// again.
					final boolean shouldRelogin = token == null || token.expiresOn < System.currentTimeMillis();
					// The handler was created on the thread that called loginToMixi, so this posts
					// the dialog work back to that thread.
					handler.post(new Runnable(){

						public void run()
						{
							progressDialog.dismiss();
							progressDialog = null;
							if (shouldRelogin)
								showMixiDialog();
							else
							{
								authorizationComplete();
							}
						}
						
					});
				}
				
			}).start();
		}	
		else
			showMixiDialog();
	}

	private void showMixiDialog()
	{
		// onComplete ignores its token argument. authorizationComplete reads the token from the
		// store instead.
		MixiDialog dialog = new MixiDialog(getParent(), new CallbackListener(){

			public void onComplete(OAuthToken token) 
			{
				authorizationComplete();
			}

			public void onCancel()
			{
				// Cancel and non-fatal errors only close any progress dialog. Only onFatal also
				// shows a toast.
				dismissDialog();
			}

			public void onFatal(ErrorInfo error)
			{
				dismissDialog();
				Toast.makeText(getParent(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
			}

			public void onError(ErrorInfo error)
			{
				dismissDialog();
			}
			
		});
		dialog.show();
	}

	@Override
	protected boolean isLoggedIn()
	{
		// Login state comes from the access token saved in settings, not from the OAuth store.
		return settings.getMixiAccessToken()!=null;
	}

	@Override
	protected String getLoggedInText()
	{
		return getParent().getString(R.string.you_are_logged_in_to_mixi_as);
	}
	
	@Override
	protected String getLoggedOutText() {
		return getParent().getString(R.string.you_are_not_logged_in_to_mixi);
	}

	@Override
	protected int getResourseForServiceIcon()
	{
		return R.drawable.icon_mixi;
	}

	@Override
	protected String getUserName()
	{
		return settings.getMixiName();
	}
	
	private void dismissDialog()
	{
		// Null check is needed because several paths call this, and an earlier call may already
		// have closed the dialog.
		if (progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void authorizationComplete()
	{
		final Handler handler = new Handler();
		OAuthTokenStore store = new OAuthTokenStore(getParent());
		// Persists the store's current token so isLoggedIn and a later loginToMixi can see it.
		settings.setMixiAccessToken(store.getToken().accessToken);
		settings.setMixiRefreshToken(store.getToken().refreshToken);
		settings.setMixiExpiration(store.getToken().expiresOn);
		
		progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.connecting_in_progress), false, false);
		
		// Runs inside doGetRequest on the worker thread below. Every thrown exception reaches that
		// thread's catch block.
		ResponseHandler<Void> responseHandler = new ResponseHandler<Void>()
		{
			public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				dismissDialog();
				if (response==null)
					throw new NullPointerException("response is null");
				int statusCode = response.getStatusLine().getStatusCode();
				switch(statusCode)
				{
				case HttpStatus.SC_OK:	
					// Cleared first, so a failed parse cannot leave the previous account's name
					// and id.
					settings.setMixiName(null);
					settings.setMixiID(null);
					
					JSONObject json = null;
					try
					{
						String strJsonEntity = EntityUtils.toString
								(
										response.getEntity(),
										HTTP.UTF_8
								);
						
						json = new JSONObject(strJsonEntity);
						JSONObject entry = json.getJSONObject("entry");
						settings.setMixiName(entry.getString("displayName"));
						settings.setMixiID(entry.getString("id"));
					}
					catch (Exception ex)
					{
						// Any failure while reading the body or the entry fields clears the Mixi
						// login.
						shouldClearData();
					}
					break;
	
				case HttpStatus.SC_UNAUTHORIZED:	
					// HTTP 401 is turned into TokenExpiredException, and its flag says whether the
					// response shows an expired token that might be refreshed.
					boolean possibleToRefresh = OAuthClient.isTokenExpiredResponse(response);
					throw new TokenExpiredException("invalid token", possibleToRefresh);
	
				default:
					// Any other status, for example 500, throws with the status line and the body
					// text.
					throw new HttpResponseException(statusCode, "unexpected response: "
						+ response.getStatusLine().toString() + ": "
						+ EntityUtils.toString(response.getEntity()));
				}
				return null;
			}
		};
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ApiRequestUtils.doGetRequest("https://api.mixi-platform.com/2/people/@me/@self", null, responseHandler, new OAuthTokenStore(getParent()));
				}
				catch (Exception e)
				{
					if (e!=null)
						e.printStackTrace();
					// Errors are reported on the handler's thread: the login data is cleared and a
					// toast is shown.
					handler.post(new Runnable()
					{
						public void run()
						{
							shouldClearData();
							Toast.makeText(getParent(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
				finally
				{
					// Runs after both success and failure, so the screen always shows the latest
					// state and the progress dialog is closed.
					handler.post(new Runnable()
					{
						public void run()
						{
							updateState();
							dismissDialog(); 
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}	
}
