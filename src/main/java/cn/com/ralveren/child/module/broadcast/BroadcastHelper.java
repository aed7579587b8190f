/*
 * Builds the label for a broadcast's scope from its JSON object.
 */
package cn.com.ralveren.child.module.broadcast;

import cn.com.ralveren.child.JSONullableObject;

public class BroadcastHelper {

	/**
	 * 广播范围：所属班级，没有班级时为全校
	 */
	public static String getScope(JSONullableObject object) {
		String classesName = object.getString("classesName");
		// A missing or JSON-null classesName falls back to the whole-school label.
		return classesName == null ? "全校" : classesName;
	}
}
