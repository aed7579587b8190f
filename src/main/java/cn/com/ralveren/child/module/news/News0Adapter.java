/*
 * Binds news items to list rows that show a title and an image. Row views are reused through a
 * ViewHolder kept in the view's tag. Each row opens its item through NewsClickListener with the
 * item's id. The image is loaded by Helper.displayImage, keyed on "news", the id and updateTime.
 */
package cn.com.ralveren.child.module.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

public class News0Adapter extends NewsAdapter {

	public News0Adapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// A new row is inflated and its child views cached in the tag; a recycled row reuses the
		// cached holder, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.list_news0, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.overview_content);
			holder.imageView = (ImageView) convertView.findViewById(R.id.overview_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONullableObject obj = getList().get(position);
		holder.titleView.setText(obj.getString("title"));

		convertView.setOnClickListener(new NewsClickListener(getContext(), obj.getLong("id")));
		Helper.displayImage(holder.imageView, "news", obj.getLong("id"), obj.getLong("updateTime"));

		return convertView;
	}

	class ViewHolder {
		public TextView titleView;
		public ImageView imageView;
	}
}
