/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small working replacement with
 * only the members the app calls. The menu lies behind the activity's content; showing it slides
 * the content aside by the behind width, and a horizontal swipe over the content opens or closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;

	public static final int SLIDING_CONTENT = 1;

	private View menu;
	private View content;
	private int behindWidth;
	private int touchModeAbove;
	private float fadeDegree;
	private boolean menuShowing;
	private float downX;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * The stub uses this degree to fade the content in showMenu, while SlidingMenu itself fades
	 * the menu behind.
	 */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setBehindWidth(int behindWidth) {
		this.behindWidth = behindWidth;
		if (menu != null) {
			menu.getLayoutParams().width = behindWidth;
			menu.requestLayout();
		}
	}

	/**
	 * Moves the activity's content into this view, which takes its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored here, while in SlidingMenu itself SLIDING_WINDOW slides the whole
		// window rather than only the content.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		menu = LayoutInflater.from(getContext()).inflate(res, this, false);
		addView(menu, 0, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
		menu.setVisibility(View.INVISIBLE);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * This stub switches at once, where SlidingMenu itself animates the slide.
	 */
	public void showMenu() {
		menuShowing = true;
		menu.setVisibility(View.VISIBLE);
		content.setTranslationX(behindWidth);
		content.setAlpha(1f - fadeDegree);
	}

	public void showContent() {
		menuShowing = false;
		menu.setVisibility(View.INVISIBLE);
		content.setTranslationX(0);
		content.setAlpha(1f);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			return menuShowing && downX > behindWidth;
		}
		return event.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& touchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			if (dx > 0) {
				showMenu();
			} else {
				showContent();
			}
		}
		return true;
	}
}
