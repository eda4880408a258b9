/*
 * Keeps the app's local state in one private SQLite database file through a process-wide
 * singleton. The state covers filtered media rows, feed movie downloads, local file titles,
 * scanned-file keys, uploaded movies waiting to become ready, friends, per-quality upload UUIDs
 * for local files, sharing settings, downloaded clips, and a queue of uploading movies with their
 * files. openDataBase must run before any data method: it opens the file, creates any missing
 * tables and adds two Friends columns to an older table. Each table is a private enum whose
 * constants, in declaration order, are its column names, so a query that asks for
 * convertToStringArray(values()) can read each column at its constant's ordinal(). The data
 * methods check that the connection is open and otherwise return an empty or default value or do
 * nothing, and most writes ignore SQL exceptions.
 */
package com.ixsatix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCSharedData;
import com.ixsatix.model.HCUploadingFile;
import com.ixsatix.model.HCUploadingMovie;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.HCMovieFocusType;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCMovieTranscodingType;
import com.ixsatix.utilities.HCPhoneStorage;
import com.ixsatix.utilities.HCUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Instances hold no state of their own: the connection lives in the static db field, so every
 * instance and the static isDBOpen see the same database.
 */
public class HCDataBase {

	private static final String DATABASE_NAME = "database.sql";
	/**
	 * Shared by all callers; null means not opened yet or closed by closeDataBase, which is what
	 * every open check in the data methods tests.
	 */
	private static SQLiteDatabase db = null;
	private static HCDataBase instance = null;
	
	/**
	 * Builds the instance on first use and again after closeDataBase has cleared it; getting the
	 * instance does not open the database.
	 */
	public static HCDataBase getInstance()
	{
		if (instance == null)
			instance = new HCDataBase();
		return instance;
	}
	
	private int getColumNumberInTable(String tableName)
	{
		int result = -1;
		String request = "pragma table_info(" + tableName + ")";
		Cursor c = db.rawQuery(request, null); 
		if(c != null && c.moveToFirst()) 
			result =  c.getCount(); 
		c.close();

		return result;
	}
	
