package cn.com.ralveren.child.module.elective;
// PLACEHOLDER: compile-only, to be replaced by the real class

import cn.com.ralveren.child.*;

public class ElectiveFragment extends RefreshableFragment {
	@Override
	protected int getLayoutId() { return 0; }
}
