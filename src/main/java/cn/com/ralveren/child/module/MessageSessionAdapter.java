/*
 * Binds one conversation per row: the other party's avatar, their name with the unread count, the
 * last message text and the send time. Tapping a row opens MessageActivity for that party, passing
 * type, id and name.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.util.DateUtils;

/**
 * 消息会话：对方、最后一条消息、时间、未读条数，点击进入聊天
 */
public class MessageSessionAdapter extends AbstractAdapter {

	public MessageSessionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// Rows are inflated once and their child views cached in a ViewHolder tag, then rebound
		// when the row is reused.
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_message_session, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.message_session_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.message_session_name);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.message_description);
			holder.dateText = (TextView) convertView.findViewById(R.id.message_session_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final JSONullableObject object = getList().get(position);
		final int userType = object.getInt("userType");
		// userType 0 selects the teacher image set; any other value selects parents.
		Helper.displayImage(holder.image, userType == 0 ? "teacher" : "parents", object.getLong("userId"), 0L);
		int unreaded = object.getInt("unreaded");
		// A positive unread count is added in brackets after the name, so unreaded 3 gives the
		// userName followed by (3). A count of zero shows the name alone.
		holder.nameText.setText(unreaded > 0 ? object.getString("userName") + " (" + unreaded + ")" : object.getString("userName"));
		holder.descriptionText.setText(object.getString("description"));
		// timeSend is read as a long and formatted with a month, day, hour and minute pattern.
		holder.dateText.setText(DateUtils.format(object.getLong("timeSend"), "MM月dd日 HH:mm"));
		// Set on every bind, so a recycled row opens the conversation it now shows. object and
		// userType are final so that the listener can capture them.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), MessageActivity.class);
				intent.putExtra("userType", userType);
				intent.putExtra("userId", object.getLong("userId"));
				intent.putExtra("userName", object.getString("userName"));
				getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * The cached child views of one row, stored as the row view's tag.
	 */
	class ViewHolder {
		public ImageView image;
		public TextView nameText;
		public TextView descriptionText;
		public TextView dateText;
	}
}
