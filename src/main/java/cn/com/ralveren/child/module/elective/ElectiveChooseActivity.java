/*
 * Shows a refreshable list of elective courses for the current student and submits the chosen
 * ones. The list comes from the url() path, which carries the student id. The adapter gathers the
 * selected course ids in selectedCourseSet. The submit button then sends the term, the student id
 * and one electiveId entry per selected id through HttpAsyncTask. A 200 or 204 reply closes the
 * screen; any other code keeps it open so the list can be refreshed and checked.
 */
package cn.com.ralveren.child.module.elective;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListActivity;
import cn.com.ralveren.child.Session;

import java.util.Set;

public class ElectiveChooseActivity extends RefreshableListActivity {
	/**
	 * Built lazily in getAdapter, so the base list and the submit handler share one instance.
	 */
	private ElectiveChooseAdapter adapter;
	private ProgressDialog submitProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		submitProgress = new ProgressDialog(this);
		submitProgress.setMessage("数据提交中...");

		ImageView refreshImage = (ImageView) findViewById(R.id.head_refresh);
		refreshImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
				Toast.makeText(ElectiveChooseActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
			}
		});

		Button submitButton = (Button) findViewById(R.id.electiveEnsure);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitProgress.show();

				ElectiveChooseAdapter adapter = getAdapter();
				Set<Long> courseSet = adapter.selectedCourseSet;
				// Four slots hold the term and studentId pairs, then two more per course, each
				// name followed by its value; with 3 selected courses the array holds 10 strings.
				String[] keyValues = new String[4 + courseSet.size() * 2];
				keyValues[0] = "term";
				keyValues[1] = Session.getInstance().getGlobal().getString("term.default");
				keyValues[2] = "studentId";
				keyValues[3] = Session.getInstance().getStudentId();
				int i = 4;
				for (Long id : courseSet) {
					// The same key repeats for every selected id, so an empty set sends only term
					// and studentId.
					keyValues[i++] = "electiveId";
					keyValues[i++] = id.toString();
				}

				new HttpAsyncTask(2, MainActivity.URL_REST + "/elective/student",
						new HttpAsyncTask.Callback() {
							@Override
							public void execute(HttpAsyncTask.Response response) {
								submitProgress.hide();
								if (response.code == 200 || response.code == 204) {
									Toast.makeText(ElectiveChooseActivity.this, "选课成功", Toast.LENGTH_SHORT).show();
									ElectiveChooseActivity.this.finish();
								} else {
									Toast.makeText(ElectiveChooseActivity.this, "选课失败，请刷新检查选课是否已满",
											Toast.LENGTH_SHORT).show();
								}
							}
						}).execute(keyValues);
			}
		});
	}

	@Override
	protected int getTitleId() {
		return R.string.electiveChoose;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_elective;
	}

	@Override
	protected ElectiveChooseAdapter getAdapter() {
		if (adapter == null) {
			adapter = new ElectiveChooseAdapter(this);
		}
		return adapter;
	}

	@Override
	protected int getListId() {
		return R.id.elective_list;
	}

	@Override
	protected String url() {
		return "/elective?studentId=" + Session.getInstance().getStudentId();
	}
}
