package com.obvimex.ab;

import android.text.TextUtils;

import com.obvimex.enums.VesselEnums;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one parsed A/B test with its variation and the variation's key/value pairs.
 */
public class VesselTest {
    String name;
    Variation variation;
    long id;
    long lastUpate;
    HashMap<String, TestKey> keyStore = new HashMap<>();

    /**
     * Missing fields fall back to "", 0 or 0.0. When variation is null, the variation stays null
     * and no keys are loaded.
     */
    public VesselTest(String name, long id, long lastUpate, JSONObject variation) {
        this.name = name;
        this.id = id;
        this.lastUpate = lastUpate;
        if (variation != null) {
            this.variation = new Variation(variation.optString("name", ""),
                    variation.optLong("id", 0l), variation.optDouble("percentage", 0));
            JSONArray keysJson = variation.optJSONArray("keys");
            if (keysJson != null) {
                for (int i = 0; i < keysJson.length(); i++) {
                    try {
                        JSONObject keyPart = keysJson.getJSONObject(i);
                        TestKey key = new TestKey(keyPart.optString("key"), keyPart.optString("value"), keyPart.optString("type"));
                        // When two keys share a name, the later one replaces the earlier. Entries
                        // that are not objects are skipped.
                        keyStore.put(key.keyName, key);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    static class Variation {
        double percentage;
        String name;
        long id;

        public Variation(String name, long id, double percentage) {
            this.name = name;
            this.id = id;
            this.percentage = percentage;

        }

    }

    public Object getId() {
        return id;
    }

    public long getLastUpdate() {
        return lastUpate;
    }

    /**
     * Returns the boxed long variation id, or an Integer -1 when there is no variation, so callers
     * should not assume a single boxed type.
     */
    public Object getVariationId() {
        if (variation != null) {
            return variation.id;
        }else{
            return -1;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * A variation name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    public VesselEnums.TestVariation getVariationType() {
        if (variation != null && !TextUtils.isEmpty(variation.name)) {
            return VesselEnums.TestVariation.valueOf(variation.name);
        }
        return VesselEnums.TestVariation.NOTAVAILABLE;
    }

    public String getVariationName() {
        if (variation != null)
            return variation.name;
        return null;
    }


    static class TestKey {
        String keyName;
        String keyValue;
        String keyType;

        public TestKey(String key, String value, String type) {
            this.keyName = key;
            this.keyValue = value;
            this.keyType = type;
        }
    }

    /**
     * Returns null when the key is not present.
     */
    public String findValue(String keyName) {
        String value = null;
        if (keyStore != null) {
            TestKey key = keyStore.get(keyName);
            if (key != null) {
                value = key.keyValue;
            }
        }
        return value;
    }
}
