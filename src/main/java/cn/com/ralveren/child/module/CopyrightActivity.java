package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;

/**
 * 版权声明: the school's copyright page
 */
public class CopyrightActivity extends RefreshableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate, which must already have set the layout from getLayoutId.
		WebView webView = (WebView) findViewById(R.id.copyright);
		webView.loadUrl(MainActivity.school.getCopyrightUrl());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_copyright;
	}

	@Override
	protected int getTitleId() {
		return R.string.copyright_title;
	}
}
