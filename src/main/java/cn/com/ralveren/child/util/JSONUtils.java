/*
 * Turns server text into lists of JSONullableObject.
 */
package cn.com.ralveren.child.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.com.ralveren.child.JSONullableObject;

public class JSONUtils {

	/**
	 * Reads a JSON array of objects; a text that is no array gives null.
	 */
	public static List<JSONullableObject> nullableList(String text) {
		try {
			return nullableList(new JSONArray(text));
		} catch (Exception e) {
			return null;
		}
	}

	public static List<JSONullableObject> nullableList(JSONArray array) {
		List<JSONullableObject> list = new ArrayList<JSONullableObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// An element that is not an object is kept as a null entry, so the list's size always
			// equals the array's length.
			list.add(object == null ? null : new JSONullableObject(object));
		}
		return list;
	}
}
