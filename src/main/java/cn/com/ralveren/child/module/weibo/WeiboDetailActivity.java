/*
 * Shows one weibo post with its comments, using the post id passed in the launching intent's
 * extras. onCreate binds the views and wires comment submission and pull-to-refresh. It creates
 * every progress dialog and then calls refresh(), which must come last because refresh() shows
 * progressDialog. refresh() sends two independent requests: one fills the post views and attaches
 * the feedback, delete and favourite handlers, and the other loads the first page of comments into
 * commentAdapter. Comment, feedback, delete and favourite actions each report their outcome by
 * toast, and a successful comment reloads the page.
 */
package cn.com.ralveren.child.module.weibo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import cn.com.ralveren.child.component.HeightListView;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 精彩详情
 */
public class WeiboDetailActivity extends RefreshableActivity {
	
	private TextView dateView;
	private TextView titleView;
	private TextView contentView;
	private TextView commentView;
	private TextView classesView;
	private TextView deleteText;
	private TextView feedbackText;
	public ImageView imagePraiseView;
	private ImageView imageView;
	private PullToRefreshScrollView listView;
	private ImageView favoritOnImage;
	private ImageView favoritOffImage;
	private ViewGroup favoritLayout;
	private ImageAdapter adapter;
	private GridView gridView;
	private EditText commentEdit;
	private ImageView commentSubmitImage;
	
	private HeightListView commentListView;
	private WeiboCommentAdapter commentAdapter;
	private ProgressDialog progressDialog;
	private ProgressDialog commentProgressDialog;
	private ProgressDialog favoritProgressDialog;
	private ProgressDialog deleteProgressDialog;
	private ProgressDialog feedbackProgressDialog;
	/**
	 * Index into MainActivity.FEEDBACKS for the complaint dialog; it is kept as a field so the
	 * last choice is preselected next time, and it starts at 0, so the first entry is the default.
	 */
	private int feedbackIndex;

	/**
	 * Set from the intent in refresh(), which onCreate calls before any click handler can run; the
	 * comment, feedback and favourite requests read it at send time.
	 */
	private Long id;
	
