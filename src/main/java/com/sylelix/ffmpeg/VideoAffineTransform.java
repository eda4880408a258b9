package com.sylelix.ffmpeg;

/**
 * The display matrix of an MP4 mvhd or tkhd atom, without its u, v and w column:
 * ( a  b  0 )
 * ( c  d  0 )
 * ( tx ty 1 )
 */
public class VideoAffineTransform {

    public float a;
    public float b;
    public float c;
    public float d;
    public float tx;
    public float ty;

    /**
     * The identity, which means no rotation.
     */
    public VideoAffineTransform() {
        this(1, 0, 0, 1, 0, 0);
    }

    public VideoAffineTransform(float a, float b, float c, float d, float tx, float ty) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.tx = tx;
        this.ty = ty;
    }
}
