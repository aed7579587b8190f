/*
 * Shows a fixed sequence of guide pages in one layout, making exactly one of them visible at a
 * time. Taps and swipes on the container move between pages. Leaving the last page, or pressing
 * Back, opens MainActivity and closes this screen.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

/**
 * 引导页: the guide's pages, one at a time; a tap or a swipe to the left turns to the next, a swipe
 * to the right back; past the last page, or on Back, the app opens on home.
 */
public class SwitchViewActivity extends Activity implements OnClickListener {

	private static final int[] PAGES = { R.id.guid_0, R.id.guid_1, R.id.guid_2, R.id.guid_3 };

	/**
	 * Index into PAGES of the visible page; only show changes it.
	 */
	private int current = 0;

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		gestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The detector can report a fling without its starting event, and such a fling is
				// not handled.
				if (e1 == null) {
					return false;
				}
				// A finger that ends left of where it started is a swipe to the left. Any other
				// fling goes back one page, but never before page 0.
				if (e2.getX() < e1.getX()) {
					next();
				} else if (current > 0) {
					show(current - 1);
				}
				return true;
			}

		});

		View scrollLayout = findViewById(R.id.ScrollLayout);
		scrollLayout.setOnClickListener(this);
		scrollLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}

		});
		show(0);
	}

	@Override
	public void onClick(View v) {
		next();
	}

	private void next() {
		// With four pages, next from index 2 shows page 3, while next from 3 leaves the guide.
		if (current < PAGES.length - 1) {
			show(current + 1);
		} else {
			home();
		}
	}

	@Override
	public void onBackPressed() {
		home();
	}

	// 进入首页
	private void home() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP clears the activities above an existing MainActivity, and finish removes the
		// guide so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void show(int index) {
		current = index;
		for (int i = 0; i < PAGES.length; i++) {
			// Every other page is GONE rather than INVISIBLE, so hidden pages take no space.
			findViewById(PAGES[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
	}
}
