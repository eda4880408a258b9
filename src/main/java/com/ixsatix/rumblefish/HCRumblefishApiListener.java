/*
 * Receives searchForType results. The search type picks one receive method; didFailed reports
 * request or parse failure. The API posts these through its Handler.
 */
package com.ixsatix.rumblefish;

import com.ixsatix.rumblefish.models.HCAlbumData;
import com.ixsatix.rumblefish.models.HCLicenseData;
import com.ixsatix.rumblefish.models.HCSongData;

import java.util.ArrayList;

public interface HCRumblefishApiListener {
	public void didReceiveSongs( ArrayList<HCSongData> result );
	public void didReceiveAlbums( ArrayList<HCAlbumData> result );
	public void didReceiveLicences( ArrayList<HCLicenseData> result );
	public void didReceiveNames( ArrayList<String> result );
	public void didFailed( Exception e );
}
