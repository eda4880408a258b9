/*
 * Base adapter that lets download events update visible rows in place, looking up each row's
 * progress bar and status icon by UUID. Only views registered in the protected maps are touched,
 * and only when shouldUpdateProgressForUUID allows it. Both maps are emptied on every data change,
 * so views must be registered again as rows are rebound.
 */
package com.ixsatix.adapter;

import android.view.View;
import android.widget.SeekBar;

import com.ixsatix.R;
import com.ixsatix.utilities.CustomBaseAdapter;

import java.util.HashMap;

public abstract class MediaAdapterTemplate extends CustomBaseAdapter {

	protected HashMap<String, SeekBar> progressMap = new HashMap<String, SeekBar>();
	protected HashMap<String, View> iconMap = new HashMap<String, View>();

	/**
	 * Hook that allows every UUID by default. Overriding it filters which registered rows react to
	 * download events.
	 */
	protected boolean shouldUpdateProgressForUUID(String uuid) {
		return true;
	}
	
	public void setDownloadingProgressForUUID(int progress, String uuid) {
		if (progressMap.containsKey(uuid) && shouldUpdateProgressForUUID(uuid)) {
			progressMap.get(uuid).setProgress(progress);
		}
	}

	public void cancelDownloading(String uuid) {
		if (progressMap.containsKey(uuid) && shouldUpdateProgressForUUID(uuid)) {
			progressMap.get(uuid).setVisibility(View.GONE);			
			// Assumes an icon is registered for every UUID that has a progress bar, or the get
			// returns null here.
			iconMap.get(uuid).setBackgroundResource(R.drawable.thumb_download);
			iconMap.get(uuid).setVisibility(View.VISIBLE);
		}
	}

	public void failedDownloading(String uuid) {
		// A failure leaves the row looking the same as a cancel, with the bar hidden and the
		// download icon shown.
		cancelDownloading(uuid);
	}

	public void finishDownloading(String uuid) {
		if (progressMap.containsKey(uuid) && shouldUpdateProgressForUUID(uuid)) {
			progressMap.get(uuid).setVisibility(View.GONE);			
			iconMap.get(uuid).setVisibility(View.GONE);			
		}		
	}

	public void startDownloading(String uuid) {
		if (progressMap.containsKey(uuid) && shouldUpdateProgressForUUID(uuid)) {
			progressMap.get(uuid).setProgress(0);
			progressMap.get(uuid).setVisibility(View.VISIBLE);
			iconMap.get(uuid).setBackgroundResource(R.drawable.thumb_cancel);
			iconMap.get(uuid).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Cleared before the base notify, so events arriving after a data change do not touch
		// views bound to the old data.
		progressMap.clear();
		iconMap.clear();
		super.notifyDataSetChanged();
	}

}
