/*
 * Runs a chat screen between the signed-in user and the one user named by the launching intent's
 * extras. While the screen is started it polls the message endpoint every two seconds. Pulling
 * down loads older pages. Text, recorded voice and picked or captured pictures are sent as posts
 * through HttpAsyncTask, and each successful send triggers refresh(), which reloads the newest
 * page and scrolls to the bottom. Every fetch ends in callback() and ok(), which either replace
 * the adapter's list or append older rows to it. fileMap is shared by the voice and picture
 * senders and holds the upload under the "description" key.
 */
package cn.com.ralveren.child.module;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.ImageUtils;
import cn.com.ralveren.child.util.JSONUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessageActivity extends RefreshableActivity {

	private long userId;
	private int userType;
	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	private LinearLayout textLayout;
	private LinearLayout voiceLayout;
	private Handler handler;
	private Runnable runnable;
	private ImageView textChangeImage;
	private ImageView voiceChangeImage;
	static final int DOC = 1;
	static final int CAMERA = 2;
	private String cameraPath;
	private LinearLayout moreChangeLayout;
	private ImageView moreChangeImage;
	private Map<String, List<File>> fileMap;
	private Button textSubmitButton;
	private Button voiceButton;
	private ImageView imageImage;
	private ImageView imageCaptureImage;
	private long voiceTime = 0L;
	private static MediaRecorder recorder;
	private boolean voiceRecording = false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userType = getIntent().getIntExtra("userType", 0);
		userId = getIntent().getLongExtra("userId", 0L);
		// Chatting with oneself is refused. Both extras fall back to 0 when missing, and finish()
		// does not return from onCreate, so the setup below still runs.
		if (userId == Session.getInstance().getAuthedId()) {
			Toast.makeText(this, "不能与自己聊天", Toast.LENGTH_SHORT).show();
			finish();
		}
		handler = new Handler();
		// Polls with refresh(false) so the user's scroll position is kept, then re-posts itself
		// every 2000 ms. onStart schedules it and onStop removes it.
		runnable = new Runnable() {
			@Override
			public void run() {
				refresh(false);
				handler.postDelayed(this, 2000);
			}
		};
		fileMap = new HashMap<String, List<File>>();
		TextView titleText = (TextView) findViewById(R.id.head_title);
		titleText.setText(getIntent().getStringExtra("userName"));
		adapter = new MessageAdapter(this);
		listView = (PullToRefreshListView) findViewById(R.id.message_list);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setDividerHeight(0);
		// Pull-down (older messages) calls refreshMore, which appends the next page. Pull-up calls
		// refresh(), which resets paging and jumps to the newest message.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshMore();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refresh();
			}

		});
		final EditText edit = (EditText) findViewById(R.id.message_text);
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Scrolls to the last row when the field's focus changes, so the newest message
				// stays in view while typing.
				listView.getRefreshableView().setSelection(adapter.getCount() - 1);
			}
		});
		textSubmitButton = (Button) findViewById(R.id.message_text_submit);
		textSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String description = edit.getText().toString();
				if (TextUtils.isEmpty(description)) {
					edit.setError(getString(R.string.error_field_required));
				} else {
					// The button is disabled until the callback re-enables it on either outcome,
					// so a double tap cannot post the same text twice.
					textSubmitButton.setClickable(false);
					// Text messages are sent with type "0", an empty file map, and the parameters
					// as alternating names and values.
					new HttpAsyncTask(2, MainActivity.URL_REST + "/message", new HttpAsyncTask.Callback() {
						@Override
						public void execute(HttpAsyncTask.Response response) {
							if (response.code == 200 || response.code == 204) {
								Toast.makeText(MessageActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
								edit.setText("");
								textSubmitButton.setClickable(true);
								refresh();
							} else {
								Toast.makeText(MessageActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
								textSubmitButton.setClickable(true);
							}
						}
					}).setFileMap(new HashMap<String, List<File>>()).execute("type", "0", "userIdTo", Long.toString(userId), "description", edit.getText().toString());
				}
			}
		});
		voiceButton = (Button) findViewById(R.id.message_voice);
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			// Every recording is written to this one fixed file, so each new press overwrites the
			// previous clip.
			String path = Environment.getExternalStorageDirectory() + "/child/child.amr";

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction()) {
					// Pressing starts a new recorder and notes the start time. If prepare() fails
					// it is only printed; the following start() then throws into the outer catch,
					// which releases the recorder and shows the permission toast.
					case MotionEvent.ACTION_DOWN: {
						voiceButton.setBackgroundResource(R.drawable.button_gray);
						voiceButton.setText("松开 结束");
						voiceTime = System.currentTimeMillis();
						recorder = new MediaRecorder();// new出MediaRecorder对象
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						recorder.setOutputFile(path);
						try {
							recorder.prepare();// 准备录制
						} catch (Exception e) {
							e.printStackTrace();
						}
						recorder.start();// 开始录制
						voiceRecording = true;
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						voiceButton.setBackgroundResource(R.drawable.button_green);
						voiceButton.setText("按住 说话");
						// Stopping happens only for a recording this listener started, so an UP
						// without a matching successful DOWN does nothing beyond resetting the
						// button.
						if (voiceRecording) {
							if (recorder == null) {
								break;
							}
							voiceRecording = false;
							recorder.stop();
							recorder.release();
							recorder = null;
						} else
							break;
						// A cancelled gesture stops and releases the recorder but uploads nothing.
						if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							break;
						}
						// The cast applies before the division, so whole seconds are truncated:
						// 1800 ms gives 1 and is sent, while 900 ms gives 0 and is rejected as too
						// short.
						int voiceLength = (int) (System.currentTimeMillis() - voiceTime) / 1000;
						if (voiceLength < 1) {
							Toast.makeText(MessageActivity.this, "时间太短", Toast.LENGTH_SHORT).show();
							break;
						}
						List<File> fileList = new ArrayList<File>();
						fileList.add(new File(path));
						// Replaces any earlier upload in the shared map, so only this clip is
						// posted under "description".
						fileMap.put("description", fileList);
						// Voice messages use type "2" and carry the truncated length in seconds,
						// which the adapter shows on the play button.
						new HttpAsyncTask(2, MainActivity.URL_REST + "/message", new HttpAsyncTask.Callback() {
							@Override
							public void execute(HttpAsyncTask.Response response) {
								if (response.code == 200 || response.code == 204) {
									Toast.makeText(MessageActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
									refresh();
								} else {
									Toast.makeText(MessageActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
								}
							}
						}).setFileMap(fileMap).execute("type", "2", "userIdTo", Long.toString(userId), "voiceLength", Long
								.toString(voiceLength));
						break;
					}
					}
				} catch (Exception e) {
					if (recorder != null) {
						recorder.release();
						recorder = null;
					}
					Toast.makeText(MessageActivity.this, "音频处理失败，请检查是否限定了权限", Toast.LENGTH_SHORT).show();
				}
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		});
		moreChangeLayout = (LinearLayout) findViewById(R.id.message_more_layout);
		moreChangeImage = (ImageView) findViewById(R.id.message_more_change);
		moreChangeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the panel that holds the picture and camera buttons.
				if (moreChangeLayout.getVisibility() == View.VISIBLE) {
					moreChangeLayout.setVisibility(View.GONE);
				} else {
					moreChangeLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		textLayout = (LinearLayout) findViewById(R.id.message_text_layout);
		voiceLayout = (LinearLayout) findViewById(R.id.message_voice_layout);
		textChangeImage = (ImageView) findViewById(R.id.message_text_change);
		textChangeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text and voice inputs swap places. The hidden one is INVISIBLE, so it still
				// keeps its layout space.
				textLayout.setVisibility(View.INVISIBLE);
				voiceLayout.setVisibility(View.VISIBLE);
			}
		});
		voiceChangeImage = (ImageView) findViewById(R.id.message_voice_change);
		voiceChangeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				textLayout.setVisibility(View.VISIBLE);
				voiceLayout.setVisibility(View.INVISIBLE);
			}
		});
		imageImage = (ImageView) findViewById(R.id.message_image);
		imageImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a chooser for any openable image. The pick comes back to onActivityResult
				// under the DOC request code.
				Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
				getAlbum.setType("image/*");
				startActivityForResult(Intent.createChooser(getAlbum, "选择图片"), DOC);
			}
		});
		imageCaptureImage = (ImageView) findViewById(R.id.message_image_capture);
		imageCaptureImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera writes to a new randomly named PNG in external storage. Its path is
				// kept in cameraPath because the CAMERA branch of onActivityResult reads only that
				// field, not the returned intent.
				File file = new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() + ".png");
				cameraPath = file.getPath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, CAMERA);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			switch (requestCode) {
			case DOC:
				if (data != null) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// Resolves the returned content URI to a file path through the media DATA
					// column. A null cursor, a missing column or an empty result all end in the
					// failure toast instead of an upload.
					Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
					int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column_index != -1 && cursor.moveToFirst()) {
						String path = cursor.getString(column_index);
						submitImage(path);
					} else {
						Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
					}
					if (cursor != null) {
						cursor.close();
					}
				}
				break;
			case CAMERA:
				submitImage(cameraPath);
				break;
			}
		}
	}

	private void submitImage(String path) {
		// Sends a scaled copy rather than the picked file: ImageUtils.zoomImg is called with 800
		// and 600, the result is written to a new randomly named file under
		// Helper.getPath("message", …), and that file is posted as type "1".
		Bitmap bm = ImageUtils.zoomImg(path, 800, 600);
		File f = new File(Helper.getPath("message", UUID.randomUUID().toString()));
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		List<File> fileList = new ArrayList<File>();
		try {
			ImageUtils.write(bm, f);
			fileList.add(f);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
			// If the copy cannot be written, the method returns before fileMap is touched, so the
			// failure toast is the only effect.
			return;
		}
		fileMap.put("description", fileList);
		new HttpAsyncTask(2, MainActivity.URL_REST + "/message", new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				if (response.code == 200 || response.code == 204) {
					Toast.makeText(MessageActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					refresh();
				} else {
					Toast.makeText(MessageActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		}).setFileMap(fileMap).execute("type", "1", "userIdTo", Long.toString(userId));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loads the newest page and scrolls to the bottom right away, then starts the two-second
		// polling.
		refresh();
		handler.postDelayed(runnable, 2000);
	}

	@Override
	protected void onStop() {
		// Polling stops whenever the screen is not visible and resumes in onStart.
		handler.removeCallbacks(runnable);
		super.onStop();
	}

	@Override
	public void refresh() {
		refresh(true);
	}

	/**
	 * One request covers every page loaded so far: rows = row() * (num + 1) from page 0. For
	 * example, after two pull-downs num is 2, so 30 rows are requested. With bottom true, num is
	 * reset first, so only the newest 10 rows are requested and the view jumps to the end.
	 */
	public void refresh(final boolean bottom) {
		if (bottom) {
			num = 0L;
		}
		// 轮询（bottom 为 false）时保留已拉取的较早消息
		new HttpAsyncTask(MainActivity.URL_REST + "/message?rows=" + row() * (num + 1) + "&page=0&userId=" + userId, new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				callback(response, false, bottom);
			}
		}).execute();
	}

	/**
	 * Page size shared by both refresh() and getUrl().
	 */
	protected long row() {
		return 10; // 加载条数
	}

	/**
	 * Counts how many older pages have been appended by pull-down. It sets the page index for
	 * getUrl and the row multiplier for refresh.
	 */
	protected long num = 0;
	protected long all = 0;

	/**
	 * Advances to the next single page (num 1 gives rows=10&page=1) and appends its rows with
	 * more=true, without scrolling.
	 */
	public void refreshMore() {
		num += 1;
		new HttpAsyncTask(getUrl(), new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				callback(response, true, false);
			}
		}).execute();
	}

	/**
	 * Status 200 feeds ok(). Status 401 goes to unauthorized(), which does nothing. Any other
	 * code, or a null response, leaves the list as it is. The pull-to-refresh indicator is always
	 * cleared.
	 */
	public void callback(HttpAsyncTask.Response response, boolean more, boolean bottom) {
		if (response != null) {
			switch (response.code) {
			case 200:
				ok(response.content, more, bottom);
				break;
			case 401:
				unauthorized();
				break;
			}
		}
		if (listView != null) {
			listView.onRefreshComplete();
		}
	}

	/**
	 * The first load, and every non-append load, replaces the list. Appends add to the end, which
	 * the adapter's mirrored indexing shows at the top as older messages. A parse failure leaves
	 * the list unchanged, but the adapter is still notified and its avatars reloaded.
	 */
	private void ok(String response, boolean more, boolean bottom) {
		try {
			List<JSONullableObject> rowList = JSONUtils.nullableList(response);
			List<JSONullableObject> list = adapter.getList();
			if (list == null) {
				adapter.setList(rowList);
			} else {
				if (more) {
					list.addAll(rowList);
				} else {
					adapter.setList(rowList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged(userType, userId);
		if (bottom) {
			listView.getRefreshableView().setSelection(adapter.getCount() - 1);
		}
	}

	private void unauthorized() {
	}

	@Override
	protected int getTitleId() {
		return R.string.message;
	}

	@Override
	public String getUrl() {
		// Fetches exactly one page of row() rows at page index num. Only refreshMore uses it.
		return MainActivity.URL_REST + "/message?rows=" + row() + "&page=" + num + "&userId=" + userId;
	}

}
