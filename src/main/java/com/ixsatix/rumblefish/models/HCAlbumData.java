/*
 * Plain data holder for an album: its songs, owner name, title, description, tags, update time and
 * type.
 */
package com.ixsatix.rumblefish.models;

import java.util.ArrayList;
import java.util.Date;

public class HCAlbumData {
	public ArrayList<HCSongData> songsArray;
	public String userName;
	
	public String titleString;
	public String descriptionString;
	public ArrayList<String> tagsArray;
	public Date updatedDate;
	public String typeString;
}
