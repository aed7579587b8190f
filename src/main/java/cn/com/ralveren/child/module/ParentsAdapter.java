/*
 * Renders one row per parent, filling name, mobile and photo from a JSONullableObject and wiring
 * the call, message and photo actions. A row is inflated once and then reused through a ViewHolder
 * stored as the view tag. School-wide visibility settings and the broadcast and weibo shortcuts
 * are applied only when a row is inflated, while per-row data and listeners are reapplied on every
 * call. The row whose id matches Session's authed id shows the self layout instead of the parents
 * layout. That self layout is hidden whenever no HomeFragment was given.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;

public class ParentsAdapter extends AbstractAdapter {

	/**
	 * Caches the row's child views so that reused rows skip findViewById.
	 */
	class ViewHolder {
		ImageView imageView;
		TextView nameText;
		TextView mobileText;
		ImageView callImage;
		ImageView messageImage;
		LinearLayout parentsLayout;
		LinearLayout parentsSelfLayout;
		ImageView selfMessageImage;
	}

	/**
	 * Opens the dialer with the number filled in. ACTION_DIAL waits for the user to press call, so
	 * no call permission is needed.
	 */
	class CallListener implements OnClickListener {

		private String phone;

		public CallListener(String phone) {
			this.phone = phone;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			getContext().startActivity(intent);
		}

	}

	/**
	 * May be null; then photo capture, the shortcuts and the self layout are all disabled.
	 */
	private HomeFragment homeFragment;

	public static ParentsAdapter newInstance(HomeFragment fragment, Context context) {
		return new ParentsAdapter(fragment, context);
	}

	public ParentsAdapter(HomeFragment fragment, Context context) {
		super(context);
		this.homeFragment = fragment;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_parents, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.parents_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.parents_name);
			holder.mobileText = (TextView) convertView.findViewById(R.id.parents_mobile);
			holder.callImage = (ImageView) convertView.findViewById(R.id.parents_call);
			holder.messageImage = (ImageView) convertView.findViewById(R.id.parents_message);
			holder.parentsLayout = (LinearLayout) convertView.findViewById(R.id.parents_layout);
			holder.parentsSelfLayout = (LinearLayout) convertView.findViewById(R.id.parents_self_layout);
			holder.selfMessageImage = (ImageView) convertView.findViewById(R.id.home_message);
			
			// Applied only at inflation, so a change to the school's settings reaches only rows
			// created after it.
			if (MainActivity.school.isMobileVisible()) {
				holder.mobileText.setVisibility(View.VISIBLE);
				holder.callImage.setVisibility(View.VISIBLE);
			} else {
				holder.mobileText.setVisibility(View.GONE);
				holder.callImage.setVisibility(View.GONE);
			}
			if (MainActivity.school.isMessageAvailable()) {
				holder.messageImage.setVisibility(View.VISIBLE);
				holder.selfMessageImage.setVisibility(View.VISIBLE);
			} else {
				holder.messageImage.setVisibility(View.GONE);
				holder.selfMessageImage.setVisibility(View.GONE);
			}

			// Both shortcuts switch MainActivity to the matching item; they do nothing without a
			// HomeFragment.
			ImageView broadcastImage = (ImageView) convertView.findViewById(R.id.home_broadcast);
			broadcastImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (homeFragment != null) {
						homeFragment.getMainActivity().selectItem(R.string.broadcast);
					}
				}
			});
			ImageView weiboImage = (ImageView) convertView.findViewById(R.id.home_weibo);
			weiboImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (homeFragment != null) {
						homeFragment.getMainActivity().selectItem(R.string.weibo);
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Any exception while filling the row is printed, and the row is returned with whatever
		// fields were set before the failure.
		try {
			final JSONullableObject object = getList().get(position);
			if (homeFragment != null) {
				// Photo capture uses this row's parent id; the listener is attached only when a
				// HomeFragment is present.
				holder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						homeFragment.captureParents(getContext(), object.getLong("id"));
					}
				});
			}
			Helper.displayImage(holder.imageView, "parents", object.getLong("id"), object.getLong("updateTime"));
			holder.nameText.setText(object.getString("displayName"));
			holder.mobileText.setText(object.getString("mobile"));
			// A new CallListener is made on each bind, so a recycled row dials its current parent
			// and not the row it last showed.
			holder.mobileText.setOnClickListener(new CallListener(object.getString("mobile")));
			holder.callImage.setOnClickListener(new CallListener(object.getString("mobile")));
			holder.messageImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), MessageActivity.class);
					intent.putExtra("userType", 1);
					intent.putExtra("userId", object.getLong("id"));
					intent.putExtra("userName", object.getString("displayName"));
					getContext().startActivity(intent);
				}
			});

			// Only the signed-in user's own photo is clickable. For example, with authed id 42,
			// the row with id 42 shows the self layout and a clickable photo, while the row with
			// id 7 shows the parents layout and an unclickable photo.
			boolean imageChangeable = false;
			// 判断是自己还是家长，并显示隐藏框
			if (Session.getInstance().getAuthedId() == object.getLong("id")) {
				imageChangeable = true;
				holder.parentsSelfLayout.setVisibility(View.VISIBLE);
				holder.parentsLayout.setVisibility(View.GONE);
			} else {
				holder.parentsSelfLayout.setVisibility(View.GONE);
				holder.parentsLayout.setVisibility(View.VISIBLE);
			}
			// 不在主页时隐藏自己的操作栏
			if (homeFragment == null) {
				// Overrides the choice above, so outside the home page even the user's own row
				// shows neither layout of self actions.
				holder.parentsSelfLayout.setVisibility(View.GONE);
			}
			// Set on every bind, because a recycled row may have belonged to a different user.
			if (imageChangeable)
				holder.imageView.setClickable(true);
			else
				holder.imageView.setClickable(false);

			// The self message icon opens the session list rather than a chat with one person.
			holder.selfMessageImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), MessageSessionActivity.class);
					getContext().startActivity(intent);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
