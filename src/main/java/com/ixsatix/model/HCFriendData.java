/*
 * Describes a friend from one of two networks, with blocked and app-friend flags and a picture URL
 * built on demand. It is Parcelable, so writeToParcel and the Parcel constructor must keep the
 * same field order and encodings.
 */
package com.ixsatix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HCFriendData implements Parcelable {
	
	public static String FacebookHighlightCamID = "000000";

	public enum FriendType {
		Facebook, Mixi
	};

	private String id;
	
	private String name;
	
	/**
	 * Defaults to Facebook, which decides whether getThumbURL can build a URL.
	 */
	private FriendType type = FriendType.Facebook;
	
	private String thumbURL;
	
	private Boolean isBlocked = false;

	private Boolean isHCFriend=false;
	
	public HCFriendData() {
		
	}
	
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public String getThumbURL() {
		// Only a Facebook friend gets a URL built from its id, and that URL is then cached. A Mixi
		// friend with no URL set gets null.
		if (this.thumbURL == null) {
			if (this.type.equals(FriendType.Facebook))
				this.thumbURL = "http://graph.facebook.com/"+this.id+"/picture";
		}
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FriendType getType() {
		return type;
	}

	public void setType(FriendType type) {
		this.type = type;
	}

	public Boolean isBlocked() {
		return isBlocked;
	}

	public void setBlocked(Boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public Boolean isHCFriend() {
		return isHCFriend;
	}

	public void setHCFriend(Boolean isHCFriend) {
		this.isHCFriend = isHCFriend;
	}	

    @Override
    public int describeContents() {
        return 0;
    }

    /** save object in parcel */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.thumbURL);
        // The enum is written as its name and read back with valueOf, so the two must match.
        out.writeString(this.type.toString());
        // Booleans are written as 1 or 0, and the reader treats only 1 as true.
        out.writeInt(this.isBlocked?1:0);
        out.writeInt(this.isHCFriend?1:0);
    }

    public static final Parcelable.Creator<HCFriendData> CREATOR 
    	= new Parcelable.Creator<HCFriendData>() {
        public HCFriendData createFromParcel(Parcel in) {
            return new HCFriendData(in);
        }

        public HCFriendData[] newArray(int size) {
            return new HCFriendData[size];
        }
    };

    /** recreate object from parcel */
    public HCFriendData(Parcel in) { 
        id = in.readString();
        name = in.readString();
        // thumbURL may come back null, in which case getThumbURL rebuilds it.
        thumbURL = in.readString();
        type = FriendType.valueOf(in.readString());
        this.isBlocked = (in.readInt()==1?true:false);
        this.isHCFriend = (in.readInt()==1?true:false);
	}

}
