package com.galsaren.DragNDrop;

/**
 * Receives a dragged item that was dropped outside the list, by its adapter position.
 */
public interface RemoveListener {

    public void onRemove(int which);
}
