/*
 * Shows the signed-in user's profile screen: code name, account id, combined coin balance,
 * subscription days left, birthday, phone, profile picture and a paged list of the user's own
 * posts. Values are first read from SaveData preferences, then getUserData refreshes them from the
 * server and reruns phoneCheck and dobCheck. setUpTastListner must run before loadPosts, saveDob,
 * savePhone or an upload, because those hand over listener fields it assigns. Posts arrive page by
 * page through loadPosts, with the scroll listener and the loadingMorePosts flag keeping page
 * requests from overlapping, while refreshPost reloads one post's comments through the shared
 * currentIndex. Birthday, phone and picture changes block touches with loading(true) until their
 * listener calls loading(false).
 */
package com.norvizo.whitemerakcomic.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.norvizo.whitemerakcomic.lib.UploadImage;
import com.norvizo.whitemerakcomic.object.AdapterArtistPost;
import com.norvizo.whitemerakcomic.object.ListViewStatic;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Profile screen; its layout buttons call the public View-taking methods such as clickPofilePic,
 * closeImgView and the goto methods.
 */
public class AccountAcitivity extends AppCompatActivity {

    /**
     * Each animator is built in onCreate with the single target 1f, so it grows the preview from
     * whatever scale the view has when started; viewProfilePic sets the scale to 0 first.
     */
    ObjectAnimator scaleYAnim, scaleXAnim;

    private Tracker gaTracker;
    /**
     * Screen name sent to analytics on every onResume.
     */
    private String screenName = "home/profile";

    /**
     * Captured once when the activity is created, so the birthday picker opens on that day each
     * time it is shown.
     */
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Month abbreviations indexed 0 to 11, matching DatePicker's zero-based monthOfYear; dobCheck
     * also looks up a stored month's index here.
     */
    String[] monthseng = {"Jan", "Feb", "Mar", "Apr", "May", "Jun","Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Must keep the same order and length as monthseng, since dobCheck and dobSaved take the entry
     * at the same index.
     */
    String monthsmm[] = {"Zefe0g&Dv", "azazmf0g&Dv", "rwfv", "{NyDv", "arv", "ZGefv","ZlvdIifv", "Mo*kwfv", "pufwifbmv", "atmufwdkbmv","Edk0ifbmv", "'DZifbmv"};

    private static final String IMAGE_DIRECTORY = "/wmcomics";
    /**
     * Request types handed to EasyImage; saveImageToStorage compares actionCode against them.
     */
    int ACTION_GALLERY = 5, ACTION_CAMERA = 6;

    LoadingSpinner loadingSpinner;
    ScrollView scView;

    TextViewPlus tvCodeName, tvFbId, tvCoins, tvDob, tvPhone, tvDobTitle, tvPhoneTitle, tvSub;

    ImageView imgProfile, imgProfileView;
    RelativeLayout rlImgeView;

    /**
     * Backing list shared with adapterArtistPost; getPosts appends each page to it, and
     * refreshPost and getUnquiPost address its entries by index.
     */
    ArrayList<DataPost> dataPosts = new ArrayList<>();
    AdapterArtistPost adapterArtistPost;
    /**
     * postApi holds the latest page request so onDestroy can cancel it; apiConnectPost holds the
     * comment reload.
     */
    ApiConnect postApi, apiConnectPost;

    ListViewStatic artistListView;

    /**
     * dob and phone hold the value being saved between the dialog callback and the server reply,
     * and are written to preferences only on success.
     */
    String dob, profileUrl, phone;
    /**
     * The picked date's parts are kept so dobSaved can build the translated text; month is
     * zero-based like monthseng.
     */
    int day, month, years, screenWidth, screenHeight;

    TextView tvAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // A hierarchical URI here means the screen was opened from a link rather than from inside
        // the app.
        Uri intentUri = getIntent().getData();

        if (intentUri != null && intentUri.isHierarchical()) {
            // Opened from a link with no saved user code means no signed-in user, so control
            // passes to SplashActivity and the return skips all view setup.
            if(SaveData.getInstance(AccountAcitivity.this).get("code").matches("")) {
                startActivity(new Intent(AccountAcitivity.this, SplashActivity.class));
                finish();
                return;
            }
            // Only the link path starts event logging and crash reporting in this activity.
            AppEventsLogger.activateApp(this.getApplication());
            Fabric.with(this, new Crashlytics());
        }

        // init loading spinner
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        // Tracker is used in onResume to report the screen view.
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        tvCodeName = (TextViewPlus) findViewById(R.id.tvcodename);
        tvFbId = (TextViewPlus) findViewById(R.id.tvfbid);
        tvCoins = (TextViewPlus) findViewById(R.id.tvcoins);
        tvDob = (TextViewPlus) findViewById(R.id.tvbirthday);
        tvPhone = (TextViewPlus) findViewById(R.id.tvphone);

        tvDobTitle = (TextViewPlus) findViewById(R.id.tvbirthdaytitle);
        tvPhoneTitle = (TextViewPlus) findViewById(R.id.tvphonetitle);

        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        imgProfile = (ImageView) findViewById(R.id.imgprofile);
        imgProfileView = (ImageView) findViewById(R.id.imgprofileview);
        rlImgeView = (RelativeLayout) findViewById(R.id.rlimgview);

        artistListView = (ListViewStatic) findViewById(R.id.listArtist);

        scView = (ScrollView)findViewById(R.id.svaccount);
        tvSub = (TextViewPlus) findViewById(R.id.tvsubcribe);
        tvAlert = (TextView) findViewById(R.id.tvalert);

        // Subscription expiry is stored as a date string; when it is empty tvSub keeps the text
        // from the layout.
        String sub = SaveData.getInstance(AccountAcitivity.this).get("subcribe");
        if(!sub.matches("")){
            Date currentDate = LazyCode.StringToDate(sub);
            Date date = Calendar.getInstance().getTime();

            // Both times are reduced to whole UTC days since the epoch by integer division by
            // 86,400,000 ms; for example expiry on day 19000 and now on day 18998 gives 2 and the
            // text "2 days". A negative result, an expired subscription, leaves tvSub unchanged.
            int menuChceck = (int) (currentDate.getTime() / (1000 * 60 * 60 * 24));
            int dateCheck = (int) (date.getTime() / (1000 * 60 * 60 * 24));
            int days = menuChceck - dateCheck;

            if(days >= 0){
                if(days == 0)
                    tvSub.setText("last day");
                else if(days == 1)
                    tvSub.setText(days + " day");
                else
                    tvSub.setText(days + " days");
            }
        }

        // EasyImagePicker
        EasyImage.configuration(this)
                .setImagesFolderName("WM Comics")
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false);

