/*
 * Shows the detail of one cook entry whose id arrives as the "id" long extra of the starting
 * intent. onCreate binds the views, builds the progress dialog and calls refresh immediately.
 * refresh shows the dialog, requests the entry by id and gives the dialog to the callback. The
 * response fills the title, the formatted creation time and an HTML description rendered in a
 * WebView.
 */
package cn.com.ralveren.child.module.cook;

import android.app.ProgressDialog;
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

public class CookDetailActivity extends RefreshableActivity {

	private TextView titleText;
	private TextView timeText;
	private WebView descriptionWeb;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.titleText = (TextView) findViewById(R.id.cook_title);
		this.timeText = (TextView) findViewById(R.id.cook_time);
		this.descriptionWeb = (WebView) findViewById(R.id.cook_description);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage("内容获取中...");
		// Must come after the views and the dialog exist, since refresh shows the dialog and the
		// callback writes into the views.
		refresh();

	}

	@Override
	public void refresh() {

		this.progressDialog.show();
		// The id comes from the intent extras, for example id 12 gives URL_REST + "/cook/12".
		new HttpAsyncTask(MainActivity.URL_REST + "/cook/" + getIntent().getExtras().getLong("id"), new AuthorizedCallback(this, this.progressDialog) {
			@Override
			public void logined(String response) {

				JSONullableObject json = new JSONullableObject(response);
				CookDetailActivity.this.titleText.setText(json.getString("name"));
				CookDetailActivity.this.timeText.setText(DateUtils.format(json.getLong("createTime")));
				CookDetailActivity.this.descriptionWeb.getSettings().setSupportZoom(true);
				// The description is rendered as HTML in UTF-8 with no base URL; the transparent
				// background lets the layout's background show behind it.
				CookDetailActivity.this.descriptionWeb.loadDataWithBaseURL(null, json.getString("description"), "text/html", "utf-8", null);
				CookDetailActivity.this.descriptionWeb.setBackgroundColor(Color.TRANSPARENT);
			}
		}).execute();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_cook;
	}

}
