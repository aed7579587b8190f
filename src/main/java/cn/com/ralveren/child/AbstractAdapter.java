/*
 * Base list adapter that holds a list of JSON rows and the inflater its subclasses use in getView.
 * Subclasses supply getView, and callers hand in the rows with setList.
 */
package cn.com.ralveren.child;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AbstractAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater layoutInflater;

	private List<JSONullableObject> list;

	public AbstractAdapter(Context context) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view asks for no rows before setList is called.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift when rows are inserted or removed.
		return position;
	}

	public List<JSONullableObject> getList() {
		return list;
	}

	public void setList(List<JSONullableObject> list) {
		this.list = list;
	}

	public Context getContext() {
		return context;
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}
}
