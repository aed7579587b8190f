/*
 * Checks what Session holds after Helper.login for a seeded teacher, and how Helper.changeIdentify
 * switches the current class. The login helper stores credentials, starts Helper.login on a plain
 * Activity and waits on the main looper until the callback reports logined. Because unlogin does
 * nothing, a failed login shows up only as waitFor's timeout.
 */
package cn.com.ralveren.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Session login(String username, int type) throws Exception {
		TestServer.signIn(username, type);
		// A one-element array lets the anonymous callback set a flag that the waiting lambda can
		// read.
		final boolean[] done = new boolean[1];
		Helper.login(activity, new LoginCallback() {
			public void logined() {
				done[0] = true;
			}

			public void unlogin() {
			}
		});
		TestServer.waitFor(() -> done[0]);
		return Session.getInstance();
	}

	@Test
	public void teacherWorksOnEachOfHisClasses() throws Exception {
		Session session = login("13800000001", 0);
		assertTrue(session.isTeacher() && session.isTeacherAdmin());
		assertEquals(1L, session.getAuthedId());
		assertEquals(1L, session.getSchoolId());
		assertEquals("一年级一班", session.getClassesName());
		assertNull(session.getStudentId());
		// Index 1 selects the teacher's second class; the same Session object then reports that
		// class's id and name.
		Helper.changeIdentify(activity, 1);
		assertEquals("2", session.getClassesId());
		assertEquals("一年级二班", session.getClassesName());
	}
}
