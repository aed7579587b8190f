/*
 * Shows the message sessions fetched from "/message/session" in a pull-to-refresh list. Every
 * refresh, whether from onStart or from pulling the list down, starts an HttpAsyncTask. Its
 * callback turns a 200 body into rows for MessageSessionAdapter, and it always ends the list's
 * refreshing state.
 */
package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ListView;

import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.HttpAsyncTask.Callback;
import cn.com.ralveren.child.HttpAsyncTask.Response;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.util.JSONUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * 消息会话
 * 
 */
public class MessageSessionActivity extends RefreshableActivity {

	/**
	 * Holds the rows parsed in ok; it is created in onCreate, so a response must not arrive before
	 * that.
	 */
	private MessageSessionAdapter adapter;

	private PullToRefreshListView listView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_message_session;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new MessageSessionAdapter(this);
		listView = (PullToRefreshListView) findViewById(R.id.message_session_list);
		listView.setAdapter(adapter);
		// Only a pull from the top starts a refresh; the list has no load-more from the bottom.
		listView.setMode(Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label is stamped before refresh runs, so it shows the abbreviated date and
				// time of this pull.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
				refresh();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads every time the activity becomes visible, so coming back from another screen
		// shows current sessions.
		refresh();
	}

	@Override
	public void refresh() {
		// setRefreshing shows the loading header for refreshes that did not start with a pull,
		// such as the one from onStart.
		if (listView != null)
			listView.setRefreshing();
		new HttpAsyncTask(getUrl(), new Callback() {
			@Override
			public void execute(Response response) {
				if (response != null) {
					// A null response, or any code other than 200 and 401, leaves the list
					// unchanged.
					switch (response.code) {
					case 200:
						ok(response.content);
						break;
					case 401:
						unauthorized();
						break;
					}
				}
				// Runs for every outcome, so the loading header closes even when the request gave
				// nothing usable.
				if (listView != null)
					listView.onRefreshComplete();
			}
		}).execute();
	}

	@Override
	protected String getUrl() {
		return MainActivity.URL_REST + "/message/session";
	}

	private void ok(String response) {
		System.out.println("ok...." + response);
		try {
			// If parsing throws, setList is skipped and the previous rows stay, but the adapter is
			// still notified below.
			List<JSONullableObject> rowList = JSONUtils.nullableList(response);
			System.out.println(rowList);
			adapter.setList(rowList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	private void unauthorized() {
	}

	@Override
	protected int getTitleId() {
		return R.string.messageSession;
	}

}
