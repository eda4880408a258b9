package com.ixsatix.hcsettings;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixsatix.R;

/**
 * Shows Twitter's authorization page for a request token. Once the user allows the app, Twitter
 * shows the PIN on the page it answers the form with; the dialog reads it from the page's code
 * element and closes. A verifier passed back in a callback URL is taken as the PIN as well. When
 * the PIN page was reached but no PIN could be read, getPinCode stays null and the caller asks
 * the user to type it.
 */
public class HCTwitterLoginDialog extends Dialog {

	private static final String VERIFIER = "oauth_verifier";

	private WebView webView;
	private String authorizationUrl;
	private String authorizationPage;
	private boolean pinShown = false;
	private String pinCode = null;
	private Handler handler;

	public HCTwitterLoginDialog(Context context, String authorizationUrl) {
		super(context);
		this.authorizationUrl = authorizationUrl;
		// The page the authorization form posts to is the authorization URL without its query.
		int query = authorizationUrl.indexOf('?');
		authorizationPage = (query < 0) ? authorizationUrl : authorizationUrl.substring(0, query);
		handler = new Handler();
		initialize();
	}

	private void initialize() {
		setTitle(R.string.twitter_login_title);
		setContentView(R.layout.client_authontication_dialog);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new PinReader(), "HCPinReader");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.contains(VERIFIER + "=")) {
					onPinRead(Uri.parse(url).getQueryParameter(VERIFIER));
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url != null && url.startsWith(authorizationPage) && !url.contains("oauth_token="))
					pinShown = true;
				view.loadUrl("javascript:window.HCPinReader.read("
						+ "(document.getElementsByTagName('code')[0] || {}).textContent || '')");
			}
		});
		webView.loadUrl(authorizationUrl);
	}

	/**
	 * Called by the page script from the WebView's own thread.
	 */
	private class PinReader {
		@JavascriptInterface
		public void read(final String text) {
			final String pin = (text == null) ? "" : text.trim();
			if (pin.length() == 0 || !pin.matches("[0-9]+"))
				return;
			handler.post(new Runnable() {
				public void run() {
					onPinRead(pin);
				}
			});
		}
	}

	private void onPinRead(String pin) {
		if (pin == null || pin.length() == 0)
			return;
		pinShown = true;
		pinCode = pin;
		if (isShowing())
			dismiss();
	}

	/**
	 * True once the page with the PIN was reached.
	 */
	public boolean hasShownPIN() {
		return pinShown;
	}

	/**
	 * The PIN read from the page, or null if none could be read.
	 */
	public String getPinCode() {
		return pinCode;
	}
}
