package cn.com.ralveren.child.module.news;
// PLACEHOLDER: compile-only, to be replaced by the real class

import cn.com.ralveren.child.*;

public class News1Fragment extends RefreshableListFragment {
	@Override
	protected int getLayoutId() { return 0; }
	@Override
	protected String url() { return null; }
	@Override
	protected int getListId() { return 0; }
	@Override
	protected AbstractAdapter getAdapter() { return null; }
}
