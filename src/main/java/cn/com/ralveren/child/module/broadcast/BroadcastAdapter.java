/*
 * Fills each row of a broadcast list from a JSONullableObject taken from the inherited list: a
 * date, the scope, the title and description text, plus an optional voice clip and an optional
 * picture. Rows are recycled through a ViewHolder stored as the view's tag. Every row opens
 * BroadcastDetailActivity through DetailClickListener with its list position.
 */
package cn.com.ralveren.child.module.broadcast;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.VoiceClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BroadcastAdapter extends AbstractAdapter {
	public BroadcastAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		
		// A null convertView means there is no recycled row, so the layout is inflated once and
		// its child views are cached in a holder; later calls read the tag and skip every
		// findViewById.
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_broadcast, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.broadcast_date);
			holder.scopeText = (TextView) convertView.findViewById(R.id.broadcast_scope);
			holder.titleView = (TextView) convertView.findViewById(R.id.broadcast_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.broadcast_content);
			holder.voiceLayout = (RelativeLayout) convertView.findViewById(R.id.broadcast_list_voice_layout);
			holder.voiceImage = (ImageView) convertView.findViewById(R.id.broadcast_list_voice);
			holder.voiceProgressBar = (ProgressBar) convertView.findViewById(R.id.broadcast_list_voice_progressbar);
			holder.image = (ImageView) convertView.findViewById(R.id.broadcast_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// If reading any field fails, the error is printed and the row is still returned, keeping
		// whatever was bound before the failure.
		try {
			JSONullableObject object = getList().get(position);
			// createTime is read as epoch milliseconds and shown as month and day only, so a time
			// on March 5 renders as "03月05日".
			holder.dateView.setText(new SimpleDateFormat("MM月dd日").format(new Date(object.getLong("createTime"))));
			holder.scopeText.setText(BroadcastHelper.getScope(object));
			holder.titleView.setText(object.getString("title"));
			holder.contentView.setText(object.getString("description"));
			// A zero voiceLength hides the voice area with INVISIBLE rather than GONE, so it keeps
			// its space and row heights stay equal.
			if (object.getLong("voiceLength") == 0) {
				holder.voiceLayout.setVisibility(View.INVISIBLE);
			} else {
				holder.voiceLayout.setVisibility(View.VISIBLE);
				
				// The local cache file and the remote URL are both keyed by the broadcast id, and
				// the URL also uses the session's school id; for id 42 the file is "42.amr" and
				// the URL ends in "/broadcast/42/voice.amr".
				File file = new File(Helper.getPath("broadcast", object.getLong("id") + ".amr"));
				String url = MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/broadcast/" + object.getLong("id") + "/voice.amr";
				VoiceClickListener clickListener = new VoiceClickListener(super.getContext(),
						holder.voiceImage, holder.voiceProgressBar, null, object.getInt("voiceLength"), url, file);
				holder.voiceImage.setOnClickListener(clickListener);
				holder.voiceImage.setOnLongClickListener(clickListener);
			}
			// pic is read as a flag, where zero means no picture; otherwise the id and updateTime
			// are passed to Helper.displayImage.
			if (object.getLong("pic") == 0) {
				holder.image.setVisibility(View.INVISIBLE);
			} else {
				holder.image.setVisibility(View.VISIBLE);
				Helper.displayImage(holder.image, "broadcast", object.getLong("id"), 0, object.getLong("updateTime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This is set outside the try block, so a row stays clickable even when binding its fields
		// failed.
		convertView.setOnClickListener(new DetailClickListener(this, super.getContext(), position, BroadcastDetailActivity.class));
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView dateView;
		public TextView scopeText;
		public TextView titleView;
		public TextView contentView;
		public RelativeLayout voiceLayout;
		public ImageView voiceImage;
		public ProgressBar voiceProgressBar;
		public ImageView image;
	}
}
