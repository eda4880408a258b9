/*
 * Shows the user's social-network friends in a pull-to-refresh list that can be filtered by name,
 * and lets the user open a friend's preview, hide or show a friend, or send an invitation.
 * synchronizeFriends starts a chain through HCServerApi: Facebook first when a Facebook token
 * exists, followed by mixi (appended, not replacing) when Japanese services are enabled and a mixi
 * token exists; otherwise mixi alone replaces the list. Each CallBackListener rebuilds the shared
 * friends list and stores it in HCDataBase, and when the chain ends filterFriendsByText pushes a
 * sorted, filtered copy to the adapter. Background threads hand every UI change back through the
 * handler, which is created with the activity and so posts to the UI thread.
 */
package com.ixsatix.hcfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.adapter.FriendsListAdapter;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.hcsettings.HCSettingsGroupActivity;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.preview.HCWebPreviewActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.example.android.network.ApiRequestUtils;
import org.example.android.oauth.OAuthClient;
import org.example.android.oauth.OAuthToken;
import org.example.android.oauth.OAuthTokenStore;
import org.example.android.oauth.TokenExpiredException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCFriendsActivity extends HCActivityTemplate {
	private Button refreshButton;
	private PullToRefreshListView listView;
	private FriendsListAdapter adapter;
	private HCSettings settings;
	private ProgressDialog progressDialog = null;
	/**
	 * friends holds the unfiltered result of the latest sync chain; filteredFriends is the sorted
	 * subset shown on screen, and the same list instance is cleared and handed to the adapter on
	 * every filter pass.
	 */
	private ArrayList<HCFriendData> friends = new ArrayList<HCFriendData>();
	private ArrayList<HCFriendData> filteredFriends = new ArrayList<HCFriendData>();
	/**
	 * Pending hide or show request carried into the next sync call; onPressedHide and
	 * onPressedShow set one and null the other, and both are reset to null whenever a sync chain
	 * finishes or fails.
	 */
	private String blockedID = null;
	private String unblockedID = null;
	private Facebook facebook = null;
	private Handler handler = new Handler();
	private EditText filterEdit = null;
	
	public static final String SHOULD_START_WITH_INVITATIONS = "SHOULD_START_WITH_INVITATIONS";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.hc_feed_friends_activity_one_list);
        // getParent() is used as the Context throughout, so this activity expects to be hosted
        // inside a parent group activity.
        settings = HCSettings.getInstance(getParent());
        
        refreshButton = (Button) findViewById(R.id.btn_friends_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronizeFriends();
			}
		});
        
        listView = (PullToRefreshListView) findViewById(R.id.list_friends);
        adapter = new FriendsListAdapter(getParent());
        adapter.setListener(new AdapterListener());
        
        filterView = LayoutInflater.from(getParent()).inflate(R.layout.search_edit, null);
        filterEdit = (EditText) filterView.findViewById(R.id.edit_filter);
        HCUtils.setMaxCharsToEditText(filterEdit, HCSettings.MEDIUM_TEXT_LENGTH);
        // Filtering runs on every keystroke, re-reading the whole friends list each time.
        filterEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterFriendsByText("" + s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        listView.setAdapter(adapter);
        // The search header starts hidden and is not attached to the list; onKeyUp attaches or
        // detaches it when the search key is pressed.
        filterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new ScrollPopupAdapter() {
			
			@Override
			public void wantsToShowSomeTextInPopup(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Guards against a first visible index beyond the adapter's rows, then shows the
				// first letter of that friend's name as a fast-scroll hint.
				if (adapter.getCount() > firstVisibleItem && adapter.getItem(firstVisibleItem) != null) {
					String upperChar = ((HCFriendData) adapter.getItem(firstVisibleItem)).getName();
					if (upperChar != null && upperChar.length() > 0 && getParent() != null && getParent() instanceof HCActivityGroupTemplate) {
						((HCActivityGroupTemplate) getParent()).showListPopupWithText(upperChar.substring(0, 1));
					}
				}
			}
			
			@Override
			public void wantsToRemovePopup() 
			{
				if (getParent() != null && getParent() instanceof HCActivityGroupTemplate) {
					((HCActivityGroupTemplate) getParent()).removeListPopup();
				}
			}
		});
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				synchronizeFriends();
			}
		});
        
        // A sync is started as soon as the screen is created, so the list is filled without user
        // action when a token is present.
        synchronizeFriends();
    }
    
    @Override
    protected void onButtonDone() 
    {
    	 // The keyboard is hidden and focus cleared before the base class handles Done, so the
    	 // soft input does not stay open over the list.
    	 InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
         inputManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
         filterEdit.clearFocus();
    	super.onButtonDone();
    }
    
    @Override
    protected String getPathForHelpAction()
    {
    	return "friends_all";
    }

    /**
     * Facebook invites post to the friend's feed through the Facebook client; mixi invites send a
     * JSON message to the mixi outbox with the friend's ID as the only recipient. Both run the
     * network call on a new thread and report back through toasts posted to the handler.
     */
    private void doFriendInvite(final HCFriendData friend)
    {
    	if(friend.getType().equals(HCFriendData.FriendType.Facebook)) {
    		// first init facebook and set token    	
    		if(facebook == null) {
	    		facebook = Util.getFacebookClient();
	    		facebook.setAccessToken(settings.getFacebookAccessToken());
    		}
    		
    		String invitingInProgress = getApplicationContext().getString(R.string.inviting_in_progress);
    		progressDialog = ProgressDialog.show(getParent(), null, invitingInProgress, false, false);
    		
    		new Thread(new Runnable() 
    		{
				@Override
				public void run() 
				{
					Bundle parameters = new Bundle();
			    	Context context = getApplicationContext();
			    	parameters.putString("description", context.getString(R.string.join_me_on_highlightcam_detail));
			    	parameters.putString("link", settings.getApplicationURL());
			    	parameters.putString("name", context.getString(R.string.join_me_on_highlightcam));
			    	parameters.putString("picture", context.getString(R.string.url_to_hc_icon_for_facebook_post));
			    	
					try {
						// Graph path is the friend's ID followed by /feed, so a friend with ID 123
						// is posted to 123/feed.
						facebook.request(friend.getID() + "/feed", parameters, "POST");
						
						// post success
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								// Once set, onPressedInvite skips its confirmation dialog for
								// every later invite.
								settings.setWasFriendInvitation(true);
								String inviteDone = String.format(getApplicationContext().getString(R.string.friend_was_invited), friend.getName());
								Toast.makeText(getParent(), inviteDone , Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getParent(), getParent().getString(R.string.failed_to_invite) + " " + friend.getName(), Toast.LENGTH_SHORT).show();
							}
						});
					}
					
					progressDialog.dismiss();				
				}
			}).start();    
    	} else { // MIXI POST
    		// Reuses a progress dialog that is already showing instead of stacking a second one.
    		if(progressDialog == null || !progressDialog.isShowing()) {
    			progressDialog = ProgressDialog.show(getParent(), null, getText(R.string.sharing_in_progress), false, false);
    		}
			final ResponseHandler<Void> responseHandler = new ResponseHandler<Void>() {
		        /** {@inheritDoc} */
		        @Override
		        public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		            
		        	// The dialog is closed before the status check so it goes away on every
		        	// response, including the ones that throw below.
		        	if(progressDialog != null) {
		        		progressDialog.dismiss();
		        		progressDialog = null;
		        	}
		        	
		        	if (response == null) {
		                throw new NullPointerException("response is null");
		            }
		            final int status = response.getStatusLine().getStatusCode();
		            switch (status) {
		            case HttpURLConnection.HTTP_OK:
		            	settings.setWasFriendInvitation(true);
						final String inviteDone = String.format(getApplicationContext().getString(R.string.friend_was_invited), friend.getName());
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getParent(), inviteDone , Toast.LENGTH_SHORT).show();
							}
						});
		            	return null;
		            case HttpURLConnection.HTTP_UNAUTHORIZED:
		                // The expiry flag from the response is stored in the exception; the thread
		                // below catches TokenExpiredException and asks the user to log in to mixi
		                // again.
		                final boolean tokenExpired = OAuthClient.isTokenExpiredResponse(response);
		                throw new TokenExpiredException("invalid token", tokenExpired);
		            default:
		                throw new HttpResponseException(status, "unexpected response: "
		                    + response.getStatusLine().toString() + ": "
		                    + EntityUtils.toString(response.getEntity()));
		            }
		        }
		    };
		    
		    new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						JSONObject body = new JSONObject();
						body.put("title", getParent().getString(R.string.join_me_on_highlightcam));
						body.put("body", getParent().getString(R.string.join_me_on_highlightcam_detail) + " " + settings.getApplicationURL());
						JSONArray array = new JSONArray();
				    	array.put(friend.getID());

				    	body.put("recipients", array);
				        
						// Posts the message body with the token kept in OAuthTokenStore; the
						// response is routed to responseHandler above.
						ApiRequestUtils.doPostRequest("https://api.mixi-platform.com/2/messages/@me/@self/@outbox", body, 
								responseHandler, new OAuthTokenStore(getParent()));
					}
					catch (TokenExpiredException e) {
						// Both failure paths close the dialog and show their toast on the UI
						// thread.
						dismissProgressDialog();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getParent(), R.string.your_mixi_token_has_expired_please_relogin, Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch (Exception e) {
						e.printStackTrace();
						dismissProgressDialog();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getParent(), getParent().getString(R.string.failed_to_invite) + " " + friend.getName(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
    	}

    }
    
    /**
     * Clearing the field after dismissing lets the mixi invite path detect that no dialog is
     * showing and open a new one.
     */
    private void dismissProgressDialog()
    {
    	if(progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }

    /**
     * Runs only if at least one usable token exists: a Facebook token, or a mixi token while
     * Japanese services are enabled. The refresh button is made unclickable until a callback or
     * failure path re-enables it, and Facebook is preferred as the first step of the chain.
     */
    private void synchronizeFriends()
    {
    	if(settings.getFacebookAccessToken() != null || (HCUtils.shouldShowJapaneeseServices(getParent()) && settings.getMixiAccessToken() != null)) {		
			refreshButton.setClickable(false);
	
			String downloadingFromServer = getApplicationContext().getString(R.string.getting_friends_list);
			progressDialog = ProgressDialog.show(getParent(), null, downloadingFromServer, false, false);
			
			// Puts the pull-to-refresh header into its refreshing state for both button and
			// on-create syncs; each end path calls onRefreshComplete.
			listView.prepareForRefresh();
			
			if(settings.getFacebookAccessToken() != null) {
				synchronizeFacebookFriends();
			} else {
				// synchronize mixi friends in case if user doesn't use facebook
				synchronizeMixiFriends(true);
			}
    	} else {
    		Toast.makeText(getParent(), getParent().getString(R.string.please_login_to_facebook_under_settings_sharing), Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void synchronizeFacebookFriends()
    {
    	// A Facebook sync starts the chain, so its results replace the existing friends list.
    	boolean clearFriends = true;
    	// The pending blockedID and unblockedID go out with this request, so a hide or show press
    	// is applied in the same round trip.
    	HCServerApi.getInstance().syncFacebookFriends(settings.getFacebookID(),
    			settings.getFacebookName(),
    			settings.getFacebookAccessToken(), 
    			blockedID, 
    			unblockedID, 
    			new CallBackListener(HCFriendData.FriendType.Facebook, clearFriends));
    }
    
    /**
     * Seeds OAuthTokenStore from settings when the store holds no access token, then obtains a
     * valid token through ApiRequestUtils off the UI thread. clearFriends is false when this
     * follows a Facebook sync, so mixi entries are added after the Facebook ones.
     */
    private void synchronizeMixiFriends(final boolean clearFriends)
    {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OAuthTokenStore tokenStore = new OAuthTokenStore(getParent());
					
					if(tokenStore.getToken().accessToken == null) {
						OAuthToken token = new OAuthToken();
						token.accessToken = settings.getMixiAccessToken();
						token.expiresOn = settings.getMixiExpiration();
						token.refreshToken = settings.getMixiRefreshToken();
						tokenStore.setToken(token);
					}
					
					final OAuthToken token = ApiRequestUtils.getValidAccessToken(tokenStore);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							// With a token the server sync starts; without one the chain ends, the
							// user is logged out of mixi and asked to log in again.
							if(token != null && token.accessToken != null) {
								//get mixi informations
								HCServerApi.getInstance().syncMixiFriends(settings.getMixiID(),
										settings.getMixiName(),
										token.accessToken,
										blockedID, 
						    			unblockedID,
						    			new CallBackListener(HCFriendData.FriendType.Mixi, clearFriends));
								listView.prepareForRefresh();
							} else {
								// Same cleanup as requestDidFail: redisplay the current list with
								// the active filter, re-enable the button, drop the pending IDs
								// and end the refresh.
								filterFriendsByText(filterEdit.getText().toString());
								refreshButton.setClickable(true);
								progressDialog.dismiss();
								blockedID = null;
								unblockedID = null;
								listView.onRefreshComplete();
								// force relogin
								HCUtils.logoutFromMixi(getParent());
								
								Toast.makeText(getParent(), R.string.your_mixi_token_has_expired_please_relogin, Toast.LENGTH_SHORT).show();
							}
						}
						
					});
				} catch (Exception e) {
					// Any exception while getting the token ends the chain with the same cleanup
					// but without logging out.
					handler.post(new Runnable() {
						@Override
						public void run() {
							filterFriendsByText(filterEdit.getText().toString());
							refreshButton.setClickable(true);
							progressDialog.dismiss();
							blockedID = null;
							unblockedID = null;
							listView.onRefreshComplete();
						}
					});
				}
				
			}
		}).start();
		
    }
    
    /**
     * type stamps every friend parsed from the response; shouldClearFriends decides whether the
     * response replaces or extends the friends list.
     */
    private class CallBackListener extends HCServerApi.Listener
    {
    	private HCFriendData.FriendType type;
    	private boolean shouldClearFriends = true;
    	
    	public CallBackListener(HCFriendData.FriendType type, boolean shouldClearFriends)
    	{
    		this.type = type;
    		this.shouldClearFriends = shouldClearFriends;
    	}
    	
		@Override
		public void requestDidFinish(JSONObject response) 
		{
			refreshButton.setClickable(true);
			
			// Set after any successful sync, whether Facebook or mixi.
			settings.setFacebookFriendsSynchronized(true);
			
			JSONArray friendsJSON = null;

			// Replace-or-append: with 10 Facebook friends followed by a mixi response of 5, the
			// Facebook pass clears and adds 10 and the mixi pass adds 5, giving 15.
			if(shouldClearFriends) {
				friends.clear();
			}
			
			try {
				// A missing all_friend_list leaves friendsJSON null, so nothing is added; a
				// malformed single entry is skipped without stopping the loop.
				friendsJSON = response.getJSONArray("all_friend_list");
			} catch (JSONException e1) {}
			
			if(friendsJSON != null) {
				// including pure friends
				for(int i = 0; i < friendsJSON.length(); ++i) {
					try {
						JSONObject jobject = friendsJSON.getJSONObject(i);
						HCFriendData friend = new HCFriendData();	
						friend.setID(jobject.getString("id"));
						friend.setName(jobject.getString("name"));
						friend.setType(type);
						
						friends.add(friend);
					} catch (JSONException e) {}
				}
			}
			
			// "hcFriendIds" collects the IDs of friends who use HC, and "blockedFriendIds" collects the
			// IDs of blocked friends.
			HashSet<String> hcFriendIds = new HashSet<String>();
			// Sets give constant-time lookups in the flag loop below; a missing array simply
			// leaves its set empty, so the matching flags become false.
			HashSet<String> blockedFriendIds = new HashSet<String>();
			
			try {
				JSONArray hcIDS = response.getJSONArray("hc_friend_ids");
				for(int i = 0; i < hcIDS.length(); ++i) {
					// collect the IDs of friends who use HC
					hcFriendIds.add(hcIDS.getString(i));
				}
			} catch (JSONException e) {
			}
			
			try {
				JSONArray hcBlockedIDS = response.getJSONArray("blocked_hc_friend_ids");
				for(int i = 0; i < hcBlockedIDS.length(); ++i) {
					// collect the IDs of blocked HC friends
					blockedFriendIds.add(hcBlockedIDS.getString(i));
				}
			} catch (JSONException e) {
			}
			
			for(HCFriendData friend : friends) {
				friend.setHCFriend(hcFriendIds.contains(friend.getID()));
				friend.setBlocked(blockedFriendIds.contains(friend.getID()));
			}
			
			// The whole list, including entries kept from an earlier pass, is stored in HCDataBase
			// after each response.
			HCDataBase.getInstance().setFriends(friends);

			// Decides whether the chain continues: only a Facebook response can lead on to mixi,
			// so a mixi response always ends it.
			if(type.equals(HCFriendData.FriendType.Facebook) 
					&& HCUtils.shouldShowJapaneeseServices(getParent()) && settings.getMixiAccessToken() != null) {
				// continue synchronizing mixi friends
				synchronizeMixiFriends(false);
			} else {
				// The current filter text is reapplied so an open search keeps narrowing the
				// refreshed list.
				filterFriendsByText(filterEdit.getText().toString());
				progressDialog.dismiss();
				blockedID = null;
				unblockedID = null;
				
				listView.onRefreshComplete();
			}
		}
		
		@Override
		public void requestDidFail(Exception e) {
			// On failure the friends list is left as it was, so the previous results stay visible.
			filterFriendsByText(filterEdit.getText().toString());
			refreshButton.setClickable(true);
			progressDialog.dismiss();
			blockedID = null;
			unblockedID = null;
			listView.onRefreshComplete();
		}	
    }
    
    /**
     * Null or empty text shows every friend; otherwise the match is a case-insensitive substring,
     * so "an" keeps both "Anna" and "Dan". Sorting uses String.compareTo, which is case-sensitive:
     * "Zoe" sorts before "adam" because uppercase letters order first.
     */
    private void filterFriendsByText(String text)
    {
    	filteredFriends.clear();
    	
    	if(text == null || text.length() == 0) {
    		filteredFriends.addAll(friends);
    	} else {
	    	for (HCFriendData friend : friends) {
				if(friend.getName().toLowerCase().contains(text.toLowerCase())) {
					filteredFriends.add(friend);
				}
			}
    	}
    	
    	Collections.sort(filteredFriends, new Comparator<HCFriendData>() {
    		@Override
    		public int compare(HCFriendData lhs, HCFriendData rhs) 
    		{
    			return lhs.getName().compareTo(rhs.getName());
    		}
    	});
    	
    	adapter.setFriends(filteredFriends);
    }
    
    private class AdapterListener extends FriendsListAdapter.Listener
    {
		private AdapterListener()
		{}
		
		@Override
		public void onPressedAvatar(HCFriendData data) 
		{
			// The friend's ID goes in a facebookID or mixiID extra chosen by its type, with the
			// name as the title.
			Intent i = new Intent();
			i.setClass(getParent(), HCWebPreviewActivity.class);
			if(data.getType().equals(HCFriendData.FriendType.Facebook)) {
				i.putExtra("facebookID", data.getID());
			} else if(data.getType().equals(HCFriendData.FriendType.Mixi)) {
				i.putExtra("mixiID", data.getID());
			}
			
			i.putExtra("title", data.getName());
			
			// Inside a feed or settings group the preview is started through the group with the
			// tag webPreviewActivity; otherwise the parent starts it directly.
			if(getParent() instanceof HCFeedGroupActivity) {
				getHCFeedGroupActivity().startActivity(i, "webPreviewActivity");
			} else if(getParent() instanceof HCSettingsGroupActivity) {
				((HCSettingsGroupActivity)getParent()).startActivity(i, "webPreviewActivity");
			} else {
				getParent().startActivity(i);
			}	
		}

		@Override
		public void onPressedHide(HCFriendData data) 
		{
			// Hiding sets blockedID and clears unblockedID, marks the feed for refresh, and
			// resyncs so the ID is sent with the next request.
			unblockedID = null;
			blockedID = data.getID();
			HCSettings.getInstance(getParent()).setShouldRefreshFeed(true);
			synchronizeFriends();
		}

		@Override
		public void onPressedShow(HCFriendData data) 
		{
			// Mirror of onPressedHide: unblockedID is sent with the resync instead.
			blockedID = null;
			unblockedID = data.getID();
			HCSettings.getInstance(getParent()).setShouldRefreshFeed(true);
			synchronizeFriends();
		}

		@Override
		public void onPressedInvite(final HCFriendData friend)
		{
			// The first invite asks for confirmation, with a wall-post or message wording chosen
			// by the friend's type; after one successful invite the flag lets later invites go
			// straight through.
			if(settings.wasFriendInvitation()) {
				doFriendInvite(friend);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
				Context context = getApplicationContext();
				
				builder.setMessage(context.getString(
						(friend.getType().equals(HCFriendData.FriendType.Facebook)? 
								R.string.we_will_post_to_your_friends_wall
							:   R.string.we_will_send_a_message_to_your_friend)))
				       .setCancelable(false)
				       .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {
				        	   doFriendInvite(friend);
				           }
				       })
				       .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
    }
    
    @Override
    protected void onApplyTheme(HCThemeType theme)
    {
    	super.onApplyTheme(theme);
    	// Rows are redrawn so the list picks up the new theme.
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	// The search key toggles the filter header. The adapter is detached and reattached around
    	// addHeaderView and removeHeaderView, since older ListView versions accept header changes
    	// only while no adapter is set. Closing the header also clears the text and restores the
    	// full list.
    	if(keyCode == KeyEvent.KEYCODE_SEARCH) {
    		if(filterView.getVisibility() == View.GONE) {
    			filterView.setVisibility(View.VISIBLE);
    			listView.setAdapter(null);
    			listView.addHeaderView(filterView);
    			listView.setAdapter(adapter);
    		} else {
    			listView.setAdapter(null);
    			listView.removeHeaderView(filterView);
    			listView.setAdapter(adapter);
    			filterView.setVisibility(View.GONE);
    			filterEdit.setText("");
    			filterFriendsByText("");
    		}
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Casts the parent without checking its type; onPressedAvatar calls it only after confirming
     * the parent is an HCFeedGroupActivity.
     */
    private HCFeedGroupActivity getHCFeedGroupActivity()
    {
    	Activity parent = getParent();
    	return (parent == null ? null : ((HCFeedGroupActivity)getParent()));
    }
}
