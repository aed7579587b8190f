package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;

public class News3Fragment extends RefreshableListFragment {

	private AbstractAdapter adapter;

	@Override
	protected String url() {
		return "/news?type=3";
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new News3Adapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.news3;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_news3;
	}

	@Override
	protected int getListId() {
		return R.id.teacher_list;
	}

}
