/*
 * Callbacks to refresh displayed info and to react to a tapped media-file thumbnail.
 */
package com.ixsatix.adapter;

import com.ixsatix.model.MediaFile;

public interface InfoListener {

	public abstract void updateInfo();
	public abstract void tappedThumbOfMediaFile(MediaFile file);
	
}
