/*
 * Plain stand-in for the push client (the push service is tied to its vendor's cloud and no usable
 * client is served). It keeps whether push is stopped, and answers setTags through its callback
 * with code 0; no message is ever pushed.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	private static boolean stopped;

	/**
	 * This stub does nothing here, while JPush's init starts the app's push service.
	 */
	public static void init(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		if (callback != null) {
			callback.gotResult(0, null, tags);
		}
	}
}
