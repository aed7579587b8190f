/*
 * Declares no getView, so each concrete subclass must supply its own row binding.
 */
package cn.com.ralveren.child.module.news;

import android.content.Context;

import cn.com.ralveren.child.AbstractAdapter;

/**
 * Base of the news list adapters: each news module has its own row layout.
 */
public abstract class NewsAdapter extends AbstractAdapter {

	public NewsAdapter(Context context) {
		super(context);
	}

}
