/*
 * Holds one A/B test read from a JSON object: its name, id, last update time, an optional
 * variation, key/value pairs, assets, filters and per-screen view changes. The JSON constructor
 * fills the maps through parseAssets, parseScreenKeys and parseKeys. The find and get methods then
 * read those maps and return null when nothing matches. Entries that cannot be read as JSON
 * objects are skipped without any error. The active flag is never set during parsing; only
 * setActive changes it.
 */
package com.obvimex.ab;

import android.text.TextUtils;

import com.obvimex.enums.VesselEnums;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VesselTest {
	public static final String KEY_NAME = "name";
	public static final String KEY_ID = "id";
	public static final String KEY_LAST_UPDATE = "last_update";
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";
	public static final String KEY_URL = "url";
	public static final String KEY_TYPE = "type";
	public static final String KEY_FILTERS = "filters";
	public static final String KEY_RULES = "filters";
	public static final String KEY_VARIATION = "variation";
	private boolean isActive = false;
	String name;
	long id;
	long lastUpate;
	Variation variation;
	/**
	 * Keyed by key name; when two keys share a name, the later one replaces the earlier.
	 */
	HashMap<String, TestKey> keyStore = new HashMap<String, TestKey>();
	/**
	 * Keyed by each asset's "key" field, so a repeated key keeps only the last asset.
	 */
	HashMap<String, AssetKey> assetStore = new HashMap<String, AssetKey>();
	JSONObject filters = null;

	// view property changes, keyed by screen name and then by view id
	HashMap<String, HashMap<String, JSONObject>> activityChanges = new HashMap<String, HashMap<String, JSONObject>>();


	/**
	 * Missing top-level fields fall back to "" or 0. Keys and screen changes are read only from
	 * inside "variation", so without one they stay empty, while assets and filters are still read.
	 */
	public VesselTest(JSONObject jsonObj) {
		JSONObject variationJSON = jsonObj.optJSONObject(KEY_VARIATION);

		name = jsonObj.optString(KEY_NAME, "");
		id = jsonObj.optLong(KEY_ID, 0);
		lastUpate = jsonObj.optLong(KEY_LAST_UPDATE, 0);

		filters = jsonObj.optJSONObject(KEY_FILTERS);
		JSONArray assets = jsonObj.optJSONArray("assets");

		parseAssets(assets);

		if (variationJSON != null) {
			variation = new Variation(variationJSON.optString("name", ""),
					variationJSON.optLong("id", 0), variationJSON.optDouble(
							"percentage", 0));

			JSONArray jsonArray = variationJSON.optJSONArray("keys");

			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject obj = jsonArray.getJSONObject(i);
						TestKey key = new TestKey(obj.optString(KEY_KEY),
								obj.optString(KEY_VALUE),
								obj.optString(KEY_TYPE));
						// getJSONObject throws for an element that is not an object; the catch
						// skips that element and keeps going.
						keyStore.put(key.keyName, key);
					} catch (Exception e) {

						continue;
					}
				}
			}
			JSONArray viewGroups = variationJSON.optJSONArray("viewgroups");
			parseScreenKeys(viewGroups);

			parseKeys(jsonArray);
		}
	}

	/**
	 * Builds a stored test from its parts. Missing fields fall back to "", 0 or 0.0; without a
	 * variation no keys are loaded.
	 */
	public VesselTest(String name, long id, long lastUpate, JSONObject variation) {
		this.name = name;
		this.id = id;
		this.lastUpate = lastUpate;
		if (variation != null) {
			this.variation = new Variation(variation.optString("name", ""),
					variation.optLong("id", 0l), variation.optDouble("percentage", 0));
			parseKeys(variation.optJSONArray("keys"));
		}
	}

	/**
	 * Each group needs a non-empty "name" and a non-empty "views" array, or it is skipped. Views
	 * are keyed by their "id"; a view with no id is stored under "" because optString returns ""
	 * when the field is missing.
	 */
	public void parseScreenKeys(JSONArray viewGroups) {
		// no viewgroups
		if (viewGroups == null || viewGroups.length() == 0) {
			return;
		}

		HashMap<String, JSONObject> viewPropertyMap;

		for (int i = 0; i < viewGroups.length(); i++) {

			JSONObject viewGroup = viewGroups.optJSONObject(i);
			if (viewGroup == null || viewGroups.length() == 0) {
				continue;
			}

			String name = viewGroup.optString("name");
			
			
			if(TextUtils.isEmpty(name)){
				continue;
			}

			JSONArray views = viewGroup.optJSONArray("views");
			if (views == null || views.length() == 0) {
				continue;
			}

			viewPropertyMap = new HashMap<String, JSONObject>();
			for (int j = 0; j < views.length(); j++) {
				JSONObject view = views.optJSONObject(j);
				if (view != null) {
					String id = view.optString("id");
					viewPropertyMap.put(id, view);
				}
			}
			// A later group with the same name replaces the earlier map instead of merging with
			// it.
			activityChanges.put(name, viewPropertyMap);

		}

	}

	public void parseKeys(JSONArray jsonArray) {
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject obj = jsonArray.getJSONObject(i);

					TestKey key = new TestKey(obj.optString(KEY_KEY),
							obj.optString(KEY_VALUE), obj.optString(KEY_TYPE));

					keyStore.put(key.keyName, key);
				} catch (Exception e) {

					continue;
				}
			}
		}
	}

	public void parseAssets(JSONArray jsonArray) {
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject obj = jsonArray.getJSONObject(i);

					// The AssetKey constructor takes the url second and the name third, which
					// matches the order of the arguments here.
					AssetKey asset = new AssetKey(obj.optString(KEY_KEY),
							obj.optString(KEY_URL), obj.optString(KEY_NAME),
							obj.optString(KEY_TYPE));

					assetStore.put(asset.key, asset);
				} catch (Exception e) {

					continue;
				}
			}
		}
	}

	/**
	 * Returns true only when the filters object holds a non-empty array that is also named
	 * "filters", because KEY_RULES has the same value as KEY_FILTERS. For example,
	 * {"filters":{"filters":[{}]}} gives true, but {"filters":{}} gives false.
	 */
	public boolean hasFilters() {
		if (filters == null)
			return false;

		JSONArray rules = filters.optJSONArray(KEY_RULES);
		if (rules == null || rules.length() == 0) {
			return false;
		}

		return true;
	}

	static class Variation {
		String name;
		long id;
		double percentage;

		public Variation(String name, long id, double percentage) {
			this.name = name;
			this.id = id;
			this.percentage = percentage;
		}
	}

	/**
	 * The long is boxed, so callers receive a Long.
	 */
	public Object getId() {
		return id;
	}

	public long getLastUpdate() {
		return lastUpate;
	}

	public Object getVariationId() {
		if (variation != null)
			return variation.id;
		// With no variation this returns an Integer -1, while with a variation it returns a boxed
		// Long.
		return -1;
	}

	public String getName() {
		return name;
	}

	public VesselEnums.TestVariation getVariationType() {

		if (variation == null || TextUtils.isEmpty(variation.name)) {
			return VesselEnums.TestVariation.NOTAVAILABLE;
		}

		// valueOf needs the exact name of an enum constant and throws IllegalArgumentException if
		// no constant has that name.
		return VesselEnums.TestVariation.valueOf(variation.name);

	}

	public String getVariationName() {
		if (variation != null) {
			return variation.name;
		}

		return null;
	}

	static class TestKey {
		String keyName;
		String keyValue;
		String keyType;

		public TestKey(String _keyName, String _keyValue, String _keyType) {
			this.keyName = _keyName;
			this.keyValue = _keyValue;
			this.keyType = _keyType;
		}
	}

	public static class AssetKey {
		String key;
		String keyName;
		String keyUrl;
		String keyType;

		public AssetKey(String _key, String _keyUrl, String _keyName,
				String contentType) {
			this.key = _key;
			this.keyName = _keyName;
			this.keyUrl = _keyUrl;
			this.keyType = contentType;
		}

		public String getUrl() {
			return keyUrl;
		}

	}

	public String findValue(String key) {

		String value = null;

		if (keyStore != null) {
			TestKey keyObj = keyStore.get(key);
			if (keyObj != null) {
				value = keyObj.keyValue;
			}
		}
		return value;
	}

	public AssetKey findAssetValue(String key) {

		if (assetStore != null) {
			AssetKey keyObj = assetStore.get(key);
			if (keyObj != null) {
				return keyObj;
			}
		}
		return null;
	}

	/**
	 * Uses "test_id", "variation" and "variation_id", which differ from the field names the
	 * constructors read. Returns null only if a put throws JSONException.
	 */
	public JSONObject getJsonObject() {
		JSONObject obj = new JSONObject();

		try {
			obj.put(KEY_NAME, name);
			obj.put("test_id", id);
			if (variation != null) {
				obj.put("variation", variation.name);
				obj.put("variation_id", variation.id);
			}
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean hasChangesForActivity(String activityName) {

		// A screen appears here only if parseScreenKeys accepted a group with that name.
		if (activityChanges.containsKey(activityName))
			return true;
		return false;
	}

	public HashMap<String, JSONObject> getActivityChanges(String activityName) {

		if (activityChanges != null && activityChanges.size() > 0) {
			if (activityChanges.containsKey(activityName)) {
				return activityChanges.get(activityName);
			}
		}

		return null;

	}

	/**
	 * First finds the screen's view map, then finds the view by id; a miss at either step gives
	 * null.
	 */
	public JSONObject findProperty(String activityName, String key) {
		if (activityChanges != null && activityChanges.size() > 0) {
			HashMap<String, JSONObject> propertyMap = activityChanges
					.get(activityName);
			if (propertyMap != null && propertyMap.containsKey(key)) {
				return propertyMap.get(key);
			}
		}
		return null;
	}

	public boolean isDesignAvailable() {
		// True as soon as any screen group with views was parsed.
		return (activityChanges.size() > 0);
	}

}
