/*
 * On tap, plays a voice clip from a local file, downloading it first when the file is missing; a
 * second tap stops it. A long press offers to delete the local file. The mediaPlayer field holds
 * the playing state, and the downloading flag keeps a second download from starting while one
 * runs.
 */
package cn.com.ralveren.child.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.download.DownloadAsyncTask;

import java.io.File;
import java.net.URL;

/**
 * 点击播放语音，本地没有时先从 url 下载到 file；再点停止；长按删除本地语音
 */
public class VoiceClickListener implements View.OnClickListener, View.OnLongClickListener {

	private Context context;
	private ImageView image;
	private ProgressBar progressBar;
	private String url;
	private File file;
	/**
	 * Non-null exactly while a clip is playing; stop releases it and sets it back to null.
	 */
	private MediaPlayer mediaPlayer;
	private boolean downloading = false;

	public VoiceClickListener(Context context, ImageView image, ProgressBar progressBar, TextView text, int voiceLength, String url, File file) {
		this.context = context;
		this.image = image;
		this.progressBar = progressBar;
		this.url = url;
		this.file = file;
		image.setImageResource(R.drawable.voice_off);
		progressBar.setVisibility(View.GONE);
		if (text != null) {
			// The length is shown with a trailing double quote mark, so 5 shows as 5 followed by
			// the mark.
			text.setText(voiceLength + "\"");
		}
	}

	@Override
	public void onClick(View v) {
		// Playing comes first, so a tap during playback always stops it rather than starting
		// again.
		if (mediaPlayer != null) {
			stop();
		} else if (file.exists()) {
			play();
		} else if (!downloading) {
			download();
		}
	}

	private void download() {
		try {
			// Parsed before the flag and the spinner are set, so a bad URL leaves the view idle.
			URL u = new URL(url);
			downloading = true;
			progressBar.setVisibility(View.VISIBLE);
			new DownloadAsyncTask(file, new DownloadAsyncTask.DownloadListener() {
				@Override
				public void downloaded(File file) {
					play();
				}
			}) {
				@Override
				protected void onPostExecute(File result) {
					// Resets the state first, and then super passes the result on. A null result
					// means the download failed.
					downloading = false;
					progressBar.setVisibility(View.GONE);
					if (result == null) {
						Toast.makeText(context, "语音下载失败", Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}.execute(u);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void play() {
		// create returns null when the file cannot be opened or prepared. The player then stays
		// null, so the next tap tries again.
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		if (mediaPlayer == null) {
			Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show();
			return;
		}
		image.setImageResource(R.drawable.voice_on);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing the player on completion turns the icon back off and lets the next tap
				// play again.
				stop();
			}
		});
		mediaPlayer.start();
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The icon is reset even when nothing was playing.
		image.setImageResource(R.drawable.voice_off);
	}

	@Override
	public boolean onLongClick(View v) {
		if (file.exists()) {
			new AlertDialog.Builder(context).setTitle("删除本地语音")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stops first, so the player no longer holds the file being deleted.
					stop();
					file.delete();
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton("取消", null).show();
		}
		// Returning true consumes the long press, so onClick does not also fire.
		return true;
	}
}
