/*
 * Builds one comment of a feed item from a JSON object, or holds one filled through setters, as
 * the parcel code of HCFeedData does. Each JSON field is read in its own try, so a missing or
 * mistyped key leaves only that field null and the rest still load.
 */
package com.ixsatix.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HCFeedComment {

	private String feedID;
	
	private String commentID;
	
	private String friendID;
	
	private String friendName;
		
	private String text;
	
	private Date created;
	
	
	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	
	
	public String getFeedID() {
		return feedID;
	}

	public void setFeedID(String feedID) {
		this.feedID = feedID;
	}

	public String getFriendID() {
		return friendID;
	}

	public void setFriendID(String friendID) {
		this.friendID = friendID;
	}



	public String getFriendName() {
		return friendName;
	}



	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}



	public String getText() {
		return text;
	}



	public void setText(String text) {
		this.text = text;
	}



	public Date getCreated() {
		return created;
	}



	public void setCreated(Date created) {
		this.created = created;
	}



	public HCFeedComment() {
		
	}



	public HCFeedComment(JSONObject jsonData) {
		
		try {
			this.text = jsonData.getJSONObject("content").getString("text");
		} catch (JSONException e) {
		}
		
		try {
			// The created value is in seconds, so times 1000 gives the milliseconds Date needs:
			// 1400000000 becomes 1400000000000.
			this.created = new Date(jsonData.getLong("created")*1000);
		} catch (JSONException e) {
		}
		
		try {
			this.commentID = jsonData.getString("id");
		} catch (JSONException e) {
		}

		try {
			// The author id and the author name both come from the nested author object.
			this.friendID = jsonData.getJSONObject("author").getString("facebook_id");
		} catch (JSONException e) {
		}
		
		
		try {
			this.friendName = jsonData.getJSONObject("author").getString("name");
		} catch (JSONException e) {
		}
		
		
	}


}
