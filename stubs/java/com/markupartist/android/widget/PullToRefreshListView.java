// Stand-in for com.markupartist.android.widget.PullToRefreshListView (android-pulltorefresh), with
// the members the app calls, including its addition getRefreshViewHeight(). A ListView whose row 0
// holds a refresh header inflated from R.layout.pull_to_refresh_header (ids pull_to_refresh_progress,
// pull_to_refresh_image, pull_to_refresh_text, pull_to_refresh_updated_at). The header stays folded
// away (its row shifts it up by its own height) until the user drags the list down from its top:
// it then says "pull", turns to "release" once fully shown, and letting go there shows
// "refreshing" and calls OnRefreshListener.onRefresh(). The app ends the refresh with
// onRefreshComplete(), which also shows the time of that refresh in the header.
package com.markupartist.android.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatix.R;

import java.util.Date;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    /** The header follows the finger at this fraction of the drag distance. */
    private static final float PULL_RESISTANCE = 0.5f;

    /** Row 0: holds the header; its top padding shifts the header up to fold it away. */
    private final LinearLayout refreshRow;
    private final View refreshView;
    private final ProgressBar refreshProgress;
    private final ImageView refreshImage;
    private final TextView refreshText;
    private final TextView refreshUpdatedAt;

    private OnRefreshListener onRefreshListener;
    private int state = STATE_IDLE;
    private float downY;
    private boolean tracking;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        refreshRow = new LinearLayout(context);
        refreshRow.setOrientation(LinearLayout.VERTICAL);
        refreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, refreshRow, false);
        refreshRow.addView(refreshView);
        refreshView.setBackgroundResource(R.drawable.pull_to_refresh_header_background);
        refreshProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
        refreshImage = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
        refreshText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
        refreshUpdatedAt = (TextView) refreshView.findViewById(R.id.pull_to_refresh_updated_at);
        refreshImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);

        addHeaderView(refreshRow, null, false);
        if (refreshUpdatedAt.getText().length() == 0) {
            refreshUpdatedAt.setVisibility(View.GONE);
        }
        showIdle();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Height of the refresh header when fully shown. */
    public int getRefreshViewHeight() {
        int width = getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured afresh: a cached measurement would miss a change of state since then.
        refreshView.forceLayout();
        refreshView.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return refreshView.getMeasuredHeight();
    }

    /** Shows the header in its "refreshing" state, without calling the listener. */
    public void prepareForRefresh() {
        state = STATE_REFRESHING;
        tracking = false;
        setHeaderTopPadding(0);
        refreshImage.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.VISIBLE);
        refreshText.setText(R.string.pull_to_refresh_refreshing_label);
    }

    /** Ends a refresh: notes the time in the header and folds it away again. */
    public void onRefreshComplete() {
        refreshUpdatedAt.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
        refreshUpdatedAt.setVisibility(View.VISIBLE);
        showIdle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header's height depends on the width; fold it away again at the new one.
        if (state == STATE_IDLE) {
            showIdle();
        }
    }

    /**
     * Follows every touch on the list, before any OnTouchListener the app sets (which may eat the
     * events), and leaves the events to the list as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            tracking = state != STATE_REFRESHING && getFirstVisiblePosition() == 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if (tracking) {
                if (getFirstVisiblePosition() != 0) {
                    tracking = false;
                    showIdle();
                    break;
                }
                pull((int) ((event.getY() - downY) * PULL_RESISTANCE));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (tracking) {
                tracking = false;
                if (state == STATE_RELEASE_TO_REFRESH) {
                    prepareForRefresh();
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else if (state == STATE_PULL_TO_REFRESH) {
                    showIdle();
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (tracking) {
                tracking = false;
                showIdle();
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    /** Reveals distance pixels of the header and picks "pull" or "release" from it. */
    private void pull(int distance) {
        if (distance <= 0) {
            if (state != STATE_IDLE) {
                showIdle();
            }
            return;
        }
        int height = getRefreshViewHeight();
        setHeaderTopPadding(Math.min(distance, height) - height);
        if (distance >= Math.max(height, 1)) {
            if (state != STATE_RELEASE_TO_REFRESH) {
                state = STATE_RELEASE_TO_REFRESH;
                refreshText.setText(R.string.pull_to_refresh_release_label);
                refreshImage.setRotation(180f);
            }
        } else if (state != STATE_PULL_TO_REFRESH) {
            state = STATE_PULL_TO_REFRESH;
            refreshText.setText(R.string.pull_to_refresh_pull_label);
            refreshImage.setRotation(0f);
        }
    }

    private void showIdle() {
        state = STATE_IDLE;
        refreshProgress.setVisibility(View.GONE);
        refreshImage.setVisibility(View.VISIBLE);
        refreshImage.setRotation(0f);
        refreshText.setText(R.string.pull_to_refresh_pull_label);
        setHeaderTopPadding(-getRefreshViewHeight());
    }

    private void setHeaderTopPadding(int top) {
        refreshRow.setPadding(0, top, 0, 0);
    }
}
