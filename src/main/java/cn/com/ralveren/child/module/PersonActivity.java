/*
 * Shows one person's profile, a student when the intent extra "type" is 1 and otherwise a teacher
 * identified by "id", together with that person's weibo posts in a paged list inside a
 * pull-to-refresh scroll view. Pulling down calls refresh, which resets paging, sets which action
 * buttons are visible and loads the first page of posts. Only after that page succeeds does it
 * fetch the profile (name, avatar, background, call and message targets) and, for students, the
 * parents list. Pulling up calls refreshMore, which fetches the next page. Both paths build their
 * URL with getUrl from url(), num and row(), and both hand the posts to ok.
 */
package cn.com.ralveren.child.module;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.weibo.WeiboAdapter;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class PersonActivity extends RefreshableActivity {

	public static final int CONSULT_DOC_PICTURE = 1000;
	public static final int CONSULT_DOC_CAMERA = 1001;

	private DisplayImageOptions backgroundImageOptions;

	private ImageView image = null;
	private TextView nameText;
	private TextView moreText;
	private TextView backgroundChangeText = null;
	private View backgroundImage = null;
	private ImageView homeRemindImage;
	private PullToRefreshBase listView;
	private ListView parentsList;
	private ListView weiboList;
	private AbstractAdapter adapter;
	private LinearLayout parentsLayout;
	private ParentsAdapter parentsAdapter = null;

	/**
	 * Read from the intent on every refresh; 1 selects the student URLs, any other value the
	 * teacher URLs, and 0 alone shows the call and message buttons.
	 */
	private int type = 0;
	private long id;

	/**
	 * Page index sent as the page parameter; refresh sets it to 0 and refreshMore adds 1 before
	 * each request.
	 */
	protected long num = 0;

	private ImageView messageImage;
	private ImageView callImage;
	private Handler handler;
	private ImageView weiboImage;
	private ImageView broadcastImage;

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected int getTitleId() {
		return R.string.person;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_person;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		backgroundImageOptions = Helper
				.getDisplayImageOptionsInstance(R.drawable.home_background);

		backgroundImage = findViewById(R.id.home_background);
		// 个性化背景
		backgroundChangeText = (TextView) findViewById(R.id.home_background_change);
		backgroundChangeText.setVisibility(View.GONE);
		callImage = (ImageView) findViewById(R.id.home_call);
		messageImage = (ImageView) findViewById(R.id.home_message);

		ImageView broadcastImage = (ImageView) findViewById(R.id.home_broadcast);
		broadcastImage.setVisibility(View.INVISIBLE);
		ImageView weiboImage = (ImageView) findViewById(R.id.home_weibo);
		weiboImage.setVisibility(View.INVISIBLE);

		image = (ImageView) findViewById(R.id.home_image);

		parentsLayout = (LinearLayout) findViewById(R.id.home_parents_layout);
		parentsList = (ListView) findViewById(R.id.home_parents);
		// Starts with a null list; refresh fills it only for students and clears it otherwise.
		parentsList.setAdapter(parentsAdapter = ParentsAdapter.newInstance(
				null, this));

		nameText = (TextView) findViewById(R.id.home_name);
		
		homeRemindImage = (ImageView) findViewById(R.id.home_remind);
		homeRemindImage.setVisibility(View.INVISIBLE);
		
		weiboList = (ListView) findViewById(R.id.home_weibo_list);
		// getAdapter creates the WeiboAdapter lazily, so this list and ok always share one adapter
		// instance.
		weiboList.setAdapter(getAdapter());

		listView = (PullToRefreshScrollView) findViewById(R.id.home_listview);
		// BOTH enables pull-down, which reloads from page 0, and pull-up, which appends the next
		// page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(refreshView
						.getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				refresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(refreshView
						.getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				refreshMore();
			}

		});
		refresh();

	}

	@Override
	public void refresh() {
		// Must be reset before getUrl runs so that the first request asks for page=0.
		num = 0;
		type = getIntent().getIntExtra("type", 0);
		id = getIntent().getLongExtra("id", 0);
		
		// For type 0 the school flags decide whether call and message are shown; any other type
		// hides both and shows the parents section.
		if(type==0) {
			if(MainActivity.school.isMobileVisible()) {
				callImage.setVisibility(View.VISIBLE);
			}else {
				callImage.setVisibility(View.GONE);
			}
			if(MainActivity.school.isMessageAvailable()) {
				messageImage.setVisibility(View.VISIBLE);
			}else {
				messageImage.setVisibility(View.GONE);
			}
			parentsLayout.setVisibility(View.GONE);
		}else {
			callImage.setVisibility(View.GONE);
			messageImage.setVisibility(View.GONE);
			parentsLayout.setVisibility(View.VISIBLE);
		}
		
		// The profile and parents requests are started inside this callback, so they run only
		// after the first page of posts has been fetched through AuthorizedCallback.
		HttpAsyncTask task = new HttpAsyncTask(getUrl(url()),
				new AuthorizedCallback(this, listView) {

					@Override
					public void logined(String content) {
						ok(content, false);
						//获取人员信息
						new HttpAsyncTask(MainActivity.URL_REST + "/" + (type == 1 ? "student/" + id : "teacher/" + id),
						new AuthorizedCallback(PersonActivity.this, listView) {

							@Override
							public void logined(String content) {
								final JSONullableObject object = new JSONullableObject(content);
								nameText.setText(object.getString("name"));
								// Both listeners capture this response's object, so they dial and
								// message using the most recently fetched profile; until the first
								// profile arrives, this code has set no listener on either button.
								messageImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(PersonActivity.this, MessageActivity.class);
										intent.putExtra("userType", type);
										intent.putExtra("userId", id);
										intent.putExtra("userName", object.getString("name"));
										startActivity(intent);
									}
								});
								callImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+object.getString("mobile")));
										startActivity(intent);
									}
								});
								// updateTime is appended as the time query to both image URLs, so
								// an updated profile yields a new URL instead of one the loader
								// has already used.
								long updateTime = object.getLong("updateTime");
								Helper.displayImage(image, type == 1 ? "student" : "teacher", object.getLong("id"), updateTime);
								// For example, URL_FILE + "/" + schoolId +
								// "/student/5_background.png?time=" + updateTime; the loaded
								// bitmap becomes backgroundImage's background.
								ImageLoader.getInstance().loadImage(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/" + (type == 1 ? "student" : "teacher") + "/" + object.getLong("id")
								+ "_background.png?time=" + updateTime, backgroundImageOptions, new SimpleImageLoadingListener() {

									@SuppressWarnings("deprecation")
									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										// setBackground exists only from API 16 (JELLY_BEAN), so
										// older devices use the deprecated setBackgroundDrawable.
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
											backgroundImage.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), loadedImage));
										} else {
											backgroundImage.setBackground(new BitmapDrawable(Resources.getSystem(), loadedImage));
										}
									}

								});
							}
						}).execute();
						//获取家长信息
						if(type==1) {
							// Always requests page 0 with 10 rows, so at most the first 10 parents
							// are shown and there is no paging.
							new HttpAsyncTask(MainActivity.URL_REST + "/parents?page=0&rows=10&studentId="+id,
									new HttpAsyncTask.Callback() {
								
								@Override
								public void execute(HttpAsyncTask.Response response) {
									// Non-200 responses are ignored, and the previous parents list
									// stays on screen.
									if(response.code==200) {
										try {
											List<JSONullableObject> rowList = JSONUtils.nullableList(response.content);
											parentsAdapter.setList(rowList);
											parentsAdapter.notifyDataSetChanged();
											UIUtils.setListViewHeightBasedOnChildren(parentsList);
										}catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}).execute();
						}else {
							// A non-student has no parents, so the list is emptied and the section
							// shrunk.
							parentsAdapter.setList(null);
							parentsAdapter.notifyDataSetChanged();
							UIUtils.setListViewHeightBasedOnChildren(parentsList);
						}
					}
				});
		task.execute();
	}

	/**
	 * Page size used in every posts URL.
	 */
	protected long row() {
		return 10;
	}

	public void refreshMore() {
		// Moving from num 0 to 1, for example, makes getUrl request page=1.
		num = num + 1;

		HttpAsyncTask task = new HttpAsyncTask(getUrl(url()),
				new AuthorizedCallback(this, listView) {

					@Override
					public void logined(String content) {
						ok(content, true);
					}
				});
		task.execute();
	}

	@Override
	protected void ok(String response, boolean more) {
		// Stops the pull-to-refresh indicator whichever direction started the load.
		if (listView != null) {
			listView.onRefreshComplete();
		}
		List<JSONullableObject> rowList = JSONUtils.nullableList(response);
		List<JSONullableObject> list = getAdapter().getList();
		// The first load, or a reload with more false, replaces the list; with more true the new
		// rows are appended in place to the adapter's existing list.
		if (list == null) {
			getAdapter().setList(rowList);
		} else {
			if (more) {
				list.addAll(rowList);
			} else {
				getAdapter().setList(rowList);
			}
		}

		getAdapter().notifyDataSetChanged();

		// The list sits inside a scroll view, so its height is recomputed from its rows after
		// every change.
		UIUtils.setListViewHeightBasedOnChildren(weiboList);
	}

	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new WeiboAdapter(this);
		}
		return adapter;
	}

	protected String getUrl(String url) {
		// url() here always contains '?', so the else branch applies:
		// "/weibo?classesId=3&studentId=5" with num 1 becomes URL_REST +
		// "/weibo?classesId=3&studentId=5&page=1&rows=10".
		if (url.indexOf('?') == -1) {
			return MainActivity.URL_REST + url + "?page=" + num + "&rows=" + row();
		} else {
			return MainActivity.URL_REST + url + "&page=" + num + "&rows=" + row();
		}
	}

	protected String url() {
		// classesId comes from the session; type 1 filters by studentId, any other type by
		// teacherId.
		return "/weibo?classesId=" + Session.getInstance().getClassesId() + "&" + (type==1?"studentId="+id : "teacherId="+id);
	}

}
