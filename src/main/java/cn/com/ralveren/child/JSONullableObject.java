/*
 * Wraps an org.json object so that reads of missing or JSON-null keys yield null, 0 or false.
 * Nested objects and arrays come back wrapped the same way.
 */
package cn.com.ralveren.child;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

import cn.com.ralveren.child.util.JSONUtils;

/**
 * A JSON object whose getters answer null, 0 or false for a missing or null key.
 */
public class JSONullableObject {

	private JSONObject json;

	public JSONullableObject(String text) {
		try {
			json = new JSONObject(text);
		} catch (Exception e) {
			// Text that is null or cannot be parsed yields an empty object, so every getter then
			// returns its default instead of throwing.
			json = new JSONObject();
		}
	}

	public JSONullableObject(JSONObject json) {
		this.json = json;
	}

	private boolean isNull(String key) {
		// True both when the key is absent and when it maps to JSON null.
		return json.isNull(key);
	}

	public String getString(String key) {
		// The null check comes first, so a JSON null gives null rather than a text form of null.
		return isNull(key) ? null : json.optString(key);
	}

	public int getInt(String key) {
		return isNull(key) ? 0 : json.optInt(key);
	}

	public long getLong(String key) {
		return isNull(key) ? 0 : json.optLong(key);
	}

	public boolean getBoolean(String key) {
		return isNull(key) ? false : json.optBoolean(key);
	}

	public Date getDate(String key) {
		// The value is read as epoch milliseconds; for example, 86400000 is one day after the
		// epoch.
		return isNull(key) ? null : new Date(json.optLong(key));
	}

	public JSONullableObject getObject(String key) {
		JSONObject object = json.optJSONObject(key);
		// Also null when the key exists but its value is not an object.
		return object == null ? null : new JSONullableObject(object);
	}

	public List<JSONullableObject> getList(String key) {
		JSONArray array = json.optJSONArray(key);
		return array == null ? null : JSONUtils.nullableList(array);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
