/*
 * Fragment counterpart of the paged pull-to-refresh list: the list view is found inside the view
 * built by the parent fragment, pull-down reloads page 0 and pull-up loads the next page.
 * Subclasses give the endpoint path, list view id and adapter. The page counter num is reset by
 * refresh() before the parent request is built, and incremented by refreshMore() before its own
 * request. Results arrive in ok(), which fills or extends the adapter's list and notifies it.
 */
package cn.com.ralveren.child;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.ralveren.child.util.JSONUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public abstract class RefreshableListFragment extends RefreshableFragment {

	/**
	 * num is the page number put in the URL; all is not read here.
	 */
	protected long num = 0, all = 0;
	protected PullToRefreshBase listView;

	/**
	 * Adds page and rows with '?' when the path has no query yet, else with '&'; for num 0 and
	 * rows 10, "list" gives URL_REST + "list?page=0&rows=10".
	 */
	protected String getUrl(String url) {
		if (url.indexOf('?') == -1)
			return MainActivity.URL_REST + url + "?page=" + num + "&rows="
					+ row();
		else
			return MainActivity.URL_REST + url + "&page=" + num
					+ "&rows=" + row();
	}

	@Override
	protected String getUrl() {
		return getUrl(url());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// With a list id of 0 the view is returned untouched and listView stays null; ok() guards
		// against that.
		if (this.getListId() != 0) {
			// Looked up in the view returned by super.onCreateView, so the parent must inflate a
			// layout containing this id.
			PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) view
					.findViewById(getListId());
			pullToRefreshListView
					.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView.setAdapter(getAdapter());
			listView = pullToRefreshListView;
			System.out.println(pullToRefreshListView);
			pullToRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// 下拉刷新操作
							String label = DateUtils.formatDateTime(
									refreshView.getContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);

							// Do work to refresh the list here.
							refresh();

						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// 加载更多操作
							String label = DateUtils.formatDateTime(
									refreshView.getContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							refreshMore();
						}
					});
		}
		return view;
	}

	@Override
	public void refresh(AuthorizedCallback callback) {
		// Must be set before super.refresh so the parent's call to getUrl() sees page 0.
		num = 0L;
		super.refresh(callback);
	}

	@Override
	public void refresh() {
		num = 0L;
		super.refresh();
	}

	/**
	 * Rows per page; override to change the page size.
	 */
	protected long row() {
		return 10;
	}

	public void refreshMore() {
		// Advance the page before getUrl() reads num.
		num++;
		HttpAsyncTask task = new HttpAsyncTask(getUrl(),
				new AuthorizedCallback(this, this.listView) {

					@Override
					public void logined(String response) {
						System.out.println(response);
						// Appending mode: the new page is added after the rows already shown.
						RefreshableListFragment.this.ok(response, true);
					}
				});
		task.execute();
	}

	@Override
	protected void ok(String response, boolean refreshing) {
		if (listView != null) {
			// Ends the pull indicator first, so it stops even when parsing below fails.
			listView.onRefreshComplete();
		}
		try {
			List<JSONullableObject> moreTmp = JSONUtils.nullableList(response);
			List<JSONullableObject> orignal = getAdapter().getList();
			// A null adapter list is always replaced; otherwise true appends (e.g. 10 + 10 rows
			// gives 20) and false replaces the rows.
			if (orignal == null) {
				getAdapter().setList(moreTmp);
			} else if (refreshing) {
				orignal.addAll(moreTmp);
			} else {
				getAdapter().setList(moreTmp);
			}
			getAdapter().notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	protected abstract String url();

	protected abstract int getListId();

	protected abstract AbstractAdapter getAdapter();

}
