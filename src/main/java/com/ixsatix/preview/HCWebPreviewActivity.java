/*
 * Shows a web page in an in-app WebView under a title taken from the intent. The page is either
 * the given URL or a profile page found from an id. A Facebook id is resolved by requesting the
 * object's link, and a mixi id by a people API call for profileUrl using the stored OAuth tokens.
 * Both lookups run on worker threads and hand the URL back to the UI thread. The progress bar
 * follows page start, finish and error, and it is also hidden when the mixi lookup fails; a
 * support button opening the feedback screen appears only when the intent asks for it.
 */
package com.ixsatix.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crittercism.FeedbackActivity;
import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.example.android.network.ApiRequestUtils;
import org.example.android.oauth.OAuthClient;
import org.example.android.oauth.OAuthTokenStore;
import org.example.android.oauth.TokenExpiredException;
import org.json.JSONObject;

public class HCWebPreviewActivity extends HCActivityTemplate {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_FACEBOOK_ID = "facebookID";
	public static final String EXTRA_MIXI_ID = "mixiID";
	public static final String EXTRA_UNDEFINED_ID = "undefinedID";
	public final static String SHOW_SUPPORT_BUTTON = "show_support_button";

	private TextView titleView;
	private WebView webView;
	private ProgressBar progressBar;
	private Button btnSupport;
	private Facebook facebookClient;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.hc_web_preview_activity);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String url = getIntent().getStringExtra(EXTRA_URL);
		String facebookID = getIntent().getStringExtra(EXTRA_FACEBOOK_ID);
		String mixiID = getIntent().getStringExtra(EXTRA_MIXI_ID);
		String undefinedID = getIntent().getStringExtra(EXTRA_UNDEFINED_ID);

		// numeric ids are treated as Facebook ids, anything else as mixi ids
		if (undefinedID != null) {
			try {
				Long.parseLong(undefinedID);
				facebookID = undefinedID;
			} catch (Exception e) {
				mixiID = undefinedID;
			}
		}

		progressBar = (ProgressBar) findViewById(R.id.progress);

		titleView = (TextView) findViewById(R.id.txt_navigation_title);
		titleView.setText(title);

		btnSupport = (Button) findViewById(R.id.btn_support);

		webView = (WebView) findViewById(R.id.web_preview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Loading each link in this same view keeps navigation inside the screen, and
				// returning true marks the link as handled.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				progressBar.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript is turned on and the cache is off, so each page is fetched fresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (getIntent().getBooleanExtra(SHOW_SUPPORT_BUTTON, false)) {
			btnSupport.setVisibility(View.VISIBLE);
		} else {
			// Without the support button, the title bar is reset to full width and wrap-content
			// height.
			btnSupport.setVisibility(View.GONE);
			LinearLayout v = (LinearLayout) findViewById(R.id.lt_navigation_title);
			v.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		btnSupport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(), FeedbackActivity.class));
			}
		});

		// A Facebook id wins over a mixi id when both are set.
		if (facebookID != null) {
			final String facebook = facebookID;
			new Thread(new Runnable() {
				@Override
				public void run() {
					HCSettings settings = HCSettings
							.getInstance(getParent());
					facebookClient = Util.getFacebookClient();
					// The request carries the access token saved in settings together with
					// metadata=1, and only the response's link field is used.
					facebookClient.setAccessToken(settings
							.getFacebookAccessToken());
					Bundle params = new Bundle();
					params.putString("metadata", "1");
					try {
						String response = facebookClient.request(facebook,
								params);
						JSONObject object = new JSONObject(response);
						final String link = object.getString("link");
						Log.i("TEST", link);
						// WebView calls belong on the UI thread: the activity's handler, since a
						// post to a view not yet attached can be lost when made from this thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(link);
							}
						});
					} catch (Exception exc) {
						// Any failure, including a missing link field, is only logged and no page
						// is loaded.
						exc.printStackTrace();
					}
				}
			}).start();
		} else if (mixiID != null) {
			ArrayList<NameValuePair> request = new ArrayList<NameValuePair>();
			// Asks the people endpoint only for the profile URL field.
			request.add(new BasicNameValuePair("fields", "profileUrl"));
			// The handler runs on the worker thread below, so every view change goes through
			// runOnUiThread.
			ResponseHandler<Void> responseHandler = new ResponseHandler<Void>() {

				@Override
				public Void handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					if (response == null) {
						throw new NullPointerException("response is null");
					}

					int statusCode = response.getStatusLine().getStatusCode();
					switch (statusCode) {

					case HttpStatus.SC_OK: {
						try {
							String jsonString = EntityUtils.toString(
									response.getEntity(), "UTF-8");
							// The profile URL is read from the entry object of the JSON body.
							JSONObject object = new JSONObject(jsonString)
									.getJSONObject("entry");

							final String url = object.getString("profileUrl");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									webView.loadUrl(url);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
								}
							});
						}
						return null;
					}

					// A 401 becomes a TokenExpiredException whose retryable flag comes from
					// OAuthClient's check of the response.
					case HttpStatus.SC_UNAUTHORIZED: {
						boolean retryable = OAuthClient
								.isTokenExpiredResponse(response);
						throw new TokenExpiredException("invalid token",
								retryable);
					}

					// Any other status hides the progress bar and throws with the status line and
					// body text.
					default:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
						throw new HttpResponseException(statusCode,
								"unexpected response: "
										+ response.getStatusLine().toString()
										+ ": "
										+ EntityUtils.toString(response
												.getEntity()));
					}
				}
			};
			final String id = mixiID;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Exceptions thrown by this call, including those from the handler, are
						// caught and ignored.
						ApiRequestUtils.doGetRequest(
								"http://api.mixi-platform.com/2/people/" + id
										+ "/@self", request, responseHandler,
								new OAuthTokenStore(getParent()));
					} catch (Exception e) {
					}
				}
			}).start();

		} else {
			// With no id, the given URL is loaded directly.
			webView.loadUrl(url);
		}

	}
}
