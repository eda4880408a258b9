package com.ixsatix.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;

/**
 * A GridView whose cells can be dragged to a new place or out of the grid. It only raises the
 * events (see DragNDropHelper); the adapter reorders or removes its items.
 */
public class DragNDropGridView extends GridView {

	private final DragNDropHelper dragger;

	public DragNDropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragger = new DragNDropHelper(this) {
			@Override
			void cancelViewTouch(MotionEvent cancel) {
				DragNDropGridView.super.onTouchEvent(cancel);
			}
		};
	}

	/**
	 * The context whose window shows the dragged copy of a cell, normally the activity group that
	 * hosts the grid's activity.
	 */
	public void setContext(Context context) {
		dragger.setContext(context);
	}

	public void setDragListener(DragListener listener) {
		dragger.setDragListener(listener);
	}

	public void setDropListener(DropListener listener) {
		dragger.setDropListener(listener);
	}

	public void setRemoveListener(RemoveListener listener) {
		dragger.setRemoveListener(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragger.onInterceptTouchEvent(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragger.onTouchEvent(ev))
			return true;
		return super.onTouchEvent(ev);
	}
}
