/*
 * List screen of broadcasts for the session's class, built on the refreshable list base with its
 * own layout, list id and title. An add button in the header opens BroadcastAddActivity.
 */
package cn.com.ralveren.child.module.broadcast;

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

public class BroadcastFragment extends RefreshableListFragment {
	private AbstractAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView addImage = (ImageView) view.findViewById(R.id.broadcast_add);
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), BroadcastAddActivity.class);
				startActivity(intent);
			}
		});

		// Visibility follows the session role: teachers see the add button, and everyone else has
		// it removed from the layout.
		if (Session.getInstance().isTeacher()) {
			addImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected String url() {
		// A path, not a full URL; for example, classesId 7 gives /broadcast?classesId=7.
		return "/broadcast?classesId=" + Session.getInstance().getClassesId();
	}

	@Override
	public AbstractAdapter getAdapter() {
		// Created once on first request and then reused, so the list keeps one adapter across
		// refreshes.
		if (adapter == null) {
			adapter = new BroadcastAdapter(this.getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.broadcast;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_broadcast;
	}

	@Override
	protected int getListId() {
		return R.id.broadcast_list;
	}

}
