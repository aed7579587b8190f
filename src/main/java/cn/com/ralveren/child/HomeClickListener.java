/*
 * Opens PersonActivity on click, passing type and id as extras. For type 1 with an unchecked id,
 * it first fetches /parents/{id}, replaces id with the returned studentId and marks it checked.
 * Later clicks then open directly. A non-200 reply leaves that click with no effect.
 */
package cn.com.ralveren.child;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.com.ralveren.child.module.PersonActivity;

public class HomeClickListener implements View.OnClickListener {

	private boolean idChecked = false;
	private Context context;
	private int type;
	private long id;
	
	public HomeClickListener(Context context, int type, boolean idChecked, long id) {
		this.context = context;
		this.type = type;
		this.idChecked = idChecked;
		this.id = id;
	}
	
	@Override
	public void onClick(View v) {
		if(type == 1 && !idChecked) {
			// resolve the parent's id to the student's id before opening
			new HttpAsyncTask(MainActivity.URL_REST + "/parents/" + id, new HttpAsyncTask.Callback() {
				
				@Override
				public void execute(HttpAsyncTask.Response response) {
					if(response.code == 200) {
						JSONullableObject json = new JSONullableObject(response.content);
						id = json.getLong("studentId");
						idChecked = true;
						startActivity(context);
					}
				}
			}).execute();
		}else {
			startActivity(context);
		}
	}

	private void startActivity(Context context) {
		Intent intent = new Intent(context, PersonActivity.class);
		intent.putExtra("type",type);
		intent.putExtra("id",id);
		// NO_HISTORY keeps the opened PersonActivity out of the back stack once the user leaves
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}
}
