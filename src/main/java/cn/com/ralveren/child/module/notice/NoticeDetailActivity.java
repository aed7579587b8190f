/*
 * Shows one notice, fetched by the id in the launching intent, and lets the author or a teacher
 * admin delete it. onCreate binds the views and creates both progress dialogs before the first
 * refresh(), because refresh() shows one of them. refresh() loads the notice over HTTP and fills
 * in the author, class, text, voice clip and picture grid. A pull in either direction reloads the
 * same notice. The voice listener is built on the first load and kept, so onStop and onDestroy can
 * stop playback.
 */
package cn.com.ralveren.child.module.notice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.module.VoiceClickListener;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoticeDetailActivity extends RefreshableActivity {
	/**
	 * Re-read from the intent extras on every refresh() and used in the request path.
	 */
	private Long id;
	private TextView titleView;
	private TextView dateView;
	private TextView classesView;
	private ImageView imageView;
	private TextView contentView;
	
	private RelativeLayout voiceLayout;
	private ProgressBar voiceProgress;
	private TextView voiceText;
	private ImageView voiceImage;
	
	private GridView gridView;
	private ImageAdapter adapter;
	public ImageView imagePraiseView;
	private TextView deleteText;
	private PullToRefreshScrollView  listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		dateView = (TextView) findViewById(R.id.notice_date);
		titleView = (TextView) findViewById(R.id.notice_title);
		classesView = (TextView) findViewById(R.id.notice_classes);
		imageView = (ImageView) findViewById(R.id.notice_image);
		contentView = (TextView) findViewById(R.id.notice_content);
		deleteText = (TextView) findViewById(R.id.notice_delete);
		
		voiceLayout = (RelativeLayout) findViewById(R.id.notice_voice_layout);
		voiceProgress = (ProgressBar) findViewById(R.id.notice_voice_progressbar);
		// Playback progress is reported on a 0–100 scale.
		voiceProgress.setMax(100);
		voiceText = (TextView) findViewById(R.id.notice_voice_text);
		voiceImage = (ImageView) findViewById(R.id.notice_voice);
		
		adapter = new ImageAdapter(getApplicationContext());
		gridView = (GridView) findViewById(R.id.notice_pic_grid);
		gridView.setAdapter(adapter);
		
		// Both pull directions run the same refresh(), since the page shows a single item rather
		// than a paged list.
		listView = (PullToRefreshScrollView ) this.findViewById(R.id.home_listview);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				 refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
					       DateUtils.formatDateTime(NoticeDetailActivity.this,
					         System.currentTimeMillis(),
					         DateUtils.FORMAT_SHOW_TIME
					           | DateUtils.FORMAT_SHOW_DATE
					           | DateUtils.FORMAT_ABBREV_ALL));
					 refresh();
			}
		});
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
		
		deleteProgressDialog= new ProgressDialog(this);
		deleteProgressDialog.setMessage("删除中...");
		
		// The dialogs above must exist by this point, because refresh() calls
		// progressDialog.show() straight away.
		refresh();
	}

	private ProgressDialog progressDialog;
	private ProgressDialog deleteProgressDialog;
	
	@Override
	public void refresh() {
		Bundle bundle = getIntent().getExtras();
		id = bundle.getLong("id");
		progressDialog.show();	
		// Requests URL_REST + "/notice/" + id; for id 42 that is URL_REST/notice/42.
		new HttpAsyncTask(MainActivity.URL_REST + "/notice/" + id, 
				new AuthorizedCallback(this,progressDialog) {
					@Override
					public void execute(HttpAsyncTask.Response response) {
						// Runs for every response, before the base callback's handling, so the
						// pull-to-refresh indicator is always released.
						listView.onRefreshComplete();
						super.execute(response);
					}

					@Override
					public void logined(String data) {
						final JSONullableObject object = new JSONullableObject(data);
						dateView.setText(cn.com.ralveren.child.util.DateUtils.format(
								object.getLong("createTime"), "MM月dd日 HH:mm"));

						classesView.setText(object.getString("classesName"));
						final Long schoolId = object.getLong("schoolId");
						titleView.setText(object.getString("createUserName"));

						// A createUserType of 1 selects the "parents" avatar set and any other
						// value selects "teacher"; the update time is passed along with the user
						// id.
						Helper.displayImage(imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher",
								object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
						// Only the signed-in user's own avatar gets a click handler.
						if(object.getLong("createUserId") == Session.getInstance().getAuthedId()){
							imageView.setOnClickListener(new HomeClickListener(NoticeDetailActivity.this, object.getInt("createUserType"), false,
									object.getLong("createUserId")));
						}
						
						// The handler is attached on every load, but the button is hidden below
						// for users who may not delete.
						deleteText.setOnClickListener(
								new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										new AlertDialog.Builder(NoticeDetailActivity.this).setTitle("删除微博")
												.setPositiveButton("确定",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																deleteProgressDialog.show();
																// 4 = DELETE request
																new HttpAsyncTask(4,
																		MainActivity.URL_REST + "/notice/"+object.getLong("id"), new HttpAsyncTask.Callback() {

																			@Override
																			public void execute(HttpAsyncTask.Response response) {
																				deleteProgressDialog.dismiss();
																				
																				// A 200 or a 204 counts as success and closes the
																				// screen; any other code leaves it open with a
																				// failure toast.
																				if(response.code == 200 || response.code == 204){
																					Toast.makeText(NoticeDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
																					
																					finish();
																				}else{
																					Toast.makeText(NoticeDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
																				}
																			}
																		}).execute();
															}
														}).setNegativeButton("取消", null).show();
									}
								});
						
						// The button stays visible for a teacher admin or for the notice's author,
						// and is hidden for everyone else.
						if(!Session.getInstance().isTeacherAdmin()
								&& Session.getInstance().getAuthedId() != object.getLong("createUserId")){
							deleteText.setVisibility(View.GONE);
						}else{
							deleteText.setVisibility(View.VISIBLE);
						}
								
						
						// Built only on the first successful load, so a pull-to-refresh keeps the
						// same listener and any playback state it holds.
						if(voiceClickListener == null){
							// The local copy is cached under the "notice" path as <id>.amr, and
							// the remote file is <schoolId>/notice/<id>/voice.amr, using the
							// session's school id.
							File localVoiceFile = new File(Helper.getPath("notice",object.getLong("id") + ".amr"));
							String url = MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId()+ "/notice/" + object.getLong("id") + "/voice.amr";
							voiceClickListener = new VoiceClickListener(NoticeDetailActivity.this,
									voiceImage, voiceProgress, voiceText, object.getInt("voiceLength"), url,localVoiceFile);
							voiceImage.setOnClickListener(voiceClickListener);  
							voiceImage.setOnLongClickListener(voiceClickListener);
						}
						int voiceLength =  object.getInt("voiceLength");
						// A length of 0 means the notice has no voice clip, so the whole voice
						// area is hidden.
						if(voiceLength == 0){
							voiceImage.setVisibility(View.GONE);
							voiceProgress.setVisibility(View.GONE);
							voiceText.setVisibility(View.GONE);
							voiceLayout.setVisibility(View.GONE);
							
						}else{
							voiceLayout.setVisibility(View.VISIBLE);
						}
						
						contentView.setText(object.getString("description"));
						
						
						// The "pic" field is a count. With a count of 3, the URLs end in /0.png,
						// /1.png and /2.png under this notice's folder and the notice's own
						// schoolId.
						int picNum = object.getInt("pic");
						List<String> pics = new ArrayList<String>();
						for (int i = 0; i < picNum; i++) {
							pics.add(MainActivity.URL_FILE + "/"+schoolId+"/notice/"+object.getLong("id") + "/" + i + ".png");
						}
						
						adapter.setList(pics);
						adapter.notifyDataSetChanged();
					

						// The grid sits inside a scroll view, so its height is set from its
						// children, with 3 given as the column count.
						UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);

					}
				}).execute();

	}
	/**
	 * Null until the first successful load, which is why both lifecycle hooks below check it.
	 */
	private VoiceClickListener voiceClickListener;
	
	@Override
	protected void onStop() {
		if(voiceClickListener != null){
			// Stops any clip that is still playing when the screen leaves the foreground.
			voiceClickListener.stop();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if(voiceClickListener != null){
			voiceClickListener.stop();
		}
		super.onDestroy();
	}

	@Override
	protected int getTitleId() {
		return R.string.noticeDetail;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_notice_detail;
	}

}
