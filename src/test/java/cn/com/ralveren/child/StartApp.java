/*
 * Launches the app as a user would and saves a picture of the screen; it asserts nothing. It
 * reuses a server already listening on port 6080, or starts one there, and points the app at it
 * through the child.url property. It then seeds credentials so MainActivity opens on home and
 * signs in by itself. Finally it waits for the home name, lets the looper settle, and draws the
 * window's decor view into a PNG under target. Fixed qualifiers and the native graphics mode give
 * the bitmap a real size and real pixels.
 */
package cn.com.ralveren.child;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import schoolserver.SchoolServer;

/**
 * Not a test: opens the app as a person does, against the stand-in server on port 6080 (started here
 * unless something answers there), and writes what the screen shows to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			// A successful connect means something already answers on 6080, and that server is
			// used; only a failed connect starts a new one.
			new Socket("127.0.0.1", 6080).close();
		} catch (IOException e) {
			SchoolServer.start(6080);
		}
		// The property is set before the activity is built, so the app reads this address.
		System.setProperty("child.url", "http://127.0.0.1:6080/child");
		// launched before, signed in once as 王老师: the app opens on home and signs in by itself
		TestServer.signIn("13800000001", 0);
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		TextView name = main.findViewById(R.id.home_name);
		// A non-empty home name shows that sign-in and the home load have finished.
		TestServer.waitFor(() -> name.getText().length() > 0);
		// About one more second of idling, in 20 ms steps, lets later background results such as
		// images arrive before the drawing.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the w360dp-h640dp-xhdpi
		// qualifiers fix.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + new File("target/screen.png").getAbsolutePath());
	}
}
