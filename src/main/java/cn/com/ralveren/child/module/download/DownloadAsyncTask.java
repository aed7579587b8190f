package cn.com.ralveren.child.module.download;
// PLACEHOLDER: compile-only, to be replaced by the real class

import android.os.AsyncTask;
import java.io.File;
import java.net.URL;

public class DownloadAsyncTask extends AsyncTask<URL, Integer, File> {
	public interface DownloadListener { void downloaded(File file); }
	public DownloadAsyncTask(File file, DownloadListener listener) { }
	protected File doInBackground(URL... urls) { return null; }
}
