/*
 * Lists the two cloud content kinds a filter can select: clips or mini movies.
 */
package com.ixsatix.utilities;

public enum HCFilterCloudType
{
	CLIPS,
	MINIMOVIES;
}
