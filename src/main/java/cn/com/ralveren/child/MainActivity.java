/*
 * Hosts the main screen: a sliding side menu whose buttons swap RefreshableFragment instances into
 * the content frame. The static school object supplies the menu's modules. onCreate builds a
 * SparseArray from view id or module text id to fragment and gives every fragment the one
 * MainActivityHandler. It also registers receivers for the logged-in and quit broadcasts. It then
 * either opens SwitchViewActivity on the first launch, or shows home and follows push extras to a
 * detail screen. Menu taps go through onClick, which checks the Session's anonymous, teacher or
 * parent state before choosing a fragment, and quit() hands logout to the handler.
 */
package cn.com.ralveren.child;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.ralveren.child.HttpAsyncTask.Callback;
import cn.com.ralveren.child.HttpAsyncTask.Response;
import cn.com.ralveren.child.module.HomeFragment;
import cn.com.ralveren.child.module.MoreFragment;
import cn.com.ralveren.child.module.broadcast.BroadcastDetailActivity;
import cn.com.ralveren.child.module.news.NewsDetailActivity;
import cn.com.ralveren.child.module.notice.NoticeDetailActivity;
import cn.com.ralveren.child.module.security.SecurityClassesFragment;
import cn.com.ralveren.child.module.security.SecurityFragment;
import cn.com.ralveren.child.module.security.SecurityRecordActivity;
import cn.com.ralveren.child.module.weibo.WeiboDetailActivity;
import cn.com.ralveren.child.school.CdxinjinyixiaoSchool;
import cn.com.ralveren.child.school.School;
import cn.com.ralveren.child.school.SchoolModule;
import cn.jpush.android.api.JPushInterface;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Passed by MainActivityHandler to startActivityForResult when it opens LoginActivity after
	 * logout.
	 */
	public static final int REQUEST_CODE_LOGIN = 1;
	
	public static final int LOGIN = 1;
	
 	/**
 	 * Broadcast after the identity changes; LoginedBroadcastReceiver then relabels the name
 	 * button, opens the menu and refreshes the current fragment.
 	 */
 	public static final String ACTION_LOGINED = "com.zxcx.child.action.LOGINED";
 	
 	/**
 	 * Broadcast that closes this activity, after destroying the Session, and also every
 	 * RefreshableActivity, since each one registers for it on the application context.
 	 */
 	public static final String ACTION_QUIT = "com.zxcx.child.action.QUIT";
 	
	
	// the server's address; the system property child.url points runs and tests at another one
	public static final String URL = System.getProperty("child.url", "http://203.0.113.10:6080/child");
	
	/**
	 * REST calls append a path to this base, such as /halt/get or /auth below.
	 */
	public static final String URL_REST = URL + "/rest";
	
	public static final String URL_FILE = URL + "/files";
	
	public static final String[] FEEDBACKS = { "泄露隐私", "营销中奖" ,"虚假淫秽", "敏感骚扰" };

	/**
	 * Static, so every instance shares it. Its two module lists decide which menu buttons and
	 * fragments exist, and each module's getText() value serves as both the button's view id and
	 * the fragment key.
	 */
	public static School school = new CdxinjinyixiaoSchool();
	
	/**
	 * Text ids of the first-group modules, the only menu items an anonymous session may open in
	 * onClick.
	 */
	List<Integer> anonymousFragmentList;
	
	private RelativeLayout change;
	
	private Button nameButton;
	
	private Button homeButton;
	
	private ImageView moreButton;
	
	private ImageView quitButton;
	
	public SlidingMenu menu;

	private LinearLayout layout0;

	private LinearLayout layout1;

	/**
	 * Keyed by view or module id. MainActivityHandler reads it directly to fall back to the home
	 * fragment.
	 */
	SparseArray<RefreshableFragment> fragmentArray;

	/**
	 * Last fragment passed to selectItem. It is null until the first selection, so the handler and
	 * the logged-in receiver check for null before using it.
	 */
	RefreshableFragment currentFragment = null;
	
	Handler handler = null;
	
	private UpdateManager updateManager;
	
	ProgressDialog progressDialog;
	
	/**
	 * Not stored in fragmentArray; onClick picks this one or securityClassesFragment depending on
	 * whether the session is a parent's.
	 */
	RefreshableFragment securityFragment;
	
	RefreshableFragment securityClassesFragment;
	
	/**
	 * Destroys the shared Session before finishing, so any later screen starts without the old
	 * login state.
	 */
	private BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Session.getInstance().destroy();
			finish();
		}
		
	};
	
	private BroadcastReceiver loginedBroadcastReceiver = new LoginedBroadcastReceiver();
	
	long backTime = 0L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised here, before any fragment is created, because the ImageLoader singleton must
		// be configured before use.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		// Created only when absent; later launches leave an existing directory as it is.
		File rootFile = new File(Environment.getExternalStorageDirectory() + "/child/");
		if (!rootFile.exists()) 
			rootFile.mkdirs();
		
		updateManager = new UpdateManager(this);
		updateManager.check(false);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("刷新中...");

		securityFragment = new SecurityFragment();
		securityClassesFragment = new SecurityClassesFragment();
		anonymousFragmentList = new ArrayList<Integer>();
		fragmentArray = new SparseArray<RefreshableFragment>();
		// Keyed by R.id.home, the same id as the home menu button, so a tap on that button finds
		// this fragment.
		fragmentArray.put(R.id.home, new HomeFragment());
		
		// every module of the first group is open to anonymous users
		for (SchoolModule module : school.getModule0List()) {
			// The module's text value is the key, so two modules with the same value would leave
			// only the later fragment in the map.
			anonymousFragmentList.add(module.getText());
			fragmentArray.put(module.getText(), module.getFragment());
		}

		for (SchoolModule module : school.getModule1List()) {
			fragmentArray.put(module.getText(), module.getFragment());
		}

		
		
		fragmentArray.put(R.id.more, new MoreFragment());
		
		handler = new MainActivityHandler(this);
		
		// Runs after all puts, so every fragment, including home and more, shares the same
		// handler.
		for (int i=0;i<fragmentArray.size();i++) {
			fragmentArray.valueAt(i).setHandler(handler);
		}
		
		// Registered on the application context, so onDestroy must unregister from that same
		// context or the receivers stay registered after this activity is gone.
		getApplicationContext().registerReceiver(loginedBroadcastReceiver, new IntentFilter(ACTION_LOGINED));
		getApplicationContext().registerReceiver(quitBroadcastReceiver,new IntentFilter(ACTION_QUIT));
		
		SharedPreferences sp = Helper.getSharedPreferences(this);
		// count is the number of earlier launches. On the first run it reads 0, the stored value
		// becomes 1, and SwitchViewActivity is shown instead of the home fragment.
		int count = sp.getInt("count", 0);
		Editor spEditor = sp.edit();
		spEditor.putInt("count", count + 1);
		spEditor.commit();
		
		// Must run before selectItem: it calls setContentView, which creates content_frame, and it
		// sets menu, which selectItem and onKeyUp use.
		initSlidingMenu();
		
		if (count == 0) {
			// 显示切换动画
			Intent i = new Intent(this, SwitchViewActivity.class);
			startActivity(i);
		} else {
			selectItem(R.id.home);
			
			// Push extras carry a module name and an id string. For the detail modules the id must
			// be a decimal number, or Long.parseLong throws NumberFormatException. The record
			// module needs no id, and an unknown module name opens nothing.
			if (getIntent() != null && getIntent().getExtras() != null) {
				String module = getIntent().getExtras().getString("module");
				String id = getIntent().getExtras().getString("id");
				if (module != null) {
					if ("news0".equals(module) || "news1".equals(module)
							|| "news2".equals(module) || "news3".equals(module)) {
						Intent i = new Intent(this, NewsDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if ("broadcast".equals(module)) {
						Intent i = new Intent(this, BroadcastDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if ("weibo".equals(module)) {
						Intent i = new Intent(this, WeiboDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if ("notice".equals(module)) {
						Intent i = new Intent(this, NoticeDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if ("record".equals(module)) {
						Intent i = new Intent(this, SecurityRecordActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}
			}
		}
		
		// Fetches a server notice and shows it only once per notice and user. The key id_authedId
		// is written on first display and checked each time. For example, notice 7 for user 42
		// stores key 7_42, so later launches stay silent. Any code other than 200 shows nothing.
		new HttpAsyncTask(URL_REST + "/halt/get", new Callback() {
			
			@Override
			public void execute(Response response) {
				if (response.code == 200) {
					JSONullableObject object = new JSONullableObject(response.content);
					String str = object.getString("description");
					int id = object.getInt("id");
					SharedPreferences spf = Helper.getSharedPreferences(MainActivity.this);
					Editor editor = spf.edit();
					if (!spf.contains(id + "_" + Session.getInstance().getAuthedId())) {
						editor.putInt(id + "_" + Session.getInstance().getAuthedId(), id);
						editor.commit();
						new Builder(MainActivity.this)
						.setTitle("系统提示")
						.setMessage(str)
						.setPositiveButton("确定", null)
						.show();
	
					}
				} 
			}
		}).execute();
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with JPushInterface.onResume below, so the push library sees every pause and
		// resume of this screen.
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registrations on the same application context.
		updateManager.destroy();
		getApplicationContext().unregisterReceiver(loginedBroadcastReceiver);
		getApplicationContext().unregisterReceiver(quitBroadcastReceiver);
		super.onDestroy();
	}

	private void initSlidingMenu() {
		// The content view must exist before attachToActivity, since SLIDING_CONTENT wraps the
		// already set content.
		setContentView(R.layout.frame_content);

		// create the slide menu
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setFadeDegree(0.35f);
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		// The menu takes 70% of the screen width; for example, a 1080 px wide display gives a 756
		// px menu.
		menu.setBehindWidth((int) (display.getWidth() * 0.7));
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		menu.setMenu(R.layout.frame_menu);
		ImageView logoLoginImage = (ImageView) menu.findViewById(R.id.logo_menu);
		logoLoginImage.setImageResource(school.getLogoMenuId());
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		layout0 = (LinearLayout) menu.findViewById(R.id.layout0);
		// Buttons are placed in rows of three. The list size must be a multiple of three: with
		// seven modules, i reaches 6 and get(7) throws IndexOutOfBoundsException.
		for (int i = 0; i < school.getModule0List().size(); i += 3) {
			SchoolModule module0 = school.getModule0List().get(i + 0);
			SchoolModule module1 = school.getModule0List().get(i + 1);
			SchoolModule module2 = school.getModule0List().get(i + 2);
			
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.frame_menu_layout, null);
			
			ImageView button0 = (ImageView) layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false); 
			// The module's text value becomes the view id, so onClick receives an id that is also
			// a key in fragmentArray.
			button0.setId(module0.getText());
			button0.setImageResource(module0.getIcon());
			button0.setOnClickListener(this);
			linearLayout.addView(button0);
			
			ImageView button1 = (ImageView) layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false); 
			button1.setId(module1.getText());
			button1.setImageResource(module1.getIcon());
			button1.setOnClickListener(this);
			linearLayout.addView(button1);

			ImageView button2 = (ImageView) layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false); 
			button2.setId(module2.getText());
			button2.setImageResource(module2.getIcon());
			button2.setOnClickListener(this);
			linearLayout.addView(button2);
			
			layout0.addView(linearLayout);
		}
		
		layout1 = (LinearLayout) menu.findViewById(R.id.layout1);
		// Same row building as the first group, with the same rule that the size must be a
		// multiple of three.
		for (int i = 0; i < school.getModule1List().size(); i += 3) {
			SchoolModule module0 = school.getModule1List().get(i + 0);
			SchoolModule module1 = school.getModule1List().get(i + 1);
			SchoolModule module2 = school.getModule1List().get(i + 2);
			
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.frame_menu_layout, null);
			
			ImageView button0 = (ImageView) layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
			button0.setId(module0.getText());
			button0.setImageResource(module0.getIcon());
			button0.setOnClickListener(this);
			linearLayout.addView(button0);
			
			ImageView button1 = (ImageView) layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
			button1.setId(module1.getText());
			button1.setImageResource(module1.getIcon());
			button1.setOnClickListener(this);
			linearLayout.addView(button1);

			ImageView button2 = (ImageView) layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
			button2.setId(module2.getText());
			button2.setImageResource(module2.getIcon());
			button2.setOnClickListener(this);
			linearLayout.addView(button2);
			
			layout1.addView(linearLayout);
		}
		
		nameButton = (Button) menu.findViewById(R.id.name);
		// Teachers see their class name; everyone else sees the student name.
		nameButton.setText(Session.getInstance().isTeacher() ? Session.getInstance().getClassesName() : Session.getInstance().getStudentName());
		
		homeButton = (Button) menu.findViewById(R.id.home);
		moreButton = (ImageView) menu.findViewById(R.id.more);
		Button changeButton = (Button) menu.findViewById(R.id.change_button);
		change = (RelativeLayout) menu.findViewById(R.id.change);
		
		homeButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		// The whole change row and its button lead to the same identity picker in onClick.
		change.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		
		quitButton = (ImageView) menu.findViewById(R.id.quit);
		quitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quit();
			}

		});
		
	}

	/**
	 * "Close" broadcasts ACTION_QUIT, which also reaches this activity's own quit receiver. "Log
	 * out" first starts an HttpAsyncTask on /auth with no callback. It then posts QUIT, which
	 * clears the stored credentials and opens LoginActivity.
	 */
	void quit() {
		new Builder(this)
		.setTitle("退出")
		.setPositiveButton("关闭微讯", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(ACTION_QUIT);
				getApplicationContext().sendBroadcast(intent);
				finish();
			}
		})
		.setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HttpAsyncTask authTask = new HttpAsyncTask(4, URL_REST + "/auth", null);
				authTask.execute();
				
				Message message = Message.obtain();
				message.what = MainActivityHandler.QUIT;
				handler.sendMessage(message);
			}
		})
		.show();
	}
	
	/**
	 * SparseArray.get returns null for an unknown id, so callers pass known keys or check with
	 * indexOfKey first, as onClick's default branch does.
	 */
	public void selectItem(int fragmentRes) {
		selectItem(fragmentArray.get(fragmentRes));
	}

	public void selectItem(RefreshableFragment fragment) {
		currentFragment = fragment;
		
		// Replacing the content frame and then calling showContent closes the side menu after
		// every selection. menu is null only before initSlidingMenu has run.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, currentFragment).commit();
		// update selected item and title, then close the menu
		if (menu != null) 
			menu.showContent();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back never reaches super.onKeyUp and returns true, so it only toggles the menu and never
		// leaves the activity. The menu key toggles the menu and still passes the event to super.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			if (menu.isMenuShowing()) 
				menu.showContent();
			else
				menu.showMenu();
		} else {
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
				if (menu.isMenuShowing()) 
					menu.showContent();
				else
					menu.showMenu();
			}
			flag = super.onKeyUp(keyCode, event);
		}
		
		return flag;
		
	}

	@Override
	public void onClick(View v) {
		// Anonymous sessions may open only first-group modules. Every other tap, including home,
		// more and the identity picker, shows a toast instead.
		if (Session.getInstance().isAnonymous()) {
			if (anonymousFragmentList.contains(v.getId())) {
				selectItem(v.getId());
			} else {
				Toast.makeText(this, "游客身份无权访问该功能", Toast.LENGTH_SHORT).show();
			}
		} else {
		
			switch (v.getId()) {
			case R.id.change:
			case R.id.change_button:
				List<String> nameList = new ArrayList<String>();
				SharedPreferences sp = Helper.getSharedPreferences(this);
				Session session = Session.getInstance();
				// Teachers choose among classes and parents among students. The stored "index"
				// preference preselects the current choice, defaulting to 0.
				for (JSONullableObject object : session.isTeacher() ? session.getClassesList() : session.getStudentList()) {
					nameList.add(object.getString("name"));
				}
		
				String[] names = new String[nameList.size()];
				nameList.toArray(names);
		
				int index = sp.getInt("index", 0);
				
				new Builder(this)
						.setTitle("请选择")
						.setSingleChoiceItems(names, index,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Switches to the chosen entry, then broadcasts
										// ACTION_LOGINED so the receiver relabels the menu and
										// refreshes the visible fragment.
										Helper.changeIdentify(getApplicationContext(), which);
										Intent intent = new Intent();
										intent.setAction(ACTION_LOGINED);
										sendBroadcast(intent);
										
										dialog.dismiss();
									}
								}).setNegativeButton("取消", null).show();
				break;
			// The security module's text id is a string resource id, which is why this case uses
			// R.string rather than R.id.
			case R.string.security:
				if (Session.getInstance().isParents()) {
					selectItem(securityFragment);
				} else {
					selectItem(securityClassesFragment);
				}
				break;
			default:
				// Skips ids that have no fragment, such as views without a module.
				if(fragmentArray.indexOfKey(v.getId()) >= 0) {
					selectItem(v.getId());
				}
				break;
			}
		}
	}

	/**
	 * Relabels the name button with "游客" when anonymous, or otherwise with the class or student
	 * name. It then opens the menu and refreshes whatever fragment is showing, if any.
	 */
	class LoginedBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context content, Intent intent) {
			if (Session.getInstance().isAnonymous()) {
				nameButton.setText("游客");
			} else {
				nameButton.setText(Session.getInstance().isTeacher() ? Session.getInstance().getClassesName() : Session.getInstance().getStudentName());
			}
			if (menu != null) 
				menu.showMenu();

			if (currentFragment != null) 
				currentFragment.refresh();
		}
	}
	
}
