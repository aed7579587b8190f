/*
 * Builds and submits a new broadcast with a required title, an optional description, pictures
 * taken through CaptureImageActivity, and one recorded voice clip. The VoiceTouchListener callback
 * sets voiceLength, and the play button, the delete dialog, the submit check and stopPlay all read
 * that value. On submit, each picture is rescaled into a new file. The pictures are attached under
 * "pic" and the clip under "voice", and the screen finishes on a 200 or 204 reply. mediaPlayer
 * exists only while a clip plays, and stopPlay releases it, including from onStop.
 */
package cn.com.ralveren.child.module.broadcast;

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
import cn.com.ralveren.child.Session;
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

public class BroadcastAddActivity extends RefreshableActivity {

	/**
	 * Request code passed when starting CaptureImageActivity.
	 */
	private static final int CAPTURE_IMAGE = 1;
	
	/**
	 * These are fixed files under external storage; submit, playback and deletion all use the clip
	 * at path, never pathTemp.
	 */
	private String pathTemp = Environment.getExternalStorageDirectory() + "/child/child_temp.amr";
	private String path = Environment.getExternalStorageDirectory() + "/child/child.amr";
	/**
	 * Set by the recorder callback; zero means there is no clip, and both the submit check and
	 * stopPlay treat it that way.
	 */
	private int voiceLength = 0;
	
	private TextView titleText;
	private TextView descriptionText;
	
	private CheckBox pushCheckBox;
	private CheckBox commentCheckBox;
	
	ProgressDialog progressDialog;
	
	private GridView gridView;
	private ImageAdapter adapter;
	
	/**
	 * Holds the original picture files in the order they were added, alongside the URI strings in
	 * the grid adapter.
	 */
	private List<File> fileList = new ArrayList<File>();
	
	private Button voiceButton;
	private Button voiceDisplayButton;
	
	private MediaPlayer mediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titleText = (TextView) findViewById(R.id.broadcast_add_title);
		descriptionText = (TextView) findViewById(R.id.broadcast_add_description);
		
		pushCheckBox = (CheckBox) findViewById(R.id.broadcast_add_push);
		commentCheckBox = (CheckBox) findViewById(R.id.broadcast_add_comment);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("保存中...");
		
		ImageView submitImage = (ImageView) findViewById(R.id.broadcast_add_submit);
		submitImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = titleText.getText().toString(), description = descriptionText.getText().toString();
				
