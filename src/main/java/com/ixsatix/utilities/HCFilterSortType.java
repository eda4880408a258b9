/*
 * Lists the keys items can be sorted by: name, size or date.
 */
package com.ixsatix.utilities;

public enum HCFilterSortType
{
	NAME,
	SIZE,
	DATE;
}
