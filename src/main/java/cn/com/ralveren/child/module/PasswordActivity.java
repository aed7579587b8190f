/*
 * Lets the signed-in user change their password. Submit checks that all three fields are filled
 * and that the two new entries match, marking the first failing field with an error. It then sends
 * the old and new passwords to a parents or teacher password URL chosen by the session type. A 200
 * reply whose body is exactly "true" ends the session and opens the login screen; any other 200
 * body means the old password was rejected, and any other reply reports failure.
 */
package cn.com.ralveren.child.module;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpStatus;

import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.HttpAsyncTask.Callback;
import cn.com.ralveren.child.HttpAsyncTask.Response;
import cn.com.ralveren.child.LoginActivity;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

/**
 * 密码修改
 * 
 */
public class PasswordActivity extends RefreshableActivity {

	/**
	 * Every type other than Session.PARENTS goes to the teacher path. For example, a teacher with
	 * id 15 gets URL_REST + "/teacher/15/password".
	 */
	private static String getRequestUrl(int type, long id) {
		return MainActivity.URL_REST + (type == Session.PARENTS ? "/parents/" : "/teacher/") + id + "/password";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView oldText = (TextView) findViewById(R.id.password_old);
		final TextView newText = (TextView) findViewById(R.id.password_new);
		final TextView newReText = (TextView) findViewById(R.id.password_new_re);
		Button button = (Button) findViewById(R.id.password_submit);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPassword = oldText.getText().toString();
				String newPassword = newText.getText().toString();
				String newRePassword = newReText.getText().toString();
				// Checks run in field order and stop at the first problem, so only one error shows
				// at a time.
				if (TextUtils.isEmpty(oldPassword)) {
					oldText.setError(getString(R.string.error_field_required));
				} else if (TextUtils.isEmpty(newPassword)) {
					newText.setError(getString(R.string.error_field_required));
				} else if (TextUtils.isEmpty(newRePassword)) {
					newReText.setError(getString(R.string.error_field_required));
				} else if (newPassword.equals(newRePassword)) {
					// Each submission gets its own dialog, which is dismissed first thing in the
					// callback.
					final ProgressDialog progressDialog = new ProgressDialog(PasswordActivity.this);
					progressDialog.setTitle("修改中...");
					progressDialog.show();
					new HttpAsyncTask(3, getRequestUrl(Session.getInstance().getType(), Session
							.getInstance().getAuthedId()), new Callback() {
						@Override
						public void execute(Response response) {
							progressDialog.dismiss();
							// A null response is treated the same as a non-200 code and reported
							// as failure.
							if (response != null && response.code == HttpStatus.SC_OK) {
								// 修改成功
								if ("true".equals(response.content)) {
									// session注销
									Session.getInstance().destroy();
									// The session is destroyed before the login screen opens, so
									// the user must sign in again with the new password.
									Toast.makeText(PasswordActivity.this, "密码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
									// 关闭原始页面
									finish();
									progressDialog.setTitle("跳转中...");
									progressDialog.show();
									Intent intent = new Intent(PasswordActivity.this, LoginActivity.class);
									startActivity(intent);
									progressDialog.dismiss();
								} else {
									// The form stays open, so the user can retype the old password
									// and submit again.
									Toast.makeText(PasswordActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(PasswordActivity.this, "密码修改失败", Toast.LENGTH_SHORT).show();
							}
						}
					}).execute("codeOrgin", oldPassword, "codeNew", newPassword);
				} else {
					// Reached only when all fields are filled but the two new entries differ.
					newReText.setError(getString(R.string.error_field_notmatch));
				}
			}
		});

		TextView cancelText = (TextView) findViewById(R.id.password_cancel);
		cancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen without sending anything.
				finish();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_password;
	}

	@Override
	protected int getTitleId() {
		return R.string.password;
	}

}
