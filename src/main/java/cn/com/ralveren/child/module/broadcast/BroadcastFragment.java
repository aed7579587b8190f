package cn.com.ralveren.child.module.broadcast;
// PLACEHOLDER: compile-only, to be replaced by the real class

import cn.com.ralveren.child.*;

public class BroadcastFragment extends RefreshableListFragment {
	@Override
	protected int getLayoutId() { return 0; }
	@Override
	protected String url() { return null; }
	@Override
	protected int getListId() { return 0; }
	@Override
	protected AbstractAdapter getAdapter() { return null; }
}
