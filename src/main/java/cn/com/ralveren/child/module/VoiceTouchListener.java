package cn.com.ralveren.child.module;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class VoiceTouchListener implements View.OnTouchListener {
	public interface VoiceRecordedListener { void recorded(int length); }
	public VoiceTouchListener(Activity activity, Button button, String pathTemp, String path, VoiceRecordedListener listener) { }
	public boolean onTouch(View v, MotionEvent event) { return false; }
}
