/*
 * Links or unlinks a Twitter account through twitter4j's PIN-based OAuth flow and shows the
 * current login state. The state lives in HCSettings: updateState reads the stored access token to
 * choose the logged-in or logged-out layout, and the single button's text decides whether onClick
 * logs in or clears credentials. getTwitter fetches a request token on a worker thread, then posts
 * back to show the authorization dialog. When that dialog closes, the code either sends the
 * captured PIN or asks for it by hand, and sendTwitterPin exchanges the PIN for an access token
 * and stores it. Worker threads touch the UI only through handleEvent, so it must exist before
 * getTwitter runs.
 */
package com.ixsatix.hcsettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class HCTwitterLoginActivity extends HCActivityTemplate {
	
	/**
	 * Holds the parent activity, which is used for dialogs, toasts and strings because this
	 * activity runs inside a group.
	 */
	private Context context = null;
	
	private Twitter twitterConnection = null;
	/**
	 * Set by getTwitter and read later by sendTwitterPin, so the PIN exchange always uses the
	 * token from the most recent getTwitter call.
	 */
	private RequestToken requestToken = null;
	private AccessToken accessToken = null;
	private Handler handleEvent = null;
	
	private Button btnLogin = null;
	private TextView lbTopMessageLine = null;
	private TextView lbBottomMessage = null;
	private TextView lbUserName = null;
	private HCSettings settings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getParent();
		
		setContentView(R.layout.hc_settings_logout);
		
		settings = HCSettings.getInstance(getApplicationContext());
		btnLogin = (Button) findViewById(R.id.btn_logout);
        btnLogin.setOnClickListener(this);

        lbTopMessageLine = (TextView) findViewById(R.id.lb_top_message_line);
        lbUserName = (TextView) findViewById(R.id.lb_user_name);
        lbBottomMessage = (TextView) findViewById(R.id.lb_bottom_message_line);
        TextView title = (TextView) findViewById(R.id.txt_navigation_title);
        title.setText(context.getString(R.string.twitter));
        View logo = findViewById(R.id.lt_service_icon);
        logo.setBackgroundResource(R.drawable.icon_twitter_setting);
		
		// The Handler is created on the UI thread, which lets the worker threads in getTwitter and
		// sendTwitterPin post view and dialog work back to it.
		handleEvent = new Handler();
		updateState();
		
		// updateState has just set the button text from the stored token, so the flow starts here
		// only when no access token is saved.
		if(btnLogin.getText().equals(getParent().getString(R.string.login)))
		{
			getTwitter(null);
		}
	}
	
	@Override
	protected void onButtonDone() {
		((HCActivityGroupTemplate)getParent()).back();
	}
	
	/** used to trigger oauth dialog */
	public void getTwitter(View v){
		// A new client is built on each call and kept in the field, so sendTwitterPin later
		// exchanges the PIN on the same object that holds the consumer key and the request token.
		twitterConnection = new TwitterFactory().getInstance();

		new Thread(new Runnable() {
			public void run(){
				// With a stored token, the client is only configured from HCSettings, and no
				// dialog or UI update follows. Without one, a request token is fetched over the
				// network, which is why this runs off the UI thread.
				if(settings.getTwitterAccessToken() != null) {
					// when access token already stored
					// use it instead of starting dialog
					twitterConnection.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
					twitterConnection.setOAuthAccessToken(new AccessToken(settings.getTwitterAccessToken(), settings.getTwitterAccessTokenSecret()));
				} else
					try {
						twitterConnection.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
						requestToken = twitterConnection.getOAuthRequestToken("");
						handleEvent.post(new Runnable() {
							public void run() {
								webViewDialog(requestToken.getAuthorizationURL(), 0);
							}
						});
					} catch (TwitterException e) {
						e.printStackTrace();
						// On failure the user gets the not-logged-in toast and no authorization
						// dialog opens.
						handleEvent.post(new Runnable() {
							public void run() {
								Toast.makeText(context, context.getString(R.string.you_are_not_logged_in_to_twitter), Toast.LENGTH_LONG).show();
							}
						});
					}
			}
		}).start();

	}

    private void webViewDialog(String url, int type) {
        final HCTwitterLoginDialog dialog = new HCTwitterLoginDialog(getParent(), url);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                // If the dialog closes before the PIN page has shown, nothing happens and the user
                // stays logged out. If the page showed but no PIN was captured, the manual-entry
                // dialog takes over.
                if (dialog.hasShownPIN()) {
                    if(dialog.getPinCode() != null)
                    {
                        sendTwitterPin(dialog.getPinCode());
                    } else {
                        twitterPinCodeDialog();
                    }
                }
            }
        });

        dialog.show();
        }

        // use to confirm pin code and store data
    private void sendTwitterPin (String pinString) {

		// This progress dialog cannot be cancelled and is dismissed only in the posted callback,
		// so it blocks input until the exchange ends, whether it succeeds or fails.
		final ProgressDialog progress = ProgressDialog.show(
                getParent(), null, getParent().getString(R.string.logging_in), false, false);
		final String pin = pinString;
		new Thread(new Runnable() {
			@Override
			public void run() {	
				String name = null;
				// Reset first so that a failed exchange leaves it null, which the posted callback
				// reads as failure.
				accessToken = null;
				try {
					accessToken = twitterConnection.getOAuthAccessToken(requestToken, pin);
					name  = twitterConnection.getScreenName();
				} catch (TwitterException te) {
					// A 401 is not printed, while other errors are. If the exchange succeeds but
					// getScreenName throws, accessToken stays set and the login is stored with a
					// null name.
					if (401 == te.getStatusCode()) {
					} else {
						te.printStackTrace();
					}
				}
				final String login = name;
				handleEvent.post(new Runnable() {
					public void run() {
						progress.dismiss();
						if (accessToken != null) {
							// Token, secret and screen name are saved before updateState, which
							// reads them back to switch to the logged-in view.
							settings.setTwitterAccessToken(accessToken.getToken());
							settings.setTwitterAccessSecret(accessToken.getTokenSecret());
							settings.setTwitterName(login);
                            updateState();
						} else {
							Toast.makeText(context, context.getString(R.string.you_are_not_logged_in_to_twitter), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
	
	/** used to let the user enter the PIN code manually */
	public void twitterPinCodeDialog(){
		LinearLayout pinHolder = new LinearLayout(context);
		pinHolder.setGravity(Gravity.CENTER);

		final EditText editPinCode = new EditText(context);
		// Limits the manual PIN field to 20 characters.
		HCUtils.setMaxCharsToEditText(editPinCode, 20);
		editPinCode.setGravity(Gravity.CENTER);
		editPinCode.setHint(context.getString(R.string.pin_code));
		editPinCode.setWidth(200);	
		pinHolder.addView(editPinCode);
		
		AlertDialog.Builder twitterPinDialog = new AlertDialog.Builder(context);
		twitterPinDialog.setView(pinHolder)
			.setTitle(context.getString(R.string.twitter_pin_code_entry))
			.setMessage(context.getString(R.string.please_enter_displayed_twitter_code))
			.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	     		public void onClick(DialogInterface dialog, int whichButton) {	     			
                    // Empty input shows a toast and reopens this same dialog, so the user stays in
                    // this loop until entering a PIN or pressing cancel.
                    if(editPinCode.getText().toString() != null && !editPinCode.getText().toString().equals(""))
                    {
                        sendTwitterPin(editPinCode.getText().toString());
                    } else {
                        Toast.makeText(context,
                                context.getString(R.string.pin_code_is_required),
                                Toast.LENGTH_SHORT).show();
                        twitterPinCodeDialog();
                    }
	        	}
	     	} )
	     	.setNegativeButton(context.getString(R.string.cancel_in_an_alert), new DialogInterface.OnClickListener() {
	     		// Cancel only shows a reminder toast; nothing is stored, so the screen stays
	     		// logged out.
	     		public void onClick(DialogInterface dialog, int whichButton) {
	     			Toast.makeText(context,
	     					context.getString(R.string.to_share_your_videos_please_complete_login_next_time),
	    					Toast.LENGTH_LONG).show();
	        	}
	     	} )
	     	.show();	
		
	}	

	@Override
	public void onClick(View v) {
		// The button text acts as the state flag: the login text starts the flow, and any other
		// text logs out. Logging out nulls the three stored values and sets the same logged-out
		// view that updateState builds when no token exists.
		if(btnLogin.getText().equals(getParent().getString(R.string.login))){
			getTwitter(null);
		} else {
			settings.setTwitterAccessSecret(null);
			settings.setTwitterAccessToken(null);
			settings.setTwitterName(null);
			lbTopMessageLine.setVisibility(View.GONE);
			lbUserName.setVisibility(View.GONE);
			lbBottomMessage.setVisibility(View.VISIBLE);
			btnLogin.setText(getParent().getString(R.string.login));
			lbBottomMessage.setText(context.getString(R.string.you_are_not_logged_in_to_twitter));
		}
	}

	@Override
	public void onAttachedToWindow() {
		// The state is refreshed both on attach and on resume, so values stored while the screen
		// was hidden appear when it returns.
		updateState();
		super.onAttachedToWindow();
	}

	@Override
	protected void onResume() {
		updateState();
		super.onResume();
	}
	
	@Override
	protected void onApplyTheme(HCThemeType themeType) {
		super.onApplyTheme(themeType);
		// Themes all three status labels, whichever of them is currently visible.
		HCUtils.applyThemeToTextViews(themeType, new TextView[]{lbTopMessageLine, lbBottomMessage, lbUserName});
	}


	private void updateState()
	{
		// Only the token decides the state. The stored name can be null after the case noted in
		// sendTwitterPin, and it is then passed to setText as is.
		if(settings.getTwitterAccessToken() == null)
		{
			lbTopMessageLine.setVisibility(View.GONE);
			lbUserName.setVisibility(View.GONE);
			lbBottomMessage.setVisibility(View.VISIBLE);
			btnLogin.setText(getParent().getString(R.string.login));
			lbBottomMessage.setText(context.getString(R.string.you_are_not_logged_in_to_twitter));
		}
		else
		{
			lbTopMessageLine.setVisibility(View.VISIBLE);
			lbUserName.setVisibility(View.VISIBLE);
			lbBottomMessage.setVisibility(View.GONE);
			lbTopMessageLine.setText(context.getString(R.string.you_are_logged_in_to_twitter_as));
			lbUserName.setText(settings.getTwitterName());
			btnLogin.setText(getParent().getString(R.string.logout));
		}
	}
}
