/*
 * Callbacks for dragging in a list: pointer position updates, start and stop notices with the
 * dragged item view, and a check on whether a drag may begin.
 */
package com.galsaren.DragNDrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {

    public void onDrag(int x, int y, ListView listView);
    public void onStartDrag(View itemView);
    public void onStopDrag(View itemView);
    public boolean shouldStartDrag();
}
