/*
 * Renders MessageActivity's chat rows from a list that arrives newest first. Each position is
 * mirrored with getCount() - position - 1, so the oldest message is at the top. A row's layout
 * depends on the message's type (0 text, 1 picture, 2 voice) and its source flag: true uses the
 * right-hand layout and the signed-in user's avatar. The two avatar views are reloaded in
 * notifyDataSetChanged and their drawables are copied into every row. Voice clips are downloaded
 * once into local storage and played with MediaPlayer.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.download.DownloadAsyncTask;
import cn.com.ralveren.child.util.DateUtils;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends AbstractAdapter {

	/**
	 * Off-screen holders for the two avatars: srcImage holds the other user's and targetImage the
	 * signed-in user's. Rows copy their current drawables rather than loading images themselves.
	 */
	private ImageView srcImage;
	private ImageView targetImage;

	public MessageAdapter(Context context) {
		super(context);
		srcImage = new ImageView(context);
		targetImage = new ImageView(context);
	}

	@Override
	public int getItemViewType(int position) {
		// Encodes type and side as type * 2, plus 1 for the left-hand side. Types 0 to 2 therefore
		// map to 0 to 5, matching the six view types; for example, a received voice message gives
		// 2 * 2 + 1 = 5.
		JSONullableObject object = getList().get(getCount() - position - 1);
		int type = object.getInt("type");
		boolean source = object.getBoolean("source");
		return source ? type * 2 : type * 2 + 1;
	}

	@Override
	public int getViewTypeCount() {
		return 3 * 2;
	}

	public void notifyDataSetChanged(int userType, long userId) {
		// The signed-in user's avatar folder follows the session role. For the other user,
		// userType 0 selects "teacher" and any other value "parents".
		Helper.displayImage(targetImage, Session.getInstance().isTeacher() ? "teacher" : "parents", Session.getInstance().getAuthedId(), 0L);
		Helper.displayImage(srcImage, userType == 0 ? "teacher" : "parents", userId, 0L);
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final JSONullableObject object = getList().get(getCount() - position - 1);
		boolean showTimeGroup;
		// A date header is shown only when this message was sent more than ten minutes (600000 ms)
		// after the row above it. The row above is at index getCount() - position in the list, and
		// the first row never gets a header.
		if (position == 0) {
			showTimeGroup = false;
		} else {
			JSONullableObject objectLast = getList().get(getCount() - position);
			if (object.getLong("timeSend") - objectLast.getLong("timeSend") > 10 * 60 * 1000) {
				showTimeGroup = true;
			} else {
				showTimeGroup = false;
			}
		}
		int type = object.getInt("type");
		boolean source = object.getBoolean("source");
		ViewHolder holder;
		// A recycled view always has the same view type, so the holder already has the description
		// widget that this message type needs.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				if (source) {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_text_right, null);
				} else {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_text_left, null);
				}
				holder.descriptionText = (TextView) convertView.findViewById(R.id.message_description);
				break;
			case 1:
				if (source) {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_image_right, null);
				} else {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_image_left, null);
				}
				holder.descriptionImage = (ImageView) convertView.findViewById(R.id.message_description);
				break;
			case 2:
				if (source) {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_voice_right, null);
				} else {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_voice_left, null);
				}
				holder.descriptionButton = (Button) convertView.findViewById(R.id.message_description);
				break;
			}
			holder.image = (ImageView) convertView.findViewById(R.id.message_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.message_name);
			// Sender name and per-message time are hidden, though they are still filled in below.
			holder.nameText.setVisibility(View.GONE);
			holder.timeText = (TextView) convertView.findViewById(R.id.message_time);
			holder.timeText.setVisibility(View.GONE);
			holder.timeGroupText = (TextView) convertView.findViewById(R.id.message_time_group);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (showTimeGroup) {
			holder.timeGroupText.setText(DateUtils.format(object.getLong("timeSend"), "MM月dd日 HH:mm"));
			holder.timeGroupText.setVisibility(View.VISIBLE);
		} else {
			holder.timeGroupText.setVisibility(View.GONE);
		}
		holder.nameText.setText(object.getString("userNameFrom"));
		// Tapping the avatar opens the sender's page, using the sender's own user type and id.
		holder.image.setOnClickListener(new HomeClickListener(super.getContext(), object.getInt("userTypeFrom"), false, object.getLong("userIdFrom")));
		if (source) {
			holder.image.setImageDrawable(targetImage.getDrawable());
		} else {
			holder.image.setImageDrawable(srcImage.getDrawable());
		}
		switch (type) {
		case 0:
			holder.descriptionText.setText(object.getString("description"));
			break;
		case 1:
			Helper.displayImage(holder.descriptionImage, "message", object.getLong("id"), 0L);
			long createTime = object.getLong("createTime");
			final Long schoolId = object.getLong("schoolId");
			final List<String> picList = new ArrayList<String>();
			// The full-size picture URL carries createTime as a query value. The single-entry list
			// is handed to ImageActivity.
			picList.add(MainActivity.URL_FILE + "/" + schoolId + "/message/" + object.getLong("id") + ".png?time=" + createTime);
			holder.descriptionImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), ImageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("urlList", (Serializable) picList);
					intent.putExtra("index", 0);
					getContext().startActivity(intent);
				}
			});
			break;
		case 2:
			holder.descriptionButton.setText(object.getLong("voiceLength") + "\"");
			holder.descriptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					URL url = null;
					try {
						// The clip URL uses the session's school id. If the URL is malformed it
						// stays null.
						url = new URL(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/message/" + object.getLong("id") + ".amr");
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					File file = new File(Helper.getPath("message", object.getLong("id") + ".amr"));
					// A clip already cached under its message id plays at once. Otherwise it is
					// downloaded to that same path first, so later taps skip the download.
					if (file.exists()) {
						play(getContext(), file);
					} else {
						new DownloadAsyncTask(file, new DownloadAsyncTask.DownloadListener() {
							@Override
							public void downloaded(File file) {
								play(getContext(), file);
							}
						}).execute(url);
					}
				}
			});
			break;
		}
		holder.timeText.setText(DateUtils.format(object.getLong("timeSend"), "MM月dd日 HH:mm:ss"));
		return convertView;
	}

	private void play(Context context, File file) {
		// MediaPlayer.create returns null when the file cannot be opened. A successful player is
		// released once playback completes.
		MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		if (mediaPlayer == null) {
			Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show();
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}

	class ViewHolder {
		public ImageView image;
		public TextView nameText;
		public boolean from;
		public TextView descriptionText;
		public TextView timeText;
		public Button descriptionButton;
		public ImageView descriptionImage;
		public TextView timeGroupText;
	}

}
