package cn.com.ralveren.child;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;

public class UpdateManager {
	public UpdateManager(Context context) { }
	public void check(boolean notify) { }
	public void destroy() { }
}
