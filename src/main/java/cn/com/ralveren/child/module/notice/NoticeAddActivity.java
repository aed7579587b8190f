/*
 * Composes and posts a new notice made of text, photos and an optional voice clip. Photos come
 * back from CaptureImageActivity through onActivityResult, are kept as files in fileList and are
 * shown in the grid. A VoiceTouchListener records using pathTemp and path and reports the clip
 * length, which reveals the play button. On submit, the content and push-target checks run first,
 * then each photo is scaled and rewritten to a new file. The text fields and a "pic" and optional
 * "voice" file map are then posted, and a 200 or 204 reply closes the screen.
 */
package cn.com.ralveren.child.module.notice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.module.VoiceTouchListener;
import cn.com.ralveren.child.util.ImageUtils;
import cn.com.ralveren.child.util.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NoticeAddActivity extends RefreshableActivity {
	/**
	 * Shown while photos are rewritten and uploaded; dismissed on any reply or on a failed write.
	 */
	ProgressDialog progressDialog;

	/** 通知描述 */
	private TextView descriptionText;
	/** 通知图片展示 */
	private GridView gridView;
	/** GridView图片适配器 */
	private ImageAdapter adapter;
	/** 通知关联的图片 */
	private List<File> fileList = new ArrayList<File>();
	
	/** 录音格式Temp */
	private String pathTemp = Environment.getExternalStorageDirectory() + "/child/child_temp.amr";

	/** 录音文件 */
	private String path = Environment.getExternalStorageDirectory() + "/child/child.amr";
	/** 语音长度 */
	private int voiceLength = 0;

	/** 选择图片 */
	private static final int CAPTURE_IMAGE = 1;

	private Button voiceButton;
	/**
	 * The label also holds the playback state: text starting with 播放 means idle, and anything else
	 * means a clip is playing. A long press offers to delete the clip.
	 */
	private Button voiceDisplayButton;
	/**
	 * Non-null only while a clip plays; stopPlay stops, releases and clears it.
	 */
	private MediaPlayer mediaPlayer;

	/** 是否推送家长 */
	private CheckBox pushParentsCheckBox;
	/** 是否推送老师 */
	private CheckBox pushTeacherCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		descriptionText = (TextView) findViewById(R.id.notice_add_description);
		gridView = (GridView) findViewById(R.id.notice_add_pic_grid);
		// The adapter's list holds the photos as URI strings for display, while fileList holds the
		// same photos as files for upload.
		gridView.setAdapter(adapter = new ImageAdapter(getApplicationContext()));

		pushParentsCheckBox = (CheckBox) findViewById(R.id.notice_add_push_to_parents);
		pushTeacherCheckBox = (CheckBox) findViewById(R.id.notice_add_push_to_teacher);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("保存中...");

		ImageView uploadImage = (ImageView) findViewById(R.id.notice_add_pic_add);
		uploadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NoticeAddActivity.this, CaptureImageActivity.class);
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		});

		ImageView submitImage = (ImageView) findViewById(R.id.notice_add_submit);

		submitImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String description = descriptionText.getText().toString();
				File voiceFile = new File(path);
				// A notice needs text, at least one photo, or a clip; a clip counts only when
				// voiceLength is nonzero and the file at path exists.
				if (TextUtils.isEmpty(description)
						&& (fileList == null || fileList.size() == 0)
						&& (voiceLength == 0 || !voiceFile.exists())) {
					// 内容、图片、语音均为空
					Toast.makeText(NoticeAddActivity.this, "公告内容、语音或图片必须输入一个", Toast.LENGTH_SHORT).show();
				} else if (!pushTeacherCheckBox.isChecked() && !pushParentsCheckBox.isChecked()) {
					Toast.makeText(NoticeAddActivity.this, "请至少选择一个推送对象", Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();

					List<File> list = new ArrayList<File>();
					if (fileList != null) {
						for (File file : fileList) {
							// Each photo goes through zoomImg with 800 and 600, and the result is
							// written to a file with a random UUID name under the notice path.
							Bitmap bitmap = ImageUtils.zoomImg(file.getPath(), 800, 600);
							File temp = new File(Helper.getPath("notice", UUID.randomUUID().toString()));
							// Missing parent directories are created before the write.
							if (!temp.getParentFile().exists()) {
								temp.getParentFile().mkdirs();
							}
							try {
								ImageUtils.write(bitmap, temp);
								list.add(temp);
							} catch (Exception e) {
								e.printStackTrace();
								progressDialog.dismiss();
								Toast.makeText(NoticeAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}

					Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
					// "pic" is always present, holding an empty list when no photos were added.
					fileMap.put("pic", list);

					// Uses the same test as the validation, so a clip that was deleted or never
					// recorded is not attached.
					if (voiceFile.exists() && voiceLength > 0) {
						List<File> voiceFileList = Arrays.asList(new File(path));
						fileMap.put("voice", voiceFileList);
					}

					// Fields follow as name/value pairs; with only parents checked and a clip of
					// length 5, it sends pushToTeacher "0", pushToParents "1" and voiceLength "5".
					new HttpAsyncTask(2, MainActivity.URL_REST + "/notice",
							new HttpAsyncTask.Callback() {
								@Override
								public void execute(HttpAsyncTask.Response response) {
									progressDialog.dismiss();
									if (response.code == 200 || response.code == 204) {
										Toast.makeText(NoticeAddActivity.this, "保存成功", Toast.LENGTH_SHORT)
												.show();
										NoticeAddActivity.this.finish();
									} else {
										Toast.makeText(NoticeAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
									}
								}
							}).setFileMap(fileMap).execute(
							"description",
							NoticeAddActivity.this.descriptionText.getText().toString(),
							"pushToTeacher",
							NoticeAddActivity.this.pushTeacherCheckBox.isChecked() ? "1" : "0",
							"pushToParents",
							NoticeAddActivity.this.pushParentsCheckBox.isChecked() ? "1" : "0",
							"voiceLength", Integer.toString(voiceLength));
				}
			}
		});

		voiceDisplayButton = (Button) findViewById(R.id.notice_add_voice_display);
		voiceDisplayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The label decides the action: 播放 starts the clip at path, and any other label
				// stops it.
				if (voiceDisplayButton.getText().toString().startsWith("播放")) {
					play(view.getContext(), new File(path));
				} else {
					stopPlay();
				}
			}
		});

		voiceDisplayButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				final File file = new File(path);

				// With no file at path the long press is still consumed, since it returns true,
				// but no dialog appears.
				if (file.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NoticeAddActivity.this);
					builder.setTitle("删除语音");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resetting voiceLength to 0 also keeps submission from treating a
							// clip as present.
							file.delete();
							voiceLength = 0;
							voiceDisplayButton.setVisibility(View.INVISIBLE);
							Toast.makeText(NoticeAddActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						}
					});

					builder.setNegativeButton("取消", null);
					builder.show();
				}

				return true;
			}
		});

		voiceButton = (Button) findViewById(R.id.notice_add_voice);
		voiceButton.setOnTouchListener(new VoiceTouchListener(this, voiceButton, pathTemp, path,
				new VoiceTouchListener.VoiceRecordedListener() {
					@Override
					public void recorded(int length) {
						// A length of 5 changes the label to 播放(5") and makes the button visible.
						voiceLength = length;
						voiceDisplayButton.setText("播放(" + length + "\")");
						voiceDisplayButton.setVisibility(View.VISIBLE);
					}
				}));
	}

	private void play(Context context, File file) {
		voiceDisplayButton.setText("停止(" + voiceLength + "\")");
		// create returns null when the file cannot be opened, and then nothing plays.
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		if (mediaPlayer != null) {
			mediaPlayer.start();
			// Playback that finishes on its own goes through stopPlay, which restores the 播放 label
			// and releases the player.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// The player is stopped and released before the activity is torn down.
		stopPlay();
		super.onDestroy();
	}

	private void stopPlay() {
		// Without a clip the button is hidden; otherwise the label is reset to 播放 with the length.
		if (voiceLength == 0) {
			voiceDisplayButton.setVisibility(View.GONE);
		} else {
			voiceDisplayButton.setText("播放(" + voiceLength + "\")");
			voiceDisplayButton.setVisibility(View.VISIBLE);
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 1 carries the captured image path in the "path" extra; that path is
		// added to fileList and, as a file URI, to the grid.
		if (resultCode == 1) {
			String path = data.getStringExtra("path");
			fileList.add(new File(path));
			
			adapter.getList().add(Uri.fromFile(new File(path)).toString());
			System.out.println(adapter.getList());
			adapter.notifyDataSetChanged();
			// The grid is resized after the new item is added, so the extra picture fits.
			UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_notice_add;
	}

	@Override
	protected int getTitleId() {
		return R.string.noticeAdd;
	}

}
