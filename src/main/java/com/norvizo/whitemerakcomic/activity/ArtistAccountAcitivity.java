/*
 * Shows one artist's profile: the code from the intent, a profile picture fetched uncached from a
 * URL built from the artist id, and a paged list of the artist's posts. loadPosts sends a page
 * request, and getPosts handles the reply by adding posts to dataPosts, the list the adapter
 * shows. Scrolling the outer ScrollView to its exact bottom asks for the next page.
 * loadingMorePosts gates that paging: it starts true, a successful page clears it, and it is set
 * again before each scroll-triggered request. When a result arrives under request code 123,
 * refreshPost reloads one post's comments, and getUnquiPost writes them into dataPosts at
 * currentIndex.
 */
package com.norvizo.whitemerakcomic.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataPost;
import com.norvizo.whitemerakcomic.data.DataPostComment;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.AdapterArtistPost;
import com.norvizo.whitemerakcomic.object.ListViewStatic;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistAccountAcitivity extends AppCompatActivity {
    AdapterArtistPost adapterArtistPost;
    ApiConnect apiConnectPost;
    ListViewStatic artistListView;
    private Tracker gaTracker;
    /**
     * Reply handler for post/load pages. It is built in setUpTastListner, which must run before
     * the first loadPosts.
     */
    ApiConnect.TaskListener getPosts;
    /**
     * Reply handler for post/comment/load. It updates the post at currentIndex.
     */
    ApiConnect.TaskListener getUnquiPost;
    ApiConnect.TaskListener getUserData;
    ImageView imgProfile;
    ImageView imgProfileView;
    LoadingSpinner loadingSpinner;
    ApiConnect postApi;
    String profileUrl;
    RelativeLayout rlImgeView;
    ScrollView scView;
    ObjectAnimator scaleXAnim;
    ObjectAnimator scaleYAnim;
    int screenHeight;
    int screenWidth;
    TextViewPlus tvAlert;
    TextViewPlus tvCodeName;
    String userCode;
    String userId;
    /**
     * Index into dataPosts of the post whose comments refreshPost last requested. getUnquiPost
     * writes to this index when the reply arrives.
     */
    int currentIndex = 0;
    private String screenName = "home/profile";
    /**
     * Backing list shared with the adapter. Page replies are added to the end, so posts from pages
     * 0, 1 and 2 pile up in that order.
     */
    ArrayList<DataPost> dataPosts = new ArrayList<>();
    /**
     * Page number sent as "page". The first request uses 0, and each scroll to the bottom adds one
     * before loading.
     */
    int pageCount = 0;
    /**
     * Starts true, so no scroll paging happens until the first page arrives. A successful page
     * sets it false, and each scroll request sets it true again, so scrolling runs at most one
     * page request at a time.
     */
    Boolean loadingMorePosts = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_account);
        Uri uri = getIntent().getData();
        // Opened from a deep link: make sure the user is signed in and the SDKs are started
        if (uri != null && uri.isHierarchical()) {
            // An empty stored "code" sends the user to SplashActivity and ends this activity
            // before any view is bound.
            if (SaveData.getInstance(this).get("code").matches("")) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            }
            AppEventsLogger.activateApp(getApplication());
            Fabric.with(this, new Crashlytics());
        }
        this.loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        this.gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        this.tvCodeName = (TextViewPlus) findViewById(R.id.tvcodename);
        this.loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        this.imgProfile = (ImageView) findViewById(R.id.imgprofile);
        this.imgProfileView = (ImageView) findViewById(R.id.imgprofileview);
        this.rlImgeView = (RelativeLayout) findViewById(R.id.rlimgview);
        this.artistListView = (ListViewStatic) findViewById(R.id.listArtist);
        this.tvAlert = (TextViewPlus) findViewById(R.id.tvalert);
        this.scView = (ScrollView) findViewById(R.id.svaccount);
        this.userId = getIntent().getStringExtra("artistId");
        this.userCode = getIntent().getStringExtra("artistCode");
        // For userId "42" this is the s3_profile_pic string followed by "42.jpg".
        this.profileUrl = getResources().getString(R.string.s3_profile_pic) + this.userId + ".jpg";
        // Skipping Picasso's memory and disk caches fetches the picture again each time this
        // screen opens.
        Picasso.with(this).load(this.profileUrl).placeholder(R.drawable.profiledefault).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.profiledefault).into(this.imgProfile);
        // These animators grow the enlarged picture to full size over 300 ms. viewProfilePic sets
        // the start scale to 0 before it starts them.
        this.scaleXAnim = ObjectAnimator.ofFloat(this.imgProfileView, "scaleX", 1.0f);
        this.scaleXAnim.setDuration(300);
        this.scaleYAnim = ObjectAnimator.ofFloat(this.imgProfileView, "scaleY", 1.0f);
        this.scaleYAnim.setDuration(300);
        this.tvCodeName.setText(this.userCode);
        // The listeners must exist before loadPosts below, because loadPosts hands getPosts to
        // ApiConnect.
        setUpTastListner();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.adapterArtistPost = new AdapterArtistPost(this, R.layout.adapter_artist_post, this.dataPosts);
        this.artistListView.setFocusable(false);
        this.adapterArtistPost.clickable = false;
        this.artistListView.setAdapter(this.adapterArtistPost);
        this.scView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Load the next page once the scroll view reaches its bottom
                if (ArtistAccountAcitivity.this.scView != null) {
                    // With the last child's bottom at 2000, no bottom padding, a height of 800 and
                    // scrollY 1200, the difference is 0, so the next page is requested. At scrollY
                    // 1199 the difference is 1 and nothing happens.
                    if ((ArtistAccountAcitivity.this.scView.getChildAt(ArtistAccountAcitivity.this.scView.getChildCount() - 1).getBottom() + ArtistAccountAcitivity.this.scView.getPaddingBottom()) - (ArtistAccountAcitivity.this.scView.getHeight() + ArtistAccountAcitivity.this.scView.getScrollY()) == 0 && !ArtistAccountAcitivity.this.loadingMorePosts) {
                        // Set before the request so that further scroll events at the bottom do
                        // not start a second one.
                        ArtistAccountAcitivity.this.loadingMorePosts = true;
                        ArtistAccountAcitivity.this.pageCount++;
                        ArtistAccountAcitivity.this.loadPosts();
                    }
                }
            }
        });
        // The first request goes out with pageCount 0.
        loadPosts();
    }

    private void setUpTastListner() {
        this.getUnquiPost = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Any other reply is parsed as a JSON array of comments.
                switch (result) {
                    case "error":
                        // An "error" reply leaves the post as it is, like "null".
                        return;
                    case "null":
                        return;
                    default:
                        String total = "0";
                        JSONArray decode = LazyCode.jsonDecode(result);
                        ArrayList<DataPostComment> items = new ArrayList<>();
                        if (decode != null) {
                            try {
                                for (int i = 0; i < decode.length(); i++) {
                                    JSONObject element = decode.getJSONObject(i);
                                    items.add(new DataPostComment(LazyCode.jsonElement(element, "id"), LazyCode.jsonElement(element, "postid"), LazyCode.jsonElement(element, "userid"), LazyCode.jsonElement(element, "code"), LazyCode.jsonElement(element, "message"), LazyCode.jsonElement(element, "created_at"), LazyCode.jsonElement(element, "currenttime")));
                                    // Each element carries the total, so the value from the last
                                    // element is kept. An empty array leaves "0".
                                    total = LazyCode.jsonElement(element, "total");
                                }
                                // The count and the comments go to the post at currentIndex, which
                                // refreshPost set before sending the request.
                                ArtistAccountAcitivity.this.dataPosts.get(ArtistAccountAcitivity.this.currentIndex).setCommentCount(Integer.parseInt(total));
                                ArtistAccountAcitivity.this.dataPosts.get(ArtistAccountAcitivity.this.currentIndex).setComments(items);
                                ArtistAccountAcitivity.this.adapterArtistPost.refreshData(ArtistAccountAcitivity.this.dataPosts, false);
                                int firstVisiblePosition = ArtistAccountAcitivity.this.artistListView.getFirstVisiblePosition();
                                // Calling getView with the row's current child view rebinds only
                                // that row. The child index is the list position minus the first
                                // visible position: post 5 with position 3 at the top is child 2.
                                ArtistAccountAcitivity.this.artistListView.getAdapter().getView(ArtistAccountAcitivity.this.currentIndex, ArtistAccountAcitivity.this.artistListView.getChildAt(ArtistAccountAcitivity.this.currentIndex - firstVisiblePosition), ArtistAccountAcitivity.this.artistListView);
                                return;
                            } catch (JSONException e) {
                                return;
                            }
                        } else {
                            // A reply that does not decode as an array is handled like an error.
                            return;
                        }
                }
            }
        };
        this.getPosts = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // The spinner and touch block are cleared before any branch. A failed page is
                // not asked for again: loadingMorePosts stays true.
                ArtistAccountAcitivity.this.loading(false);
                switch (result) {
                    case "error":
                        // An "error" reply ends the load.
                        return;
                    case "null":
                        // On page 0, "null" means the artist has no posts, so the list is emptied
                        // and the alert is shown. On later pages it leaves loadingMorePosts true,
                        // which ends further scroll paging.
                        if (ArtistAccountAcitivity.this.pageCount == 0) {
                            ArtistAccountAcitivity.this.dataPosts.clear();
                            ArtistAccountAcitivity.this.adapterArtistPost.refreshData(ArtistAccountAcitivity.this.dataPosts, true);
                            ArtistAccountAcitivity.this.tvAlert.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    default:
                        ArtistAccountAcitivity.this.loadingSpinner.destory();
                        JSONArray decodeData = LazyCode.jsonDecode(result);
                        if (decodeData != null) {
                            try {
                                for (int i = 0; i < decodeData.length(); i++) {
                                    JSONObject element = decodeData.getJSONObject(i);
                                    // Comments start as null. getUnquiPost fills them later, one
                                    // post at a time.
                                    ArtistAccountAcitivity.this.dataPosts.add(new DataPost(LazyCode.jsonElement(element, "id"), LazyCode.jsonElement(element, "title"), LazyCode.jsonElement(element, "description"), LazyCode.jsonElement(element, "userid"), LazyCode.jsonElement(element, "code"), LazyCode.jsonElement(element, "imglink"), LazyCode.jsonElement(element, "view"), LazyCode.jsonElement(element, "vote"), LazyCode.jsonElement(element, "imgcount"), LazyCode.jsonElement(element, "updated_at"), LazyCode.jsonElement(element, "created_at"), LazyCode.jsonElement(element, "commentcount"), null));
                                }
                                ArtistAccountAcitivity.this.adapterArtistPost.refreshData(ArtistAccountAcitivity.this.dataPosts, true);
                                // Clearing the flag turns scroll paging back on for the next page.
                                if (ArtistAccountAcitivity.this.loadingMorePosts) {
                                    ArtistAccountAcitivity.this.loadingMorePosts = false;
                                    return;
                                }
                                return;
                            } catch (JSONException e) {
                                // A reply that fails to parse ends the load like "error".
                                return;
                            }
                        } else {
                            return;
                        }
                }
            }
        };
    }

    /**
     * Blocks touches and shows the spinner, then sends the current pageCount with the artist code
     * as "userid" and the artist id as "userrealid". postApi keeps the latest task so that
     * onDestroy can cancel it.
     */
    private void loadPosts() {
        loading(true);
        Map<String, String> body = new HashMap<>();
        body.put("page", String.valueOf(this.pageCount));
        body.put("userid", this.userCode);
        body.put("userrealid", this.userId);
        this.postApi = new ApiConnect(this, "post/load", body, this.getPosts);
        this.postApi.execute();
    }

    /**
     * Passing false hides the spinner and lets touches through again. getPosts does this first on
     * every reply.
     */
    private void loading(Boolean isLoading) {
        // FLAG_NOT_TOUCHABLE blocks touches while loading
        if (isLoading) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            this.loadingSpinner.start();
            return;
        }
        this.loadingSpinner.destory();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Loads the picture uncached into the full-size view. While the overlay is shown, the two 300
     * ms animators zoom it in from scale 0 to 1.
     */
    public void viewProfilePic() {
        Picasso.with(this).load(this.profileUrl).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.profiledefault).into(this.imgProfileView);
        this.imgProfileView.setScaleY(0.0f);
        this.imgProfileView.setScaleX(0.0f);
        this.rlImgeView.setVisibility(View.VISIBLE);
        this.scaleXAnim.start();
        this.scaleYAnim.start();
    }

    /**
     * The view argument is not read, so onBackPressed can pass null.
     */
    public void closeImgView(View view) {
        this.rlImgeView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result under request code 123 carries a post's list position in the "position" extra,
        // and that post's comments are then reloaded.
        if (requestCode == 123) {
            refreshPost(data.getStringExtra("position"));
        }
    }

    /**
     * currentPos is a decimal index into dataPosts. It is stored before the request because
     * getUnquiPost reads currentIndex when the reply arrives. The request sends page "-1" with the
     * post's id.
     */
    public void refreshPost(String currentPos) {
        this.currentIndex = Integer.parseInt(currentPos);
        Map<String, String> param = new HashMap<>();
        param.put("page", "-1");
        param.put("postid", this.dataPosts.get(this.currentIndex).getId());
        this.apiConnectPost = new ApiConnect(this, "post/comment/load", param, this.getUnquiPost);
        this.apiConnectPost.execute();
    }

    public void backToHome(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.gaTracker.setScreenName(this.screenName);
        this.gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back first closes the enlarged picture. Only when the picture is hidden does the
        // activity close.
        if (this.rlImgeView.getVisibility() == View.VISIBLE) {
            closeImgView(null);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and drops both request tasks, stops the spinner, frees the adapter's image
        // targets, then asks the runtime for a garbage collection.
        if (this.postApi != null) {
            this.postApi.cancel(true);
            this.postApi = null;
        }
        if (this.apiConnectPost != null) {
            this.apiConnectPost.cancel(true);
            this.apiConnectPost = null;
        }
        if (this.loadingSpinner != null) {
            this.loadingSpinner.destory();
            this.loadingSpinner = null;
        }
        if (this.adapterArtistPost != null) {
            this.adapterArtistPost.unloadBitmapTarget();
        }
        Runtime.getRuntime().gc();
    }
}
