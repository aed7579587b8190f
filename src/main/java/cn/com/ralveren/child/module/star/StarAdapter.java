/*
 * Binds each star entry to a row with its name and picture, and opens StarDetailActivity for a
 * tapped row. Widgets are found once per new row and cached as the view's tag.
 */
package cn.com.ralveren.child.module.star;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

public class StarAdapter extends AbstractAdapter {

	public StarAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.list_star, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.star_name);
			holder.image = (ImageView) convertView.findViewById(R.id.star_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONullableObject obj = getList().get(position);
		holder.nameText.setText(obj.getString("name"));
		// The picture is requested under the "star" kind by id, with the row's updateTime passed
		// along.
		Helper.displayImage(holder.image, "star", obj.getLong("id"), obj.getLong("updateTime"));
		// A new listener with the current position is set on every bind, so a recycled row never
		// opens an old position.
		convertView.setOnClickListener(new DetailClickListener(this, getContext(), position, StarDetailActivity.class));

		return convertView;
	}

	class ViewHolder {
		public TextView nameText;
		public ImageView image;
	}
}
