/*
 * Robolectric tests cover the course module reached from MainActivity's menu. They check the
 * timetable shown in a WebView, the electives a parent's child takes, and choosing electives in
 * ElectiveChooseActivity against the restarted SchoolServer. openCourse sets the static
 * MainActivity.school, signs in, builds MainActivity and waits until the WebView holds data
 * containing an expected subject. It also sets the controller and main fields that every other
 * helper reads, so it must run first in each test.
 */
package cn.com.ralveren.child.module.elective;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import cn.com.ralveren.child.module.course.CourseDetailActivity;
import cn.com.ralveren.child.school.CsshangdongSchool;
import cn.com.ralveren.child.school.School;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.restart();
		Session.getInstance().destroy();
	}

	/** Signs in, opens 课程 from the menu and waits for the first timetable (or none). */
	private void openCourse(School school, String username, int type, String timetable) throws Exception {
		// MainActivity.school is static and must be set before setup. Tests that pass
		// MainActivity.school itself keep whatever school the field already holds.
		MainActivity.school = school;
		TestServer.signIn(username, type);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
		main.findViewById(R.string.course).performClick();
		TestServer.waitFor(() -> loaded((WebView) main.findViewById(R.id.webView), timetable));
	}

	/**
	 * Data from loadDataWithBaseURL is preferred, then loadData, else an empty string. A null
	 * WebView means the view is not created yet, so the answer is false and waitFor tries again.
	 */
	private static boolean loaded(WebView webView, String text) {
		if (webView == null) return false;
		String data = shadowOf(webView).getLastLoadDataWithBaseURL() != null ? shadowOf(webView).getLastLoadDataWithBaseURL().data
				: shadowOf(webView).getLastLoadData() != null ? shadowOf(webView).getLastLoadData().data : "";
		return data.contains(text);
	}

	/**
	 * The dialog items are the timetable type labels, copied into a String array for
	 * assertArrayEquals.
	 */
	private String[] timetableChoices() {
		main.findViewById(R.id.img_myCourse).performClick();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		return Arrays.asList(items).toArray(new String[0]);
	}

	private int electives() {
		ListView list = (ListView) main.findViewById(R.id.elective_list);
		// -1 means the elective list is not in the layout yet, which is different from an empty
		// list with count 0.
		return list == null ? -1 : list.getAdapter().getCount();
	}

	private <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private ElectiveChooseActivity choose() throws Exception {
		main.findViewById(R.id.img_elective).performClick();
		ElectiveChooseActivity choose = next(ElectiveChooseActivity.class);
		// Three is the number of electives the restarted server offers this school.
		TestServer.waitFor(() -> choose.getAdapter().getCount() == 3);
		return choose;
	}

	/**
	 * Ticks the check box on a freshly built row, then presses the ensure button to send the
	 * choice.
	 */
	private void tick(ElectiveChooseActivity choose, int row) {
		choose.getAdapter().getView(row, null, null).findViewById(R.id.electiveDetailCheck).performClick();
		choose.findViewById(R.id.electiveEnsure).performClick();
	}

	@Test
	public void parentSeesTimetableAndChoosesElectives() throws Exception {
		openCourse(new CsshangdongSchool(), "13600000001", 1, "英语");
		main.findViewById(R.id.elective_layout).performClick();
		TestServer.waitFor(() -> electives() == 1);
		ListView list = (ListView) main.findViewById(R.id.elective_list);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_elective).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("书法", ((TextView) row.findViewById(R.id.courseName)).getText().toString());
		row.performClick();
		WebView detail = (WebView) next(CourseDetailActivity.class).findViewById(R.id.courseDetail);
		TestServer.waitFor(() -> loaded(detail, "楷书"));

		ElectiveChooseActivity choose = choose();
		// The selection starts from the child's already chosen elective, id 1. Ticking row 2 adds
		// id 3, which the second round sees as the set {1, 3}.
		assertEquals(new HashSet<Long>(Arrays.asList(1L)), choose.getAdapter().selectedCourseSet);
		tick(choose, 2);
		TestServer.waitFor(() -> "选课成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(choose.isFinishing());
		// Cycling MainActivity reloads the elective list, now with two entries.
		controller.pause().stop().restart().resume();
		TestServer.waitFor(() -> electives() == 2);

		choose = choose();
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 3L)), choose.getAdapter().selectedCourseSet);
		tick(choose, 1);
		// The second tick is refused by the server. The failure toast appears and the choose
		// screen stays open.
		TestServer.waitFor(() -> "选课失败，请刷新检查选课是否已满".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(choose.isFinishing());
	}

	@Test
	public void electivesChosenOnALaterPageStayChosen() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Ten more electives make the list longer than one page. The first load shows 10 rows
			// and refreshMore brings the total to 13.
			server.store.add("elective", "schoolId", 3L, "name", "兴趣" + i, "maxPerson", 30, "others", 0);
		}
		// The student's choice of elective 13 is only loaded with the later page, yet it must
		// still end up in selectedCourseSet alongside id 1.
		server.store.add("electiveStudent", "studentId", 4L, "electiveId", 13L);
		openCourse(new CsshangdongSchool(), "13600000001", 1, "英语");
		main.findViewById(R.id.elective_layout).performClick();
		main.findViewById(R.id.img_elective).performClick();
		ElectiveChooseActivity choose = next(ElectiveChooseActivity.class);
		TestServer.waitFor(() -> choose.getAdapter().getCount() == 10);
		choose.refreshMore();
		TestServer.waitFor(() -> choose.getAdapter().getCount() == 13);
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 13L)), choose.getAdapter().selectedCourseSet);
	}

	@Test
	public void electiveMarkOnlyInsideTheWindow() throws Exception {
		openCourse(new CsshangdongSchool(), "13600000001", 1, "英语");
		// The global elective window runs from 0 to 1000, which ended long before now, so the
		// choose mark is INVISIBLE.
		Session.getInstance().setGlobal(new JSONullableObject("{\"elective.begin\":0,\"elective.end\":1000}"));
		main.findViewById(R.id.elective_layout).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.img_elective).getVisibility());
	}

	@Test
	public void teacherSeesNoElectiveTab() throws Exception {
		openCourse(new CsshangdongSchool(), "13700000001", 0, "英语");
		// A teacher gets no tab switch, only the title, and a single timetable type.
		assertEquals(View.GONE, main.findViewById(R.id.head_change).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.head_title).getVisibility());
		assertArrayEquals(new String[] { "正常课表" }, timetableChoices());
	}

	@Test
	public void timetableTypesAreLabelledAndSwitch() throws Exception {
		openCourse(MainActivity.school, "13900000001", 1, "语文");
		// This parent's class has three timetable types. Picking item 1 loads a timetable that
		// contains 英语.
		assertArrayEquals(new String[] { "单周课表", "双周课表", "正常课表" }, timetableChoices());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestServer.waitFor(() -> loaded((WebView) main.findViewById(R.id.webView), "英语"));
	}

	@Test
	public void classWithoutTimetableThenSwitchToOneWithIt() throws Exception {
		// The stored "index" is set to 1 before MainActivity starts. This user therefore opens on
		// a class whose timetable is an empty html page, where img_myCourse only toasts 无课表. Item
		// 0 of change_button's dialog then switches to a class with a timetable.
		Helper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("index", 1).commit();
		openCourse(MainActivity.school, "13900000002", 1, "<html></html>");
		main.findViewById(R.id.img_myCourse).performClick();
		assertEquals("无课表", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.change_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestServer.waitFor(() -> loaded((WebView) main.findViewById(R.id.webView), "语文"));
	}
}
