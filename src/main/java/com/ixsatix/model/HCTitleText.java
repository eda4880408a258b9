/*
 * A text title card handled as an image media item, stamped with the current time and given a
 * fixed duration of 4.
 */
package com.ixsatix.model;

import com.ixsatix.service.StateReader;

import java.util.Calendar;
import java.util.Date;

public class HCTitleText extends MediaFile {

	public HCTitleText(String text) {
		dateAdded = Calendar.getInstance();
		dateAdded.setTime(new Date());
		mediaType = MediaType.Image;
		titleText = text;
		duration = 4L;
	}
	
	public HCTitleText(StateReader reader) {
		super(reader);
	}
}
