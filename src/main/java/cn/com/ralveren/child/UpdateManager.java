/*
 * Checks a server endpoint for a version code newer than the installed package's. If the user
 * confirms, it downloads the APK to external storage and opens the installer. check starts the
 * flow, and download is reached only from the dialog button. destroy cancels the download and
 * closes the progress dialog, so it belongs in the owning screen's teardown.
 */
package cn.com.ralveren.child;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import cn.com.ralveren.child.module.download.DownloadAsyncTask;

import java.io.File;
import java.net.URL;

/**
 * 版本更新: asks the server for the newest version and offers its download when it is newer
 * than this app.
 */
public class UpdateManager {

	private Context context;

	private ProgressDialog progressDialog;

	private DownloadAsyncTask downloadAsyncTask;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * @param notify whether to say so when this app is already the newest
	 */
	public void check(final boolean notify) {
		new HttpAsyncTask(MainActivity.URL_REST + "/version", new HttpAsyncTask.Callback() {

			@Override
			public void execute(HttpAsyncTask.Response response) {
				// Any answer other than 200 ends the check silently, even with notify set; this
				// includes code 0, when no response came back.
				if (response.code != 200) {
					return;
				}
				JSONullableObject version = new JSONullableObject(response.content);
				// If the installed version cannot be read it stays 0, so any positive server
				// version is offered.
				int versionCode = 0;
				try {
					versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Compares integer codes, not names. For example, server 12 against installed 11
				// shows the dialog, while 11 against 11 shows only the toast, and only when notify
				// is true.
				if (version.getInt("versionCode") > versionCode) {
					new AlertDialog.Builder(context)
					.setTitle("发现新版本 " + version.getString("versionName"))
					.setMessage(version.getString("description"))
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							download();
						}
					})
					.setNegativeButton("以后再说", null)
					.show();
				} else if (notify) {
					Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
		}).execute();
	}

	private void download() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("下载中...");
		progressDialog.show();
		// The file name is fixed, so every download writes to the same path.
		File file = new File(Environment.getExternalStorageDirectory() + "/child/child.apk");
		downloadAsyncTask = new DownloadAsyncTask(file, new DownloadAsyncTask.DownloadListener() {

			@Override
			public void downloaded(File file) {
				progressDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK lets the installer start even when context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		try {
			downloadAsyncTask.execute(new URL(MainActivity.URL_FILE + "/child.apk"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no download was started, since both fields are still null then.
	 */
	public void destroy() {
		if (downloadAsyncTask != null) {
			downloadAsyncTask.cancel(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
