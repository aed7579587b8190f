/*
 * Hides the soft keyboard, and sizes lists and grids to their full content, as a list or grid
 * inside a scroll view needs.
 */
package cn.com.ralveren.child.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UIUtils {

	public static void closeKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to hide from, so nothing is done.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Gives a list inside a scroll view the height of all its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Measure specs of 0 are unspecified, so each row takes its natural height. For
			// example, three rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * Gives a grid of the given column count the height of all its rows.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		// Only the first cell of each row is measured, so each row is taken to be as tall as its
		// first cell. For example, 7 items in 3 columns measure items 0, 3 and 6. columns must be
		// positive.
		for (int i = 0; i < adapter.getCount(); i += columns) {
			View item = adapter.getView(i, null, gridView);
			// a cell of fixed height keeps it, as the grid itself lays it out
			ViewGroup.LayoutParams cell = item.getLayoutParams();
			item.measure(0, cell != null && cell.height > 0 ? View.MeasureSpec.makeMeasureSpec(cell.height, View.MeasureSpec.EXACTLY) : 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = height;
		gridView.setLayoutParams(params);
	}
}
