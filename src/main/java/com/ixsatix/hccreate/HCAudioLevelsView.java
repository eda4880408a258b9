/*
 * Draws a scale around a horizontal seek bar: eleven tick marks above the track, a
 * downward-pointing triangle over the middle tick, and upward-pointing triangles under both ends.
 * The constructor sizes the marks and the seek bar's side padding from the display width. onDraw
 * finds the track ends by taking the seek bar's laid-out edges and removing that same padding, so
 * the scale lines up with the thumb's travel.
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

public class HCAudioLevelsView extends LinearLayout {

	private SeekBar seekBar;
	private float rectHeight;
	private float rectWidth;
	private float triangleSize;
	private int thumbOffset;
	private int PADDING = 0;

	public HCAudioLevelsView(Context context, int displayWidth) {
		super(context);

		// These are integer divisions done before the assignment to float; a 480-pixel display
		// gives a tick height of 9 and a triangle size of 10.
		rectHeight = displayWidth / 50;
		rectWidth = 3;
		triangleSize = displayWidth / 48;
		this.setBackgroundColor(Color.TRANSPARENT);

		// SeekBar
		PADDING = displayWidth / 7;
		seekBar = new SeekBar(context);
		LayoutParams lp = new LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		seekBar.setLayoutParams(lp);
		// onDraw subtracts the same padding to find the track ends, so changing it here shifts the
		// drawn scale along with the track; a 480-pixel display gives 68 on each side.
		seekBar.setPadding(PADDING, 0, PADDING, 0);
		Drawable thumb = getResources().getDrawable(
				R.drawable.seek_thumb_selector);
		thumb.setBounds(new Rect(0, 0, 30, 32));
		seekBar.setThumb(thumb);
		this.addView(seekBar);

		// Other
		this.setGravity(Gravity.CENTER);
		seekBar.setProgress(0);
		thumbOffset = 0;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = seekBar.getLeft() + PADDING;
		float bottom = seekBar.getBottom();
		float top = seekBar.getTop();
		float right = seekBar.getRight() - PADDING;

		// This is the track length between the first and last tick; thumbOffset stays 0, so ends
		// at 68 and 412 give 344, with a tick every 34.4 pixels.
		float dL = right - left - thumbOffset * 2;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);

		// Eleven tick marks above the seek bar
		for (int i = 0; i < 11; i++) {
			Path rectPath = new Path();
			rectPath.moveTo(left + thumbOffset + i * (dL / 10.f) - rectWidth
					/ 2.f, top);
			rectPath.rLineTo(0, -rectHeight);
			rectPath.rLineTo(rectWidth, 0);
			rectPath.rLineTo(0, rectHeight);
			rectPath.close();
			canvas.drawPath(rectPath, paint);
		}

		Path triangleLeftPath = new Path();
		triangleLeftPath.moveTo(left + thumbOffset, bottom);
		// The path starts at the tip on the seek bar's bottom edge, goes down-right, then left by
		// twice the size. This gives an upward-pointing triangle 1.5 sizes tall; the half is
		// truncated, so size 10 gives height 15.
		triangleLeftPath.rLineTo(triangleSize, triangleSize
				+ (int) (triangleSize / 2));
		triangleLeftPath.rLineTo(-triangleSize * 2, 0);
		triangleLeftPath.close();
		canvas.drawPath(triangleLeftPath, paint);

		Path trianglecenterPath = new Path();
		// The tip sits on top of the middle tick (step 5 of 10), and the negative vertical step
		// makes this triangle point down toward the bar.
		trianglecenterPath.moveTo(left + thumbOffset + (right - left - thumbOffset*2)/10.f*5, top - rectHeight);
		trianglecenterPath.rLineTo(triangleSize, -triangleSize - (int) (triangleSize / 2));
		trianglecenterPath.rLineTo(-triangleSize * 2, 0);
		trianglecenterPath.close();
		canvas.drawPath(trianglecenterPath, paint);

		Path triangleRightPath = new Path();
		triangleRightPath.moveTo(right - thumbOffset, bottom);
		triangleRightPath.rLineTo(triangleSize, triangleSize
				+ (int) (triangleSize / 2));
		triangleRightPath.rLineTo(-triangleSize * 2, 0);
		triangleRightPath.close();
		canvas.drawPath(triangleRightPath, paint);
	}
}
