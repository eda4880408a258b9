/*
 * Holds one shared feed item: its owner, counts, times, comment ids, inline comments, and a server
 * media file built from the same JSON. The JSON constructor fills the fields one try at a time, so
 * a missing key leaves that field at its default while the rest still load. It derives the feed id
 * before the inline comments and hands that id to each of them. writeToParcel and the private
 * Parcel constructor must keep the same field order so CREATOR can rebuild the item.
 */
package com.ixsatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCFeedData implements Parcelable {

	private String feedID;
	
	private String friendID;
	
	private String friendName;
	
	private int favoritesCount = 0;
	
	private int viewsCount = 0;
	
	private String description;
	
	private Date created;
	
	private Date shared;
	

	/**
	 * Null until set, unless comments_inline was present; getComments creates an empty list on
	 * first call.
	 */
	private ArrayList<HCFeedComment> comments;
	
	/**
	 * The JSON constructor sets this to a new list before parsing, so it is empty rather than null
	 * when the comments key is missing or bad.
	 */
	private ArrayList<String> commentsIDs;
	
	private HCServerMediaFile movie;
		
	
	
	public HCFeedData() {
		
	}
		
	
	public String getFeedID() {
		return feedID;
	}


	public void setFeedID(String feedID) {
		this.feedID = feedID;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public Date getCreated() {
		return created;
	}


	public void setCreated(Date created) {
		this.created = created;
	}


	public Date getShared() {
		return shared;
	}


	public void setShared(Date shared) {
		this.shared = shared;
	}


	/**
	 * Creates and keeps an empty list on first call, so callers and writeToParcel can iterate
	 * without a null check.
	 */
	public ArrayList<HCFeedComment> getComments() {
		if (this.comments == null) {
			this.comments = new ArrayList<HCFeedComment>();
		}
		return comments;
	}


	public void setComments(ArrayList<HCFeedComment> comments) {
		this.comments = comments;
	}


	public ArrayList<String> getCommentsIDs() {
		return commentsIDs;
	}


	public void setCommentsIDs(ArrayList<String> commentsIDs) {
		this.commentsIDs = commentsIDs;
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


	public HCServerMediaFile getMovie() {
		return movie;
	}


	public void setMovie(HCServerMediaFile movie) {
		this.movie = movie;
	}

	
	public int getFavoritesCount() {
		return favoritesCount;
	}


	public void setFavoritesCount(int favoritesCount) {
		this.favoritesCount = favoritesCount;
	}


	public int getViewsCount() {
		return viewsCount;
	}


	public void setViewsCount(int viewCount) {
		this.viewsCount = viewCount;
	}


	public HCFeedData(JSONObject jsonData) {

		try {
			this.favoritesCount = jsonData.getInt("favorites_count");
		} catch (JSONException e) {
		}

		try {
			this.viewsCount = jsonData.getInt("view_count");
		} catch (JSONException e) {
		}
		
		try {
			this.friendID = jsonData.getString("owner_facebook_id");
		} catch (JSONException e) {
		}
		
		try {
			this.friendName = jsonData.getString("owner_facebook_name");
		} catch (JSONException e) {
		}
		
		this.commentsIDs = new ArrayList<String>();
		try {
			JSONArray jsonComments = jsonData.getJSONArray("comments");
			//Only the comment IDs are read here
			for (int i=0; i < jsonComments.length(); i++) {
				// A bad entry throws and ends the loop, keeping the ids read so far.
				commentsIDs.add(jsonComments.getJSONObject(i).getString("id"));
			}
		} catch (JSONException e) {
		}

		try {
			this.description = jsonData.getString("description");
		} catch (JSONException e) {
		}
		
		try {
			// Epoch seconds times 1000 give milliseconds.
			this.created = new Date(jsonData.getLong("created_epoch")*1000);
		} catch (JSONException e) {
		}
	
		try {
			this.shared = new Date(jsonData.getLong("shared_epoch")*1000);
		} catch (JSONException e) {
		}
					
		try {
			// The owner id and the uuid are joined by an underscore, so "12" and "ab" give
			// "12_ab". If either key is missing, the id stays null.
			this.feedID = jsonData.getString("owner_facebook_id") + "_" + jsonData.getString("uuid");
		} catch (JSONException e) {
		}
		
		// Status, uuid, URLs, duration, times, size and title from the same JSON are copied into
		// this movie below.
		this.movie = new HCServerMediaFile();
		
		try {
			this.movie.setStatus(jsonData.getInt("status"));
		} catch (JSONException e) {
		}

		try {
			this.movie.setUUID(jsonData.getString("uuid"));
		} catch (JSONException e) {
		}
		

		try {
			this.movie.setThumbURL(jsonData.getString("thumbnail_url"));
		} catch (JSONException e) {
		}
		
		try {
			this.movie.setSourceURL(jsonData.getString("source_url"));
		} catch (JSONException e) {
		}
		
		// Video is the default. Only a source URL that HCUtils recognizes as an image switches it
		// to Image, and a null URL keeps Video.
		this.movie.setMediaType(MediaType.Video);
		if (this.movie.getSourceURL()!=null) {
			if (HCUtils.isVideoFile(this.movie.getSourceURL())){
				this.movie.setMediaType(MediaType.Video);
			} else if (HCUtils.isImageFile(this.movie.getSourceURL())) {
				this.movie.setMediaType(MediaType.Image);
			}
		}
		
		try {
			// Duration arrives in seconds; multiplying by 1000L makes a long, so 90 becomes 90000
			// without int overflow.
			this.movie.setDuration(jsonData.getInt("duration")*1000L);
		} catch (JSONException e) {
		}
		
		try {
			// The same epoch values used for created and shared are turned into Calendars for the
			// movie.
			long time = jsonData.getLong("created_epoch");
			Calendar dateAdded = Calendar.getInstance();
			dateAdded.setTimeInMillis(time*1000);
			this.movie.setDateAdded(dateAdded);
		} catch (JSONException e) {
		}
		
		try {
			long time = jsonData.getLong("shared_epoch");
			Calendar dateShared = Calendar.getInstance();
			dateShared.setTimeInMillis(time*1000);
			this.movie.setDateShared(dateShared);
		} catch (JSONException e) {
		}

		try {
			this.movie.setSize(jsonData.getLong("file_size"));
		} catch (JSONException e) {
		}
		
		this.movie.setSelected(false);
		
		try {
			this.movie.setTitle(jsonData.getString("title"));
		} catch (JSONException e) {
		}
		
		// This runs after the owner fields are parsed, so the movie gets the same id and name, or
		// null if they were missing.
		this.movie.setFriendID(this.friendID);
		this.movie.setFriendName(this.friendName);
		
		//The inline comments carry their full content
		try {
			JSONArray jsonComments = jsonData.getJSONArray("comments_inline");
			// The inner try skips only a malformed entry; a missing comments_inline key skips the
			// whole block and leaves comments null.
			ArrayList<HCFeedComment> comments = new ArrayList<HCFeedComment>();
			for (int i=0; i < jsonComments.length(); i++) {
				try {
					HCFeedComment comment = new HCFeedComment(jsonComments.getJSONObject(i));
					// feedID is computed above, so each comment gets the final id, or null.
					comment.setFeedID(this.feedID);
					comments.add(comment);
				} catch (JSONException e) {
				}
				
			}

			//Newest comments first
			Collections.sort(comments, new Comparator<HCFeedComment>() {

				@Override
				public int compare(HCFeedComment object1,
						HCFeedComment object2) {
					// Comparing object2 to object1 reverses the order; each comment needs a
					// created date.
					return object2.getCreated().compareTo(object1.getCreated());
				}
				
			}) ;
			this.comments = comments;
		} catch (JSONException e) {
		}
		
	}

	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}
	
	
    @Override
	public void writeToParcel(Parcel out, int arg1) {
		// The parcel constructor takes the fields in this order. created and shared must be set
		// before writing. Each inline comment is written field by field, and takes this item's
		// feed id back.
		out.writeString(feedID);
		out.writeString(description);
		out.writeLong(created.getTime());
		out.writeLong(shared.getTime());
		out.writeStringList(commentsIDs);
		out.writeString(friendID);
		out.writeString(friendName);
		out.writeParcelable(movie, 0);
		out.writeInt(favoritesCount);
		out.writeInt(viewsCount);
		// Calling getComments first replaces a null list with an empty one, so the loop below sees
		// a list and the count written is 0.
		out.writeInt(getComments().size());
		for (HCFeedComment comment : comments) {
			out.writeString(comment.getCommentID());
			out.writeString(comment.getFriendID());
			out.writeString(comment.getFriendName());
			out.writeString(comment.getText());
			out.writeLong(comment.getCreated().getTime());
		}
	}

	private HCFeedData(Parcel in) {
		feedID = in.readString();
		description = in.readString();
		created = new Date(in.readLong());
		shared = new Date(in.readLong());
		commentsIDs = in.createStringArrayList();
		friendID = in.readString();
		friendName = in.readString();
		// The class loader of HCServerMediaFile is passed so readParcelable can find its CREATOR.
		movie = in.readParcelable(HCServerMediaFile.class.getClassLoader());
		favoritesCount = in.readInt();
		viewsCount = in.readInt();
		comments = new ArrayList<HCFeedComment>();
		// The count written before the comments drives this loop, and the fields are read in the
		// order writeToParcel wrote them.
		for (int i = in.readInt(); i > 0; i--) {
			HCFeedComment comment = new HCFeedComment();
			comment.setFeedID(feedID);
			comment.setCommentID(in.readString());
			comment.setFriendID(in.readString());
			comment.setFriendName(in.readString());
			comment.setText(in.readString());
			comment.setCreated(new Date(in.readLong()));
			comments.add(comment);
		}
	}

	public static final Parcelable.Creator<HCFeedData> CREATOR = new Parcelable.Creator<HCFeedData>() {
		// Lets Android rebuild an item from a parcel through the private constructor.
		public HCFeedData createFromParcel(Parcel in) {
			return new HCFeedData(in);
		}

		public HCFeedData[] newArray(int size) {
			return new HCFeedData[size];
		}
	};

}
