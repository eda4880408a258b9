/*
 * Lets the user choose friends to tag on a share, starting from friend IDs passed in the launching
 * intent. On creation and on pull-to-refresh it asks the server to sync Facebook friends; the
 * callback fills friends, and the current filter text narrows that into filteredFriends for the
 * adapter. Selection callbacks from the adapter record only differences from the starting tags, in
 * friendsToTag and friendsToUntag. Leaving through done or back broadcasts those differences and
 * steps back in the parent HCShareGroupActivity, and the search key toggles a filter header above
 * the list.
 */
package com.ixsatix.hcshare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.adapter.FriendsTagListAdapter;
import com.ixsatix.adapter.ScrollPopupAdapter;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.preview.HCWebPreviewActivity;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCShareTagFriendsActivity extends HCActivityTemplate
{
	public static final String EXTRA_TAGGED_FRIENDS = "tagged_friends";
	
	private PullToRefreshListView listView;
	private FriendsTagListAdapter adapter;

	private ProgressDialog progressDialog = null;
	private HCSettings settings;
	
	private ArrayList<HCFriendData> friends = new ArrayList<HCFriendData>();
	private ArrayList<HCFriendData> filteredFriends = new ArrayList<HCFriendData>();
	/**
	 * IDs already tagged when the screen opened; only onCreate adds to it, so it stays the
	 * baseline that pending changes are measured against.
	 */
	private HashSet<String> taggedFriendsIDs = new HashSet<String>();
	/**
	 * Pending changes keyed by friend ID: friendsToTag only holds IDs not in taggedFriendsIDs,
	 * friendsToUntag only holds IDs in it, and onSelectedFriend removes an ID from one map before
	 * it can enter the other, so no ID is in both.
	 */
	private HashMap<String, HCFriendData> friendsToTag = new HashMap<String, HCFriendData>();
	private HashMap<String, HCFriendData> friendsToUntag = new HashMap<String, HCFriendData>();

	private EditText filterEdit = null;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.hc_feed_friends_activity_one_list);
        
        settings = HCSettings.getInstance(getParent());
        
        listView = (PullToRefreshListView)findViewById(R.id.list_friends);
        
        adapter = new FriendsTagListAdapter(getParent());
        adapter.setListener(new AdapterListener());
        
        String [] ids = getIntent().getStringArrayExtra(EXTRA_TAGGED_FRIENDS);
        if(ids!=null)
        	for (String id : ids)
        		taggedFriendsIDs.add(id);
        
        // The adapter gets its own set, so selection changes it makes to that set leave
        // taggedFriendsIDs untouched.
        HashSet<String> selected = new HashSet<String>();
        selected.addAll(taggedFriendsIDs);
        
        adapter.setSelectedIDs(selected);
        
        // The filter header is built once and kept hidden; onKeyUp attaches it to the list only
        // when the search key is pressed.
        filterView = LayoutInflater.from(getParent()).inflate(R.layout.search_edit, null);
        filterEdit = (EditText)filterView.findViewById(R.id.edit_filter);
        HCUtils.setMaxCharsToEditText(filterEdit, HCSettings.MEDIUM_TEXT_LENGTH);
        
        filterEdit.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Every keystroke rebuilds the filtered list from the full friends list.
            	filterFriendsByText("" + s);
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
        
        listView.setAdapter(adapter);
        
        filterView.setVisibility(View.GONE);
        
        listView.setOnScrollListener(new ScrollPopupAdapter()
	    {
			public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Guards against a first visible index past the adapter's end; the popup shows the
				// first letter of the top visible name, so "Alice" shows "A".
				if( adapter.getCount() > firstVisibleItem && 
					adapter.getItem(firstVisibleItem) != null)
				{
					String text = ((HCFriendData)adapter.getItem(firstVisibleItem)).getName();
					if(text != null && text.length() > 0 && 
							getParent() != null && getParent() instanceof HCActivityGroupTemplate)
					{
						((HCActivityGroupTemplate)getParent()).showListPopupWithText(text.substring(0, 1));
					}
				}
			}
			public void wantsToRemovePopup() 
			{
				if(getParent() != null && getParent() instanceof HCActivityGroupTemplate)
				{
					((HCActivityGroupTemplate)getParent()).removeListPopup();
				}
			}
		});
        
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
        {
            public void onRefresh() 
            {
            	synchronizeFacebookFriends();
            }
        });
        
        // Without a Facebook access token this only shows a toast and the list stays empty.
        synchronizeFacebookFriends();
    }
    
	@Override
	public void onBackPressed() 
	{
		// Back runs the same path as done, so leaving with back also broadcasts pending changes.
		onButtonDone();
	}
	
    @Override
	protected void onButtonDone()
    {
    	InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        filterEdit.clearFocus();
        
        //Broadcast the friends to tag and untag
		if(friendsToTag.size()>0||friendsToUntag.size()>0)
		{
			Intent i = new Intent("com.ixsatix.tagged_friends_notification");
			
	        if(friendsToTag.size()>0)
	        {
	        	// The array is sized to the map so toArray fills it in place.
	        	HCFriendData [] friendData = new HCFriendData[friendsToTag.size()];
	        	friendsToTag.values().toArray(friendData);
	        	i.putExtra("friends_to_tag", friendData);
	        }
	        if(friendsToUntag.size()>0)
	        {
	        	HCFriendData [] friendData = new HCFriendData[friendsToUntag.size()];
	        	friendsToUntag.values().toArray(friendData);
	        	i.putExtra("friends_to_untag", friendData);
	        }
			 
	     	getHCShareGroupActivity().sendBroadcast(i);
		}
	     	
    	// Navigation back happens whether or not a broadcast was sent.
    	getHCShareGroupActivity().back();
    }
    
    @Override
	protected String getPathForHelpAction() {
			return "friends_tag";
	}
    
    private void synchronizeFacebookFriends()
    {
    	if(settings.getFacebookAccessToken()!=null)
    	{
        	String downloadingFromServer = getApplicationContext().getString(R.string.getting_friends_list);
        	// The dialog is not cancelable, so it stays up until one of the callback methods
        	// dismisses it.
        	progressDialog = ProgressDialog.show( getParent(), null, downloadingFromServer, false, false );
        	HCServerApi.getInstance().syncFacebookFriends(settings.getFacebookID(),
        			settings.getFacebookName(), 
        			settings.getFacebookAccessToken(),
        			null, null, new CallBackListener());
        	
        	// Puts the list header into its refreshing state, which both callback methods end with
        	// onRefreshComplete.
        	listView.prepareForRefresh();
    	} else {
    		Toast.makeText(getParent(), getParent().getString(R.string.please_login_to_facebook_under_settings_sharing), Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
    private void filterFriendsByText(String text)
    {    	
    	// Rebuilt from scratch each time; null or empty text shows every friend, otherwise names
    	// match by case-insensitive substring, so "al" matches both "Alice" and "Sal".
    	filteredFriends.clear();
    	
        if(text == null || text.length() == 0)
        {
        	filteredFriends.addAll(friends);
        }
        else
        {
        	for (HCFriendData friend : friends)
        		if (friend.getName().toLowerCase().contains(text.toLowerCase()))
        			filteredFriends.add(friend);
        }
        
        adapter.setFriends(filteredFriends);
    }
    
    @Override
	protected void onApplyTheme(HCThemeType themeType)
	{
		super.onApplyTheme(themeType);
		// Redraws the rows so they pick up the new theme.
		adapter.notifyDataSetChanged();
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_SEARCH) 
	    {
	    	if(filterView.getVisibility()==View.GONE)
	    	{
	    		filterView.setVisibility(View.VISIBLE);
	    		
		        FriendsTagListAdapter temp = adapter;
		        
		        // Headers are changed while no adapter is set, since older ListView versions only
		        // accept addHeaderView before setAdapter.
		        listView.setAdapter(null);
		        listView.addHeaderView(filterView);
		        listView.setAdapter(temp);
	    	}else{
		        FriendsTagListAdapter temp = adapter;
		        
	    		listView.setAdapter(null);
	    		listView.removeHeaderView(filterView);
	    		listView.setAdapter(temp);
	    		
	    		filterView.setVisibility(View.GONE);
	    		// Hiding the filter clears its text and refilters with an empty string, so the
	    		// whole friends list shows again.
	    		filterEdit.setText("");
	    		
	    		filterFriendsByText("");
	    	}
	    }
	    return super.onKeyUp(keyCode, event);
	}
    
	private class CallBackListener extends HCServerApi.Listener
	{
		public void requestDidFinish(JSONObject response) 
    	{
    		// Marked as synchronized as soon as any response arrives, even one without a friend
    		// list.
    		settings.setFacebookFriendsSynchronized(true);
    		
    		//get all_friend_list and parse from JSON
        	JSONArray friendsArray = null;
    		try 
    		{
    			// A missing "all_friend_list" leaves friendsArray null, and the previous friends
    			// list is kept.
    			friendsArray = response.getJSONArray("all_friend_list");
    		} catch (JSONException e) {}
    		
    		if(friendsArray != null)
    		{
    			// Entries missing "id" or "name" are skipped by the per-item catch; optString
    			// gives an empty string for a missing "friend_type", so such friends keep no type
    			// set here.
    			friends.clear(); 
    			for(int i = 0; i < friendsArray.length(); i++)
    			{
    				try 
    				{
    					JSONObject friendJSON = friendsArray.getJSONObject(i);
	    				HCFriendData friend = new HCFriendData();
	    				friend.setID(friendJSON.getString("id"));
	    				friend.setName(friendJSON.getString("name"));
	    				
	    				if(friendJSON.optString("friend_type").equals("Mixi")) {
	    					
	    					friend.setType(HCFriendData.FriendType.Mixi);
	    					
	    				} else if(friendJSON.optString("friend_type").equals("Facebook")) {
	    					friend.setType(HCFriendData.FriendType.Facebook);
	    				}
	    				
	    				friends.add(friend);
    				} catch (JSONException e) {}
    			}
    		}
    		
    		// Reapplies whatever filter text is showing to the freshly loaded list.
    		filterFriendsByText(filterEdit.getText().toString());
    		
    		progressDialog.dismiss();
    		listView.onRefreshComplete();
    	}
    	
    	
        public void requestDidFail(Exception error) 
        {
        	// On failure the dialog and refresh indicator end and the existing friends list stays
        	// as it was.
        	progressDialog.dismiss();
        	listView.onRefreshComplete();
        }
	}
	
	private class AdapterListener extends FriendsTagListAdapter.Listener
	{
		@Override
		public void onPressedAvatar(HCFriendData item) 
		{
			Intent i = new Intent();
			i.setClass(getParent(), HCWebPreviewActivity.class);
			
			// Facebook friends pass "facebookID" and Mixi friends pass "mixiID"; any other type
			// sends only the title.
			if (item.getType().equals(HCFriendData.FriendType.Facebook))
				i.putExtra("facebookID", item.getID());
			else if (item.getType().equals(HCFriendData.FriendType.Mixi))
				i.putExtra("mixiID", item.getID());
			
			i.putExtra("title",item.getName());
			
			getHCShareGroupActivity().startActivity(i, "webPreviewActivity");
		}

		@Override
		public void onSelectedFriend(HCFriendData item, boolean selected) 
		{
			// Example: friend "5" was tagged at start; unselecting puts "5" in friendsToUntag, and
			// reselecting removes it there without adding to friendsToTag, so the net change is
			// none.
			if (selected)
			{
				if (friendsToUntag.containsKey(item.getID()))
					friendsToUntag.remove(item.getID());
				if (!taggedFriendsIDs.contains(item.getID()) && !friendsToTag.containsKey(item.getID()))
					friendsToTag.put(item.getID(),item);
			}
			else
			{
				if (friendsToTag.containsKey(item.getID()))
					friendsToTag.remove(item.getID());
				if (taggedFriendsIDs.contains(item.getID()) && !friendsToUntag.containsKey(item.getID()))
					friendsToUntag.put(item.getID(),item);
			}
		}	
	}
	
	protected HCShareGroupActivity getHCShareGroupActivity()
	{
		Activity act = getParent();
		// Returns null when this activity has no parent, otherwise casts the parent to
		// HCShareGroupActivity.
		return (act == null) ? null : (HCShareGroupActivity)getParent();
	}
}
