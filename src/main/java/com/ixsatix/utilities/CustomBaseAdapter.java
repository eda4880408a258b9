package com.ixsatix.utilities;

import android.widget.BaseAdapter;

/**
 * Common base of the app's list and gallery adapters. BaseAdapter supplies what the subclasses
 * rely on besides their own rows: notifyDataSetChanged and the observers behind it, isEmpty
 * (getCount() == 0), and the ListAdapter and SpinnerAdapter defaults (one view type, all rows
 * enabled, getDropDownView = getView).
 */
public abstract class CustomBaseAdapter extends BaseAdapter {
}
