/*
 * Binds one teacher object per row of the class's teacher list to a recycled row view. Each row's
 * widgets are cached in a ViewHolder kept as the view's tag. Rows come from the list the
 * AbstractAdapter holds and are read by position.
 */
package cn.com.ralveren.child.module.classmate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

/**
 * The class's teachers: name, course and photo; the photo opens the teacher's page.
 */
public class ClassmateTeacherAdapter extends AbstractAdapter {

	public ClassmateTeacherAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// A new row inflates the layout once and caches its three widgets. A recycled row reuses
		// the holder stored as its tag here.
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.list_classmate_teacher, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.classmate_teacher_name);
			holder.courseText = (TextView) convertView.findViewById(R.id.classmate_teacher_course);
			holder.image = (ImageView) convertView.findViewById(R.id.classmate_teacher_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONullableObject obj = getList().get(position);
		holder.nameText.setText(obj.getString("name"));
		holder.courseText.setText(obj.getString("courseName"));
		// The listener is replaced on every bind, so a recycled row never keeps the previous
		// teacher's id. The same id also keys the photo on the next line.
		holder.image.setOnClickListener(new HomeClickListener(getContext(), 0, true, obj.getLong("id")));
		// The photo is requested under the "teacher" kind by the teacher's id, with the row's
		// updateTime passed along.
		Helper.displayImage(holder.image, "teacher", obj.getLong("id"), obj.getLong("updateTime"));

		return convertView;
	}

	class ViewHolder {
		public TextView nameText;
		public TextView courseText;
		public ImageView image;
	}
}
