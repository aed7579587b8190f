package cn.com.ralveren.child.component;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class HeightListView extends ListView {
	public HeightListView(Context context, AttributeSet attrs) { super(context, attrs); }
}
