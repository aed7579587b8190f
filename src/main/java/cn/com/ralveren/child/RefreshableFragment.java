/*
 * Base fragment that inflates a subclass layout with a title bar and a drawer button, then reloads
 * its data from getUrl each time it starts. The GET answer goes to an AuthorizedCallback, and a
 * logged-in result reaches ok, which subclasses override to show the text.
 */
package cn.com.ralveren.child;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class RefreshableFragment extends Fragment {

	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);

		TextView titleText = (TextView) view.findViewById(R.id.head_title);
		// -1 means the subclass gave no title, so the generic detail title is used.
		if (getTitleId() == -1) {
			titleText.setText(R.string.detail);
		} else {
			titleText.setText(getTitleId());
		}

		ImageView drawerImage = (ImageView) view.findViewById(R.id.open_drawer);
		// The cast inside requires the fragment to be hosted by MainActivity.
		drawerImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).menu.showMenu();
			}

		});
		return view;
	}

	protected int getTitleId() {
		return -1;
	}

	protected String getUrl() {
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including a return from another screen, so the data is reloaded
		// each time.
		refresh();
	}

	public void refresh(AuthorizedCallback callback) {
		// A null URL, which is the default, skips the request entirely.
		if (getUrl() != null) {
			HttpAsyncTask task = new HttpAsyncTask(getUrl(), callback);
			task.execute();
		}
	}

	public void refresh() {
		refresh(new AuthorizedCallback(this, (ProgressDialog) null) {

			@Override
			public void logined(String text) {
				// An ordinary refresh passes false as the checking flag of ok.
				ok(text, false);
			}

		});
	}

	protected void ok(String text, boolean checking) {

	}

	protected abstract int getLayoutId();

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
