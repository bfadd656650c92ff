/*
 * Shows the images of the post passed in the "PostData" extra, with screenshots blocked. onCreate
 * first reports a view of the post, then asks post/check whether the post still exists, and
 * postChecked handles the reply. On "exist" the image links are built and handed to PostView. On
 * "error" a dialog offers a retry or leaves, and on "null" a dialog says the post was deleted and
 * leaves. isLoading, set through loading, makes back presses do nothing while a check is running.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataPost;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.PostView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArtistPostViewActivity extends AppCompatActivity {
    /**
     * Shared by the view-count request and the check request. checkPost replaces the view-count
     * task, so onDestroy cancels the most recent request.
     */
    ApiConnect apiConnect;
    /**
     * Image URLs for PostView, filled by viewImgs.
     */
    ArrayList<String> dataImglinks = new ArrayList<>();
    DataPost dataPost;
    LoadingSpinner loadingSpinner;
    /**
     * Starts true, so back is ignored until the first check reply clears it through
     * loading(false).
     */
    Boolean isLoading = true;
    ApiConnect.TaskListener postChecked;
    PostView postView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_post_view);
        this.postView = (PostView) findViewById(R.id.postView);
        this.loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        // FLAG_SECURE prevents screenshots of the post
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.dataPost = (DataPost) getIntent().getSerializableExtra("PostData");
        addViewCount();
        setUpListener();
        checkPost();
    }

    /**
     * Sends the view with no reply listener. The user id is the stored "fbid", or the stored
     * "code" when fbid is empty.
     */
    private void addViewCount() {
        Map<String, String> param = new HashMap<>();
        param.put("postid", "" + this.dataPost.getId());
        param.put("userid", SaveData.getInstance(this).get("fbid").matches("") ? SaveData.getInstance(this).get("code") : SaveData.getInstance(this).get("fbid"));
        this.apiConnect = new ApiConnect(this, "post/view", param, null);
        this.apiConnect.execute();
    }

    private void setUpListener() {
        this.postChecked = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Runs before the dialogs so that their onBackPressed calls get past the isLoading
                // check.
                ArtistPostViewActivity.this.loading(false);
                switch (result) {
                    case "error":
                        new MaterialDialog.Builder(ArtistPostViewActivity.this).title("Connect Error!").content("Please Try Again.").positiveText("Retry").negativeText("cancel").backgroundColor(ContextCompat.getColor(ArtistPostViewActivity.this, R.color.blackalmost)).contentColor(ContextCompat.getColor(ArtistPostViewActivity.this, R.color.graylight)).titleColor(ContextCompat.getColor(ArtistPostViewActivity.this, R.color.graylight)).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                // Retry runs the check again, which blocks touches and shows the
                                // spinner again.
                                ArtistPostViewActivity.this.checkPost();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                ArtistPostViewActivity.this.onBackPressed();
                            }
                        }).cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ArtistPostViewActivity.this.onBackPressed();
                            }
                        }).show();
                        return;
                    case "null":
                        new MaterialDialog.Builder(ArtistPostViewActivity.this).title("Invalid").content("Post has been delete.").neutralText("OK").backgroundColor(ContextCompat.getColor(ArtistPostViewActivity.this, R.color.blackalmost)).contentColor(ContextCompat.getColor(ArtistPostViewActivity.this, R.color.graylight)).titleColor(ContextCompat.getColor(ArtistPostViewActivity.this, R.color.graylight)).onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                ArtistPostViewActivity.this.onBackPressed();
                            }
                        }).cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ArtistPostViewActivity.this.onBackPressed();
                            }
                        }).show();
                        return;
                    case "exist":
                        ArtistPostViewActivity.this.viewImgs();
                        return;
                    // Any other reply leaves the screen with the spinner hidden and no images
                    // shown.
                    default:
                        return;
                }
            }
        };
    }

    private void checkPost() {
        loading(true);
        Map<String, String> param = new HashMap<>();
        param.put("postid", "" + this.dataPost.getId());
        this.apiConnect = new ApiConnect(this, "post/check", param, this.postChecked);
        this.apiConnect.execute();
    }

    /**
     * Builds one URL per image by adding the index and ".jpg" to the post's image link. With
     * imgCount 3 and link L, the list gets L0.jpg, L1.jpg and L2.jpg, then PostView is set up with
     * them and the post id. The list is added to, not cleared.
     */
    private void viewImgs() {
        for (int i = 0; i < this.dataPost.getImgCount(); i++) {
            this.dataImglinks.add(this.dataPost.getImgLink() + i + ".jpg");
        }
        this.postView.init(this, this.dataImglinks, this.dataPost.getId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets postVoteAppeared on the view each time the activity comes back to the foreground.
        if (this.postView != null) {
            this.postView.postVoteAppeared = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (!this.isLoading) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the spinner and cancels the last request task, dropping both references.
        if (this.loadingSpinner != null) {
            this.loadingSpinner.destory();
            this.loadingSpinner = null;
        }
        if (this.apiConnect != null) {
            this.apiConnect.cancel(true);
            this.apiConnect = null;
        }
    }

    private void loading(Boolean isLoading) {
        // Keeps isLoading in step with the touch block, so that onBackPressed and the window flag
        // agree.
        this.isLoading = isLoading;
        // FLAG_NOT_TOUCHABLE blocks touches while loading
        if (isLoading) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            this.loadingSpinner.start();
            return;
        }
        this.loadingSpinner.destory();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
