/*
 * Robolectric tests drive the broadcast module end to end against a SchoolServer that TestServer
 * restarts before each test. Each test signs in, opens MainActivity, follows the list, add, detail
 * and delete screens, and checks views and the server store. The static helpers are public so
 * NoticeTest can import and reuse them, including the open and closeMain pair. Every MainActivity
 * built through open is kept in mains and torn down after each test. Results that arrive
 * asynchronously are awaited with TestServer.waitFor rather than asserted at once.
 */
package cn.com.ralveren.child.module.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server store and an emptied Session make every test start from the same records,
		// so fixed counts and ids asserted below hold and no sign-in leaks in from the previous
		// test.
		server = TestServer.restart();
		Session.getInstance().destroy();
		// Every MediaPlayer source reports a 5000 ms duration with no preparation delay, so voice
		// playback can start under Robolectric without a real media file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	/**
	 * Static because the helpers that fill it are static and shared with other test classes; only
	 * open adds to it and only closeMain empties it.
	 */
	static List<ActivityController<MainActivity>> mains = new ArrayList<>();

	/** The school's module fragments are static: a new MainActivity shows them once the old one is gone. */
	@After
	public void close() {
		closeMain();
	}

	/**
	 * Each tracked controller goes through pause, stop and destroy in that lifecycle order. The
	 * list is then cleared so the next test starts with no controllers.
	 */
	public static void closeMain() {
		for (ActivityController<MainActivity> c : mains) {
			c.pause().stop().destroy();
		}
		mains.clear();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric does not launch started activities, so this takes the next intent that from
	 * started, checks its target class, and builds the activity from that same intent so extras
	 * such as the id carry over. If nothing was started, the intent is null and the call fails.
	 */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Only the latest toast is compared. An earlier toast that a newer one replaces before a poll
	 * is therefore never seen.
	 */
	public static void toast(String text) throws Exception {
		TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * After the positive button is clicked, the main looper is idled so that handlers posted by
	 * the click run before the test goes on.
	 */
	public static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The refreshable ListView may wrap its adapter in a HeaderViewListAdapter. Unwrapping it
	 * keeps counts and positions to data rows only: with two data rows and one header, the raw
	 * count would be 3 and position 0 would be the header.
	 */
	public static Adapter rows(Activity main, int listId) {
		ListView list = ((PullToRefreshListView) main.findViewById(listId)).getRefreshableView();
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	public static View row(Activity main, int listId, int position) {
		// Passing no convertView and no parent makes the adapter build a fresh row from its
		// current data, not the one on screen.
		return rows(main, listId).getView(position, null, null);
	}

	/** A picture answered as CaptureImageActivity does. */
	public static void pick(Activity activity, int addId) throws Exception {
		// The add button starts an activity for result. The test then writes a 40x30 PNG to a temp
		// file and hands its path back as result code 1 with a "path" extra.
		activity.findViewById(addId).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		File file = File.createTempFile("pic", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(request, 1, new Intent().putExtra("path", file.getPath()));
	}

	/** Holds the record button; an empty file stands in for the clip. */
	public static void record(Activity activity, int buttonId, long millis) throws Exception {
		View button = activity.findViewById(buttonId);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The temp clip file is created while the button is still held, so it exists by the time
		// ACTION_UP is handled.
		new FileOutputStream(Environment.getExternalStorageDirectory() + "/child/child_temp.amr").close();
		// The hold length is real elapsed time between down and up. 1100 ms is later shown as 1",
		// while 0 ms is rejected with 时间太短 in addChecksTitleContentAndVoice.
		Thread.sleep(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Signs in through MainActivity, then opens the module from the menu. */
	public static ActivityController<MainActivity> open(String user, int type, int module) throws Exception {
		TestServer.signIn(user, type);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		mains.add(controller);
		// Menu clicks and later requests happen only once sign-in has put an id into the Session.
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
		// Menu entries are found by the string resource id of their title, for example
		// R.string.broadcast. A module of 0 leaves MainActivity as set up.
		if (module != 0) {
			controller.get().findViewById(module).performClick();
		}
		return controller;
	}

	/**
	 * Opens the detail screen straight from an "id" long extra, skipping the list. A non-empty
	 * title is taken as the sign the record has loaded.
	 */
	static ActivityController<BroadcastDetailActivity> detail(long id) throws Exception {
		ActivityController<BroadcastDetailActivity> c = Robolectric.buildActivity(BroadcastDetailActivity.class,
				new Intent().putExtra("id", id)).setup();
		TestServer.waitFor(() -> text(c.get().getWindow().getDecorView(), R.id.broadcast_title).length() > 0);
		return c;
	}

	/**
	 * Playback state is read from the resource the voice icon's drawable was created from:
	 * voice_on means playing, and anything else means stopped.
	 */
	static boolean playing(ImageView voice) {
		return shadowOf(voice.getDrawable()).getCreatedFromResId() == R.drawable.voice_on;
	}

	@Test
	public void teacherListsAddsOpensCommentsAndDeletes() throws Exception {
		ActivityController<MainActivity> controller = open("13800000002", 0, R.string.broadcast);
		MainActivity main = controller.get();
		// This teacher sees two seeded broadcasts. The first has school-wide scope, and the add
		// button is visible for this user.
		TestServer.waitFor(() -> rows(main, R.id.broadcast_list).getCount() == 2);
		assertEquals("全校", text(row(main, R.id.broadcast_list, 0), R.id.broadcast_scope));
		assertEquals(View.VISIBLE, main.findViewById(R.id.broadcast_add).getVisibility());

		main.findViewById(R.id.broadcast_add).performClick();
		// MainActivity is paused and stopped while the add screen is on top. Restarting it
		// afterwards is what reloads the list to three rows.
		controller.pause().stop();
		BroadcastAddActivity add = next(main, BroadcastAddActivity.class);
		type(add, R.id.broadcast_add_title, "运动会");
		type(add, R.id.broadcast_add_description, "周五开运动会");
		pick(add, R.id.broadcast_add_pic_add);
		record(add, R.id.broadcast_add_voice, 1100);
		add.findViewById(R.id.broadcast_add_submit).performClick();
		toast("保存成功");
		TestServer.waitFor(add::isFinishing);

		controller.restart().start().resume();
		// The new broadcast comes back as row 0 with the class as its scope. Its picture and voice
		// area are shown, matching what was attached.
		TestServer.waitFor(() -> rows(main, R.id.broadcast_list).getCount() == 3);
		View first = row(main, R.id.broadcast_list, 0);
		assertEquals("运动会", text(first, R.id.broadcast_title));
		assertEquals("一年级一班", text(first, R.id.broadcast_scope));
		assertEquals(View.VISIBLE, first.findViewById(R.id.broadcast_pic).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.broadcast_list_voice_layout).getVisibility());

		first.performClick();
		BroadcastDetailActivity detail = next(main, BroadcastDetailActivity.class);
		View v = detail.getWindow().getDecorView();
		TestServer.waitFor(() -> text(v, R.id.broadcast_title).equals("运动会"));
		assertEquals("李老师", text(v, R.id.broadcast_teacher));
		assertEquals("周五开运动会", text(v, R.id.broadcast_content));
		assertEquals(1, ((GridView) v.findViewById(R.id.broadcast_pic_grid)).getAdapter().getCount());
		// The 1100 ms hold is shown as a 1" clip on the detail screen.
		assertEquals("1\"", text(v, R.id.broadcast_voice_text));
		assertEquals(View.VISIBLE, v.findViewById(R.id.broadcast_delete).getVisibility());

		type(detail, R.id.broadcast_detail_comment_add, "好的");
		v.findViewById(R.id.broadcast_detail_comment_submit).performClick();
		toast("保存成功！");
		ListView comments = (ListView) v.findViewById(R.id.broadcast_detail_comment);
		TestServer.waitFor(() -> comments.getAdapter().getCount() == 1);
		// The delete button is reached through a freshly built comment row. Clicking it opens the
		// dialog that confirm accepts.
		comments.getAdapter().getView(0, null, comments).findViewById(R.id.comment_delete).performClick();
		confirm();
		toast("删除成功");
		// The comment list does not reload after the delete toast by itself here, so refresh is
		// called before waiting for zero comments.
		detail.refresh();
		TestServer.waitFor(() -> comments.getAdapter().getCount() == 0);

		v.findViewById(R.id.broadcast_delete).performClick();
		confirm();
		TestServer.waitFor(detail::isFinishing);
		// Deleting the broadcast finishes the detail screen. A full stop and restart cycle of
		// MainActivity then reloads the list to the two seeded rows.
		controller.pause().stop().restart().start().resume();
		TestServer.waitFor(() -> rows(main, R.id.broadcast_list).getCount() == 2);
	}

	@Test
	public void addChecksTitleContentAndVoice() throws Exception {
		// No sign-in is done here, so every check below is raised on the add screen itself.
		BroadcastAddActivity add = Robolectric.buildActivity(BroadcastAddActivity.class).setup().get();
		TextView title = (TextView) add.findViewById(R.id.broadcast_add_title);
		add.findViewById(R.id.broadcast_add_submit).performClick();
		// With everything empty, only the title error appears. Once a title is set, the next rule
		// applies: content, voice or picture must be present.
		assertEquals(add.getString(R.string.error_field_required), title.getError().toString());
		title.setText("空广播");
		add.findViewById(R.id.broadcast_add_submit).performClick();
		assertEquals("广播内容、语音或图片必须输入一个", ShadowToast.getTextOfLatestToast());

		TextView display = (TextView) add.findViewById(R.id.broadcast_add_voice_display);
		record(add, R.id.broadcast_add_voice, 0);
		assertEquals("时间太短", ShadowToast.getTextOfLatestToast());
		// A rejected recording leaves the display GONE.
		assertEquals(View.GONE, display.getVisibility());
		record(add, R.id.broadcast_add_voice, 1100);
		// Each click toggles the display between 播放 and 停止, keeping the 1" length.
		assertEquals("播放(1\")", display.getText().toString());
		display.performClick();
		assertEquals("停止(1\")", display.getText().toString());
		display.performClick();
		assertEquals("播放(1\")", display.getText().toString());
		// A long click asks to delete the clip. After confirming, the display becomes INVISIBLE
		// rather than GONE, and child.amr no longer exists.
		display.performLongClick();
		confirm();
		assertEquals(View.INVISIBLE, display.getVisibility());
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/child/child.amr").exists());
	}

	@Test
	public void uncheckedBoxesStoreNoPushAndNoComments() throws Exception {
		open("13800000002", 0, 0);
		BroadcastAddActivity add = Robolectric.buildActivity(BroadcastAddActivity.class).setup().get();
		type(add, R.id.broadcast_add_title, "运动会");
		type(add, R.id.broadcast_add_description, "周五开运动会");
		((CheckBox) add.findViewById(R.id.broadcast_add_push)).setChecked(false);
		((CheckBox) add.findViewById(R.id.broadcast_add_comment)).setChecked(false);
		add.findViewById(R.id.broadcast_add_submit).performClick();
		TestServer.waitFor(add::isFinishing);
		// Index 4 in the store and id 5 both name the record just added after the ones the
		// restarted server already holds. With push unchecked its push flag is stored as false,
		// and with comments unchecked its detail hides the comment box.
		assertEquals(false, server.store.all("broadcast").get(4).get("push"));
		assertEquals(View.GONE, detail(5).get().findViewById(R.id.comment_add).getVisibility());
	}

	@Test
	public void addAndDeleteFollowTheUser() throws Exception {
		MainActivity main = open("13900000001", 1, R.string.broadcast).get();
		TestServer.waitFor(() -> rows(main, R.id.broadcast_list).getCount() == 2);
		// A type 1 user gets neither the add button nor the delete button.
		assertEquals(View.GONE, main.findViewById(R.id.broadcast_add).getVisibility());
		assertEquals(View.GONE, detail(1).get().findViewById(R.id.broadcast_delete).getVisibility());
		// Destroying the Session lets the next open sign in afresh. Earlier MainActivities stay in
		// mains until @After. The two teachers differ on broadcast 1, so deleting depends on the
		// user, not only on the type.
		Session.getInstance().destroy();
		open("13800000002", 0, 0);
		assertEquals(View.GONE, detail(1).get().findViewById(R.id.broadcast_delete).getVisibility());
		Session.getInstance().destroy();
		open("13800000001", 0, 0);
		assertEquals(View.VISIBLE, detail(1).get().findViewById(R.id.broadcast_delete).getVisibility());
	}

	@Test
	public void voiceDownloadsOnceThenPlaysFromCacheAndStopsOnClose() throws Exception {
		open("13800000002", 0, 0);
		ActivityController<BroadcastDetailActivity> c = detail(2);
		ImageView voice = (ImageView) c.get().findViewById(R.id.broadcast_voice);
		View progress = c.get().findViewById(R.id.broadcast_voice_progressbar);
		voice.performClick();
		// The progress bar shows while the clip downloads, and is gone once the icon switches to
		// voice_on and the file under Helper.getPath holds data.
		assertEquals(View.VISIBLE, progress.getVisibility());
		TestServer.waitFor(() -> playing(voice));
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(new File(Helper.getPath("broadcast", "2.amr")).length() > 0);
		// Stopping the detail screen must also stop playback.
		c.pause().stop();
		assertFalse(playing(voice));

		// A second detail screen for the same id finds the file already there. It plays on the
		// click itself, with no waiting and no progress bar.
		ActivityController<BroadcastDetailActivity> again = detail(2);
		ImageView cached = (ImageView) again.get().findViewById(R.id.broadcast_voice);
		cached.performClick();
		assertTrue(playing(cached));
		assertEquals(View.GONE, again.get().findViewById(R.id.broadcast_voice_progressbar).getVisibility());
	}
}
