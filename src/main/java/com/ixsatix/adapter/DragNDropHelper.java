package com.ixsatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.ixsatix.R;

/**
 * The drag and drop shared by DragNDropListView and DragNDropGridView. A drag starts when an item
 * is pressed on its R.id.thumb_drag handle, or held for a long press when the item has no handle,
 * and only if the DragListener agrees. A copy of the item follows the finger in its own window.
 * Releasing inside the view reports onDrop(from, to) with the item nearest to the finger; releasing
 * outside the view's bounds reports onRemove(from). The adapters do the reordering and removal.
 */
abstract class DragNDropHelper {

	private final AbsListView view;
	private Context context;
	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;

	private final int touchSlop;
	private boolean dragging = false;
	private int dragPosition = AbsListView.INVALID_POSITION;
	private View dragItem;
	private int downX;
	private int downY;
	// Where the finger is inside the dragged item, so the floating copy keeps that offset.
	private int itemOffsetX;
	private int itemOffsetY;
	private int rawOffsetX;
	private int rawOffsetY;

	private WindowManager windowManager;
	private WindowManager.LayoutParams floatParams;
	private ImageView floatView;
	private Bitmap floatBitmap;

	private final Runnable longPress = new Runnable() {
		public void run() {
			startDrag();
		}
	};

	DragNDropHelper(AbsListView view) {
		this.view = view;
		touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	/**
	 * Passes a cancel to the view's own touch handling, so it drops any press, tap or scroll it
	 * began before the drag took over.
	 */
	abstract void cancelViewTouch(MotionEvent cancel);

	void setContext(Context context) {
		this.context = context;
	}

	void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * Returns true when the view must take the gesture from its children, that is once a drag
	 * runs. The event that is taken goes to the child as a cancel and never reaches the view's
	 * onTouchEvent, so it is handled here; it may be the release that ends the drag.
	 */
	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragging)
			return onTouchEvent(ev);
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			view.removeCallbacks(longPress);
			downX = x;
			downY = y;
			rawOffsetX = (int) ev.getRawX() - x;
			rawOffsetY = (int) ev.getRawY() - y;
			dragPosition = view.pointToPosition(x, y);
			if (dragPosition == AbsListView.INVALID_POSITION)
				break;
			dragItem = view.getChildAt(dragPosition - view.getFirstVisiblePosition());
			if (dragItem == null)
				break;
			itemOffsetX = x - dragItem.getLeft();
			itemOffsetY = y - dragItem.getTop();
			View handle = dragItem.findViewById(R.id.thumb_drag);
			if (handle == null)
				view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			else if (isInside(handle, x, y))
				startDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)
				view.removeCallbacks(longPress);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			view.removeCallbacks(longPress);
			break;
		}
		return dragging;
	}

	/**
	 * Returns true when the event belonged to a drag. A press that is not a drag yet only has its
	 * pending long press dropped when the finger moves away or lifts.
	 */
	boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_MOVE
						&& (Math.abs((int) ev.getX() - downX) > touchSlop || Math.abs((int) ev.getY() - downY) > touchSlop)))
				view.removeCallbacks(longPress);
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			moveFloatView(x, y);
			scrollNearEdges(y);
			if (dragListener != null)
				dragListener.onDrag(x, y, view instanceof ListView ? (ListView) view : null);
			break;
		case MotionEvent.ACTION_UP:
			stopDrag();
			if (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight()) {
				if (removeListener != null)
					removeListener.onRemove(dragPosition);
			} else {
				int to = nearestPosition(x, y);
				if (dropListener != null && to != AbsListView.INVALID_POSITION)
					dropListener.onDrop(dragPosition, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private boolean isInside(View child, int x, int y) {
		Rect rect = new Rect();
		child.getDrawingRect(rect);
		view.offsetDescendantRectToMyCoords(child, rect);
		return rect.contains(x, y);
	}

	private void startDrag() {
		if (dragging || dragItem == null || dragPosition == AbsListView.INVALID_POSITION)
			return;
		if (dragListener != null && !dragListener.shouldStartDrag())
			return;
		dragging = true;

		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
		cancelViewTouch(cancel);
		cancel.recycle();

		showFloatView();
		if (dragListener != null)
			dragListener.onStartDrag(dragItem);
	}

	private void stopDrag() {
		view.removeCallbacks(longPress);
		dragging = false;
		hideFloatView();
		if (dragListener != null && dragItem != null)
			dragListener.onStopDrag(dragItem);
		dragItem = null;
	}

	private void showFloatView() {
		int width = dragItem.getWidth();
		int height = dragItem.getHeight();
		if (width <= 0 || height <= 0)
			return;
		floatBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		dragItem.draw(new Canvas(floatBitmap));

		Context windowContext = context != null ? context : view.getContext();
		windowManager = (WindowManager) windowContext.getSystemService(Context.WINDOW_SERVICE);
		floatParams = new WindowManager.LayoutParams();
		floatParams.gravity = Gravity.TOP | Gravity.LEFT;
		floatParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		floatParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		floatParams.format = PixelFormat.TRANSLUCENT;
		floatParams.alpha = 0.7f;
		floatParams.windowAnimations = 0;
		floatParams.x = rawOffsetX + downX - itemOffsetX;
		floatParams.y = rawOffsetY + downY - itemOffsetY;

		floatView = new ImageView(windowContext);
		floatView.setImageBitmap(floatBitmap);
		windowManager.addView(floatView, floatParams);
	}

	private void moveFloatView(int x, int y) {
		if (floatView == null)
			return;
		floatParams.x = rawOffsetX + x - itemOffsetX;
		floatParams.y = rawOffsetY + y - itemOffsetY;
		windowManager.updateViewLayout(floatView, floatParams);
	}

	private void hideFloatView() {
		if (floatView != null) {
			windowManager.removeView(floatView);
			floatView.setImageDrawable(null);
			floatView = null;
		}
		if (floatBitmap != null) {
			floatBitmap.recycle();
			floatBitmap = null;
		}
	}

	/**
	 * Scrolls while the finger is in the top or bottom sixth of the view, faster closer to the
	 * edge.
	 */
	private void scrollNearEdges(int y) {
		int height = view.getHeight();
		int zone = height / 6;
		if (zone <= 0)
			return;
		int delta = 0;
		if (y < zone)
			delta = -(zone - Math.max(y, 0)) / 2;
		else if (y > height - zone)
			delta = (Math.min(y, height) - (height - zone)) / 2;
		if (delta != 0)
			view.smoothScrollBy(delta, 30);
	}

	/**
	 * The adapter position of the visible item whose centre is closest to the point, so gaps
	 * between items and the empty space after the last one still give a place.
	 */
	private int nearestPosition(int x, int y) {
		int position = view.pointToPosition(x, y);
		if (position != AbsListView.INVALID_POSITION)
			return position;
		long best = Long.MAX_VALUE;
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = view.getChildAt(i);
			long dx = (child.getLeft() + child.getRight()) / 2 - x;
			long dy = (child.getTop() + child.getBottom()) / 2 - y;
			long distance = dx * dx + dy * dy;
			if (distance < best) {
				best = distance;
				position = view.getFirstVisiblePosition() + i;
			}
		}
		return position;
	}
}
