/*
 * Shows one comic post, named by the "postid" intent extra, with its artist code, view and vote
 * counts, the artist's profile picture and a short comment list, and lets the user vote on it and
 * share its images on Facebook. Each time the screen starts or resumes, a timestamp request runs
 * first, and its listener then starts the post request, whose listener fills the views and stores
 * the parsed post in data. A vote sends a request whose reply swaps the button image and reloads
 * the post. While a request or an image load is running, window touches are blocked through
 * loading. The listener fields must exist before any request is built.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataPost;
import com.norvizo.whitemerakcomic.data.DataPostComment;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.AdapterPostComment;
import com.norvizo.whitemerakcomic.object.ListViewStatic;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostVotingActivity extends AppCompatActivity {
    ScrollView scrollView;
    RelativeLayout rlBlock;
    LoadingSpinner loadingSpinner;
    String postId;
    ApiConnect apiConnect;
    ImageView btnVote,imgProfile;
    LinearLayout lLFbShare;
    /**
     * Null until the first post load succeeds, and shareOnFb and gotoPostComment return early
     * while it is null; each reload replaces it.
     */
    DataPost data;
    TextViewPlus tvArtist,tvView,tvVote,tvcmtCount;
    ListViewStatic listComment;
    AdapterPostComment adapterPostComment;
    boolean clicked = false;
    ArrayList<DataPostComment> dataPostComments = new ArrayList<>();
    private String screenName = "";
    String currentTime = "";
    /**
     * isVoting is true from goVoting until its reply arrives, so taps in between are dropped.
     * isVoted mirrors the last vote state seen from the server. first limits the automatic scroll
     * to the top to the first successful load.
     */
    boolean isVoting = false, isVoted = false, first = true;
    TextView tvSeeMore;
    AppEventsLogger logger = null;
    ShareDialog shareDialog;
    /**
     * shareCounts is how many post images go into a share (at most three) and shareCnt is how many
     * have loaded so far; shareOnFb resets both at the start of each share.
     */
    int shareCounts = 3, shareCnt = 0;
    /**
     * Filled in load order by the Target, with the ad image appended last; cleared at the start of
     * each share, so photos from an attempt that failed are not carried over.
     */
    List<SharePhoto> sharePhotos = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_voting);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        btnVote = (ImageView)findViewById(R.id.btnVote);
        loadingSpinner = (LoadingSpinner)findViewById(R.id.loadingSpinner);
        rlBlock = (RelativeLayout)findViewById(R.id.rlBlock);
        tvArtist = (TextViewPlus)findViewById(R.id.tvArtist);
        tvView = (TextViewPlus)findViewById(R.id.tvView);
        tvVote = (TextViewPlus)findViewById(R.id.tvVote);
        imgProfile = (ImageView)findViewById(R.id.imgProfile);
        tvcmtCount = (TextViewPlus)findViewById(R.id.tvcmtCount);
        listComment = (ListViewStatic)findViewById(R.id.listcomment);
        tvSeeMore = (TextView)findViewById(R.id.tvseemore);
        lLFbShare = (LinearLayout)findViewById(R.id.lLFbShare);

        // Used for the post and vote requests; the comment screen is instead given data.getId().
        postId = getIntent().getStringExtra("postid");
        logger = AppEventsLogger.newLogger(this);
        shareDialog = new ShareDialog(this);

        // setUpListener must run before loadCurrentTime, because ApiConnect receives the listener
        // reference when it is built; the other order would hand it null.
        setUpCommentList();
        setUpListener();
        // Starts the timestamp-then-post chain; onResume calls it again, so the post reloads
        // whenever the screen comes back, for example after the comment screen.
        loadCurrentTime();

        lLFbShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFb();
            }
        });
    }

    /**
     * Collects up to three post images one after another, then opens the share dialog. Touches
     * stay blocked with the spinner shown until showShareDialog, or an image that fails to load,
     * releases them. Does nothing until the post has loaded.
     */
    private void shareOnFb() {
        if (data == null) return;
        // With onlyBlock false this blocks touches and also shows the overlay and spinner;
        // showShareDialog or onBitmapFailed releases them.
        loading(true, false);
        Bundle params = new Bundle();
        params.putString("fb_content_type", "facebook");
        // Content id joins the user id and the title with a hyphen.
        params.putString("fb_content_id", data.getUserid()+"-"+data.getTitle());
        logger.logEvent("share", params);

        shareCounts = 3;
        shareCnt = 0;
        // Example: imgCount 5 keeps 3, and imgCount 2 gives 2, so indices 0 and 1 load. With 0,
        // index 0 is still requested, and after it loads shareCnt 1 is not below 0, so the dialog
        // opens with that one image.
        if(data.getImgCount() < 3) {
            shareCounts = data.getImgCount();
        }

        sharePhotos.clear();

        // One Target serves every image. Each success adds the bitmap, bumps shareCnt and requests
        // the next index as imgLink + index + ".jpg", so loads run one at a time and the photos
        // keep page order.
        parseBmFromUrl = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                sharePhotos.add(new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .setCaption("White Merak Comics Studio")
                        .build());

                shareCnt++;

                // Example with shareCounts 3: after the first load shareCnt is 1, so "1.jpg" is
                // requested; after the third load shareCnt is 3 and the dialog opens.
                if(shareCnt < shareCounts) {
                    loadBm(data.getImgLink()+shareCnt+".jpg");
                }
                else {
                    showShareDialog();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                // Releases the block and spinner; photos gathered so far stay in sharePhotos until
                // the next share clears them.
                loading(false, false);
                LazyCode.showAlertSimple(PostVotingActivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
            }
        };

        loadBm(data.getImgLink()+shareCnt+".jpg");
    }

    private void showShareDialog() {
        // Releases the touch block and spinner set by shareOnFb before the dialog appears.
        loading(false, false);
        // The bundled drawable is added after the post images, so it is always the last photo.
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ads);
        SharePhoto addPhoto = new SharePhoto.Builder()
                .setBitmap(image)
                .setCaption("White Merak Comics Studio")
                .build();
        sharePhotos.add(addPhoto);

        SharePhotoContent content = new SharePhotoContent.Builder().addPhotos(sharePhotos).build();

        // NATIVE mode asks the installed Facebook app to present the share.
        shareDialog.show(content, ShareDialog.Mode.NATIVE);

    }

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target; a local could be
     * collected mid-load and its callback lost. The field also lets onDestroy cancel the load.
     */
    private Target parseBmFromUrl;
    private void loadBm(String url) {
        // parseBmFromUrl must already be assigned; shareOnFb sets it before the first call.
        Picasso.with(this).load(url).into(parseBmFromUrl);
    }

    private void setUpCommentList() {
        adapterPostComment = new AdapterPostComment(this, R.layout.adapter_comment, dataPostComments);
        // This lookup returns the same view that onCreate already bound.
        listComment = (ListViewStatic)findViewById(R.id.listcomment);
        listComment.setAdapter(adapterPostComment);
        listComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Every row opens the full comment screen; the tapped position is ignored.
                gotoPostComment(null);
            }
        });
    }

    /**
     * Needs data from a completed post load, because the post id comes from data rather than from
     * the intent; before that it does nothing.
     */
    public  void gotoPostComment(View view){
        if (data == null) return;
        Intent i = new Intent(this, CommentPostActivity.class);
        i.putExtra("postid", data.getId());
        i.putExtra("screenname", screenName);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stand_still);
    }

    private void loadCurrentTime() {
        // The "timestamp" endpoint takes no parameters, and its result goes to getCurrentTime.
        // apiConnect always holds only the newest request, which is the one onDestroy can cancel.
        apiConnect = new ApiConnect(PostVotingActivity.this, "timestamp",
                null, getCurrentTime);
        apiConnect.execute();
    }

    /**
     * Assigned in setUpListener and null before it runs.
     */
    ApiConnect.TaskListener getData, getCurrentTime,getVote;

    private void setUpListener() {
        getData = new ApiConnect.TaskListener() {

            @Override
            public void onCompleted(String results, Map<String, String> params) {
                // Releases the touch-only block set by loadData. onlyBlock must match that call,
                // so the spinner is left alone.
                loading(false, true);
                // "error" is the failure marker from ApiConnect here. Retry reruns only the post
                // request; Cancel or dismissing the dialog leaves the screen.
                if (results.equals("error")) {
                    new MaterialDialog.Builder(PostVotingActivity.this)
                            .title("Connection Error!")
                            .content("Please Try Again.")
                            .positiveText("Retry")
                            .negativeText("Cancel")
                            .backgroundColor(ContextCompat.getColor(PostVotingActivity.this, R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(PostVotingActivity.this, R.color.graylight))
                            .titleColor(ContextCompat.getColor(PostVotingActivity.this, R.color.graylight))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    loadData();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                quit(null);
                                            }
                                        })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    quit(null);
                                                }
                                            })
                            .show();
                } else {
                    JSONObject jsonObject = LazyCode.jsonParsing(results);
                    // A reply that is not an error but does not parse as JSON gets the same
                    // dialog.
                    if (jsonObject == null) {
                        new MaterialDialog.Builder(PostVotingActivity.this)
                                .title("Connection Error!")
                                .content("Please Try Again.")
                                .positiveText("Retry")
                                .negativeText("Cancel")
                                .backgroundColor(ContextCompat.getColor(PostVotingActivity.this, R.color.blackalmost))
                                .contentColor(ContextCompat.getColor(PostVotingActivity.this, R.color.graylight))
                                .titleColor(ContextCompat.getColor(PostVotingActivity.this, R.color.graylight))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        loadData();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    quit(null);
                                                }
                                            })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        quit(null);
                                                    }
                                                })
                                .show();
                    } else {
                        // The thirteen values are passed by position, so their order must match
                        // the DataPost constructor's parameters.
                        data = new DataPost(LazyCode.jsonElement(jsonObject, "id"), LazyCode.jsonElement(jsonObject, "title"),
                                LazyCode.jsonElement(jsonObject, "description"), LazyCode.jsonElement(jsonObject, "userid"),
                                LazyCode.jsonElement(jsonObject, "code"), LazyCode.jsonElement(jsonObject, "imglink"),
                                LazyCode.jsonElement(jsonObject, "view"), LazyCode.jsonElement(jsonObject, "vote"),
                                LazyCode.jsonElement(jsonObject, "imgcount"), LazyCode.jsonElement(jsonObject, "updated_at"),
                                LazyCode.jsonElement(jsonObject, "created_at"), LazyCode.jsonElement(jsonObject, "commentcount"),
                                LazyCode.jsonElement(jsonObject, "comments"));


                        // Only the voted case is applied here; otherwise isVoted and the button
                        // image keep the values the vote reply handler last set.
                        if(LazyCode.jsonElement(jsonObject, "isvoted").equals("voted")) {
                            btnVote.setImageResource(R.drawable.btnvoteclick);
                            isVoted = true;
                        }

                        tvArtist.setText(data.getCode());

                        tvView.setText(data.getView()+"");
                        tvVote.setText(data.getVote()+"");

                        // Example: 0 shows the prompt, 1 gives "1 Comment" and 4 gives "4
                        // Comments".
                        if(data.getCommentCount() <= 0) {
                            tvcmtCount.setText("Be first to write a comment.");
                        }
                        else if(data.getCommentCount() == 1) {
                            tvcmtCount.setText(data.getCommentCount()+" Comment");
                        } else {
                            tvcmtCount.setText(data.getCommentCount()+" Comments");
                        }

                        // The URL is the s3_profile_pic string resource plus the user id plus
                        // ".jpg"; the default picture shows while it loads.
                        String profileUri = getResources().getString(R.string.s3_profile_pic) + data.getUserid()+".jpg";
                        Picasso.with(PostVotingActivity.this)
                                .load(profileUri)
                                .placeholder(R.drawable.profiledefault)
                                .placeholder(R.drawable.profiledefault)
                                .into(imgProfile);

                        // The list is cleared before the copy so a reload replaces the comments
                        // instead of appending to them.
                        dataPostComments.clear();
                        for(int i=0; i < data.getComments().size() ;i++){
                            dataPostComments.add(data.getComments().get(i));
                        }
                        adapterPostComment.refreshData(dataPostComments);

                        // The label text is only set when the count is above three.
                        if(data.getCommentCount() > 3) {
                            tvSeeMore.setText("see more comments\n");
                        }

                        // Scrolls to the top only on the first successful load, so a reload after
                        // a vote does not jump the view.
                        if(first) {
                            first = false;
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    }
                }
            }
        };

        // Startup order: the timestamp is fetched first, and the post is loaded only once a
        // non-error result arrives. An "error" result shows the same Retry dialog as a failed
        // post load.
        getCurrentTime = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        // Passing "error" on reuses the post listener's Retry dialog. Its Retry
                        // calls loadData directly and does not fetch the timestamp again.
                        getData.onCompleted(result, params);
                        break;
                    default:
                        // Any other reply counts as the timestamp, and only then is the post
                        // requested.
                        currentTime = result;
                        loadData();
                        break;
                }
            }
        };

        getVote = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String results, Map<String, String> params) {
                // Cleared first so that Retry in the error dialog, which calls goVoting, is not
                // stopped by the guard.
                isVoting = false;
                switch (results) {
                    // The server replies "vote" or "unvote" to give the state it now holds, and
                    // each branch reloads the post so the vote count updates.
                    case "vote":
                        isVoted =true;
                        btnVote.setImageResource(R.drawable.btnvoteclick);
                        loadData();
                        break;
                    case "unvote":
                        isVoted =false;
                        btnVote.setImageResource(R.drawable.btnvoteidel);
                        loadData();
                        break;
                    case "error":
                        new MaterialDialog.Builder(PostVotingActivity.this)
                                .title("Connection Error!")
                                .content("Please Try Again.")
                                .positiveText("Retry")
                                .negativeText("Cancel")
                                .backgroundColor(ContextCompat.getColor(PostVotingActivity.this, R.color.blackalmost))
                                .contentColor(ContextCompat.getColor(PostVotingActivity.this, R.color.graylight))
                                .titleColor(ContextCompat.getColor(PostVotingActivity.this, R.color.graylight))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        goVoting(null);
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                }
                                            })
                                .show();
                        // Moves the button from its pressed image back to the image for the last
                        // known state.
                        if(isVoted) {
                            btnVote.setImageResource(R.drawable.btnvoteclick);
                        } else {
                            btnVote.setImageResource(R.drawable.btnvoteidel);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void loadData() {
        // onlyBlock true blocks touches without the overlay or spinner; getData releases the
        // block.
        loading(true, true);
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("postid", postId);
        String fbid = SaveData.getInstance(PostVotingActivity.this).get("fbid");
        // The stored fbid is sent when it is not empty, and the stored "code" otherwise;
        // matches("") is true only for the empty string.
        parameter.put("userid", (fbid.matches("") ? SaveData.getInstance(PostVotingActivity.this).get("code") : fbid));

        apiConnect = new ApiConnect(PostVotingActivity.this, "post/view/final",
                parameter, getData);
        apiConnect.execute();
    }

    /**
     * The same request both casts and withdraws a vote, and the reply says which one happened.
     */
    public  void goVoting(View view){
        // Drops taps while a vote request is in flight.
        if(isVoting)  return;
        isVoting= true;
        // The pressed image stays until getVote replaces it.
        btnVote.setImageResource(R.drawable.btnvotepress);

        Map<String, String> parameter = new HashMap<String, String>();

        parameter.put("postid", postId);
        String fbid = SaveData.getInstance(PostVotingActivity.this).get("fbid");
        parameter.put("userid", (fbid.matches("") ? SaveData.getInstance(PostVotingActivity.this).get("code") : fbid));
        parameter.put("check", "0");

        apiConnect = new ApiConnect(PostVotingActivity.this, "post/vote",
                parameter, getVote);
        apiConnect.execute();
    }

    /**
     * Only shows the pressed image; no request is sent.
     */
    public  void voteArtist(View view){
        btnVote.setImageResource(R.drawable.btnvotepress);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Finishes with a slide-right animation; back presses and the connection dialogs' Cancel both
     * end here.
     */
    public void quit(View v){
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // quit finishes first so its animation is set, and the superclass then handles the back
        // press.
        quit(null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels only the newest request, since each new request replaces this field.
        if(apiConnect != null) {
            apiConnect.cancel(true);
            apiConnect = null;
        }
        if(loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Cancels a pending share image so the Target gets no callbacks after destroy.
        if(parseBmFromUrl != null) {
            Picasso.with(this).cancelRequest(parseBmFromUrl);
        }

        // Only a hint to the runtime to collect garbage.
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * A true status sets FLAG_NOT_TOUCHABLE, so the window ignores all touches, and with onlyBlock
     * false it also shows the overlay and spinner. Every true call needs a later false call with
     * the same onlyBlock, because only that call clears the flag.
     */
    private void loading(Boolean status, Boolean onlyBlock)
    {
        if(status) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if(!onlyBlock) {
                loadingSpinner.start();
                rlBlock.setVisibility(View.VISIBLE);
            }
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if(!onlyBlock) {
                rlBlock.setVisibility(View.GONE);
                loadingSpinner.destory();
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloads the timestamp and post on each resume, including the first start right after
        // onCreate, and scrolls back to the top.
        loadCurrentTime();
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        super.onResume();
    }
}
