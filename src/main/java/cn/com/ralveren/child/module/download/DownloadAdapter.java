/*
 * Binds one list row per downloadable file and manages that file's local copy under external
 * storage. Each row shows name, date and size, and its button reflects whether the file already
 * exists at the path getPath builds. Tapping the button opens an existing file or starts a
 * DownloadAsyncTask that streams it to that path while updating the row's progress bar. A long
 * press offers to delete the local copy. The listeners and task share the row's ViewHolder, so all
 * of them update the same views.
 */
package cn.com.ralveren.child.module.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class DownloadAdapter extends AbstractAdapter {

    public DownloadAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Rows are recycled: a new view is inflated only when convertView is null, and its
        // looked-up child views are kept in the tag for reuse.
        final ViewHolder holder;
        if (convertView == null) {
            convertView = super.getLayoutInflater().inflate(R.layout.list_download, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.download_name);
            holder.dateText = (TextView) convertView.findViewById(R.id.download_date);
            holder.sizeText = (TextView) convertView.findViewById(R.id.download_size);
            holder.downloadButton = (Button) convertView.findViewById(R.id.download_download);
            holder.progressbar = (ProgressBar) convertView.findViewById(R.id.download_progressbar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONullableObject jsonObject = super.getList().get(i);
        // Defaults used if a getter throws; the try stops at the first failure, leaving that field
        // and the later ones at these values.
        Long schoolId = -1L;
        Long id = -1L;
        String name = null;
        String contentType = null;
        try {
            schoolId = jsonObject.getLong("schoolId");
            id = jsonObject.getLong("id");
            name = jsonObject.getString("name");
            contentType = jsonObject.getString("contentType");
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.nameText.setText(name);
        // createTime is read as epoch milliseconds, which SimpleDateFormat formats as a Date.
        holder.dateText.setText(new SimpleDateFormat("yyyy年MM月dd日").format(jsonObject.getLong("createTime")));
        long size = jsonObject.getLong("size");
        // Sizes strictly above 1 MiB show in M, the rest in K; 1572864 bytes gives "1.5M", while
        // exactly 1048576 gives "1024K".
        if(size > 1024 * 1024){
            holder.sizeText.setText(new DecimalFormat("#.##").format((double) size / (1024l * 1024)) + "M");
        } else {
            holder.sizeText.setText(new DecimalFormat("#.##").format((double) size / 1024) + "K");
        }
        boolean downloaded = false;
        try {
            // A name rejected by getPath counts as not downloaded.
            downloaded = new File(getPath(schoolId, name)).exists();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        setDownloadVisible(holder, !downloaded);
        if(downloaded) {
            holder.downloadButton.setBackgroundResource(R.drawable.download_check);
        } else {
            holder.downloadButton.setBackgroundResource(R.drawable.download);
        }
        // New listeners are attached on every bind, so a recycled row always acts on the item it
        // currently shows.
        holder.downloadButton.setOnClickListener(new DownloadListener(holder, schoolId, id, name, contentType));

        convertView.setOnLongClickListener(new DelListener(holder, schoolId, name));

        return convertView;
    }

    /**
     * Builds external storage /child/{schoolId}/download/{name} and checks that its canonical form
     * lies inside the canonical download directory; a name such as "../x" resolves outside it and
     * throws IllegalArgumentException, and an IOException while resolving is rethrown as the same
     * type. Callers catch that exception and treat the name as unusable.
     */
    private static String getPath(Long schoolId, String name) {
        String base = Environment.getExternalStorageDirectory() + "/child/" + schoolId + "/download";
        String path = base + "/" + name;
        try {
            String basePath = new File(base).getCanonicalPath();
            if (!new File(path).getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return path;
    }

    private void setDownloadVisible(ViewHolder holder, boolean visible) {
        if(visible){
            holder.downloadButton.setBackgroundResource(R.drawable.download);
        } else {
            holder.downloadButton.setBackgroundResource(R.drawable.download_check);
        }
    }

    /**
     * Long-press handler offering to delete the row's local file; nothing is shown when the file
     * does not exist.
     */
    private class DelListener implements View.OnLongClickListener {

        private ViewHolder holder;
        private Long schoolId;
        private String name;

        private DelListener(ViewHolder holder, Long schoolId, String name) {
            this.holder = holder;
            this.schoolId = schoolId;
            this.name = name;
        }

        @Override
        public boolean onLongClick(View v) {
            final File file;
            try {
                file = new File(getPath(schoolId, name));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            if(file.exists()) {
                new AlertDialog.Builder(getContext())
                        .setTitle("删除本地文件")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After deletion the row is reset to the not-downloaded state with
                                // the button enabled and the bar hidden.
                                file.delete();
                                setDownloadVisible(holder, true);
                                holder.downloadButton.setEnabled(true);
                                holder.progressbar.setVisibility(View.INVISIBLE);
                                Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            // Returns false, so the long click is not reported as consumed.
            return false;
        }

    }

    /**
     * Click handler that either opens the local file or downloads it, depending on whether it
     * exists at the path getPath builds.
     */
    private class DownloadListener implements View.OnClickListener {

        private ViewHolder holder;
        private Long schoolId;
        private Long id;
        private String name;
        private String contentType;

        private DownloadListener(ViewHolder holder, Long schoolId, Long id, String name, String contentType) {
            this.holder = holder;
            this.schoolId = schoolId;
            this.id = id;
            this.name = name;
            this.contentType = contentType;
        }

        @Override
        public void onClick(View v) {
            File file;
            try {
                file = new File(getPath(schoolId, name));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            if(file.exists()) {
                Uri uri = Uri.fromFile(new File(getPath(schoolId, name)));

                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context
                // that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, contentType == null ? "*/*" : contentType);
                getContext().startActivity(intent);
            } else {
                try {
                    DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(schoolId, name, holder);
                    // Downloads from URL_FILE/{schoolId}/download/{id}/{encoded name}.
                    downloadAsyncTask.execute(new URL(MainActivity.URL_FILE + "/" + schoolId + "/download/" + id + "/" + encodeUrl(name)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Encodes the name for a path segment: "a b+c" becomes "a+b%2Bc" from URLEncoder, then
         * "a%20b%2Bc", so only spaces end up as %20.
         */
        private String encodeUrl(String name) throws Exception {
            return URLEncoder.encode(name, "utf-8").replace("+", "%20");
        }

    }

    /**
     * onPreExecute runs on the UI thread before the background stream starts; any failure calls
     * cancel(true), so AsyncTask runs onCancelled instead of onPostExecute, and both of these
     * touch the views on the UI thread.
     */
    private class DownloadAsyncTask extends AsyncTask<URL, Integer, Void> {

        private Long schoolId;
        private String name;
        private ViewHolder holder;
        /**
         * Set on the background thread before cancelling and shown as a toast by onCancelled.
         */
        private String error;

        private DownloadAsyncTask(Long schoolId, String name, ViewHolder holder){
            this.schoolId = schoolId;
            this.name = name;
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            setDownloadVisible(holder, true);
            holder.downloadButton.setEnabled(false);
            holder.progressbar.setVisibility(View.VISIBLE);
            holder.progressbar.setProgress(0);
        }

        @Override
        protected Void doInBackground(URL... urls) {
            URL url = urls[0];
            System.out.println(url);
            try {
                URLConnection conn = url.openConnection();
                conn.connect();
                long fileSize = conn.getContentLength();
                // getContentLength returns -1 when the length is unknown, and a length of 0 would
                // break the percentage below, so both abort the download.
                if(fileSize <= 0) {
                    error = "无法获知文件大小";
                    cancel(true);
                } else {
                    InputStream is = conn.getInputStream();
                    if(is != null) {
                        File file = new File(getPath(schoolId, name));
                        // Creates the schoolId download directory on first use.
                        if(!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        publishProgress(0);
                        byte[] buf = new byte[1024];
                        int readed = 0;
                        int readedTotal = 0;
                        while((readed = is.read(buf)) !=  -1) {
                            fos.write(buf, 0, readed);
                            readedTotal += readed;
                            // Percent done uses long arithmetic for the product; 512000 of 1024000
                            // bytes gives 51200000 / 1024000 = 50.
                            publishProgress((int) (readedTotal * 100L / fileSize));
                        }
                        publishProgress(100);
                        fos.close();
                        is.close();
                    } else {
                        error = "文件下载失败";
                        cancel(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = "文件下载失败";
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // nothing or only a part was saved
            new File(getPath(schoolId, name)).delete();
            // Resets the row so the user can try again after the error toast.
            Toast.makeText(holder.progressbar.getContext(), error, Toast.LENGTH_SHORT).show();
            setDownloadVisible(holder, true);
            holder.downloadButton.setEnabled(true);
            holder.progressbar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Marks the row as downloaded and hides the bar once the whole stream has been
            // written.
            setDownloadVisible(holder, false);
            holder.downloadButton.setEnabled(true);
            holder.progressbar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            holder.progressbar.setProgress(values[0]);
        }

    }

    /**
     * Holds one row's child views, shared by the adapter and that row's listeners and download
     * task.
     */
    class ViewHolder {
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;
        public Button downloadButton;
        public ProgressBar progressbar;
    }

}
