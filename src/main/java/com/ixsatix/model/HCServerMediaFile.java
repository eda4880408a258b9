/*
 * Models a media item fetched from the server: it builds the item from a JSON record, checks the
 * local database and disk for a downloaded or uploaded copy, and picks a unique download path. The
 * JSON constructor reads each field on its own, so a missing key leaves only that field at its
 * default. It then reads the item's sharing flags from the database, merges them and writes them
 * back. Server fields follow the base MediaFile fields in both the Parcel and the StateWriter
 * formats, and each reader must take them in the order its matching writer emits them.
 */
package com.ixsatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.service.StateReader;
import com.ixsatix.service.StateWriter;
import com.ixsatix.utilities.HCUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class HCServerMediaFile extends MediaFile{

	/**
	 * Status codes come from the record's "status" value; STATUS_UPLOADING sits far outside the 0
	 * to 3 range of the others.
	 */
	public final static int STATUS_OK = 0;
	public final static int STATUS_WAITING_FOR_PROCESSING = 1;
	public final static int STATUS_PROCESSING = 2;
	public final static int STATUS_ERROR = 3;
	public final static int STATUS_UPLOADING = -1010;
	
	/**
	 * True only when a downloaded file exists and its recorded path contains the movies directory;
	 * this is a substring match, not a path comparison.
	 */
	public boolean isSavedToMediaLibrary(){
		if(isDownloaded()){
			String path = HCDataBase.getInstance().getFilePathForClip(uuid);
			if(path.contains(HCUtils.getMoviesDirectory())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A preview needs some local file: the downloaded copy, or else the original recorded for this
	 * uuid as an upload, as long as that file still exists.
	 */
	public boolean canPreview(){
		if(!isDownloaded()){
			String localPath = HCDataBase.getInstance().getLocalFilePathForUploadedUUID(getUUID());
			if(localPath != null && (new File(localPath)).exists()){
				return true;
			}
			return false;
		}
		return true;
	}
	
	public String getDownloadedFilePath(){
		return HCDataBase.getInstance().getFilePathForClip(uuid);
	}
	
	/**
	 * Both the database entry and the file on disk must be present, so a recorded path whose file
	 * was deleted counts as not downloaded.
	 */
	public boolean isDownloaded(){
		String path = HCDataBase.getInstance().getFilePathForClip(uuid);
		if(path==null){
			return false;
		}
		return (new File(path)).exists();
	}
	
	private String uuid;
	private String thumbURL;
	private String sourceURL;
	/**
	 * Falls back to dateAdded when the record has no shared time; getSharedTime, getSharedDate,
	 * save and compareBySharedDateTo all need it non-null.
	 */
	protected Calendar dateShared;
	private String friendName;
	private String friendID;
	private String secondaryURL;
	private int status;
	
	
	public HCServerMediaFile(){
	}
	
	public Calendar getDateShared() {
		return dateShared;
	}
	public void setDateShared(Calendar dateShared) {
		this.dateShared = dateShared;
	}
	
	public String getSharedTime() {
		return TIME_FORMAT.format(getDateShared().getTime());
	}
	
	public String getSharedDate() {
		return DATE_FORMAT.format(getDateShared().getTime());
	}
	public String getFriendName() {
		return friendName;
	}
	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
	public String getFriendID() {
		return friendID;
	}
	public void setFriendID(String friendID) {
		this.friendID = friendID;
	}
	public String getUUID() {
		return uuid;
	}
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	public String getThumbURL() {
		return thumbURL;
	}
	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}
	public String getSourceURL() {
		return sourceURL;
	}
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public String getSecondaryURL() {
		return secondaryURL;
	}
	public void setSecondaryURL(String secondaryURL) {
		this.secondaryURL = secondaryURL;
	}
	
	/**
	 * Builds a URL from the uuid when the record had no source URL; a null uuid would be embedded
	 * as the text null.
	 */
	public String generateSourceURL(){
		return sourceURL!=null?sourceURL:
			"http://media-storage.example/videos/video_"+uuid+".mp4";
	}
	
	/**
	 * Returns a full path under the download directory whose name is not claimed by another clip
	 * in the database, the download queue or the directory itself, or null when that directory is
	 * unknown or cannot be listed.
	 */
	public String generateFileName(){
		String fileName = getTitle();
		if(fileName == null || fileName.length() == 0){
			// With no title, the name falls back to the friend name and the added date, so
			// dateAdded must be set here.
			fileName = "HighlightCam Clip " + getFriendName() + " " + getDate();
		}
		
		// Quotes are dropped, slashes become dashes and spaces become underscores, so a title of
		// My clip/1 becomes My_clip-1.
		fileName = fileName
				.replace("'", "")
				.replace("\"", "")
				.replace('/', '-')
				.replace(' ', '_');
		
		String ext = null;
		// Non-video items keep the source URL's extension; .jpg is assumed only when there is no
		// source URL at all.
		if(sourceURL!=null){
			if(getMediaType().equals(MediaType.Video)){
				ext = ".mp4";
			}else{
				ext = "."+HCUtils.getPathExtention(sourceURL);
			}						
		}else{
			if(getMediaType().equals(MediaType.Video)){
				ext = ".mp4";
			}else{
				ext = ".jpg";
			}						
		}
		
		// Suffixes always build on the sanitized base, so they keep a space and parentheses, e.g.
		// Beach_Day (2) after two clashes.
		String baseName = fileName;
		int c = 0;
		
		HashSet<String> downloadingNames = DownloadManager.getAlldownloadingFileNames();
		HashSet<String> existedNames = new HashSet<String>();
		String downloadingDir = HCUtils.getMediaDownloadingDirectory();
		if(downloadingDir != null){
			try{
				// A null listing throws inside this try, which also ends in a null result.
				for(File f : new File(downloadingDir).listFiles()){
					if(!f.isDirectory()){
						existedNames.add(f.getName());
					}
				}
			}catch(Exception e){
				return null;
			}					
		}else{
			return null;
		}
		
		// Append " (n)" until the name is free in the database, the download queue and the directory
		do{
			String filePath = fileName + ext;
            String usedUUID = HCDataBase.getInstance().getUuidForFilePath(HCUtils.getMediaDownloadingDirectory() + filePath);
			// A path already recorded for this same uuid passes this check; the queue and
			// directory checks below still apply.
			if(usedUUID!=null && !usedUUID.equals(uuid)){
				fileName = baseName + " (" + Integer.toString(++c) + ')';
				continue;
			}
			if(downloadingNames!=null && downloadingNames.contains(filePath)){
				fileName = baseName + " (" + Integer.toString(++c) + ')';
				continue;
			}
			if(existedNames.contains(filePath)){
				fileName = baseName + " (" + Integer.toString(++c) + ')';
				continue;
			}
			
			// Directory and name are joined with no separator added, the same form that was looked
			// up in the database above.
			return HCUtils.getMediaDownloadingDirectory() + fileName + ext;
		}while(true);
		
		
	}
	
	/**
	 * Each key is read in its own try, so a missing or mistyped value leaves only that field at
	 * its default; super() has already set an empty title and the video type.
	 */
	public HCServerMediaFile(JSONObject json){
		try{
			uuid = json.getString("uuid");
		}catch(JSONException e){
			
		}
		try{
			status = json.getInt("status");
		}catch(JSONException e){
			
		}
		try{
			String resolution = json.getString("resolution");
			// Accepts WIDTHxHEIGHT with a non-empty width, e.g. 1280x720 gives 1280 and 720;
			// parsing stops at the first part that fails, so a bad height still keeps the width.
			if(resolution != null && resolution.indexOf("x")>0 && resolution.indexOf("x")!=0){
				try{
					setVideoWidth(Integer.parseInt(resolution.substring(0, resolution.indexOf("x"))));
					setVideoHeight(Integer.parseInt(resolution.substring(resolution.indexOf("x")+1)));
				}catch(Exception e){
					
				}
			}
		}catch(JSONException e){
			
		}
		try{
			thumbURL = json.getString("thumbnail_url");
		}catch(JSONException e){
			
		}
		try{
			sourceURL = json.getString("source_url");
		}catch(JSONException e){
			
		}
		
		try{
			long createdInterval = json.getLong("created_epoch");
			Calendar dateAddedCal = Calendar.getInstance();
			// Epochs arrive in seconds: 1400000000 becomes 1400000000000 milliseconds.
			dateAddedCal.setTimeInMillis(createdInterval*1000);
			dateAdded = dateAddedCal;
		}catch(JSONException e){
			
		}
		try{
			long createdInterval = json.getLong("shared_epoch");
			Calendar dateSharedCal = Calendar.getInstance();
			dateSharedCal.setTimeInMillis(createdInterval*1000);
			dateShared = dateSharedCal;
		}catch(JSONException e){
			// Shares the same Calendar object as dateAdded, which is also null when created_epoch
			// was absent.
			dateShared = dateAdded;
		}
		try{
			size = json.getLong("file_size");
		}catch(JSONException e){
			
		}
		// Image is the default until the source URL's extension says video or image; without a
		// source URL it stays Image.
		mediaType = MediaType.Image;
		try{
			// Seconds are stored as milliseconds, so 12 becomes 12000.
			duration = json.getInt("duration")*1000L;
		}catch(JSONException e){
			
		}
		selected = false;
		try{
			title = json.getString("title");
		}catch(JSONException e){
			
		}
		if(sourceURL!=null){
			if(HCUtils.isVideoFile(sourceURL))
				mediaType = MediaType.Video;
			else if(HCUtils.isImageFile(sourceURL))
				mediaType = MediaType.Image;
		}
		
		try{
			friendID = json.getString("owner_facebook_id");
		}catch(JSONException e){
			
		}
		
		try{
			friendName = json.getString("owner_facebook_name");
		}catch(JSONException e){
			
		}
		// The lookup receives this object only after its fields are filled, and the merged flags
		// are written back at the end; missing booleans keep whatever the stored data already had.
		HCSharedData data = HCDataBase.getInstance().getSharedDataForMediaFile(this);
		try{
			data.setHasBeenShared(json.getBoolean("has_been_shared"));
		}catch(JSONException e){
		}
		data.setHcUUID(uuid);
		try{
			data.setSharedOnFacebook(json.getBoolean("sent_to_facebook"));
		}catch(JSONException e){
		}
		try{
			data.setSharedOnYouTube(json.getBoolean("sent_to_youtube"));
		}catch(JSONException e){
		}
		HCDataBase.getInstance().setSharedDataForMediaFile(data, this);
	}

	
	/**
	 * Reads the base fields first, then the server fields in the exact order writeToParcel wrote
	 * them; dateShared is not in the parcel and stays null.
	 */
	public HCServerMediaFile(Parcel parcel) {
		super(parcel);
		uuid = parcel.readString();
		thumbURL = parcel.readString();
		sourceURL = parcel.readString();
		secondaryURL = parcel.readString();
		friendID = parcel.readString();
		friendName = parcel.readString();
		status = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(uuid);
		dest.writeString(thumbURL);
		dest.writeString(sourceURL);
		dest.writeString(secondaryURL);
		dest.writeString(friendID);
		dest.writeString(friendName);
		dest.writeInt(status);
	}
	
	public static final Parcelable.Creator<HCServerMediaFile> CREATOR = new Parcelable.Creator<HCServerMediaFile>() {
        public HCServerMediaFile createFromParcel(Parcel in) {
            return new HCServerMediaFile(in); 
        }

        public HCServerMediaFile[] newArray(int size) {
            return new HCServerMediaFile[size];
        }
    };

	/**
	 * Appends after the base fields in the order the StateReader constructor reads them back;
	 * friendName comes before friendID here, unlike in the parcel, and dateShared must be
	 * non-null.
	 */
	public void save(StateWriter writer) {    
		super.save(writer);
		
		writer.add(uuid);
		writer.add(thumbURL);
		writer.add(sourceURL);
		writer.add(secondaryURL);
		writer.add(friendName);
		writer.add(friendID);
		writer.add(dateShared.getTime().getTime());
		writer.add(status);

	}
	
	public HCServerMediaFile(StateReader reader) {
		super(reader);
		
		uuid = reader.readString();
		thumbURL = reader.readString();
		sourceURL = reader.readString();
		secondaryURL = reader.readString();
		friendName = reader.readString();
		friendID = reader.readString();
		dateShared = Calendar.getInstance();
		dateShared.setTimeInMillis(reader.readLong());
		status = reader.readInt();
	
	}
	
	/**
	 * Orders by added date, negative when this item is older; both dates must be non-null.
	 */
	public int compareByAddedDateTo(HCServerMediaFile object2){
		return this.getDateAdded().getTime().compareTo(object2.getDateAdded().getTime());
	}
	
	/**
	 * The shared date may be the very same Calendar as the added date when the record had no
	 * shared time.
	 */
	public int compareBySharedDateTo(HCServerMediaFile object2){
		return this.getDateShared().getTime().compareTo(object2.getDateShared().getTime());
	}
	
}