				// The title is required: an empty title sets an error on the field and stops
				// before any other check.
				if (TextUtils.isEmpty(title)) {
					titleText.setError(getString(R.string.error_field_required));
				} else {
					File voiceFile = new File(path);
					// At least one of a description, a picture, or a voice clip must be given, and
					// a clip counts only if its length is nonzero and its file exists; a title
					// alone just shows the toast.
					if (TextUtils.isEmpty(description) && (fileList == null || fileList.size() == 0)
							&& (voiceLength == 0 || !voiceFile.exists()))  {
						Toast.makeText(BroadcastAddActivity.this, "广播内容、语音或图片必须输入一个", Toast.LENGTH_SHORT).show();
					} else {
						progressDialog.show();
						
						List<File> list = new ArrayList<File>();
						if (fileList != null) {
							for (File file : fileList) {
								// Each picture is scaled through zoomImg with 800 and 600 and
								// written to a new UUID-named file under the broadcast path, so
								// the originals are never touched and names cannot collide.
								Bitmap bm = ImageUtils.zoomImg(file.getPath(), 800, 600);
								
								File f = new File(Helper.getPath("broadcast", UUID.randomUUID().toString()));
								// The parent directory is created on first use so the write has
								// somewhere to go.
								if (!f.getParentFile().exists()) {
									f.getParentFile().mkdirs();
								}
								try {
									ImageUtils.write(bm, f);
									list.add(f);
								} catch (Exception e) {
									e.printStackTrace();
									progressDialog.dismiss();
									Toast.makeText(BroadcastAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						
						// "pic" is always present, possibly as an empty list, while "voice" is
						// added only under the same exists-and-nonzero-length rule as the check
						// above.
						Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
						fileMap.put("pic", list);
						if (voiceFile.exists() && voiceLength > 0) {
							fileMap.put("voice", Arrays.asList(new File[] { new File(path) }));
						}
						
						// 2 is the POST method code of HttpAsyncTask
						HttpAsyncTask httpAsyncTask = new HttpAsyncTask(2, MainActivity.URL_REST + "/broadcast", new HttpAsyncTask.Callback() {
							@Override
							public void execute(HttpAsyncTask.Response result) {
								// The dialog is dismissed before the status is checked, so it
								// closes on both success and failure.
								progressDialog.dismiss();
								if (result.code == 200 || result.code == 204) {
									Toast.makeText(BroadcastAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();

									// The screen finishes only on success, so after a failure the
									// inputs stay in place for a retry.
									finish();
								} else {
									Toast.makeText(BroadcastAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
						httpAsyncTask.setFileMap(fileMap);
						// Parameters go as alternating name and value strings; the checkboxes are
						// sent as "1" or "0", and voiceLength is sent as a decimal string even
						// when it is 0.
						httpAsyncTask.execute(
								"classesId", Session.getInstance().getClassesId(),
								"title", titleText.getText().toString(),
								"description", descriptionText.getText().toString(),
								"push", pushCheckBox.isChecked() ? "1" : "0",
								"comment", commentCheckBox.isChecked() ? "1" : "0",
								"voiceLength", Integer.toString(voiceLength));
					}
				}
			}
		});
		
		gridView = (GridView) findViewById(R.id.broadcast_add_pic_grid);
		// The adapter lists URI strings for the picture grid, one per file in fileList.
		gridView.setAdapter(adapter =  new ImageAdapter(getApplicationContext()));
		
		ImageView add = (ImageView) findViewById(R.id.broadcast_add_pic_add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BroadcastAddActivity.this, CaptureImageActivity.class);
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		});
		
		// 语音
		voiceDisplayButton = (Button) findViewById(R.id.broadcast_add_voice_display);
		voiceDisplayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label doubles as state: play() switches it to the stop label and
				// stopPlay switches it back, so a tap either starts or stops playback.
				if (voiceDisplayButton.getText().toString().startsWith("播放")) {
					play(BroadcastAddActivity.this, new File(path));
				} else {
					stopPlay();
				}
			}
		});
		
		voiceDisplayButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final File file = new File(path);
				// The dialog appears only when the clip exists; confirming deletes the file and
				// zeroes voiceLength so submit no longer attaches it. Returning true consumes the
				// long press so the plain click does not also fire.
				if (file.exists()) {
					new AlertDialog.Builder(BroadcastAddActivity.this).setTitle("删除语音")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							file.delete();
							voiceLength = 0;
							voiceDisplayButton.setVisibility(View.INVISIBLE);
							Toast.makeText(BroadcastAddActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton("取消", null).show();
				}
				
				return true;
			}
		});
		
		voiceButton = (Button) findViewById(R.id.broadcast_add_voice);
		// The recorder gets both paths; its callback stores the length and shows the play button,
		// so a length of 5 gives the label "播放(5")".
		voiceButton.setOnTouchListener(new VoiceTouchListener(this, voiceButton,
				pathTemp, path, new VoiceTouchListener.VoiceRecordedListener() {
					@Override
					public void recorded(int length) {
						voiceLength = length;
						
						voiceDisplayButton.setText("播放(" + length + "\")");
						voiceDisplayButton.setVisibility(View.VISIBLE);
					}
				}));
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == CAPTURE_IMAGE) {
			// The returned "path" extra is stored both as a File for upload and as a file URI
			// string for the grid, and the grid height is then recomputed from its children.
			String path = data.getStringExtra("path");
			fileList.add(new File(path));
			adapter.getList().add(Uri.fromFile(new File(path)).toString());
			System.out.println(adapter.getList());
			adapter.notifyDataSetChanged();
			
			UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
		}
	}
	
	@Override
	protected void onStop() {
		// Stopping here ends playback and frees the player whenever the screen leaves view.
		stopPlay();
		
		super.onStop();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_broadcast_add;
	}

	@Override
	protected int getTitleId() {
		return R.string.broadcastAdd;
	}
	
	private void play(Context context, File file) {
		voiceDisplayButton.setText("停止(" + voiceLength + "\")");
		
		// MediaPlayer.create returns null when the file cannot be prepared, in which case nothing
		// starts.
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		
		if (mediaPlayer != null) {
			mediaPlayer.start();
			// When the clip ends, stopPlay restores the play label and releases the player.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
				}
			});
		}
	}
	
	private void stopPlay() {
		// After a deletion voiceLength is 0, so the button is removed with GONE; otherwise the
		// play label and length are restored.
		if (voiceLength == 0) {
			voiceDisplayButton.setVisibility(View.GONE);
		} else {
			voiceDisplayButton.setText("播放(" + voiceLength + "\")");
			voiceDisplayButton.setVisibility(View.VISIBLE);
		}
		
		// The null check lets stopPlay run when nothing is playing, as from onStop, and nulling
		// the field prevents a second release.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
