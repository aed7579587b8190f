package cn.com.ralveren.child.module.classmate;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import cn.com.ralveren.child.*;

public class ClassmateTeacherAdapter extends AbstractAdapter {
	public ClassmateTeacherAdapter(Context context) { super(context); }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
