/*
 * Wraps a JSON array of level objects, each read as a ViewTrackerKeyLevel, whose first entry
 * carries the activity class name.
 */
package com.obvimex.design;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewTrackerKey {

	private JSONArray levels;

	public ViewTrackerKey(String key) throws JSONException {
		levels = new JSONArray(key);
	}

	public ViewTrackerKey(JSONArray levels) {
		this.levels = levels;
	}

	/**
	 * Returns null, after printing the error, when index i is out of range or is not an object.
	 */
	public ViewTrackerKeyLevel getLevel(int i) {
		try {
			return new ViewTrackerKeyLevel(levels.getJSONObject(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public int getNumberLevels() {
		if (levels != null)
			return levels.length();
		return 0;
	}

	public String getActivityName() {
		if (levels == null || levels.length() == 0) {
			return null;
		}
		try {
			return new ViewTrackerKeyLevel(levels.getJSONObject(0)).getClassName();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		return levels.toString();
	}

	/**
	 * Builds a key from the levels at and after the given index, e.g. index 1 of a four-level key
	 * gives three levels; an index past the end gives an empty key.
	 */
	public ViewTrackerKey getKeyFromLevel(int level) {
		JSONArray array = new JSONArray();
		for (int i = level; i < levels.length(); i++) {
			try {
				array.put(levels.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new ViewTrackerKey(array);
	}
}
