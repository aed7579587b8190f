/*
 * Records microphone audio while the button is held, saving it to a temporary file. When at least
 * one whole second was captured, the file is moved to the final path and the length is reported.
 * The recorder field links the down event to the matching up or cancel.
 */
package cn.com.ralveren.child.module;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/**
 * 按住录音，松开结束：录到 pathTemp，够一秒才移到 path 并回调秒数
 */
public class VoiceTouchListener implements View.OnTouchListener {

	public interface VoiceRecordedListener {
		void recorded(int length);
	}

	private Activity activity;
	private Button button;
	private String pathTemp;
	private String path;
	private VoiceRecordedListener listener;
	private MediaRecorder recorder;
	private CharSequence text;
	private long time;

	public VoiceTouchListener(Activity activity, Button button, String pathTemp, String path, VoiceRecordedListener listener) {
		this.activity = activity;
		this.button = button;
		this.pathTemp = pathTemp;
		this.path = path;
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the label so it can be restored on release.
				text = button.getText();
				button.setText("松开 结束");
				File temp = new File(pathTemp);
				if (!temp.getParentFile().exists()) {
					temp.getParentFile().mkdirs();
				}
				// MediaRecorder requires this order: source, format, encoder, output file,
				// prepare, then start.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setOutputFile(pathTemp);
				recorder.prepare();
				recorder.start();
				time = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				button.setText(text);
				// No recorder means the down event failed or was never seen, so only the label is
				// restored.
				if (recorder == null) {
					break;
				}
				// The field is cleared before stop, so the outer catch does not release this
				// recorder a second time.
				MediaRecorder r = recorder;
				recorder = null;
				// Counts whole seconds, truncated: 1.9 s gives 1, while 0.8 s gives 0 and is
				// discarded.
				int length = (int) ((System.currentTimeMillis() - time) / 1000);
				try {
					r.stop();
				} catch (RuntimeException e) {
					// 录音过短时 stop 会失败
					length = 0;
				}
				r.release();
				if (length < 1) {
					new File(pathTemp).delete();
					Toast.makeText(activity, "时间太短", Toast.LENGTH_SHORT).show();
					break;
				}
				File file = new File(path);
				// Any earlier recording at path is removed, so the rename can take its place.
				file.delete();
				new File(pathTemp).renameTo(file);
				listener.recorded(length);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a recorder left over from a failed setup, so the next press starts fresh.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			Toast.makeText(activity, "音频处理失败，请检查是否限定了权限", Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}
}
