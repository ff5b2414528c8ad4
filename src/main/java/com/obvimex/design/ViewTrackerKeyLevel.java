/*
 * Holds one key level as a JSON object with "className", "level" and an optional "properties"
 * array, either built from values or wrapping a given object by reference.
 */
package com.obvimex.design;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTrackerKeyLevel {
	public static String KEY_CLASSNAME = "className";
	public static String KEY_LEVEL = "level";

	protected JSONObject obj;

	public ViewTrackerKeyLevel(String className, int level) {
		obj = new JSONObject();
		try {
			obj.putOpt(KEY_CLASSNAME, className);
			obj.putOpt(KEY_LEVEL, level);
		} catch (JSONException e) {
		}
	}

	public ViewTrackerKeyLevel(JSONObject obj) {
		this.obj = obj;
	}

	public String getClassName() {
		return obj.optString(KEY_CLASSNAME);
	}

	/**
	 * Returns null when "level" is missing or cannot be read as an int.
	 */
	public Integer getLevel() {
		try {
			return obj.getInt(KEY_LEVEL);
		} catch (JSONException e) {
			return null;
		}
	}

	public void setProperty(String name, int val) {
		try {
			obj.put(name, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "properties" array is created on first use, so later properties are appended in call
	 * order.
	 */
	public void addProperty(JSONObject property) {
		try {
			if (obj.optJSONArray("properties") == null) {
				obj.put("properties", new JSONArray());
			}
			obj.getJSONArray("properties").put(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String toString() {
		if (obj == null) {
			return null;
		}
		return obj.toString();
	}
}
