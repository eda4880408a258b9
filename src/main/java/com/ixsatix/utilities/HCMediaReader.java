/*
 * Reads the Android MediaStore into HCLocalMediaFile lists, counts, size totals and cursors, and
 * deletes MediaStore rows. All methods are static and share the column arrays filled in the static
 * block, and each getter reads cursor fields by their position in those arrays. Music is browsed
 * in three steps. getGenres maps genre names to IDs, getArtistsByGenre maps one genre ID to artist
 * names and IDs, and getSongs takes both IDs, sending the no-genre pseudo-ID to getSongsNoGenre.
 * For video and image queries, HCPhoneStorage picks the internal or external content URI, and
 * getVideos and getImages also hand each file to HCDataBase.
 */
package com.ixsatix.utilities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class HCMediaReader {
	
	/**
	 * Projections: the position of each column here is the index the getters pass to
	 * cursor.getLong, getString and getInt, so reordering or inserting columns changes what every
	 * mapper reads.
	 */
	private static String videoColumns[] = new String[11];
	private static String imageColumns[] = new String[10];
	private static String audioColumns[] = new String[10];
	private static String genreColumns[] = new String[2];
	private static String artistColumns[] = new String[2];
	private static String albumColumns[] = new String[2];	
	private static String genreArtistsColumns[] = new String[2];	
	private static String thumbnailColumns[] = new String[2];
	private static String artistsColumns[] = new String[2];
	
	// Pseudo-entries used for songs without a genre and for "all artists"
	private static String noGenreID = "9090909";
	private static String noGenreName = "No Genre";
	/**
	 * Returned as the only entry by getArtistsByGenre when the genre is the no-genre pseudo-ID; it
	 * holds the same value as noGenreID.
	 */
	private static String allArtistsID = "9090909";
	private static String allArtistsName = "All Artists";
	
	/**
	 * Runs once at class load, before any static method, so every projection is filled before the
	 * first query uses it.
	 */
	static
	{
		imageColumns[0] = Images.Media._ID;
		imageColumns[1] = Images.Media.MINI_THUMB_MAGIC;
		imageColumns[2] = Images.Media.DISPLAY_NAME;
		imageColumns[3] = Images.Media.TITLE;
		imageColumns[4] = Images.Media.SIZE;
		imageColumns[5] = Images.Media.DATA;
		imageColumns[6] = Images.Media.DATE_TAKEN;
		imageColumns[7] = Images.Media.DATE_ADDED;
		imageColumns[8] = Images.Media.DATE_MODIFIED;
		imageColumns[9] = Images.Media.ORIENTATION;
		
		audioColumns[0] = Audio.Media._ID;
		audioColumns[1] = Audio.Media.DISPLAY_NAME;
		audioColumns[2] = Audio.Media.TITLE;
		audioColumns[3] = Audio.Media.SIZE;
		audioColumns[4] = Audio.Media.DURATION;
		audioColumns[5] = Audio.Media.DATA;
		audioColumns[6] = Audio.Media.DATE_ADDED;
		audioColumns[7] = Audio.Media.DATE_MODIFIED;
		audioColumns[8] = Audio.Media.ALBUM;
		audioColumns[9] = Audio.Media.ARTIST;
		
		videoColumns[0] = Video.Media._ID;		
		videoColumns[1] = Video.Media.MINI_THUMB_MAGIC;
		videoColumns[2] = Video.Media.DISPLAY_NAME;
		videoColumns[3] = Video.Media.TITLE;
		videoColumns[4] = Video.Media.SIZE;
		videoColumns[5] = Video.Media.DURATION;
		videoColumns[6] = Video.Media.DATA;
		videoColumns[7] = Video.Media.DATE_TAKEN;
		videoColumns[8] = Video.Media.DATE_ADDED;
		videoColumns[9] = Video.Media.DATE_MODIFIED;
		videoColumns[10] = Video.Media.RESOLUTION;
		
		genreColumns[0] = Genres._ID;
		genreColumns[1] = Genres.NAME;

		artistColumns[0] = Artists._ID;
		artistColumns[1] = Artists.ARTIST;

		albumColumns[0] = Albums._ID;
		albumColumns[1] = Albums.ALBUM_ART;

		genreArtistsColumns[0] = Genres.Members.ARTIST_ID;
		genreArtistsColumns[1] = Genres.Members.ARTIST;

		artistsColumns[0] = "name";
		
		// Width and height of a thumbnail row; getImages uses this projection against the image
		// thumbnail table.
		thumbnailColumns[0] = Video.Thumbnails.WIDTH;
		thumbnailColumns[1] = Video.Thumbnails.HEIGHT;
		
	}
	
	/**
	 * Returns genre name mapped to genre ID as strings, keeping only genres whose member query
	 * returns at least one row. Because names are the keys, two genres with the same name leave
	 * only the later one. The no-genre pseudo-entry is always added at the end, so the map holds
	 * it even when the genre query returns null or no rows.
	 */
	public static HashMap<String,String> getGenres(Context context)
	{
		Cursor cursor;
		cursor = context.getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, genreColumns, null , null , Genres.NAME);
		HashMap <String,String>genres = new HashMap<String, String>();
		
		if ((cursor != null) && (cursor.moveToFirst()) )
		{
			do
			{
				String genreName = cursor.getString(1);
				String genreID = cursor.getString(0);
				
				// One member query per genre, used only for its row count; Long.valueOf throws
				// NumberFormatException for a non-numeric ID, and nothing in this method catches
				// it.
				Cursor c = context.getContentResolver().query(Genres.Members.getContentUri("external", Long.valueOf(genreID).longValue()), audioColumns, null, null , null);
				
				if ((c != null) && (c.getCount() > 0))
				{
					genres.put(genreName, genreID);
				}
				if (c != null) c.close();
				
			}
			while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		
		genres.put(noGenreName, noGenreID);
		
		return genres;
	}
	
	/**
	 * Maps artist name to artist ID for the members of one genre. For the no-genre pseudo-ID it
	 * skips the query and returns just the all-artists pseudo-entry. Each member row is one track,
	 * so an artist with several tracks is put repeatedly under the same name key and ends up once
	 * in the map.
	 */
	public static HashMap<String,String> getArtistsByGenre(Context context , String genreID)
	{
		Cursor cursor;
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		if (genreID.equals(noGenreID))
		{
			result.put(allArtistsName, allArtistsID);
		}
		else
		{
			
		
		cursor = context.getContentResolver().query(Genres.Members.getContentUri("external", Long.valueOf(genreID).longValue()), genreArtistsColumns, null , null , null);
		
		if ((cursor != null) && (cursor.moveToFirst()) )
		{
			do
			{
				result.put(cursor.getString(1), cursor.getString(0));
			}
			while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Lists external music whose file path is not a member of any real genre. It first gathers the
	 * DATA path (column 5) of every music row in each genre returned by getGenres. It then scans
	 * all external music and keeps only the rows missing from that set. Any exception is logged
	 * and the songs gathered up to that point are returned.
	 */
	public static ArrayList<HCLocalMediaFile> getSongsNoGenre(Context context,  String artistID )
	{
		HashSet<String> out = null;
		Cursor cursor = null;
		
		ArrayList<HCLocalMediaFile> results = new ArrayList<HCLocalMediaFile>();
		try
		{
		HashMap<String, String> genres = getGenres(context);
		Collection<String> genreIDs = genres.values();
		out = new HashSet<String>();

		// Collect the paths of all songs that belong to some genre
		for (String genreID : genreIDs) {			
			// Skips the pseudo-entry added by getGenres, which names no real genre to query.
			if (!genreID.equals(noGenreID)) {

				String selection = Audio.Media.IS_MUSIC + " != 0 ";

				Cursor c = context.getContentResolver().query(Genres.Members.getContentUri("external", Long.valueOf(genreID).longValue()),audioColumns, 
						selection, null, null);

				if ((c != null) && (c.moveToFirst())) {
					do {

						out.add(c.getString(5));
					} while (c.moveToNext());
				}
				if (c != null)
					c.close();
			}
		}
		
		String audioSelection = Audio.Media.IS_MUSIC + " != 0";
		
		cursor = context.getContentResolver().query(	Audio.Media.EXTERNAL_CONTENT_URI, 
														audioColumns, 
														audioSelection, 
														null, 
														null);

		if ((cursor != null)&& (cursor.moveToFirst())) 
		{
			do 
			{
				String path = cursor.getString(5);

				// Paths are compared as exact strings; a song whose path appears under any genre
				// is left out.
				if (!out.contains(path)) {
					HCLocalMediaFile mediaFile = new HCLocalMediaFile();
					mediaFile.setPhoneStorage(HCPhoneStorage.External);
					mediaFile.setId(cursor.getLong(0));
					mediaFile.setDisplayName(cursor.getString(1));
					mediaFile.setTitle(cursor.getString(2));
					mediaFile.setSize(cursor.getLong(3));
					mediaFile.setDuration(cursor.getLong(4));
					mediaFile.setFilePath(cursor.getString(5));
					mediaFile.setMediaType(MediaType.Audio);
					Calendar dateAddedCal = Calendar.getInstance();
					// DATE_ADDED is in seconds, so it is scaled to milliseconds; for example
					// 1,600,000,000 becomes 1,600,000,000,000 ms. The same Calendar instance is
					// then used as the date taken.
					dateAddedCal.setTimeInMillis(cursor.getLong(6) * 1000L);
					mediaFile.setDateAdded(dateAddedCal);
					mediaFile.setDateTaken(dateAddedCal);
					// Column 8 is the album, so this replaces the display name read from column 1
					// above.
					mediaFile.setDisplayName(cursor.getString(8));

					results.add(mediaFile);
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();	
		} catch (Exception e) {
			Log.i("EXCEPTION",e.toString());
		}
		
		return results;
	}
	
	/**
	 * Dispatches on the genre ID. The no-genre pseudo-ID delegates to getSongsNoGenre. Any other
	 * ID reads that genre's members, filtered to music rows by the given artist, with the artist
	 * ID bound as a selection argument rather than joined into the SQL.
	 */
	public static ArrayList<HCLocalMediaFile> getSongs(Context context, String genreID, String artistID)
	{
		ArrayList<HCLocalMediaFile> results = null;
		
		if (genreID.equals(noGenreID))
		{
			results = getSongsNoGenre(context, artistID);
		}
		else
		{			
			Cursor cursor;
			String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
			
			results = new ArrayList<HCLocalMediaFile>();
			
			cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(genreID).longValue()), audioColumns, selection, new String[] { artistID }, null );
			if ((cursor != null) && (cursor.moveToFirst()) )
			{
				do
				{
					HCLocalMediaFile mediaFile = new HCLocalMediaFile();
					mediaFile.setPhoneStorage(HCPhoneStorage.External);
					mediaFile.setId(cursor.getLong(0));
					mediaFile.setDisplayName(cursor.getString(1));
					mediaFile.setTitle(cursor.getString(2));
					mediaFile.setSize(cursor.getLong(3));
					mediaFile.setDuration(cursor.getLong(4));
					mediaFile.setFilePath(cursor.getString(5));
					mediaFile.setMediaType(MediaType.Audio);
					Calendar dateAddedCal = Calendar.getInstance();
					dateAddedCal.setTimeInMillis(cursor.getLong(6) * 1000L);
					mediaFile.setDateAdded(dateAddedCal);
					mediaFile.setDateTaken(dateAddedCal);
					mediaFile.setDisplayName(cursor.getString(8));
					
					results.add(mediaFile);
				}
				while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
			
		}
		
		return results;
	}
	
	/**
	 * Returns the open cursor for the caller to read by videoColumns position and to close. The
	 * result is null when the query throws or the resolver returns null. Any storage value other
	 * than Internal goes to external storage.
	 */
	public static Cursor getVideosCursor(Context context, HCPhoneStorage phoneStorage, String selection, String sortOrder)
	{
		Cursor cursor = null;
		
		try
		{
			if (phoneStorage.equals(HCPhoneStorage.Internal))
			{
				 cursor = context.getContentResolver().query( 
								 		MediaStore.Video.Media.INTERNAL_CONTENT_URI,
								 		videoColumns, 
								 		selection, 
								 		null, 
								 		sortOrder);
			}
			else
			{					
				cursor = context.getContentResolver().query(	
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				 		videoColumns, 
				 		selection, 
				 		null, 
				 		sortOrder);
			}
				
		}
		catch(Exception e)
		{
			
		}
		
		return cursor;
	}
	
	/**
	 * Runs the same query as getVideosCursor, but maps each row to an HCLocalMediaFile and records
	 * it with HCDataBase.getInstance().addNewFilteredFile as it goes. A failed query leaves the
	 * returned list empty.
	 */
	public static ArrayList<HCLocalMediaFile> getVideos(Context context, HCPhoneStorage phoneStorage, String selection, String sortOrder)
	{
		ArrayList<HCLocalMediaFile> values = new ArrayList<HCLocalMediaFile>();
		
		Cursor cursor = null;
		
		try
		{
			if (phoneStorage.equals(HCPhoneStorage.Internal))
			{
				 cursor = context.getContentResolver().query( 
								 		MediaStore.Video.Media.INTERNAL_CONTENT_URI,
								 		videoColumns, 
								 		selection, 
								 		null, 
								 		sortOrder);
			}
			else
			{					
				cursor = context.getContentResolver().query(	
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				 		videoColumns, 
				 		selection, 
				 		null, 
				 		sortOrder);
			}
							
		}
		catch(Exception e)
		{
			
		}
				
			if ((cursor != null) && (cursor.moveToFirst())) 
			{
				do 
				{
					HCLocalMediaFile mediaFile = new HCLocalMediaFile();						
					
					mediaFile.setPhoneStorage(phoneStorage);
					mediaFile.setId(cursor.getLong(0));
					mediaFile.setMiniThumbId(cursor.getLong(1));
					mediaFile.setDisplayName(cursor.getString(2));
					mediaFile.setTitle(cursor.getString(3));
					mediaFile.setSize(cursor.getLong(4));
					mediaFile.setDuration(cursor.getLong(5));
					mediaFile.setFilePath(cursor.getString(6));
					mediaFile.setMediaType(MediaType.Video);
					Calendar dateTakenCal = Calendar.getInstance();
					// DATE_TAKEN is already in milliseconds, unlike DATE_ADDED below, which is in
					// seconds and so is multiplied by 1000.
					dateTakenCal.setTimeInMillis(cursor.getLong(7));
					mediaFile.setDateTaken(dateTakenCal);
					Calendar dateAddedCal = Calendar.getInstance();
					dateAddedCal.setTimeInMillis(cursor.getLong(8) * 1000L);
					mediaFile.setDateAdded(dateAddedCal);
					
					// Resolution is stored as "<width>x<height>"
					String sVideoResolution = cursor.getString(10);
					
					// For "1280x720" the first x is at index 4, giving width 1280 and height 720.
					// A missing x (-1) or an x at position 0 skips parsing. A non-numeric part
					// throws inside the try, which can leave the width set but the height unset.
					if ((sVideoResolution != null) && (sVideoResolution.indexOf("x") > 0) && (sVideoResolution.indexOf("x") != 0))
					{
						try {
							mediaFile.setVideoWidth(Integer.parseInt(sVideoResolution.substring(0, sVideoResolution.indexOf("x"))));
							mediaFile.setVideoHeight(Integer.parseInt(sVideoResolution.substring(sVideoResolution.indexOf("x")+1)));
						}
						catch(Exception e2)
						{
						}
					}
					
					values.add(mediaFile);
					
					// Runs once per row, so each call to getVideos registers every returned file
					// again.
					HCDataBase.getInstance().addNewFilteredFile(mediaFile);
					
					
				} while (cursor.moveToNext());
			}	
			
		if (cursor != null) cursor.close();
		return values;
	}
	
	/**
	 * Deletes the MediaStore row by ID for video and image files; other media types fall through
	 * with no delete. Both branches use the external content URI, whatever storage the file
	 * records.
	 */
	public static void deleteFile(Context context, HCLocalMediaFile localMediaFile)
	{
		if (localMediaFile.getMediaType().equals(MediaType.Video))
		{
			String where = MediaStore.Video.Media._ID+"=?";
			String[] params = {""+localMediaFile.getId()};
			
			context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, params);
		}
		else if (localMediaFile.getMediaType().equals(MediaType.Image))
		{
			String where = Images.Media._ID+"=?";
			String[] params = {""+localMediaFile.getId()};
		
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, params);
		}
	}
	
	/**
	 * Deletes rows whose DATA path equals sFilePath, first from the external video table and then
	 * from the external image table, reusing the same argument array; a path in neither table
	 * deletes nothing.
	 */
	public static void deleteFile(Context context, String sFilePath)
	{
		String where = MediaStore.Video.Media.DATA+"=?";
		String[] params = {""+sFilePath};
		
		context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, params);
		
		
		where = MediaStore.Images.Media.DATA+"=?";
		
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, params);
	}
	
	
	/**
	 * Image counterpart of getVideosCursor: the caller owns and closes the cursor, which is null
	 * on failure and is read by imageColumns position.
	 */
	public static Cursor getImagesCursor(Context context, HCPhoneStorage phoneStorage, String selection, String sortOrder)
	{		
		Cursor cursor = null;
		
		try
		{
			if (phoneStorage.equals(HCPhoneStorage.Internal))
			{
				cursor = context.getContentResolver().query(Images.Media.INTERNAL_CONTENT_URI, imageColumns, selection, null, sortOrder);				
			}			
			else
			{
				cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, imageColumns, selection, null, sortOrder);
			}							
		}
		catch(Exception e)
		{			
		}
		
		return cursor;
	}
	
	/**
	 * Maps each image row, then adds its width and height from a second query on the image
	 * thumbnail table, so one extra query runs per image. Each file is also passed to HCDataBase
	 * as it is built, and a failed main query returns an empty list.
	 */
	public static ArrayList<HCLocalMediaFile> getImages(Context context, HCPhoneStorage phoneStorage, String selection, String sortOrder)
	{
		ArrayList<HCLocalMediaFile> values = new ArrayList<HCLocalMediaFile>();
		
		Cursor cursor = null;
		
		try
		{
			if (phoneStorage.equals(HCPhoneStorage.Internal))
			{
				cursor = context.getContentResolver().query(Images.Media.INTERNAL_CONTENT_URI, imageColumns, selection, null, sortOrder);				
			}			
			else
			{
				cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, imageColumns, selection, null, sortOrder);
			}							
		}
		catch(Exception e)
		{			
		}
		
		if ((cursor != null) && (cursor.moveToFirst())) 
		{
			do 
			{
				HCLocalMediaFile mediaFile = new HCLocalMediaFile();
				mediaFile.setId(cursor.getLong(0));
				mediaFile.setPhoneStorage(phoneStorage);
				mediaFile.setMiniThumbId(cursor.getLong(1));
				mediaFile.setDisplayName(cursor.getString(2));
				mediaFile.setTitle(cursor.getString(3));
				mediaFile.setSize(cursor.getLong(4));
				mediaFile.setFilePath(cursor.getString(5));
				mediaFile.setMediaType(MediaType.Image);
				Calendar dateTakenCal = Calendar.getInstance();
				dateTakenCal.setTimeInMillis(cursor.getLong(6));
				mediaFile.setDateTaken(dateTakenCal);
				Calendar dateAddedCal = Calendar.getInstance();
				dateAddedCal.setTimeInMillis(cursor.getLong(7) * 1000L);
				mediaFile.setDateAdded(dateAddedCal);
				// Column 9 is ORIENTATION, the rotation in degrees.
				mediaFile.setImageAngle(cursor.getInt(9));
								
				// Image dimensions are taken from its thumbnail entry
				String sSelection = Thumbnails.IMAGE_ID + "=?";
				
				Cursor mImageCursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, thumbnailColumns, sSelection, new String[] {""+mediaFile.getId()}, null);
				
				// Only the first thumbnail row is read; with no thumbnail, the width and height
				// stay unset.
				if ((mImageCursor != null) && (mImageCursor.moveToFirst()))
				{							
					mediaFile.setVideoWidth(mImageCursor.getInt(0));
					mediaFile.setVideoHeight(mImageCursor.getInt(1));
				}
				if (mImageCursor != null) mImageCursor.close();
				
				values.add(mediaFile);
					
				HCDataBase.getInstance().addNewFilteredFile(mediaFile);
				
				
			} while (cursor.moveToNext());
		}	
			
		if (cursor != null) cursor.close();
		return values;
	}	
	
	/**
	 * Counts image rows with a one-column projection so no other data is fetched. An empty result,
	 * a null cursor or an exception all give 0, and sortOrder does not change the count. The
	 * finally block closes the cursor on every path.
	 */
	public static int getImagesCount(Context context, HCPhoneStorage phoneStorage, String selection, String sortOrder)
	{		
		int result = 0;
		
		Cursor cursor = null;
		
		try
		{
			if (phoneStorage.equals(HCPhoneStorage.Internal))
			{
				cursor = context.getContentResolver().query(Images.Media.INTERNAL_CONTENT_URI, new String[] {Images.Media._ID}, selection, null, sortOrder);				
			}			
			else
			{
				cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] {Images.Media._ID}, selection, null, sortOrder);
			}							
			if ((cursor != null) && (cursor.moveToFirst()) )
			{
				result = cursor.getCount();
			}
		}
		catch(Exception e)
		{			
		}
		finally
		{
			if (cursor != null) cursor.close();
		}			
		
		return result;
	}
	
	
	/**
	 * Video counterpart of getImagesCount, giving the same 0 result on empty or failed queries and
	 * closing the cursor in finally.
	 */
	public static int getVideosCount(Context context, HCPhoneStorage phoneStorage, String selection, String sortOrder)
	{		
		int result = 0;
		
		Cursor cursor = null;
		
		try
		{
			if (phoneStorage.equals(HCPhoneStorage.Internal))
			{
				cursor = context.getContentResolver().query(Video.Media.INTERNAL_CONTENT_URI, new String[] {Video.VideoColumns._ID}, selection, null, sortOrder);				
			}			
			else
			{
				cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] {Video.VideoColumns._ID}, selection, null, sortOrder);
			}							
			if ((cursor != null) && (cursor.moveToFirst()) )
			{
				result = cursor.getCount();
			}
		}
		catch(Exception e)
		{			
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		
		return result;
	}
	
	
	/**
	 * Sums the SIZE column of every external video, in bytes, into a long. It returns 0 for an
	 * empty table and, if a row read throws, the sum of the rows read before it.
	 */
	public static long getVideosSummarySize(Context context)
	{		
		long result = 0;
		
		Cursor cursor = null;
		
		try
		{
			cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] {Video.VideoColumns.SIZE}, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst()) )
			{
				do
				{
					result = result + cursor.getLong(0);
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{			
		}		
		finally
		{
			if (cursor!=null)
			{
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same summing as getVideosSummarySize, but over the internal image table.
	 */
	public static long getImagesSummarySize(Context context)
	{		
		long result = 0;
		
		Cursor cursor = null;
		
		try
		{
			cursor = context.getContentResolver().query(Images.Media.INTERNAL_CONTENT_URI, new String[] {Images.Media.SIZE}, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst()) )
			{
				do
				{
					result = result + cursor.getLong(0);
					
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{			
		}
		finally
		{
			if (cursor!=null)
			{
				cursor.close();
			}
		}
		
		return result;
	}
}
