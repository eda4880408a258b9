package com.galsaren.DragNDrop;

/**
 * Receives the end of a drag: the item at adapter position from was dropped at position to.
 */
public interface DropListener {

    public void onDrop(int from, int to);
}
