/*
 * Loads one row per student of the session's class from "/security/classes". Each row shows the
 * student's name with arrival and leaving times formatted by SecurityFragment.time. The
 * refreshable base asks for url, adapter, title, layout and list id, and the adapter is built only
 * once. The studentId sent to SecurityRecordActivity takes precedence there over the session's own
 * student.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

/**
 * Today's arrival and leaving of every student of the teacher's class; a row opens the student's swipes.
 */
public class SecurityClassesFragment extends RefreshableListFragment {

	private AbstractAdapter adapter;

	@Override
	protected String url() {
		// The class id is appended without URL encoding. It is read from the session on every
		// call, so a refresh follows a change of class.
		return "/security/classes?classesId=" + Session.getInstance().getClassesId();
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new SecurityClassesAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.security_classes;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_security_classes;
	}

	@Override
	protected int getListId() {
		return R.id.listview_security;
	}

	static class SecurityClassesAdapter extends AbstractAdapter {

		public SecurityClassesAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_security_classes, null);
				holder = new ViewHolder();
				holder.studentText = (TextView) convertView.findViewById(R.id.security_student);
				holder.reachText = (TextView) convertView.findViewById(R.id.reach);
				holder.leaveText = (TextView) convertView.findViewById(R.id.security_over);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final JSONullableObject object = getList().get(position);
			holder.studentText.setText(object.getString("studentName"));
			// A time of 0 means there is no swipe yet and shows as "--:--" after the label.
			holder.reachText.setText(SecurityFragment.time("到校", object.getLong("reachTime")));
			holder.leaveText.setText(SecurityFragment.time("离校", object.getLong("leaveTime")));
			// The listener captures this row's object, and a new listener replaces it on each
			// bind, so a recycled view opens the student it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), SecurityRecordActivity.class);
					intent.putExtra("studentId", object.getLong("studentId"));
					getContext().startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView studentText;
			public TextView reachText;
			public TextView leaveText;
		}
	}
}
