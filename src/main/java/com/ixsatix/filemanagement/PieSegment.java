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
	 * @param s starting angle
	 * @param ss sweep angle
	 * @param c color
	 */
	public PieSegment(int s, int ss, int c){
		startAngle = s;
		sweepAngle = ss;
		color = c;
	}
}
