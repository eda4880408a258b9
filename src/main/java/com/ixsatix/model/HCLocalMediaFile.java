/*
 * Describes a media file stored on the phone, adding a path, display name, date taken, optional
 * pixel size and upload uuid to MediaFile. It has two ways to persist: a Parcel pair and a
 * StateWriter/StateReader pair. Each pair writes the superclass first and then its own fields, in
 * a fixed order the matching reader follows. Video width and height are read from the file with
 * FFMPEG only when first asked for.
 */
package com.ixsatix.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixsatix.service.StateReader;
import com.ixsatix.service.StateWriter;
import com.ixsatix.utilities.HCPhoneStorage;
import com.sylelix.ffmpeg.EncoderFFMPEG;
import com.sylelix.ffmpeg.VideoInfo;

import java.util.Calendar;
import java.util.Date;

public class HCLocalMediaFile extends MediaFile {
		
	private String filePath;

	private String displayName;
	
	/**
	 * Used for the time, the date and ordering; those methods need it set.
	 */
	private Calendar dateTaken;
	
	/**
	 * Null means unknown, and it is stored as 0,0 when null.
	 */
	private Point actualSize;

	private String uploadedUUID;

	private HCPhoneStorage phoneStorage;
	
	
	/**
	 * The display name starts as an empty string, not null.
	 */
	public HCLocalMediaFile() {
		this.displayName="";
	}

	
    
    /** 
     * @return the phoneStorage
     */
    public HCPhoneStorage getPhoneStorage() {
        return phoneStorage;
    }

    /** 
     * @param phoneStorage the phoneStorage to set
     */
    public void setPhoneStorage(HCPhoneStorage phoneStorage) {
        this.phoneStorage = phoneStorage;
    }



	public Calendar getDateTaken() {
		return dateTaken;
	}



	public void setDateTaken(Calendar dateTaken) {
		this.dateTaken = dateTaken;
	}


	
	
	@Override
	public String getTime() {
		// Both this and getDate format dateTaken with the shared formats of MediaFile, so
		// dateTaken must be set.
		return MediaFile.TIME_FORMAT.format(getDateTaken().getTime());
	}


	@Override
	public String getDate() {
		return MediaFile.DATE_FORMAT.format(getDateTaken().getTime());
	}



	public int compareTo(HCLocalMediaFile element) {
		// Orders files by date taken, earliest first.
		return this.getDateTaken().getTime().compareTo(element.getDateTaken().getTime());
	}



	public String getFilePath() {
		return filePath;
	}



	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}



	public String getDisplayName() {
		return displayName;
	}



	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}



	public static final Parcelable.Creator<HCLocalMediaFile> CREATOR = new Parcelable.Creator<HCLocalMediaFile>() {
		
		@Override
		public HCLocalMediaFile createFromParcel(Parcel source) {
			return new HCLocalMediaFile(source);
		}

		@Override
		public HCLocalMediaFile[] newArray(int size) {
			return new HCLocalMediaFile[size];
		}
	};
	
	
	//Reads the video width and height from the file with FFMPEG
	private void getVideoDimensions() {
		
		EncoderFFMPEG encoderObject = null;

		try {
			encoderObject = new EncoderFFMPEG();
		} catch (Throwable e) {
		}

		try {
			// If FFMPEG cannot prepare the file, the thrown exception is caught and logged below,
			// and the width and height are left unchanged.
			if (!encoderObject.ffmpegPrepareGetVideoData(this.getFilePath()))
				throw new RuntimeException("HCMediaReader.getVideos - unable to read video data from: "+this.getFilePath());	
			
			VideoInfo vi = encoderObject.ffmpegGetVideoInfo();				
			int currentWidth = vi.getWidth();
			int currentHeight = vi.getHeight();
			// Width and height come from one read, so a call from either getter fills both.
			this.setVideoWidth(currentWidth);
			this.setVideoHeight(currentHeight);
						
		}  catch (UnsatisfiedLinkError e) {
			e.printStackTrace(); 
		} catch (Throwable e) {
			Log.e("TEST", "EncoderFFMPEG exception [" + e.toString() + "] message: " + e.getMessage());
		} finally {
			// The encoder is released whether or not the read worked, and errors on release are
			// ignored.
			if (encoderObject != null)
				try  {
					encoderObject.release();
				} catch (Throwable e1) {
				};
		}
	}

	
	@Override
	public int getVideoWidth() {
		//Lazy loading only access phone memory
		//when required
		if (this.videoWidth == 0) {
			getVideoDimensions();
		}		
		
		return this.videoWidth;
	}

	
	@Override
	public int getVideoHeight() {
		//Lazy loading only access phone memory
		//when required
		if (this.videoHeight == 0) {
			getVideoDimensions();
		}		
		
		return this.videoHeight;

	}

	
	public HCLocalMediaFile(Parcel source) {
		// The superclass reads its fields first, matching writeToParcel.
		super(source);
		
		this.displayName = source.readString();
		this.filePath = source.readString();
		Calendar dateTaken = Calendar.getInstance();
		dateTaken.setTime(new Date(source.readLong()));
		this.dateTaken = dateTaken;
		int x = source.readInt();
		int y = source.readInt();
		// A zero on either axis restores as null, so (0, 480) reads back as no size.
		if ((x==0) || (y==0)) {
			this.actualSize = null;
		} else {
			this.actualSize = new Point(x,y);
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// These fields are written after the superclass fields, in the order the Parcel
		// constructor reads them; phoneStorage and uploadedUUID are not in the parcel.
		super.writeToParcel(dest, flags);
		
		dest.writeString(this.displayName);
		dest.writeString(this.filePath);
		dest.writeLong(this.dateTaken.getTime().getTime());
		if (actualSize == null) {
			dest.writeInt(0);
			dest.writeInt(0);
		} else {
			dest.writeInt(actualSize.x);
			dest.writeInt(actualSize.y);
		}
		
	}

	
	public void setActualSize(Point size) {
		this.actualSize = size;
	}



	public Point getActualSize() {
		return this.actualSize;
	}



	public String getUploadedUUID() {
		return uploadedUUID;
	}



	public void setUploadedUUID(String uploadedUUID) {
		this.uploadedUUID = uploadedUUID;
	}



	@Override
	public void save(StateWriter stream) {
		super.save(stream);
		
		stream.add(this.displayName);
		stream.add(this.filePath);
		stream.add(this.dateTaken.getTimeInMillis());
		// phoneStorage is stored as its string and read back with valueOf, so it must be set
		// before save.
		stream.add(this.phoneStorage.toString());
		if (actualSize == null) {
			stream.add(0);
			stream.add(0);
		} else {
			stream.add(actualSize.x);
			stream.add(actualSize.y);
		}
		stream.add(this.uploadedUUID);
	}

	public HCLocalMediaFile(StateReader stream) {
		
        super(stream);
	
        this.displayName = stream.readString();
        this.filePath = stream.readString();
        this.dateTaken = Calendar.getInstance();
        this.dateTaken.setTimeInMillis(stream.readLong());
        this.phoneStorage = HCPhoneStorage.valueOf(stream.readString());
		int x = stream.readInt();
		int y = stream.readInt();
		if ((x==0) || (y==0)) {
			this.actualSize = null;
		} else {
			this.actualSize = new Point(x,y);
		}
        this.uploadedUUID = stream.readString();

	}

	
	
}
