/*
 * Base for detail screens. Subclasses supply a layout, an optional title resource and an optional
 * URL, and override ok to receive the fetched text. onCreate sets the layout, makes the title and
 * back image finish the screen with a slide animation, and registers for the quit broadcast. Every
 * onStart calls refresh, which requests getUrl() and hands the body to ok through an
 * AuthorizedCallback.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class RefreshableActivity extends Activity {

	private Handler handler;
	
	/**
	 * Registered on the application context in onCreate and unregistered there in onDestroy.
	 */
	private BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain head_title and back views, or findViewById returns null and the
		// calls below throw.
		setContentView(getLayoutId());
		
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			
		};
		
		final TextView titleText = (TextView) findViewById(R.id.head_title);
		// -1 is the marker for "no title", and the generic detail string is shown instead.
		if (getTitleId() == -1) {
			titleText.setText(R.string.detail);
		} else {
			titleText.setText(getTitleId());
		}
		titleText.setOnClickListener(listener);

		ImageView backImage = (ImageView) findViewById(R.id.back);
		backImage.setOnClickListener(listener);
		
		getApplicationContext().registerReceiver(quitBroadcastReceiver,new IntentFilter(MainActivity.ACTION_QUIT));
	}

	protected int getTitleId() {
		return -1;
	}
	
	protected String getUrl() {
		// A null URL makes refresh do nothing.
		return null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen fetches the data again.
		refresh();
	}
	
	@Override
	protected void onDestroy() {
		getApplicationContext().unregisterReceiver(quitBroadcastReceiver);
		super.onDestroy();
	}
	
	public void refresh(AuthorizedCallback callback) {
		if (getUrl() != null) {
			HttpAsyncTask task = new HttpAsyncTask(getUrl(), callback);
			task.execute();
		}
	}
	
	public void refresh() {
		// Passes no ProgressDialog, and on success calls ok with checking set to false.
		refresh(new AuthorizedCallback(this, (ProgressDialog) null) {

			@Override
			public void logined(String text) {
				ok(text, false);
			}
			
		});
	}
	
	protected void ok(String text, boolean checking) {
		
	}

	protected abstract int getLayoutId() ;

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
