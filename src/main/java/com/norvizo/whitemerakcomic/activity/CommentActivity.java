/*
 * Shows a book's comment count and paged comments, and lets the user post a new comment. On start
 * the count is requested at the same time as the comments. When the "currentTime" extra is empty,
 * a "timestamp" request runs first, because every parsed comment carries that server time. Four
 * listeners handle the replies: time, comment page, count and send. pageCount with
 * loadingMoreComments works as in paged lists: page 0 replaces the rows and scrolling to the
 * bottom appends the next page. A send clears the field and posts msg. On "success" it reloads the
 * count and page 0; on any other reply it restores the text.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataComment;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.object.AdapterComment;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {

    String bookId, screenName, currentTime;
    EditText etComment;
    TextViewPlus tvAlert;

    /**
     * Holds the last submitted text, so a failed insert can put it back after the input field has
     * been cleared.
     */
    String msg;

    //comment
    AdapterComment commentAdapter;
    ListView listView;

    //comment refresh
    SwipeRefreshLayout mSwipeRefreshLayout;

    private Tracker gaTracker;

    //url
    ApiConnect phpConnectLoad;
    ApiConnect phpConnectCount;
    ApiConnect phpConnectSend;
    ApiConnect.TaskListener getCurrentTime;
    ApiConnect.TaskListener getComment;
    ApiConnect.TaskListener getCommentCount;
    ApiConnect.TaskListener sentComment;

    int pageCount = 0;
    ArrayList<DataComment> commentDatas = new ArrayList<>();

    Boolean loadingMoreComments = false;


    public CommentActivity() {

        msg = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // The screen name is reported to analytics on each resume, and bookId is sent with every
        // comment request.
        screenName = getIntent().getStringExtra("screenname");
        bookId = getIntent().getStringExtra("bookid");

        currentTime = getIntent().getStringExtra("currentTime");

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        ImageView imgUsers = (ImageView) findViewById(R.id.imgprofile);

        tvAlert = (TextViewPlus) findViewById(R.id.tvalert);

        etComment = (EditText) findViewById(R.id.etcomment);

        // The avatar URL is the profile-picture base string, then the saved user id, then ".jpg".
        // The default picture shows while it loads.
        String pathOfUserPicture = getResources().getString(R.string.s3_profile_pic) + SaveData.getInstance(CommentActivity.this).get("id") + ".jpg";
        Picasso.with(CommentActivity.this).load(pathOfUserPicture).placeholder(R.drawable.profiledefault).into(imgUsers);

        //FOR REFRESH
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.comment_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageCount = 0;
                // Without the server time, which a failed first request leaves empty, it is fetched again first.
                if (currentTime.matches("")) loadCurrentTime();
                else loadData();
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.white, R.color.colorPrimary);

        int[] colors = new int[]{
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorAccent)
        };

        // The adapter and listeners must exist before the requests below, whose replies use them.
        setUpComment();
        setUpTaskListner();

        loadCommentCount();
        if (currentTime.matches("")) {
            loadCurrentTime();
        } else {
            loadData();
        }
    }


    private void setUpTaskListner() {
        // CURRENT TIME
        getCurrentTime = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // A failed time request is shown; a pull asks again. Any other reply is taken as
                // the timestamp.
                switch (result) {
                    case "error":
                        mSwipeRefreshLayout.setRefreshing(false);
                        connectionError();
                        break;
                    default:
                        // The raw reply text is kept as the server time and used for every comment
                        // parsed afterwards.
                        currentTime = result;
                        loadData();
                        break;
                }
            }
        };

        //GET COMMENT
        getComment = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {

                // A page-0 reply, from the first load, a pull or a reload after sending, ends the
                // refresh spinner.
                if (pageCount == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    if (loadingMoreComments) {

                    }
                }

                switch (result) {

                    // A failed comment request is shown; a pull loads page 0 again.
                    case "error":
                        connectionError();
                        break;
                    // "null" on page 0 means the book has no comments, so the list is emptied. On
                    // a later page nothing changes, and loadingMoreComments stays set.
                    case "null":
                        if (pageCount == 0) {
                            commentDatas.clear();
                            commentAdapter.refreshData(commentDatas);
                        }
                        break;
                    default:
                        JSONArray jsonArray = LazyCode.jsonDecode(result);
                        if (jsonArray != null) {
                            try {
                                // On page 0 the old rows are dropped first, so a reload after
                                // posting shows the fresh first page rather than duplicates.
                                if (pageCount == 0) {
                                    if (commentDatas.size() > 0) {
                                        commentDatas.clear();
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Every row gets the same currentTime alongside its own "date"
                                    // field.
                                    DataComment comment = new DataComment(
                                            LazyCode.jsonElement(jsonObject, "id"),
                                            LazyCode.jsonElement(jsonObject, "bookid"),
                                            LazyCode.jsonElement(jsonObject, "userid"),
                                            LazyCode.jsonElement(jsonObject, "code"),
                                            LazyCode.jsonElement(jsonObject, "message"),
                                            LazyCode.jsonElement(jsonObject, "date"),
                                            currentTime
                                    );

                                    commentDatas.add(comment);
                                }

                                commentAdapter.refreshData(commentDatas);

                                // Clearing the guard lets the next bottom-of-list scroll fetch the
                                // following page.
                                if (loadingMoreComments) {
                                    loadingMoreComments = false;
                                }

                            } catch (JSONException e) {
                                connectionError();
                            }
                        } else {
                            connectionError();
                        }
                }
            }
        };

        //GET COMMENT COUNT
        getCommentCount = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // "null" and "0" share the first-comment prompt, and "1" uses the singular. Any
                // other reply is shown with " comments", for example "12" gives "12 comments".
                switch (result) {
                    // A failed count leaves the "Comments" title; the next send counts again.
                    case "error":
                        break;
                    case "null":
                    case "0":
                        tvAlert.setText("Be first to write a comment");
                        break;
                    case "1":
                        tvAlert.setText("1 comment");
                        break;
                    default:
                        tvAlert.setText(result + " comments");
                        break;
                }
            }
        };

        //SEND COMMENT
        sentComment = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "success":
                        // After a successful post, the count and page 0 are requested again. The
                        // page-0 reply ends the spinner started in saveComment.
                        pageCount = 0;
                        loadCommentCount();
                        loadData();
                        break;
                    default:
                        // Any reply other than "success" stops the spinner and puts msg back in
                        // the field, so the user can send it again.
                        mSwipeRefreshLayout.setRefreshing(false);
                        etComment.setText(msg);
                        connectionError();
                        break;
                }
            }
        };

    }

    //Send Comment
    public void sendComment(View view) {

        // Only an empty field is ignored; text made only of spaces is still sent.
        if (etComment.getText().toString().isEmpty()) {
            return;
        }

        // The network check runs before the field is cleared, so offline text stays in place.
        if (!LazyCode.isNetworkAvailable(CommentActivity.this)) {
            connectionError();
            return;
        }

        hideKeyboard();
        // msg is captured before the field is cleared, so a failed send can put it back.
        msg = etComment.getText().toString();
        etComment.setText("");
        saveComment();

    }

    private void saveComment() {
        // The spinner marks the post as in progress until the send or reload reply stops it.
        mSwipeRefreshLayout.setRefreshing(true);

        Map<String, String> map = new HashMap<>();
        map.put("userid", SaveData.getInstance(CommentActivity.this).get("id"));
        map.put("bookid", bookId);

        String fbid, code;
        // With no saved fbid, "0" is sent for fbid along with the saved code; otherwise the fbid
        // is sent and code is "0". So exactly one of the two carries a saved value.
        if (SaveData.getInstance(CommentActivity.this).get("fbid").matches("")) {
            fbid = "0";
            code = SaveData.getInstance(CommentActivity.this).get("code");

        } else {
            fbid = SaveData.getInstance(CommentActivity.this).get("fbid");
            code = "0";
        }

        map.put("fbid", fbid);
        map.put("code", code);
        map.put("message", msg);

        phpConnectSend = new ApiConnect(CommentActivity.this, "commentinsert", map, sentComment);
        phpConnectSend.execute();
    }

    private void loadData() {

        Map<String, String> map = new HashMap<>();
        map.put("page", pageCount + "");
        map.put("bookid", bookId);

        // phpConnectLoad is shared with the time request, so the cancel calls reach only whichever
        // of the two was started last.
        phpConnectLoad = new ApiConnect(CommentActivity.this, "commentselect", map, getComment);
        phpConnectLoad.execute();
    }

    private void loadCurrentTime() {
        // The timestamp request takes no parameters, so it passes a null map.
        phpConnectLoad = new ApiConnect(CommentActivity.this, "timestamp", null, getCurrentTime);
        phpConnectLoad.execute();
    }

    private void loadCommentCount() {
        Map<String, String> map = new HashMap<>();
        map.put("bookid", bookId);

        phpConnectCount = new ApiConnect(CommentActivity.this, "commentcount", map, getCommentCount);
        phpConnectCount.execute();
    }

    private void setUpComment() {
        commentAdapter = new AdapterComment(CommentActivity.this, R.layout.adapter_comment, commentDatas);
        listView = (ListView) findViewById(R.id.listcomment);
        listView.setAdapter(commentAdapter);

        //scroll Lisener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The same bottom-of-list test as a page request: first + visible == total on a
                // non-empty list, with no page already pending.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && !loadingMoreComments) {
                    loadingMoreComments = true;
                    pageCount++;
                    loadData();
                }
            }
        });
    }


    /**
     * Focus is cleared first, and the keyboard is hidden through whichever view then holds focus.
     * If none does, it is left as is.
     */
    private void hideKeyboard() {
        etComment.clearFocus();

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void goBack(View view) {

        // Only the load and count requests are cancelled here; a send already under way keeps
        // running.
        if (phpConnectLoad != null) {
            phpConnectLoad.cancel(true);
            phpConnectLoad = null;
        }

        if (phpConnectCount != null) {
            phpConnectCount.cancel(true);
            phpConnectCount = null;
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name comes from the "screenname" extra and is sent as a screen view each time the
        // screen returns to the front.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {

        // Pending load and count requests are cancelled before the default back handling closes
        // the screen.
        if (phpConnectLoad != null) {
            phpConnectLoad.cancel(true);
            phpConnectLoad = null;
        }

        if (phpConnectCount != null) {
            phpConnectCount.cancel(true);
            phpConnectCount = null;
        }

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On destroy, the load and send requests are cancelled; the count request is cancelled
        // only by the back paths.
        if (phpConnectLoad != null) {
            phpConnectLoad.cancel(true);
            phpConnectLoad = null;
        }

        if (phpConnectSend != null) {
            phpConnectSend.cancel(true);
            phpConnectSend = null;
        }

        //gc
        Runtime.getRuntime().gc();
    }

    // the screen's connection-error alert
    private void connectionError() {
        // The alert offers a retry message only; trying again is left to the user's next pull or
        // send.
        LazyCode.showAlertSimple(CommentActivity.this, "Connection Error!" + "\n" + "Please Try Again.", null, false, false);
    }
}
