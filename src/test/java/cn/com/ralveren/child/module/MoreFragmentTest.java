/*
 * Checks the "more" tab of MainActivity against the test server. setUp signs in a teacher, opens
 * the tab and waits for its views to exist. Each test clicks controls and follows the started
 * intent with next, which asserts the target class before building the activity. Most outcomes
 * come back from asynchronous server calls, so waitToast polls the latest toast text, and the kept
 * server handle lets the update check change the version the server reports.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.LoginActivity;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.SwitchViewActivity;
import cn.com.ralveren.child.TestServer;
import cn.jpush.android.api.JPushInterface;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

	/**
	 * Kept from restart so a test can change what the server reports, as the update check does
	 * with setVersion.
	 */
	private SchoolServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestServer.restart();
		Session.getInstance().destroy();
		TestServer.signIn("13800000001", 0);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor(() -> Session.getInstance().getId() != null);
		main.findViewById(R.id.more).performClick();
		// The tab's views exist only after the click has created its content, so setup waits for
		// more_username to appear.
		TestServer.waitFor(() -> main.findViewById(R.id.more_username) != null);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Fails the test if the next started activity is of another class; otherwise builds that
	 * activity from the same intent through setup.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private void waitToast(String text) throws Exception {
		TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void showsUsernameVersionAndKeepsPushChoice() {
		assertEquals("13800000001", text(main, R.id.more_username));
		assertEquals("1.0", text(main, R.id.more_version));
		main.findViewById(R.id.more_push).performClick();
		// The push preference is read with the opposite default, so the assertion proves a value
		// was stored; the push library's stopped state follows each click.
		assertFalse(Helper.getSharedPreferences(main).getBoolean("push", true));
		assertTrue(JPushInterface.isPushStopped(main));
		main.findViewById(R.id.more_push).performClick();
		assertTrue(Helper.getSharedPreferences(main).getBoolean("push", false));
		assertFalse(JPushInterface.isPushStopped(main));
	}

	@Test
	public void usernameChangeChecksFieldsAndSignsInWithTheNewName() throws Exception {
		main.findViewById(R.id.more_username_change).performClick();
		UsernameActivity activity = next(main, UsernameActivity.class);
		EditText newText = (EditText) activity.findViewById(R.id.username_new);
		EditText newReText = (EditText) activity.findViewById(R.id.username_new_re);
		activity.findViewById(R.id.username_submit).performClick();
		assertEquals(activity.getString(R.string.error_field_required), newText.getError().toString());
		newText.setText("12345");
		newReText.setText("12345");
		activity.findViewById(R.id.username_submit).performClick();
		// Five digits are rejected as an invalid username before the confirmation field is
		// checked.
		assertEquals(activity.getString(R.string.error_invalid_username), newText.getError().toString());
		newText.setText("13811112222");
		activity.findViewById(R.id.username_submit).performClick();
		// Only the new field changed, so the two entries differ and the confirmation field gets
		// the mismatch error.
		assertEquals(activity.getString(R.string.error_field_notmatch), newReText.getError().toString());
		newText.setText("13800000002");
		newReText.setText("13800000002");
		activity.findViewById(R.id.username_submit).performClick();
		// A number that already belongs to another user passes the local checks but is refused by
		// the server.
		waitToast("号码已存在");
		newText.setText("13811112222");
		newReText.setText("13811112222");
		activity.findViewById(R.id.username_submit).performClick();
		waitToast("号码修改成功，请重新登陆");
		// After a successful change the app moves to LoginActivity, and the new name signs in with
		// the unchanged password.
		signInAgain(next(activity, LoginActivity.class), "13811112222", "123456");
	}

	@Test
	public void passwordChangeRefusesAWrongOldPasswordAndEndsTheSession() throws Exception {
		main.findViewById(R.id.more_password).performClick();
		PasswordActivity activity = next(main, PasswordActivity.class);
		((EditText) activity.findViewById(R.id.password_old)).setText("000000");
		((EditText) activity.findViewById(R.id.password_new)).setText("654321");
		((EditText) activity.findViewById(R.id.password_new_re)).setText("654321");
		activity.findViewById(R.id.password_submit).performClick();
		waitToast("原密码错误");
		((EditText) activity.findViewById(R.id.password_old)).setText("123456");
		activity.findViewById(R.id.password_submit).performClick();
		waitToast("密码修改成功，请重新登陆");
		// A successful password change clears the session, so the user must sign in again with the
		// new password.
		assertNull(Session.getInstance().getId());
		signInAgain(next(activity, LoginActivity.class), "13800000001", "654321");
	}

	/**
	 * Fills the login form, submits, waits for the success toast and checks that a session id was
	 * set.
	 */
	private void signInAgain(LoginActivity login, String username, String password) throws Exception {
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitToast("登录成功");
		assertNotNull(Session.getInstance().getId());
	}

	@Test
	public void updateCheckSaysUpToDateOrOffersTheDownload() throws Exception {
		main.findViewById(R.id.t1).performClick();
		waitToast("已是最新版本");
		server.setVersion(2, "2.0", "新版本");
		// Keeps the current latest dialog so the wait below can tell when the newer version's
		// dialog appears.
		AlertDialog halt = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.t1).performClick();
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != halt);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install intent is started through the application once the download has finished, so
		// the test polls for it.
		TestServer.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data is the downloaded package file, which must not be empty.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void feedbackNeedsAText() throws Exception {
		main.findViewById(R.id.more_feedback).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog with no text is refused with a toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("无反馈内容");
		main.findViewById(R.id.more_feedback).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("很好用");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("感谢您的反馈");
	}

	@Test
	public void opensTheSchoolPagesAndTheGuide() throws Exception {
		main.findViewById(R.id.more_agreement).performClick();
		WebView agreement = (WebView) next(main, AgreementActivity.class).findViewById(R.id.agreement);
		assertEquals(MainActivity.school.getAgreementUrl(), shadowOf(agreement).getLastLoadedUrl());
		main.findViewById(R.id.more_copyright).performClick();
		WebView copyright = (WebView) next(main, CopyrightActivity.class).findViewById(R.id.copyright);
		assertEquals(MainActivity.school.getCopyrightUrl(), shadowOf(copyright).getLastLoadedUrl());
		main.findViewById(R.id.more_install).performClick();
		ImageView install = (ImageView) next(main, InstallActivity.class).findViewById(R.id.install);
		// the school's 16 px picture from the server, not the 48 px placeholder
		TestServer.waitFor(() -> ((BitmapDrawable) install.getDrawable()).getBitmap().getWidth() == 16);
		// TextView04 opens SwitchViewActivity.
		main.findViewById(R.id.TextView04).performClick();
		next(main, SwitchViewActivity.class);
	}
}
