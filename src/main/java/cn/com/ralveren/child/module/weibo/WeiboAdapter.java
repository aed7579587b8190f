/*
 * Shows a list of weibo posts and lets the user add a post to the current user's favorites or
 * remove it, file a complaint about a post, and write a new post. WeiboAdapter fills one list row
 * per post from a JSONullableObject. Each row's click handlers send requests through HttpAsyncTask
 * and only change the row's favorite icons after a 200 or 204 reply. WeiboAddActivity collects
 * captured pictures, rescales copies of them, and uploads them with the text. WeiboCommentAdapter
 * lists the comments under a post, fills an EditText with a reply prefix, and deletes comments.
 */
package cn.com.ralveren.child.module.weibo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Binds list rows for weibo posts. The two progress dialogs and the selected complaint index are
 * fields of the adapter, so every row uses the same ones.
 */
public class WeiboAdapter extends AbstractAdapter
{
    /**
     * Created on the first getView call and never replaced. All rows show and hide this one dialog
     * while a favorite request runs.
     */
    private ProgressDialog progressDialog;

    private ProgressDialog feedbackProgressDialog;

    /**
     * The complaint option chosen last. It persists across dialogs and rows, so the next complaint
     * dialog opens with that option checked. Index 0 is the default until the user picks another
     * option.
     */
    private int feedbackIndex;

