/*
 * Robolectric tests of the security module cover three paths. A parent sees daily arrival and
 * leaving rows for the child. A teacher sees the class and one student's swipe records. A push
 * intent with module "record" opens SecurityRecordActivity straight away. setUp fixes
 * MainActivity.school to CsshangdongSchool. open passes an optional intent into MainActivity, and
 * openSecurity waits until the content frame holds the expected fragment class.
 */
package cn.com.ralveren.child.module.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import cn.com.ralveren.child.school.CsshangdongSchool;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
		MainActivity.school = new CsshangdongSchool();
	}

	private void open(String username, int type, Intent intent) throws Exception {
		TestServer.signIn(username, type);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
	}

	private Fragment openSecurity(String username, int type, Class<?> fragment) throws Exception {
		open(username, type, null);
		main.findViewById(R.string.security).performClick();
		// The fragment is swapped in asynchronously, so the test waits on the class of whatever
		// sits in content_frame.
		TestServer.waitFor(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void waitRows(AbstractAdapter adapter, int count) throws Exception {
		TestServer.waitFor(() -> adapter.getCount() == count);
	}

	@Test
	public void parentSeesTheChildsDays() throws Exception {
		AbstractAdapter adapter = ((SecurityFragment) openSecurity("13600000001", 1, SecurityFragment.class)).getAdapter();
		waitRows(adapter, 10);
		View yesterday = adapter.getView(1, null, null);
		// Yesterday is now minus 86400000 ms (24 hours), formatted as "MM月dd日 E" in Locale.CHINA;
		// row 1 must carry that date.
		String date = new SimpleDateFormat("MM月dd日 E", Locale.CHINA).format(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals(date, text(yesterday, R.id.security_date));
		assertEquals("到校 07:41", text(yesterday, R.id.reach));
		assertEquals("离校 16:30", text(yesterday, R.id.security_over));
		// A day with no arrival shows --:-- in place of a time.
		assertEquals("到校 --:--", text(adapter.getView(3, null, null), R.id.reach));
	}

	@Test
	public void teacherSeesTheClassAndAStudentsSwipes() throws Exception {
		AbstractAdapter adapter = ((SecurityClassesFragment) openSecurity("13700000001", 0, SecurityClassesFragment.class)).getAdapter();
		waitRows(adapter, 1);
		View row = adapter.getView(0, null, null);
		assertEquals("孙小红", text(row, R.id.security_student));
		row.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// A click on the student row starts an intent with studentId 4. That same intent is used
		// to build the record screen.
		assertEquals(4L, intent.getLongExtra("studentId", 0));
		assertSwipes(Robolectric.buildActivity(SecurityRecordActivity.class, intent).setup().get());
	}

	@Test
	public void pushRecordShowsTheCurrentChildsSwipes() throws Exception {
		// With the "record" module extra, MainActivity starts the record screen itself on startup,
		// with no menu click.
		open("13600000001", 1, new Intent().putExtra("module", "record"));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SecurityRecordActivity.class.getName(), intent.getComponent().getClassName());
		assertSwipes(Robolectric.buildActivity(SecurityRecordActivity.class, intent).setup().get());
	}

	private void assertSwipes(SecurityRecordActivity record) throws Exception {
		waitRows(record.getAdapter(), 10);
		assertEquals("校门A", text(record.getAdapter().getView(0, null, null), R.id.device));
		View second = record.getAdapter().getView(1, null, null);
		assertEquals("校门B", text(second, R.id.device));
		// Row 1 is from yesterday at 16:30, matching the leaving time on the parent's list.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)) + " 16:30",
				text(second, R.id.deviceTime));
	}
}
