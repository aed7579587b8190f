/*
 * Hosts two tabs, the user's curriculum at index 0 and electives at index 1, switching child
 * fragments inside R.id.main_fragment. Tab headers live in TopViewItem, a static singleton whose
 * view arrays are rebound to this fragment's views by initViews on each onCreateView.
 * setTabSelection resets both headers, hides every child already created, styles the chosen
 * header, and then either adds the child on its first visit, creating it lazily and caching it in
 * fragmentMap by index, or shows the cached one, all in one committed transaction. refresh
 * forwards to every cached child while this fragment is resumed.
 */
package cn.com.ralveren.child.module.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.curriculum.CurriculumFragment;
import cn.com.ralveren.child.module.elective.ElectiveChooseActivity;
import cn.com.ralveren.child.module.elective.ElectiveFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CourseFragment extends RefreshableFragment implements View.OnClickListener {

	private Bundle args = new Bundle();
	/**
	 * Both are static, so they are shared by all instances and hold whatever the latest
	 * onCreateView and setTabSelection stored.
	 */
	private static FragmentManager fragmentManager;
	private static FragmentTransaction transaction;
	/**
	 * Keys are tab indexes 0 and 1, each filled the first time its tab is selected.
	 */
	private Map<Integer, Fragment> fragmentMap;
	private Fragment newFragment;
	private TopViewItem item;

	private ImageView changeImage;
	private ImageView electiveImg;
	private LinearLayout head_change;
	private RelativeLayout course_head;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course, container, false);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) v.getContext()).menu.showMenu();
			}
		};
		course_head = (RelativeLayout) view.findViewById(R.id.course_head);
		TextView title = (TextView) view.findViewById(R.id.head_title);
		// A title id of 0 yields empty text instead of a resource lookup.
		title.setText(this.getTitleId() == 0 ? "" : getResources().getString(this.getTitleId()));
		ImageView drawer = (ImageView) view.findViewById(R.id.open_drawer);
		drawer.setOnClickListener(listener);
		item = TopViewItem.getInstance();
		this.initViews(view);
		this.fragmentMap = new HashMap<Integer, Fragment>();
		fragmentManager = getFragmentManager();
		// When the school has no electives or the user is a teacher, the tab switch is hidden and
		// the plain title shows, leaving only the curriculum tab reachable.
		if (!MainActivity.school.isElectiveAvailable() || Session.getInstance().isTeacher()) {
			head_change = (LinearLayout) view.findViewById(R.id.head_change);
			head_change.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
		}
		// Needs initViews and fragmentMap to be ready; selecting tab 0 here creates and adds the
		// curriculum fragment.
		setTabSelection(0);
		return view;
	}

	private void initViews(View v) {
		changeImage = (ImageView) v.findViewById(R.id.img_myCourse);
		electiveImg = (ImageView) v.findViewById(R.id.img_elective);
		// The arrays are aligned by index, so position i of linears_id, images_id and texts_id
		// belongs to the same tab.
		for (int i = 0; i < item.itemNum; ++i) {
			item.linears[i] = (LinearLayout) v.findViewById(item.linears_id[i]);
			item.linears[i].setOnClickListener(this);
			item.images[i] = (ImageView) v.findViewById(item.images_id[i]);
			item.texts[i] = (TextView) v.findViewById(item.texts_id[i]);
		}

	}

	@Override
	public void onClick(View v) {
		// Maps the clicked header's id to its tab index; clicking the tab that is already selected
		// re-runs the selection, which hides and then shows the same child.
		for (int i = 0; i < item.linears_id.length; i++) {
			if (v.getId() == item.linears_id[i]) {
				setTabSelection(i);
			}
		}
	}

	private void setTabSelection(int index) {
		this.clearSelection();
		transaction = fragmentManager.beginTransaction();
		this.hideFragments(transaction);
		item.texts[index].setTextColor(getResources().getColor(R.color.top_text_selected));
		if (index == 0) {
			item.texts[index].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_selected_left));
			item.images[index].setVisibility(View.VISIBLE);
			course_head.setBackgroundColor(getResources().getColor(R.color.white));
		}
		if (index == 1) {
			item.texts[index].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_selected_right));
			course_head.setBackgroundColor(getResources().getColor(R.color.head_bg));
			Date now = new Date();
			Session session = Session.getInstance();
			Date electiveBegin = session.getGlobal().getDate("elective.begin");
			Date electiveEnd = session.getGlobal().getDate("elective.end");
			// The elective icon is visible only when now is strictly between the session's
			// elective.begin and elective.end dates.
			if (now.after(electiveBegin) && now.before(electiveEnd)) {
				item.images[index].setVisibility(View.VISIBLE);
			} else {
				item.images[index].setVisibility(View.INVISIBLE);
			}
		}
		if (this.fragmentMap.get(index) == null) {
			if (index == 0) {
				CurriculumFragment fragment = new CurriculumFragment();
				// The curriculum child supplies the listener for the header image, so taps on that
				// image are handled by the child fragment.
				changeImage.setOnClickListener(fragment.changeImageListener);
				fragmentMap.put(index, fragment);
			}
			if (index == 1) {
				this.newFragment = new ElectiveFragment();
				electiveImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent i = new Intent();
						i.setClass(v.getContext(), ElectiveChooseActivity.class);
						CourseFragment.this.startActivity(i);

					}
				});
				fragmentMap.put(index, this.newFragment);
			}
			// Only a newly created child is added; from then on, showing the cached instance keeps
			// its state.
			transaction.add(R.id.main_fragment, this.fragmentMap.get(index));
		} else {
			transaction.show(this.fragmentMap.get(index));
		}
		// One commit applies the hides and the add or show together.
		transaction.commit();
	}

	private void clearSelection() {
		item.texts[0].setTextColor(getResources().getColor(R.color.top_text_unselected));
		item.texts[0].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_unselected_left));
		item.images[0].setVisibility(View.GONE);

		item.texts[1].setTextColor(getResources().getColor(R.color.top_text_unselected));
		item.texts[1].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_unselected_right));
		item.images[1].setVisibility(View.GONE);
	}

	private void hideFragments(FragmentTransaction transaction) {
		// Iterates keys 0 to size minus 1, which covers the map because tab 0 is always created
		// first, so the keys stay contiguous.
		for (int i = 0; i < fragmentMap.size(); i++) {
			if (this.fragmentMap.get(i) != null) {
				transaction.hide(this.fragmentMap.get(i));
			}
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.curriculum;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_course;
	}

	@Override
	protected String getUrl() {
		return null;
	}

	@Override
	public void refresh() {
		// 切换孩子或班级后，重新加载各标签页
		if (isResumed()) {
			// Only children already visited are refreshed; a tab never opened is built fresh when
			// it is first selected.
			for (Fragment fragment : fragmentMap.values()) {
				((RefreshableFragment) fragment).refresh();
			}
		}
	}

	@Override
	protected void ok(String response, boolean more) {

	}

	/**
	 * One instance is shared by every CourseFragment, and each onCreateView overwrites its view
	 * arrays; itemNum 2 sizes the arrays to match the two tabs' ids.
	 */
	static class TopViewItem {
		public int itemNum = 2;
		public ImageView[] images = new ImageView[itemNum];
		public TextView[] texts = new TextView[itemNum];
		public LinearLayout[] linears = new LinearLayout[itemNum];
		public int[] images_id = new int[] { R.id.img_myCourse, R.id.img_elective };
		public int[] linears_id = new int[] { R.id.mycourse_layout, R.id.elective_layout };
		public int[] texts_id = new int[] { R.id.text_mycourse, R.id.text_elective };
		public int[] layouts_id = new int[] { R.layout.fragment_curriculum, R.layout.fragment_elective };
		public static TopViewItem instance;

		public static TopViewItem getInstance() {
			// Created on the first call and reused after that.
			if (instance == null) {
				instance = new TopViewItem();
			}
			return instance;
		}
	}
}
