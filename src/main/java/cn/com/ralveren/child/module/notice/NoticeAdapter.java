/*
 * Renders notice rows with the creation date, class name, author name and avatar, description text
 * and a grid of attached pictures. Child views are cached in a ViewHolder stored in each row's
 * tag. Picture URLs are built from the file base, school id, notice id and picture index, with
 * createTime added as a query value. Tapping the avatar opens the author through
 * HomeClickListener; tapping the row starts NoticeDetailActivity with the notice id.
 */
package cn.com.ralveren.child.module.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticeAdapter extends AbstractAdapter {

	private ProgressDialog progressDialog;

	public NoticeAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_notice, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.notice_date);
			holder.titleView = (TextView) convertView.findViewById(R.id.notice_title);
			holder.classesView = (TextView) convertView.findViewById(R.id.notice_classes);
			holder.imageView = (ImageView) convertView.findViewById(R.id.notice_image);
			holder.contentView = (TextView) convertView.findViewById(R.id.notice_content);
			holder.gridView = (GridView) convertView.findViewById(R.id.notice_pic_grid);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		progressDialog = new ProgressDialog(super.getContext());
		progressDialog.setMessage("操作中...");

		// Declared final so the row click listener can read the notice id later.
		final JSONullableObject obj = getList().get(position);
		// Month, day and 24-hour time; a notice created on March 5 at 14:07 shows as 03月05日 14:07.
		SimpleDateFormat ft = new SimpleDateFormat("MM月dd日 HH:mm");
		holder.dateView.setText(ft.format(new Date(obj.getLong("createTime"))));
		holder.classesView.setText(obj.getString("classesName"));
		Long schoolId = obj.getLong("schoolId");
		// A createUserType of 1 selects the "parents" image category; any other value maps to
		// "teacher".
		String type = obj.getInt("createUserType") == 1 ? "parents" : "teacher";
		holder.titleView.setText(obj.getString("createUserName"));

		Helper.displayImage(holder.imageView, type, obj.getLong("createUserId"), obj.getLong("createUserUpdateTime"));
		holder.imageView.setOnClickListener(new HomeClickListener(getContext(), obj.getInt("createUserType"), false,
				obj.getLong("createUserId")));

		holder.contentView.setText(obj.getString("description"));
		int pic = obj.getInt("pic");
		long createTime = obj.getLong("createTime");
		List<String> picUrlList = new ArrayList<String>();
		// One URL per index from 0 to pic - 1; with pic 2 the grid gets 0.png and 1.png under the
		// notice's folder, and with pic 0 it stays empty.
		for (int i = 0; i < pic; i++) {
			picUrlList.add(MainActivity.URL_FILE + "/" + schoolId + "/notice/" + obj.getLong("id") + "/" + i
					+ ".png?time=" + createTime);
		}
		// A fresh ImageAdapter on every bind replaces any pictures left in the grid by a recycled
		// row.
		ImageAdapter adapter = new ImageAdapter(super.getContext());
		adapter.setList(picUrlList);
		holder.gridView.setAdapter(adapter);
		// Resized after the adapter is set, so the height follows this row's pictures and not a
		// recycled row's.
		UIUtils.setGridViewHeightBasedOnChildren(holder.gridView, 3);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
				intent.putExtra("id", obj.getLong("id"));
				getContext().startActivity(intent);
			}
		});

		return convertView;
	}

	class ViewHolder {
		public TextView dateView;
		public TextView titleView;
		public TextView classesView;
		public ImageView imageView;
		public TextView contentView;
		public GridView gridView;
	}

}
