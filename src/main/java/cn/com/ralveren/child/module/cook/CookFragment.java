/*
 * Shows the list fetched from "/cook", one row per entry with its name and creation day, and opens
 * CookDetailActivity for a tapped row. The refreshable base class asks this fragment for its url,
 * adapter, title, layout and list id. The adapter is made on the first request and the same
 * instance is returned on every later call, so data loaded into it is kept across calls.
 */
package cn.com.ralveren.child.module.cook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.util.DateUtils;

public class CookFragment extends RefreshableListFragment {

	private AbstractAdapter adapter;

	@Override
	protected String url() {
		return "/cook";
	}

	@Override
	protected AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new CookAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.cook;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cook;
	}

	@Override
	protected int getListId() {
		return R.id.menu_list;
	}

	private static class CookAdapter extends AbstractAdapter {

		public CookAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_cook, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.cook_name);
				holder.timeText = (TextView) convertView.findViewById(R.id.cook_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONullableObject obj = getList().get(position);
			holder.nameText.setText(obj.getString("name"));
			// createTime is in epoch milliseconds and only its calendar day is shown, as
			// yyyy-MM-dd; the time of day is dropped.
			holder.timeText.setText(DateUtils.format(obj.getLong("createTime"), "yyyy-MM-dd"));
			// The listener gets this adapter and the row position rather than the row's data. A
			// new listener is set on each bind, so a recycled view always refers to the position
			// it now shows.
			convertView.setOnClickListener(new DetailClickListener(this, getContext(), position, CookDetailActivity.class));

			return convertView;
		}

		class ViewHolder {
			public TextView nameText;
			public TextView timeText;
		}
	}

}
