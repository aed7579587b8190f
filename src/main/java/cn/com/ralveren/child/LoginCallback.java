/*
 * Pair of callbacks for the two login outcomes: logged in, or not.
 */
package cn.com.ralveren.child;

public interface LoginCallback {

	void logined();

	void unlogin();
}
