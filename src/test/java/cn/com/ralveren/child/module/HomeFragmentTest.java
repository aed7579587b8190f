/*
 * Checks the home screen for teacher and parent accounts: the weibo list and pull-to-refresh, the
 * parent list, photo and background upload through CaptureImageActivity, and the background on
 * PersonActivity. start is shared with other test classes; it seeds credentials, builds
 * MainActivity and waits for home to show the expected name. pull calls the pull-to-refresh
 * listener directly and waits for the list adapter to report a change. capture goes from
 * MainActivity to CaptureImageActivity, on to the camera intent, and then passes each result back.
 * It registers a MediaStore provider first.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.broadcast.BroadcastFragment;
import cn.com.ralveren.child.util.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
	}

	/**
	 * Returns only once home_name equals name, which shows that sign-in and the home load are both
	 * done.
	 */
	public static MainActivity start(String username, int type, String name) throws Exception {
		TestServer.signIn(username, type);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor(() -> name.equals(((TextView) main.findViewById(R.id.home_name)).getText().toString()));
		return main;
	}

	private void pull(boolean down) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.home_weibo_list);
		// The observer is registered before the refresh, so it flags any data-set change that
		// follows, even when the count stays the same.
		final boolean[] changed = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() { changed[0] = true; }
		});
		PullToRefreshBase<?> view = (PullToRefreshBase<?>) main.findViewById(R.id.home_listview);
		// The listener is read by reflection from the library's private field and called directly,
		// instead of simulating a drag.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) f.get(view);
		if (down) listener.onPullDownToRefresh(view); else listener.onPullUpToRefresh(view);
		TestServer.waitFor(() -> changed[0]);
	}

	@Test
	public void teacherHomeShowsClassWeiboUnreadMarkAndModuleButtons() throws Exception {
		main = start("13800000001", 0, "王老师");
		final ListView list = (ListView) main.findViewById(R.id.home_weibo_list);
		final ImageView message = (ImageView) main.findViewById(R.id.home_message);
		// Both the three weibo rows and the unread-mark drawable come from background loads, so
		// both are polled.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 3
				&& shadowOf(message.getDrawable()).getCreatedFromResId() == R.drawable.home_message_on);
		assertTrue(main.findViewById(R.id.home_control).isShown());
		assertFalse(main.findViewById(R.id.home_parents_layout).isShown());
		// Posts a new weibo to class 1 with the app's own session, so pulling down grows the list
		// from 3 rows to 4.
		HttpUtils.post(MainActivity.URL_REST + "/weibo", Session.getInstance().getId(), null, "classesId", "1", "description", "新微博");
		pull(true);
		assertEquals(4, list.getAdapter().getCount());
		// Pulling up asks for more rows; the count stays at 4.
		pull(false);
		assertEquals(4, list.getAdapter().getCount());
		main.findViewById(R.id.home_broadcast).performClick();
		TestServer.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BroadcastFragment);
	}

	@Test
	public void parentHomeShowsChildAndParents() throws Exception {
		main = start("13900000001", 1, "张小明");
		final ListView parents = (ListView) main.findViewById(R.id.home_parents);
		TestServer.waitFor(() -> parents.getAdapter().getCount() == 2);
		assertTrue(main.findViewById(R.id.home_parents_layout).isShown());
		assertFalse(main.findViewById(R.id.home_control).isShown());
	}

	/** MediaStore, which the platform asks to scan a camera's file:// output (none under Robolectric). */
	public static class Media extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Taps the view, answers CaptureImageActivity's camera with a picture and hands its answer home. */
	private void capture(int viewId) throws Exception {
		// The provider is registered under MediaStore.AUTHORITY before the tap, so it is in place
		// when the camera's output is scanned.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		main.findViewById(viewId).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureImageActivity.class.getName(), request.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(CaptureImageActivity.class, request).setup().get();
		capture.findViewById(R.id.capture_camera).performClick();
		Intent camera = shadowOf(capture).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 40x30 PNG is written where the camera would have saved its picture; the width of 40
		// identifies it later on home.
		javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(capture.isFinishing());
		// CaptureImageActivity answers with result code 1, and main receives that same code
		// together with the original request.
		assertEquals(1, shadowOf(capture).getResultCode());
		shadowOf(main).receiveResult(request, 1, shadowOf(capture).getResultIntent());
	}

	@Test
	public void newPhotoIsUploadedAndShown() throws Exception {
		main = start("13800000001", 0, "王老师");
		// The teacher's photo path; a 404 before the capture and a 200 after it show that the
		// upload happened.
		String photo = MainActivity.URL_FILE + "/1/teacher/1.png";
		assertEquals(404, HttpUtils.get(photo, null).getStatusLine().getStatusCode());
		capture(R.id.home_image);
		final ImageView image = (ImageView) main.findViewById(R.id.home_image);
		TestServer.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals(200, HttpUtils.get(photo, null).getStatusLine().getStatusCode());
	}

	@Test
	public void failedUploadSaysSo() throws Exception {
		main = start("13800000001", 0, "王老师");
		// Restarting gives a new server that does not know the app's session, so the upload fails
		// and the toast appears.
		TestServer.restart(); // the server forgets the session
		capture(R.id.home_background_change);
		TestServer.waitFor(() -> "保存头像失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * True only when the view's background is a bitmap of the given width.
	 */
	private static boolean shows(View view, int width) {
		return view.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) view.getBackground()).getBitmap().getWidth() == width;
	}

	@Test
	public void backgroundIsShownOnThePersonPageAtHomeAndWhenChanged() throws Exception {
		main = start("13800000001", 0, "王老师");
		File file = File.createTempFile("background", ".png");
		javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		// The background is uploaded straight to the server as a multipart image, without going
		// through the app.
		HttpUtils.put(MainActivity.URL_REST + "/teacher/1/background", Session.getInstance().getId(),
				Collections.singletonMap("image", Arrays.asList(file)), "id", "1");
		PersonActivity person = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("type", 0).putExtra("id", 1L)).setup().get();
		TestServer.waitFor(() -> shows(person.findViewById(R.id.home_background), 40));
		View background = main.findViewById(R.id.home_background);
		pull(true); // home loads the new background
		TestServer.waitFor(() -> shows(background, 40));
		// Clearing the background means the final wait can only pass on a background that the
		// capture sets again.
		background.setBackground(null);
		capture(R.id.home_background_change);
		TestServer.waitFor(() -> shows(background, 40));
	}
}
