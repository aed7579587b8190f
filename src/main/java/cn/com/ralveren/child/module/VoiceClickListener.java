package cn.com.ralveren.child.module;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;

public class VoiceClickListener implements View.OnClickListener, View.OnLongClickListener {
	public VoiceClickListener(Context context, ImageView image, ProgressBar progressBar, TextView text, int voiceLength, String url, File file) { }
	public void onClick(View v) { }
	public boolean onLongClick(View v) { return false; }
	public void stop() { }
}
