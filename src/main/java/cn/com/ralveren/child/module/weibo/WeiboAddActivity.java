/*
 * Builds a new weibo post from a required text and any number of captured pictures, and uploads
 * it. Each capture returns a file path, which is added both to the list of files to upload and to
 * the preview grid. On submit, every captured file is scaled and written to a new file. The new
 * files are sent under the "pic" key, with or without the current class id depending on the launch
 * flag. The screen closes only after a 200 or 204 reply.
 */
package cn.com.ralveren.child.module.weibo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.ImageUtils;
import cn.com.ralveren.child.util.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WeiboAddActivity extends RefreshableActivity
{
    /**
     * Request code for the capture screen. onActivityResult compares the result code against this
     * same value.
     */
    private final static int CAPTURE_IMAGE = 1;

    private TextView descriptionText;

    private GridView gridView;

    private ImageAdapter adapter;

    /**
     * Captured source files in capture order, kept in step with the preview adapter's list. The
     * files themselves are never changed; rescaled copies are uploaded instead.
     */
    private List<File> fileList = new ArrayList<File>();

    ProgressDialog progressDialog;

    /**
     * Launch mode read from the intent. A value of 1 posts without a class, and any other value
     * posts to the session's current class.
     */
    private int flag = 0;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_weibo_add;
    }

    @Override
    protected int getTitleId()
    {
        return R.string.weibo_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        descriptionText = (TextView) findViewById(R.id.weibo_add_description);
        gridView = (GridView) findViewById(R.id.weibo_add_pic_grid);
        gridView.setAdapter(adapter = new ImageAdapter(getApplicationContext()));

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("保存中...");

        Intent intent = getIntent();
        // The launching intent must carry extras with an int "flag". A missing key reads as 0,
        // which selects the class branch.
        flag = intent.getExtras().getInt("flag");

        ImageView add = (ImageView) findViewById(R.id.weibo_add_pic_add);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(WeiboAddActivity.this, CaptureImageActivity.class);
                startActivityForResult(intent, CAPTURE_IMAGE);
            }
        });

        ImageView submitImage = (ImageView) findViewById(R.id.weibo_add_submit);
        submitImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String description = descriptionText.getText().toString();
                // An empty description only marks the field with an error. No dialog is shown and
                // no request is sent.
                if (TextUtils.isEmpty(description))
                {
                    descriptionText.setError(getString(R.string.error_field_required));
                }
                else
                {
                    progressDialog.show();

                    List<File> list = new ArrayList<File>();

                    if (fileList != null)
                    {
                        for (File file : fileList)
                        {
                            // Each picture is scaled with the limits 800 and 600. The result is
                            // written under a random UUID name, so repeated submits never
                            // overwrite earlier copies.
                            Bitmap bm = ImageUtils.zoomImg(file.getPath(), 800, 600);
                            File f = new File(Helper.getPath("weibo", UUID.randomUUID().toString()));

                            // The target directory is created on demand, because the write below
                            // needs the parent directory to exist.
                            if (!f.getParentFile().exists())
                            {
                                f.getParentFile().mkdirs();
                            }

                            try
                            {
                                ImageUtils.write(bm, f);
                                list.add(f);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(WeiboAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // The server receives every rescaled picture under the single form key "pic".
                    // The list is empty when nothing was captured.
                    Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
                    fileMap.put("pic", list);

                    // The two branches differ only in whether classesId is sent. Both send the
                    // description text, and both leave the screen open on failure so the input is
                    // kept.
                    if (flag == 1)
                    {
                        // posted without a class
                        new HttpAsyncTask(2, MainActivity.URL_REST + "/weibo",
                                new HttpAsyncTask.Callback()
                                {
                                    @Override
                                    public void execute(HttpAsyncTask.Response response)
                                    {
                                        progressDialog.dismiss();

                                        if (response.code == 200 || response.code == 204)
                                        {
                                            Toast.makeText(WeiboAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                            WeiboAddActivity.this.finish();
                                        }
                                        else
                                        {
                                            Toast.makeText(WeiboAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }).setFileMap(fileMap).execute("description", descriptionText.getText().toString());
                    }
                    else
                    {
                        // posted to the current class

                        new HttpAsyncTask(2, MainActivity.URL_REST + "/weibo",
                                new HttpAsyncTask.Callback()
                                {
                                    @Override
                                    public void execute(HttpAsyncTask.Response response)
                                    {
                                        progressDialog.dismiss();

                                        if (response.code == 200 || response.code == 204)
                                        {
                                            Toast.makeText(WeiboAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                            WeiboAddActivity.this.finish();
                                        }
                                        else
                                        {
                                            Toast.makeText(WeiboAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }).setFileMap(fileMap).execute("classesId", Session.getInstance().getClassesId(),
                                "description", descriptionText.getText().toString());
                    }

                }
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The captured file's path comes back in the "path" extra. Both lists are appended in the
        // same step, so position i in the grid matches fileList.get(i).
        if (resultCode == CAPTURE_IMAGE)
        {
            final String path = data.getStringExtra("path");
            fileList.add(new File(path));

            // The preview adapter receives a file URI string for the same path.
            // notifyDataSetChanged and the height update make the new thumbnail appear.
            adapter.getList().add(Uri.fromFile(new File(path)).toString());
            System.out.println(adapter.getList());
            adapter.notifyDataSetChanged();

            UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
        }
    }
}
