/*
 * Shows the news of type 1 with the type 0 screen's adapter and layout, under its own title.
 */
package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.R;

public class News1Fragment extends News0Fragment {

	@Override
	protected String url() {
		return "/news?type=1";
	}

	@Override
	protected int getTitleId() {
		return R.string.news1;
	}

}