    public WeiboAdapter(Context context)
    {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        final ViewHolder finalHolder;

        if (convertView == null)
        {
            // A row is inflated only when the list has no recycled view to reuse. Looking up the
            // child views once and storing them in the tag avoids calling findViewById on every
            // bind.
            convertView = super.getLayoutInflater().inflate(R.layout.list_weibo, null);

            viewHolder = new ViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.weibo_date);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.weibo_title);
            viewHolder.classesView = (TextView) convertView.findViewById(R.id.weibo_classes);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.weibo_image);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.weibo_content);
            viewHolder.commentView = (TextView) convertView.findViewById(R.id.weibo_comment);
            viewHolder.favoritOnImage = (ImageView) convertView.findViewById(R.id.weibo_favorit_on);
            viewHolder.favoritOffImage = (ImageView) convertView.findViewById(R.id.weibo_favorit_off);
            viewHolder.favoritLayout = (ViewGroup) convertView.findViewById(R.id.weibo_favorit_layout);
            viewHolder.feedbackText = (TextView) convertView.findViewById(R.id.weibo_feedback);
            viewHolder.gridView = (GridView) convertView.findViewById(R.id.weibo_pic_grid);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A final copy so the anonymous listeners below can reach this row's views.
        finalHolder = viewHolder;
        // The dialogs need a Context, so they are built lazily here instead of in the constructor.
        // Both are created together, which means one null check covers both.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(super.getContext());
            progressDialog.setMessage("操作中...");

            feedbackProgressDialog = new ProgressDialog(super.getContext());
            feedbackProgressDialog.setMessage("投诉中...");
        }

        final JSONullableObject object = super.getList().get(position);

        // createTime is read as epoch milliseconds. With this pattern a time of 9:05 on 3 July
        // shows as "07月03日 09:05" in the device's time zone.
        viewHolder.dateView.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(object
                .getLong("createTime"))));
        // Joining the number with "" turns it into text for setText.
        viewHolder.commentView.setText(object.getLong("commentCount") + "");
        viewHolder.classesView.setText(object.getString("classesName"));

        // Posts with no class name hide the favorite control. INVISIBLE keeps the control's space,
        // so the row layout does not shift. Both branches must run on every bind, because a
        // recycled row may still hold the previous post's state.
        if (object.getString("classesName") == null)
        {
            viewHolder.favoritLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.favoritLayout.setVisibility(View.VISIBLE);
        }

        final Long schoolId = object.getLong("schoolId");

        viewHolder.titleView.setText(object.getString("createUserName"));

        // A createUserType of 1 picks the "parents" avatar category, and any other value picks
        // "teacher". The update time is passed along with the user id.
        Helper.displayImage(viewHolder.imageView,
                object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"),
                object.getLong("createUserUpdateTime"));

        viewHolder.imageView.setOnClickListener(new HomeClickListener(getContext(), object.getInt("createUserType"),
                false, object.getLong("createUserId")));

        // The server's favorite flag sets which of the two overlapping icons is visible. The click
        // handler below reads that visibility back as the current state.
        if (object.getBoolean("favorit"))
        {
            viewHolder.favoritOnImage.setVisibility(View.VISIBLE);
            viewHolder.favoritOffImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.favoritOnImage.setVisibility(View.INVISIBLE);
            viewHolder.favoritOffImage.setVisibility(View.VISIBLE);
        }

        viewHolder.feedbackText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("投诉");
                builder.setCancelable(true);

                // Each tap on an option only records its index. Nothing is sent until the positive
                // button is pressed.
                builder.setSingleChoiceItems(MainActivity.FEEDBACKS, feedbackIndex, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        feedbackIndex = which;
                    }
                });

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        feedbackProgressDialog.show();

                        // The complaint is tied to this post's id under module "weibo". Its
                        // description is the text of the option selected when the button is
                        // pressed.
                        new HttpAsyncTask(2, MainActivity.URL_REST + "/feedback",
                                new HttpAsyncTask.Callback()
                                {
                                    @Override
                                    public void execute(HttpAsyncTask.Response response)
                                    {
                                        feedbackProgressDialog.hide();

                                        if (response.code == 200 || response.code == 204)
                                        {
                                            Toast.makeText(getContext(), "投诉成功", Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).execute("module", "weibo", "moduleId", object.getString("id"), "description",
                                MainActivity.FEEDBACKS[feedbackIndex]);
                    }
                });

                builder.setNegativeButton("取消", null);
                builder.create().show();
            }
        });

        // A new listener is attached on every bind. A recycled row therefore always acts on the
        // post it shows now, not on the post it showed before.
        viewHolder.favoritLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                progressDialog.show();

                // The current state comes from the icon, not from the post's "favorit" field. A
                // toggle that succeeded earlier is therefore taken into account without reloading
                // the list.
                final boolean remove = finalHolder.favoritOnImage.getVisibility() == View.VISIBLE;

                // remove (4) when already a favorite, otherwise add (2)
                new HttpAsyncTask(remove ? 4 : 2, MainActivity.URL_REST + "/weiboFavorit"
                        + (remove ? "?weiboId=" + object.getLong("id") : ""),
                        new HttpAsyncTask.Callback()
                        {
                            @Override
                            public void execute(HttpAsyncTask.Response response)
                            {
                                progressDialog.hide();

                                if (response.code == 200 || response.code == 204)
                                {
                                    Toast.makeText(getContext(), "操作成功", Toast.LENGTH_SHORT).show();

                                    // Visibility is checked again when the reply arrives, and the
                                    // two icons are swapped only on success. On a failed request
                                    // the icons stay as they were.
                                    if (finalHolder.favoritOnImage.getVisibility() == View.VISIBLE)
                                    {
                                        finalHolder.favoritOnImage.setVisibility(View.INVISIBLE);
                                        finalHolder.favoritOffImage.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        finalHolder.favoritOnImage.setVisibility(View.VISIBLE);
                                        finalHolder.favoritOffImage.setVisibility(View.INVISIBLE);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute("weiboId", Long.toString(object.getLong("id")));
            }
        });

        viewHolder.contentView.setText(object.getString("description"));

        final int pic = object.getInt("pic");
        final long createTime = object.getLong("createTime");

        final List<String> picList = new ArrayList<String>();

        // One URL per picture, numbered from 0. For example, pic=2, schoolId=5, id=9 gives
        // ".../5/weibo/9/0.png?time=T" and ".../5/weibo/9/1.png?time=T", where T is createTime. A
        // pic value of 0 gives an empty grid.
        for (int i = 0; i < pic; i++)
        {
            String url = MainActivity.URL_FILE + "/" + schoolId + "/weibo/" + object.getLong("id") + "/" + i
                    + ".png?time=" + createTime;
            picList.add(url);
        }

        ImageAdapter adapter = new ImageAdapter(getContext());
        adapter.setList(picList);
        viewHolder.gridView.setAdapter(adapter);

        // Called after the adapter is set, so the helper works from this row's pictures.
        UIUtils.setGridViewHeightBasedOnChildren(viewHolder.gridView, 3);

        // Tapping anywhere else on the row opens the detail screen and passes only the post id.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getContext(), WeiboDetailActivity.class);
                intent.putExtra("id", object.getLong("id"));
                getContext().startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Caches the child views of one inflated row. The instance is stored as the row view's tag.
     */
    class ViewHolder
    {
        public TextView titleView;
        public ImageView imageView;
        public TextView contentView;
        public GridView gridView;
        public TextView classesView;
        public TextView dateView;
        public TextView commentView;
        public TextView feedbackText;
        public ImageView favoritOnImage;
        public ImageView favoritOffImage;
        public ViewGroup favoritLayout;
    }
}
