/*
 * Shows the HTML description of one elective, whose id comes from the intent's "id" extra, in a
 * WebView. The loading dialog is shown before the request and is passed to its callback. When a
 * login screen started with REQUEST_CODE_LOGIN returns, the page is fetched again.
 */
package cn.com.ralveren.child.module.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;

public class CourseDetailActivity extends RefreshableActivity {

	private ProgressDialog progressDialog;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = (WebView) findViewById(R.id.courseDetail);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
		refresh();
	}

	@Override
	public void refresh() {
		progressDialog.show();
		// The id from the extras is appended to the elective path, so id 5 requests URL_REST +
		// "/elective/5".
		new HttpAsyncTask(MainActivity.URL_REST + "/elective/" + getIntent().getExtras().getLong("id"), new AuthorizedCallback(this, progressDialog) {
			@Override
			public void logined(String response) {
				JSONullableObject json = new JSONullableObject(response);
				CourseDetailActivity.this.webView.getSettings().setSupportZoom(true);
				CourseDetailActivity.this.webView.loadDataWithBaseURL(null, json.getString("description"), "text/html", "utf-8", null);
			}
		}).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked: any return from the login request triggers a reload, and
		// other request codes go to the superclass.
		if (requestCode == MainActivity.REQUEST_CODE_LOGIN) {
			refresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_course_detail;
	}

	@Override
	protected int getTitleId() {
		return R.string.electiveDetail;
	}

}
