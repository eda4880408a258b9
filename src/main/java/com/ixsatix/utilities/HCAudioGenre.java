/*
 * Pairs an audio genre's identifier with its display name.
 */
package com.ixsatix.utilities;

public class HCAudioGenre {
    public String name;
    public String id;

    public HCAudioGenre(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
