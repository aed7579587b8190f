/*
 * Login screen with three exits: credential login, anonymous login and cancel. Credential login
 * validates the fields and posts them to /auth. It saves the first returned account's type and
 * schoolId, along with the typed username and password, in shared preferences. Helper.login then
 * performs the session login from those stored values. Anonymous login fills the Session with
 * school and global data and type ANONYMOUS directly. Both success paths broadcast ACTION_LOGINED
 * and finish, while cancel broadcasts ACTION_QUIT.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import java.util.List;

public class LoginActivity extends Activity implements View.OnClickListener, HttpAsyncTask.Callback {
	
	
	private EditText usernameEdit;
	private EditText passwordEdit;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("登录中...");
		ImageView logoLoginImage = (ImageView)findViewById(R.id.logo_login);
		logoLoginImage.setImageResource(MainActivity.school.getLogoLoginId());
		usernameEdit = (EditText)findViewById(R.id.login_username);
		passwordEdit = (EditText)findViewById(R.id.login_password);
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Prefills the username with the line number reported by TelephonyManager; the user can
		// still edit it.
		usernameEdit.setText(tm.getLine1Number());
		Button login = (Button)findViewById(R.id.login_button);
		login.setOnClickListener(this);
		Button loginAnonymous = (Button)findViewById(R.id.login_button_anonymous);
		loginAnonymous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				// Anonymous login sends only the school code. A failed status, or a reply without
				// rsessionid, just hides the dialog and leaves the screen open.
				new HttpAsyncTask(2, MainActivity.URL_REST + "/auth/anonymous", new HttpAsyncTask.Callback() {
					
					@Override
					public void execute(HttpAsyncTask.Response response) {
						progressDialog.hide();
						if(response != null && (response.code == 200 || response.code == 204)) {
							JSONullableObject json = new JSONullableObject(response.content);
							String id = json.getString("rsessionid");
							if(id != null) {
								Session session = Session.getInstance();
								session.setSchool(json.getObject("school"));
								session.setGlobal(json.getObject("global"));
								session.setId(json.getString("rsessionid"));
								session.setType(Session.ANONYMOUS);
								Intent intent = new Intent();
								intent.setAction(MainActivity.ACTION_LOGINED);
								sendBroadcast(intent);
								finish();
							}
						}
						
					}
				}).execute("schoolId", MainActivity.school.getCode());
			
			}
		});
		TextView cancelText = (TextView)findViewById(R.id.login_cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(MainActivity.ACTION_QUIT);
				// Cancelling broadcasts ACTION_QUIT and closes the screen without touching the
				// stored credentials or the Session.
				getApplicationContext().sendBroadcast(intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		UIUtils.closeKeyboard(this);
		boolean cancel = false;
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		// Both checks run before deciding, so both fields can show their errors at once; a
		// username containing @ is rejected with the invalid-email message.
		if(TextUtils.isEmpty(password)) {
			passwordEdit.setError(getString(R.string.error_field_required));
			cancel = true;
		}
		if(TextUtils.isEmpty(username)) {
			usernameEdit.setError(getString(R.string.error_field_required));
			cancel = true;
		} else if(username.contains("@")) {
			usernameEdit.setError(getString(R.string.error_invalid_email));
			cancel = true;
		}
		if(cancel) {
			Toast.makeText(this, "登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
		}else {
			progressDialog.show();
			// This activity is its own callback, so the reply arrives in execute below.
			new HttpAsyncTask(2, MainActivity.URL_REST + "/auth", this).execute("username", username, "password", password);
		}
	}


	@Override
	public void execute(HttpAsyncTask.Response response) {
		progressDialog.hide();
		// Only 200 is accepted here, whereas the other login paths also accept 204. A non-200
		// reply only hides the dialog, and a null or empty list shows the failure toast.
		if(response != null && response.code == 200) {
			List<JSONullableObject> array = JSONUtils.nullableList(response.content);
			if(array != null && array.size() != 0) {
				SharedPreferences.Editor spEditor = Helper.getSharedPreferences(this).edit();
				
				String username = usernameEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				
				// Only the first account in the list is used, and its type later picks the teacher
				// or parents endpoint in Helper.login.
				spEditor.putInt("type", array.get(0).getInt("type"));
				spEditor.putString("schoolId", array.get(0).getString("schoolId"));
				spEditor.putString("username", username);
				spEditor.putString("password", password);
				spEditor.commit();
				// The /auth reply only identifies the account; Helper.login reads the values just
				// committed to log in, so the commit must come first.
				Helper.login(LoginActivity.this, new LoginCallback() {
					
					@Override
					public void logined() {
						Intent intent = new Intent();
						intent.setAction(MainActivity.ACTION_LOGINED);
						sendBroadcast(intent);
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					
					@Override
					public void unlogin() {
						Toast.makeText(LoginActivity.this, "登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
					}
				});
			}else {
				Toast.makeText(this, "登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
