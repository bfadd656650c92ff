/*
 * Fragment that shows a leaderboard of artist posts above a paged list of all artist posts, plus
 * buttons for the user's account, uploading and the rules. After some caller invokes init(), a
 * chain of requests runs: loadLeaderPeriod fills the board header, then its listener calls
 * loadLeaders, and that listener calls loadPosts; scrolling to the bottom asks for the next page.
 * The listeners share dataLeaders, dataPosts, pageCount and loadingMorePosts, and pageCount 0
 * tells them to replace lists rather than append. An "error" reply leads to setUpRetryBtn, whose
 * button restarts the chain from the period request.
 */
package com.norvizo.whitemerakcomic.object;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.AccountAcitivity;
import com.norvizo.whitemerakcomic.activity.ArtistPostViewActivity;
import com.norvizo.whitemerakcomic.activity.ArtistUploadActivity;
import com.norvizo.whitemerakcomic.activity.TermsActivity;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataPost;
import com.norvizo.whitemerakcomic.data.DataPostComment;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.lib.ScrollViewLockable;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentArtistPage extends Fragment {

    private View rootView;
    /**
     * Starts true so the scroll listener cannot ask for another page before the first page has
     * been parsed; getPosts sets it false after a successful page.
     */
    Boolean loadingMorePosts = true;
    TextViewPlus tvleaderTitle,tvleaderDuration,tvError;
    ObjectAnimator scAni;
    LinearLayout leaderBoard;
    ListViewStatic artistListView,lvLeaderBoard;
    Button btnRetry;
    TextView tvRules;
    String profileUrl;
    /**
     * Reply handlers built once in setUpTaskListner and handed to each new ApiConnect; each
     * chooses what to request next.
     */
    ApiConnect.TaskListener getPosts,getLeaders,getLeaderPeriod,getUnquiPost;
    ApiConnect apiConnect,apiConnectPost;
    LoadingSpinner loadingSpinner, spinnerBot;
    ScrollViewLockable scView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    CircleImageView imgProfile;
    ImageView uploadComics;
    /**
     * Zero-based page sent to post/load; 0 also means the lists are replaced rather than appended
     * to.
     */
    int pageCount = 0;
    /**
     * Index into dataPosts of the post whose comments were last requested by refreshPost;
     * getUnquiPost writes its reply into that post.
     */
    int currentIndex = 0;
    int screenWidth, screenHeight;
    ArrayList<DataPost> dataPosts = new ArrayList<>();
    /**
     * Holds a null at position 0 before the leader posts, matching the header row that the item
     * click listener skips.
     */
    ArrayList<DataPost> dataLeaders = new ArrayList<>();

    AdapterArtistPost adapterArtistPost;
    Adapterleader adapterleader;
    /**
     * Guards init so listeners, adapters and the first request are set up only once per fragment
     * instance.
     */
    Boolean isStarted = false;



    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_artist_page, container, false);

        scView = (ScrollViewLockable) rootView.findViewById(R.id.scrollView);
        loadingSpinner = (LoadingSpinner) rootView.findViewById(R.id.loadingSpinner);
        spinnerBot = (LoadingSpinner) rootView.findViewById(R.id.spinnerbot);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.episode_swipe_refresh_layout);
        artistListView = (ListViewStatic) rootView.findViewById(R.id.listArtist);
        tvError = (TextViewPlus) rootView.findViewById(R.id.tverror);
        btnRetry = (Button) rootView.findViewById(R.id.btnretry);
        leaderBoard = (LinearLayout) rootView.findViewById(R.id.leaderboard);
        tvleaderTitle = (TextViewPlus) rootView.findViewById(R.id.tvleadertitle);
        tvleaderDuration = (TextViewPlus) rootView.findViewById(R.id.tvleaderduration);
        lvLeaderBoard = (ListViewStatic) rootView.findViewById(R.id.lvleader);
        imgProfile = (CircleImageView) rootView.findViewById(R.id.imgprofile);
        tvRules = (TextView) rootView.findViewById(R.id.tvrules);
        // Html.fromHtml renders the label underlined.
        tvRules.setText(Html.fromHtml("<u>Rules & Regulations</u>"));

        uploadComics = (ImageView) rootView.findViewById(R.id.uploadComic);
        uploadComics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getContext(),ArtistUploadActivity.class);
                startActivity(i);
            }
        });



            return rootView;

    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Builds the picture address from a string resource, the stored user id and ".jpg"; e.g.
        // an id of 42 gives the resource prefix followed by "42.jpg".
        profileUrl = getResources().getString(R.string.s3_profile_pic) + SaveData.getInstance(getContext()).get("id") + ".jpg";

        // Both cache policies are off, so each view creation fetches the picture again instead of
        // showing an older copy.
        Picasso.with(getContext()).load(profileUrl)
                .placeholder(R.drawable.profiledefault)
                .memoryPolicy(MemoryPolicy.NO_CACHE )
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.profiledefault)
                .into(imgProfile);

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(),AccountAcitivity.class);
                startActivity(i);
            }
        });

    }
    public void changeLanguage(String lang) {
    }

    /**
     * Must be called after onCreateView, since it uses the views found there; later calls return
     * at once.
     */
    public void init() {

        if (isStarted)
        {
            return;
        }

        isStarted = true;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen size in pixels is read here for the leader row height below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 0 makes the post and leader handlers clear their lists before
                // refilling them, and the whole chain restarts from the period request.
                pageCount = 0;
                loadLeaderPeriod();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.white, R.color.colorPrimary);

        // This top spinner runs until the first page of posts parses, then getPosts destroys and
        // nulls it.
        loadingSpinner.start();

        adapterArtistPost = new AdapterArtistPost(getActivity(),R.layout.adapter_artist_post,dataPosts);
        artistListView.setFocusable(false);
        artistListView.setAdapter(adapterArtistPost);

        setUpTaskListner();

        tvRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRules();
            }
        });


        scView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scView != null) {
                    View view = scView.getChildAt(scView.getChildCount() - 1);

                    // distance left to the bottom of the scroll content
                    int diff = (view.getBottom() + scView.getPaddingBottom() - (scView.getHeight() + scView.getScrollY()));

                    // Only an exact 0 triggers, and the flag stops a second request while one page
                    // is loading.
                    if (diff == 0 && !loadingMorePosts) {
                        loadingMorePosts = true;
                        // Scrolling stays locked until getPosts receives any reply, which
                        // re-enables it.
                        scView.setScrollingEnabled(false);
                        pageCount++;
                        spinnerBot.start();
                        loadPosts();
                    }
                }
            }
        });

        adapterleader = new Adapterleader(getContext(), R.layout.adapter_leader, dataLeaders);
        // Each leader row gets a minimum height of one fifteenth of the screen, e.g. 1920 / 15 =
        // 128 pixels.
        adapterleader.setMinHeight((screenHeight / 15));
        lvLeaderBoard.setFocusable(false);
        lvLeaderBoard.setAdapter(adapterleader);
        lvLeaderBoard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the null placeholder added in getLeaders, so only real leader
                // posts open a post view.
                if (position > 0) {
                    Intent i = new Intent(getActivity(), ArtistPostViewActivity.class);
                    i.putExtra("PostData", dataLeaders.get(position));
                    startActivity(i);
                }
            }
        });
        loadLeaderPeriod();
    }

    private void setUpTaskListner()
    {
        // Handles the reply to refreshPost: it rebuilds the comment list of the post at
        // currentIndex and redraws only that row.
        getUnquiPost = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {
                // "null" and "error" drop the reply.
                switch(response)
                {
                    case "null":
                        return;

                    case "error":
                        return;
                }

                JSONArray json = LazyCode.jsonDecode(response);
                ArrayList<DataPostComment>  comments = new ArrayList<>();
                // Stays "0" when the array is empty; otherwise it ends up as the "total" of the
                // last row read.
                String total = "0";
                if (json != null) {
                    try {
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonObj = json.getJSONObject(i);
                            comments.add(new DataPostComment(
                                    LazyCode.jsonElement(jsonObj, "id"),
                                    LazyCode.jsonElement(jsonObj, "postid"),
                                    LazyCode.jsonElement(jsonObj, "userid"),
                                    LazyCode.jsonElement(jsonObj, "code"),
                                    LazyCode.jsonElement(jsonObj, "message"),
                                    LazyCode.jsonElement(jsonObj, "created_at"),
                                    LazyCode.jsonElement(jsonObj, "currenttime")
                            ));
                            total = LazyCode.jsonElement(jsonObj, "total");
                        }
                        // Integer.parseInt throws NumberFormatException, not JSONException, if
                        // "total" is not a number, so the catch below does not cover that case.
                        dataPosts.get(currentIndex).setCommentCount(Integer.parseInt(total));
                        dataPosts.get(currentIndex).setComments(comments);
                        adapterArtistPost.refreshData(dataPosts,false);
                        int firstPosition = artistListView.getFirstVisiblePosition();
                        // The child index is relative to the first visible row; e.g. currentIndex
                        // 5 with first visible position 3 gives child 2, and getView then redraws
                        // that row in place.
                        View v =  artistListView.getChildAt(currentIndex - firstPosition);
                        artistListView.getAdapter().getView(currentIndex,v,artistListView);
                        return;
                    } catch (JSONException e) {
                        // An undecodable or malformed reply requests the same post's comments
                        // again.
                        refreshPost(String.valueOf(currentIndex));
                    }

                }
                else
                    refreshPost(String.valueOf(currentIndex));



            }
        };
        // Handles the period reply, which carries the board title and its duration separated by
        // "<br>".
        getLeaderPeriod = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {

                switch (response) {
                    case "null":
                        // "null" means there is no current board: on a first-page load old leaders
                        // are cleared, the board is hidden and the chain skips straight to posts.
                        if (pageCount == 0) {
                            if (dataLeaders.size() > 0) {
                                dataLeaders.clear();

                                mSwipeRefreshLayout.setRefreshing(false);
                                adapterleader.refreshData(dataLeaders);
                            }
                        }
                        leaderBoard.setVisibility(View.GONE);
                        loadPosts();
                        return;

                    case "error":
                        setUpRetryBtn();
                        return;
                }

                // The first successful period reply hides the error views and nulls both fields,
                // so setUpRetryBtn shows no retry button from then on.
                if (tvError != null) {

                    tvError.setVisibility(View.GONE);
                    tvError = null;
                    btnRetry.setVisibility(View.GONE);
                    btnRetry = null;
                }

                // For example "Title<br>Period" splits into the header title "Title" and the
                // duration "Period".
                String[] leaderPeriodN = response.split("<br>");

                tvleaderTitle.setText(leaderPeriodN[0]);
                tvleaderDuration.setText(leaderPeriodN[1]);
                leaderBoard.setVisibility(View.VISIBLE);
                loadLeaders();

            }

        };
        // Handles the leader list reply, fills dataLeaders behind a null header row and then
        // continues the chain with loadPosts.
        getLeaders = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {
                // "error" shows the failure state. "null" empties and hides the board before
                // moving on to posts.
                switch(response)
                {
                    case "null":
                        if (pageCount == 0) {
                            if (dataLeaders.size() > 0) {
                                dataLeaders.clear();

                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                        // Unlike the period handler, the adapter is refreshed here whether or not
                        // anything was cleared.
                        adapterleader.refreshData(dataLeaders);
                        leaderBoard.setVisibility(View.GONE);
                        loadPosts();
                        return;
                    case "error":
                        setUpRetryBtn();
                        return;
                }



                // Clearing before the decode means a page-0 refresh discards the old leaders even
                // if the new reply later fails to parse.
                if (pageCount == 0) {
                    if (dataLeaders.size() > 0) {
                        dataLeaders.clear();

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }

                JSONArray json = LazyCode.jsonDecode(response);
                DataPost dataPost;
                if (json != null) {

                    try {
                        // first row of the leader list holds no post
                        dataLeaders.add(null);
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonObj = json.getJSONObject(i);
                            dataPost = new DataPost(LazyCode.jsonElement(jsonObj,"id")
                                    ,LazyCode.jsonElement(jsonObj,"title")
                                    ,LazyCode.jsonElement(jsonObj,"description")
                                    ,LazyCode.jsonElement(jsonObj,"userid")
                                    ,LazyCode.jsonElement(jsonObj,"code")
                                    ,LazyCode.jsonElement(jsonObj,"imglink")
                                    ,LazyCode.jsonElement(jsonObj,"view")
                                    ,LazyCode.jsonElement(jsonObj,"vote")
                                    ,LazyCode.jsonElement(jsonObj,"imgcount")
                                    ,LazyCode.jsonElement(jsonObj,"updated_at")
                                    ,LazyCode.jsonElement(jsonObj,"created_at")
                                    ,"",null);
                            dataLeaders.add(dataPost);
                        }

                        adapterleader.refreshData(dataLeaders);
                        loadPosts();
                    } catch (JSONException e) {
                        // A parse failure or undecodable reply requests the leader list again
                        // rather than going on to posts.
                        loadLeaders();
                    }

                }
                else
                    loadLeaders();

            }

        };
        // Handles each page of posts: page 0 replaces dataPosts, later pages append to it, and a
        // successful parse re-enables paging.
        getPosts = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {

                if (pageCount == 0)
                    mSwipeRefreshLayout.setRefreshing(false);
                // Scrolling was locked by the scroll listener before this request and is unlocked
                // for every reply type.
                if (!scView.isScrollable())
                    scView.setScrollingEnabled(true);

                switch(response)
                {
                    case "null":

                        if (spinnerBot != null)
                            spinnerBot.destory();

                        // A "null" reply on page 0 empties the list; on a later page it only stops
                        // the bottom spinner, and because loadingMorePosts stays true no further
                        // pages are requested until a later successful load.
                        if (pageCount == 0) {
                            dataPosts.clear();
                            adapterArtistPost.refreshData(dataPosts,true);

                        }
                        return;

                    // "error" stops the spinners and shows the failure state; a pull loads again.
                    case "error":
                        if (spinnerBot != null)
                            spinnerBot.destory();
                        setUpRetryBtn();
                        return;

                }

                // The top spinner is destroyed and nulled on the first good reply, so later
                // retries in setUpRetryBtn no longer restart it; the bottom spinner is only
                // stopped and is started again for the next page.
                if (loadingSpinner != null) {
                    loadingSpinner.destory();
                    loadingSpinner = null;
                }

                if (spinnerBot != null) {

                    spinnerBot.destory();
                }

                JSONArray json = LazyCode.jsonDecode(response);
                DataPost dataPost;
                if (json != null) {
                    try {
                        if (pageCount == 0) {
                            if (dataPosts.size() > 0) {
                                dataPosts.clear();

                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonObj = json.getJSONObject(i);
                            dataPost = new DataPost(LazyCode.jsonElement(jsonObj,"id")
                                    ,LazyCode.jsonElement(jsonObj,"title")
                                    ,LazyCode.jsonElement(jsonObj,"description")
                                    ,LazyCode.jsonElement(jsonObj,"userid")
                                    ,LazyCode.jsonElement(jsonObj,"code")
                                    ,LazyCode.jsonElement(jsonObj,"imglink")
                                    ,LazyCode.jsonElement(jsonObj,"view")
                                    ,LazyCode.jsonElement(jsonObj,"vote")
                                    ,LazyCode.jsonElement(jsonObj,"imgcount")
                                    ,LazyCode.jsonElement(jsonObj,"updated_at")
                                    ,LazyCode.jsonElement(jsonObj,"created_at")
                                    ,LazyCode.jsonElement(jsonObj,"commentcount"),null);
                            dataPosts.add(dataPost);
                        }

                        adapterArtistPost.refreshData(dataPosts,true);
                        if (loadingMorePosts)
                            loadingMorePosts = false;
                    } catch (JSONException e) {
                        // A malformed page is requested again with the same pageCount.
                        loadPosts();
                    }

                }
                else
                    loadPosts();

            }

        };


    }
    public void gotoRules()
    {
        Intent i = new Intent(getContext(),TermsActivity.class);
        i.putExtra("Title","rules");
        startActivity(i);
    }

    /**
     * Takes the list position as a string and removes that post from the list the adapter shows,
     * then redraws the list.
     */
    public void removeDeletedPost(String index)
    {
        dataPosts.remove(Integer.parseInt(index));
        adapterArtistPost.notifyDataSetChanged();
    }
    /**
     * Records the index for getUnquiPost and asks for the post's comments with page "-1"; uses its
     * own ApiConnect field so it does not replace the list request held in apiConnect.
     */
    public void refreshPost(String index)
    {
        currentIndex = Integer.parseInt(index);
        Map<String,String> params = new HashMap<>();
        params.put("page","-1");
        params.put("postid",dataPosts.get(currentIndex).getId());
        apiConnectPost = new ApiConnect(getActivity(), "post/comment/load", params, getUnquiPost);
        apiConnectPost.execute();
    }
    /**
     * The three loaders below share the apiConnect field, so it holds only the latest request,
     * which is the one onDestroy cancels.
     */
    private void loadLeaders()
    {
        apiConnect = new ApiConnect(getActivity(), "post/leader/load", null, getLeaders);
        apiConnect.execute();
    }
    private void loadLeaderPeriod()
    {
        apiConnect = new ApiConnect(getActivity(), "post/leader/period", null, getLeaderPeriod);
        apiConnect.execute();
    }
    private void loadPosts()
    {
        // "all" asks for posts from every user rather than a single one.
        Map<String,String> params = new HashMap<>();
        params.put("page",String.valueOf(pageCount));
        params.put("userid","all");
        apiConnect = new ApiConnect(getActivity(), "post/load", params, getPosts);
        apiConnect.execute();
    }
    /**
     * Shared failure path for the period, leader and post handlers: it stops the pull-to-refresh
     * indicator and the top spinner, then shows the retry views while they still exist.
     */
    private void setUpRetryBtn() {
        mSwipeRefreshLayout.setRefreshing(false);
        if (loadingSpinner != null)
            loadingSpinner.destory();

        if (tvError != null) {
            tvError.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvError.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    if (loadingSpinner != null)
                        loadingSpinner.start();
                    // Retrying restarts from the period request, so the board and posts reload in
                    // their usual order.
                    loadLeaderPeriod();
                }
            });
        }
    }

    /**
     * Returns true and animates the scroll position to 0 over 500 ms when the view is scrolled
     * down; returns false when it is already at the top.
     */
    public Boolean moveBackToTop()
    {
        if (scView.getScrollY() > 0)
        {
            scAni = ObjectAnimator.ofInt(scView,"scrollY",0);
            scAni.setDuration(500);
            scAni.start();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup stops the top spinner, releases the adapter's image targets and cancels both
        // in-flight requests so their handlers do not run against a destroyed fragment.
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        if (adapterArtistPost != null)
            adapterArtistPost.unloadBitmapTarget();
        if (apiConnect != null) apiConnect.cancel(true);
        if (apiConnectPost != null) apiConnectPost.cancel(true);
        // Only asks the runtime for a garbage collection; the runtime may ignore it.
        Runtime.getRuntime().gc();
    }

}
