package cn.com.ralveren.child.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.apache.http.HttpStatus;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.HttpAsyncTask.Callback;
import cn.com.ralveren.child.HttpAsyncTask.Response;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.SwitchViewActivity;
import cn.com.ralveren.child.UpdateManager;
import cn.jpush.android.api.JPushInterface;

/**
 * 更多
 * 
 */
public class MoreFragment extends RefreshableFragment {

	/**
	 * Taken from the inflated view in onCreateView and used by every listener and by refresh; it
	 * is null until the view exists.
	 */
	private Context context;

	private ProgressDialog progressDialog;

	private ProgressDialog feedbackProgressDialog;

	/**
	 * Kept for callers through getHandler and setHandler.
	 */
	private Handler handler;

	private TextView usernameText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		context = view.getContext();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("设置中...");

		usernameText = (TextView) view.findViewById(R.id.more_username);
		TextView usernameChangeText = (TextView) view.findViewById(R.id.more_username_change);
		usernameChangeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UsernameActivity.class);
				startActivity(intent);
			}
		});
		// The change link appears only when the current school allows username changes.
		// MainActivity.school must already be set when this view is built.
		if (MainActivity.school.isUsernameChangeable()) 
			usernameChangeText.setVisibility(View.VISIBLE);
		else
			usernameChangeText.setVisibility(View.GONE);

		// 消息推送
		SharedPreferences sp = Helper.getSharedPreferences(context);
		ToggleButton pushButton = (ToggleButton) view.findViewById(R.id.more_push);
		// Defaults to false, so a user who never touched the toggle sees push as off.
		pushButton.setChecked(sp.getBoolean("push", false));
		pushButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sp = Helper.getSharedPreferences(context);
				Editor editor = sp.edit();
				editor.putBoolean("push", isChecked);
				// commit writes synchronously, so the stored flag matches the toggle before push
				// is resumed or stopped and is read back when the view is next built.
				editor.commit();
				if (isChecked) {
					JPushInterface.resumePush(context);
				} else {
					JPushInterface.stopPush(context);
				}
			}
		});

		// 版本
		TextView versionText = (TextView) view.findViewById(R.id.more_version);
		try {
			PackageManager packageManager = context.getPackageManager();
			// Shows the versionName of the installed package. If that lookup fails, the text keeps
			// its layout value and the exception is only printed.
			versionText.setText(packageManager.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 使用协议
		TextView agreementText = (TextView) view.findViewById(R.id.more_agreement);
		agreementText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AgreementActivity.class);
				context.startActivity(intent);
			}
		});

		// 版权声明
		TextView copyrightText = (TextView) view.findViewById(R.id.more_copyright);
		copyrightText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CopyrightActivity.class);
				context.startActivity(intent);
			}
		});

		// 版本更新
		TextView updateText = (TextView) view.findViewById(R.id.t1);
		updateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new UpdateManager(context).check(true);
			}
		});
		
		//安装指南
		TextView installText = (TextView) view.findViewById(R.id.more_install);
		installText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, InstallActivity.class);
				context.startActivity(intent);
			}
		});

		// 反馈
		feedbackProgressDialog = new ProgressDialog(context);
		// One dialog is created per view and reused by every feedback submission.
		feedbackProgressDialog.setTitle("反馈中...");
		TextView feedbackText = (TextView) view.findViewById(R.id.more_feedback);
		feedbackText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText edit = new EditText(context);
				edit.setHint("反馈内容");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(edit);
				builder.setTitle("意见反馈");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String description = edit.getText().toString();
						// Empty input only shows a toast, and nothing is sent. The dialog closes
						// either way, because the positive button dismisses an AlertDialog.
						if (TextUtils.isEmpty(description)) {
							Toast.makeText(context, "无反馈内容", Toast.LENGTH_SHORT).show();
						} else {
							feedbackProgressDialog.show();
							// The progress dialog stays up until this callback runs.
							new HttpAsyncTask(2, MainActivity.URL_REST + "/feedback", new Callback() {
								@Override
								public void execute(Response response) {
									// hide rather than dismiss, so the same dialog can be shown
									// again for the next submission.
									feedbackProgressDialog.hide();
									// Both 200 OK and 204 No Content count as success; any other
									// code shows the failure toast.
									if (response.code == HttpStatus.SC_OK || response.code == HttpStatus.SC_NO_CONTENT) {
										Toast.makeText(context, "感谢您的反馈", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(context, "反馈失败", Toast.LENGTH_SHORT).show();
									}
								}
							}).execute("description", description);
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
				// Focus is requested after show, so typing goes straight into the feedback field.
				edit.requestFocus();
			}
		});

		TextView titleText = (TextView) view.findViewById(R.id.head_title);
		titleText.setText("更多");

		// 切换视图
		TextView switchText = (TextView) view.findViewById(R.id.TextView04);
		switchText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SwitchViewActivity.class);
				startActivity(intent);
			}
		});

		// 密码修改
		Button passwordButton = (Button) view.findViewById(R.id.more_password);
		passwordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PasswordActivity.class);
				startActivity(intent);
			}
		});

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.more_password_save);
		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving the password is not offered; a click only shows a toast.
				Toast.makeText(context, "暂未开放此功能", Toast.LENGTH_SHORT).show();

			}
		});

		return view;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String getUrl() {
		// No endpoint; refresh below reads local preferences instead.
		return null;
	}

	@Override
	protected void ok(String content, boolean more) {

	}

	@Override
	protected int getTitleId() {
		return R.string.fragment_more;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_more;
	}

	@Override
	public void refresh() {
		SharedPreferences sp = Helper.getSharedPreferences(context);
		// With no saved username, the null default leaves the label empty.
		usernameText.setText(sp.getString("username", null));
	}

}
