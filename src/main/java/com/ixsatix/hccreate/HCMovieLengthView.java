/*
 * Shows a movie length on a horizontal SeekBar whose range runs from a minimum to a maximum
 * length, and draws labelled triangle markers for a recommended length above the bar and for the
 * original and music lengths below it. Sizes for text, markers and side padding are derived from
 * the display width passed in. setMovieValue moves the thumb and stretches the range when the
 * value falls outside the initial bounds; since progress counts from the current minimum, a
 * progress value maps back to a length by adding getCurrentMinValue.
 */
package com.ixsatix.hccreate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixsatix.R;

public class HCMovieLengthView extends LinearLayout {

	private Context context;
	private int originalValue;
	private int musicValue;
	private int recommendValue;
	private int maxValue;
	/**
	 * The constructor's bounds, restored whenever a later value fits inside them.
	 */
	private int initialMaxValue;
	private int minValue;
	private int initialMinValue;
	private float textSize;
	private float triangleSize;
	/**
	 * Horizontal padding of the SeekBar; onDraw subtracts the same amount so markers line up with
	 * the track.
	 */
	private int PADDING= 0;
	private SeekBar seekBar;
	
	public HCMovieLengthView(Context _context, int dispWidth, int _originalValue, int _recommendValue, int _musicValue, int _maxValue, int _minValue) {
		super(_context);
		context =_context;
		originalValue = _originalValue;
		recommendValue = _recommendValue;
		musicValue = _musicValue;
		maxValue= _maxValue;
		initialMaxValue= _maxValue;
		minValue = _minValue;	
		initialMinValue = _minValue;
		// Integer division before widening: a 480-pixel width gives text 16, triangle 10 and
		// padding 68 (480/7 truncated).
		textSize= dispWidth/30; 
		triangleSize = dispWidth/48;
		PADDING = dispWidth/7;
		// A transparent colour still gives this layout a background drawable, which lets onDraw
		// run for this ViewGroup.
		setBackgroundColor(Color.TRANSPARENT);
		seekBar = new SeekBar(_context);
		// SeekBar progress starts at zero, so the range is shifted: progress p stands for length
		// minValue + p.
		seekBar.setMax(maxValue - minValue);
		LayoutParams lpLocal = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		seekBar.setPadding(PADDING, 0, PADDING, 0);
		seekBar.setLayoutParams(lpLocal);
		addView(seekBar);
		
		
		Drawable thumb = getResources().getDrawable(R.drawable.seek_thumb_selector);
		
		// Fixed 30 by 32 pixel thumb, not scaled with dispWidth.
		thumb.setBounds(new Rect(0,0,30,32));
		seekBar.setThumb(thumb);
		this.setGravity(Gravity.CENTER);
		
		seekBar.setProgress(0);

		
		
	}
	
	public void setMovieValue(int _movieLeght) {
		// With bounds 30..120: 20 gives min 20, max 120, bar max 100, progress 0; 150 gives min
		// 30, max 150, bar max 120, progress 120; 75 restores 30..120 with progress 45.
		if (_movieLeght < initialMinValue)		
		{
			minValue = _movieLeght;
			maxValue= initialMaxValue;
		} else if (_movieLeght > initialMaxValue) {
			maxValue = _movieLeght; 
			minValue = initialMinValue;
		}		
		else 
		{
			maxValue= initialMaxValue;
			minValue = initialMinValue;
		}
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(_movieLeght -minValue);
		
		// Markers depend on the new range, so they are redrawn.
		this.invalidate();
	}
	
	
	public int getCurrentMinValue() {
		return minValue;
	}
	
	public SeekBar getSeekBar() {
		return seekBar;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		float xRecommend, xBegin, xEnd, originalXPercent,musicXPercent;
		
		xBegin = seekBar.getLeft() + PADDING;
		float  yReference = seekBar.getBottom();
		float  yInitial = seekBar.getTop();
		xEnd = seekBar.getRight() - PADDING;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		
		// Each marker is drawn only for a value above the current minimum; a value equal to it is
		// skipped.
		if (recommendValue > minValue){
			// Fraction of the range: 75 with range 30..120 gives 0.5, placing the marker midway
			// between the padded ends.
			originalXPercent= ( (float)(recommendValue - minValue) / (float)(maxValue - minValue)) ;
			xRecommend = xBegin + ( (xEnd - xBegin) * ( originalXPercent)) ;
			paint.setColor(Color.RED);
			Path mArrow = new Path(); 
			// Tip just above the bar with the base 1.5 triangle sizes higher, so the red marker
			// points down at the bar; the blue and green ones below mirror it pointing up.
			mArrow.moveTo(xRecommend, yInitial - triangleSize/2);
			mArrow.rLineTo(triangleSize, -(triangleSize*1.5f));
			mArrow.rLineTo(-(triangleSize*2), 0);
			mArrow.close();
			canvas.drawPath(mArrow, paint);
			String text = context.getApplicationContext().getString(R.string.recommend);
			int offset = getTextDrawingWidth(text, paint);
			canvas.drawText(text, xRecommend- (offset/2), (yInitial - textSize * 1.5f), paint);
		}
		if (originalValue > minValue){
			originalXPercent= ( (float)(originalValue - minValue) / (float)(maxValue - minValue)) ;
			xRecommend = xBegin + ( (xEnd - xBegin) * ( originalXPercent)) ;
			paint.setColor(Color.BLUE);
			Path mArrow = new Path(); 
			mArrow.moveTo(xRecommend, yReference + triangleSize/2);
			mArrow.rLineTo(triangleSize, (triangleSize*1.5f));
			mArrow.rLineTo(-(triangleSize*2), 0);
			mArrow.close();
			canvas.drawPath(mArrow, paint);
			String text = context.getApplicationContext().getString(R.string.original);
			int offset = getTextDrawingWidth(text, paint);
			canvas.drawText(text, xRecommend- (offset/2), (yReference + textSize * 2f), paint);
		}
		if (musicValue > minValue){
			if (musicValue > maxValue)
			{
				// Music longer than the scale: place the marker past the right end
				xRecommend =xEnd + (PADDING/2);				
			} else { 
				musicXPercent= ( (float)(musicValue - minValue) / (float)(maxValue - minValue)) ;
				xRecommend = xBegin + ( (xEnd - xBegin) * ( musicXPercent)) ;
			}
			paint.setColor(Color.GREEN );
			Path mArrow = new Path(); 
			mArrow.moveTo(xRecommend, yReference + triangleSize/2);
			mArrow.rLineTo(triangleSize, (triangleSize*1.5f));
			mArrow.rLineTo(-(triangleSize*2), 0);
			mArrow.close();
			canvas.drawPath(mArrow, paint);
			String text = context.getApplicationContext().getString(R.string.music);
			int offset = getTextDrawingWidth(text, paint);
			// The music label sits at 2.6 text sizes below the bar, lower than the original label
			// at 2, so the two do not overlap.
			canvas.drawText(text, xRecommend- (offset/2), (yReference + textSize * 2.6f), paint);	
		}
		
					
	}
	
	/**
	 * Sums per-character widths from the Paint and truncates to whole pixels, with 0 for an empty
	 * string; each label subtracts half of it to centre on its marker.
	 */
	private int getTextDrawingWidth(String text, Paint p) {
	    // allocate the right size the first time around	    
	    int length = text.length();
	    float widths[] = new float[length];
	    p.getTextWidths(text, widths);
	    float textWidth = 0;
	    for (int i = 0; i < length; i++) {
	        textWidth += widths[i];
	    }
	    return (int) textWidth;
	}
		
}
