/*
 * Copies the first URL's body into the given file on a background thread. The file is handed to
 * the listener on the main thread only when the copy finished. Any failure yields null, and then
 * the listener is never called.
 */
package cn.com.ralveren.child.module.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到本地，完成后在主线程回调
 */
public class DownloadAsyncTask extends AsyncTask<URL, Integer, File> {

    public interface DownloadListener {
        void downloaded(File file);
    }

    private File file;
    private DownloadListener listener;

    public DownloadAsyncTask(File file, DownloadListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(URL... urls) {
        // Missing parent folders are made first so that the FileOutputStream below can create the
        // file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) urls[0].openConnection();
            try {
                // Any status other than 200 gives null before the file is opened, so the listener
                // is not called.
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed so that no truncated copy is left at the path.
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            listener.downloaded(result);
        }
    }
}
