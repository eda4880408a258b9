// Stand-in for com.makeramen.segmented.SegmentedRadioGroup (android-segmented-control), with the
// app's addition setMode(Mode). A RadioGroup drawn as one segmented control: setMode gives its first
// shown button the left segment background of the mode, its last the right one and the others the
// middle one. Until setMode is called the buttons keep the backgrounds their layout gives them.
// FILTER (used by the filter dialogs) is the blue set R.drawable.segment_blue_radio_left/middle/right.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.ixsatix.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedRadioGroup extends RadioGroup {

    public enum Mode {
        FILTER(R.drawable.segment_blue_radio_left, R.drawable.segment_blue_radio_middle, R.drawable.segment_blue_radio_right);

        final int left;
        final int middle;
        final int right;

        Mode(int left, int middle, int right) {
            this.left = left;
            this.middle = middle;
            this.right = right;
        }
    }

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gives each shown button the left, middle or right segment of mode. */
    public void setMode(Mode mode) {
        List<View> shown = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                shown.add(child);
            }
        }
        for (int i = 0; i < shown.size(); i++) {
            int background;
            if (shown.size() > 1 && i == 0) {
                background = mode.left;
            } else if (shown.size() > 1 && i == shown.size() - 1) {
                background = mode.right;
            } else {
                background = mode.middle;
            }
            shown.get(i).setBackgroundResource(background);
        }
    }
}
