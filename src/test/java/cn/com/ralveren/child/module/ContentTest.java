/*
 * Opens content modules from the app's menu as different seeded users, and checks the lists,
 * detail screens and download flow against a freshly restarted server. start seeds credentials and
 * waits for a session id. open clicks a menu button and polls until the module's pull-to-refresh
 * list reports a given row count. next waits for the app to start a given activity, then builds it
 * so its screen can be read. The download edge cases build DownloadAdapter rows directly, so they
 * can feed in entries the server's list does not hold.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.LoginActivity;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import cn.com.ralveren.child.module.contact.ContactFragment;
import cn.com.ralveren.child.module.cook.CookDetailActivity;
import cn.com.ralveren.child.module.download.DownloadAdapter;
import cn.com.ralveren.child.module.news.NewsDetailActivity;
import cn.com.ralveren.child.module.star.StarDetailActivity;
import cn.com.ralveren.child.school.CsshangdongSchool;
import cn.com.ralveren.child.util.JSONUtils;
import schoolserver.SchoolServer;

/** News, menus, stars, classmates, contact and download, from the menu against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	private MainActivity main;

	/**
	 * Kept for tests that put files straight into the server's store.
	 */
	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.restart();
		Session.getInstance().destroy();
	}

	/**
	 * Seeded credentials make MainActivity sign in by itself; a non-null session id shows sign-in
	 * has finished.
	 */
	private void start(String username, int type) throws Exception {
		TestServer.signIn(username, type);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
	}

	/** Clicks a menu button and waits for the list screen's rows. */
	private ListAdapter open(int module, int listId, int count) throws Exception {
		// Menu buttons use string resource ids as view ids.
		main.findViewById(module).performClick();
		ListAdapter[] rows = new ListAdapter[1];
		TestServer.waitFor(() -> {
			View view = main.findViewById(listId);
			// The list exists only once the module's fragment is in place, so null means keep
			// waiting.
			if (view == null) return false;
			ListAdapter a = ((AdapterView<ListAdapter>) ((PullToRefreshAdapterViewBase<?>) view).getRefreshableView()).getAdapter();
			// A list with header or footer views wraps its adapter in HeaderViewListAdapter.
			// Unwrapping counts only data rows; for example, two rows plus a header would count 3
			// wrapped but 2 here.
			rows[0] = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
			return rows[0].getCount() == count;
		});
		return rows[0];
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The next activity the app starts with the given class (waiting for it), built and shown. */
	private <T extends Activity> T next(Class<T> type) throws Exception {
		// A one-element array carries the intent out of the lambda.
		Intent[] found = new Intent[1];
		TestServer.waitFor(() -> {
			// Every poll consumes one started intent, so intents for other activities that come
			// first are skipped and lost.
			found[0] = shadowOf(main).getNextStartedActivity();
			return found[0] != null && type.getName().equals(found[0].getComponent().getClassName());
		});
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	@Test
	public void eachNewsModuleListsItsKindAndARowOpensTheNews() throws Exception {
		start("13900000001", 1);
		// Menu ids and expected first titles are parallel by index i.
		int[] modules = {R.string.news0, R.string.news1, R.string.news2, R.string.news3};
		String[] first = {"新学期开学典礼顺利举行", "秋季运动会将于下周举行", "家庭教育讲座邀请", "本学期课程设置"};
		View row = null;
		for (int i = 0; i < 4; i++) {
			// The first news kind must have two rows and the others one each. All four share one
			// list id, and after the loop row is the last module's first row.
			row = open(modules[i], R.id.listview_news0, i == 0 ? 2 : 1).getView(0, null, null);
			assertEquals(first[i], text(row, R.id.overview_content));
		}
		// The view returned by getView is clicked directly; it must start NewsDetailActivity for
		// that item.
		row.performClick();
		NewsDetailActivity detail = next(NewsDetailActivity.class);
		TestServer.waitFor(() -> "本学期课程设置".equals(text(detail, R.id.news_title)));
		assertFalse(text(detail, R.id.news_time).isEmpty());
		WebView web = (WebView) detail.findViewById(R.id.news_content);
		// The news body is loaded into the WebView as data with a base URL, so the shadow's last
		// such load holds the text.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("本学期开设语文"));
	}

	@Test
	public void thirdSchoolListsItsCoursesUnderTheirOwnTitle() throws Exception {
		// Replacing the school after restart gives this test a school with its own menu; the next
		// test's restart puts the default school back.
		MainActivity.school = new CsshangdongSchool();
		start("13700000001", 0);
		View row = open(R.string.news3_course, R.id.listview_news0, 1).getView(0, null, null);
		assertEquals("三年级选修课程介绍", text(row, R.id.overview_content));
		// The title is read from the header inside the content frame, so it is the title the
		// module shows.
		assertEquals("课程介绍", text(main.findViewById(R.id.content_frame), R.id.head_title));
	}

	@Test
	public void guestSeesTheMenusAndOpensOne() throws Exception {
		// Only the launched-before mark is written, with no credentials, so the login screen opens
		// and offers the guest button.
		Helper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("count", 1).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(LoginActivity.class).findViewById(R.id.login_button_anonymous).performClick();
		// The session must be anonymous and must also have an id before the menu is used.
		TestServer.waitFor(() -> Session.getInstance().isAnonymous() && Session.getInstance().getId() != null);
		ListAdapter rows = open(R.string.cook, R.id.menu_list, 3);
		View row = rows.getView(0, null, null);
		assertEquals("周三食谱", text(row, R.id.cook_name));
		row.performClick();
		CookDetailActivity detail = next(CookDetailActivity.class);
		TestServer.waitFor(() -> "周三食谱".equals(text(detail, R.id.cook_title)));
	}

	@Test
	public void starsOfTheClassOpenTheirPage() throws Exception {
		start("13800000002", 0);
		// Position 1 is the class's second star.
		View cell = open(R.string.star, R.id.star_list, 2).getView(1, null, null);
		assertEquals("阅读之星 张小明", text(cell, R.id.star_name));
		cell.performClick();
		StarDetailActivity detail = next(StarDetailActivity.class);
		TestServer.waitFor(() -> "阅读之星 张小明".equals(text(detail, R.id.star_name)));
	}

	@Test
	public void classmatesShowTeachersAndStudentsWhoOpenTheirPage() throws Exception {
		start("13900000002", 1);
		main.findViewById(R.string.classmate).performClick();
		// The student list appears only after the fragment loads, and it must hold two rows. The
		// teachers are child views of a plain layout, not adapter rows.
		TestServer.waitFor(() -> main.findViewById(R.id.classmate_student_list) != null
				&& ((AdapterView<?>) main.findViewById(R.id.classmate_student_list)).getAdapter().getCount() == 2);
		ViewGroup teachers = (ViewGroup) main.findViewById(R.id.classmate_teacher_layout);
		assertEquals(2, teachers.getChildCount());
		// The second teacher's name and course texts are joined for one comparison.
		assertEquals("李老师数学", text(teachers.getChildAt(1), R.id.classmate_teacher_name) + text(teachers.getChildAt(1), R.id.classmate_teacher_course));
		teachers.getChildAt(1).findViewById(R.id.classmate_teacher_image).performClick();
		Intent teacher = shadowOf(main).getNextStartedActivity();
		// A teacher's page gets type 0 and a student's page type 1; both ids here are 2.
		assertEquals(0, teacher.getIntExtra("type", -1));
		assertEquals(2L, teacher.getLongExtra("id", 0));
		View student = ((AdapterView<?>) main.findViewById(R.id.classmate_student_list)).getAdapter().getView(1, null, null);
		assertEquals("陈一", text(student, R.id.classmate_student_name));
		student.findViewById(R.id.classmate_student_image).performClick();
		Intent person = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
		assertEquals(1, person.getIntExtra("type", -1));
		assertEquals(2L, person.getLongExtra("id", 0));
	}

	@Test
	public void contactShowsTheSchoolAndStartsDialAndMail() throws Exception {
		start("13800000001", 0);
		// Contact is opened through selectItem, not from a menu button.
		main.selectItem(new ContactFragment());
		TestServer.waitFor(() -> main.findViewById(R.id.contact_name) != null && "乙号示例校".equals(text(main, R.id.contact_name)));
		assertEquals("示例市示例区一号路47号", text(main, R.id.contact_address));
		main.findViewById(R.id.contact_phone).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		// The phone view opens the dialer with ACTION_DIAL instead of placing a call, and the
		// email view uses ACTION_SENDTO with a mailto URI.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:028-00000047"), dial.getData());
		main.findViewById(R.id.contact_email).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:office47@example.com"), mail.getData());
	}

	/**
	 * This overload searches the activity's whole window.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void downloadShowsProgressThenOpensAndALongPressDeletesTheCopy() throws Exception {
		start("13800000002", 0);
		// After three rows load, the row is taken from the ListView's own children instead of
		// getView, so the clicks reach a view the list actually shows.
		open(R.string.download, R.id.download_list, 3);
		ViewGroup list = (ViewGroup) main.findViewById(android.R.id.list);
		View[] shown = new View[1];
		TestServer.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView name = (TextView) list.getChildAt(i).findViewById(R.id.download_name);
				if (name != null && "学期 安排表.txt".equals(name.getText().toString())) shown[0] = list.getChildAt(i);
			}
			return shown[0] != null;
		});
		View row = shown[0];
		// The expected local copy keeps the file name as given, space included.
		File file = new File(Environment.getExternalStorageDirectory(), "child/1/download/学期 安排表.txt");
		View bar = row.findViewById(R.id.download_progressbar);
		row.findViewById(R.id.download_download).performClick();
		// The progress bar shows as soon as the button is tapped and turns invisible when the
		// download ends.
		assertEquals(View.VISIBLE, bar.getVisibility());
		TestServer.waitFor(() -> bar.getVisibility() == View.INVISIBLE);
		assertEquals("第一周：开学典礼\n第二周：正式上课\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// A second tap on a downloaded file opens it with ACTION_VIEW; the type text/plain matches
		// the .txt name.
		row.findViewById(R.id.download_download).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(file), view.getData());
		// A long press asks whether to delete; the positive button removes the local copy.
		row.performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> !file.exists());
	}

	@Test
	public void aFileNameLeavingTheDownloadFolderIsRefused() throws Exception {
		start("13800000002", 0);
		// The adapter is built outside the menu so it can hold a name containing ".." parts.
		DownloadAdapter adapter = new DownloadAdapter(main);
		adapter.setList(JSONUtils.nullableList("[{\"schoolId\":1,\"id\":1,\"name\":\"../../escape.txt\",\"size\":5,\"createTime\":0}]"));
		View row = adapter.getView(0, null, null);
		new FrameLayout(main).addView(row);
		// The latest dialog is recorded before the taps. An unchanged dialog after the long press
		// means no delete prompt opened, and the bar staying invisible means no download started.
		Object dialog = ShadowAlertDialog.getLatestDialog();
		row.findViewById(R.id.download_download).performClick();
		assertEquals(View.INVISIBLE, row.findViewById(R.id.download_progressbar).getVisibility());
		row.performLongClick();
		assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void aDownloadWithoutSizeOrFileSaysSoAndStaysUndone() throws Exception {
		start("13800000002", 0);
		// Id 98 gets a stored file with no bytes, while id 99 has no file in the store.
		server.store.files.put("files/1/download/98/empty.txt", new byte[0]);
		DownloadAdapter adapter = new DownloadAdapter(main);
		adapter.setList(JSONUtils.nullableList("[{\"schoolId\":1,\"id\":98,\"name\":\"empty.txt\",\"size\":0,\"createTime\":0},"
				+ "{\"schoolId\":1,\"id\":99,\"name\":\"gone.txt\",\"size\":5,\"createTime\":0}]"));
		// said[i] is the toast expected for row i: the first for the entry with size 0, the second
		// for the missing file.
		String[] said = { "无法获知文件大小", "文件下载失败" };
		for (int i = 0; i < said.length; i++) {
			View row = adapter.getView(i, null, null);
			new FrameLayout(main).addView(row);
			View button = row.findViewById(R.id.download_download);
			button.performClick();
			String text = said[i];
			TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
			// After a failure the button keeps its download drawable and stays enabled, so the
			// download can be tried again.
			assertEquals(R.drawable.download, shadowOf(button.getBackground()).getCreatedFromResId());
			assertTrue(button.isEnabled());
		}
	}
}
