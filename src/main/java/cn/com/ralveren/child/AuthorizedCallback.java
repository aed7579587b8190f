/*
 * Handles the result of an authenticated HTTP request for either an activity or a fragment that
 * can refresh itself. execute first stops whichever progress indicator was supplied. It then
 * routes on the status code: success goes to the subclass through logined(String), and 401 starts
 * a silent re-login from stored credentials that ends either in a refresh of the host or in the
 * login screen. Other codes show a toast, and all but 404 also dump the response body to a log
 * file.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileWriter;

public abstract class AuthorizedCallback implements HttpAsyncTask.Callback {
	
	/**
	 * Each constructor sets exactly one of activity and fragment; getActivity, logined() and
	 * unlogin use the activity when it is non-null and otherwise go through the fragment.
	 */
	private RefreshableActivity activity;
	private RefreshableFragment fragment;
	/**
	 * Only one of progressDialog and pullToRefreshBase is ever set, so execute null-checks both
	 * before stopping them.
	 */
	private ProgressDialog progressDialog;
	private PullToRefreshBase<?> pullToRefreshBase;
	
	public AuthorizedCallback(RefreshableFragment fragment, ProgressDialog progressDialog) {
		this.fragment = fragment;
		this.progressDialog = progressDialog;
	}
	
	public AuthorizedCallback(RefreshableFragment fragment, PullToRefreshBase<?> pullToRefreshBase) {
		this.fragment = fragment;
		this.pullToRefreshBase = pullToRefreshBase;
	}
	
	public AuthorizedCallback(RefreshableActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}
	
	public AuthorizedCallback(RefreshableActivity activity, PullToRefreshBase<?> pullToRefreshBase) {
		this.activity = activity;
		this.pullToRefreshBase = pullToRefreshBase;
	}
	public abstract void logined(String content);
	
	/**
	 * Runs after a successful re-login, so the host reloads through its own refresh().
	 */
	public void logined() {
		if(activity == null)fragment.refresh();
		else activity.refresh();
	}
	
	public void unlogin() {
		Intent intent = new Intent(activity == null ? fragment.getActivity() : activity, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_LOGIN);
	}
	
	@Override
	public void execute(HttpAsyncTask.Response response) {
		if(progressDialog != null)progressDialog.hide();
		if(pullToRefreshBase != null)pullToRefreshBase.onRefreshComplete();
		switch(response.code) {
		case 200:
		case 204:
			logined(response.content);
			break;
		case 401:
			// On 401 the stored credentials are replayed; on success ACTION_LOGINED is broadcast
			// before the host refreshes, and on failure the login screen is opened.
			Helper.login(getActivity(), new LoginCallback() {
				
				@Override
				public void logined() {
					Intent intent = new Intent();
					intent.setAction(MainActivity.ACTION_LOGINED);
					getActivity().sendBroadcast(intent);
					AuthorizedCallback.this.logined();
				}
				
				@Override
				public void unlogin() {
					AuthorizedCallback.this.unlogin();
				}
			});
			break;
		case 404:
			Toast.makeText(getActivity(), "接口不存在", Toast.LENGTH_SHORT).show();
			break;
		case 500:
			error(response.content);
			Toast.makeText(getActivity(), "数据获取异常", Toast.LENGTH_SHORT).show();
			break;
		default:
			error(response.content);
			Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	
	
	/**
	 * Each call creates or truncates child/error.log on external storage, so only the latest error
	 * body is kept; any write failure is printed and swallowed.
	 */
	private void error(String content) {
		try {
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/child/error.log"));
			writer.write(content);
			writer.flush();
			writer.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private Activity getActivity() {
		return activity == null ? fragment.getActivity() : activity;
	}
}
