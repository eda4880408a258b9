/*
 * Scroll listener that turns list scroll events into two overridable hooks. While the list moves,
 * every scroll event calls wantsToShowSomeTextInPopup. When the state returns to idle,
 * wantsToRemovePopup is called. isScrolling reports the last state received.
 */
package com.ixsatix.adapter;

import android.widget.AbsListView;

public class ScrollPopupAdapter implements AbsListView.OnScrollListener {

	/**
	 * Starts at 0, which is SCROLL_STATE_IDLE, so no popup is requested before the first state
	 * change.
	 */
	private int scrollState = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			wantsToShowSomeTextInPopup(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			wantsToRemovePopup();
		}
	}

	/**
	 * Does nothing by default. Subclasses supply the popup behavior.
	 */
	public void wantsToShowSomeTextInPopup(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// To override
	}

	public void wantsToRemovePopup() {
		// To override		
	}

	public boolean isScrolling() {
		return scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

}
