package com.ixsatix.model;

/**
 * One source file of a movie waiting to be uploaded, as kept in the UploadingFiles table.
 * An id of 0 means the file has not been saved yet.
 */
public class HCUploadingFile {

	private long id;
	private long orderNumber;
	private long size;
	private MediaType mediaType;
	private String filePath;
	private String hcUUID;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(long orderNumber) {
		this.orderNumber = orderNumber;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public MediaType getMediaType() {
		return mediaType;
	}
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getHcUUID() {
		return hcUUID;
	}
	public void setHcUUID(String hcUUID) {
		this.hcUUID = hcUUID;
	}
}
