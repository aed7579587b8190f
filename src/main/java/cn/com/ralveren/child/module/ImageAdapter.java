package cn.com.ralveren.child.module;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private List<String> list = new ArrayList<String>();
	public ImageAdapter(Context context) { }
	public ImageAdapter(Context context, int layoutId) { }
	public List<String> getList() { return list; }
	public void setList(List<String> list) { this.list = list; }
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
