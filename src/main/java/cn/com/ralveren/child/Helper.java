/*
 * Static helpers shared across the app: a preferences store named after the package, file paths
 * and image URLs scoped to the current school in Session, a phone-number check, and the login and
 * push-tag setup. login reads the saved type, username and password and posts them. On success it
 * fills the Session singleton from the JSON reply, then calls changeIdentify, which restores the
 * selected identity index and re-registers push tags through initPush. The path, image and push
 * helpers all read Session, so they depend on a login having set the school and identity first.
 */
package cn.com.ralveren.child;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.Set;

public class Helper {

	/**
	 * One shared options object for every default image load: the placeholder shows while loading,
	 * for empty URIs and on failure, and results are cached in memory and on disk.
	 */
	static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.placeholder)
		.showImageForEmptyUri(R.drawable.placeholder)
		.showImageOnFail(R.drawable.placeholder)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.resetViewBeforeLoading()
		.build();
	
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Helper.class.getPackage().getName(), Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Example: type "photo", fileName "a.png" and school id 7 give <external
	 * storage>/child/7/photo/a.png.
	 */
	public static String getPath(String type,String fileName){
		return Environment.getExternalStorageDirectory()+"/child/"+ Session.getInstance().getSchoolId()+"/"+type+"/"+fileName ;
	}
	
	/**
	 * Accepts only strings that parse as a long, are 11 characters long and start with 1.
	 * "13800000000" passes and "23800000000" fails the prefix check. "1380000000x" and null both
	 * throw NumberFormatException and yield false.
	 */
	public static boolean isMobile(String mobile){
		boolean flag = false;
		try{
			Long.parseLong(mobile);
			if (mobile.length() == 11 && mobile.startsWith("1")){
				flag = true;
			}

		} catch(NumberFormatException e) {
			// not a number
		}
		return flag;
	}
	
	public static DisplayImageOptions getDisplayImageOptionsInstance() {
		return displayImageOptions;
	}
	
	/**
	 * Same settings as the shared instance but with the given drawable as placeholder; a new
	 * object is built on every call.
	 */
	public static DisplayImageOptions getDisplayImageOptionsInstance(int id) {
		return new DisplayImageOptions.Builder()
		.showStubImage(id)
		.showImageForEmptyUri(id)
		.showImageOnFail(id)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.resetViewBeforeLoading()
		.build();
	}
	
	public static void displayImage(ImageView view,String type,long id,long time){
		// The time value is appended as a query parameter, so a new time gives a new URL and
		// therefore a separate cache entry from the old image.
		String url = MainActivity.URL_FILE + "/"+Session.getInstance().getSchoolId()+"/"+type+"/"+id+".png?time="+time;
		ImageLoader.getInstance().displayImage(url, view, Helper.getDisplayImageOptionsInstance());
	}
	
	public static void displayImage(ImageView view,String type,long id,int index,long time){
		String url = MainActivity.URL_FILE + "/"+Session.getInstance().getSchoolId()+"/"+type+"/"+id+"/" + index + ".png?time="+time;
		ImageLoader.getInstance().displayImage(url, view, Helper.getDisplayImageOptionsInstance());
	}
	
	public static void login(final Context context, final LoginCallback callback) {
		SharedPreferences sp = Helper.getSharedPreferences(context);
		final int type = sp.getInt("type", 0);
		String schoolId=MainActivity.school.getCode();
		String username = sp.getString("username", null);
		String password = sp.getString("password", null);
		// With no saved username or password there is no network call, and unlogin is called at
		// once.
		if(username != null && password != null) {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("登录中...");
			progressDialog.show();
			// A saved type equal to Session.TEACHER selects the teacher endpoint; any other value,
			// including the default 0, selects parents.
			new HttpAsyncTask(2, MainActivity.URL_REST + "/auth/" + (type == Session.TEACHER ? "teacher" : "parents"), new HttpAsyncTask.Callback() {
				
				@Override
				public void execute(HttpAsyncTask.Response response) {
					progressDialog.hide();
					if(response != null && (response.code == 200 || response.code == 204)) {
						JSONullableObject json = new JSONullableObject(response.content);
						String id = json.getString("rsessionid");
						// A success status without rsessionid still counts as a failed login.
						if(id == null) {
							callback.unlogin();
						}else {
							Session session = Session.getInstance();
							session.setSchool(json.getObject("school"));
							session.setGlobal(json.getObject("global"));
							session.setParents(json.getObject("parents"));
							session.setTeacher(json.getObject("teacher"));
							
							
							session.setClassesList(json.getList("classes"));
							session.setStudentList(json.getList("student"));
							session.setId(json.getString("rsessionid"));
							session.setType(type);
							// Runs only after the Session is filled, so the push tags are built
							// from the new school, classes and identity.
							Helper.changeIdentify(context);
							
							callback.logined();
						}
					} else {
						callback.unlogin();
					}
						
				}
			}).execute("schoolId", schoolId, "username", username, "password", password);
		}else {
			callback.unlogin();
		}
	
	}
	
	
	
	
	/**
	 * The index is committed before changeIdentify reads it back from the same preferences.
	 */
	public static void changeIdentify(Context context, int index) {
		SharedPreferences.Editor editor = Helper.getSharedPreferences(context).edit();
		editor.putInt("index", index);
		editor.commit();
		changeIdentify(context);
	}
	
	
	
	public static void changeIdentify(Context context) {
		SharedPreferences sp = Helper.getSharedPreferences(context);
		Session.getInstance().setCurrentIndex(sp.getInt("index", 0));
		initPush(context);
	}
	
	public static void initPush(final Context context) {
		boolean enable;
		SharedPreferences sp = Helper.getSharedPreferences(context);
		// On first run push defaults to enabled and that default is saved, so later calls read the
		// stored choice.
		if(sp.contains("push")) {
			enable = sp.getBoolean("push", false);
		}else {
			enable = true;
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("push", enable);
			editor.commit();
		}
		
		
		Session session = Session.getInstance();
		Set<String> tags = new HashSet<>();
		tags.add("child_school");
		// Tags go from broad to narrow: all users, this user, then the school and its teacher or
		// parents group, then the class and its group. School tags are skipped when the school id
		// is 0, and class tags are skipped when there is no class id.
		tags.add("child_" + session.getAuthedId());
		if(session.getSchoolId() != 0){
			
			tags.add("child_school_" + session.getSchoolId());
			tags.add("child_school_" + session.getSchoolId() + (session.isTeacher() ? "_teacher" : "_parents"));
			
			
		}
		
		if(session.getClassesId() != null){
			tags.add("child_classes_" + session.getClassesId());
			tags.add("child_classes_" + session.getClassesId() + (session.isTeacher() ? "_teacher" : "_parents"));
			
			
		}
		
		
		
		// JPushInterface.init is called from the tag result callback whatever the result code,
		// while the enable or stop logic below runs straight away.
		JPushInterface.setTags(context, tags, new TagAliasCallback() {
			
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				
				JPushInterface.init(context);
				
			}
		});
		// The push service is switched only when its state differs from the stored preference: a
		// stopped service is resumed, or a running one is stopped.
		if(enable) {
			if(JPushInterface.isPushStopped(context)) {
				JPushInterface.resumePush(context);
			}
		}else {
			if(!JPushInterface.isPushStopped(context)) {
				JPushInterface.stopPush(context);
			}
		}
	}
}
