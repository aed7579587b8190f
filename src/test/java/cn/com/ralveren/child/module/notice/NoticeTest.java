/*
 * Robolectric tests of the notice module reuse BroadcastTest's static helpers. Because every
 * MainActivity from open must be destroyed, close calls closeMain after each test. The tests cover
 * a teacher listing, adding, opening, pull-refreshing and deleting a notice, the add screen's
 * validation rules, and that other users get no delete button.
 */
package cn.com.ralveren.child.module.notice;

import static cn.com.ralveren.child.module.broadcast.BroadcastTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
	}

	@After
	public void close() {
		closeMain();
	}

	@Test
	public void teacherListsAddsOpensAndDeletes() throws Exception {
		ActivityController<MainActivity> controller = open("13800000002", 0, R.string.notice);
		MainActivity main = controller.get();
		TestServer.waitFor(() -> rows(main, R.id.notice_list).getCount() == 2);
		// The first seeded notice row carries exactly one picture.
		assertEquals(1, ((GridView) row(main, R.id.notice_list, 0).findViewById(R.id.notice_pic_grid)).getAdapter().getCount());

		main.findViewById(R.id.notice_add).performClick();
		controller.pause().stop();
		NoticeAddActivity add = next(main, NoticeAddActivity.class);
		type(add, R.id.notice_add_description, "明天停课");
		pick(add, R.id.notice_add_pic_add);
		record(add, R.id.notice_add_voice, 1100);
		add.findViewById(R.id.notice_add_submit).performClick();
		toast("保存成功");
		TestServer.waitFor(add::isFinishing);

		// Restarting MainActivity after the add screen finishes reloads the list, and the new
		// notice takes row 0.
		controller.restart().start().resume();
		TestServer.waitFor(() -> rows(main, R.id.notice_list).getCount() == 3);
		View first = row(main, R.id.notice_list, 0);
		assertEquals("明天停课", text(first, R.id.notice_content));
		first.performClick();
		NoticeDetailActivity detail = next(main, NoticeDetailActivity.class);
		View v = detail.getWindow().getDecorView();
		TestServer.waitFor(() -> text(v, R.id.notice_content).equals("明天停课"));
		assertEquals("李老师", text(v, R.id.notice_title));
		assertEquals(1, ((GridView) v.findViewById(R.id.notice_pic_grid)).getAdapter().getCount());
		assertEquals("1\"", text(v, R.id.notice_voice_text));
		assertEquals(View.VISIBLE, v.findViewById(R.id.notice_voice_layout).getVisibility());
		PullToRefreshScrollView pull = (PullToRefreshScrollView) v.findViewById(R.id.home_listview);
		for (int y = 0; y <= 1000; y += 50) // pulled down: the notice loads again
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
		// The drag goes down from y 0 to 1000 in steps of 50 px before the finger lifts.
		// Refreshing must be on right after the release and turn off only when the reload answers.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
		assertTrue(pull.isRefreshing());
		TestServer.waitFor(() -> !pull.isRefreshing());

		v.findViewById(R.id.notice_delete).performClick();
		confirm();
		TestServer.waitFor(detail::isFinishing);
		// A full stop and restart cycle of MainActivity reloads the list back to the two seeded
		// notices.
		controller.pause().stop().restart().start().resume();
		TestServer.waitFor(() -> rows(main, R.id.notice_list).getCount() == 2);
	}

	@Test
	public void addNeedsTextPictureOrVoiceAndAPushTarget() throws Exception {
		open("13800000002", 0, 0);
		NoticeAddActivity add = Robolectric.buildActivity(NoticeAddActivity.class).setup().get();
		// The checks run in this order. With nothing entered, the content rule toasts first. A
		// picture satisfies that rule, and with both push boxes unchecked the push-target rule
		// toasts next. Checking parents alone then lets the save go through.
		add.findViewById(R.id.notice_add_submit).performClick();
		assertEquals("公告内容、语音或图片必须输入一个", ShadowToast.getTextOfLatestToast());
		pick(add, R.id.notice_add_pic_add);
		((CheckBox) add.findViewById(R.id.notice_add_push_to_parents)).setChecked(false);
		((CheckBox) add.findViewById(R.id.notice_add_push_to_teacher)).setChecked(false);
		add.findViewById(R.id.notice_add_submit).performClick();
		assertEquals("请至少选择一个推送对象", ShadowToast.getTextOfLatestToast());
		((CheckBox) add.findViewById(R.id.notice_add_push_to_parents)).setChecked(true);
		add.findViewById(R.id.notice_add_submit).performClick(); // a picture alone
		toast("保存成功");
	}

	@Test
	public void deleteHiddenFromAnotherTeacherAndFromParents() throws Exception {
		// The loop runs once for another teacher and once for a parent. The Session is destroyed
		// before each sign-in so the second user does not inherit the first.
		for (String[] user : new String[][] { { "13800000002", "0" }, { "13900000001", "1" } }) {
			Session.getInstance().destroy();
			open(user[0], Integer.parseInt(user[1]), 0);
			NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, new Intent().putExtra("id", 1L)).setup().get();
			// Visibility is checked only after the content has loaded, since the delete button's
			// state is settled with the notice.
			TestServer.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.notice_content).length() > 0);
			assertEquals(View.GONE, detail.findViewById(R.id.notice_delete).getVisibility());
		}
	}
}
