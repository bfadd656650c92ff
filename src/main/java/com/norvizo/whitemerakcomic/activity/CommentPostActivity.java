/*
 * Shows the comments on one post as a paged list and lets the user add a new comment. onCreate
 * wires the views, builds the two ApiConnect listeners and asks "post/comment/load" for page 0.
 * getComment fills commentPostDatas from each reply, and the scroll listener asks for the next
 * page when the bottom row comes into view. sendComment clears the input and posts to
 * "post/comment/insert"; on success sentComment resets pageCount to 0 and reloads. pageCount,
 * loadingMoreComments and phpConnect are shared by these callbacks, and going back cancels the
 * pending request and returns the "position" extra as the result.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataPostComment;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.object.AdapterPostComment;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentPostActivity extends AppCompatActivity {

    /**
     * Zero-based page index sent as "page"; 0 marks a fresh load that replaces the list, while any
     * higher value appends to it.
     */
    int pageCount = 0;
    ListView listView;
    AdapterPostComment commentPostAdapter;
    String postId;
    TextViewPlus tvAlert;
    ArrayList<DataPostComment> commentPostDatas = new ArrayList<>();
    /**
     * Starts true so the scroll listener cannot request page 1 before the first page arrives; only
     * a reply that parses as a JSON array sets it back to false.
     */
    Boolean loadingMoreComments = true;
    EditText etComment;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * getComment handles load replies and sentComment handles insert replies; both are built in
     * setUpTaskListner before the first loadData call.
     */
    ApiConnect.TaskListener getComment, sentComment;
    /**
     * Holds only the most recent request, because each loadData or saveComment replaces it;
     * onBackPressed and onDestroy cancel just that one.
     */
    ApiConnect phpConnect;
    /**
     * msg keeps the last text sent so a failed insert can put it back after the input box has been
     * cleared.
     */
    String msg = "", screenName, dataIndex = "0";
    private Tracker gaTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // Caller-supplied name that onResume reports to analytics as the screen view.
        screenName = getIntent().getStringExtra("screenname");
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        ImageView profileView = (ImageView) findViewById(R.id.imgprofile);
        tvAlert = (TextViewPlus) findViewById(R.id.tvalert);
        etComment = (EditText) findViewById(R.id.etcomment);

        postId = getIntent().getStringExtra("postid");
        // Without this extra dataIndex stays "0", and onBackPressed hands it back unchanged either
        // way.
        if (getIntent().hasExtra("position"))
            dataIndex = getIntent().getStringExtra("position");

        // The URL is the S3 base string, then the stored user id, then ".jpg"; for id 42 it ends
        // in "42.jpg".
        String imgUrl = getResources().getString(R.string.s3_profile_pic) + SaveData.getInstance(this).get
                ("id") + ".jpg";
        // Both the memory and network caches are skipped, so a picture replaced at the same URL is
        // fetched again; the default image shows while it loads.
        Picasso.with(this)
                .load(imgUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.profiledefault)
                .into(profileView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.comment_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull goes back to page 0, so the reply replaces the whole list rather than
                // adding to it.
                pageCount = 0;
                loadData();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.white, R.color.colorPrimary);

        // The adapter must exist before any reply reaches getComment, which calls refreshData on
        // it.
        setUpComment();
        setUpTaskListner();
        loadData();
    }

    private void setUpTaskListner() {
        //Listening For Load Comment.......................................................................................
        getComment = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {

                // Only page-0 loads stop the spinner here, since pulls and the reload after a
                // successful send both use page 0.
                if (pageCount == 0)
                    mSwipeRefreshLayout.setRefreshing(false);

                switch (result) {
                    // A failed load is shown; a pull loads page 0 again.
                    case "error":
                        connectionError();
                        break;
                    // "null" means there are no rows. On page 0 the list is emptied and the prompt
                    // shown; on a later page the list is kept and loadingMoreComments stays true,
                    // so scrolling asks for no further pages.
                    case "null":
                        if (pageCount == 0) {
                            tvAlert.setText("Be first to write a comment");
                            commentPostDatas.clear();
                            commentPostAdapter.refreshData(commentPostDatas);
                        }
                        break;
                    default:
                        JSONArray decodeResult = LazyCode.jsonDecode(result);
                        if (decodeResult != null)
                            try {
                                // Only a page-0 reply drops the old rows, so a refresh shows the
                                // fresh first page while later pages are appended.
                                if (pageCount == 0 && commentPostDatas.size() > 0) {
                                    commentPostDatas.clear();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                                // Every row carries the server's total, so the last one read sets
                                // the header; "0" remains only when the array is empty.
                                String total = "0";
                                for (int i = 0; i < decodeResult.length(); i++) {
                                    JSONObject jsonObject = decodeResult.getJSONObject(i);
                                    commentPostDatas.add(new DataPostComment(LazyCode.jsonElement(jsonObject
                                            , "id"), LazyCode.jsonElement(jsonObject, "postid"), LazyCode.jsonElement
                                            (jsonObject, "userid"), LazyCode.jsonElement(jsonObject, "code"),
                                            LazyCode.jsonElement(jsonObject, "message"), LazyCode.jsonElement(jsonObject
                                            , "created_at"), LazyCode.jsonElement(jsonObject, "currenttime")));

                                    total = LazyCode.jsonElement(jsonObject, "total");
                                }

                                commentPostAdapter.refreshData(commentPostDatas);

                                // Clearing the flag lets the scroll listener ask for the next
                                // page.
                                if (loadingMoreComments)
                                    loadingMoreComments = false;

                                // Only "1" gets the singular; every other value, including "0",
                                // reads as "N comments".
                                switch (total) {
                                    case "1":
                                        tvAlert.setText("1 comment");
                                        break;
                                    default:
                                        tvAlert.setText(total + " comments");
                                        break;
                                }

                            } catch (JSONException e) {
                                //Error JSON Exception
                                connectionError();
                            }
                        else
                            //Error Exception
                            connectionError();
                        break;
                }
            }

        };

        //Listening For Sending Comment.......................................................................................
        sentComment = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {

                // Success reloads from page 0 so the new comment appears. Any other reply stops
                // the spinner and puts msg back in the box, so the user can send it again.
                switch (result) {
                    case "success":
                        pageCount = 0;
                        loadData();
                        break;
                    default:
                        mSwipeRefreshLayout.setRefreshing(false);
                        etComment.setText(msg);
                        connectionError();
                        break;
                }
            }

        };
    }

    public void sendComment(View view) {
        // Empty input sends nothing, but whitespace-only text is not empty and is sent.
        if (etComment.getText().toString().isEmpty())
            return;

        // The check runs before the box is cleared, so offline text stays where the user typed it.
        if (!LazyCode.isNetworkAvailable(this)) {
            connectionError();
            return;
        }

        hideKeyboard();
        // Saved before clearing so sentComment can put the text back if the insert fails.
        msg = etComment.getText().toString();
        etComment.setText("");
        saveComment();
    }

    private void saveComment() {
        // The spinner covers both the insert and the reload after it: sentComment stops it on
        // failure, and getComment stops it once page 0 returns.
        mSwipeRefreshLayout.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("userid", SaveData.getInstance(this).get("id"));
        params.put("postid", postId);
        // Only one of the two ids carries a stored value: a non-empty stored "fbid" is sent with
        // code "0"; otherwise the stored code is sent with fbid "0".
        String fbid = "0", code = "0";
        if (SaveData.getInstance(this).get("fbid").matches(""))
            code = SaveData.getInstance(this).get("code");
        else
            fbid = SaveData.getInstance(this).get("fbid");
        params.put("fbid", fbid);
        params.put("code", code);
        params.put("message", msg);

        // Replacing phpConnect means a back press cancels only this latest request.
        phpConnect = new ApiConnect(CommentPostActivity.this, "post/comment/insert", params, sentComment);
        phpConnect.execute();
    }

    private void loadData() {
        Map<String, String> params = new HashMap<>();
        // The page goes out as a decimal string; the third page is sent as "2".
        params.put("page", "" + pageCount);
        params.put("postid", postId);

        phpConnect = new ApiConnect(CommentPostActivity.this, "post/comment/load", params, getComment);
        phpConnect.execute();
    }

    private void setUpComment() {
        commentPostAdapter = new AdapterPostComment(this, R.layout.adapter_comment, commentPostDatas);
        listView = (ListView) findViewById(R.id.listcomment);
        listView.setAdapter(commentPostAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, the list is not empty and no load is
                // pending. For example, 20 rows with first visible 12 and 8 visible gives 12 + 8 =
                // 20, so pageCount goes up by one and the next page is requested.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 &&
                        !loadingMoreComments) {
                    loadingMoreComments = true;
                    pageCount++;
                    loadData();
                }
            }
        });
    }

    private void hideKeyboard() {
        // Focus is cleared first, so getCurrentFocus may return another view or null; the keyboard
        // is hidden only when some view supplies a window token.
        etComment.clearFocus();
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void goBack(View view) {
        onBackPressed();
    }

    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Cancels any request still running before the screen closes, then clears the reference.
        if (phpConnect != null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        Intent intent = new Intent();
        // The caller gets back the same position it passed in, or "0" if it passed none.
        intent.putExtra("position", dataIndex);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (phpConnect != null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        Runtime.getRuntime().gc();
    }

    // the screen's connection-error alert
    private void connectionError() {
        LazyCode.showAlertSimple(CommentPostActivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
    }
}
