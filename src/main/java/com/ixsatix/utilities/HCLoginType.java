/*
 * Lists the two login types a session can use, one of them guest.
 */
package com.ixsatix.utilities;

public enum HCLoginType
{
	Guest,
	HighlightCam;
}
