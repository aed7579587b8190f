/*
 * Lists the weibo posts of the session's current class by giving RefreshableListFragment its
 * endpoint, adapter, layout, title and list ids. The base class builds the view, and an add button
 * is then wired to open WeiboAddActivity with flag 0.
 */
package cn.com.ralveren.child.module.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

public class WeiboFragment extends RefreshableListFragment {

	private AbstractAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView addImage = (ImageView) view.findViewById(R.id.weibo_add);
		addImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WeiboAddActivity.class);
				intent.putExtra("flag", 0);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	protected String url() {
		// The class id is read from the session on each call, so a class change alters the next
		// request.
		return "/weibo?classesId=" + Session.getInstance().getClassesId();
	}

	@Override
	public AbstractAdapter getAdapter() {
		// The adapter is created lazily once, and the same instance is returned afterwards.
		if (adapter == null) {
			adapter = new WeiboAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.weibo;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_weibo;
	}

	@Override
	protected int getListId() {
		return R.id.weibo_list;
	}
}
