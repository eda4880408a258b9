/*
 * The two storage locations a media item can be kept in: internal or external.
 */
package com.ixsatix.model;

public enum MediaStorageType {
	INTERNAL,
	EXTERNAL
}
