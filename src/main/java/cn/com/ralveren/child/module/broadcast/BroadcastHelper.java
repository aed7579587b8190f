package cn.com.ralveren.child.module.broadcast;
// PLACEHOLDER: compile-only, to be replaced by the real class

import cn.com.ralveren.child.JSONullableObject;

public class BroadcastHelper {
	public static String getScope(JSONullableObject object) { return null; }
}
