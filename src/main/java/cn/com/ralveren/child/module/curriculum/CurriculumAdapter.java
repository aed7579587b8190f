package cn.com.ralveren.child.module.curriculum;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import cn.com.ralveren.child.*;

public class CurriculumAdapter extends AbstractAdapter {
	public CurriculumAdapter(Context context) { super(context); }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
