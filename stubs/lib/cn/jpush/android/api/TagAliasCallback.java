/*
 * Stand-in for the push client's callback (the push service is tied to its vendor's cloud and no
 * usable client is served): answers what setTags was given.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
