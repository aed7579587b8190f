/*
 * Drives the chat screens end to end under Robolectric against a freshly restarted test server.
 * Each test signs a user in by number and type, builds MainActivity and waits for a session id. It
 * then builds MessageSessionActivity or MessageActivity from intents and polls their list adapters
 * until the expected row counts arrive. Rows reads rows through the adapter's getView rather than
 * through laid-out children, and send posts with another session's id to act as a second device.
 * Media answers the app's call to the media provider, and settle drains AsyncTask's serial
 * executor before idling the main looper, so pull and polling results land before assertions.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import cn.com.ralveren.child.util.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	/**
	 * Kept as a controller, not an activity, so a test can later drive MainActivity's lifecycle
	 * through pause, stop and restart.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// Restarting the server before every test resets its messages, so counts such as four in
		// the first conversation always start from the same data; destroying the session drops any
		// user left from the previous test.
		TestServer.restart();
		Session.getInstance().destroy();
	}

	/**
	 * Destroys the current session first because a test may sign in a second user to read the
	 * other side of a conversation. The sign-in finishes asynchronously, so the method blocks
	 * until Session holds an id.
	 */
	private void signIn(String username, int type) throws Exception {
		Session.getInstance().destroy();
		TestServer.signIn(username, type);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
	}

	private static Rows list(Activity a, int id) {
		// The layout id names a PullToRefreshListView; the ListView carrying the rows is its
		// refreshable view.
		return new Rows(((PullToRefreshListView) a.findViewById(id)).getRefreshableView());
	}

	static class Rows {
		final ListView lv;
		final AbstractAdapter adapter;
		Rows(ListView lv) {
			this.lv = lv;
			// The pull-to-refresh list wraps the app's adapter in a HeaderViewListAdapter for its
			// header, so this unwrap is needed to reach AbstractAdapter's counts, view types and
			// backing list.
			adapter = (AbstractAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		}
		/**
		 * Passing a null convertView builds a fresh row, so rows can be read even when they are
		 * not laid out on screen.
		 */
		View row(int i) { return adapter.getView(i, null, lv); }
		String text(int i, int id) { return ((TextView) row(i).findViewById(id)).getText().toString(); }
	}

	private MessageActivity chat(int userType, long userId) {
		// The userType and userId extras choose the conversation partner; setup runs create, start
		// and resume, so the first requests are already on their way when this returns.
		return Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("userType", userType).putExtra("userId", userId)).setup().get();
	}

	/**
	 * Writes a decodable 40 by 30 PNG, creating missing parent directories, so the app's upload
	 * code has a real image to read.
	 */
	private static File png(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A text to 张妈妈 (id 4) from another device. */
	private static void send(String session, String text) throws Exception {
		// Sends a text with the given session id, so the server treats it as coming from that
		// user. The response entity is consumed so the connection is released before the next
		// call.
		EntityUtils.consume(HttpUtils.post(MainActivity.URL_REST + "/message", session, null, "type", "0", "userIdTo", "4", "description", text).getEntity());
	}

	/** MediaStore, asked to scan a camera's file:// output. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Whatever path the app passes is answered with a Bundle holding its file URI under
		 * EXTRA_STREAM. The other provider operations return null or zero because the tests reach
		 * this provider only through call.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Lets the app's queued requests answer on the main looper. */
	private static void settle() throws Exception {
		// An empty task queued on the serial executor runs only after every task queued before it,
		// so get() returns once the app's pending background requests are done. Idling the main
		// looper then delivers their results.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float y) {
		// Builds one touch event at x 10 and the given y, with down time and event time both zero.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void homeMarkOpensConversationsAndReadingClearsIt() throws Exception {
		signIn("13800000001", 0);
		ImageView mark = main.get().findViewById(R.id.home_message);
		// The home mark turns to its "on" drawable once the unread check returns; waitFor polls
		// because that check is asynchronous.
		TestServer.waitFor(() -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.home_message_on);
		mark.performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		MessageSessionActivity sessions = Robolectric.buildActivity(MessageSessionActivity.class, intent).setup().get();
		Rows s = list(sessions, R.id.message_session_list);
		TestServer.waitFor(() -> s.adapter.getCount() == 1);
		// The session row shows the partner's name with the unread count in parentheses and the
		// latest text as its description.
		assertEquals("张妈妈 (2)", s.text(0, R.id.message_session_name));
		assertEquals("下周六上午有家长会。", s.text(0, R.id.message_description));
		s.row(0).performClick();
		intent = shadowOf(sessions).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("userType", -1));
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		Rows c = list(chat, R.id.message_list);
		// The conversation opened from the session row holds the server's four starting messages.
		TestServer.waitFor(() -> c.adapter.getCount() == 4);
		// newest at the bottom, sent on the right (even types), received on the left
		assertEquals("下周六上午有家长会。", c.text(3, R.id.message_description));
		assertEquals(0, c.adapter.getItemViewType(3));
		assertEquals(1, c.adapter.getItemViewType(2));
		// Cycling MainActivity through stop and restart makes it check unread messages again;
		// opening the chat has read them, so the mark returns to its plain drawable.
		main.pause().stop().restart().start().resume();
		TestServer.waitFor(() -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.home_message);
	}

	@Test
	public void sendsTextPictureAndVoiceAndTheOtherPartyReceivesThem() throws Exception {
		signIn("13800000001", 0);
		String teacherSession = Session.getInstance().getId();
		MessageActivity chat = chat(1, 4L);
		Rows c = list(chat, R.id.message_list);
		TestServer.waitFor(() -> c.adapter.getCount() == 4);

		((EditText) chat.findViewById(R.id.message_text)).setText("你好");
		chat.findViewById(R.id.message_text_submit).performClick();
		TestServer.waitFor(() -> c.adapter.getCount() == 5);
		assertEquals("你好", c.text(4, R.id.message_description));
		// Only the newest row shows its time group here, while the row before it hides it.
		assertEquals(View.GONE, c.row(3).findViewById(R.id.message_time_group).getVisibility());
		assertEquals(View.VISIBLE, c.row(4).findViewById(R.id.message_time_group).getVisibility());

		// Registering Media under MediaStore.AUTHORITY before the capture click lets the app's
		// media provider call resolve after the camera returns.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		chat.findViewById(R.id.message_image_capture).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivity();
		// Writes a PNG at the output path the camera intent asked for, playing the camera's part,
		// before the result is delivered.
		png(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		TestServer.waitFor(() -> c.adapter.getCount() == 6);
		// View type 2 is a sent picture; sent rows use even types.
		assertEquals(2, c.adapter.getItemViewType(5));

		byte[] voice = "voice-bytes".getBytes();
		// The app's recording is read from child/child.amr on external storage, so the test writes
		// known bytes there to compare with the receiver's downloaded copy later.
		File recorded = new File(Environment.getExternalStorageDirectory(), "child/child.amr");
		recorded.getParentFile().mkdirs();
		Files.write(recorded.toPath(), voice);
		View voiceButton = chat.findViewById(R.id.message_voice);
		touch(voiceButton, MotionEvent.ACTION_DOWN, 0);
		// The press is held for just over a second of wall time so it passes the too-short check,
		// and the row then reads 1".
		Thread.sleep(1100); // timed with the real clock
		touch(voiceButton, MotionEvent.ACTION_UP, 0);
		TestServer.waitFor(() -> c.adapter.getCount() == 7);
		assertEquals("1\"", c.text(6, R.id.message_description));
		recorded.delete();

		// Signing in as the other party shows the same seven messages from the receiving side.
		signIn("13900000001", 1);
		MessageActivity other = chat(0, 1L);
		Rows o = list(other, R.id.message_list);
		TestServer.waitFor(() -> o.adapter.getCount() == 7);
		assertEquals("你好", o.text(4, R.id.message_description));
		// Received rows use odd types: 1 for text, 3 for a picture and 5 for voice, one above the
		// matching sent type.
		assertEquals(1, o.adapter.getItemViewType(4));
		assertEquals(3, o.adapter.getItemViewType(5));
		assertEquals(5, o.adapter.getItemViewType(6));

		// the 2 s polling shows what the teacher sends meanwhile
		send(teacherSession, "在吗");
		// Advancing the main looper by two seconds fires the chat's polling, which fetches the
		// teacher's new text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestServer.waitFor(() -> o.adapter.getCount() == 8);
		assertEquals("在吗", o.text(7, R.id.message_description));

		o.row(5).findViewById(R.id.message_description).performClick();
		Intent viewer = shadowOf(other).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
		// Tapping the picture opens ImageActivity with a URL list whose entry points under the
		// server's message path.
		assertTrue(((List<?>) viewer.getSerializableExtra("urlList")).get(0).toString().contains("/message/"));

		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every data source reports a 2000 ms duration so the shadow player can prepare and start;
		// the create listener records each player the app makes.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		View play = o.row(6).findViewById(R.id.message_description);
		play.performClick();
		TestServer.waitFor(() -> players.size() == 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// The receiver caches the downloaded voice under the message's id with an .amr suffix, and
		// the file holds exactly the bytes the sender recorded.
		File cached = new File(Helper.getPath("message", o.adapter.getList().get(1).getLong("id") + ".amr"));
		assertEquals(new String(voice), new String(Files.readAllBytes(cached.toPath())));
		play.performClick();
		// The second click plays from the cached file, so its player exists right away without
		// waiting for a download.
		assertEquals(2, players.size()); // from the local copy at once
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds passes the 2000 ms duration, so the playback completes and the app
		// releases the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState()); // released once played
		// With no media info the shadow player cannot read the source, so playback fails and the
		// app shows its failure toast.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> null); // a file the player can't read
		play.performClick();
		assertEquals("语音播放失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void teacherToTeacherReachesThatTeacherOnly() throws Exception {
		signIn("13800000001", 0);
		MessageActivity chat = chat(0, 2L);
		((EditText) chat.findViewById(R.id.message_text)).setText("开会");
		chat.findViewById(R.id.message_text_submit).performClick();
		TestServer.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		signIn("13800000002", 0);
		Rows c = list(chat(0, 1L), R.id.message_list);
		// The second teacher's chat with the first shows only the one message sent to it.
		TestServer.waitFor(() -> c.adapter.getCount() == 1);
		assertEquals("开会", c.text(0, R.id.message_description));
		assertEquals(1, c.adapter.getItemViewType(0));
	}

	@Test
	public void albumPictureOlderPagesAndRefusals() throws Exception {
		signIn("13800000001", 0);
		// Opening a chat with one's own user id is refused with a toast, and the activity
		// finishes.
		MessageActivity self = chat(0, 1L);
		assertEquals("不能与自己聊天", ShadowToast.getTextOfLatestToast());
		assertTrue(self.isFinishing());

		// Ten texts to user 4 are sent with the current session, so that conversation holds
		// fourteen messages, of which the first page shows the newest ten.
		for (int i = 0; i < 10; i++) {
			send(Session.getInstance().getId(), "m" + i);
		}
		MessageActivity chat = chat(1, 4L);
		assertFalse(chat.isFinishing());
		Rows c = list(chat, R.id.message_list);
		TestServer.waitFor(() -> c.adapter.getCount() == 10);
		// Waits until onStart's two requests have answered, so the pull below does not race them.
		settle(); // both first requests of onStart
		// The list must sit at its top for a downward drag to start pull-to-refresh, which loads
		// the older page.
		c.lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pull = chat.findViewById(R.id.message_list);
		// Drags down from y 0 to 1000 in steps of 50, a pull long enough to start a refresh.
		for (int y = 0; y <= 1000; y += 50) touch(pull, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
		touch(pull, MotionEvent.ACTION_UP, 1000);
		TestServer.waitFor(() -> c.adapter.getCount() == 14);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the polling has fired, the count is still fourteen, so polling does not drop the
		// older page loaded by the pull.
		settle(); // the polling keeps the older page
		assertEquals(14, c.adapter.getCount());
		// Oldest message first and the newest of the ten sent texts last.
		assertEquals("张小明妈妈您好，小明最近表现很好。", c.text(0, R.id.message_description));
		assertEquals("m9", c.text(13, R.id.message_description));

		// Submitting an empty text is refused locally with the required-field error and sends
		// nothing.
		chat.findViewById(R.id.message_text_submit).performClick();
		assertEquals(chat.getString(R.string.error_field_required), ((EditText) chat.findViewById(R.id.message_text)).getError().toString());

		View voiceButton = chat.findViewById(R.id.message_voice);
		touch(voiceButton, MotionEvent.ACTION_DOWN, 0);
		// A press released at once is refused with a too-short toast.
		touch(voiceButton, MotionEvent.ACTION_UP, 0);
		assertEquals("时间太短", ShadowToast.getTextOfLatestToast());
		touch(voiceButton, MotionEvent.ACTION_DOWN, 0);
		// A cancelled press restores the button label and leaves the static recorder field null,
		// so no recorder is kept.
		touch(voiceButton, MotionEvent.ACTION_CANCEL, 0);
		assertEquals("按住 说话", ((TextView) voiceButton).getText().toString());
		Field recorder = MessageActivity.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		assertNull(recorder.get(null));

		final File picture = png(Environment.getExternalStorageDirectory() + "/album.png");
		// rows' avatars share the id message_image
		View album = chat.findViewById(R.id.message_more_layout).findViewById(R.id.message_image);
		album.performClick();
		Intent chooser = shadowOf(chat).getNextStartedActivity();
		Uri named = Uri.parse("content://album/images/6");
		final boolean[] closed = { false, false };
		// This cursor has no path column: getColumnIndex returns -1 and getColumnIndexOrThrow
		// throws, so the app shows its send failure and must still close the cursor.
		shadowOf(chat.getContentResolver()).setCursor(named, new BaseCursor() { // a provider without file paths
			public int getColumnIndex(String column) { return -1; }
			public int getColumnIndexOrThrow(String column) { throw new IllegalArgumentException(column); }
			public void close() { closed[1] = true; }
		});
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(named));
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertTrue(closed[1]);
		album.performClick();
		chooser = shadowOf(chat).getNextStartedActivity();
		Uri uri = Uri.parse("content://album/images/7");
		// This cursor returns the album file's path for column 0, so the app can read and send the
		// picture.
		shadowOf(chat.getContentResolver()).setCursor(uri, new BaseCursor() {
			public int getColumnIndex(String column) { return 0; }
			public boolean moveToFirst() { return true; }
			public String getString(int index) { return picture.getPath(); }
			public void close() { closed[0] = true; }
		});
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		// Waits until the list holds ten rows, the last being a sent picture.
		TestServer.waitFor(() -> c.adapter.getCount() == 10 && c.adapter.getItemViewType(9) == 2);
		assertTrue(closed[0]);
	}
}
