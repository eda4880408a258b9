/*
 * Holds a video's width, height, duration and rotation angle as plain mutable fields, each written
 * by its own setter; width, height and duration can be read back through getters.
 */
package com.sylelix.ffmpeg;

/**
 * Size, duration and rotation of a video, as read by EncoderFFMPEG.ffmpegGetVideoInfo.
 */
public class VideoInfo {

    /**
     * Each field stays zero until its setter runs, so a getter returns zero for any value not yet
     * set.
     */
    private int width;
    private int height;
    private long duration;
    private int rotateAngle;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
}
