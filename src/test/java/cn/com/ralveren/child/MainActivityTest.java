/*
 * Drives MainActivity through first launch, the guide screen, push extras, sign-in and guest mode
 * against a freshly restarted SchoolServer. Robolectric shadows catch the intents the app starts
 * and the dialogs it shows. Each test first restarts the server and destroys the Session, so no
 * session or school fragments carry over between tests. launchedBefore and TestServer.signIn seed
 * the shared preferences, and those preferences decide whether MainActivity opens the guide, the
 * login screen, or home with automatic sign-in. The helpers started and notices poll through
 * TestServer.waitFor, because the app's network work finishes in the background and reaches the
 * main looper later.
 */
package cn.com.ralveren.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.com.ralveren.child.module.HomeFragment;
import cn.com.ralveren.child.module.broadcast.BroadcastDetailActivity;
import cn.com.ralveren.child.module.news.NewsDetailActivity;
import cn.com.ralveren.child.module.notice.NoticeDetailActivity;
import cn.com.ralveren.child.module.security.SecurityRecordActivity;
import cn.com.ralveren.child.module.weibo.WeiboDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can seed server state, such as setHalt, before any activity starts.
	 */
	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.restart();
		// Session is a singleton that outlives each test in the same JVM, so it is cleared before
		// every test.
		Session.getInstance().destroy();
	}

	/**
	 * A "count" of 1 in the app's preferences makes MainActivity skip the guide; with no stored
	 * credentials it then asks for login.
	 */
	private static void launchedBefore() {
		Helper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("count", 1).commit();
	}

	/**
	 * Peeks so the intent stays queued until it appears, then consumes it with
	 * getNextStartedActivity and fails if its class differs; a second call sees the next intent in
	 * the queue.
	 */
	private static Intent started(MainActivity main, Class<?> expected) throws Exception {
		TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Counts every AlertDialog shown so far whose message equals text, which lets a test assert a
	 * notice appeared exactly once; String.valueOf turns a null message into "null", so such a
	 * dialog never matches.
	 */
	private static int notices(String text) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
		}
		return n;
	}

	@Test
	public void firstLaunchShowsGuideThenHomeMenuAndNoticeOnce() throws Exception {
		// The server is seeded before launch; a fresh install has no "count" in preferences, so
		// the first MainActivity starts the guide.
		server.setHalt(2, "停课通知");
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent guide = started(first, SwitchViewActivity.class);
		// The notice arrives from the server in the background, so the test waits for the dialog
		// instead of asserting at once.
		TestServer.waitFor(() -> notices("停课通知") == 1);
		SwitchViewActivity switchView = Robolectric.buildActivity(SwitchViewActivity.class, guide).setup().get();
		// Four clicks on the scroll layout step through the guide; afterwards the guide must be
		// finishing and must have started MainActivity.
		for (int i = 0; i < 4; i++) switchView.findViewById(R.id.ScrollLayout).performClick();
		assertTrue(switchView.isFinishing());
		// This second MainActivity is built from the intent the guide started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(switchView).getNextStartedActivity()).setup().get();
		started(main, LoginActivity.class); // home asks for a session: nobody has signed in yet
		// The home fragment stays in the content frame behind the login screen.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
		// Each of the two menu layouts holds two rows, and the second row holds three buttons.
		for (int layout : new int[] { R.id.layout0, R.id.layout1 }) {
			ViewGroup rows = (ViewGroup) main.menu.findViewById(layout);
			assertEquals(2, rows.getChildCount());
			assertEquals(3, ((ViewGroup) rows.getChildAt(1)).getChildCount());
		}
		// The count is still one after the second MainActivity has started, so reopening home does
		// not show the notice again.
		assertEquals(1, notices("停课通知"));
	}

	@Test
	public void backOnTheGuideAlsoOpensHome() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		SwitchViewActivity switchView = Robolectric.buildActivity(SwitchViewActivity.class, started(first, SwitchViewActivity.class)).setup().get();
		// Back finishes the guide, but it still starts MainActivity, just as completing the guide
		// does.
		switchView.onBackPressed();
		assertTrue(switchView.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(switchView).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushExtrasOpenTheirDetailScreen() throws Exception {
		TestServer.signIn("13800000001", 0); // kept credentials: no login screen comes between
		// modules and screens are parallel arrays: index i names the pushed module and the detail
		// activity it must open.
		String[] modules = { "news0", "news1", "news2", "news3", "broadcast", "weibo", "notice", "record" };
		Class<?>[] screens = { NewsDetailActivity.class, NewsDetailActivity.class, NewsDetailActivity.class,
				NewsDetailActivity.class, BroadcastDetailActivity.class, WeiboDetailActivity.class,
				NoticeDetailActivity.class, SecurityRecordActivity.class };
		for (int i = 0; i < modules.length; i++) {
			Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
					.putExtra("module", modules[i]).putExtra("id", "5");
			Intent detail = started(Robolectric.buildActivity(MainActivity.class, push).setup().get(), screens[i]);
			// The first seven modules pass the "5" extra on as the long 5; the record screen
			// receives no id, so getLongExtra falls back to -1.
			assertEquals(i < 7 ? 5L : -1L, detail.getLongExtra("id", -1));
		}
	}

	@Test
	public void signInChecksFieldsThenFillsSessionAndMenu() throws Exception {
		// The app is marked as launched before but has no credentials, so MainActivity goes
		// straight to LoginActivity.
		launchedBefore();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main, LoginActivity.class)).setup().get();
		EditText username = login.findViewById(R.id.login_username);
		EditText password = login.findViewById(R.id.login_password);
		Button button = login.findViewById(R.id.login_button);
		// The clicks run in this order: with an empty username the required-field error appears; a
		// username containing "@" that fails validation gets the invalid-email error; a wrong
		// password raises the failure toast; the right password finishes login.
		password.setText("123456");
		button.performClick();
		assertEquals(login.getString(R.string.error_field_required), String.valueOf(username.getError()));
		username.setText("chen@school");
		button.performClick();
		assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(username.getError()));
		username.setText("13900000002");
		password.setText("654321");
		// reset drops earlier toasts, so the wait can only match a toast raised by this click.
		ShadowToast.reset();
		button.performClick();
		TestServer.waitFor(() -> "登录失败，请检查用户名和密码".equals(ShadowToast.getTextOfLatestToast()));
		password.setText("123456");
		button.performClick();
		TestServer.waitFor(() -> login.isFinishing());
		// Once login ends, the menu's name button fills with the account's name, and the session
		// must report a parent.
		Button name = main.menu.findViewById(R.id.name);
		TestServer.waitFor(() -> "陈一".contentEquals(name.getText()));
		assertTrue(Session.getInstance().isParents());
	}

	@Test
	public void guestLandsOnAnonymousModuleOnly() throws Exception {
		launchedBefore();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main, LoginActivity.class)).setup().get();
		// MainActivity is paused and stopped while login is in front, then restarted and resumed,
		// as on returning from login; that is when the guest session is expected to take effect.
		controller.pause().stop();
		login.findViewById(R.id.login_button_anonymous).performClick();
		TestServer.waitFor(() -> login.isFinishing());
		controller.restart().resume();
		// The anonymous fragment id comes from the school that TestServer.restart set. The
		// fragment is fetched before waiting, so the test can check that this exact instance is
		// shown.
		RefreshableFragment anonymous = main.fragmentArray.get(MainActivity.school.getAnonymousFragmentId());
		TestServer.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == anonymous);
		assertEquals("游客", ((Button) main.menu.findViewById(R.id.name)).getText().toString());
		// Menu buttons use string resource ids as view ids. A module a guest may not use only
		// raises a toast and leaves currentFragment unchanged.
		main.menu.findViewById(R.string.weibo).performClick();
		assertEquals("游客身份无权访问该功能", ShadowToast.getTextOfLatestToast());
		assertSame(anonymous, main.currentFragment);
	}
}
