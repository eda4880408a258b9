/*
 * Holds one song's catalogue fields and round-trips them through StateWriter and StateReader as a
 * fixed sequence of eight strings, three ints and a boolean. The cached sample's file path is
 * built from the media id.
 */
package com.ixsatix.rumblefish.models;

import com.ixsatix.service.StateReader;
import com.ixsatix.service.StateWriter;
import com.ixsatix.utilities.HCUtils;

public class HCSongData {
	public String titleString;
	public String artist;
	public String album;
	public String genre;
	public String sampleLink;
	public int	  yearNumber;
	public int	  sampleDuration;
	public int	  songDuration;
	public String mediaIDString;
	public String artistIDString;
	public String lecenseTermsID;
	public boolean selected;
	
	/**
	 * The directory string is joined straight to the id with no separator added, and a null
	 * mediaIDString yields a file named "null.mp3".
	 */
	public String sampleFilePath(){
		return HCUtils.getSamplesCacheDirectory()+this.mediaIDString+".mp3";
	}
	
	public HCSongData(){
	}
	
	/**
	 * The stream carries no field names, so this order must match the reader constructor exactly;
	 * a new field has to go in at the same position in both.
	 */
	public void save(StateWriter aWriter){
		aWriter.add(this.titleString);
		aWriter.add(this.artist);
		aWriter.add(this.album);
		aWriter.add(this.genre);
		aWriter.add(this.sampleLink);
		aWriter.add(this.mediaIDString);
		aWriter.add(this.artistIDString);
		aWriter.add(this.lecenseTermsID);
		aWriter.add(this.sampleDuration);
		aWriter.add(this.songDuration);
		aWriter.add(this.yearNumber);
		aWriter.add(this.selected);
	}
	
	/**
	 * Reads in save()'s order: eight strings, then sample duration, song duration, year, and the
	 * selected flag last.
	 */
	public HCSongData (StateReader aReader){
		this.titleString = aReader.readString();
		this.artist = aReader.readString();
		this.album = aReader.readString();
		this.genre = aReader.readString();
		this.sampleLink = aReader.readString();
		this.mediaIDString = aReader.readString();
		this.artistIDString = aReader.readString();
		this.lecenseTermsID = aReader.readString();
		this.sampleDuration = aReader.readInt();
		this.songDuration = aReader.readInt();
		this.yearNumber = aReader.readInt();
		this.selected = aReader.readBool();
	}
}
