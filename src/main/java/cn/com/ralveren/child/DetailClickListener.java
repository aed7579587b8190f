/*
 * Click listener that opens a detail activity and passes it the id of one adapter row.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Opens the detail activity of a list row with the row's id.
 */
public class DetailClickListener implements View.OnClickListener {

	private AbstractAdapter adapter;
	private Context context;
	private int position;
	private Class<? extends Activity> activityClass;

	public DetailClickListener(AbstractAdapter adapter, Context context, int position, Class<? extends Activity> activityClass) {
		this.adapter = adapter;
		this.context = context;
		this.position = position;
		this.activityClass = activityClass;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, activityClass);
		// The row is looked up when the click happens, so later changes to the list change which
		// row is opened. A missing or null id is sent as 0.
		intent.putExtra("id", adapter.getList().get(position).getLong("id"));
		context.startActivity(intent);
	}
}
