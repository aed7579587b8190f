/*
 * Shows a class timetable as HTML in a WebView and lets the user switch between the timetables
 * returned for the session's class. ok parses the list response into rowList and builds one label
 * per row in the same order, then loads the first row's detail. refresh fetches a single timetable
 * by id and renders its description field. changeImageListener opens a single-choice dialog whose
 * index picks both the label in types and the row in rowList, so the two arrays must stay aligned.
 */
package cn.com.ralveren.child.module.curriculum;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.URLUtils;

import java.util.List;

public class CurriculumFragment extends RefreshableFragment {

    private WebView webView;
    /**
     * Dialog labels, one per row of rowList at the same index; null when the list is empty, which
     * makes the chooser show a toast instead.
     */
    private String[] types = null;
    private List<JSONullableObject> rowList;
    /**
     * Index of the timetable being shown; it pre-checks that entry in the chooser and is reset to
     * 0 whenever a new list arrives.
     */
    private int currentType = 0;
    private ProgressDialog progressDialog;
    private AbstractAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        // The dialog is created once per view and shown by refresh while a single timetable is
        // loading.
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setMessage("内容获取中...");
        return view;
    }

    @Override
    protected int getTitleId() {
        return -1;
    }

    @Override
    protected String getUrl() {
        // Requests only the first page of at most 10 timetables, filtered by the classesId held in
        // the Session singleton.
        return URLUtils.url(MainActivity.URL_REST + "/curriculum", "page", "0", "rows", "10", "classesId", Session.getInstance().getClassesId());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_curriculum;
    }

    public View.OnClickListener changeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(types == null) {
                Toast.makeText(v.getContext(), "无课表", Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(v.getContext())
                        .setTitle("请选择")
                        .setSingleChoiceItems(types, currentType, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentType = which;
                                try {
                                    JSONullableObject jsonObject = rowList.get(which);
                                    // A failed id lookup or request is only printed, and the
                                    // dialog is still dismissed below.
                                    refresh(jsonObject.getLong("id"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        }
    };

    @Override
    protected void ok(String responseText, boolean isBack) {
        try {
            rowList = JSONUtils.nullableList(responseText);
            // A fresh list always starts on its first entry, matching the load done at the end of
            // this method.
            currentType = 0;
            if(rowList == null || rowList.size() == 0) {
                types = null;
            } else {
                types = new String[rowList.size()];

                int i = 0;
                for(JSONullableObject jsonObject: rowList) {
                    String type = jsonObject.getString("type");
                    // The isEmpty check guards charAt(0) against a null or empty type, mapping it
                    // to ' ' so it takes the default label; '1' and '2' pick their own labels, and
                    // any other first character, such as in "3x", also gets the default.
                    switch (TextUtils.isEmpty(type) ? ' ' : type.charAt(0)) {
                        case '1':
                            types[i] = "单周课表";
                            break;
                        case '2':
                            types[i] = "双周课表";
                            break;
                        default:
                            types[i] = "正常课表";
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(rowList == null || rowList.size() == 0) {
            // With no rows, an empty page replaces whatever timetable was shown before.
            webView.loadData("<html></html>", "text/html", "utf-8");
        } else {
            // Loads the first row's timetable so the view matches currentType 0.
            refresh(rowList.get(0).getLong("id"));
        }
    }

    private AbstractAdapter getAdapter() {
        if(adapter == null) {
            adapter = new CurriculumAdapter(getActivity());
        }

        return adapter;
    }

    /**
     * Shows the progress dialog and requests /curriculum/{id}; on a 200 response the description
     * field is loaded as HTML with zoom enabled, while any other code only dismisses the dialog
     * and leaves the old page in place.
     */
    public void refresh(Long id) {
        progressDialog.show();
        HttpAsyncTask.Callback callback = new HttpAsyncTask.Callback() {
            @Override
            public void execute(HttpAsyncTask.Response response) {
                progressDialog.dismiss();
                if(response.code == 200) {
                    JSONullableObject jsonObject = new JSONullableObject(response.content);
                    webView.getSettings().setSupportZoom(true);
                    webView.loadDataWithBaseURL(null, jsonObject.getString("description"), "text/html", "utf-8", null);
                }
            }
        };

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(MainActivity.URL_REST + "/curriculum/" + id, callback);
        httpAsyncTask.execute();
    }

}
