package cn.com.ralveren.child;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
