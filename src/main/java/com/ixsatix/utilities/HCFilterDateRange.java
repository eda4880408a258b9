/*
 * Names the two ends of a date range filter: start and end.
 */
package com.ixsatix.utilities;

public enum HCFilterDateRange
{
	DateFrom,
	DateTo;
}
