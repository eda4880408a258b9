/*
 * Describes a movie filter offered to the user, read from and written to JSON with the same keys
 * so a list can round-trip. A list is turned into one JSON array string, stored in a private app
 * file and parsed back on restore. restoreData never returns null: a missing file or bad JSON
 * gives an empty list.
 */
package com.ixsatix.model;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCMovieFilter {
	
	/**
	 * Name of the private file under the app's files directory that holds the stored filters.
	 */
	public static final String STORE_FILE = "filters.hc";
	public static final String DEFAULT_THEME = "Normal";
	
	private String displayName, thumbURL, exampleURL, callName;
	/**
	 * Zero when the JSON has no cost.
	 */
	private int cost;

	public HCMovieFilter(JSONObject jsonRepresentation) {
		
		try {
			// Each key is read in its own try, so a missing key leaves only that field null or 0.
			this.displayName = jsonRepresentation.getString("display_name");
		} catch (JSONException e) {
		}

		try {
			this.thumbURL= jsonRepresentation.getString("thumbnail_url");
		} catch (JSONException e) {
		}

		try {
			this.exampleURL = jsonRepresentation.getString("example_url");
		} catch (JSONException e) {
		}

		try {
			this.callName = jsonRepresentation.getString("call_name");
		} catch (JSONException e) {
		}

		try {
			this.cost = jsonRepresentation.getInt("cost");
		} catch (JSONException e) {
		}

		
	}
	
	public HCMovieFilter() {
		
	}
	
	
	public JSONObject getJSONRepresentation() {
		
		JSONObject x = new JSONObject();
		
		try {
			x.put("display_name", this.displayName);
		} catch (JSONException e) {
		}

		try {
			x.put("thumbnail_url", this.thumbURL);
		} catch (JSONException e) {
		}

		try {
			x.put("example_url", this.exampleURL);
		} catch (JSONException e) {
		}

		try {
			x.put("call_name", this.callName);
		} catch (JSONException e) {
		}

		try {
			x.put("cost", this.cost);
		} catch (JSONException e) {
		}

		return x;

	}
	
	/**
	 * Each filter becomes one object of a JSON array, and an empty list gives "[]".
	 */
	public static String getStringRepresentation(ArrayList<HCMovieFilter> filters) {
		
		JSONArray jsonArray = new JSONArray();

		for (HCMovieFilter iterator : filters) {
			jsonArray.put(iterator.getJSONRepresentation());
		}
		return jsonArray.toString();
	}

	
	public static ArrayList<HCMovieFilter> getArrayFromStringRepresentation(String stringRepresentation) {
		// Returns null only if the string is not a JSON array; a bad entry ends the loop and the
		// filters read so far are returned.
		ArrayList<HCMovieFilter> filters=null;
		
		try {
			JSONArray jsonArray = new JSONArray(stringRepresentation);
			filters =new ArrayList<HCMovieFilter>();
			for (int i=0; i<jsonArray.length(); i++) {
				filters.add(new HCMovieFilter(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
		}
		
		return filters;
	}

	public static void storeData(Context ctx, String stringRepresentation) {
		try {
			// MODE_PRIVATE replaces any earlier file, and the file is readable only by this app.
			DataOutputStream output = new DataOutputStream(ctx.openFileOutput(HCMovieFilter.STORE_FILE, Context.MODE_PRIVATE));
			try {
				// writeUTF stores a two-byte length and modified UTF-8, so a string over 65535
				// encoded bytes fails with an IOException, which is only printed.
				output.writeUTF(stringRepresentation);
			} finally {
				// Closing in finally frees the file even when writing fails.
				output.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ArrayList<HCMovieFilter> restoreData(Context ctx) {
		ArrayList<HCMovieFilter> filters = null;
		try {
            DataInputStream input = new DataInputStream(ctx.openFileInput(HCMovieFilter.STORE_FILE));
            try {
                // readUTF must match the writeUTF of storeData.
                filters = HCMovieFilter.getArrayFromStringRepresentation(input.readUTF());
            } finally {
                input.close();
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
        if (filters==null) {
        	// Nothing could be restored, return an empty list
        	filters = new ArrayList<HCMovieFilter>();        	
        }
		return filters;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getThumbURL() {
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}

	public String getExampleURL() {
		return exampleURL;
	}

	public void setExampleURL(String exampleURL) {
		this.exampleURL = exampleURL;
	}

	public String getCallName() {
		return callName;
	}

	public void setCallName(String callName) {
		this.callName = callName;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}
	
	
}
