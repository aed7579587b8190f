/*
 * Grid adapter that shows one image URL per cell through the image loader, and opens ImageActivity
 * on the tapped image with the whole URL list. The layout given to the constructor must have an
 * ImageView as its root.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片网格适配器, 点击图片打开ImageActivity
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;

	private int layoutId;

	/**
	 * Starts empty and is never null, so getCount works before setList is called.
	 */
	private List<String> list = new ArrayList<String>();

	public ImageAdapter(Context context) {
		this(context, R.layout.list_pic);
	}

	public ImageAdapter(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		// Null becomes an empty list, so getCount and getView never see null.
		this.list = list == null ? new ArrayList<String>() : list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		// The inflated root is cast directly, which is why the layout needs an ImageView root.
		ImageView imageView = (ImageView) convertView;
		ImageLoader.getInstance().displayImage(list.get(position), imageView, Helper.getDisplayImageOptionsInstance());
		// Set again on every call, because recycled cells move to new positions.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ImageActivity.class);
				// Needed when context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Copied into an ArrayList, which is serializable, giving the viewer a snapshot of
				// the list at click time.
				intent.putExtra("urlList", new ArrayList<String>(list));
				intent.putExtra("index", position);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
