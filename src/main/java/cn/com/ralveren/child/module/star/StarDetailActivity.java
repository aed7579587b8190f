/*
 * Shows one star's name and HTML description, fetched by the id in the launching intent. onCreate
 * binds the views and the progress dialog, and refresh() shows the dialog and fills the views from
 * the response. A return from the login screen runs refresh() again.
 */
package cn.com.ralveren.child.module.star;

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

public class StarDetailActivity extends RefreshableActivity {
	private TextView nameText;
	private WebView descriptionWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nameText = (TextView) findViewById(R.id.star_name);
		
		descriptionWeb = (WebView) findViewById(R.id.star_description);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
		
	}
	
	private ProgressDialog progressDialog;

	/**
	 * Reads the id from the extras on each call and requests URL_REST + "/star/" + id.
	 */
	public void refresh() {
		Bundle bundle = getIntent().getExtras();
		Long id = bundle.getLong("id");
		progressDialog.show();	
		new HttpAsyncTask(MainActivity.URL_REST + "/star/"+id, 
				new AuthorizedCallback(this,progressDialog) {
					@Override
					public void logined(String data) {
						JSONullableObject object = new JSONullableObject(data);
						
						nameText.setText(object.getString("name"));
						// 设置支持缩放
						descriptionWeb.getSettings().setSupportZoom(true);
						// 注意下面的"text/html"参数
						descriptionWeb.loadDataWithBaseURL(null,object.getString("description") , "text/html",  "utf-8", null);
						// Transparent so the activity's own background shows behind the rendered
						// HTML.
						descriptionWeb.setBackgroundColor(Color.TRANSPARENT);
					}
				}).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for the login request code reloads the content, whatever the result code.
		// Other requests go to the base class.
		if (requestCode == MainActivity.REQUEST_CODE_LOGIN) {
			refresh();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_star;
	}

}
