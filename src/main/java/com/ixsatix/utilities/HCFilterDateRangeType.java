/*
 * Lists a custom date range and three fixed spans: day, week, month.
 */
package com.ixsatix.utilities;

public enum HCFilterDateRangeType
{
	Custom,
	OneDay,
	OneWeek,
	OneMonth;
}
