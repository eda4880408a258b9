/*
 * The kinds of media item; the names are persisted, so renaming one breaks saved data.
 */
package com.ixsatix.model;

public enum MediaType{
	 Video, Image, Audio
}
