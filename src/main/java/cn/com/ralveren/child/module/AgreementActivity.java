/*
 * Screen that loads the current school's agreement page, taken from MainActivity.school, into a
 * WebView under the agreement title.
 */
package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;

/**
 * 使用协议: the school's agreement page
 */
public class AgreementActivity extends RefreshableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate, which must already have set the layout from getLayoutId.
		WebView webView = (WebView) findViewById(R.id.agreement);
		webView.loadUrl(MainActivity.school.getAgreementUrl());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_agreement;
	}

	@Override
	protected int getTitleId() {
		return R.string.agreement;
	}
}
