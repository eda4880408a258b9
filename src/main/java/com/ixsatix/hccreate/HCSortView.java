/*
 * Lays out one draggable item per media clip in a three-column grid and draws each item's bitmap
 * at its stored position. A touch-down hit-tests the items and keeps the grabbed item's ID in
 * itemID. Later move events reposition that item, and every touch event triggers a redraw.
 */
package com.ixsatix.hccreate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.ixsatix.model.MediaFile;

import java.util.ArrayList;

public class HCSortView extends View {
	private HCSortItem[] sortItems;
	private int itemID;

	public HCSortView(Context context, ArrayList<MediaFile> clips) {
		super(context);
		itemID = 0;
		setFocusable(true);
		int numOfClips = clips.size();
		sortItems = new HCSortItem[numOfClips];
		int row = 0;
		int position = 0;
		// Running to count/3 + 1 rows reaches a partial last row; with 7 clips, position 6 lands
		// at row 2, column 0, point (20, 220).
		for (row = 0; row < ((numOfClips/3) + 1); row++)
		{
			if (position >= numOfClips)
				break;
			for(int column = 0; column < 3; column++)
			{
				if (position >= numOfClips)
					break;
				sortItems[position] = new HCSortItem(context, clips.get(position), new Point((column*100)+20,(row*100)+20));
				position++;
			}			
		}
	}	

	@Override
	protected void onDraw(Canvas canvas)
	{
		for(HCSortItem sortItem : sortItems)
		{
			Bitmap bitmap = sortItem.getBitmap();
			if (bitmap != null)
				canvas.drawBitmap(bitmap, sortItem.getX(), sortItem.getY(), null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int eventAction = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();

		switch(eventAction)
		{
		case MotionEvent.ACTION_DOWN:
			// Resetting to 0 means a touch that misses every item leaves move events with nothing
			// to drag.
			itemID = 0;
			int centerX, centerY;
			for(HCSortItem sortItem : sortItems)
			{
				centerX = sortItem.getX()+40;
				centerY = sortItem.getY()+40;
				// Treats each item as a circle of radius 40 centred 40 pixels right of and below
				// its stored corner.
				if (Math.sqrt( (centerX - x)*(centerX - x) + (centerY - y)*(centerY - y) ) < 40)
				{
					itemID = sortItem.getID();
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (itemID>0)
			{
				// Indexing by itemID-1 relies on item IDs being array position plus one;
				// subtracting 40 keeps the finger at the item's centre.
				sortItems[itemID-1].setX(x-40);
				sortItems[itemID-1].setY(y-40);
			}
			break;
		}
		invalidate();
		return true;
	}
}
