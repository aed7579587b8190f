/*
 * Robolectric tests of the weibo module cover the class post list and its paging, posting with a
 * picture, comments with @ replies, favourites, complaints, and who may delete posts and comments.
 * open signs in and opens the module from the menu. It keeps both the MainActivity controller and
 * the WeiboFragment, which every other helper reads, and waits until the first page has rows. Each
 * test restarts the server, so the three seeded posts and their comments are the same every time.
 */
package cn.com.ralveren.child.module.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import cn.com.ralveren.child.component.CaptureImageActivity;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {

	private SchoolServer server;
	private ActivityController<MainActivity> main;
	private WeiboFragment fragment;

	@Before
	public void setUp() throws Exception {
		server = TestServer.restart();
		Session.getInstance().destroy();
	}

	/** Signs in, opens the weibo module from the menu and waits for its list. */
	private void open(String username, int type) throws Exception {
		TestServer.signIn(username, type);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
		main.get().findViewById(R.string.weibo).performClick();
		// The menu click replaces the fragment asynchronously, so the test waits until
		// content_frame holds a WeiboFragment before casting.
		TestServer.waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WeiboFragment);
		fragment = (WeiboFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		TestServer.waitFor(() -> fragment.getAdapter().getCount() > 0);
	}

	private View row(int i) {
		return fragment.getAdapter().getView(i, null, null);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int count(View view, int id) {
		return ((ListView) view.findViewById(id)).getAdapter().getCount();
	}

	private static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private <T extends Activity> T next(Class<T> type) {
		// The application-wide queue of started intents is read, so activities started from
		// fragment rows are found as well.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private WeiboDetailActivity detail(View from) throws Exception {
		from.performClick();
		WeiboDetailActivity detail = next(WeiboDetailActivity.class);
		TestServer.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.weibo_content).length() > 0);
		return detail;
	}

	private static void waitToast(String text) throws Exception {
		TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Unlike BroadcastTest.confirm, the main looper is not idled here. Callers await the outcome
	 * with waitFor or waitToast instead.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Back from a screen on top: MainActivity starts again, so the fragment refreshes. */
	private void back() {
		main.pause().stop().restart().start().resume();
	}

	@Test
	public void listShowsTheClassPostsAndPagesOn() throws Exception {
		open("13900000001", 1);
		// Row 2 is a teacher's post with two comments and two pictures, and this user has it
		// favourited; row 0 is not.
		assertEquals(3, fragment.getAdapter().getCount());
		View first = row(2);
		assertEquals("王老师", text(first, R.id.weibo_title));
		assertEquals("一年级一班", text(first, R.id.weibo_classes));
		assertEquals("今天的语文课上，同学们朗读得非常认真。", text(first, R.id.weibo_content));
		assertEquals("2", text(first, R.id.weibo_comment));
		assertTrue(shown(first, R.id.weibo_favorit_on));
		assertEquals(2, ((GridView) first.findViewById(R.id.weibo_pic_grid)).getAdapter().getCount());
		assertTrue(shown(row(0), R.id.weibo_favorit_off));
		for (int i = 0; i < 10; i++) {
			// createTime values 0 to 9 make these the oldest posts. After refresh the first page
			// holds 10 rows, refreshMore adds the remaining 3, and 旧0 with createTime 0 ends last.
			server.store.add("weibo", "schoolId", 1L, "classesId", 1L, "createUserType", 0, "createUserId", 2L, "description", "旧" + i, "pic", 0, "createTime", (long) i);
		}
		fragment.refresh();
		TestServer.waitFor(() -> fragment.getAdapter().getCount() == 10);
		fragment.refreshMore();
		TestServer.waitFor(() -> fragment.getAdapter().getCount() == 13);
		assertEquals("旧0", text(row(12), R.id.weibo_content));
	}

	@Test
	public void postWithAPictureAppearsOnTop() throws Exception {
		open("13800000002", 0);
		fragment.getView().findViewById(R.id.weibo_add).performClick();
		WeiboAddActivity add = next(WeiboAddActivity.class);
		EditText description = (EditText) add.findViewById(R.id.weibo_add_description);
		// An empty description is refused with the required-field error before any picture is
		// chosen.
		add.findViewById(R.id.weibo_add_submit).performClick();
		assertEquals(add.getString(R.string.error_field_required), description.getError().toString());
		add.findViewById(R.id.weibo_add_pic_add).performClick();
		Intent capture = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CaptureImageActivity.class.getName(), capture.getComponent().getClassName());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picture is returned as result code 1 with a "path" extra, and the add screen's grid
		// then holds one picture.
		shadowOf(add).receiveResult(capture, 1, new Intent().putExtra("path", picture.getPath()));
		assertEquals(1, ((GridView) add.findViewById(R.id.weibo_add_pic_grid)).getAdapter().getCount());
		description.setText("春游照片");
		add.findViewById(R.id.weibo_add_submit).performClick();
		TestServer.waitFor(add::isFinishing);
		back();
		TestServer.waitFor(() -> "春游照片".equals(text(row(0), R.id.weibo_content)));
		assertEquals(4, fragment.getAdapter().getCount());
		String url = (String) ((GridView) row(0).findViewById(R.id.weibo_pic_grid)).getAdapter().getItem(0);
		// The post's first picture URL must answer HTTP 200, which shows the uploaded file is
		// served.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void detailCommentsWithAtAndItsAuthorDeletesOne() throws Exception {
		open("13900000002", 1);
		WeiboDetailActivity detail = detail(row(2));
		View decor = detail.getWindow().getDecorView();
		assertEquals("王老师", text(decor, R.id.weibo_title));
		assertTrue(!shown(decor, R.id.weibo_delete));
		TestServer.waitFor(() -> count(decor, R.id.weibo_detail_comment) == 2);
		WeiboCommentAdapter comments = (WeiboCommentAdapter) ((ListView) decor.findViewById(R.id.weibo_detail_comment)).getAdapter();
		// This user's own comment, row 0, shows delete; the other commenter's row does not.
		View own = comments.getView(0, null, null), other = comments.getView(1, null, null);
		assertTrue(shown(own, R.id.weibo_comment_delete));
		assertTrue(!shown(other, R.id.weibo_comment_delete));
		other.findViewById(R.id.weibo_comment_at).performClick();
		EditText box = detail.getCommentEdit();
		// The @ button fills the box with @, that commenter's name and a trailing space.
		assertEquals("@张妈妈 ", box.getText().toString());
		box.setText("");
		detail.findViewById(R.id.weibo_detail_comment_submit).performClick();
		// An empty comment is refused on the screen with the required-field error.
		assertEquals(detail.getString(R.string.error_field_required), box.getError().toString());
		box.setText("谢谢老师");
		detail.findViewById(R.id.weibo_detail_comment_submit).performClick();
		TestServer.waitFor(() -> count(decor, R.id.weibo_detail_comment) == 3);
		// The new comment takes row 0.
		View mine = comments.getView(0, null, null);
		assertEquals("谢谢老师", text(mine, R.id.weibo_comment_content));
		mine.findViewById(R.id.weibo_comment_delete).performClick();
		confirm();
		waitToast("删除成功");
		// The comment list is reloaded by hand after the delete toast.
		detail.refresh();
		TestServer.waitFor(() -> count(decor, R.id.weibo_detail_comment) == 2);
	}

	@Test
	public void favouriteStaysOnReloadAndComplaintSendsTheReason() throws Exception {
		open("13900000002", 1);
		View post = row(2);
		// Each pass opens a new detail from the same row view, so the state comes from a fresh
		// load. The first click makes favorit_on visible, the second restores favorit_off, and the
		// final reopen still shows favorit_off.
		for (boolean on : new boolean[] { true, false }) {
			WeiboDetailActivity detail = detail(post);
			assertEquals(on, shown(detail.getWindow().getDecorView(), R.id.weibo_favorit_off));
			detail.findViewById(R.id.weibo_favorit_layout).performClick();
			TestServer.waitFor(() -> shown(detail.getWindow().getDecorView(), on ? R.id.weibo_favorit_on : R.id.weibo_favorit_off));
			detail.finish();
		}
		WeiboDetailActivity detail = detail(post);
		assertTrue(shown(detail.getWindow().getDecorView(), R.id.weibo_favorit_off));
		detail.findViewById(R.id.weibo_feedback).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the complaint dialog is stored as description MainActivity.FEEDBACKS[2].
		// moduleId is compared through String.valueOf so any stored numeric type matches 1.
		shadowOf(dialog).clickOnItem(2);
		confirm();
		waitToast("投诉成功");
		Map<?, ?> feedback = server.store.all("feedback").get(0);
		assertEquals(MainActivity.FEEDBACKS[2], feedback.get("description"));
		assertEquals("1", String.valueOf(feedback.get("moduleId")));

		View first = row(0);
		first.findViewById(R.id.weibo_favorit_layout).performClick();
		// The latest dialog right after the click is the progress dialog for the request. It must
		// be closed once the row shows favorit_on, even though another row was built meanwhile.
		Dialog progress = ShadowDialog.getLatestDialog();
		row(1); // the list draws a row before the answer comes
		TestServer.waitFor(() -> shown(first, R.id.weibo_favorit_on));
		assertFalse(progress.isShowing());
	}

	@Test
	public void parentDeletesOnlyHerOwnPostsAndComments() throws Exception {
		open("13900000001", 1);
		// Row 2 is a teacher's post, so this parent gets no delete on it. Of its comments only the
		// second, hers, can be deleted.
		View decor = detail(row(2)).getWindow().getDecorView();
		assertTrue(!shown(decor, R.id.weibo_delete));
		TestServer.waitFor(() -> count(decor, R.id.weibo_detail_comment) == 2);
		WeiboCommentAdapter comments = (WeiboCommentAdapter) ((ListView) decor.findViewById(R.id.weibo_detail_comment)).getAdapter();
		assertTrue(!shown(comments.getView(0, null, null), R.id.weibo_comment_delete));
		assertTrue(shown(comments.getView(1, null, null), R.id.weibo_comment_delete));
		// Row 1 is her own post, so the post delete shows. The single teacher comment on it still
		// has no delete: owning a post does not allow deleting others' comments.
		View own = detail(row(1)).getWindow().getDecorView();
		assertTrue(shown(own, R.id.weibo_delete));
		TestServer.waitFor(() -> count(own, R.id.weibo_detail_comment) == 1);
		ListView teachers = (ListView) own.findViewById(R.id.weibo_detail_comment);
		assertTrue(!shown(teachers.getAdapter().getView(0, null, null), R.id.weibo_comment_delete));
	}

	@Test
	public void teacherAdminDeletesAParentsPostAndItLeavesTheList() throws Exception {
		open("13800000001", 0);
		WeiboDetailActivity detail = detail(row(1));
		assertEquals("小明今天在家帮忙做家务。", text(detail.getWindow().getDecorView(), R.id.weibo_content));
		assertTrue(shown(detail.getWindow().getDecorView(), R.id.weibo_delete));
		// This teacher can delete the parent's post in row 1. After back() reloads the list, two
		// posts remain.
		detail.findViewById(R.id.weibo_delete).performClick();
		confirm();
		TestServer.waitFor(detail::isFinishing);
		back();
		TestServer.waitFor(() -> fragment.getAdapter().getCount() == 2);
	}
}
