/*
 * Shows a single install image loaded from the school's install URL, with the global
 * "asset.version" value appended as the query string so that a version change yields a different
 * URL for ImageLoader.
 */
package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.widget.ImageView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

import com.nostra13.universalimageloader.core.ImageLoader;

public class InstallActivity extends RefreshableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView installImage = (ImageView) findViewById(R.id.install);
		ImageLoader.getInstance().displayImage(MainActivity.school.getInstallUrl() + "?" + Session.getInstance().getGlobal().getString("asset.version"),
				installImage, Helper.getDisplayImageOptionsInstance());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_install;
	}

	@Override
	protected int getTitleId() {
		return R.string.install;
	}
}
