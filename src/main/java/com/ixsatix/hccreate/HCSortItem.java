package com.ixsatix.hccreate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.LocalThumbsLoader;

/**
 * One clip thumbnail placed on HCSortView's grid. Its ID is its 1-based place in the grid
 * (row by row, three per row), which is its index in the view's item array plus one.
 */
public class HCSortItem {
	private static final int SIZE = 80;
	private static final int CELL = 100;
	private static final int OFFSET = 20;
	private static final int COLUMNS = 3;

	private Bitmap bitmap;
	private int x;
	private int y;
	private int id;

	public HCSortItem(Context context, MediaFile clip, Point position) {
		x = position.x;
		y = position.y;
		id = ((position.y - OFFSET) / CELL) * COLUMNS + ((position.x - OFFSET) / CELL) + 1;
		bitmap = loadThumb(clip);
	}

	/**
	 * Local clips use the thumbnail LocalThumbsLoader cached, or one made from the file. Other
	 * clips have no thumbnail here, so the view skips them.
	 */
	private static Bitmap loadThumb(MediaFile clip) {
		if (!(clip instanceof HCLocalMediaFile))
			return null;
		HCLocalMediaFile file = (HCLocalMediaFile) clip;
		Bitmap source = LocalThumbsLoader.getCachedBitmapForLocalFile(file);
		if (source == null && file.getFilePath() != null) {
			if (MediaType.Video.equals(file.getMediaType()))
				source = ThumbnailUtils.createVideoThumbnail(file.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			else if (MediaType.Image.equals(file.getMediaType())) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				source = BitmapFactory.decodeFile(file.getFilePath(), options);
			}
		}
		if (source == null)
			return null;
		if (source.getWidth() == SIZE && source.getHeight() == SIZE)
			return source;
		return Bitmap.createScaledBitmap(source, SIZE, SIZE, true);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getID() {
		return id;
	}
}
