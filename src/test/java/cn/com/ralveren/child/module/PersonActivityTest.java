/*
 * Checks PersonActivity, the profile page opened from an avatar in the home feed, and the picture
 * viewer. setUp signs a teacher in through HomeFragmentTest.start; row waits for the laid-out feed
 * row whose title matches an author, next polls for the next started activity, and person clicks
 * the avatar, builds the page and waits until its name and one post have loaded. A parent's avatar
 * leads to the child's page listing parents with call and message hidden, while a teacher's page
 * offers dialing and messaging.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestServer.restart();
		Session.getInstance().destroy();
		main = HomeFragmentTest.start("13800000001", 0, "王老师");
	}

	/** The row of the home weibo list written by author, once laid out. */
	private View row(final String author) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.home_weibo_list);
		final View[] row = { null };
		// Rows exist only once the feed has loaded and been laid out, so the scan over the list's
		// children is retried until the title matches.
		TestServer.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (author.equals(((TextView) list.getChildAt(i).findViewById(R.id.weibo_title)).getText().toString()))
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		return row[0];
	}

	private Intent next() throws Exception {
		final Intent[] next = { null };
		// Lambdas can only capture effectively final locals, so the intent is written into a
		// one-element array while polling.
		TestServer.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		return next[0];
	}

	private PersonActivity person(String author, String name) throws Exception {
		row(author).findViewById(R.id.weibo_image).performClick();
		Intent intent = next();
		assertEquals(PersonActivity.class.getName(), intent.getComponent().getClassName());
		final PersonActivity person = Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
		TestServer.waitFor(() -> name.equals(((TextView) person.findViewById(R.id.home_name)).getText().toString())
				&& ((ListView) person.findViewById(R.id.home_weibo_list)).getAdapter().getCount() == 1);
		return person;
	}

	@Test
	public void parentAvatarOpensTheChildsPageWithParents() throws Exception {
		final PersonActivity person = person("张妈妈", "张小明");
		// A page opened from a parent's avatar carries type 1 and shows the child's name.
		assertEquals(1, person.getIntent().getIntExtra("type", -1));
		ListView parents = (ListView) person.findViewById(R.id.home_parents);
		TestServer.waitFor(() -> parents.getAdapter().getCount() == 2);
		View mother = parents.getAdapter().getView(0, null, parents);
		assertEquals("张妈妈", ((TextView) mother.findViewById(R.id.parents_name)).getText().toString());
		assertEquals(View.VISIBLE, mother.findViewById(R.id.parents_layout).getVisibility());
		// A parent's page hides the call and message buttons.
		assertFalse(person.findViewById(R.id.home_call).isShown());
		assertFalse(person.findViewById(R.id.home_message).isShown());
	}

	@Test
	public void teacherPageCallsAndMessages() throws Exception {
		PersonActivity person = person("王老师", "王老师");
		assertFalse(person.findViewById(R.id.home_parents_layout).isShown());
		person.findViewById(R.id.home_call).performClick();
		Intent call = shadowOf(person).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		person.findViewById(R.id.home_message).performClick();
		Intent message = shadowOf(person).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
		// The message intent targets the page's teacher, user 1.
		assertEquals(1L, message.getLongExtra("userId", 0));
	}

	@Test
	public void tappedPictureOpensTheViewerOnIt() throws Exception {
		GridView grid = (GridView) row("王老师").findViewById(R.id.weibo_pic_grid);
		// The row shows two pictures; tapping the second passes both URLs, and the viewer opens at
		// index 1.
		assertEquals(2, grid.getChildCount());
		grid.getChildAt(1).performClick();
		Intent intent = next();
		assertEquals(2, ((List<?>) intent.getSerializableExtra("urlList")).size());
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		assertEquals(1, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.image)).getCurrentItem());
	}
}
