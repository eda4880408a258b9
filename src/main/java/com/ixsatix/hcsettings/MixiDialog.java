package com.ixsatix.hcsettings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.example.android.oauth.CallbackListener;
import org.example.android.oauth.OAuthClient;
import org.example.android.oauth.OAuthToken;
import org.example.android.oauth.OAuthTokenStore;
import org.json.JSONException;

/**
 * Shows mixi's authorization page. When mixi redirects back with an authorization code, the code
 * is traded for a token at the token endpoint, the token is kept in OAuthTokenStore and the
 * listener gets onComplete. Declining or closing the dialog gives onCancel; a page that fails to
 * load or a refused code gives onError, and a token answer that cannot be read gives onFatal.
 * Exactly one of these is called.
 */
public class MixiDialog extends Dialog {

	private static final String AUTHORIZE_URL = "https://mixi.jp/connect_authorize.pl";
	// Profile for the login screen and profile links, voice for sharing, message for invitations.
	private static final String SCOPE = "r_profile w_voice w_message";

	private CallbackListener listener;
	private WebView webView;
	private Handler handler;
	private boolean finished = false;
	private boolean codeReceived = false;

	public MixiDialog(Context context, CallbackListener listener) {
		super(context);
		this.listener = listener;
		handler = new Handler();
		initialize();
	}

	private void initialize() {
		setTitle(R.string.mixi);
		setContentView(R.layout.client_authontication_dialog);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finishWithCancel();
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Redirects are not always offered to shouldOverrideUrlLoading.
				if (handleRedirect(url))
					view.stopLoading();
				else
					super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (!codeReceived)
					finishWithError(false);
			}
		});

		Uri authorizeUri = Uri.parse(AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", HCSettings.MIXI_CONSUMER_KEY)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope", SCOPE)
				.appendQueryParameter("display", "touch")
				.build();
		webView.loadUrl(authorizeUri.toString());
	}

	/**
	 * Returns true for the redirect back from the authorization page, which carries either a code
	 * or an error, and handles it.
	 */
	private boolean handleRedirect(String url) {
		if (url == null || url.startsWith(AUTHORIZE_URL))
			return false;
		Uri uri = Uri.parse(url);
		if (!uri.isHierarchical())
			return false;
		String code = uri.getQueryParameter("code");
		String error = uri.getQueryParameter("error");
		if (code == null && error == null)
			return false;
		if (codeReceived || finished)
			return true;
		if (code == null) {
			if ("access_denied".equals(error))
				finishWithCancel();
			else
				finishWithError(false);
			return true;
		}
		codeReceived = true;
		// The redirect URL registered for the app is where the code arrived, without the query.
		String redirectUri = uri.buildUpon().clearQuery().fragment(null).build().toString();
		requestToken(code, redirectUri);
		return true;
	}

	private void requestToken(final String code, final String redirectUri) {
		final Context context = getContext();
		new Thread(new Runnable() {
			public void run() {
				OAuthToken token = null;
				boolean fatal = false;
				try {
					List<NameValuePair> grant = new ArrayList<NameValuePair>();
					grant.add(new BasicNameValuePair("grant_type", "authorization_code"));
					grant.add(new BasicNameValuePair("code", code));
					grant.add(new BasicNameValuePair("redirect_uri", redirectUri));
					token = OAuthClient.requestToken(new OAuthTokenStore(context), grant, null);
				} catch (JSONException e) {
					e.printStackTrace();
					fatal = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				final OAuthToken result = token;
				final boolean isFatal = fatal;
				handler.post(new Runnable() {
					public void run() {
						if (result != null)
							finishWithToken(result);
						else
							finishWithError(isFatal);
					}
				});
			}
		}).start();
	}

	private boolean finish() {
		if (finished)
			return false;
		finished = true;
		if (isShowing())
			dismiss();
		return true;
	}

	private void finishWithToken(OAuthToken token) {
		if (finish())
			listener.onComplete(token);
	}

	private void finishWithCancel() {
		if (finish())
			listener.onCancel();
	}

	/**
	 * No details are handed on: the login screen only closes its progress on an error and shows a
	 * general message on a fatal one.
	 */
	private void finishWithError(boolean fatal) {
		if (!finish())
			return;
		if (fatal)
			listener.onFatal(null);
		else
			listener.onError(null);
	}
}
