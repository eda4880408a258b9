/*
 * Captures what one upload job needs: a list of SourceFile entries built from MediaFile objects,
 * plus movie, account and session fields. Each SourceFile decides when it is built whether the
 * server already holds the file as a UUID, whether a cut requires transcoding, and which temporary
 * path a prepared copy would use. Both classes persist through save and a StateReader constructor,
 * which must handle the same fields in the same order and store enums as ordinals. Building an
 * UploadSettings either way creates the temporary directory if it is missing.
 */
package com.ixsatix.service;

import android.net.Uri;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCTitleText;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UploadSettings implements Serializable {	
	/**
	 * One media item of the upload: where it is read from, where a prepared copy goes, and whether
	 * the server already has it (mUuid).
	 */
	public static class SourceFile implements Serializable {
		enum Type {
			Local,
			Server,
			Title
		};
		
		private static final long serialVersionUID = 1L;
		
		private String mPath;
		private String mUploadPath;
		private MediaType mMediaType;
		private long mDuration;
		private int mHashId;
		private String mUuid;
		private String mTitleText;
		private long mVideoCutStart;
		private long mVideoCutEnd;
		private int mTranscodingRotation;
		private Type mType;
		private int mWidth;
		private int mHeight;
		
		/**
		 * Empty title text becomes null. The branch is chosen by the MediaFile subclass: a local
		 * file may reuse a stored UUID, a server file reuses its own UUID unless a local edit is
		 * needed, and a title keeps only its type and text.
		 */
		public SourceFile(String taskId, HCMovieTranscodingType transcodingType, MediaFile mediaFile) {
			mMediaType = mediaFile.getMediaType();
			mDuration = mediaFile.getDuration();
			mHashId = HCUtils.getHashIDFromMediaFile(mediaFile);
			mTitleText = mediaFile.getTitleText();
			if ((mTitleText != null) && (mTitleText.length() == 0)) {
				mTitleText = null;
			}
			mVideoCutStart = mediaFile.getVideoCutStart();
			mVideoCutEnd = mediaFile.getVideoCutEnd();
			mTranscodingRotation = mediaFile.getTranscodingRotationAngle();
			mWidth = mediaFile.getVideoWidth();
			mHeight = mediaFile.getVideoHeight();
			
			if (mediaFile instanceof HCLocalMediaFile) {
				mType = Type.Local;
				
				HCLocalMediaFile localMediaFile = (HCLocalMediaFile)mediaFile;
				// For a cut video no stored UUID is looked up, so the file always needs uploading.
				if (isVideoCut()) {
					mUuid = null;
				} else {
					mUuid = HCDataBase.getInstance().getUUIDForLocalFileWithQuality(localMediaFile, transcodingType);
					if ((mUuid != null) && (mUuid.length() == 0)) {
						mUuid = null;
					}
				}
				
				mPath = localMediaFile.getFilePath();
				if (mUuid != null) {
					mUploadPath = null;
				} else {
					// A temporary path is used for non-audio video when the quality is not High or
					// the video is cut; otherwise the original file is uploaded as is. mType and
					// mPath are already set, which isVideoFile needs.
					if ((mMediaType != MediaType.Audio) && isVideoFile() && (transcodingType != HCMovieTranscodingType.High || isVideoCut())) {
						mUploadPath = getTemporaryNameFromPath(mPath);
					} else {
						mUploadPath = mPath;
					}
				}	
			} else if (mediaFile instanceof HCServerMediaFile) {
				mType = Type.Server;
				
				HCServerMediaFile serverMediaFile = (HCServerMediaFile)mediaFile;
				// A downloaded server file that is cut or has a non-zero rotation is re-uploaded
				// from its local copy; otherwise the server UUID is reused and no local path is
				// kept.
				if ((serverMediaFile.isDownloaded()) && (isVideoCut() || ((HCServerMediaFile)mediaFile).getTranscodingRotationAngle() != 0)) {
					mUuid = null;
					mPath = serverMediaFile.getDownloadedFilePath();
					mUploadPath = getTemporaryNameFromPath(mPath);
				} else {
					mUuid = serverMediaFile.getUUID();
					mUploadPath = null;
					mPath = null;
				}
			} else if (mediaFile instanceof HCTitleText) {
				mType = Type.Title;
			} else {
				// Any other MediaFile subclass is rejected.
				throw new RuntimeException("Unknown file type.");
			}
		}
		
		/**
		 * Example: "/sdcard/DCIM/clip.mp4" keeps "clip.mp4" and becomes "<temp dir>/<random
		 * UUID>_clip.mp4.mp4", because ".mp4" is appended to every video. The random UUID keeps
		 * two copies of the same source apart.
		 */
		private String getTemporaryNameFromPath(String path) {
			String result = path;
			int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);
			if (lastSeparatorIndex >= 0) {
				result = path.substring(lastSeparatorIndex + 1);
			}
			
			StringBuffer buffer = new StringBuffer(HCUtils.getTempDirectoryPath() + "/" + UUID.randomUUID() + '_' + result);
			if (isVideoFile()) {
				buffer.append(".mp4");
			}
			
			return buffer.toString();
		}
		
		public boolean isVideoFile() {
			// True for a non-title MPEG-4 path, or for any path ending in ".avi", since && binds
			// before ||.
			return !mType.equals(Type.Title) && HCUtils.isMPEG4VideoFile(mPath) || mPath.endsWith(".avi");
		}
		
		public boolean isTitle() {
			return mType.equals(Type.Title);
		}
		
		public boolean transcodingNeeded() {
			return isVideoCut();
		}
		
		public boolean uploadingNeeded() {
			// A file needs uploading when the server has no UUID for it; titles never do.
			return (mUuid == null) && !mType.equals(Type.Title);
		}
		
		public boolean isVideoCut() {
			// Example: a video with start 0 and end 0 is not cut, while start 0 and end 5000 is.
			return mMediaType.equals(MediaType.Video) && ((mVideoCutStart != 0) || (mVideoCutEnd != 0));
		}
		
		/**
		 * Fields are read in exactly the order save writes them, and enums come back by ordinal.
		 * Reordering either method, or the enum constants, changes the meaning of state that was
		 * already saved.
		 */
		public SourceFile(StateReader reader) {
			mPath = reader.readString();
			mUploadPath = reader.readString();
			mMediaType = MediaType.class.getEnumConstants()[reader.readInt()];
			mDuration = reader.readLong();
			mHashId = reader.readInt();
			mUuid = reader.readString();
			mTitleText = reader.readString();
			mVideoCutStart = reader.readLong();
			mVideoCutEnd = reader.readLong();
			mTranscodingRotation = reader.readInt();
			mType = Type.class.getEnumConstants()[reader.readInt()];
			mWidth = reader.readInt();
			mHeight = reader.readInt();
		}

		public void save(StateWriter writer) {
			writer.add(mPath);
			writer.add(mUploadPath);
			writer.add(mMediaType.ordinal());
			writer.add(mDuration);
			writer.add(mHashId);
			writer.add(mUuid);
			writer.add(mTitleText);
			writer.add(mVideoCutStart);
			writer.add(mVideoCutEnd);
			writer.add(mTranscodingRotation);
			writer.add(mType.ordinal());
			writer.add(mWidth);
			writer.add(mHeight);
		}
		
		public boolean shouldUpload() {
			// Titles count here even though uploadingNeeded excludes them.
			return uploadingNeeded() || getType().equals(Type.Title);
		}
		
		public String getUploadPath() {
			// Only a cut video reads from mUploadPath. Every other file reports its original path,
			// which is null for server files that reuse a UUID and for titles.
			return isVideoCut() ? mUploadPath : mPath;
		}

		public String getPath() {
			return mPath;
		}

		public MediaType getMediaType() {
			return mMediaType;
		}

		public long getDuration() {
			return mDuration;
		}

		public int getHashId() {
			return mHashId;
		}

		public String getUuid() {
			return mUuid;
		}

		public String getTitleText() {
			return mTitleText;
		}
		
		public String getTitle() {
			return (mTitleText != null) ? mTitleText : "";
		}

		public long getVideoCutStart() {
			return mVideoCutStart;
		}

		public long getVideoCutEnd() {
			return mVideoCutEnd;
		}

		public void setDuration(long duration) {
			mDuration = duration;
		}

		public void setUuid(String uuid) {
			mUuid = uuid;
		}

		public int getTranscodingRotation() {
			return mTranscodingRotation;
		}
		
		public Type getType() {
			return mType;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}
		
		public boolean isServerType() {
			return mType == Type.Server;
		}

		public long uploadLength() {		
			// Zero when there is no path. File.length also returns 0 for a missing file, so this
			// is 0 until the temporary copy exists.
			return (getUploadPath() != null) ? new File(getUploadPath()).length() : 0;
		}
		
		public long originalLength() {		
			return (mPath != null) ? new File(mPath).length() : 0;
		}
	};

	private static final long serialVersionUID = 1L;
	
	public ArrayList<SourceFile> mSourceFiles;
	
	public String deviceUUID;
	public String pushToken;	
	
	public String duration;
	public int focusTypeId;
	public String movieName;
	public HCMovieOrientationType orientationType;
	public HCMovieTranscodingType transcodingType;	
	public String userName;
	public String password;
	public String sessionId;		
	public UploadManager.Mode mode;
	
	// Rumblefish
	public String rumblefishID;
	public String rumblefishLicense;
	public String movieTheme;
	public int soundBalance;
	
	public int cost;
	
	/**
	 * Not written by save, so a restored instance starts at 0.
	 */
	public int currentSourceFile;
	
	/**
	 * Builds one SourceFile per media file in list order and creates the temporary directory that
	 * their copies are placed in.
	 */
	public UploadSettings(String mediaFolder, HCMovieTranscodingType transcodingType, List<MediaFile> mediasFiles) {
		this.transcodingType = transcodingType;
		
		mSourceFiles = new ArrayList<SourceFile>(mediasFiles.size());
		for (MediaFile mediaFile : mediasFiles) {
			mSourceFiles.add(new SourceFile(mediaFolder, transcodingType, mediaFile));
		}
		
		File tempFolderFile = HCUtils.getTempDirectory();
		if (!tempFolderFile.exists()) {
			tempFolderFile.mkdirs();
		}
	}
	
	/**
	 * Mirrors save: the count, then each SourceFile, then the fields in the same order. movieName
	 * is Uri-decoded to undo the encoding applied in save.
	 */
	public UploadSettings(StateReader reader) {
		int sourceFilesCount = reader.readInt();
		mSourceFiles = new ArrayList<SourceFile>(sourceFilesCount);
		for (int i = 0; i < sourceFilesCount; ++i) {
			mSourceFiles.add(new SourceFile(reader));
		}
		
		deviceUUID = reader.readString();
		pushToken = reader.readString();
		
		duration = reader.readString();
		focusTypeId = reader.readInt();
		movieName = Uri.decode(reader.readString());
		orientationType = HCMovieOrientationType.class.getEnumConstants()[reader.readInt()];
		transcodingType = HCMovieTranscodingType.class.getEnumConstants()[reader.readInt()];
		userName = reader.readString();
		password = reader.readString();
		sessionId = reader.readString();		
		mode = UploadManager.Mode.class.getEnumConstants()[reader.readInt()];
		rumblefishID = reader.readString();
		rumblefishLicense = reader.readString();
		movieTheme = reader.readString();
		soundBalance = reader.readInt();
		cost = reader.readInt();
		
		File tempFolderFile = HCUtils.getTempDirectory();
		if (!tempFolderFile.exists()) {
			tempFolderFile.mkdirs();
		}
	}
	
	public void save(StateWriter writer) {
		// The count comes first so the reader knows how many SourceFile records follow.
		writer.add(mSourceFiles.size());
		
		for (SourceFile sourceFile : mSourceFiles) {
			sourceFile.save(writer);
		}
		
		writer.add(deviceUUID);
		writer.add(pushToken);
		writer.add(duration);
		writer.add(focusTypeId);
		writer.add(Uri.encode(movieName));
		writer.add(orientationType.ordinal());
		writer.add(transcodingType.ordinal());
		writer.add(userName);
		writer.add(password);
		writer.add(sessionId);
		writer.add(mode.ordinal());
		writer.add(rumblefishID);
		writer.add(rumblefishLicense);
		writer.add(movieTheme);
		writer.add(soundBalance);
		writer.add(cost);
	}
	
	public ArrayList<SourceFile> getSourceFiles() {
		return mSourceFiles;
	}
}
