/*
 * Loads a whole private file into memory and then reads separator-delimited fields from it in
 * order, in the format StateWriter produces. The first field is an integer version checked against
 * the caller's maximum. Each read advances one shared offset, so fields must be read in the same
 * order and with the same types they were written.
 */
package com.ixsatix.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StateReader {
	private int mVersion;
	private String mData;
	private int mOffset = 0;
	private String mSeparator;

	/**
	 * Reads state from the input stream.
	 * @param maxVersion The maximal version supported.
	 * @throws IOException Thrown if the version is invalid, or if an error occurred.
	 */
	public StateReader(Context context, String fileName, String separator, int maxVersion) throws IOException {
		mSeparator = separator;

		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[1024];
			int numRead;
			while ((numRead = br.read(buf)) != -1) {
				sb.append(String.valueOf(buf, 0, numRead));
			}

			mData = sb.toString();
		} finally {
			if (null != fis){
				try {
					fis.close();
				} catch (Exception ex){
				}
			}
		}

		// FileNotFoundException from openFileInput and NumberFormatException from readInt both
		// escape the constructor.
		mVersion = readInt();
		if (mVersion > maxVersion) {
			throw new IOException("Unsupported data version.");
		}
	}

	public String readString() {
		int end = mData.indexOf(mSeparator, mOffset);
		// Takes the text up to the next separator and maps the marker [null] back to null; reading
		// past the last field throws StringIndexOutOfBoundsException.
		String str = mData.substring(mOffset, end);
		mOffset = end + mSeparator.length();
		if (str.equals("[null]")) {
			str = null;
		}
		return str;
	}

	public int readInt() {
		String str = readString();
		return Integer.parseInt(str);
	}

	public long readLong() {
		String str = readString();
		return Long.parseLong(str);
	}

	public boolean readBool() {
		String str = readString();
		// Any value other than 0 counts as true.
		return !str.equals("0");
	}

	public int getVersion() {
		return mVersion;
	}
}
