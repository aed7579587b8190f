/*
 * Displays one news item whose id comes from the starting intent. refresh() fetches it from the
 * REST news path. The AuthorizedCallback's logined hook then fills in the title, the formatted
 * creation time and the HTML description. When the login screen returns with REQUEST_CODE_LOGIN,
 * the fetch runs again.
 */
package cn.com.ralveren.child.module.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.util.DateUtils;

public class NewsDetailActivity extends RefreshableActivity {
	private TextView titleText;
	private TextView timeText;
	private WebView descriptionWeb;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleText = (TextView) findViewById(R.id.news_title);
		timeText = (TextView) findViewById(R.id.news_time);
		// refresh writes into these fields, so they must be assigned before it runs.
		descriptionWeb = (WebView) findViewById(R.id.news_content);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
	}

	@Override
	public void refresh() {
		progressDialog.show();
		// The starting intent must carry a long "id" extra; it is read on every refresh, so a
		// repeated fetch loads the same item.
		new HttpAsyncTask(MainActivity.URL_REST + "/news/" + getIntent().getExtras().getLong("id"),
				new AuthorizedCallback(this, progressDialog) {
					@Override
					public void logined(String content) {
						JSONullableObject news = new JSONullableObject(content);
						titleText.setText(news.getString("title"));
						timeText.setText(DateUtils.format(news.getLong("createTime")));
						descriptionWeb.getSettings().setSupportZoom(true);
						// A null base URL loads the description as inline HTML in UTF-8, with zoom
						// enabled just before.
						descriptionWeb.loadDataWithBaseURL(null, news.getString("description"), "text/html", "utf-8", null);
						descriptionWeb.setBackgroundColor(Color.TRANSPARENT); // 设置背景透明，不然会有背景色
					}
				}).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return from login repeats the fetch; other request codes go to the base class.
		if (requestCode == MainActivity.REQUEST_CODE_LOGIN) {
			refresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_news;
	}
}
