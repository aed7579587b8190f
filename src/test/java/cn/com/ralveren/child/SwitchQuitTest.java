/*
 * Covers a parent switching the shown child from home, and the two answers of the quit dialog.
 * quit opens home as a teacher, records the session id and opens a PersonActivity on top. It then
 * taps the menu's quit button and the chosen dialog button. The positive answer must finish every
 * open screen and clear the session. The negative answer must end the session on the server, open
 * LoginActivity and drop the stored credentials.
 */
package cn.com.ralveren.child;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.ralveren.child.module.HomeFragmentTest;
import cn.com.ralveren.child.module.PersonActivity;
import cn.com.ralveren.child.util.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class SwitchQuitTest {

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void parentSwitchesChildAndMenuAndHomeFollow() throws Exception {
		// HomeFragmentTest.start seeds credentials and returns once home shows the given name.
		final MainActivity main = HomeFragmentTest.start("13900000002", 1, "陈一");
		TestServer.waitFor(() -> "陈一".equals(text(main, R.id.name)));
		main.findViewById(R.id.change_button).performClick();
		// Item 1 of the dialog picks the second child. The menu name, the home name and the weibo
		// list must all follow, the preferences must store "index" as 1, and the session's class
		// id must become "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final ListView weibo = (ListView) main.findViewById(R.id.home_weibo_list);
		TestServer.waitFor(() -> "陈二".equals(text(main, R.id.name)) && "陈二".equals(text(main, R.id.home_name))
				&& weibo.getAdapter().getCount() == 1);
		assertEquals("2", Session.getInstance().getClassesId());
		assertEquals(1, Helper.getSharedPreferences(main).getInt("index", 0));
	}

	/**
	 * Set by quit, so the tests can check that the page opened over home also finishes.
	 */
	private PersonActivity person;

	/**
	 * Captured before quitting, so the test can later ask the server whether it still accepts this
	 * id.
	 */
	private String session;

	/** Opens home as a teacher and a person's page over it, then taps the menu's quit and the dialog's button. */
	private MainActivity quit(int button) throws Exception {
		MainActivity main = HomeFragmentTest.start("13800000001", 0, "王老师");
		session = Session.getInstance().getId();
		person = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("id", 1L)).setup().get();
		main.findViewById(R.id.quit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		return main;
	}

	@Test
	public void closeEndsTheOpenScreens() throws Exception {
		MainActivity main = quit(AlertDialog.BUTTON_POSITIVE);
		// PersonActivity is a separate activity, so its finishing shows that closing reaches
		// screens beyond MainActivity.
		TestServer.waitFor(() -> person.isFinishing());
		assertTrue(main.isFinishing());
		assertNull(Session.getInstance().getId());
	}

	@Test
	public void signOutEndsTheSessionAndForgetsCredentials() throws Exception {
		MainActivity main = quit(AlertDialog.BUTTON_NEGATIVE);
		// A 401 for the old session id shows the sign-out reached the server; the request repeats
		// until that answer comes.
		TestServer.waitFor(() -> HttpUtils.get(MainActivity.URL_REST + "/teacher/1", session).getStatusLine().getStatusCode() == 401);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences sp = Helper.getSharedPreferences(main);
		// All three credential keys must be gone, or the next launch would sign in automatically.
		assertFalse(sp.contains("username") || sp.contains("password") || sp.contains("type"));
	}
}
