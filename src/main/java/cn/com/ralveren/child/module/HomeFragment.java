/*
 * Builds the home screen for a teacher or a parent: a pull-to-refresh weibo feed for the session's
 * class, a profile header with name, avatar and background, a message shortcut and, for parents, a
 * list of parents. onCreateView binds the views and click handlers once. refresh() then picks the
 * teacher or student id from Session and shows either the teacher controls or the parents panel.
 * Through the inherited refresh it loads the feed and then starts follow-up requests for the
 * profile, the unread count and the parents list. The capture buttons and captureParents open
 * CaptureImageActivity, and onActivityResult scales and uploads the photo to a path chosen by
 * request code, updating only the matching view on success.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.weibo.WeiboAdapter;
import cn.com.ralveren.child.util.ImageUtils;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HomeFragment extends RefreshableListFragment {
	
	/**
	 * 拍摄头像
	 */
	private final static int CAPTURE_IMAGE = 1;
	
	/**
	 * 拍摄背景
	 */
	private final static int CAPTURE_BACKGROUND = 2;
	
	/**
	 * 拍摄家长头像
	 */
	private final static int CAPTURE_PARENTS = 3;
	
	public final static int CONSULT_DOC_CAMERA = 1001; 
	
	public final static int CONSULT_DOC_PICTURE = 1000;
	
	private AbstractAdapter adapter;
	
	private Handler handler;
	
	private ImageView image = null;
	
	private TextView nameText;
	
	private ImageView homeRemindImage;

	private TextView backgroundChangeText = null;
	
	private View backgroundImage = null;
	
	private LinearLayout controlLayout;
	
	private ImageView callImage;
	
	private ImageView messageImage;
	
	private LinearLayout parentsLayout;
	
	private ListView parentsList;
	
	private ListView weiboList;
	
	/**
	 * Id of the teacher or student whose profile is shown; set by refresh() and read by the
	 * profile and parents-list requests it starts.
	 */
	private long id;
	
	/**
	 * Created in onCreateView with this fragment passed in; refilled by refresh and notified again
	 * after a parent photo upload succeeds.
	 */
	private ParentsAdapter parentsAdapter = null;
	
	public MainActivity getMainActivity() {
		return (MainActivity) super.getActivity();
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Uses CAPTURE_PARENTS, so onActivityResult uploads to the logged-in user's parents image path
	 * and redraws the parents list on success.
	 */
	public void captureParents(Context context, Long parentsId) {
		Intent intent = new Intent(context, CaptureImageActivity.class);
		startActivityForResult(intent, CAPTURE_PARENTS);
	}
	
	/**
	 * Built in onCreateView from R.drawable.home_background and shared by the background load in
	 * refresh and the one after a background upload.
	 */
	private DisplayImageOptions backgroundImageOptions;
	
	/**
	 * Lets the superclass inflate the layout, then looks up the header views and wires their
	 * handlers; refresh() and onActivityResult rely on the fields set here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		backgroundImageOptions = Helper.getDisplayImageOptionsInstance(R.drawable.home_background);
		backgroundImage = view.findViewById(R.id.home_background);
		backgroundChangeText = (TextView) view.findViewById(R.id.home_background_change);
		backgroundChangeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CaptureImageActivity.class);
				startActivityForResult(intent, CAPTURE_BACKGROUND);
			}
		});
		controlLayout = (LinearLayout) view.findViewById(R.id.home_control);
		callImage = (ImageView) view.findViewById(R.id.home_call);
		// The call icon is hidden from the start and nothing in this class shows it again.
		callImage.setVisibility(View.GONE);
		messageImage = (ImageView) view.findViewById(R.id.home_message);
		ImageView broadcastImage = (ImageView) view.findViewById(R.id.home_broadcast);
		broadcastImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().selectItem(R.string.broadcast);
			}
		});
		ImageView weiboImage = (ImageView) view.findViewById(R.id.home_weibo);
		weiboImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().selectItem(R.string.weibo);
			}
		});
		image = (ImageView) view.findViewById(R.id.home_image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CaptureImageActivity.class);
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		});
		parentsLayout = (LinearLayout) view.findViewById(R.id.home_parents_layout);
		parentsList = (ListView) view.findViewById(R.id.home_parents);
		parentsList.setAdapter(parentsAdapter = ParentsAdapter.newInstance(this, view.getContext()));
		nameText = (TextView) view.findViewById(R.id.home_name);
		homeRemindImage = (ImageView) view.findViewById(R.id.home_remind);
		homeRemindImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(v.getContext(), "暂未开放此功能", Toast.LENGTH_SHORT).show();
			}
		});

		weiboList = (ListView) view.findViewById(R.id.home_weibo_list);
		// getAdapter creates the WeiboAdapter lazily, so this list and every later getAdapter call
		// share one instance.
		weiboList.setAdapter(getAdapter());
		listView = (PullToRefreshScrollView) view.findViewById(R.id.home_listview);
		// BOTH enables the two gestures: pulling down reloads through refresh(), pulling up loads
		// further items through refreshMore().
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The last-updated label is stamped with the current date and time before each
				// reload starts.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
			    		DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
			                    DateUtils.FORMAT_ABBREV_ALL));
				HomeFragment.this.refresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
			    		DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
			                    DateUtils.FORMAT_ABBREV_ALL));
				HomeFragment.this.refreshMore();
			}});
		return view;
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is handled; the capture screen then returns the photo file in the
		// "path" extra.
		if (resultCode == 1) {
			final String path = data.getStringExtra("path");
			// The photo is scaled with the bounds 800 and 600 and written to a new UUID-named file
			// under the "home" path, so uploads never overwrite each other; the parent directory
			// is created first if missing.
			Bitmap bitmap = ImageUtils.zoomImg(path, 800, 600);
			File file = new File(Helper.getPath("home", UUID.randomUUID().toString()));
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}	

			List<File> fileList = null;
			try {
				ImageUtils.write(bitmap, file);
				fileList = Arrays.asList(file);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(image.getContext(), "保存头像失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
			// The upload sends the scaled file under the form field "image".
			fileMap.put("image", fileList);
			
			long id = 0l;
			String url = null;
			switch (requestCode) {
			case CAPTURE_IMAGE:
				// Avatar and background target the student when a parent is logged in and the
				// teacher otherwise, e.g. a parent whose session student id is "42" uploads to
				// student/42/image.
				if (Session.getInstance().isParents()) {
					id = Long.parseLong(Session.getInstance().getStudentId());
				} else {
					id = Session.getInstance().getAuthedId();
				}
				if (Session.getInstance().isParents()) {
					url = "student/" + id + "/image";
				} else {
					url = "teacher/" + id + "/image";
				}
				break;
			case CAPTURE_BACKGROUND:
				if (Session.getInstance().isParents()) {
					id = Long.parseLong(Session.getInstance().getStudentId());
				} else {
					id = Session.getInstance().getAuthedId();
				}
				if (Session.getInstance().isParents()) {
					url = "student/" + id + "/background";
				} else {
					url = "teacher/" + id + "/background";
				}
				break;
			case CAPTURE_PARENTS:
				id = Session.getInstance().getAuthedId();
				url = "parents/" + id + "/image";
				break;
			}
			// Sends the file map to URL_REST plus the chosen path, with the id also passed as the
			// "id" parameter; both 200 and 204 count as success.
			new HttpAsyncTask(3, 
					MainActivity.URL_REST + "/" + url, new HttpAsyncTask.Callback() {

						@Override
						public void execute(HttpAsyncTask.Response response) {
							if (response.code != 200 && response.code != 204) {
								Toast.makeText(image.getContext(), "保存头像失败", Toast.LENGTH_SHORT).show();
							} else {
								if (requestCode == CAPTURE_IMAGE) {
									// The avatar is shown from the local file rather than fetched
									// again, so it updates without a round trip.
									ImageLoader.getInstance().
										displayImage(Uri.fromFile(new File(path)).toString(), 
										image,
										Helper.getDisplayImageOptionsInstance());
								} else if (requestCode == CAPTURE_BACKGROUND) {
									// The background is decoded through ImageLoader and applied as
									// a view background, since the target is a plain View rather
									// than an ImageView.
									ImageLoader.getInstance().loadImage(Uri.fromFile(new File(path)).toString(),
											backgroundImageOptions, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											// setBackground only exists from Jelly Bean on, so
											// older versions use setBackgroundDrawable.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
												backgroundImage.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), loadedImage));
											} else {
												backgroundImage.setBackground(new BitmapDrawable(Resources.getSystem(), loadedImage));
											}
										}
										
										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {
											super.onLoadingFailed(imageUri, view, failReason);
											// When decoding fails the default home_background
											// drawable is put back.
											backgroundImage.setBackgroundResource(R.drawable.home_background);
										}
										
									});
								} else if (requestCode == CAPTURE_PARENTS) {
									HomeFragment.this.parentsAdapter.notifyDataSetChanged();
								}
							}
						}
			}).setFileMap(fileMap).execute("id", Long.toString(id));
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (Session.getInstance().isAnonymous()) {
			getMainActivity().selectItem(MainActivity.school.getAnonymousFragmentId());
		} 
	}
	
	@Override
	public void refresh() {
		if (!Session.getInstance().isAnonymous()) {
			if (Session.getInstance().isTeacher()) {
				id = Session.getInstance().getAuthedId();
				controlLayout.setVisibility(View.VISIBLE);
				parentsLayout.setVisibility(View.GONE);
			} else {
				id = Long.parseLong(Session.getInstance().getStudentId());
				controlLayout.setVisibility(View.GONE);
				parentsLayout.setVisibility(View.VISIBLE);
			}
			image.setClickable(true);
			if (Session.getInstance().isTeacher()) {
				// The message icon appears only for teachers, and only when the school has
				// messaging enabled.
				if (MainActivity.school.isMessageAvailable()) {
					messageImage.setVisibility(View.VISIBLE);
				} else {
					messageImage.setVisibility(View.GONE);
				} 
			} else {
				messageImage.setVisibility(View.GONE);
			}
			messageImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), MessageSessionActivity.class);
					v.getContext().startActivity(intent);
				}
			});
			// The superclass loads the feed from url(); the profile, unread and parents requests
			// start from its logined callback, so they run after each feed load that reaches it.
			super.refresh(new AuthorizedCallback(this, listView) {
				@Override
				public void logined(String content) {
					// 微博
					HomeFragment.this.ok(content, false);
					// 加载教师或学生信息
					new HttpAsyncTask(
							MainActivity.URL_REST + "/" + (Session.getInstance().isTeacher() ? "teacher/" + HomeFragment.this.id : "student/" + HomeFragment.this.id),
							new AuthorizedCallback(HomeFragment.this, HomeFragment.this.listView) {
						@Override
						public void logined(String content) {
							JSONullableObject object = new JSONullableObject(content);
							nameText.setText(object.getString("name"));
							long updateTime = object.getLong("updateTime");
							// updateTime goes into both image URLs, so a changed profile gives a
							// new URL; e.g. student 7 of school 3 loads
							// URL_FILE/3/student/7_background.png?time= followed by that value.
							Helper.displayImage(image, Session.getInstance().isTeacher() ? "teacher" : "student", object.getLong("id"), updateTime);
							ImageLoader.getInstance().loadImage(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/" + (Session.getInstance().isTeacher() ? "teacher" : "student") + "/" + object.getLong("id") + "_background.png?time=" + updateTime,
									backgroundImageOptions, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(
										String imageUri, View view,
										Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view, loadedImage);
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										backgroundImage.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), loadedImage));
									} else {
										backgroundImage.setBackground(new BitmapDrawable(Resources.getSystem(), loadedImage));
									}
								}
							});
						}
					}).execute();
					//消息未读
					new HttpAsyncTask(MainActivity.URL_REST + "/message/unreaded", new AuthorizedCallback(HomeFragment.this, HomeFragment.this.listView) {
						@Override
						public void logined(String content) {
							// The response body is a plain integer; any count above zero switches
							// the icon to its highlighted drawable.
							int unreaded = Integer.parseInt(content);
							if (unreaded > 0) {
								messageImage.setImageResource(R.drawable.home_message_on);
							} else {
								messageImage.setImageResource(R.drawable.home_message);
							}
						}
					}).execute();
					//家长
					if (Session.getInstance().isParents()) {
						//家长列表
						new HttpAsyncTask(MainActivity.URL_REST + "/parents?page=0&rows=10&studentId=" + HomeFragment.this.id, new HttpAsyncTask.Callback() {
							@Override
							public void execute(HttpAsyncTask.Response response) {
										if (response.code == 200) {
											try {
												parentsAdapter.setList(JSONUtils.nullableList(response.content));
												parentsAdapter.notifyDataSetChanged();
												// The list height is recomputed from its children
												// after each data change, as ok() does for
												// weiboList.
												UIUtils.setListViewHeightBasedOnChildren(parentsList);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
						}).execute();
					} else {
						// Teachers get an empty parents list, clearing anything left from an
						// earlier parent session.
						parentsAdapter.setList(null);
						parentsAdapter.notifyDataSetChanged();
						UIUtils.setListViewHeightBasedOnChildren(parentsList);
					}
				}
			});
		}
	}
	
	/**
	 * Lets the superclass handle the feed response, then resizes weiboList to fit its new rows.
	 */
	protected void ok(String response, boolean more) {
		super.ok(response, more);
		UIUtils.setListViewHeightBasedOnChildren(weiboList);
	}
	
	@Override
	protected int getTitleId() {
		return R.string.home;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}
	@Override
	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new WeiboAdapter(getActivity());
		}
		return adapter;
	}
	@Override
	protected String url() {
		// The feed is filtered by the class id from the current session.
		return "/weibo?classesId=" + Session.getInstance().getClassesId();
	}
	@Override
	protected int getListId() {
		return 0;
	}
}
