/*
 * Shows one broadcast loaded from the REST service, with its title, scope, time, teacher, text,
 * voice clip, picture grid and first page of comments, and lets the user post a comment or delete
 * the broadcast. Every load goes through refresh(), which reads the broadcast id from the intent
 * extras and starts two independent requests: one for the broadcast itself and one for its
 * comments. refresh() runs from onCreate, from pull-to-refresh at either end, after a comment is
 * saved, and after a login result comes back. The voice listener built by the first detail load is
 * kept in a field so that onStop and onDestroy can stop playback.
 */
package cn.com.ralveren.child.module.broadcast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.HeightListView;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.module.VoiceClickListener;
import cn.com.ralveren.child.util.DateUtils;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for a single broadcast. The id field is set by refresh() before any request, and
 * the comment and delete actions rely on it.
 */
public class BroadcastDetailActivity extends RefreshableActivity {

    private TextView titleText;
    private TextView timeText;
    private TextView scopeText;
    private TextView teacherText;
    private TextView deleteText;
    private EditText commentEdit;
    private ImageView commentSubmitImage;

    private TextView descriptionText;
    private GridView gridView;
    private ImageAdapter adapter;
    private ImageView splitImage;
    private ImageView voiceImage;
    private ProgressBar voiceProgress;
    private TextView voiceText;
    private RelativeLayout voiceLayout;
    private MediaPlayer mediaPlayer;

    private LinearLayout commentAddLayout;
    private PullToRefreshScrollView listView;
    private HeightListView commentListView;
    private BroadcastCommentAdapter commentAdapter;

    private ProgressDialog progressDialog;
    private ProgressDialog commentProgressDialog;
    private ProgressDialog deleteProgressDialog;
    private VoiceClickListener voiceClickListener;

    /**
     * Broadcast id taken from the intent extra "id". It is reassigned on every refresh and used as
     * the broadcastId when a comment is posted.
     */
    private Long id;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The base class must run first, because every findViewById below depends on the content
        // view already being in place.
        super.onCreate(savedInstanceState);

        this.titleText = (TextView) findViewById(R.id.broadcast_title);
        this.timeText = (TextView) findViewById(R.id.broadcast_time);
        this.teacherText = (TextView) findViewById(R.id.broadcast_teacher);
        this.deleteText = (TextView) findViewById(R.id.broadcast_delete);
        this.scopeText = (TextView) findViewById(R.id.broadcast_scope);
        this.descriptionText = (TextView) findViewById(R.id.broadcast_content);
        this.commentAddLayout = (LinearLayout) findViewById(R.id.comment_add);

        // Three separate dialogs let the load, comment-save and delete steps each show and hide
        // their own progress without interfering with one another.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("内容获取中..");
        this.commentProgressDialog = new ProgressDialog(this);
        this.commentProgressDialog.setMessage("保存中..");
        this.deleteProgressDialog = new ProgressDialog(this);
        this.deleteProgressDialog.setMessage("删除中...");

        this.adapter = new ImageAdapter(this.getApplicationContext(), R.layout.list_broadcast_pic);

        this.splitImage = (ImageView) findViewById(R.id.split);
        this.gridView = (GridView) findViewById(R.id.broadcast_pic_grid);
        this.gridView.setAdapter(adapter);

        this.voiceLayout = (RelativeLayout) findViewById(R.id.broadcast_voice_layout);
        this.voiceProgress = (ProgressBar) findViewById(R.id.broadcast_voice_progressbar);
        // The range is set to 0 to 100, so whatever drives this bar is expected to report progress
        // as a percentage.
        this.voiceProgress.setMax(100);
        this.voiceText = (TextView) findViewById(R.id.broadcast_voice_text);
        this.voiceImage = (ImageView) findViewById(R.id.broadcast_voice);

