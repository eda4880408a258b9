/*
 * Sample download callbacks: progress comes from the worker thread, while completion and failure
 * come through the Handler.
 */
package com.ixsatix.rumblefish;

import com.ixsatix.rumblefish.models.HCSongData;

public interface HCRumblefishDownloadingListener {
	public void didDownload(HCSongData song);
	public void didFail( Exception error );
	public void updateProgress( HCSongData song, int percent );
}
