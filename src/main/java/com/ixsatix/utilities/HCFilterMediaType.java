/*
 * Lists the media a filter accepts: everything, only videos, or only photos.
 */
package com.ixsatix.utilities;

public enum HCFilterMediaType
{
	All,
	Video,
	Photos;
}
