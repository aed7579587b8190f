package cn.com.ralveren.child.module.news;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import cn.com.ralveren.child.AbstractAdapter;

public abstract class NewsAdapter extends AbstractAdapter {
	public NewsAdapter(Context context) { super(context); }
}