        // If anything in the comment wiring throws, the trace is printed and the activity carries
        // on without a working comment submit button.
        try {
            this.commentEdit = (EditText) findViewById(R.id.broadcast_detail_comment_add);
            this.commentAdapter = new BroadcastCommentAdapter(this);
            this.commentListView = (HeightListView) findViewById(R.id.broadcast_detail_comment);
            this.commentListView.setAdapter(this.commentAdapter);

            this.commentSubmitImage = (ImageView) findViewById(R.id.broadcast_detail_comment_submit);
            this.commentSubmitImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    String comment = BroadcastDetailActivity.this.commentEdit.getText().toString();
                    // An empty comment only puts an inline error on the field, and no request is
                    // sent.
                    if (TextUtils.isEmpty(comment)) {
                        BroadcastDetailActivity.this.commentEdit.setError(getString(R.string.error_field_required));
                    } else {
                        BroadcastDetailActivity.this.commentProgressDialog.show();
                        // Sends broadcastId, the comment text and the logged-in user's id as
                        // name/value pairs. The leading 2 is passed through to HttpAsyncTask
                        // unchanged.
                        new HttpAsyncTask(2, MainActivity.URL_REST + "/broadcastComment", new
                                HttpAsyncTask.Callback() {

                                    @Override
                                    public void execute(final HttpAsyncTask.Response response) {

                                        BroadcastDetailActivity.this.commentProgressDialog.hide();
                                        // Either 200 or 204 counts as a successful save.
                                        if (response.code == 200 || response.code == 204) {
                                            Toast.makeText(BroadcastDetailActivity.this, "保存成功！", Toast.LENGTH_SHORT).show
                                                    ();

                                            // On success the field is cleared and the soft
                                            // keyboard toggled away. refresh() then reloads
                                            // everything, so the new comment appears in the list.
                                            BroadcastDetailActivity.this.commentEdit.setText("");
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                                            refresh();
                                        } else {
                                            Toast.makeText(BroadcastDetailActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).execute("broadcastId", BroadcastDetailActivity.this.id.toString(), "description",
                                BroadcastDetailActivity.this.commentEdit.getText().toString(), "createParentsId", Long.toString(Session.getInstance().getAuthedId()));
                    }

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.listView = (PullToRefreshScrollView) findViewById(R.id.home_listview);
        // BOTH lets a pull at the top or the bottom trigger the same full refresh, because there
        // is no separate paging for older comments.
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refresh();
            }
        });

        // Runs the first load here so that id and the views are filled before the user can act.
        this.refresh();
    }

    @Override
    protected void onStop() {
        // The listener only exists after the first successful detail load, so it may still be null
        // when the screen stops early.
        if (this.voiceClickListener != null) {
            this.voiceClickListener.stop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (this.voiceClickListener != null) {
            this.voiceClickListener.stop();
        }

        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_broadcast;
    }

    @Override
    protected int getTitleId() {
        return R.string.broadcastDetail;
    }

    @Override
    public void refresh() {
        this.progressDialog.show();

        // Read fresh from the extras on each call. Bundle.getLong returns 0 if the key is absent.
        this.id = getIntent().getExtras().getLong("id");
        // AuthorizedCallback is given progressDialog and calls logined with the response body. The
        // dialog show above must therefore pair with its handling there.
        new HttpAsyncTask(MainActivity.URL_REST + "/broadcast/" + this.id, new AuthorizedCallback(this, progressDialog) {
            @Override
            public void logined(String content) {
                final JSONullableObject object = new JSONullableObject(content);

                titleText.setText(object.getString("title"));
                scopeText.setText(BroadcastHelper.getScope(object));
                timeText.setText(DateUtils.format(object.getLong("createTime")));
                teacherText.setText(object.getString("createTeacherName"));
                descriptionText.setText(object.getString("description"));

                // The comment entry row is shown only when the broadcast's "comment" flag is true.
                if (object.getBoolean("comment")) {
                    BroadcastDetailActivity.this.commentAddLayout.setVisibility(View.VISIBLE);
                } else {
                    BroadcastDetailActivity.this.commentAddLayout.setVisibility(View.GONE);
                }

                // The click handler is set again on every load and captures this load's JSON
                // object, so a delete always targets the most recently loaded broadcast id.
                BroadcastDetailActivity.this.deleteText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Nothing is deleted until the user confirms. The negative button has no
                        // listener, so it only closes the dialog.
                        new AlertDialog.Builder(BroadcastDetailActivity.this).setTitle("删除广播").setPositiveButton("确定", new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BroadcastDetailActivity.this.deleteProgressDialog.show();
                                        // The leading 4 is passed through to HttpAsyncTask
                                        // unchanged, and the response is handled without the login
                                        // wrapper.
                                        new HttpAsyncTask(4, MainActivity.URL_REST + "/broadcast/" + object.getLong
                                                ("id"), new HttpAsyncTask.Callback() {
                                            @Override
                                            public void execute(HttpAsyncTask.Response response) {
                                                BroadcastDetailActivity.this.deleteProgressDialog.hide();
                                                if (response.code == 200 || response.code == 204) {
                                                    Toast.makeText(BroadcastDetailActivity.this.getApplicationContext(), "删除成功", Toast
                                                            .LENGTH_SHORT).show();

                                                    // After a successful delete, finish() closes the
                                                    // screen because the broadcast it shows no longer
                                                    // exists.
                                                    finish();
                                                } else {
                                                    Toast.makeText(BroadcastDetailActivity.this.getApplicationContext(), "删除失败",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).execute();
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                });

                // Delete stays visible for a teacher admin, or when the logged-in id matches
                // createTeacherId. For example, a user with authed id 7 who is not an admin sees
                // delete on a broadcast with createTeacherId 7 but not on one with createTeacherId
                // 9.
                if (!Session.getInstance().isTeacherAdmin() && Session.getInstance().getAuthedId() != object
                        .getLong("createTeacherId")) {
                    BroadcastDetailActivity.this.deleteText.setVisibility(View.GONE);
                } else {
                    BroadcastDetailActivity.this.deleteText.setVisibility(View.VISIBLE);
                }

                // The listener is built only on the first load. Later refreshes keep the voice
                // length, URL and local file it was given then, so the playback state it holds is
                // not lost.
                if (BroadcastDetailActivity.this.voiceClickListener == null) {
                    // The local cache file is named from the broadcast id plus ".amr". The remote
                    // URL uses the session's school id, while the picture URLs below use the
                    // broadcast's own schoolId.
                    File file = new File(Helper.getPath("broadcast", object.getLong("id") + ".amr"));
                    String url = MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/broadcast/" + object.getLong
                            ("id") + "/voice.amr";
                    BroadcastDetailActivity.this.voiceClickListener = new VoiceClickListener(BroadcastDetailActivity.this,
                            BroadcastDetailActivity.this.voiceImage, BroadcastDetailActivity.this.voiceProgress, BroadcastDetailActivity
                            .this.voiceText, object.getInt("voiceLength"), url, file);
                    BroadcastDetailActivity.this.voiceImage.setOnClickListener(BroadcastDetailActivity.this.voiceClickListener);
                    BroadcastDetailActivity.this.voiceImage.setOnLongClickListener(BroadcastDetailActivity.this.voiceClickListener);
                }

                long schoolId = object.getLong("schoolId");

                int voiceLength = object.getInt("voiceLength");
                // A voiceLength of 0 hides the whole voice block. Otherwise only the layout is
                // made visible, and the child views keep whatever visibility they already had.
                if (voiceLength == 0) {
                    BroadcastDetailActivity.this.voiceImage.setVisibility(View.GONE);
                    BroadcastDetailActivity.this.voiceProgress.setVisibility(View.GONE);
                    BroadcastDetailActivity.this.voiceText.setVisibility(View.GONE);
                    BroadcastDetailActivity.this.voiceLayout.setVisibility(View.GONE);
                } else {
                    BroadcastDetailActivity.this.voiceLayout.setVisibility(View.VISIBLE);
                }

                int pics = object.getInt("pic");
                // The server returns only a picture count, and the URLs are built by index. For
                // example, pic=3, schoolId 12 and id 5 give URL_FILE/12/broadcast/5/0.png, 1.png
                // and 2.png. When the count is 0 the adapter is left untouched.
                if (pics > 0) {
                    List<String> picList = new ArrayList<String>();
                    for (int i = 0; i < pics; i++) {
                        String url = MainActivity.URL_FILE + "/" + schoolId + "/broadcast/" + object.getLong("id") + "/" + i + ".png";
                        picList.add(url);
                    }

                    BroadcastDetailActivity.this.adapter.setList(picList);
                    BroadcastDetailActivity.this.adapter.notifyDataSetChanged();

                    // The grid sits inside a scroll view, so its height is set from its children
                    // to show every picture instead of scrolling on its own.
                    UIUtils.setGridViewHeightBasedOnChildren(BroadcastDetailActivity.this.gridView, 1);
                }
            }
        }).execute();
        // Fetches only the first ten comments (page 0, rows 10). This request runs alongside the
        // detail request, and either may finish first.
        new HttpAsyncTask(MainActivity.URL_REST + "/broadcastComment?page=0&rows=10&broadcastId=" + getIntent().getExtras().getLong("id"),
                new HttpAsyncTask.Callback() {

                    @Override
                    public void execute(final HttpAsyncTask.Response response) {
                        // The pull indicator is ended whatever the response code. Only a 200
                        // replaces the comment list, so on failure the old comments stay on
                        // screen.
                        BroadcastDetailActivity.this.listView.onRefreshComplete();
                        if (response.code == 200) {
                            BroadcastDetailActivity.this.getAdapter().setList(JSONUtils.nullableList(response.content));
                            BroadcastDetailActivity.this.getAdapter().notifyDataSetChanged();
                        }
                    }

                }).execute();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Coming back from the login screen reloads the broadcast, so content that needed
        // authorization can now be fetched. Any other request code is left to the base class.
        if (requestCode == MainActivity.REQUEST_CODE_LOGIN) {
            refresh();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Used by the comments callback to reach the adapter bound to commentListView in onCreate.
     */
    private BroadcastCommentAdapter getAdapter() {
        return this.commentAdapter;
    }

}
