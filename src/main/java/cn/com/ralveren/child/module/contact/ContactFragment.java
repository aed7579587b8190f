/*
 * Shows one contact record, with its name, phone, email, address and logo, fetched from the
 * contact endpoint that getUrl returns. ok parses the response as a single JSON object and fills
 * the five views. Tapping the phone or email text hands the currently shown text to the dialer or
 * to an email app, so both actions use whatever ok last displayed.
 */
package cn.com.ralveren.child.module.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactFragment extends RefreshableFragment {

	private TextView nameView;
	private TextView phoneView;
	private TextView emailView;
	private TextView addressView;
	private ImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		this.nameView = (TextView) view.findViewById(R.id.contact_name);
		this.phoneView = (TextView) view.findViewById(R.id.contact_phone);
		this.emailView = (TextView) view.findViewById(R.id.contact_email);
		this.addressView = (TextView) view.findViewById(R.id.contact_address);
		this.imageView = (ImageView) view.findViewById(R.id.contact_image);
		this.phoneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; the call is placed only
				// if the user confirms it there.
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ContactFragment.this.phoneView.getText()));
				startActivity(phoneIntent);
			}
		});
		this.emailView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps and pre-fills
				// the recipient.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ContactFragment.this.emailView.getText()));
				startActivity(emailIntent);
			}
		});
		return view;

	}

	@Override
	public int getTitleId() {
		return R.string.contact;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_contact;
	}

	@Override
	public String getUrl() {
		return MainActivity.URL_REST + "/contact";
	}

	@Override
	protected void ok(String response, boolean more) {

		JSONullableObject json = new JSONullableObject(response);
		this.nameView.setText(json.getString("name"));
		this.phoneView.setText(json.getString("phone"));
		this.emailView.setText(json.getString("email"));
		this.addressView.setText(json.getString("address"));
		// The logo URL is built from id and updateTime, for example id 7 and updateTime 1000 give
		// URL_FILE + "/7/logo.png?time=1000"; a new updateTime yields a new URL, so a cached older
		// logo is not reused.
		ImageLoader.getInstance().displayImage(MainActivity.URL_FILE + "/" + json.getLong("id") + "/logo.png?time=" + json.getLong("updateTime"), this.imageView,
				Helper.getDisplayImageOptionsInstance());

	}

}
