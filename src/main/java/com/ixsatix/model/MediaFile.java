/*
 * Holds the fields every media item shares: identity, dates, type, selection, duration, size, trim
 * bounds, dimensions and rotation values. These fields travel through two formats: a Parcel via
 * writeToParcel and the Parcel constructor, and saved state via save and the StateReader
 * constructor. In each format the reads must follow the exact order of the writes, and subclasses
 * append their own fields after these.
 */
package com.ixsatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatix.service.StateReader;
import com.ixsatix.service.StateWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MediaFile implements Parcelable{
	
	/**
	 * Month-day-year and 24-hour patterns used by getDate and getTime here and by the shared-date
	 * getters in subclasses; both are static, so every instance uses the same formatter.
	 */
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");
	protected static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	
	protected long id;
	
	protected long miniThumbId;
	
	protected Calendar dateAdded;
	/**
	 * Saved in state but not carried in the parcel, so it is zero after unparcelling.
	 */
	protected long orderNumber;
	protected MediaType mediaType;
	protected boolean selected;
	protected long duration;
	protected String title;
	protected long size;
	
	protected String titleText;
	
	protected long videoCutStart;
	protected long videoCutEnd;
	protected int videoWidth;
	protected int videoHeight;
	protected int transcodingRotationAngle = 0;
	
	protected int imageAngle;
	protected int imageExifOrientation;
	
	/**
	 * Leaves dateAdded null, so it must be set before getDate, getTime or either writer is called.
	 */
	public MediaFile() {
		title = "";
		mediaType = MediaType.Video;
	}
		
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}	
	public long getMiniThumbId() {
		return miniThumbId;
	}
	public void setMiniThumbId(long miniThumbId) {
		this.miniThumbId = miniThumbId;
	}
	public Calendar getDateAdded(){
		return dateAdded;
	}
	public void setDateAdded(Calendar dateAdded) {
		this.dateAdded = dateAdded;
	}
	public String getTime() {
		return TIME_FORMAT.format(getDateAdded().getTime());
	}
	public String getDate() {
		return DATE_FORMAT.format(getDateAdded().getTime());
	}
	public long getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(long orderNumber) {
		this.orderNumber = orderNumber;
	}	
	public MediaType getMediaType() {
		return mediaType;
	}
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String tile) {
		this.title = tile;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Needs non-null mediaType and dateAdded; selected goes out as the text true or false, and the
	 * date as epoch milliseconds.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(miniThumbId);
		dest.writeString(title);
		dest.writeLong(size);
		dest.writeLong(duration);
		dest.writeString(String.valueOf(selected));
		dest.writeString(mediaType.toString());
		dest.writeLong(dateAdded.getTime().getTime());
		dest.writeString(titleText);
		dest.writeLong(videoCutStart);
		dest.writeLong(videoCutEnd);
		dest.writeInt(videoWidth);
		dest.writeInt(videoHeight);
		dest.writeInt(transcodingRotationAngle);
		dest.writeInt(imageAngle);
		dest.writeInt(imageExifOrientation);
	}
	
	public MediaFile(Parcel parcel) {
		id = parcel.readLong();
		miniThumbId = parcel.readLong();
		title = parcel.readString();
		size = parcel.readLong();
		duration = parcel.readLong();
		selected = Boolean.parseBoolean(parcel.readString());
		// The type travels by its enum constant name, so renaming a MediaType constant makes older
		// data unreadable; valueOf throws for an unknown name.
		mediaType = MediaType.valueOf(parcel.readString());
		Calendar dateAdded = Calendar.getInstance();
		dateAdded.setTime(new Date(parcel.readLong()));
		this.dateAdded = dateAdded;
		titleText = parcel.readString();
		videoCutStart = parcel.readLong();
		videoCutEnd = parcel.readLong();
		videoWidth = parcel.readInt();
		videoHeight = parcel.readInt();
		transcodingRotationAngle = parcel.readInt();
		imageAngle = parcel.readInt();
		imageExifOrientation = parcel.readInt();
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public long getVideoCutStart() {
		return videoCutStart;
	}

	public void setVideoCutStart(long videoCutStart) {
		this.videoCutStart = videoCutStart;
	}

	public long getVideoCutEnd() {
		return videoCutEnd;
	}

	public void setVideoCutEnd(long videoCutEnd) {
		this.videoCutEnd = videoCutEnd;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	/**
	 * Only videos can be cut, and both bounds at zero mean the whole clip, so a start of 0 and an
	 * end of 5000 count as cut.
	 */
	public boolean isVideoCut(){
		return mediaType.equals(MediaType.Video) && (videoCutStart!=0 || videoCutEnd!=0);
	}

	public int getTranscodingRotationAngle() {
		return transcodingRotationAngle;
	}

	public void setTranscodingRotationAngle(int transcodingRotationAngle) {
		this.transcodingRotationAngle = transcodingRotationAngle;
	}

	public int getImageAngle() {
		return imageAngle;
	}

	public void setImageAngle(int imageAngle) {
		this.imageAngle = imageAngle;
	}

	public int getImageExifOrientation() {
		return imageExifOrientation;
	}

	public void setImageExifOrientation(int imageExifOrientation) {
		this.imageExifOrientation = imageExifOrientation;
	}

	/**
	 * Also writes orderNumber, unlike the parcel; the StateReader constructor must read the same
	 * seventeen values in this order.
	 */
	public void save(StateWriter writer){
		writer.add(id);
		writer.add(orderNumber);
		writer.add(miniThumbId);
		writer.add(title);
		writer.add(size);
		writer.add(duration);
		writer.add(selected);
		writer.add(mediaType.toString());
		writer.add(dateAdded.getTime().getTime());
		writer.add(titleText);
		writer.add(videoCutStart);
		writer.add(videoCutEnd);
		writer.add(videoWidth);
		writer.add(videoHeight);
		writer.add(transcodingRotationAngle);
		writer.add(imageAngle);
		writer.add(imageExifOrientation);
	}
	
	public MediaFile(StateReader reader){
		id = reader.readLong();
		orderNumber = reader.readLong();
		miniThumbId = reader.readLong();
		title = reader.readString();
		size = reader.readLong();
		duration = reader.readLong();
		selected = reader.readBool();
		mediaType = MediaType.valueOf(reader.readString());
		// Rebuilt as a fresh Calendar in the device's default time zone from the saved millisecond
		// value.
		dateAdded = Calendar.getInstance();
		dateAdded.setTimeInMillis(reader.readLong());
		titleText = reader.readString();
		videoCutStart = reader.readLong();
		videoCutEnd = reader.readLong();
		videoWidth = reader.readInt();
		videoHeight = reader.readInt();
		transcodingRotationAngle = reader.readInt();
		imageAngle = reader.readInt();
		imageExifOrientation = reader.readInt();
	}
}
