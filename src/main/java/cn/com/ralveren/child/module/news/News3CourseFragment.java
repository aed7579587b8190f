/*
 * Shows the same list as News3Fragment, from "/news?type=3"; only the title differs.
 */
package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.R;

/**
 * The third kind of news under the title of the school's courses.
 */
public class News3CourseFragment extends News3Fragment {

	@Override
	protected int getTitleId() {
		return R.string.news3_course;
	}

}
