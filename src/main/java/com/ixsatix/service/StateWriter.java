/*
 * Builds a separator-delimited record in memory, starting with the version number, and writes it
 * to a private file in one step for StateReader to parse back. Null strings become the marker
 * [null], and booleans become 1 or 0.
 */
package com.ixsatix.service;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;

public class StateWriter {
	StringBuffer mData = new StringBuffer();
	String mSeparator;

	public StateWriter(String separator, int version) {
		mSeparator = separator;
		add(version);
	}

	/**
	 * Replaces the file's contents; write failures are ignored, so callers get no sign that saving
	 * failed.
	 */
	public void save(Context context, String fileName) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			FileWriter fw = new FileWriter(fos.getFD());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(mData.toString());
			bw.flush();
		} catch (Exception ex) {
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void add(String str) {
		if (null != str) {
			mData.append(str);
		} else {
			mData.append("[null]");
		}

		mData.append(mSeparator);
	}

	public void add(int i) {
		mData.append(i);
		mData.append(mSeparator);
	}

	public void add(long i) {
		mData.append(i);
		mData.append(mSeparator);
	}

	public void add(boolean b) {
		mData.append(b ? "1" : "0");
		mData.append(mSeparator);
	}
}
