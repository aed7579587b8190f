/*
 * Keeps the ids of ticked electives in selectedCourseSet. The set is seeded from each row's
 * "checked" flag when the data is announced, and then follows the user's taps. setList starts a
 * fresh choice, and notifyDataSetChanged must be called after setList or after rows are appended,
 * because that is where the seeding happens. getView draws each checkbox from the set rather than
 * from the row, so a tap survives scrolling.
 */
package cn.com.ralveren.child.module.elective;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The electives open to the child; ticked rows are the choice ElectiveChooseActivity submits.
 */
public class ElectiveChooseAdapter extends AbstractAdapter {

	public Set<Long> selectedCourseSet = new HashSet<Long>();

	// rows already read into selectedCourseSet; later pages are appended to the list
	private int taken;

	public ElectiveChooseAdapter(Context context) {
		super(context);
	}

	@Override
	public void setList(List<JSONullableObject> list) {
		super.setList(list);
		selectedCourseSet.clear();
		taken = 0;
	}

	@Override
	public void notifyDataSetChanged() {
		// Only rows from index taken onward are read, so rows already read are not re-seeded over
		// the user's changes. For example, after a first page of 20 rows taken is 20, and a second
		// page of 10 rows reads only indexes 20 to 29.
		for (; getList() != null && taken < getList().size(); taken++) {
			if (getList().get(taken).getBoolean("checked")) {
				selectedCourseSet.add(getList().get(taken).getLong("id"));
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.list_elective_detail, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.electiveDetailCheck);
			holder.nameText = (TextView) convertView.findViewById(R.id.electiveDetailName);
			holder.timeText = (TextView) convertView.findViewById(R.id.electiveDetailTime);
			holder.personText = (TextView) convertView.findViewById(R.id.electiveDetailCurrentPerson);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONullableObject object = getList().get(position);
		final Long id = object.getLong("id");
		holder.nameText.setText(object.getString("name"));
		holder.timeText.setText(object.getString("time"));
		holder.personText.setText(object.getInt("currentPerson") + "/" + object.getInt("maxPerson"));
		// The old listener is removed first. Otherwise setChecked on a recycled checkbox would
		// fire it and add or remove the previous row's id.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(selectedCourseSet.contains(id));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the set changes here; the rows' "checked" flags stay as the server sent
				// them.
				if (isChecked) {
					selectedCourseSet.add(id);
				} else {
					selectedCourseSet.remove(id);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		public CheckBox checkBox;
		public TextView nameText;
		public TextView timeText;
		public TextView personText;
	}
}
