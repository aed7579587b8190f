package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;

public class News2Fragment extends RefreshableListFragment {

	private AbstractAdapter adapter;

	@Override
	protected String url() {
		return "/news?type=2";
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new News2Adapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.news2;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_news2;
	}

	@Override
	protected int getListId() {
		return R.id.teach_list;
	}

}
