/*
 * Shows the current class's teachers as a horizontal row of inflated cards and its students in a
 * grid. refresh requests the teacher list first, rebuilds the card row from it, and only inside
 * that response handler starts the student request, whose list is handed to the grid adapter, so
 * the two requests always run one after the other. Both URLs and the posted parameter take the
 * class id from Session at call time. onCreateView must have run before refresh, because refresh
 * relies on the inflater, the card container and the student adapter that it stores.
 */
package cn.com.ralveren.child.module.classmate;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.URLUtils;

import java.util.List;

public class ClassmateFragment extends RefreshableFragment {

	private Context context;
	private LayoutInflater inflater;
	private LinearLayout layout;
	private ClassmateTeacherAdapter teacherAdapter;
	private ClassmateStudentAdapter studentAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Taken from the created view and used later for the adapters and for the teacher image
		// click listeners.
		this.context = view.getContext();
		this.inflater = inflater;
		this.teacherAdapter = new ClassmateTeacherAdapter(this.context);
		this.studentAdapter = new ClassmateStudentAdapter(this.context);
		// Holds the teacher cards; refresh empties and refills it on every call.
		this.layout = (LinearLayout) view.findViewById(R.id.classmate_teacher_layout);
		((GridView) view.findViewById(R.id.classmate_student_list)).setAdapter(this.studentAdapter);

		return view;
	}

	@Override
	protected int getTitleId() {
		return R.string.classmate;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_classmate;
	}

	@Override
	protected String getUrl() {
		return null;
	}

	@Override
	public void refresh() {

		// No progress dialog is passed, so this request shows none.
		new HttpAsyncTask(this.getTeacherUrl(), new AuthorizedCallback(this, (ProgressDialog) null) {
			@Override
			public void logined(String response) {

				// Cleared before adding so that a repeated refresh does not append a second copy
				// of the cards; an empty teacher list leaves the row empty.
				ClassmateFragment.this.layout.removeAllViews();
				List<JSONullableObject> list = JSONUtils.nullableList(response);
				for (JSONullableObject obj : list) {

					// Inflated without a parent, so the card gets no layout params from a
					// container; the next lines give it wrap-content size and a 5-pixel right
					// margin as spacing between cards.
					View item = ClassmateFragment.this.inflater.inflate(R.layout.list_classmate_teacher, null);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.setMargins(0, 0, 5, 0);
					item.setLayoutParams(rlp);
					TextView title = (TextView) item.findViewById(R.id.classmate_teacher_name);
					title.setText(obj.getString("name"));
					TextView description = (TextView) item.findViewById(R.id.classmate_teacher_course);
					description.setText(obj.getString("courseName"));
					ImageView image = (ImageView) item.findViewById(R.id.classmate_teacher_image);
					// The image click listener and the image lookup both use the teacher's id, and
					// the lookup also gets updateTime.
					image.setOnClickListener(new HomeClickListener(ClassmateFragment.this.context, 0, true, obj.getLong("id")));
					Helper.displayImage(image, "teacher", obj.getLong("id"), obj.getLong("updateTime"));

					ClassmateFragment.this.layout.addView(item);

				}

				// Nested in the teacher handler, so the student grid only updates after the
				// teacher response has been handled through logined.
				new HttpAsyncTask(ClassmateFragment.this.getStudentUrl(), new AuthorizedCallback(ClassmateFragment.this, (ProgressDialog) null) {
					@Override
					public void logined(String response) {

						List<JSONullableObject> list = JSONUtils.nullableList(response);
						// The adapter's whole list is replaced and then notified, so the grid
						// shows only this response's students.
						ClassmateFragment.this.studentAdapter.setList(list);
						ClassmateFragment.this.studentAdapter.notifyDataSetChanged();

					}
				}).execute("classesId", Session.getInstance().getClassesId());
			}
		}).execute("classesId", Session.getInstance().getClassesId());

	}

	@Override
	protected void ok(String response, boolean more) {

	}

	private String getTeacherUrl() {
		// Asks for page 0 with 100 rows for the session's class; the class id is sent both in the
		// query string and as the task's execute parameter.
		return URLUtils.url(MainActivity.URL_REST + "/teacher", "page", "0", "rows", "100", "classesId", Session.getInstance().getClassesId());
	}

	private String getStudentUrl() {
		return URLUtils.url(MainActivity.URL_REST + "/student", "page", "0", "rows", "100", "classesId", Session.getInstance().getClassesId());
	}

	@SuppressWarnings("unused")
	private AbstractAdapter getTeacherAdapter() {
		return this.teacherAdapter;
	}

	private AbstractAdapter getStudentAdapter() {
		return this.studentAdapter;
	}

}