        // URL for Profile pic
        profileUrl = getResources().getString(R.string.s3_profile_pic) + SaveData.getInstance(AccountAcitivity.this).get("id") + ".jpg";

        // Memory and network caches are both bypassed so the picture reflects the latest upload
        // rather than an old copy.
        Picasso.with(AccountAcitivity.this).load(profileUrl)
                .placeholder(R.drawable.profiledefault)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.profiledefault)
                .into(imgProfile);

        // Profile View Scale Animation
        scaleXAnim = ObjectAnimator.ofFloat(imgProfileView, "scaleX", 1f);
        // Both animators last 300 ms and are started together in viewProfilePic.
        scaleXAnim.setDuration(300);
        scaleYAnim = ObjectAnimator.ofFloat(imgProfileView, "scaleY", 1f);
        scaleYAnim.setDuration(300);

        // Local
        if(SaveData.getInstance(AccountAcitivity.this).get("language").matches("myanmar")) {
            // Titles and prompts for the myanmar language setting, drawn with the bundled font;
            // the prompts last only until dobCheck or phoneCheck replace them with saved values.
            tvDobTitle.setText("arG;aeY");
            tvDobTitle.setCustomFont(this,"fonts/winpinya.ttf");

            tvPhoneTitle.setText("zkef;");
            tvPhoneTitle.setCustomFont(this,"fonts/winpinya.ttf");

            tvDob.setText("arG;aeYjznfh&ef");
            tvDob.setCustomFont(this, "fonts/winpinya.ttf");

            tvPhone.setText("zkef;eHygwfjznfh&ef");
            tvPhone.setCustomFont(this, "fonts/winpinya.ttf");
        }

        // Code name and account id come straight from preferences and are not refreshed by
        // getUserData.
        tvCodeName.setText(SaveData.getInstance(AccountAcitivity.this).get("code"));
        tvFbId.setText(SaveData.getInstance(AccountAcitivity.this).get("fbid"));

        // The balance is the sum of three stored counters parsed with Integer.valueOf, so each
        // must hold a number; for example 1200 + 300 + 0 gives 1500, shown as "1,500" by the US
        // number format.
        int coin = Integer.valueOf(SaveData.getInstance(AccountAcitivity.this).get("coin"));
        int coinx = Integer.valueOf(SaveData.getInstance(AccountAcitivity.this).get("coinx"));
        int coinfree = Integer.valueOf(SaveData.getInstance(AccountAcitivity.this).get("coinfree"));

        int coinTotal = coin + coinx + coinfree;

        String balance = NumberFormat.getNumberInstance(Locale.US).format(coinTotal);

        tvCoins.setText(balance);

        // Must run before loadPosts below and before any save or upload, since those pass the
        // listener fields assigned there.
        setUpTastListner();

        // These read the saved values; getUserData runs them again when the server answers.
        dobCheck();
        phoneCheck();

        // get Screen Size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Without a network the stored values stay as shown and no account check is made.
        if(LazyCode.isNetworkAvailable(AccountAcitivity.this)) {
            getUserData();
        }

        // The adapter shares dataPosts, so appending to the list and calling refreshData updates
        // the rows.
        adapterArtistPost = new AdapterArtistPost(AccountAcitivity.this, R.layout.adapter_artist_post, dataPosts);

        // The list sits inside the ScrollView and is made non-focusable so it does not take focus
        // from it.
        artistListView.setFocusable(false);
        adapterArtistPost.clickable = false;
        artistListView.setAdapter(adapterArtistPost);

        // Fires on each scroll of the ScrollView and asks for the next page once the bottom is
        // reached.
        scView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scView != null) {
                    // The last child of the ScrollView is its content, whose bottom edge marks the
                    // end of the page.
                    View view = scView.getChildAt(scView.getChildCount() - 1);

                    // Distance between the content's bottom, plus bottom padding, and the visible
                    // bottom; for example content bottom 2000, padding 0, height 800 and scrollY
                    // 1200 gives 0, the very end.
                    int diff = (view.getBottom() + scView.getPaddingBottom() - (scView.getHeight() + scView
                            .getScrollY()));

                    // Only an exact zero triggers, and loadingMorePosts blocks further pages until
                    // getPosts clears it after a page that has rows.
                    if (diff == 0) {
                        if (!loadingMorePosts) {
                            loadingMorePosts = true;
                            // The page number is advanced before the call so loadPosts sends the
                            // next page.
                            pageCount++;
                            loadPosts();
                        }
                    }
                }
            }
        });

        // First request is page 0; loadingMorePosts starts true, so scrolling cannot ask for page
        // 1 before this reply arrives.
        loadPosts();
    }

    /**
     * With no phone stored, tapping the field opens a phone-number input whose value goes to
     * savePhone; otherwise the stored number is shown.
     */
    private void phoneCheck(){
        // check phone number
        if (SaveData.getInstance(AccountAcitivity.this).get("phone").matches("")) {
            tvPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(AccountAcitivity.this)
                            .title("Phone Number")
                            .widgetColorRes(R.color.graydark)
                            .inputType(InputType.TYPE_CLASS_PHONE)
                            .backgroundColor(ContextCompat.getColor(AccountAcitivity.this, R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(AccountAcitivity.this, R.color.graylight))
                            .titleColor(ContextCompat.getColor(AccountAcitivity.this, R.color.graylight))
                            .input("enter phone number", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // Kept in the field so phoneSaved can store it once the server
                                    // confirms.
                                    phone = String.valueOf(input);
                                    savePhone();
                                }
                            }).show();
                }
            });
        } else {
            tvPhone.setText(SaveData.getInstance(AccountAcitivity.this).get("phone"));
        }
    }

    /**
     * Handles the comment reload started by refreshPost and updates the post at currentIndex.
     */
    ApiConnect.TaskListener getUnquiPost;
    private void setUpTastListner(){

        getUnquiPost = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String apiString, Map<String, String> params) {
                // ApiConnect reports failure as "error" and an empty answer as "null"; on "null"
                // the post is left as it was.
                switch (apiString){
                    case "error":
                        // On failure, the row keeps the comments it shows.
                        connectionError();
                        break;
                    case "null":
                        break;
                    default:

                        JSONArray jsonArray = LazyCode.jsonDecode(apiString);
                        ArrayList<DataPostComment> comments = new ArrayList<>();

                        if(jsonArray != null) {
                            String count = "0";
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    DataPostComment comment = new DataPostComment(
                                            LazyCode.jsonElement(object, "id"),
                                            LazyCode.jsonElement(object, "postid"),
                                            LazyCode.jsonElement(object, "userid"),
                                            LazyCode.jsonElement(object, "code"),
                                            LazyCode.jsonElement(object, "message"),
                                            LazyCode.jsonElement(object, "created_at"),
                                            LazyCode.jsonElement(object, "currenttime")
                                    );

                                    comments.add(comment);
                                    // The total is read from every row, so the last row's value
                                    // wins; with an empty array the count stays "0" and the
                                    // comment list is empty.
                                    count = LazyCode.jsonElement(object, "total");
                                }

                                // currentIndex must still point at the same post as when
                                // refreshPost ran; a second refresh before this reply moves it.
                                dataPosts.get(currentIndex).setCommentCount(Integer.parseInt(count));
                                dataPosts.get(currentIndex).setComments(comments);

                                adapterArtistPost.refreshData(dataPosts, false);

                                // Refresh comment count
                                int firstVisiblePosition = artistListView.getFirstVisiblePosition();
                                View v = artistListView.getChildAt(currentIndex - firstVisiblePosition);
                                artistListView.getAdapter().getView(currentIndex, v, artistListView);

                            } catch (JSONException e) {
                                connectionError();
                            }
                        } else {
                            connectionError();
                        }

                        break;
                }
            }
        };

        // loading(false) runs first so touches come back whatever the outcome.
        dobSaved = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String apiString, Map<String, String> params) {
                loading(false);
                switch (apiString) {
                    case "success":
                        // Save DOB to Preference
                        SaveData.getInstance(AccountAcitivity.this).add("dob", dob);

                        // Set Edit Text
                        if (SaveData.getInstance(AccountAcitivity.this).get("language").matches("myanmar"))
                            tvDob.setText(day + " ? " + monthsmm[month] + " ? " + years);
                        else
                            tvDob.setText(dob);

                        // Removing the listener stops the picker from reopening once a birthday is
                        // saved.
                        tvDob.setOnClickListener(null);
                        break;

                    default:
                        connectionError();

                        break;
                }
            }
        };

        phoneSaved = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String apiString, Map<String, String> params) {
                // Same pattern as dobSaved: touches come back first, then the phone is stored and
                // shown only on success.
                loading(false);
                switch (apiString) {
                    case "success":
                        // Save phone to Preference
                        SaveData.getInstance(AccountAcitivity.this).add("phone", phone);

                        // Set Edit Text
                        tvPhone.setText(phone);
                        // Once a phone is saved the field no longer opens the input dialog.
                        tvPhone.setOnClickListener(null);
                        break;

                    default:
                        connectionError();

                        break;
                }
            }
        };

        // The server answer is trimmed before comparing with "success"; on success the spinner
        // keeps running until saveImageToStorage calls loading(false), on failure it stops here.
        onUploadImage = new UploadImage.TaskListener() {
            @Override
            public void onCompleted(String result) {
                if(result.trim().equals("success")) {
                    Picasso.with(AccountAcitivity.this).load(profileUrl)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .placeholder(R.drawable.profiledefault)
                            .into(imgProfile);

                    // Save Image to storage
                    saveImageToStorage();
                } else {
                    loading(false);
                    LazyCode.showAlertSimple(AccountAcitivity.this, "Connection Error!", null, false, false);
                }
            }
        };

        getPosts = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String apiString, Map<String, String> params) {
                switch (apiString){
                    case "error":
                        // A failed request is shown; loadingMorePosts stays as it is, so the page
                        // is not asked for again.
                        connectionError();
                        break;
                    case "null":
                        // "null" on page 0 means the user has no posts, so the alert is shown and
                        // the list emptied; on later pages loadingMorePosts stays true, so no
                        // further page is requested.
                        if(pageCount == 0) {
                            tvAlert.setVisibility(View.VISIBLE);
                            dataPosts.clear();
                            adapterArtistPost.refreshData(dataPosts, true);
                        }
                        break;
                    default:

                        // The spinner covers the wait for the first page and is stopped as soon as
                        // rows arrive.
                        loadingSpinner.destory();
                        tvAlert.setVisibility(View.GONE);
                        JSONArray jsonArray = LazyCode.jsonDecode(apiString);

                        if(jsonArray != null) {
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    DataPost dataPost = new DataPost(
                                            LazyCode.jsonElement(object, "id"),
                                            LazyCode.jsonElement(object, "title"),
                                            LazyCode.jsonElement(object, "description"),
                                            LazyCode.jsonElement(object, "userid"),
                                            LazyCode.jsonElement(object, "code"),
                                            LazyCode.jsonElement(object, "imglink"),
                                            LazyCode.jsonElement(object, "view"),
                                            LazyCode.jsonElement(object, "vote"),
                                            LazyCode.jsonElement(object, "imgcount"),
                                            LazyCode.jsonElement(object, "updated_at"),
                                            LazyCode.jsonElement(object, "created_at"),
                                            LazyCode.jsonElement(object, "commentcount"),
                                            null);

                                    // Each page is appended, so dataPosts keeps server order
                                    // across pages; comments stay null until refreshPost loads
                                    // them.
                                    dataPosts.add(dataPost);
                                }

                                adapterArtistPost.refreshData(dataPosts, true);

                                // Clearing the flag lets the scroll listener ask for the next
                                // page.
                                if (loadingMorePosts) {
                                    loadingMorePosts = false;
                                }
                            } catch (JSONException e) {
                                connectionError();
                            }
                        } else {
                            connectionError();
                        }

                        break;
                }
            }
        };
    }

    /**
     * Starts true and is cleared only by getPosts after a page with rows; while true the scroll
     * listener requests nothing.
     */
    Boolean loadingMorePosts = true;
    /**
     * Zero-based page sent to post/load; it only moves forward.
     */
    int pageCount = 0;
    ApiConnect.TaskListener getPosts;

    private void loadPosts(){
        // Posts are looked up by account id, falling back to the user code when that id is empty.
        String userId = SaveData.getInstance(AccountAcitivity.this).get("fbid");

        if(userId.matches("")) {
            userId = SaveData.getInstance(AccountAcitivity.this).get("code");
        }

        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageCount));
        params.put("userid", userId);
        // Kept in postApi so onDestroy can cancel the newest page request.
        postApi = new ApiConnect(AccountAcitivity.this, "post/load", params, getPosts);
        postApi.execute();
    }

    DatePickerDialog.OnDateSetListener datePicked;
    private void dobCheck(){

        // Builds the English-format birthday string from the picked date and hands it to saveDob.
        datePicked = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based and indexes monthseng directly; for example 5, 2, 1990
                // gives "5-Mar-1990".
                dob = (dayOfMonth) + "-" + monthseng[monthOfYear] + "-" + year;

                day = dayOfMonth;
                month = monthOfYear;
                years = year;

                saveDob();
            }

        };

        // Date Picker
        if (SaveData.getInstance(AccountAcitivity.this).get("dob").matches("")) {
            // The picker is offered only while no birthday is stored.
            tvDob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final DatePickerDialog datePicker = new DatePickerDialog(AccountAcitivity.this, android.R.style.Theme_Holo_Dialog_MinWidth, datePicked,
                            myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));

                    // The latest selectable date is now, so a future birthday cannot be chosen.
                    datePicker.getDatePicker().setMaxDate(new Date().getTime());

                    datePicker.show();
                }
            });
        } else {
            String currentDob = SaveData.getInstance(AccountAcitivity.this).get("dob");
            String mydob;

            if(SaveData.getInstance(AccountAcitivity.this).get("language").matches("myanmar")) {
                // Relies on the stored form day-month-year with an English abbreviation; for
                // "5-Mar-1990" the month part maps back to index 2 and monthsmm[2] is shown.
                String splitDate[] = currentDob.split("-");
                mydob = splitDate[0] + " ? " + monthsmm[Arrays.asList(monthseng).indexOf(splitDate[1])] + " ? " + splitDate[2];
            } else {
                mydob = currentDob;
            }

            tvDob.setText(mydob);

        }
    }

    ApiConnect.TaskListener dobSaved;
    /**
     * Sends either the account id or the user code, with the other as "0", and phone as "0"
     * because only the birthday is being set.
     */
    private void saveDob(){

        // Touches stay blocked until dobSaved calls loading(false).
        loading(true);

        String fbId, code;

        if (SaveData.getInstance(AccountAcitivity.this).get("fbid").matches("")){
            fbId = "0";
            code = SaveData.getInstance(AccountAcitivity.this).get("code");
        } else {
            code = "0";
            fbId = SaveData.getInstance(AccountAcitivity.this).get("fbid");
        }

        Map<String, String> params = new HashMap<>();
        params.put("dob", dob);
        params.put("phone", "0");
        params.put("fbid", fbId);
        params.put("code", code);

        new ApiConnect(AccountAcitivity.this, "user/update", params, dobSaved).execute();
    }

    ApiConnect.TaskListener phoneSaved;
    /**
     * Mirror of saveDob with dob sent as "0" and the entered phone number, answered by phoneSaved.
     */
    private void savePhone(){

        loading(true);

        String fbId, code;

        if (SaveData.getInstance(AccountAcitivity.this).get("fbid").matches("")){
            fbId = "0";
            code = SaveData.getInstance(AccountAcitivity.this).get("code");
        } else {
            code = "0";
            fbId = SaveData.getInstance(AccountAcitivity.this).get("fbid");
        }

        Map<String, String> params = new HashMap<>();
        params.put("dob", "0");
        params.put("phone", phone);
        params.put("fbid", fbId);
        params.put("code", code);

        new ApiConnect(AccountAcitivity.this, "user/update", params, phoneSaved).execute();
    }

    ApiConnect.TaskListener getUserData;

    /**
     * Asks the server for the account's birthday, contact and coin counters and refreshes the
     * screen and preferences from the answer.
     */
    private void getUserData(){

        getUserData = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String apiString, Map<String, String> params) {

                switch (apiString){
                    // On "error" the stored values stay on screen unchanged.
                    case "error": break;

                    default:

                        JSONObject jsonObject = LazyCode.jsonParsing(apiString);

                        if(jsonObject != null) {
                            String dob = LazyCode.jsonElement(jsonObject, "birthdate");
                            String phone = LazyCode.jsonElement(jsonObject, "contact");
                            String coin = LazyCode.jsonElement(jsonObject, "bank");
                            String coinx = LazyCode.jsonElement(jsonObject, "bankx");
                            String coinfree = LazyCode.jsonElement(jsonObject, "bankfree");

                            // Nothing is stored unless coin, phone and birthday all differ from
                            // "error"; then all five values replace the preferences and the
                            // balance is recomputed as in onCreate.
                            if(!coin.matches("error") && !phone.matches("error") && !dob.matches("error")){
                                SaveData.getInstance(AccountAcitivity.this).add("coin", coin);
                                SaveData.getInstance(AccountAcitivity.this).add("coinx", coinx);
                                SaveData.getInstance(AccountAcitivity.this).add("coinfree", coinfree);
                                SaveData.getInstance(AccountAcitivity.this).add("dob", dob);
                                SaveData.getInstance(AccountAcitivity.this).add("phone", phone);

                                int coinTotal = Integer.valueOf(coin) + Integer.valueOf(coinx) + Integer.valueOf(coinfree);
                                String balance = NumberFormat.getNumberInstance(Locale.US).format(coinTotal);

                                tvCoins.setText(balance);
                                // Rerunning the checks shows the server's phone and birthday, or
                                // leaves the prompts and their tap listeners when they are empty.
                                phoneCheck();
                                dobCheck();
                            }
                        }

                        break;
                }

            }
        };

        // check account data
        Map<String, String> params = new HashMap<>();

        String fbId = SaveData.getInstance(AccountAcitivity.this).get("fbid");
        String code = SaveData.getInstance(AccountAcitivity.this).get("code");

        // Unlike the save calls, the code is always sent and fbid becomes "0" only when it is
        // empty.
        if (SaveData.getInstance(AccountAcitivity.this).get("fbid").matches("")){
            fbId = "0";
        }

        params.put("code", code);
        params.put("fbid", fbId);

        new ApiConnect(AccountAcitivity.this, "user/accountcheck", params, getUserData).execute();

    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches, so every loading(true) must be followed
     * by loading(false) or the screen stays unresponsive.
     */
    private void loading(Boolean stat) {
        if (stat) {
            // Spinner, block touches while loading
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        } else {
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * The order matches the positions handled in clickPofilePic: 0 view, 1 gallery, 2 camera.
     */
    String picChoices[] = {"View Profile", "Select Photo From Phone", "Take A New Photo"};
    public void clickPofilePic(View view){
        new MaterialDialog.Builder(AccountAcitivity.this)
                .items(picChoices)
                .backgroundColor(ContextCompat.getColor(AccountAcitivity.this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(AccountAcitivity.this, R.color.graylight))
                .titleColor(ContextCompat.getColor(AccountAcitivity.this, R.color.graylight))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                        switch (position) {
                            case 0:
                                viewProfilePic();
                                break;
                            case 1:
                                choosePhotoFromGallary();
                                break;
                            case 2:
                                takePhotoFromCamera();
                                break;
                        }

                        // The dialog closes after any choice.
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Loads the picture without cache into the overlay, sets it to scale 0 and lets both animators
     * grow it to full size over 300 ms.
     */
    public void viewProfilePic(){
        Picasso.with(AccountAcitivity.this).load(profileUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.profiledefault)
                .into(imgProfileView);

        imgProfileView.setScaleY(0);
        imgProfileView.setScaleX(0);

        rlImgeView.setVisibility(View.VISIBLE);

        scaleXAnim.start();
        scaleYAnim.start();
    }

    /**
     * Also called from onBackPressed with a null view, so it must not use its argument.
     */
    public void closeImgView(View v){
        rlImgeView.setVisibility(View.GONE);
    }

    public void choosePhotoFromGallary() {
        EasyImage.openGallery(AccountAcitivity.this, ACTION_GALLERY);
    }

    private void takePhotoFromCamera() {
        EasyImage.openCamera(this, ACTION_CAMERA);
    }

    /**
     * A cancelled result returns before both the picker handling and the post refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // EasyImage checks the request code itself and calls back only for its own results; picker
        // errors show an alert.
        EasyImage.handleActivityResult(requestCode, resultCode, data, AccountAcitivity.this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                LazyCode.showAlertSimple(AccountAcitivity.this, "Image Corrupted!\nPlease Try Again!", null, false, false);
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {

                // Touches stay blocked until onUploadImage answers.
                loading(true);

                String userId = SaveData.getInstance(AccountAcitivity.this).get("fbid");
                String userCode = SaveData.getInstance(AccountAcitivity.this).get("code");

                // Same id fallback as loadPosts: the user code stands in when there is no account
                // id.
                if (userId.matches("")) {
                    userId = userCode;
                }

                // Only the first file is used, since multiple picks are off; it is resized, then
                // cropped to a square before upload.
                new UploadImage(AccountAcitivity.this,
                        LazyCode.cropBitmapToSquare(LazyCode.resizeBitmapFromFile(imageFiles.get(0), 5000)),
                        userId,
                        "user/uploadprofilepic",
                        "",
                        "1",
                        onUploadImage).execute();
            }
        });

        // Refresh Post
        if (requestCode == 123) {
            // A result with request code 123 carries the row index as the string extra "position";
            // data must not be null here.
            String currentPosition = data.getStringExtra("position");
            refreshPost(currentPosition);
        }
    }

    Intent dataIntent;
    int actionCode;
    /**
     * Index into dataPosts shared between refreshPost and getUnquiPost.
     */
    int currentIndex;

    /**
     * Parses the row index, stores it in currentIndex for getUnquiPost and asks post/comment/load
     * for that post's comments with page "-1".
     */
    public void refreshPost(String selectedPost) {

        currentIndex = Integer.parseInt(selectedPost);

        Map<String, String> params = new HashMap<>();
        params.put("page", "-1");
        params.put("postid", dataPosts.get(currentIndex).getId());
        apiConnectPost = new ApiConnect(AccountAcitivity.this, "post/comment/load", params, getUnquiPost);
        apiConnectPost.execute();
    }

    UploadImage.TaskListener onUploadImage;

    /**
     * Whatever happens to the local copy, this ends the touch block started in onImagesPicked and
     * reloads the picture without cache.
     */
    private void saveImageToStorage() {
        // Save Image to Local Storage
        if (actionCode == ACTION_GALLERY) {

            if (dataIntent != null) {
                Uri selectedImage = dataIntent.getData();

                try {
                    Bitmap newImage = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    saveImage(newImage);

                } catch (IOException e) {
                    // image is not saved locally
                }
            }
        } else if (actionCode == ACTION_CAMERA) {
            Bitmap newImage = (Bitmap) dataIntent.getExtras().get("data");
            saveImage(newImage);
        }

        // This loading(false) closes the block started when the image was picked.
        loading(false);

        Picasso.with(AccountAcitivity.this).load(profileUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.profiledefault)
                .into(imgProfile);
    }

    /**
     * Compresses to JPEG at quality 90 in memory, writes profilepic.jpg in the wmcomics folder on
     * external storage and returns false if any IOException occurs.
     */
    public Boolean saveImage(Bitmap image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.


        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }

        boolean result = true;

        try {
            File outFile = new File(wallpaperDirectory, "profilepic.jpg");

            // createNewFile returns false when the file already exists; the stream below then
            // overwrites it, so each save replaces the last picture.
            outFile.createNewFile();

            FileOutputStream fo = new FileOutputStream(outFile);

            fo.write(bytes.toByteArray());

            // Registers the file with the media scanner so gallery apps can list it.
            MediaScannerConnection.scanFile(this, new String[]{outFile.getPath()}, new String[]{"image/jpeg"}, null);

            fo.close();

        } catch (IOException e1) {
            result = false;
        }

        return result;
    }


    /**
     * When this is the only activity in its task, as after opening from a link, HomeActivity is
     * started first so finishing does not leave the app.
     */
    public void backToHome(View v) {
        if (isTaskRoot()) {
            Intent intent = new Intent(AccountAcitivity.this, HomeActivity.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Opens the screens for uploading art, subscriptions and buying coins; this screen stays
     * underneath.
     */
    public void gotoUpload(View v) {
        Intent intent = new Intent(AccountAcitivity.this, ArtistUploadActivity.class);
        startActivity(intent);
    }

    public void gotoSubcription(View v){
        Intent intent = new Intent(AccountAcitivity.this, SubcriptionActivity.class);
        startActivity(intent);
    }

    public void gotoCoinStore(View v) {
        Intent intent = new Intent(AccountAcitivity.this, CoinStoreActivity.class);
        startActivity(intent);
    }

    /**
     * Reports a screen view each time the screen becomes visible, not only on creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Send to analytic
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back closes an open picture preview first and leaves the screen only on the next press.
        if (rlImgeView.getVisibility() == View.VISIBLE) {
            closeImgView(null);
        } else {
            super.onBackPressed();

            // Same task-root rule as backToHome, so leaving by back also lands on HomeActivity.
            if (isTaskRoot()) {
                Intent intent = new Intent(AccountAcitivity.this, HomeActivity.class);
                startActivity(intent);
            }

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the page request, stops the spinner, lets the adapter release its image targets
        // and asks the runtime for garbage collection.
        if(postApi != null) {
            postApi.cancel(true);
            postApi = null;
        }

        if(loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }

        if(adapterArtistPost != null) {
            adapterArtistPost.unloadBitmapTarget();
        }

        Runtime.getRuntime().gc();
    }

    // the screen's connection-error alert
    private void connectionError() {
        // Shared alert for failed or unreadable server answers across the listeners above.
        LazyCode.showAlertSimple(AccountAcitivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
    }
}
