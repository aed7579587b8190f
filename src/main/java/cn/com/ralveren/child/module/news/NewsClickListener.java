/*
 * Starts NewsDetailActivity from the stored context, with the news id as the long extra "id". The
 * id is fixed when the listener is made, so a recycled row needs a new listener for its new news
 * item.
 */
package cn.com.ralveren.child.module.news;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Opens the news with the given id.
 */
public class NewsClickListener implements View.OnClickListener {

	private Context context;
	private long id;

	public NewsClickListener(Context context, long id) {
		this.context = context;
		this.id = id;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, NewsDetailActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}
}
