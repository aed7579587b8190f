/*
 * Checks how AuthorizedCallback handles a 401 response. With credentials stored on TestServer it
 * signs in again and calls logined(); without any, it starts LoginActivity. Each test starts from
 * a restarted TestServer and an emptied Session.
 */
package cn.com.ralveren.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import cn.com.ralveren.child.module.AgreementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizedCallbackTest {

	/**
	 * An array, so that the anonymous callback can set the flag the test thread polls.
	 */
	private final boolean[] retried = new boolean[1];

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
	}

	private AgreementActivity unauthorized() {
		AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		// Only the status code is set; the response has no content.
		HttpAsyncTask.Response response = new HttpAsyncTask.Response();
		response.code = 401;
		new AuthorizedCallback(activity, (ProgressDialog) null) {
			@Override
			public void logined(String content) {
			}

			@Override
			public void logined() {
				retried[0] = true;
			}
		}.execute(response);
		return activity;
	}

	@Test
	public void unauthorizedSignsInAgainWithKeptCredentials() throws Exception {
		TestServer.signIn("13800000002", 0);
		unauthorized();
		TestServer.waitFor(() -> retried[0]);
		// After the new sign-in, the session holds the signed-in id 2 and a session id.
		assertEquals(2L, Session.getInstance().getAuthedId());
		assertTrue(Session.getInstance().getId() != null);
	}

	@Test
	public void unauthorizedWithoutCredentialsOpensLogin() {
		AgreementActivity activity = unauthorized();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
