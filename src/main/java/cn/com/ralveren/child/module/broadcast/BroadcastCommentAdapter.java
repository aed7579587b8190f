/*
 * Binds comment rows with the author's name, avatar, date and text, plus a delete link shown only
 * to a teacher admin or to the comment's author. Confirming a delete sends a request for that
 * comment's id. On a 200 or 204 reply the same object is removed from the list and the view
 * refreshes. All rows share one progress dialog created in the constructor.
 */
package cn.com.ralveren.child.module.broadcast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.DateUtils;

public class BroadcastCommentAdapter extends AbstractAdapter {
	/**
	 * Created once per adapter and reused by every row's delete action.
	 */
	private ProgressDialog deleteProgressDialog;
	
	public BroadcastCommentAdapter(Context context) {
		super(context);
		
		deleteProgressDialog = new ProgressDialog(context);
		deleteProgressDialog.setMessage("删除中...");
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		
		// With no recycled view the row layout is inflated and its children are cached in a holder
		// stored as the tag.
		if (view == null) {
			view = super.getLayoutInflater().inflate(R.layout.list_broadcast_comment, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) view.findViewById(R.id.comment_date);
			holder.titleView = (TextView) view.findViewById(R.id.comment_title);
			holder.imageView = (ImageView) view.findViewById(R.id.comment_image);
			holder.contentView = (TextView) view.findViewById(R.id.comment_content);
			holder.deleteText = (TextView) view.findViewById(R.id.comment_delete);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Declared final so the listeners capture this row's object itself rather than its
		// position, which can shift after deletions.
		final JSONullableObject object = getList().get(position);
		holder.dateView.setText(DateUtils.format(object.getLong("createTime"), "MM月dd日 HH:mm"));
		holder.titleView.setText(object.getString("createUserName"));
		// A createUserType of 1 picks the "parents" image folder and any other value picks
		// "teacher"; the user id and update time are passed along.
		Helper.displayImage(holder.imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher",
				object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
		holder.contentView.setText(object.getString("description"));
		
		holder.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getContext()).setTitle("删除评论")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProgressDialog.show();
						
						// 4 is the DELETE method code of HttpAsyncTask
						HttpAsyncTask httpAsyncTask = new HttpAsyncTask(4,
								MainActivity.URL_REST + "/broadcastComment/" + object.getLong("id"), new HttpAsyncTask.Callback() {
							@Override
							public void execute(HttpAsyncTask.Response result) {
								deleteProgressDialog.hide();
								
								if (result.code == 200 || result.code == 204) {
									Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
									// The object is removed by identity rather than by index, so
									// the right item goes even if the list changed while the
									// request ran.
									getList().remove(object);
									notifyDataSetChanged();
								} else {
									Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
						// No body parameters are sent; the comment id travels in the URL path.
						httpAsyncTask.execute();
					}
				}).setNegativeButton("取消", null).show();
				
			}
		});
		
		// Visibility is set in both branches because a recycled view keeps the previous row's
		// setting.
		if (Session.getInstance().isTeacherAdmin() || Session.getInstance().getAuthedId() == object.getLong("createUserId")) {
			holder.deleteText.setVisibility(View.VISIBLE);
		} else {
			holder.deleteText.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	class ViewHolder {
		TextView dateView;
		TextView titleView;
		ImageView imageView;
		TextView contentView;
		TextView deleteText;
	}
}
