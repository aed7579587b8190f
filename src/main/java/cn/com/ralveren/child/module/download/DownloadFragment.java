/*
 * Lists the class's downloadable files, supplying the list's request path, layout ids and a lazily
 * created DownloadAdapter that renders each row.
 */
package cn.com.ralveren.child.module.download;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

public class DownloadFragment extends RefreshableListFragment {

    private AbstractAdapter adapter;

    @Override
    protected String url() {
        // The path is relative and filtered by the classesId held in the Session singleton.
        return "/download?classesId=" + Session.getInstance().getClassesId();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        // Created once and reused, so later calls return the same adapter.
        if(adapter == null) {
            adapter = new DownloadAdapter(getActivity());
        }

        return adapter;
    }

    @Override
    protected int getTitleId() {
        return R.string.download;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_download;
    }

    @Override
    protected int getListId() {
        return R.id.download_list;
    }

}
