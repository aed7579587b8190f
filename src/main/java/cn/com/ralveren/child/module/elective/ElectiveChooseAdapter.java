package cn.com.ralveren.child.module.elective;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import cn.com.ralveren.child.*;

public class ElectiveChooseAdapter extends AbstractAdapter {
	public ElectiveChooseAdapter(Context context) { super(context); }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
	public java.util.Set<Long> selectedCourseSet = new java.util.HashSet<Long>();
}
