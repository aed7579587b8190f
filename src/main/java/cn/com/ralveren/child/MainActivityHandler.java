/*
 * Runs messages posted by MainActivity and its fragments, reading the activity's package-private
 * fragmentArray and currentFragment directly. LOGINED re-attaches the current fragment, or home
 * when none was selected. QUIT clears the stored login data, opens LoginActivity for a result and
 * clears push tags. LOGIN does nothing.
 */
package cn.com.ralveren.child;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import cn.com.ralveren.child.module.HomeFragment;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.HashSet;
import java.util.Set;

public class MainActivityHandler extends Handler {
	public static final int LOGIN = 1;
	
	public static final int LOGINED = 2;
	
	public static final int HOME = 3;
	
	public static final int QUIT = 4;

	private MainActivity mainActivity;
	
	public MainActivityHandler(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case LOGINED:
			HomeFragment homeFragment = (HomeFragment) mainActivity.fragmentArray.get(R.id.home);		
			FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
			// Falls back to the home fragment stored under R.id.home when nothing has been
			// selected yet.
			fragmentManager.beginTransaction().replace(R.id.content_frame, mainActivity.currentFragment != null ? mainActivity.currentFragment : homeFragment).commit();
			break;
		case QUIT:
			SharedPreferences sp = Helper.getSharedPreferences(mainActivity.getApplicationContext());
			Editor editor = sp.edit();
			// Removes the credentials and the chosen identity index. Other keys, such as the
			// launch count and the shown-notice keys, are kept.
			editor.remove("type");
			editor.remove("schoolId");
			editor.remove("username");
			editor.remove("password");
			editor.remove("index");
			editor.commit();
			
			Intent intent = new Intent(mainActivity, LoginActivity.class);
			mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_LOGIN);
			
			// An empty tag set clears this device's tags. When the call reports back,
			// JPushInterface.init runs again, whatever the result code.
			JPushInterface.setTags(mainActivity.getApplicationContext(), new HashSet<String>(), new TagAliasCallback() {
				
				@Override
				public void gotResult(int code, String alias, Set<String> tags) {
					JPushInterface.init(mainActivity.getApplicationContext());
				}
			});
			
			Toast.makeText(mainActivity.getApplicationContext(), "注销成功", Toast.LENGTH_SHORT).show();
			
			break;
		case LOGIN:
			
			break;
		}
	}
}
