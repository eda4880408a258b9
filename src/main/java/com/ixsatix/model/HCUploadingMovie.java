/*
 * Plain mutable holder: each setter stores its value as given, with no checks, and each getter
 * returns it unchanged, so any rule on these values lives with the code that fills them.
 */
package com.ixsatix.model;

import com.ixsatix.utilities.HCMovieFocusType;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;

import java.util.ArrayList;

/**
 * A movie waiting to be uploaded, as kept in the UploadingMovies table, with its source files.
 */
public class HCUploadingMovie {

	/**
	 * Stays 0 until setId is called, as do the other numeric fields; object fields stay null until
	 * set.
	 */
	private long id;
	private String title;
	private String rumblefishAudio;
	private String rumblefishLicense;
	private HCMovieFocusType focus;
	private HCMovieOrientationType orientation;
	private HCMovieTranscodingType quality;
	private int duration;
	private int cost;
	private float volume;
	/**
	 * Starts as an empty list, not null, so files can be added to a new movie at once; setFiles
	 * can still replace it, even with null.
	 */
	private ArrayList<HCUploadingFile> files = new ArrayList<HCUploadingFile>();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRumblefishAudio() {
		return rumblefishAudio;
	}
	public void setRumblefishAudio(String rumblefishAudio) {
		this.rumblefishAudio = rumblefishAudio;
	}
	public String getRumblefishLicense() {
		return rumblefishLicense;
	}
	public void setRumblefishLicense(String rumblefishLicense) {
		this.rumblefishLicense = rumblefishLicense;
	}
	public HCMovieFocusType getFocus() {
		return focus;
	}
	public void setFocus(HCMovieFocusType focus) {
		this.focus = focus;
	}
	public HCMovieOrientationType getOrientation() {
		return orientation;
	}
	public void setOrientation(HCMovieOrientationType orientation) {
		this.orientation = orientation;
	}
	public HCMovieTranscodingType getQuality() {
		return quality;
	}
	public void setQuality(HCMovieTranscodingType quality) {
		this.quality = quality;
	}
	/**
	 * In seconds.
	 */
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getCost() {
		return cost;
	}
	public void setCost(int cost) {
		this.cost = cost;
	}
	public float getVolume() {
		return volume;
	}
	public void setVolume(float volume) {
		this.volume = volume;
	}
	/**
	 * Returns the list itself, so adding to or clearing it changes this movie's files.
	 */
	public ArrayList<HCUploadingFile> getFiles() {
		return files;
	}
	/**
	 * Keeps the caller's list, so later changes the caller makes to it show here.
	 */
	public void setFiles(ArrayList<HCUploadingFile> files) {
		this.files = files;
	}
}
