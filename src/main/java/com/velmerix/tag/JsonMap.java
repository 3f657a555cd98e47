package com.velmerix.tag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject with chained puts and no checked exceptions.
 */
public class JsonMap {
    private final JSONObject json;

    public JsonMap() {
        this(new JSONObject());
    }

    private JsonMap(JSONObject json) {
        this.json = json;
    }

    public static JsonMap create() {
        return new JsonMap();
    }

    public static JsonMap create(String json) throws JSONException {
        return new JsonMap(new JSONObject(json));
    }

    public static JsonMap create(JSONObject json) {
        return new JsonMap(json);
    }

    public JsonMap put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Puts an empty object under the key
     */
    public JsonMap put(String key) {
        return put(key, new JSONObject());
    }

    /**
     * Puts key/value into the object under obj, which is created when missing
     */
    public JsonMap putJSONObject(String obj, String key, Object value) {
        JSONObject inner = json.optJSONObject(obj);
        if (inner == null) {
            put(obj, inner = new JSONObject());
        }
        JsonMap.create(inner).put(key, value);
        return this;
    }

    public Object get(String key, Object defaultValue) {
        return json.has(key) ? json.opt(key) : defaultValue;
    }

    /**
     * The object under the key, or null when there is none
     */
    public JSONObject getJSONObject(String key) {
        return json.optJSONObject(key);
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
