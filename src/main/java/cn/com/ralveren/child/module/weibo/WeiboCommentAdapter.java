/*
 * Lists the comments of one weibo post and lets the user reply to or delete a comment. Each row
 * shows the author's name, avatar, date and text. The "@" link writes a reply prefix into the
 * comment EditText that the screen hands over through setCommentEdit. Delete asks for
 * confirmation, sends the request, and removes the row locally only after a 200 or 204 reply.
 */
package cn.com.ralveren.child.module.weibo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import cn.com.ralveren.child.Session;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeiboCommentAdapter extends AbstractAdapter
{
    /**
     * The screen's comment input field. It must be set before any "@" link is tapped, because the
     * link's listener uses it without a null check.
     */
    private EditText commentEdit;

    /**
     * Built once in the constructor and shared by every row's delete action.
     */
    private ProgressDialog deleteProgressDialog;

    public void setCommentEdit(EditText commentEdit)
    {
        this.commentEdit = commentEdit;
    }

    public WeiboCommentAdapter(Context context)
    {
        super(context);

        deleteProgressDialog = new ProgressDialog(context);
        deleteProgressDialog.setMessage("删除中...");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        if (convertView == null)
        {
            convertView = super.getLayoutInflater().inflate(R.layout.list_weibo_comment, null);

            viewHolder = new ViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.weibo_comment_date);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.weibo_comment_title);
            viewHolder.classesView = (TextView) convertView.findViewById(R.id.weibo_comment_classes);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.weibo_comment_image);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.weibo_comment_content);
            viewHolder.atView = (TextView) convertView.findViewById(R.id.weibo_comment_at);
            viewHolder.deleteText = (TextView) convertView.findViewById(R.id.weibo_comment_delete);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final JSONullableObject object = super.getList().get(position);

        // Replaces all text in the input with "@name " and moves focus there. Any draft already
        // typed is lost.
        viewHolder.atView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                commentEdit.setText("@" + object.getString("createUserName") + " ");

                commentEdit.setFocusable(true);
                commentEdit.setFocusableInTouchMode(true);
                commentEdit.requestFocus();
            }
        });

        viewHolder.dateView.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(object
                .getLong("createTime"))));

        viewHolder.titleView.setText(object.getString("createUserName"));

        // A createUserType of 1 picks the "parents" avatar category, and any other value picks
        // "teacher". Tapping the avatar opens that user's home screen.
        Helper.displayImage(viewHolder.imageView,
                object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"),
                object.getLong("createUserUpdateTime"));

        viewHolder.imageView.setOnClickListener(new HomeClickListener(getContext(), object.getInt("createUserType"),
                false, object.getLong("createUserId")));

        viewHolder.contentView.setText(object.getString("description"));

        viewHolder.deleteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("删除评论");

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteProgressDialog.show();

                        // The comment id is part of the path, and no parameters are sent. The
                        // confirmation dialog is the only guard against an accidental delete.
                        new HttpAsyncTask(4, MainActivity.URL_REST + "/weiboComment/"
                                + object.getLong("id"), new HttpAsyncTask.Callback()
                        {
                            @Override
                            public void execute(HttpAsyncTask.Response response)
                            {
                                deleteProgressDialog.hide();

                                if (response.code == 200 || response.code == 204)
                                {
                                    Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                    // The captured object is removed by value rather than by
                                    // position. The request may finish after the list has shifted,
                                    // and the right comment is still removed.
                                    getList().remove(object);
                                    notifyDataSetChanged();
                                }
                                else
                                {
                                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute();
                    }
                });

                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });

        // The delete link is shown only to teacher admins or the comment's author, and is set on
        // every bind so recycled rows stay correct. GONE frees its space in the row.
        if (Session.getInstance().isTeacherAdmin()
                || Session.getInstance().getAuthedId() == object.getLong("createUserId"))
        {
            viewHolder.deleteText.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.deleteText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the child views of one inflated comment row. The instance is stored as the row view's
     * tag.
     */
    class ViewHolder
    {
        public TextView titleView;
        public ImageView imageView;
        public TextView contentView;
        public TextView classesView;
        public TextView dateView;
        public TextView deleteText;
        public TextView atView;
    }
}
