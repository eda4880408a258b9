package com.ixsatix.filemanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixsatix.R;

import java.util.List;

/**
 * A view of a colored pie chart.
 */
public class PieView extends View {
	
	private List<PieSegment> mSegments;
	private Bitmap overlayBitmap;
	
	/** Constructor for PieView.
	 * @param context context
	 */
	public PieView(Context context) {
		super(context);
		overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chart_bg, null);
	}

	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chart_bg, null);
	}
	
	/** Returns the segments of the pie graph.
	 * @return segments of the pie graph
	 */
	public List<PieSegment> getSegments() {
		return mSegments;
	}

	/** Sets the segments into the pie graph.
	 * @param segments the segments for the pie graph
	 */
	public void setSegments(List<PieSegment> segments) {
		mSegments = segments;
		invalidate();
	}

	/**
	 * Renders the pie graph.
	 * @param canvas the canvas to draw the pie graph on
	 */
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
        int depth = 20;
        // Fit the largest 3:2 box in the view. A 600x300 view gives height 300 and width 450; a
        // 600x500 view gives height 400 and width 600.
        int optimalHeight = (getHeight() > getWidth() * 2 / 3) ? getWidth() * 2 / 3 : getHeight();
        int optimalWidth = optimalHeight * 3 / 2;
        int viewTop = (getHeight() - optimalHeight) / 2;
        int viewLeft = (getWidth() - optimalWidth) / 2;
        int viewRight = viewLeft + optimalWidth;
        int viewBottom = viewTop + optimalHeight;
        int inset = 10;
        // Inset by inset pixels on every side and keep depth pixels below the top face for the
        // stacked layers.
        int height = optimalHeight - 2 * inset - depth;
        int pieWidth = optimalWidth - 2 * inset;
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(0.5f);
        
        Paint outlinePaint = new Paint();
    	outlinePaint.setAntiAlias(true);
    	outlinePaint.setStyle(Paint.Style.STROKE);
    	outlinePaint.setColor(Color.argb(34, 0, 0, 0));
    	outlinePaint.setStrokeWidth(3.0f);
    	
    	Paint tPaint = new Paint();
    	tPaint.setAlpha(0);
    	canvas.drawColor(tPaint.getColor());
    	
    	canvas.drawBitmap(overlayBitmap, null, new RectF(viewLeft, viewTop, viewRight, viewBottom), null);
        
        // Stack ovals from the bottom up to give the pie a 3D depth
        for (int d = depth; d >= 0; --d) {
        	// Each layer is shifted down by d pixels. Drawing from d = depth up to 0 leaves the
        	// top face over the sides.
        	RectF rect = new RectF(viewLeft + inset, viewTop + d + inset, viewLeft + inset + pieWidth, viewTop + d + inset + height);
            // setSegments must be called before the first draw, because a null list fails here.
            for (PieSegment segment : mSegments) {
            	// Only the lower layers get the dark outline that shades the side. The top layer
            	// is filled only.
            	if(d != 0)
            		canvas.drawArc(rect, segment.startAngle, segment.sweepAngle, false, outlinePaint);
                fillPaint.setColor(segment.color);
                canvas.drawArc(rect, segment.startAngle, segment.sweepAngle, true, fillPaint);
            }
        }
    }
}
