/*
 * Fetches the electives of the session's student and shows them in a list, one row per course with
 * its teacher, time and score, each opening CourseDetailActivity. onCreateView builds the adapter,
 * and the refreshable base class later passes the server's text to ok. So ok must not run before
 * the view is created, or the adapter is still null.
 */
package cn.com.ralveren.child.module.elective;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.course.CourseDetailActivity;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.URLUtils;

/**
 * The electives the current child has chosen, shown as a tab of CourseFragment.
 */
public class ElectiveFragment extends RefreshableFragment {

	private ElectiveAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		// A new adapter is made with each view, so every re-created view starts empty until the
		// next ok.
		adapter = new ElectiveAdapter(view.getContext());
		((ListView) view.findViewById(R.id.elective_list)).setAdapter(adapter);
		return view;
	}

	@Override
	protected String getUrl() {
		// The student id is added as the query parameter studentId, URL-encoded by URLUtils after
		// MainActivity.URL_REST plus "/elective/student".
		return URLUtils.url(MainActivity.URL_REST + "/elective/student", "studentId", Session.getInstance().getStudentId());
	}

	@Override
	protected void ok(String text, boolean checking) {
		// Text that is not a JSON array is set as a null list.
		adapter.setList(JSONUtils.nullableList(text));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_elective;
	}

	static class ElectiveAdapter extends AbstractAdapter {

		public ElectiveAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_elective, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.courseName);
				holder.teacherText = (TextView) convertView.findViewById(R.id.courseTeacher);
				holder.timeText = (TextView) convertView.findViewById(R.id.courseTime);
				holder.scoreText = (TextView) convertView.findViewById(R.id.courseScore);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONullableObject object = getList().get(position);
			holder.nameText.setText(object.getString("courseName"));
			// The Chinese prefixes label the teacher, class time and credit. The values are shown
			// as sent, with no formatting.
			holder.teacherText.setText("任课教师：" + object.getString("courseTeacher"));
			holder.timeText.setText("上课时间：" + object.getString("courseTime"));
			holder.scoreText.setText("学分：" + object.getString("courseScore"));
			// The listener gets this adapter and the row position, not the row's data.
			convertView.setOnClickListener(new DetailClickListener(this, getContext(), position, CourseDetailActivity.class));
			return convertView;
		}

		class ViewHolder {
			public TextView nameText;
			public TextView teacherText;
			public TextView timeText;
			public TextView scoreText;
		}
	}
}
