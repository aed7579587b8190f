/*
 * Test helpers that give each test a freshly seeded SchoolServer, write the app's launch and
 * credential preferences, and poll for background results. restart must run before an activity is
 * built, because it sets the address property and replaces MainActivity.school. signIn only writes
 * preferences, so it must run before MainActivity is created.
 */
package cn.com.ralveren.child;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import cn.com.ralveren.child.school.CdxinjinyixiaoSchool;
import schoolserver.SchoolServer;

/**
 * Starts the stand-in school server on loopback once for the JVM, before the app reads its
 * address, and waits on the main looper for what the app does in the background.
 */
public class TestServer {

	/**
	 * The running server; it is static so one exists per JVM, and it is stopped before each
	 * restart.
	 */
	private static SchoolServer server;

	/**
	 * After the first start, every restart asks for the port the previous server got, so the
	 * address the app has read stays valid.
	 */
	private static int port;

	/** A freshly seeded server on the JVM's one port, which MainActivity.URL points at, and the default school. */
	public static synchronized SchoolServer restart() throws Exception {
		if (server != null) {
			// The old server is stopped first so the new one can take the same port.
			server.stop();
		}
		server = SchoolServer.start(port);
		port = server.port();
		System.setProperty("child.url", "http://127.0.0.1:" + port + "/child");
		// the school's module fragments are shared: a new school gives this test its own
		MainActivity.school = new CdxinjinyixiaoSchool();
		return server;
	}

	/**
	 * Keeps the credentials of a seeded account (type 0 teacher, 1 parents) and marks the app as
	 * launched before, so MainActivity opens on home and signs in by itself.
	 */
	public static void signIn(String username, int type) {
		// commit writes synchronously, so an activity built right after reads these values.
		SharedPreferences.Editor editor = Helper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		editor.putInt("count", 1);
		editor.putInt("type", type);
		editor.putString("username", username);
		// Every seeded account uses this same password.
		editor.putString("password", "123456");
		editor.commit();
	}

	/** Idles the main looper until the condition holds, or fails after twenty seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms from the first call.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the main-thread callbacks that background work has posted, so the
			// condition sees their effects; the 20 ms sleep between checks gives background
			// threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
