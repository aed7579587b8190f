package cn.com.ralveren.child.module.security;
// PLACEHOLDER: compile-only, to be replaced by the real class

import cn.com.ralveren.child.*;

public class SecurityFragment extends RefreshableFragment {
	@Override
	protected int getLayoutId() { return 0; }
}
