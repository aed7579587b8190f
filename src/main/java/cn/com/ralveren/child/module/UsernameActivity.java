/*
 * Lets the logged-in user change their username, which must be a mobile number typed twice. Submit
 * validates both fields and then sends the new number to the parents or teacher endpoint that
 * matches the session type. A body of "true" means success, and the screen closes and opens
 * LoginActivity so the user signs in again. Any other 200 body means the number is taken, and any
 * other response is shown as a failure.
 */
package cn.com.ralveren.child.module;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.LoginActivity;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

public class UsernameActivity extends RefreshableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final TextView newText = (TextView) findViewById(R.id.username_new);
		final TextView newReText = (TextView) findViewById(R.id.username_new_re);

		Button button = (Button) findViewById(R.id.username_submit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newUsername = newText.getText().toString();
				String newReUsername = newReText.getText().toString();

				// The checks run in order (new field empty, retype empty, not a mobile number,
				// mismatch), and only the first failing one shows an error.
				if (TextUtils.isEmpty(newUsername)) {
					newText.setError(getString(R.string.error_field_required));
				} else if (TextUtils.isEmpty(newReUsername)) {
					newReText.setError(getString(R.string.error_field_required));
				} else if (!Helper.isMobile(newUsername)) {
					newText.setError(getString(R.string.error_invalid_username));
				}else if (newUsername.equals(newReUsername)) {
					final ProgressDialog progressDialog = new ProgressDialog(UsernameActivity.this);
					progressDialog.setTitle("修改中...");
					progressDialog.show();

					// 3 selects the HTTP method used for the username update
					HttpAsyncTask task = new HttpAsyncTask(3,
							getRequestUrl(
									Session.getInstance().getType(),
									Session.getInstance().getAuthedId()),
									new HttpAsyncTask.Callback() {

								@Override
								public void execute(HttpAsyncTask.Response response) {
									progressDialog.dismiss();
									// A null response or any non-200 code is treated as failure.
									if (response != null
											&& response.code == 200) {
										// Only the exact body "true" counts as success; "false" or
										// any other text shows the number-taken message.
										if ("true".equals(response.content)) {
											Toast.makeText(UsernameActivity.this,
													"号码修改成功，请重新登陆", Toast.LENGTH_SHORT)
													.show();
											UsernameActivity.this.finish();
											
											progressDialog.setTitle("跳转中...");
											progressDialog.show();
											
											Intent intent = new Intent(UsernameActivity.this,
													LoginActivity.class);
											startActivity(intent);
											progressDialog.dismiss();
											
											
										} else {
											Toast.makeText(UsernameActivity.this,
													"号码已存在", Toast.LENGTH_SHORT)
													.show();
										}
									} else {
										Toast.makeText(UsernameActivity.this,
												"号码修改失败", Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
					// Sends the new number under the key "username" to the URL built by
					// getRequestUrl.
					task.execute("username", newUsername);

				} else {
					newReText
							.setError(getString(R.string.error_field_notmatch));
				}

			}
		});

		TextView cancelText = (TextView) findViewById(R.id.username_cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsernameActivity.this.finish();
			}
		});

	}

	@Override
	protected int getTitleId() {
		return R.string.username;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_username;
	}

	/**
	 * Session.PARENTS with id 42 gives URL_REST + "/parents/42/username"; every other session type
	 * goes to "/teacher/42/username".
	 */
	private static String getRequestUrl(int type, long id) {
		return MainActivity.URL_REST + (type == Session.PARENTS ? "/parents/" : "/teacher/") + id + "/username";
	}

}
