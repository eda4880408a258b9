/*
 * Serializable snapshot of an upload's progress. It holds byte totals, current file indexes, the
 * multipart upload id, key and part number, and the collected part ETags, plus when it was saved
 * and how often it was loaded.
 */
package com.ixsatix.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class UploadState implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public double mCompletedUploadingSize;
	public long mTotalSizeToUpload;
	public long mTotalSizeToTranscode;
	public int mCurrentTranscodingFile;
	public int mCurrentUploadingFile;
	public ArrayList<UploadSettings.SourceFile> mUploadFiles;
	public long savedDate;
	public int loadCount;
	
	public String mUploadId;
	public String mKey;
	public int mPartNumber;
	public ArrayList<String> mUploadedPartsEtags;        
	public boolean mUploadingInProgress;
	public long mUploadedSize;
	
	public UploadState() {
		update();
		
		mUploadId = "";
		mKey = "";
	}
	
	public void update() {
    	// Milliseconds since the epoch at the time of the call.
    	savedDate = (new Date()).getTime();
	}
	
	/**
	 * Returns the new count, for example 1 on the first call after a reset.
	 */
	public int incrementLoadCount() {
		return ++loadCount;
	}
	
	public void resetLoadCount() {
		loadCount = 0;
	}
}
