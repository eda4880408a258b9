package com.ixsatix.filemanagement;

/**
 * Pie segment with a starting angle and sweeping angle for PieView.
 */
public class PieSegment {

	/**
	 * Angles are in degrees, as Canvas.drawArc takes them; color is an ARGB int.
	 */
	public int startAngle, sweepAngle, color;
	
	/** Constructor for PieSegment.
	 * @param startAngle starting angle
	 * @param sweepAngle sweep angle
	 * @param color color
	 */
	public PieSegment(int startAngle, int sweepAngle, int color){
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		this.color = color;
	}
}
