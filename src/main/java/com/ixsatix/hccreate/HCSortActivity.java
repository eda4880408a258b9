/*
 * Shows the activity group's selected media files in a drag-and-drop grid where the user reorders
 * or removes them. The grid reports each drop or removal to a listener that passes the change to
 * the adapter and then redraws the grid. The dragged cell is hidden until the drag stops. The
 * adapter receives its files in onCreate, before the listeners are attached.
 */
package com.ixsatix.hccreate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.adapter.DragNDropGridView;
import com.ixsatix.adapter.SortListAdapter;

/**
 * Sort media files
 */
public class HCSortActivity extends HCActivityTemplate
{
    private SortListAdapter adapter;
    private DragNDropGridView gridView;

    /**
     * from and to are grid positions. The adapter moves the file, and invalidateViews redraws
     * every visible cell.
     */
    private DropListener mDropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    adapter.onDrop(from, to);
                    gridView.invalidateViews();

                }};


    private RemoveListener mRemoveListener =
            new RemoveListener() {
                public void onRemove(int which) {
                    // which is the grid position of the removed file, and the adapter drops it
                    // from its list.
                    adapter.onRemove(which);
                    gridView.invalidateViews();
                }};

    private DragListener mDragListener =
            new DragListener() {

                public void onDrag(int x, int y, ListView listView) {
                }

                public void onStartDrag(View itemView) {

                    // The original cell is hidden while its dragged image moves, and is shown
                    // again in onStopDrag.
                    itemView.setVisibility(View.INVISIBLE);
                }

                public void onStopDrag(View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                }

                public boolean shouldStartDrag() {
                    // Every drag is allowed to start.
                    return true;
                }

            };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_sort_activity);

        gridView = (DragNDropGridView)findViewById(R.id.grid_sort);
        gridView.setContext(getParent());
        adapter = new SortListAdapter(getParent());
        adapter.setFiles(getHCCreateActivityGroup().getSelectedMediaFiles());

        gridView.setAdapter(adapter);

        gridView.setDropListener(mDropListener);

        gridView.setRemoveListener(mRemoveListener);

        gridView.setDragListener(mDragListener);
    }

    @Override
    protected String getPathForHelpAction() {
        return "sort";
    }

    /**
     * Returns null when there is no parent; otherwise it casts the parent, so a parent of any
     * other type throws ClassCastException.
     */
    protected HCCreateActivityGroup getHCCreateActivityGroup()
    {
        final Activity parent = getParent();
        final HCCreateActivityGroup parentActivityGroup;
        if (parent == null)
        {
            parentActivityGroup = null;
        }
        else
        {
            parentActivityGroup = (HCCreateActivityGroup) getParent();
        }
        return parentActivityGroup;
    }

}
