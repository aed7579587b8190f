package cn.com.ralveren.child.module.news;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;

public class NewsClickListener implements View.OnClickListener {
	public NewsClickListener(Context context, long id) { }
	public void onClick(View v) { }
}
