/*
 * Shows stars for the session's class in a pull-to-refresh grid. The grid gets the shared lazily
 * created adapter. Pulling down calls refresh() and pulling up calls refreshMore(). Results arrive
 * through ok(), which passes them to the base class and then releases the pull indicator.
 */
package cn.com.ralveren.child.module.star;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class StarFragment extends RefreshableListFragment {
	private AbstractAdapter adapter;
	
	private PullToRefreshGridView gridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The grid is looked up here instead of through getListId(), which returns 0 for this
		// fragment.
		gridView = (PullToRefreshGridView) view.findViewById(R.id.star_list);
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		gridView.setAdapter(getAdapter());

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				System.out.println("down............................");
				refresh();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				System.out.println("up............................");
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refreshMore();

			}
		});
		return view;
	}

	@Override
	public void ok(String data, boolean merge) {
		// The base class handles the data, including the merge flag, before the refresh indicator
		// is released.
		super.ok(data, merge); 
		// Guards against ok() arriving before onCreateView has set the grid.
		if(gridView != null){
			gridView.onRefreshComplete();
		}
		
	}
	
	
	@Override
	public int getTitleId() {
		return R.string.star;
	}

	@Override
	public AbstractAdapter getAdapter() {

		if (adapter == null) {
			adapter = new StarAdapter(this.getActivity());
		}
		return adapter;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_star;
	}

	@Override
	protected int getListId() {
		return 0;
	}

	@Override
	protected String url() {
		// Scoped to the session's current class; for classesId 5 the path is /star?classesId=5.
		return "/star?classesId=" + Session.getInstance().getClassesId();
	}
	
}
