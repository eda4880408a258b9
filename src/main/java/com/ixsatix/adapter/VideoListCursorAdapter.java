/*
 * Turns rows of a media-store cursor into grid cells, each with a thumbnail, a selection checkbox
 * and, for videos, a duration strip, and keeps a running list of the files the user has picked.
 * newView builds a cell and its holder. bindView reads the row through getFileFromCursor, swaps in
 * the already-selected object when the media type and id match, and tags the widgets with it.
 * Tapping a thumbnail toggles selection within count and size limits from HCSettings and resets
 * some stored upload settings. Tapping the info area or long-pressing the thumbnail passes the
 * file to the registered listeners.
 */
package com.ixsatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCPhoneStorage;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class VideoListCursorAdapter extends CursorAdapter implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Files picked so far, in the order they were checked. bindView reuses these objects, so a
	 * cell scrolled back into view shows the same selection state and order numbers.
	 */
	private ArrayList<MediaFile> selectedFiles = new ArrayList<MediaFile>();
	private InfoListener infoListener;
	private Listener     listener;

	private LocalThumbsLoader thumbsLoader;

	/**
	 * Kept for the thumbnail query in getFileFromCursor, and for settings and strings in onClick.
	 */
	private Context           context;

	public VideoListCursorAdapter( Context context, Cursor c )
	{
		super( context, c );
		thumbsLoader = new LocalThumbsLoader();
		this.context = context;
	}

	public void setInfoListener( InfoListener listener )
	{
		this.infoListener = listener;
	}

	public void setListener( Listener listener )
	{
		this.listener = listener;
	}

	@Override
	public void bindView( View view, Context context, Cursor cursor )
	{
		// newView stores the holder as the view's tag, so this cast assumes the view was built by
		// newView.
		LocalFilesHolder mediaGridItem = (LocalFilesHolder)view.getTag();

		// A new object is built on every bind. If a selected file has the same media type and id,
		// that instance is used instead, so the checkbox and later edits stay on the object held
		// in selectedFiles. The loop does not stop at a match, so among duplicates the last one
		// wins.
		HCLocalMediaFile droidMediaFile = getFileFromCursor( cursor );
		for ( MediaFile selectedFile : selectedFiles )
			if ( selectedFile instanceof HCLocalMediaFile
					&& selectedFile.getMediaType().equals( droidMediaFile.getMediaType() )
					&& ((HCLocalMediaFile)selectedFile).getId() == droidMediaFile.getId() )
				droidMediaFile = (HCLocalMediaFile)selectedFile;

		// The file rides on the checkbox and info-view tags, and the holder on the thumbnail tag.
		// This is how onClick and onLongClick find the row's file from whichever view was touched.
		mediaGridItem.chkSelected.setTag( droidMediaFile );
		mediaGridItem.infoView.setTag( droidMediaFile );
		mediaGridItem.imgThumb.setTag( mediaGridItem );

		mediaGridItem.chkSelected.setChecked( droidMediaFile.isSelected() );

		// INVISIBLE hides the duration strip for images but keeps its space, so image and video
		// cells keep the same layout.
		boolean mediaIsVideo = droidMediaFile.getMediaType().equals( MediaType.Video );
		if ( mediaIsVideo )
		{
			mediaGridItem.videoLayout.setVisibility( View.VISIBLE );
			mediaGridItem.txtDuration.setText( HCUtils.getTime( droidMediaFile.getDuration() ) );
		}
		else
			mediaGridItem.videoLayout.setVisibility( View.INVISIBLE );

		// The progress bar is hidden on every bind of this list.
		mediaGridItem.seekBar.setVisibility( View.GONE );
		thumbsLoader.downloadImage( droidMediaFile, mediaGridItem.imgThumb );
	}

	/**
	 * Builds a media file from the current row, assuming fixed column positions. Whether a
	 * resolution column exists decides if the row is read as a video or as an image. Image rows
	 * also read EXIF data from the file and run a second query for the thumbnail size, so every
	 * image bind touches storage.
	 */
	@SuppressWarnings( "deprecation" )
	private HCLocalMediaFile getFileFromCursor( Cursor cursor )
	{
		HCLocalMediaFile droidMediaFile = new HCLocalMediaFile();
		droidMediaFile.setPhoneStorage( HCPhoneStorage.External );

		// Only video cursors have a resolution column
		boolean isVideo = false;
		// getColumnIndexOrThrow throws when the column is absent; the empty catch then leaves
		// isVideo false.
		try
		{
			cursor.getColumnIndexOrThrow( "resolution" );
			isVideo = true;
		}
		catch ( Exception ex )
		{
		}

		// File content should be parsed differently, according to media type,
		// provided
		if ( isVideo )
		{
			// Positions follow the video projection's column order; index 9 is not read in this
			// branch.
			int videoIdIndex = 0;
			int videoThumbIdIndex = 1;
			int videoDisplayNameIndex = 2;
			int videoTitleIndex = 3;
			int videoSizeIndex = 4;
			int videoDurationIndex = 5;
			int videoPathIndex = 6;
			int videoDateTakenIndex = 7;
			int videoDateAddedIndex = 8;

			int videoResolutionIndex = 10;

			droidMediaFile.setId( cursor.getLong( videoIdIndex ) );
			droidMediaFile.setMiniThumbId( cursor
					.getLong( videoThumbIdIndex ) );
			droidMediaFile.setDisplayName( cursor
					.getString( videoDisplayNameIndex ) );
			droidMediaFile.setTitle( cursor.getString( videoTitleIndex ) );
			droidMediaFile.setSize( cursor.getLong( videoSizeIndex ) );
			droidMediaFile.setDuration( cursor.getLong( videoDurationIndex ) );
			droidMediaFile.setFilePath( cursor.getString( videoPathIndex ) );
			droidMediaFile.setMediaType( MediaType.Video );

			Calendar dateTakenCal = Calendar.getInstance();
			// Date taken is used directly as milliseconds. Date added is treated as seconds and
			// multiplied by 1000, so 1500000000 becomes 1500000000000.
			dateTakenCal.setTimeInMillis(( cursor.getLong( videoDateTakenIndex ) ) );
			droidMediaFile.setDateTaken( dateTakenCal );

			Calendar dateAddedCal = Calendar.getInstance();
			dateAddedCal.setTimeInMillis(( cursor.getLong( videoDateAddedIndex ) * 1000L ) );
			droidMediaFile.setDateAdded( dateAddedCal );

			// Resolution is parsed as width, then "x", then height: "1920x1080" gives 1920 and
			// 1080. A null value, or one with no "x" or a leading "x", skips parsing. Width is set
			// before height is parsed, so "1920xabc" sets the width but not the height.
			String resolutionString = cursor.getString( videoResolutionIndex );
			if ( resolutionString != null
					&& resolutionString.indexOf( "x" ) > 0
					&& resolutionString.indexOf( "x" ) != 0 )
			{
				try
				{
					int width = Integer.parseInt(resolutionString.substring( 0, resolutionString.indexOf( "x" ) ));
					droidMediaFile.setVideoWidth( width );

					int height = Integer.parseInt(resolutionString
							.substring( resolutionString.indexOf( "x" ) + 1 ));
					droidMediaFile.setVideoHeight( height );

				}
				catch ( Exception ex )
				{
				}
			}
		}
		else
		{
			// Images
			// Read data from cursor for image
			int imageIdIndex = 0;
			// Image rows use their own column order, with orientation at index 9.
			// imageExifOrientation stays -1 until EXIF is read.
			int imageThumbIdIndex = 1;
			int imageDisplayNameIndex = 2;
			int imageTitleIndex = 3;
			int imageSizeIndex = 4;
			int imagePathIndex = 5;
			int imageDateTakenIndex = 6;
			int imageDateAddedIndex = 7;
			int imageOrientation = 9;
			int imageExifOrientation = -1;

			droidMediaFile.setId( cursor.getLong( imageIdIndex ) );
			droidMediaFile.setMiniThumbId( cursor
					.getLong( imageThumbIdIndex ) );
			droidMediaFile.setDisplayName( cursor
					.getString( imageDisplayNameIndex ) );
			droidMediaFile.setTitle( cursor.getString( imageTitleIndex ) );
			droidMediaFile.setSize( cursor.getLong( imageSizeIndex ) );
			droidMediaFile.setFilePath( cursor.getString( imagePathIndex ) );
			droidMediaFile.setMediaType( MediaType.Image );

			Calendar dateTakenCal = Calendar.getInstance();
			dateTakenCal.setTimeInMillis(( cursor.getLong( imageDateTakenIndex ) ) );
			droidMediaFile.setDateTaken( dateTakenCal );

			Calendar dateAddedCal = Calendar.getInstance();
			dateAddedCal.setTimeInMillis(( cursor.getLong( imageDateAddedIndex ) * 1000L ) );
			droidMediaFile.setDateAdded( dateAddedCal );

			droidMediaFile.setImageAngle( cursor.getInt( imageOrientation ) );

			// ORIENTATION_UNDEFINED is returned when the tag is absent. An IOException leaves the
			// EXIF orientation unset on the file object.
			try
			{
				ExifInterface exif = new ExifInterface( droidMediaFile
						.getFilePath() );
				imageExifOrientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED );

				droidMediaFile.setImageExifOrientation( imageExifOrientation );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}

			// Read width and height from thumbnail
			Cursor mImageCursor = null;
			// Width and height come from the thumbnails row whose image_id matches this image, and
			// are stored through the video width and height setters. With no matching row they
			// stay unset, and the cursor is closed either way.
			String sel = "image_id=?";
			mImageCursor = context.getContentResolver().query(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					new String[] { "width", "height" },
					sel,
					new String[] { "" + droidMediaFile.getId() },
					null );
			if ( mImageCursor != null )
			{
				if ( mImageCursor.moveToFirst() )
				{
					droidMediaFile.setVideoWidth( mImageCursor.getInt( 0 ) );
					droidMediaFile.setVideoHeight( mImageCursor.getInt( 1 ) );
				}
				mImageCursor.close();
			}
		}

		return droidMediaFile;
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent )
	{
		// The layout is inflated without a parent. The holder caches each child view and is stored
		// as the view's tag for bindView and the click handlers.
		final LocalFilesHolder mediaGridItem = new LocalFilesHolder();

		View view = LayoutInflater.from( context ).inflate(
				R.layout.media_grid_item, null );

		mediaGridItem.chkSelected = (CheckBox)view
				.findViewById( R.id.chk_selected );
		mediaGridItem.imgThumb = (ImageView)view
				.findViewById( R.id.img_thumb );
		mediaGridItem.txtDuration = (TextView)view
				.findViewById( R.id.txt_video_duration );

		mediaGridItem.videoLayout = (LinearLayout)view
				.findViewById( R.id.layout_video );

		mediaGridItem.infoView = view.findViewById( R.id.lt_video_info );
		mediaGridItem.infoView.setVisibility( View.VISIBLE );

		mediaGridItem.seekBar = (SeekBar)view
				.findViewById( R.id.seek_item_downloading );

		// The adapter handles clicks itself, so onClick and onLongClick tell the sources apart by
		// view id.
		mediaGridItem.imgThumb.setOnClickListener( this );
		mediaGridItem.imgThumb.setOnLongClickListener( this );
		mediaGridItem.infoView.setOnClickListener( this );
		mediaGridItem.infoView.setBackgroundResource( R.drawable.thumb_play );

		view.setTag( mediaGridItem );
		view.setOnClickListener( this );

		bindView( view, context, cursor );
		return view;
	}

	private static class LocalFilesHolder
	{
		public CheckBox chkSelected;
		public ImageView imgThumb;
		public TextView txtDuration;
		public LinearLayout videoLayout;
		public View infoView;

		public SeekBar seekBar;
	}

	@Override
	public void onClick( View view )
	{
		// Thumbnail taps toggle selection, but the first two branches refuse a new check with an
		// alert. Unchecking always skips the limits.
		int itemID = view.getId();

		if ( itemID == R.id.img_thumb )
		{
			LocalFilesHolder localItem = (LocalFilesHolder)view.getTag();
			CheckBox chkSelected = localItem.chkSelected;
			MediaFile mediaFile = (MediaFile)chkSelected.getTag();
			long selectedFilesSize = 0;


			// The running total of selected sizes feeds the overall size check below.
			if ( selectedFiles != null )
				for ( MediaFile selectedFile : selectedFiles )
					selectedFilesSize += selectedFile.getSize();

			HCSettings settings = HCSettings.getInstance( context );

			String alertMessage = context.getString( R.string.sorry );

			// A new check is refused once the list already holds getMaxVideos entries: with a
			// limit of 5 and 5 selected, a sixth tap shows the count alert.
			if ( !chkSelected.isChecked()
					&& selectedFiles != null
					&& selectedFiles.size() >= settings.getMaxVideos() )
			{
				String errorMessage = context
						.getString( R.string.more_than_total_number_of_files );
				errorMessage = String
						.format( errorMessage, "" + settings.getMaxVideos() );

				HCUtils.getAlertDialog( context, alertMessage, errorMessage, null ).show();
			}
			else if ( !chkSelected.isChecked() && selectedFiles != null
					&& ((mediaFile.getSize() > settings.getMaxSingleFileSize() ) || (( mediaFile
							.getSize() + selectedFilesSize) > settings.getMaxVideoSize() )))
			{
				// This branch runs when the file alone exceeds the single-file limit, or would
				// push the total past the overall limit. For example, 900 already selected plus a
				// 150 file gives 1050, which is refused against a limit of 1000. The message
				// template receives the overall limit first, then the single-file limit.
				String errorMessage = context
						.getString( R.string.more_than_total_size_of_files );
				errorMessage += context
						.getString( R.string.or_a_singe_file_greater_than );

				errorMessage = String.format( errorMessage, HCUtils
						.getSize( settings.getMaxVideoSize() ), HCUtils
						.getSize( settings.getMaxSingleFileSize() ) );

				HCUtils.getAlertDialog( context, alertMessage, errorMessage, null ).show();
			}
			else
			{
				// The checkbox flips and its new state is copied onto the file, which bindView
				// later reads back through isSelected.
				chkSelected.setChecked( !chkSelected.isChecked() );
				mediaFile.setSelected( chkSelected.isChecked() );

				if ( selectedFiles != null )
				{
					// Any change of selection resets the stored upload duration and transcoding
					// type.
					settings.setUploadingMovieDuration( 0 );
					settings.setUploadingMovieTranscodingType( settings
							.defaultVideoTranscodingType() );

					if ( chkSelected.isChecked() )
					{
						if ( selectedFiles.size() == 0 )
						{
							settings.setUploadingMovieOrientation( HCMovieOrientationType.NotDetected );
						}

						// Order numbers follow the last entry, so if that entry has 3 the new file
						// gets 4, and an empty list starts at 1. Removal does not renumber, so
						// gaps can appear.
						long orderNumber = 0;
						if ( selectedFiles.size() > 0 )
							orderNumber = selectedFiles.get(
									selectedFiles.size() - 1 )
									.getOrderNumber();

						mediaFile.setOrderNumber( orderNumber + 1 );
						selectedFiles.add( mediaFile );
					}
					else
					{
						// Removing the first entry, or emptying the list, resets the stored
						// orientation. The file's cut points, rotation and title text are cleared,
						// so a later reselection starts fresh.
						if ( selectedFiles.indexOf( mediaFile ) == 0 )
							settings.setUploadingMovieOrientation( HCMovieOrientationType.NotDetected );

						selectedFiles.remove( mediaFile );
						mediaFile.setVideoCutEnd( 0 );
						mediaFile.setVideoCutStart( 0 );
						mediaFile.setTranscodingRotationAngle( 0 );
						// reset title text
						mediaFile.setTitleText( null );

						if ( selectedFiles.size() == 0 )
						{
							settings.setUploadingMovieOrientation( HCMovieOrientationType.NotDetected );
						}
					}

					if ( infoListener != null )
						infoListener.updateInfo();
				}
			}

		}
		else if ( itemID == R.id.lt_video_info
				&& infoListener != null )
		{
			// The info view's tag holds the file set by bindView.
			infoListener.tappedThumbOfMediaFile(( (MediaFile)view.getTag() ) );
		}
	}

	@Override
	public boolean onLongClick( View view )
	{
		// A long press is consumed only on a thumbnail and only when a listener is set. Otherwise
		// false lets the event carry on.
		int itemID = view.getId();
		if ( itemID == R.id.img_thumb )
		{
			LocalFilesHolder localItem = (LocalFilesHolder)view.getTag();
			CheckBox chkSelected = localItem.chkSelected;
			MediaFile mediaFile = (MediaFile)chkSelected.getTag();

			if ( listener != null )
			{
				listener.onMediaFileLongClick( mediaFile );
				return true;
			}
		}

		return false;
	}

	/**
	 * Receives the file whose thumbnail was long-pressed.
	 */
	public static interface Listener
	{
		public void onMediaFileLongClick( MediaFile mediaFile );
	}

}
