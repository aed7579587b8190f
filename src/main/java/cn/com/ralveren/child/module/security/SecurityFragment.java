/*
 * Lists the session student's days from "/security", each row with its date and the arrival and
 * leaving times. time formats one labelled clock time and is shared with SecurityClassesFragment,
 * so changing it changes both screens. The adapter is built lazily once and then reused.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current child's days at school, newest first, with the first and last swipe of each day.
 */
public class SecurityFragment extends RefreshableListFragment {

	private AbstractAdapter adapter;

	/**
	 * Returns the label, a space, and the hour and minute of an epoch-millisecond time. A time of
	 * 0 gives "--:--" instead; for example, time("到校", 0) is "到校 --:--".
	 */
	static String time(String label, long time) {
		return label + " " + (time == 0 ? "--:--" : DateUtils.format(time, "HH:mm"));
	}

	@Override
	protected String url() {
		return "/security?studentId=" + Session.getInstance().getStudentId();
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new SecurityAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.security;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_security;
	}

	@Override
	protected int getListId() {
		return R.id.listview_security;
	}

	static class SecurityAdapter extends AbstractAdapter {

		public SecurityAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_security, null);
				holder = new ViewHolder();
				holder.dateText = (TextView) convertView.findViewById(R.id.security_date);
				holder.reachText = (TextView) convertView.findViewById(R.id.reach);
				holder.leaveText = (TextView) convertView.findViewById(R.id.security_over);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONullableObject object = getList().get(position);
			// The date is formatted in the Chinese locale as month, day and weekday name. The
			// Chinese characters in the pattern are not pattern letters, so they are printed
			// literally. 到校 and 离校 below are the arrival and leaving labels.
			holder.dateText.setText(new SimpleDateFormat("MM月dd日 E", Locale.CHINA).format(new Date(object.getLong("date"))));
			holder.reachText.setText(time("到校", object.getLong("reachTime")));
			holder.leaveText.setText(time("离校", object.getLong("leaveTime")));
			return convertView;
		}

		class ViewHolder {
			public TextView dateText;
			public TextView reachText;
			public TextView leaveText;
		}
	}
}