	/**
	 * Returns true straight away when a connection already exists, without re-running the setup.
	 * The create statements all use "if not exists", so running them against an existing file
	 * changes nothing for tables that are already there.
	 */
	public boolean openDataBase(Context context) 
	{
		boolean result = true;
		if (db != null)
			result = true;
		else
		{
			try
			{
				// On an exception db stays null, so the check below takes the else branch and the
				// method returns false.
				db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			}
			catch (Exception e)
			{
				result = false;
			}
			
			if (db != null && db.isOpen())
			{
				db.execSQL(UploadingMovies.getCreateRequest());
				db.execSQL(UploadingFiles.getCreateRequest());
				db.execSQL(DownloadedClips.getCreateRequest());
				db.execSQL(SharedData.getCreateRequest());
				db.execSQL(LocalFilesUUIDS.getCreateRequest());
				db.execSQL(UploadedMovies.getCreateRequest());
				db.execSQL(ScannedFiles.getCreateRequest());
				db.execSQL(Friends.getCreateRequest());
				db.execSQL(LocalFilesTitles.getCreateRequest());
				db.execSQL(FeedMoviesInfo.getCreateRequest());
				db.execSQL(FilteredFiles.getCreateRequest());
				
				// The Friends migration runs only when the table exists with fewer columns than
				// the enum has constants. For example, an old 4-column table gives 4 < 6, so
				// friendType and thumbURL are both added. An exception from the first ALTER is
				// printed and skips the second. Adding a constant to Friends also makes this check
				// fire, so the ALTER list must grow to match.
				int numberOfFriendsColumns = getColumNumberInTable(Friends.getName());
				if (numberOfFriendsColumns > 0 && numberOfFriendsColumns < Friends.values().length)
				{
					Log.d("TEST", "trying to add new columns to the table");
					try{
						String request = "ALTER TABLE "+ Friends.getName() + " ADD COLUMN " + Friends.friendType.toString() + " text";
						db.execSQL(request);
						request = "ALTER TABLE "+ Friends.getName() + " ADD COLUMN " + Friends.thumbURL.toString() + " text";
						db.execSQL(request);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
			else
				result = false;
		}
		return result;
	}
	
	/**
	 * Static so callers can test the connection without an instance; it reads the same static db
	 * as the data methods.
	 */
	public static boolean isDBOpen()
	{
		return (db != null && db.isOpen());
	}
	
	/**
	 * Clears both statics, so the next getInstance builds a fresh object and openDataBase must run
	 * again before any data method does anything.
	 */
	public void closeDataBase()
	{
		if (db != null && db.isOpen())
			db.close();
		db = null;
		if (instance != null)
			instance = null;
	}

	/************************ Start of Filtered Files methods ***********************/
	private enum FilteredFiles {
		/**
		 * Declaration order is the cursor column order in getAllFilteredFiles, which reads every
		 * column by ordinal(); inserting a constant shifts the index of each constant after it.
		 */
		_id,
		
		MEDIA_TYPE,
		MINI_THUMB_MAGIC,
		DISPLAY_NAME,
		TITLE,
		SIZE,
		
		/**
		 * DATA is the primary key, so writing a row for a path that is already stored replaces the
		 * whole row.
		 */
		DATA,
		DATE_TAKEN,
		DATE_ADDED,
		DATE_MODIFIED, 
		FILE_HASH_STRING,
		
		IMAGE_ORIENTATION,
		IMAGE_EXIF_ORIENTATION,
		IMAGE_THUMBS_WIDTH,
		IMAGE_THUMBS_HEIGHT,
		
		VIDEO_DURATION,
		VIDEO_RESOLUTION_WIDTH,
		VIDEO_RESOLUTION_HEIGHT;
		
		public static String getName()
		{
			return "FilteredFiles";
		}
		
		public static String getCreateRequest()
		{
			// _id is a plain integer here and the file path is the key, so two rows may share an
			// _id as long as their paths differ.
			return 	"create table if not exists " + FilteredFiles.getName() + " (" + 
					_id + " integer," +  
					MEDIA_TYPE + " text," +
					MINI_THUMB_MAGIC + " integer," +
					DISPLAY_NAME + " text," +
					TITLE + " text," +
					SIZE + " integer," +
					DATA + " text primary key," +
					DATE_TAKEN + " integer," +
					DATE_ADDED + " integer," +
					DATE_MODIFIED + " integer," +
					FILE_HASH_STRING + " text," +
					IMAGE_ORIENTATION + " integer," +
					IMAGE_EXIF_ORIENTATION + " integer," +
					IMAGE_THUMBS_WIDTH + " integer," +
					IMAGE_THUMBS_HEIGHT + " integer," +
					VIDEO_DURATION + " integer," +
					VIDEO_RESOLUTION_WIDTH + " integer," +
					VIDEO_RESOLUTION_HEIGHT  + " integer" +
					");" 
					;
		}
	}
	
	/**
	 * Stores an in-memory media file, replacing any row with the same path. Videos fill the
	 * resolution and duration columns. Other types fill the orientation columns, and their
	 * getVideoWidth/getVideoHeight values go into the thumbnail-size columns, which is the same
	 * mapping getAllFilteredFiles reads back. The hash column is written only when the file exists
	 * on disk.
	 */
	public void addNewFilteredFile(HCLocalMediaFile file)
	{
		if(db==null || !db.isOpen() || file == null)
			return;
		
		ContentValues newValues = new ContentValues();
		File f = new File(file.getFilePath());
		
		newValues.put(FilteredFiles._id.toString(), file.getId());
		newValues.put(FilteredFiles.MEDIA_TYPE.toString(), file.getMediaType().toString());
		newValues.put(FilteredFiles.MINI_THUMB_MAGIC.toString(), file.getMiniThumbId());
		newValues.put(FilteredFiles.DISPLAY_NAME.toString(),file.getDisplayName());
		newValues.put(FilteredFiles.TITLE.toString(), file.getTitle());
		newValues.put(FilteredFiles.SIZE.toString(), file.getSize());
		
		newValues.put(FilteredFiles.DATA.toString(), file.getFilePath());
		newValues.put(FilteredFiles.DATE_TAKEN.toString(), file.getDateTaken().getTimeInMillis());
		// DATE_ADDED is kept in seconds while DATE_TAKEN stays in milliseconds;
		// getAllFilteredFiles multiplies it back, so 5,250 ms is stored as 5 and read back as
		// 5,000.
		newValues.put(FilteredFiles.DATE_ADDED.toString(), file.getDateAdded().getTimeInMillis() / 1000);
		// File.lastModified gives 0 for a missing file, so a path that is gone stores 0 here.
		newValues.put(FilteredFiles.DATE_MODIFIED.toString(), new File(file.getFilePath()).lastModified());
		
		if(f.exists())
			newValues.put(FilteredFiles.FILE_HASH_STRING.toString(), getHashStringForFilteredFile(f));

		if(file.getMediaType().equals(MediaType.Video))
		{
			newValues.put(FilteredFiles.VIDEO_RESOLUTION_WIDTH.toString(),file.getVideoWidth());
			newValues.put(FilteredFiles.VIDEO_RESOLUTION_HEIGHT.toString(), file.getVideoHeight());
			
			newValues.put(FilteredFiles.VIDEO_DURATION.toString(), file.getDuration());
		}
		else
		{
			newValues.put(FilteredFiles.IMAGE_ORIENTATION.toString(), file.getImageAngle());
			newValues.put(FilteredFiles.IMAGE_EXIF_ORIENTATION.toString(), file.getImageExifOrientation());
			newValues.put(FilteredFiles.IMAGE_THUMBS_WIDTH.toString(), file.getVideoWidth());
			newValues.put(FilteredFiles.IMAGE_THUMBS_HEIGHT.toString(), file.getVideoHeight());
		}
		
		try{
			db.insertWithOnConflict(FilteredFiles.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {}
	}

	/**
	 * Copies the current row of a media cursor whose columns come in a fixed order. If the cursor
	 * has a "resolution" column, the video layout is used: 0 id, 1 mini thumb, 2 display name, 3
	 * title, 4 size, 5 duration, 6 data, 7 taken, 8 added, 9 modified, 10 resolution. Otherwise
	 * the image layout is used: 0 to 4 the same, then 5 data, 6 taken, 7 added, 8 modified, 9
	 * orientation. The caller must position the cursor on a row first.
	 */
	public void addNewFilteredFile(Context context , Cursor cursor)
	{
		if(db==null || !db.isOpen())
			return;
		
		ContentValues newValues = new ContentValues();
		
		boolean isVideo = false;
		
		// getColumnIndexOrThrow throws when the column is absent, and the catch turns that into
		// the image branch.
		try {
			if(cursor.getColumnIndexOrThrow("resolution") >- 1)
				isVideo = true;
		} catch (Exception e) {	isVideo = false;	}
		
		if(isVideo)
		{
			newValues.put(FilteredFiles._id.toString(), cursor.getLong(0));
			newValues.put(FilteredFiles.MEDIA_TYPE.toString(), MediaType.Video.toString());
			newValues.put(FilteredFiles.MINI_THUMB_MAGIC.toString(), cursor.getLong(1));
			newValues.put(FilteredFiles.DISPLAY_NAME.toString(), cursor.getString(2));
			newValues.put(FilteredFiles.TITLE.toString(), cursor.getString(3));
			newValues.put(FilteredFiles.SIZE.toString(), cursor.getLong(4));
			newValues.put(FilteredFiles.VIDEO_DURATION.toString(), cursor.getLong(5));
			
			newValues.put(FilteredFiles.DATA.toString(), cursor.getString(6));
			newValues.put(FilteredFiles.DATE_TAKEN.toString(), cursor.getLong(7));
			// Unlike the other overload, DATE_ADDED is copied unscaled, so the cursor must already
			// supply seconds for getAllFilteredFiles to rebuild the date correctly.
			newValues.put(FilteredFiles.DATE_ADDED.toString(), cursor.getLong(8));
			newValues.put(FilteredFiles.DATE_MODIFIED.toString(), cursor.getLong(9));
			
			File f = new File(cursor.getString(6));
			if(f.exists())
				newValues.put(FilteredFiles.FILE_HASH_STRING.toString(), getHashStringForFilteredFile(f));
			
			int width = 0;
			int height = 0;
			// Splits text such as "1280x720" at the first x: width 1280, height 720. Text with no
			// x, or with x first, leaves both at 0. "640x" sets width 640, then fails on the empty
			// height, which stays 0.
			String temp = cursor.getString(10);//resolution
			if(temp!= null && temp.indexOf("x")>0)
			{
				try {
					width = Integer.parseInt(temp.substring(0, temp.indexOf("x")));
					height = Integer.parseInt(temp.substring(temp.indexOf("x")+1));
				} catch (Exception e) {	}
			}
			newValues.put(FilteredFiles.VIDEO_RESOLUTION_WIDTH.toString(), width);
			newValues.put(FilteredFiles.VIDEO_RESOLUTION_HEIGHT.toString(), height);
		}
		else
		{
			newValues.put(FilteredFiles._id.toString(), cursor.getLong(0));
			newValues.put(FilteredFiles.MEDIA_TYPE.toString(), MediaType.Image.toString());
			newValues.put(FilteredFiles.MINI_THUMB_MAGIC.toString(), cursor.getLong(1));
			newValues.put(FilteredFiles.DISPLAY_NAME.toString(), cursor.getString(2));
			newValues.put(FilteredFiles.TITLE.toString(), cursor.getString(3));
			newValues.put(FilteredFiles.SIZE.toString(), cursor.getLong(4));
			
			newValues.put(FilteredFiles.DATA.toString(), cursor.getString(5));
			newValues.put(FilteredFiles.DATE_TAKEN.toString(), cursor.getLong(6));
			newValues.put(FilteredFiles.DATE_ADDED.toString(), cursor.getLong(7));
			newValues.put(FilteredFiles.DATE_MODIFIED.toString(), cursor.getLong(8));
			newValues.put(FilteredFiles.IMAGE_ORIENTATION.toString(), cursor.getLong(9));
			File f = new File(cursor.getString(5));
			if(f.exists())
				newValues.put(FilteredFiles.FILE_HASH_STRING.toString(), getHashStringForFilteredFile(f));
			
			// exif orientation and thumbnail dimensions
			newValues.put(FilteredFiles.IMAGE_EXIF_ORIENTATION.toString(), 0);
			// Looks up the thumbnail with this image's id and uses only the first match. If
			// nothing is found or the query throws, the thumbnail-size columns are left out of the
			// row and stay null.
			Cursor mImageCursor = null;
			
			try
			{
				mImageCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
						new String[] { MediaStore.Images.Thumbnails.WIDTH, MediaStore.Images.Thumbnails.HEIGHT }, 
						MediaStore.Images.Thumbnails.IMAGE_ID + "=?", 
						new String[] {cursor.getLong(0) + ""}, 
						null);
				
				if(mImageCursor != null && mImageCursor.moveToFirst())
				{
					newValues.put(FilteredFiles.IMAGE_THUMBS_WIDTH.toString(), mImageCursor.getInt(0));
					newValues.put(FilteredFiles.IMAGE_THUMBS_HEIGHT.toString(), mImageCursor.getInt(1));
				}
			}
			catch (Exception e) {}
			
			// Closed outside the try so a cursor that was opened is released even when reading it
			// threw.
			if(mImageCursor!=null)
				mImageCursor.close();
		}
		
		try{
			db.insertWithOnConflict(FilteredFiles.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {}
	}
	
	/**
	 * Rebuilds every stored row as a media file. It requests the columns in enum order so the
	 * ordinals are valid indexes, and it does not read DATE_MODIFIED or FILE_HASH_STRING.
	 * MediaType.valueOf requires the stored text to be a constant name, which both add methods
	 * write. Returns an empty list when the database is closed or the table is empty.
	 */
	public ArrayList<HCLocalMediaFile> getAllFilteredFiles()
	{
		ArrayList<HCLocalMediaFile> result = new ArrayList<HCLocalMediaFile>();
		if(db==null || !db.isOpen())
			return result;
		Cursor c = db.query(FilteredFiles.getName(), convertToStringArray(FilteredFiles.values()), null, null, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			do
			{
				HCLocalMediaFile file = new HCLocalMediaFile();
				
				file.setId(c.getLong(FilteredFiles._id.ordinal()));
				file.setPhoneStorage(HCPhoneStorage.External);//all files will be in external.
				file.setMediaType(MediaType.valueOf(c.getString(FilteredFiles.MEDIA_TYPE.ordinal())));
				file.setMiniThumbId(c.getLong(FilteredFiles.MINI_THUMB_MAGIC.ordinal()));
				file.setDisplayName(c.getString(FilteredFiles.DISPLAY_NAME.ordinal()));
				file.setTitle(c.getString(FilteredFiles.TITLE.ordinal()));
				file.setSize(c.getLong(FilteredFiles.SIZE.ordinal()));
				
				file.setFilePath(c.getString(FilteredFiles.DATA.ordinal()));
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(c.getLong(FilteredFiles.DATE_TAKEN.ordinal()));
				file.setDateTaken(date);
				date = Calendar.getInstance();
				date.setTimeInMillis(c.getLong(FilteredFiles.DATE_ADDED.ordinal()) * 1000L);
				file.setDateAdded(date);
				
				if(file.getMediaType().equals(MediaType.Video))
				{
					file.setVideoWidth(c.getInt(FilteredFiles.VIDEO_RESOLUTION_WIDTH.ordinal()));
					file.setVideoHeight(c.getInt(FilteredFiles.VIDEO_RESOLUTION_HEIGHT.ordinal()));
					
					file.setDuration(c.getLong(FilteredFiles.VIDEO_DURATION.ordinal()));
				}
				else
				{
					file.setImageAngle(c.getInt(FilteredFiles.IMAGE_ORIENTATION.ordinal()));
					file.setImageExifOrientation(c.getInt(FilteredFiles.IMAGE_EXIF_ORIENTATION.ordinal()));
					file.setVideoWidth(c.getInt(FilteredFiles.IMAGE_THUMBS_WIDTH.ordinal()));
					file.setVideoHeight(c.getInt(FilteredFiles.IMAGE_THUMBS_HEIGHT.ordinal()));
				}
				result.add(file);
			} while (c.moveToNext());
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * The key depends only on path and byte length: "/sdcard/a.mp4" of 2048 bytes gives
	 * "/sdcard/a.mp4_2048". Rewriting a file at the same size keeps the same key, and a missing
	 * file has length 0.
	 */
	public String getHashStringForFilteredFile(File file)
	{
		return file.getPath() + "_" + file.length();
	}
	
	/**
	 * Maps each stored path to its hash string, for example to compare with
	 * getHashStringForFilteredFile of the file now on disk. A non-null path limits the result to
	 * rows whose path starts with it, through LIKE "path%". LIKE treats _ and % in the prefix as
	 * wildcards and ignores ASCII case. A null path returns every row.
	 */
	public HashMap<String, String> getFilteredFilePaths(String path)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		if(db==null || !db.isOpen())
			return result;
		
		String selection = null;
		String[] selectionArgs = null;
		
		if(path!= null)
		{
			selection = FilteredFiles.DATA.toString() + " LIKE ?";
			selectionArgs = new String[] {path + "%"};
		}

		Cursor c = db.query(FilteredFiles.getName(), new String[] {FilteredFiles.DATA.toString(), FilteredFiles.FILE_HASH_STRING.toString()}, selection, selectionArgs, null, null, null);
		if(c != null && c.moveToFirst()) 
		{
			do
			{
				result.put(c.getString(0), c.getString(1));
			} while (c.moveToNext());
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Removes only the row whose path matches exactly; a path with no row deletes nothing.
	 */
	public void deleteFilteredFilePath(String filePath)
	{
		if(db==null || !db.isOpen())
			return;
		
		try{
			db.delete(FilteredFiles.getName(), FilteredFiles.DATA.toString() + " = ?", new String[] {String.valueOf(filePath)});
		} catch (Exception e) {}
	}
	
	//*************************** End of Filtered Files methods ************************************
	
	private enum FeedMoviesInfo
	{
		/**
		 * hcUUID is the primary key, so each feed movie has at most one row and rewriting it
		 * replaces the row.
		 */
		hcUUID,
		sharedDate,
		downloadedPath;
		
		public static String getName()
		{
			return "FeedMoviesInfo";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + FeedMoviesInfo.getName() + " (" + 
					hcUUID + " text primary key," +  
					sharedDate + " integer," +
					downloadedPath + " text" +
					");" 
					;
		}
	}
	
	/**
	 * Creates or replaces the row for uuid. The path is stored percent-encoded with Uri.encode,
	 * and lookups by path encode their argument the same way so the two match. A null path stays
	 * null.
	 */
	public void setFeedInfo(String uuid, long sharedDate, String path)
	{
		if(db==null || !db.isOpen())
			return;
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(FeedMoviesInfo.hcUUID.toString(), uuid);
		newValues.put(FeedMoviesInfo.sharedDate.toString(), sharedDate);
		if(path != null)
			path = Uri.encode(path);
		newValues.put(FeedMoviesInfo.downloadedPath.toString(), path);
		
		try{
			db.insertWithOnConflict(FeedMoviesInfo.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {}
	}
	
	/**
	 * True only when a row with this uuid exists; String.valueOf turns a null uuid into the text
	 * "null", which is looked up literally.
	 */
	public boolean isFeedMovieUUID(String uuid)
	{
		boolean result = false;
		if(db==null || !db.isOpen())
			return result;//means that I don't have such a feed movie. so no point to trying to download it.
		
		Cursor c = db.query(FeedMoviesInfo.getName(), new String[] {FeedMoviesInfo.hcUUID.toString()}, FeedMoviesInfo.hcUUID.toString() + " = ?" , new String[] {String.valueOf(uuid)}, null, null, null);
		if(c != null && c.moveToFirst()) 
			result = (c.getString(0) != null);
		
		if (c != null)
			c.close();
		
		return result;
	}
	
	/**
	 * Does nothing for a uuid with no row, so it never creates one; setFeedInfo must have run
	 * first.
	 */
	public void updateFeedMovieFilePath(String uuid, String path)
	{
		if(db==null || !db.isOpen() || !isFeedMovieUUID(uuid))
			return;
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(FeedMoviesInfo.hcUUID.toString(), uuid);
		long sharedDate = getFeedMovieSharedDate(uuid);// we need to read it and rewrite.
		newValues.put(FeedMoviesInfo.sharedDate.toString(), sharedDate);
		
		path = Uri.encode(path);
		
		newValues.put(FeedMoviesInfo.downloadedPath.toString(), path);
		try{
			db.updateWithOnConflict(FeedMoviesInfo.getName(), newValues, FeedMoviesInfo.hcUUID.toString() + " = ?", new String[] {String.valueOf(uuid)},SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e){}
				
	}
	
	/**
	 * The encoded path goes into the SQL inside double quotes. Uri.encode percent-encodes any
	 * double quote, so the literal cannot end early. Returns the first matching uuid or null.
	 */
	public String getFeedMovieUUIDForFileAtPath(String filePath)
	{
		String result = null;
		if(db==null || !db.isOpen())
			return result;
		Cursor c = db.query(FeedMoviesInfo.getName(), new String[] {FeedMoviesInfo.hcUUID.toString()}, FeedMoviesInfo.downloadedPath.toString() + " = \"" + Uri.encode(filePath) + "\"" , null, null, null, null);
		if(c != null && c.moveToFirst()) 
			result = c.getString(0);
		
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Returns 0 both for an unknown uuid and when the database is closed, so 0 cannot tell those
	 * apart from a stored 0.
	 */
	public long getFeedMovieSharedDate(String uuid)
	{
		long result = 0;
		if(db==null || !db.isOpen())
			return result;
		
		Cursor c = db.query(FeedMoviesInfo.getName(), new String[] {FeedMoviesInfo.sharedDate.toString()}, FeedMoviesInfo.hcUUID.toString() + " = ?" , new String[] {String.valueOf(uuid)}, null, null, null);
		if(c != null && c.moveToFirst()) 
			result = c.getLong(0);
		
		if (c != null)
			c.close();
		return result;
	}
	
	public void deleteFeedInfo(String uuid)
	{
		if(db==null || !db.isOpen())
			return;
		try{
			db.delete(FeedMoviesInfo.getName(), FeedMoviesInfo.hcUUID.toString() + " = ?", new String[] {String.valueOf(uuid)});
		} catch (Exception e) {}
	}
	
	private enum LocalFilesTitles
	{
		/**
		 * The key is the integer from HCUtils.getHashIDFromMediaFile, so a file whose hash changes
		 * loses its title.
		 */
		fileHashID,
		title;
		public static String getName()
		{
			return "LocalFilesTitles";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + LocalFilesTitles.getName() + " (" + 
					fileHashID + " integer primary key," +  
					title + " text" + 
					");" 
					;
		}
	}
	
	/**
	 * An empty title is stored as null, so clearing a title makes getTitleForLocalFile return null
	 * rather than "".
	 */
	public void setTitleToLocalFile(String title, HCLocalMediaFile mediaFile)
	{
		if(db==null || !db.isOpen())
			return; 
		if(title!=null && title.length() == 0)
			title = null;
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(LocalFilesTitles.fileHashID.toString(), HCUtils.getHashIDFromMediaFile(mediaFile));
		newValues.put(LocalFilesTitles.title.toString(), title);
		try{
			db.insertWithOnConflict(LocalFilesTitles.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {}
	}
	
	public String getTitleForLocalFile(HCLocalMediaFile mediaFile)
	{
		String result = null;
		if(db==null || !db.isOpen())
			return result;
		
		// The hash is written as a quoted literal, but SQLite applies the integer column's numeric
		// affinity to it, so "123" still matches the key 123.
		Cursor c = db.query(LocalFilesTitles.getName(), new String[] {LocalFilesTitles.title.toString()}, LocalFilesTitles.fileHashID.toString() + " = \"" + HCUtils.getHashIDFromMediaFile(mediaFile) + "\"" , null, null, null, null);
		if(c != null && c.moveToFirst()) 
			result = c.getString(0);
		
		if (c != null)
			c.close();
		return result;
	}
	
	// Files that have already been scanned, keyed by path and length.
	private enum ScannedFiles
	{
		filePathWithModifiedDate;
		public static String getName()
		{
			return "ScannedFiles";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + ScannedFiles.getName() + " (" + 
					filePathWithModifiedDate + " text primary key" +  
					");" 
					;
		}
	}
	
	/**
	 * Re-adding an unchanged file just replaces its own row. A file whose length changed gets a
	 * new key, so it no longer matches its old entry.
	 */
	public void addFileToScannedFiles(File file)
	{
		if(db==null||!db.isOpen())
			return;
		
		ContentValues newValues = new ContentValues();
		newValues.put(ScannedFiles.filePathWithModifiedDate.toString(), scannedFileUUIDFromFile(file));
		try{  
			db.insertWithOnConflict(ScannedFiles.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {}
		
	}
	
	/**
	 * Returns every stored key as a set; test a file with scannedFileUUIDFromFile(file) to see
	 * whether it was scanned at its current size.
	 */
	public HashSet<String> getAllScannedScanedFilesUUIDs()
	{
		HashSet<String> result = new HashSet<String>();
		if(db==null || !db.isOpen())
			return result;
		
		Cursor c = db.query(ScannedFiles.getName(), new String[] {ScannedFiles.filePathWithModifiedDate.toString()}, null , null, null, null, null);
		if(c != null && c.moveToFirst()) 
		{
			do
			{
				result.add(c.getString(0));
			} while (c.moveToNext());
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Uses the same path-and-length key as FILE_HASH_STRING, so a key from this table equals the
	 * hash stored for the same file in FilteredFiles.
	 */
	public String scannedFileUUIDFromFile(File file)
	{
		return getHashStringForFilteredFile(file);
	}
	
	//************************* Start of UploadedMovies methods ***************************
	private enum UploadedMovies
	{
		movieUUID,
		movieName,
		creationDate,
		ready;
		public static String getName()
		{
			return "UploadedMovies";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + UploadedMovies.getName() + " (" + 
					movieUUID + " text primary key," +  
					movieName + " text," +
					creationDate + " integer," +//time in millis
					ready + " integer" +//1 - ready, 0 - not ready
					");" 
					;

		}
	}
	
	/**
	 * Creates or replaces the row for movieUUID, always with ready 0 and the current time in
	 * milliseconds, so re-adding an existing movie resets both.
	 */
	public void addNotReadyMovie(String movieUUID, String movieName)
	{
		if(db==null || !db.isOpen())
			return; 
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(UploadedMovies.movieUUID.toString(), movieUUID);
		newValues.put(UploadedMovies.movieName.toString(), movieName);
		long currentDate = new Date().getTime();
		newValues.put(UploadedMovies.creationDate.toString(), currentDate);
		newValues.put(UploadedMovies.ready.toString(), 0);
		try{
			db.insertWithOnConflict(UploadedMovies.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {}
	}
	
	
	/**
	 * The quoted "0" matches the integer ready column through numeric affinity. Each row becomes a
	 * processing video whose added and shared dates both hold the creation time. Returns an empty
	 * list when the database is closed.
	 */
	public ArrayList<HCServerMediaFile> getNotReadyMovies()
	{
		ArrayList<HCServerMediaFile> result = new ArrayList<HCServerMediaFile>();
		if(db==null || !db.isOpen())
			return result;
		Cursor c = db.query(UploadedMovies.getName(), convertToStringArray(UploadedMovies.values()), UploadedMovies.ready.toString() + " = \"0\"" , null, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			 do
			 {
				 HCServerMediaFile file = new HCServerMediaFile();
				 file.setMediaType(MediaType.Video);
				 file.setStatus(HCServerMediaFile.STATUS_PROCESSING);
				 file.setUUID(c.getString(UploadedMovies.movieUUID.ordinal()));
				 file.setTitle(c.getString(UploadedMovies.movieName.ordinal()));
				 Calendar creationDate = Calendar.getInstance();
				 creationDate.setTimeInMillis(c.getLong(UploadedMovies.creationDate.ordinal()));
				 file.setDateAdded(creationDate);
				 file.setDateShared(creationDate);
				
				 result.add(file);
			 } while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Returns the same movies as getNotReadyMovies, as a set of UUIDs only, using a bound "0"
	 * argument.
	 */
	public HashSet<String> getNotReadyMoviesUUIDS()
	{
		HashSet<String> result = new HashSet<String>();
		if(db==null || !db.isOpen())
			return result;
		Cursor c = db.query(UploadedMovies.getName(), new String[] {UploadedMovies.movieUUID.toString()}, UploadedMovies.ready.toString() + " = ?" , new String[] {"0"}, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			do
			{
				result.add(c.getString(0));
			}
			while (c.moveToNext());
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Updates only the ready flag; a uuid with no row changes nothing, and the row itself is kept.
	 */
	public void setMovieIsReady(String movieUUID)
	{
		if(db==null || !db.isOpen())
			return; 
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(UploadedMovies.ready.toString(), 1);
		try{
			db.updateWithOnConflict(UploadedMovies.getName(), newValues, UploadedMovies.movieUUID.toString() + " = ?", new String[] {movieUUID},SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e){}
	}
	//************************** End of UploadedMovies methods ****************************
	
	//************************ Start of Friends methods ****************************
	private enum Friends{
		/**
		 * friendType and thumbURL come last because the migration in openDataBase appends them to
		 * older tables. Reads still go by ordinal, which is safe because every query names its
		 * columns in enum order.
		 */
		facebookID,
		facebookName,
		isBlocked,
		isHCFriend,
		
		friendType,
		thumbURL;
		public static String getName()
		{
			return "Friends";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + Friends.getName() + " (" + 
					facebookID + " text primary key," +  
					facebookName + " text," +
					isBlocked + " integer," +//0 not blocked, 1 - Blocked
					isHCFriend + " integer," +//0 not HC fried, 1 - HC friend
					friendType + " text," +
					thumbURL + " text" +
					");" 
					;

		}
	}
	
	/**
	 * Replaces the whole table: every row is deleted first, then each friend is inserted. A null
	 * list therefore leaves the table empty, and two friends with the same ID keep only the later
	 * one. Each insert runs on its own, so a failure in the middle leaves a partial list.
	 */
	public void setFriends(ArrayList<HCFriendData> allFriends)
	{
		if(db==null || !db.isOpen())
			return;
		try{
			db.delete(Friends.getName(), null, null);
		}catch (Exception e) {}
		if(allFriends == null)
			return;
		
		for(HCFriendData friend : allFriends)
		{
			ContentValues newValues = new ContentValues();
			
			newValues.put(Friends.facebookID.toString(), friend.getID());
			newValues.put(Friends.facebookName.toString(), friend.getName());
			
			newValues.put(Friends.isBlocked.toString(), (friend.isBlocked() ? 1 : 0));
			newValues.put(Friends.isHCFriend.toString(), (friend.isHCFriend() ? 1 : 0));
			newValues.put(Friends.friendType.toString(), friend.getType().toString());
			newValues.put(Friends.thumbURL.toString(), friend.getThumbURL());
			
			try{
				db.insertWithOnConflict(Friends.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Returns null when no row has this ID or the database is closed; the flags are true only when
	 * the stored value is exactly 1.
	 */
	public HCFriendData getFriendByID(String userID)
	{
		HCFriendData result = null;
		if(db==null || !db.isOpen())
			return result;
		
		Cursor c = db.query(Friends.getName(), convertToStringArray(Friends.values()), Friends.facebookID.toString() + " = ?" , new String[] {userID}, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			result = new HCFriendData();
			
			result.setID(c.getString(Friends.facebookID.ordinal()));
			result.setName(c.getString(Friends.facebookName.ordinal()));
			result.setHCFriend(c.getInt(Friends.isHCFriend.ordinal()) == 1);
			result.setBlocked(c.getInt(Friends.isBlocked.ordinal()) == 1);
			
			// A row from before the friendType column keeps the default type.
			String type = c.getString(Friends.friendType.ordinal());
			if (type != null)
				result.setType(HCFriendData.FriendType.valueOf(type));
			result.setThumbURL(c.getString(Friends.thumbURL.ordinal()));
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * onlyNotBlocked has an effect only together with onlyHighlightCamFriends. (true, true) gives
	 * HC friends that are not blocked, (true, false) gives all HC friends, and any call with false
	 * first returns every row.
	 */
	public ArrayList<HCFriendData> getFriends(boolean onlyHighlightCamFriends, boolean onlyNotBlocked)//get all friends. If error happend or no facebook then there will be nothing everywhere
	{
		ArrayList<HCFriendData> result = new ArrayList<HCFriendData>();
		if(db==null || !db.isOpen())
			return result;
		
		String whereClause = null;
		String[] selectionArgs = null;
		if(onlyHighlightCamFriends)
		{
			if(onlyNotBlocked)
			{
				whereClause = Friends.isHCFriend.toString() + " = ?  AND " + Friends.isBlocked.toString() + " = ?";
				selectionArgs = new String[] {"1","0"};
			}
			else
			{
				whereClause = Friends.isHCFriend.toString() + " = ?";
				selectionArgs = new String[] {"1"};
			}
		}
		
		Cursor c = db.query(Friends.getName(), convertToStringArray(Friends.values()), whereClause , selectionArgs, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			do
			{
				HCFriendData friend = new HCFriendData();
				
				friend.setID(c.getString(Friends.facebookID.ordinal()));
				friend.setName(c.getString(Friends.facebookName.ordinal()));
				friend.setHCFriend(c.getInt(Friends.isHCFriend.ordinal()) == 1);
				friend.setBlocked(c.getInt(Friends.isBlocked.ordinal()) == 1);
				
				String type = c.getString(Friends.friendType.ordinal());
				if (type != null)
					friend.setType(HCFriendData.FriendType.valueOf(type));
				friend.setThumbURL(c.getString(Friends.thumbURL.ordinal()));
				result.add(friend);
			} while (c.moveToNext());
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Returns the IDs of friends that are both blocked and HC friends; blocked rows with
	 * isHCFriend 0 are left out.
	 */
	public HashSet<String> getBlockedFriends()
	{
		HashSet<String> result = new HashSet<String>();
		if(db==null || !db.isOpen())
			return result;
		
		Cursor c = db.query(Friends.getName(), new String[] {Friends.facebookID.toString()}, Friends.isBlocked.toString() + " = ? AND " + Friends.isHCFriend.toString() + " = ?" , new String[] {"1","1"}, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			do
			{
				result.add(c.getString(0));
				
			} while (c.moveToNext());
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	//****************************** End  of Friends methods *******************************
	
	//************************* Start of LocalFilesUUIDS methods ***************************
	private enum LocalFilesUUIDS {
		/**
		 * One row per local file hash, with the file path and up to one uploaded UUID in each
		 * quality column.
		 */
		fileHashID,
		filePath,
		perfomance,
		balanced,
		highQuality;
		public static String getName()
		{
			return "LocalFilesUUIDS";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + LocalFilesUUIDS.getName() + " (" + 
					fileHashID + " integer primary key," +
					filePath + " text," +  
					perfomance + " text," + 
					balanced + " text," +
					highQuality + " text" +
					");" 
					;
		}
		
		/**
		 * Balanced maps to balanced and High to highQuality; every other value, Performance
		 * included, maps to perfomance. quality must not be null because of the equals calls.
		 */
		public static String getRowNameForQuality(HCMovieTranscodingType quality)
		{
			String result = perfomance.toString();
			if(quality.equals(HCMovieTranscodingType.Balanced))
				result = balanced.toString();
			else
				if(quality.equals(HCMovieTranscodingType.High))
					result = highQuality.toString();
			return result;
		}
	};
	
	/**
	 * Returns null, not an empty list, when the database is closed or the file has no row. It
	 * returns an empty list when the row exists but no quality has a UUID. Order is performance,
	 * balanced, high. A value of five characters or fewer is left out, so "" or "null" is never
	 * returned.
	 */
	public ArrayList<String> getAllUUIDsForLocalFile(HCLocalMediaFile mediaFile)
	{
		ArrayList<String> result = null;
		
		if(db==null || !db.isOpen())
			return result;
		
		int hashId = HCUtils.getHashIDFromMediaFile(mediaFile);
		
		Cursor c = db.query(LocalFilesUUIDS.getName(), convertToStringArray(LocalFilesUUIDS.values()), LocalFilesUUIDS.fileHashID.toString() + " = \"" + hashId + "\"", null, null, null, null);
		if(c != null && c.moveToFirst()) 
		{
			result = new ArrayList<String>();
			
			String perfomance = c.getString(LocalFilesUUIDS.perfomance.ordinal());
			String balanced = c.getString(LocalFilesUUIDS.balanced.ordinal());
			String high = c.getString(LocalFilesUUIDS.highQuality.ordinal());
			//a quality may have no saved UUID, so each one is checked
			if(perfomance != null && perfomance.length() > 5)
				result.add(perfomance);
			
			if(balanced != null && balanced.length() > 5)
				result.add(balanced);
			
			if(high != null && high.length() > 5)
				result.add(high);
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Matches the UUID against all three quality columns and decodes the first matching row's
	 * path, which setUUIDForLocalFileWithQuality stored encoded.
	 */
	public String getLocalFilePathForUploadedUUID(String uuid)
	{
		String result = null;
		
		if(db==null || !db.isOpen())
			return result;
		
		String arg = String.valueOf(uuid);
		Cursor c = db.query(LocalFilesUUIDS.getName(), new String[] {LocalFilesUUIDS.filePath.toString()}, LocalFilesUUIDS.highQuality.toString() + " = ?" + " or " + LocalFilesUUIDS.balanced.toString() + " = ?" + " or " + LocalFilesUUIDS.perfomance.toString() + " = ?", new String[] {arg, arg, arg}, null, null, null);
		if(c != null && c.moveToFirst()) 
		{
			result = Uri.decode(c.getString(0));
	    }
		if (c != null)
			c.close();
		
		return result;
	}
	
	/**
	 * Runs up to three single-column queries. For a row holding only a balanced UUID, High reads
	 * null, then Balanced returns it. A file with no row runs all three and returns null. Only
	 * null triggers the fallback, so a stored empty string stops the search.
	 */
	public String getUUIDForLocalFileWithQuality(HCLocalMediaFile mediaFile, HCMovieTranscodingType quality)
	{
		if(db==null || !db.isOpen())
			return null;
		String result = null;
		
		int hashId = HCUtils.getHashIDFromMediaFile(mediaFile);
		
		//tries the highest quality first, then falls back to lower ones
		HCMovieTranscodingType qualityToUse = HCMovieTranscodingType.High;
		String rowNameForQuality = null;
		do
		{
			rowNameForQuality = LocalFilesUUIDS.getRowNameForQuality(qualityToUse);
			Cursor c = db.query(LocalFilesUUIDS.getName(), new String[] { rowNameForQuality }, LocalFilesUUIDS.fileHashID.toString() + " = \"" + hashId + "\"", null, null, null, null);
			if(c != null && c.moveToFirst()) 
		    {
		    	result = c.getString( 0 );
		    }
			if (c != null)
				c.close();
			
			if(result == null)
		    {
				if(qualityToUse.equals(HCMovieTranscodingType.High))
					qualityToUse = HCMovieTranscodingType.Balanced;
				else
					if(qualityToUse.equals(HCMovieTranscodingType.Balanced))
						qualityToUse = HCMovieTranscodingType.Performance;
					else
						qualityToUse = null;
		    }
		}
		while(qualityToUse != null && result == null);
		return result;
	}
	
	/**
	 * Deletes the whole row, so every quality's UUID and the stored path are forgotten together.
	 */
	public void forgetLocalFileSavedUUID(HCLocalMediaFile mediaFile)
	{
		if(db==null || !db.isOpen())
			return;
		int hashId = HCUtils.getHashIDFromMediaFile(mediaFile);
		try{
			db.delete(LocalFilesUUIDS.getName(), LocalFilesUUIDS.fileHashID.toString() + " = \"" + hashId + "\"", null);
		} catch (Exception e) {}
	}
	
	/**
	 * Inserts a new row holding just this quality's UUID and the encoded path, or updates only
	 * this quality's column on an existing row. The path is written only on the first call. For
	 * example, Balanced then High for one file gives one row with both columns set and the first
	 * path.
	 */
	public void setUUIDForLocalFileWithQuality(String uuid, int localFileID,String localFilePath, HCMovieTranscodingType quality)
	{
		if(db==null || !db.isOpen())
			return; 
		
		boolean isExist = true;
		Cursor c = db.query(LocalFilesUUIDS.getName(), new String[] {LocalFilesUUIDS.fileHashID.toString()}, LocalFilesUUIDS.fileHashID.toString() + " = \"" + localFileID + "\"", null, null, null, null);
		
		if(!(c != null && c.moveToFirst())) 
			isExist = false;
		if (c != null)
			c.close();
		
		if(!isExist)
		{
			ContentValues newValues = new ContentValues();
			
			newValues.put(LocalFilesUUIDS.fileHashID.toString(), localFileID);
			String rowName = LocalFilesUUIDS.getRowNameForQuality(quality);
			newValues.put(rowName, uuid);
			
			newValues.put(LocalFilesUUIDS.filePath.toString(), Uri.encode(localFilePath));
			try{
				db.insertWithOnConflict(LocalFilesUUIDS.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception e) {}
		}
		else
		{
			//update
			ContentValues newValues = new ContentValues();
			String rowName = LocalFilesUUIDS.getRowNameForQuality(quality);
			newValues.put(rowName, uuid);
			try{
				db.updateWithOnConflict(LocalFilesUUIDS.getName(), newValues, LocalFilesUUIDS.fileHashID.toString() + " = \"" + localFileID + "\"", null, SQLiteDatabase.CONFLICT_REPLACE);
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Derives the key and path from the media file, so it writes the same row that the lookups for
	 * that file read.
	 */
	public void setUUIDForLocalFileWithQuality(String uuid, HCLocalMediaFile mediaFile, HCMovieTranscodingType quality)
	{
		setUUIDForLocalFileWithQuality(uuid, HCUtils.getHashIDFromMediaFile(mediaFile), mediaFile.getFilePath(), quality);
	}
	
	
	//************************* Start of SharedData methods ***************************
	
	private enum SharedData
	{
		/**
		 * fileHashID is either a media file's hash or the hashCode of an uploaded UUID, depending
		 * on which setter wrote the row.
		 */
		fileHashID,
		hcUUID,
		description,
		sharedMask;
		public static String getName()
		{
			return "SharedData";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + SharedData.getName() + " (" + 
					fileHashID + " integer primary key," +
					hcUUID + " text," +
					description + " text," + 
					sharedMask + " integer" +
					");" 
					;
		}
	}
	
	/**
	 * Never returns null: with no row, or with the database closed, the result carries only the
	 * file's hash ID and default fields.
	 */
	public HCSharedData getSharedDataForMediaFile(MediaFile mediaFile)
	{
		HCSharedData result = new HCSharedData();
		
		int hashID = HCUtils.getHashIDFromMediaFile(mediaFile);
		
		result.setFileHashID(hashID);
		
		if(db==null || !db.isOpen())
			return result;

		Cursor c = db.query(SharedData.getName(), convertToStringArray(SharedData.values()), SharedData.fileHashID.toString() + " = \"" + hashID + "\"", null, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			result.setFileHashID(c.getInt(SharedData.fileHashID.ordinal()));
			result.setHcUUID(c.getString(SharedData.hcUUID.ordinal()));
			result.setDescription(c.getString(SharedData.description.ordinal()));
			result.setSharedMask(c.getInt(SharedData.sharedMask.ordinal()));
	    }
		
		if (c != null)
			c.close();
		
		return result;
	}

	/**
	 * Once the file has a saved UUID at any quality, sharing data is keyed by that UUID's
	 * hashCode; before that it is keyed by the media hash. hcUUID comes from the UUID lookup, not
	 * from the row. Data written under the media hash is not found by this method once a UUID
	 * exists.
	 */
	public HCSharedData getSharedDataForLocalFileWithTranscoding(HCLocalMediaFile mediaFile, HCMovieTranscodingType quality)
	{
		HCSharedData result = new HCSharedData();
		
		String uuid = getUUIDForLocalFileWithQuality(mediaFile, quality);
		
		int hashID;
		if(uuid == null)
			hashID = HCUtils.getHashIDFromMediaFile(mediaFile);
		else
			hashID = uuid.hashCode();
		
		result.setFileHashID(hashID);
		result.setHcUUID(uuid);
		
		if(db==null || !db.isOpen())
			return result;

		Cursor c = db.query(SharedData.getName(), convertToStringArray(SharedData.values()), SharedData.fileHashID.toString() + " = \"" + hashID + "\"", null, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			result.setFileHashID(c.getInt(SharedData.fileHashID.ordinal()));
			result.setDescription(c.getString(SharedData.description.ordinal()));
			result.setSharedMask(c.getInt(SharedData.sharedMask.ordinal()));
	    }
		
		if (c != null)
			c.close();
		
		return result;
	} 
	
	/**
	 * Derives the key exactly as getSharedDataForLocalFileWithTranscoding does, so the pair reads
	 * and writes the same row, and replaces any row with that key. Unlike the getter, it stores
	 * the hcUUID from hcSharedData.
	 */
	public void setSharedDataForLocalFileWithTranscoding(HCLocalMediaFile mediaFile, HCSharedData hcSharedData, HCMovieTranscodingType quality) 
	{
		if(hcSharedData == null || mediaFile == null || db==null || !db.isOpen())
			return;
		
		String uuid = getUUIDForLocalFileWithQuality(mediaFile, quality);
		
		int hashID;
		if(uuid == null)
			hashID = HCUtils.getHashIDFromMediaFile(mediaFile);
		else
			hashID = uuid.hashCode();
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(SharedData.fileHashID.toString(), hashID);
		newValues.put(SharedData.hcUUID.toString(), hcSharedData.getHcUUID());
		
		newValues.put(SharedData.description.toString(), hcSharedData.getDescription());
		newValues.put(SharedData.sharedMask.toString(), hcSharedData.getSharedMask());
		try{
			db.insertWithOnConflict(SharedData.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		}catch (Exception e) {}
	}
	
	/**
	 * Always keys by the media file's hash, even when an uploaded UUID exists; this matches
	 * getSharedDataForMediaFile.
	 */
	public void setSharedDataForMediaFile(HCSharedData hcSharedData, MediaFile mediaFile)
	{
		if(hcSharedData == null || mediaFile == null || db==null || !db.isOpen())
			return;
		
		int hashID = HCUtils.getHashIDFromMediaFile(mediaFile);
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(SharedData.fileHashID.toString(), hashID);
		newValues.put(SharedData.hcUUID.toString(), hcSharedData.getHcUUID());
		newValues.put(SharedData.description.toString(), hcSharedData.getDescription());
		newValues.put(SharedData.sharedMask.toString(), hcSharedData.getSharedMask());
		try{
			db.insertWithOnConflict(SharedData.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		}catch (Exception e) {}
	}
	
	//*********************** End of SharedData Methods ***********************
	
	private enum DownloadedClips {
		/**
		 * One row per clip UUID; the path is stored percent-encoded.
		 */
		hcUUID,
		filePath;
		public static String getName()
		{
			return "DownloadedClips";
		}
		
		public static String getCreateRequest()
		{
			return 	"create table if not exists " + DownloadedClips.getName() + " (" + 
					hcUUID + " text primary key," +  
					filePath + " text" +
					");" 
					;
		}
	};
	
	/**
	 * Replaces any earlier path for this UUID; getFilePathForClip decodes the path when reading
	 * it.
	 */
	public void setFilePathForClip(String hcUUID, String filePath)
	{
		if(db==null || !db.isOpen())
			return;
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(DownloadedClips.hcUUID.toString(), hcUUID);
		newValues.put(DownloadedClips.filePath.toString(), Uri.encode(filePath));
		try{
			db.insertWithOnConflict(DownloadedClips.getName(), null, newValues,SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e) {}
	}
	
	public String getFilePathForClip(String hcUUID)
	{
		String result = null;
		if(db==null || !db.isOpen())
			return result;
		
		Cursor c = db.query(DownloadedClips.getName(), new String[] {DownloadedClips.filePath.toString()}, DownloadedClips.hcUUID.toString() + " = ?", new String[] {String.valueOf(hcUUID)}, null, null, null);
		if(c != null && c.moveToFirst()) 
		{
			result = Uri.decode(c.getString(0));
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Matches the encoded path exactly, inside double quotes that Uri.encode keeps from appearing
	 * in the value. A null path or no match returns null.
	 */
	public String getUuidForFilePath(String path)
	{
		if(db==null || !db.isOpen() || path == null)
			return null;
		
		Cursor c = db.query(DownloadedClips.getName(), new String[] {DownloadedClips.hcUUID.toString()}, DownloadedClips.filePath.toString() + " = \"" +  Uri.encode(path) + "\"", null, null, null, null);
		String result = null;
		if(c != null && c.moveToFirst()) 
			result = c.getString(0);
		if (c != null)
			c.close();
		return result;
	}
	
	//****************** Start of UploadingFiles methods ***************************
	private enum UploadingFiles {
		/**
		 * _id is autoincrement, so ids of deleted rows are not reused, and mediaType must not be
		 * null.
		 */
		_id,
		orderNumber,
		size,
		mediaType,
		filePath,
		hcUUID;
		public static String getName()
		{
			return "UploadingFiles";
		}
		
		public static String getCreateRequest()
		{
			return "create table if not exists " + UploadingFiles.getName() + " ("
					+ _id + " integer primary key autoincrement,"
					+ orderNumber + " integer,"
				    + size + " bigint,"
				    + mediaType + " text not null,"
				    + filePath + " text,"
				    + hcUUID + " text"
				    + ");";
		}
	};
	
	/**
	 * An id of 0 marks a new file: the insert's row id is written back into the object, and it is
	 * -1 if the insert fails. Any other id updates the existing row with that id. When the
	 * database is closed the current id is returned unchanged and nothing is stored.
	 */
	public long addUploadingFile(HCUploadingFile file)
	{
		if (db == null || !db.isOpen())
			return file.getId();
		
		ContentValues newValues = new ContentValues();
		
		newValues.put(UploadingFiles.orderNumber.toString(), file.getOrderNumber());
		newValues.put(UploadingFiles.size.toString(), file.getSize());
		newValues.put(UploadingFiles.mediaType.toString(), file.getMediaType().toString());
		newValues.put(UploadingFiles.filePath.toString(), file.getFilePath());
		newValues.put(UploadingFiles.hcUUID.toString(), file.getHcUUID());
		
		try {
			if (file.getId() == 0) 
				file.setId(db.insert(UploadingFiles.getName(), null, newValues));
			else 
				db.update(UploadingFiles.getName(), newValues, "_id = \"" + file.getId() + "\"", null);
		} catch (Exception e) {}
		
		return file.getId();
	}
	
	/**
	 * Returns null when no row has this id; mediaType must be stored as a MediaType constant name
	 * for valueOf.
	 */
	private HCUploadingFile getUploadingFileByID(int id)
	{
		HCUploadingFile result = null;
		if(db==null || !db.isOpen())
			return result;

		Cursor c = db.query(UploadingFiles.getName(), convertToStringArray(UploadingFiles.values()), "_id = \"" + id + "\"", null, null, null, null);
		
		if(c != null && c.moveToFirst()) 
		{
			result = new HCUploadingFile();
			
			result.setId( c.getLong( UploadingFiles._id.ordinal() ) );
			result.setMediaType( MediaType.valueOf( c.getString( UploadingFiles.mediaType.ordinal() ) ) );
			result.setOrderNumber( c.getLong( UploadingFiles.orderNumber.ordinal() ) );
			result.setSize( c.getLong( UploadingFiles.size.ordinal() ) );
			result.setFilePath( c.getString( UploadingFiles.filePath.ordinal() ) );
			result.setHcUUID( c.getString( UploadingFiles.hcUUID.ordinal() ) );
	    }
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Removes only the file row; any movie's files column that lists this id keeps it.
	 */
	private void deleteUploadingFileByID(long id)
	{
		if(db==null || !db.isOpen())
			return;
		try{
			db.delete(UploadingFiles.getName(), "_id = \"" + id + "\"", null);
		}catch (Exception e) {}
	}
	//*********************** End of UploadingFiles methods ******************************
	
	//************************ Start of UploadingMovies methods **************************
	private enum UploadingMovies {
		/**
		 * files holds the ids of this movie's UploadingFiles rows as space-separated text, and
		 * focusType, orientation and quality hold enum constant names.
		 */
		_id,
		title,
		rumblefishAudio,
		rumblefishLicense,
		focusType,
		duration,
		orientation,
		quality,
		cost,
		volume,
		files;
		public static String getName()
		{
			return "UploadingMovies";
		}
		
		public static String getCreateRequest()
		{
			return "create table if not exists " + UploadingMovies.getName() + " ("
					+ _id + " integer primary key autoincrement,"
					+ title + " text,"
					+ rumblefishAudio + " text,"
					+ rumblefishLicense + " text,"
					+ focusType + " text not null,"
				    + duration + " integer,"
				    + orientation + " text not null,"
				    + quality + " text not null,"
				    + cost + " integer,"
				    + volume + " numeric,"
				    + files + " text not null"
				    + ");";
		}
	}
	
	/**
	 * Each file is saved first, so new files get ids before the movie row lists them. Only
	 * positive ids are kept, and the leading space is cut: ids 3 and 7 give " 3 7", then "3 7". No
	 * positive ids gives "", which satisfies not null. A new movie row is always inserted, and its
	 * id is returned, or -1 on failure or a closed database.
	 */
	public long addUploadingMovie(HCUploadingMovie uploadingMovie)
	{
		if(db==null || !db.isOpen())
			return -1;
				
		long id = -1;
		StringBuilder ids = new StringBuilder();
		for (HCUploadingFile file : uploadingMovie.getFiles())
		{
			id = addUploadingFile(file);
			if (id > 0)
				ids.append(" " + id);
		}
		
		String idsString = "";
		if (ids.length() > 0)
			idsString = ids.substring(1);
		
		ContentValues newValues = new ContentValues();

		newValues.put(UploadingMovies.title.toString(), uploadingMovie.getTitle());
		newValues.put(UploadingMovies.rumblefishAudio.toString(), uploadingMovie.getRumblefishAudio());
		newValues.put(UploadingMovies.rumblefishLicense.toString(), uploadingMovie.getRumblefishLicense());
		newValues.put(UploadingMovies.focusType.toString(), uploadingMovie.getFocus().toString());
		newValues.put(UploadingMovies.duration.toString(), uploadingMovie.getDuration());
		newValues.put(UploadingMovies.orientation.toString(), uploadingMovie.getOrientation().toString());
		newValues.put(UploadingMovies.quality.toString(), uploadingMovie.getQuality().toString());
		newValues.put(UploadingMovies.cost.toString(), uploadingMovie.getCost());
		newValues.put(UploadingMovies.volume.toString(), uploadingMovie.getVolume());
		newValues.put(UploadingMovies.files.toString(), idsString);
	
		try {
			return db.insert(UploadingMovies.getName(), null, newValues);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Rebuilds each movie and loads its files one query at a time from the ids in files. "3 7"
	 * splits into "3" and "7". An empty files value splits into one empty string, which the length
	 * check skips. An id with no row adds null to the file list.
	 */
	public ArrayList<HCUploadingMovie> getAllUploadingMovies()
	{
		if (db == null || !db.isOpen())
			return new ArrayList<HCUploadingMovie>();
		
		Cursor c = db.query(UploadingMovies.getName(), convertToStringArray(UploadingMovies.values()), null, null, null, null, null);
		
		ArrayList<HCUploadingMovie> result = new ArrayList<HCUploadingMovie>();
		
		if (c != null && c.moveToFirst()) 
		{
			do
			{
				HCUploadingMovie uploadingMovie = new HCUploadingMovie();
				
				uploadingMovie.setId( c.getLong( UploadingMovies._id.ordinal() ) );
				uploadingMovie.setRumblefishAudio( c.getString( UploadingMovies.rumblefishAudio.ordinal() ) );
				uploadingMovie.setRumblefishLicense( c.getString( UploadingMovies.rumblefishLicense.ordinal() ) );
			
				uploadingMovie.setTitle( c.getString( UploadingMovies.title.ordinal() ) );
				uploadingMovie.setFocus( HCMovieFocusType.valueOf(c.getString( UploadingMovies.focusType.ordinal() ) ) );
				uploadingMovie.setOrientation( HCMovieOrientationType.valueOf(c.getString( UploadingMovies.orientation.ordinal() ) ) );
				uploadingMovie.setQuality( HCMovieTranscodingType.valueOf(c.getString( UploadingMovies.quality.ordinal() ) ) );
				
				uploadingMovie.setDuration( c.getInt( UploadingMovies.duration.ordinal() ) );
				uploadingMovie.setCost( c.getInt( UploadingMovies.cost.ordinal() ) );
				uploadingMovie.setVolume( c.getFloat( UploadingMovies.volume.ordinal() ) );
				
				String[] ids = c.getString( UploadingMovies.files.ordinal() ).split( " " );
				ArrayList<HCUploadingFile> files = new ArrayList<HCUploadingFile>();
				
				for (String id : ids)
					if (id.length() > 0)
						files.add(getUploadingFileByID(Integer.parseInt(id)));
				
				uploadingMovie.setFiles(files);
				result.add(uploadingMovie);
			}
			while (c.moveToNext());
		}
		
		if (c != null)
			c.close();
		
		return result;
	}
	
	/**
	 * Deletes the file rows listed in the object, not those in the stored files column, then the
	 * movie row by its id.
	 */
	public void deleteUploadingMovie(HCUploadingMovie movie)
	{
		if(db==null || !db.isOpen())
			return;
		
		for (HCUploadingFile file : movie.getFiles())
		{
			deleteUploadingFileByID(file.getId());
		}
		
		try{
			db.delete(UploadingMovies.getName(), "_id = \"" + movie.getId() + "\"", null);
		} catch (Exception e) {}
	}
	//************************* End of UploadingMovies methods ***************************
	
	private String[] convertToStringArray(Object[] objects)
	{
		// Turns enum constants into their names in declaration order; used as a query's column
		// list, it makes cursor index i the column of the constant with ordinal i.
		int size = objects.length;
		String names[] = new String[size];
		for (int i = 0; i < size; i++)
			names[i] = objects[i].toString();
		return names;
	}
}