	public EditText getCommentEdit() {
		return commentEdit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateView = (TextView) findViewById(R.id.weibo_date);
		titleView = (TextView) findViewById(R.id.weibo_title);
		classesView = (TextView) findViewById(R.id.weibo_classes);
		imageView = (ImageView) findViewById(R.id.weibo_image);
		contentView = (TextView) findViewById(R.id.weibo_content);
		commentView = (TextView) findViewById(R.id.weibo_comment);
		deleteText = (TextView) findViewById(R.id.weibo_delete);
		feedbackText = (TextView) findViewById(R.id.weibo_feedback);
		favoritOnImage = (ImageView) findViewById(R.id.weibo_favorit_on);
		favoritOffImage = (ImageView) findViewById(R.id.weibo_favorit_off);
		favoritLayout = (ViewGroup) findViewById(R.id.weibo_favorit_layout);
		adapter = new ImageAdapter(getApplicationContext());
		gridView = (GridView) findViewById(R.id.weibo_pic_grid);
		gridView.setAdapter(adapter);
		commentEdit = (EditText) findViewById(R.id.weibo_detail_comment_add);
		commentAdapter = new WeiboCommentAdapter(this);
		// The comment adapter gets the same input box that the submit button reads from.
		commentAdapter.setCommentEdit(commentEdit);
		commentListView = (HeightListView) findViewById(R.id.weibo_detail_comment);
		commentListView.setAdapter(commentAdapter);
		listView = (PullToRefreshScrollView) findViewById(R.id.home_listview);
		// Both pull directions run the same onRefresh, which reloads everything from the start
		// rather than fetching more comments.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refresh();
			}
		});
		commentSubmitImage = (ImageView) findViewById(R.id.weibo_detail_comment_submit);
		commentSubmitImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = commentEdit.getText().toString();
				// TextUtils.isEmpty only rejects null or zero length, so a comment of only spaces
				// is still sent.
				if (TextUtils.isEmpty(comment)) {
					commentEdit.setError(getString(R.string.error_field_required));
				} else {
					commentProgressDialog.show();
					new HttpAsyncTask(2, MainActivity.URL_REST + "/weiboComment", new HttpAsyncTask.Callback() {
						
						@Override
						public void execute(HttpAsyncTask.Response response) {
							commentProgressDialog.hide();
							// Both 200 and 204 count as success; any other code keeps the typed
							// text so it can be resent.
							if(response.code != 200 && response.code != 204) {
								Toast.makeText(WeiboDetailActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(WeiboDetailActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
								// On success the box is cleared, the soft keyboard is hidden and
								// the page is reloaded so the new comment and the comment count
								// appear.
								commentEdit.setText("");
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								refresh();
							}
						}
					}).execute("weiboId", id.toString()
							, "description", commentEdit.getText().toString()
							, "createParentsId", Long.toString(Session.getInstance().getAuthedId()));
				}
			}
		});
		// These must exist before refresh() below, which shows progressDialog, and before any
		// click handler can show the others.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
		commentProgressDialog = new ProgressDialog(this);
		commentProgressDialog.setMessage("评论发表中...");
		favoritProgressDialog = new ProgressDialog(this);
		favoritProgressDialog.setMessage("操作中...");
		deleteProgressDialog = new ProgressDialog(this);
		deleteProgressDialog.setMessage("删除中...");
		feedbackProgressDialog = new ProgressDialog(this);
		feedbackProgressDialog.setMessage("投诉中...");
		refresh();
	}
	
	private WeiboCommentAdapter getAdapter() {
		return commentAdapter;
	}

	@Override
	public void refresh() {
		// Bundle.getLong returns 0 when the "id" key is absent, so such a launch requests post 0.
		id = getIntent().getExtras().getLong("id");
		progressDialog.show();
		// The post request hands progressDialog to AuthorizedCallback; logined receives the raw
		// response body when it runs.
		new HttpAsyncTask(MainActivity.URL_REST + "/weibo/" + id, new AuthorizedCallback(WeiboDetailActivity.this, progressDialog) {
					@Override
					public void logined(String content) {
						final JSONullableObject object = new JSONullableObject(content);
						dateView.setText(cn.com.ralveren.child.util.DateUtils.format(object.getLong("createTime"), "MM月dd日 HH:mm"));
						commentView.setText(String.valueOf(object.getLong("commentCount")));
						classesView.setText(object.getString("classesName"));
						final Long schoolId = object.getLong("schoolId");
						titleView.setText(object.getString("createUserName"));
						// Avatar category comes from createUserType: 1 selects "parents", any
						// other value selects "teacher".
						Helper.displayImage(imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
						// Only the viewer's own avatar gets a click handler; nothing here removes
						// a handler set by an earlier refresh.
						if (object.getLong("createUserId") == Session.getInstance().getAuthedId()) {
							imageView.setOnClickListener(new HomeClickListener(WeiboDetailActivity.this, object.getInt("createUserType"), false, object.getLong("createUserId")));
						}
						// Handlers are replaced on every refresh, so they capture the latest
						// parsed object.
						feedbackText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(WeiboDetailActivity.this);
								builder.setTitle("投诉");
								builder.setCancelable(true);
								// Picking an item only records the index; nothing is sent until
								// the positive button is pressed.
								builder.setSingleChoiceItems(MainActivity.FEEDBACKS, feedbackIndex, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										feedbackIndex = which;
									}
								});
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										feedbackProgressDialog.show();
										new HttpAsyncTask(2, MainActivity.URL_REST + "/feedback", new HttpAsyncTask.Callback() {
											
											@Override
											public void execute(HttpAsyncTask.Response response) {
												feedbackProgressDialog.hide();
												if(response.code != 200 && response.code != 204) {
													Toast.makeText(WeiboDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(WeiboDetailActivity.this, "投诉成功", Toast.LENGTH_SHORT).show();
												}
											}
										}).execute("module", "weibo", "moduleId", id.toString(), "description", MainActivity.FEEDBACKS[feedbackIndex]);
									}
								});
								builder.setNegativeButton("取消", null);
								builder.create().show();
							}
						});
						deleteText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A confirmation dialog guards the delete; cancelling does
								// nothing.
								new AlertDialog.Builder(WeiboDetailActivity.this)
										.setTitle("删除微博")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												deleteProgressDialog.show();
												// The URL uses the id from the parsed response
												// rather than the id field.
												new HttpAsyncTask(4, MainActivity.URL_REST + "/weibo/" + object.getLong("id"), new HttpAsyncTask.Callback() {
													
													@Override
													public void execute(HttpAsyncTask.Response response) {
														deleteProgressDialog.dismiss();
														if(response.code != 200 && response.code != 204) {
															// On success the activity finishes, so the
															// application context is used for the toast.
															Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
														} else {
															Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
															finish();
														}
													}
												}).execute();
											}
										}).setNegativeButton("取消", null).show();
							}
						});

						// Delete is offered to teacher admins or to the post's author; all other
						// users get GONE.
						if (Session.getInstance().isTeacherAdmin() || Session.getInstance().getAuthedId() == object.getLong("createUserId")) {
							deleteText.setVisibility(View.VISIBLE);
						}
						else {
							deleteText.setVisibility(View.GONE);
						}
						// Posts without a class name hide the favourite control but keep its space
						// (INVISIBLE).
						if (object.getString("classesName") == null) {
							favoritLayout.setVisibility(View.INVISIBLE);
						}
						else {
							favoritLayout.setVisibility(View.VISIBLE);
						}
						// The visibility of these two images is the favourite state that the click
						// handler later reads.
						if (object.getBoolean("favorit")) {
							favoritOnImage.setVisibility(View.VISIBLE);
							favoritOffImage.setVisibility(View.INVISIBLE);
						}
						else {
							favoritOnImage.setVisibility(View.INVISIBLE);
							favoritOffImage.setVisibility(View.VISIBLE);
						}
						favoritLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								favoritProgressDialog.show();
								// State is read from the images at click time, so repeated toggles
								// stay consistent without a reload.
								boolean favorit = favoritOnImage.getVisibility() == View.VISIBLE;
								// already a favourite: DELETE removes it, otherwise POST adds it
								new HttpAsyncTask(favorit ? 4 : 2, MainActivity.URL_REST + "/weiboFavorit" + (favorit ? "?weiboId=" + object.getLong("id") : ""), new HttpAsyncTask.Callback() {
									@Override
									public void execute(HttpAsyncTask.Response response) {
										favoritProgressDialog.hide();
										if(response.code != 200 && response.code != 204) {
											Toast.makeText(WeiboDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(WeiboDetailActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
											// The images are swapped only after the server accepts
											// the change, so a failure leaves the shown state as
											// it was.
											if (favoritOnImage.getVisibility() == View.VISIBLE) {
												favoritOnImage.setVisibility(View.INVISIBLE);
												favoritOffImage.setVisibility(View.VISIBLE);
											}
											else {
												favoritOnImage.setVisibility(View.VISIBLE);
												favoritOffImage.setVisibility(View.INVISIBLE);
											}
										}
									}
								}).execute("weiboId", id.toString());
							}
						});
						contentView.setText(object.getString("description"));
			
						// Image URLs are built from the count; for example, pic 3, schoolId 7 and
						// id 42 give URL_FILE/7/weibo/42/0.png, 1.png and 2.png, while a count of
						// 0 clears the grid.
						int pic = object.getInt("pic");
						List<String> picList = new ArrayList<String>();
						for (int i = 0; i < pic; i++) {
							picList.add(MainActivity.URL_FILE + "/" + schoolId + "/weibo/" + object.getLong("id") + "/" + i + ".png");
						}
						adapter.setList(picList);
						adapter.notifyDataSetChanged();
						// The grid sits inside a scroll view, so its height is recomputed after
						// every list change.
						UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
					}
				}).execute();
		// Comments load separately, only page 0 with 10 rows; this callback is the one that ends
		// the pull-to-refresh state, whatever the response code.
		new HttpAsyncTask(MainActivity.URL_REST + "/weiboComment?page=0&rows=10&weiboId=" + getIntent().getExtras().getLong("id"), new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				listView.onRefreshComplete();
				if(response.code == 200) {
					// A non-200 response leaves the previous comment list unchanged.
					getAdapter().setList(JSONUtils.nullableList(response.content));
					getAdapter().notifyDataSetChanged();
				}
			}
		}).execute();
	}

	@Override
	protected int getTitleId() {
		return R.string.weibo_detail;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_weibo_detail;
	}
}
