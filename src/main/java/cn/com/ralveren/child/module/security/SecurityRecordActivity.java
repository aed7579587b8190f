/*
 * Lists one student's swipe records from "/security/record", each row showing the device time and
 * the device. The student comes from the studentId extra when the starting intent has one, as
 * SecurityClassesFragment sends; otherwise it comes from the session. The base activity reads url,
 * adapter, title, layout and list id, and the adapter is built once.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.DateUtils;

/**
 * A student's swipes, newest first: the student of extra studentId, or the current child when opened by push.
 */
public class SecurityRecordActivity extends RefreshableListActivity {

	private AbstractAdapter adapter;

	@Override
	protected String url() {
		// hasExtra decides, not the value, so an extra of 0 is still used as studentId 0.
		if (getIntent().hasExtra("studentId")) {
			return "/security/record?studentId=" + getIntent().getLongExtra("studentId", 0);
		}
		return "/security/record?studentId=" + Session.getInstance().getStudentId();
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (adapter == null) {
			// The activity itself serves as the adapter's context.
			adapter = new SecurityRecordAdapter(this);
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.security_record;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_security_record;
	}

	@Override
	protected int getListId() {
		return R.id.list_security_record;
	}

	static class SecurityRecordAdapter extends AbstractAdapter {

		public SecurityRecordAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_security_detail, null);
				holder = new ViewHolder();
				holder.timeText = (TextView) convertView.findViewById(R.id.deviceTime);
				holder.deviceText = (TextView) convertView.findViewById(R.id.device);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONullableObject object = getList().get(position);
			// deviceTime is shown with the DateUtils default pattern, yyyy-MM-dd HH:mm.
			holder.timeText.setText(DateUtils.format(object.getLong("deviceTime")));
			holder.deviceText.setText(object.getString("device"));
			return convertView;
		}

		class ViewHolder {
			public TextView timeText;
			public TextView deviceText;
		}
	}
}
