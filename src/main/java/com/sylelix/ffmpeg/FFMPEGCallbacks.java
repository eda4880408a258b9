/*
 * Lets a listener cancel work and receive progress percentages.
 */
package com.sylelix.ffmpeg;

public interface FFMPEGCallbacks {

    public boolean CancelCallback();

    public void ProgressCallback(final int percent);

}
