package cn.com.ralveren.child.module;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import cn.com.ralveren.child.*;

public class MessageSessionAdapter extends AbstractAdapter {
	public MessageSessionAdapter(Context context) { super(context); }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
