/*
 * Shows the user's mail inbox, fetched from the server page by page, and lets the user open a mail
 * or collect a coin or book gift attached to it. onCreate builds the list, creates the task
 * listeners and requests page pageCount through loadData, with getMails as the callback. Scrolling
 * to the end raises pageCount and appends the next page, and pulling to refresh resets it to 0. A
 * tap stores the row index in currentMailCount, which the coin chain (tokenForTopUpCoin,
 * getTokenForCoin, topUpCoin, updatedCoin) and the book chain (getFreeBook, freeBook,
 * downloadBook) later read. Every request replaces phpConnect, the handle cancelled on back or
 * destroy.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.ApiConnect.TaskListener;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.DataMail;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.BookChecker;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterMail;
import com.norvizo.whitemerakcomic.object.ListViewStatic;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailActivity extends AppCompatActivity {

    /**
     * Once a page loads, the retry button and error text are hidden and these fields are set to
     * null, so a non-null tvError means no page has loaded successfully yet.
     */
    Button btnRetry;
    LoadingSpinner loadingSpinner;
    TextViewPlus tvError;
    /**
     * Read in onCreate before setUpMails runs, because the row minimum height is derived from
     * screenHeight.
     */
    int screenWidth, screenHeight;
    AdapterMail mailAdapter;
    ListViewStatic mailListView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * pageCount is the zero-based page number sent to the server. currentMailCount is the list
     * index of the last tapped mail, which the gift callbacks read after their requests return.
     */
    int pageCount = 0, currentMailCount = 0;
    /**
     * The same list instance is handed to the adapter, so the callbacks change this list and then
     * tell the adapter to redraw.
     */
    ArrayList<DataMail> mailDatas = new ArrayList<>();
    /**
     * Holds only the most recent request, because each call site overwrites it. Cancelling it on
     * back or destroy therefore affects that request alone.
     */
    ApiConnect phpConnect;
    /**
     * Assigned in setUpTaskListner. They must exist before any request is built, because
     * ApiConnect receives the listener reference when it is constructed.
     */
    TaskListener getMails, getTokenForCoin, updatedCoin, freeBook;
    /**
     * Set when a next-page load starts, and cleared only after a page reply parses as JSON. While
     * it is true, scrolling starts no further page.
     */
    Boolean loadingMoreMails = false;
    /**
     * Episode parsed from the last free-book reply. It is read later by the read-now action and by
     * downloadBook.
     */
    DataEpisode freeEpData;

    private Tracker gaTracker;
    /**
     * Sent as the analytics screen name and passed to the purchase screen as its "screenname"
     * extra.
     */
    private String screenName = "home/mail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        // When launched with a hierarchical data URI, a missing saved code sends the user to the
        // splash screen. The return skips the rest of setup for this finishing instance. Otherwise
        // the activity activates Facebook app events and Crashlytics itself on this path.
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            if (intentData.isHierarchical()) {
                String code = SaveData.getInstance(this).get("code");
                if (code.matches("")) {
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    return;
                } else {
                    AppEventsLogger.activateApp(getApplication());
                    Fabric.with(this, new Crashlytics());
                }
            }
        }

        // The cast requires the application object to be a GATrackerApp.
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        SpannableString s = null;
        // The title depends on the saved language. Each version is drawn in its own font, with a
        // span that covers the whole string.
        if(SaveData.getInstance(this).get("language").matches("myanmar")){
            s = new SpannableString("pmvTm");
            s.setSpan(new TypefaceSpan(this, "winsittway.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            s = new SpannableString("Mail");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        getSupportActionBar().setTitle(s);
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        tvError = (TextViewPlus) findViewById(R.id.tverror);
        btnRetry = (Button) findViewById(R.id.btnretry);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.activity_main_swipe_refresh_layout);
        // A refresh goes back to the first page, and getMails then replaces the list instead of
        // appending to it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageCount = 0;
                loadData();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.white, R.color.colorPrimary);
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        int colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        int colorAccent = ContextCompat.getColor(this, R.color.colorAccent);
        int[] colorsBlue = {colorPrimary, colorPrimaryDark, colorAccent};

        // This order matters. setUpMails creates the adapter that getMails updates, and
        // setUpTaskListner must run before loadData, or ApiConnect would receive a null getMails.
        setUpMails();
        setUpTaskListner();
        loadData();
    }

    private void loadData(){
        // The user id is the saved fbid, or the saved code when fbid is empty. For example, fbid
        // "" and code "K1" send userid "K1", and with pageCount 2 the request also carries page
        // "2".
        String fbid = SaveData.getInstance(this).get("fbid");
        String lastmid = SaveData.getInstance(this).get("mailid");
        if(SaveData.getInstance(this).get("mailid").matches("")){
            lastmid = "0";
        }
        if(SaveData.getInstance(this).get("fbid").matches("")) {
            fbid = SaveData.getInstance(this).get("code");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", fbid);
        params.put("page", String.valueOf(pageCount));
        phpConnect = new ApiConnect(this, "msgload", params, getMails);
        phpConnect.execute();
    }

    private void setUpTaskListner(){
        // The reply is the literal "null" for no mail, "error" for a failed request, or otherwise
        // a JSON array of mails. The switch needs a non-null data string.
        getMails = new TaskListener() {
            @Override
            public void onCompleted(String data, Map<String, String> params) {
                // Only a first-page load (initial or refresh) turns off the pull-to-refresh
                // indicator here.
                if(pageCount == 0){
                    mSwipeRefreshLayout.setRefreshing(false);
                }else{
                    if(loadingMoreMails){

                    }
                }
                switch(data){
                    // On the first page this empties the list and stops the spinner. For later
                    // pages the list already shown is kept.
                    case "null":{
                        if(pageCount == 0){
                            loadingSpinner.destory();
                            mailDatas.clear();
                            mailAdapter.refreshData(mailDatas);
                        }
                        break;
                    }

                    case "error":{
                        // A first-page failure shows the retry button, but only while those views
                        // still exist. Every other failure shows the alert.
                        if(pageCount == 0 && tvError != null){
                            setUpRetryBtn();
                        }else{
                            connectionError();
                        }
                        break;
                    }

                    default:{
                        // After the first successful reply, the retry views are hidden and dropped
                        // for good, so later failures fall to connectionError.
                        loadingSpinner.destory();
                        if(tvError != null){
                            tvError.setVisibility(View.GONE);
                            tvError = null;
                            btnRetry.setVisibility(View.GONE);
                            btnRetry = null;
                        }
                        JSONArray jArray = LazyCode.jsonDecode(data);
                        if(jArray != null){
                            try {
                                // A first-page reply replaces the existing items, which is how a
                                // refresh avoids duplicates. Later pages are appended after the
                                // current items.
                                if(pageCount == 0 && mailDatas.size() > 0){
                                    mailDatas.clear();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);
                                    mailDatas.add(new DataMail(LazyCode.jsonElement(jObject, "id"),
                                            LazyCode.jsonElement(jObject, "title"),
                                            LazyCode.jsonElement(jObject, "content"),
                                            LazyCode.jsonElement(jObject, "giftcoin"),
                                            LazyCode.jsonElement(jObject, "giftbook"),
                                            LazyCode.jsonElement(jObject, "read"),
                                            LazyCode.jsonElement(jObject, "created_at")
                                    ));
                                }
                                mailAdapter.refreshData(mailDatas);
                                if(loadingMoreMails){
                                    loadingMoreMails = false;
                                }
                                // An empty reply with no mail listed leaves no newest mail to report.
                                if(mailDatas.isEmpty()) break;
                                // Exactly one of fbid and code carries the saved value and the
                                // other stays "0". For example, an empty saved fbid with code "K1"
                                // sends code "K1" and fbid "0".
                                String fbid = "0", code = "0";
                                if (SaveData.getInstance(MailActivity.this).get("fbid").matches("")) {
                                    code = SaveData.getInstance(MailActivity.this).get("code");
                                } else {
                                    fbid = SaveData.getInstance(MailActivity.this).get("fbid");
                                }
                                Map<String, String> sentIdParams = new HashMap<String, String>();
                                // Reports the id of the list's first item to "msgsentid" without a
                                // callback. The same id is then saved as "mailid".
                                sentIdParams.put("mailid", mailDatas.get(0).getId());
                                sentIdParams.put("code", code);
                                sentIdParams.put("fbid", fbid);
                                phpConnect = new ApiConnect(MailActivity.this, "msgsentid", sentIdParams, null);
                                phpConnect.execute();
                                SaveData.getInstance(MailActivity.this).add("mailid", mailDatas.get(0).getId());
                            } catch (JSONException e) {
                                connectionError();
                            }
                        }else{
                            connectionError();
                        }
                        break;
                    }
                }
            }
        };

        // A successful token reply is turned into a token by LazyCode.createToken and passed to
        // topUpCoin. The amount is the gift coin of the mail at currentMailCount.
        getTokenForCoin = new TaskListener(){
            @Override
            public void onCompleted(String data, Map<String, String> params) {
                switch (data){
                    case "error":{
                        // The error branch must call loading(false), because tokenForTopUpCoin has
                        // blocked touches and no later callback will unblock them.
                        loading(false);
                        LazyCode.showAlertSimple(MailActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                        break;
                    }
                    default:{
                        topUpCoin(String.valueOf(mailDatas.get(currentMailCount).getGiftCoin()), LazyCode.createToken(data));
                        break;
                    }
                }
            }
        };

        updatedCoin = new TaskListener() {
            @Override
            public void onCompleted(String data, Map<String, String> params) {
                // Touch input is unblocked before the switch, so it is restored on both the error
                // and success paths.
                loading(false);
                switch (data){
                    case "error":{
                        connectionError();
                        break;
                    }

                    default:{
                        // The mail is marked read only after the server confirms the top-up, so a
                        // failed collect leaves the gift collectable. The reply is saved as
                        // "coinfree".
                        mailDatas.get(currentMailCount).setRead(true);
                        mailAdapter.notifyDataSetChanged();
                        sendRead(mailDatas.get(currentMailCount).getId());
                        LazyCode.showAlertSimple(MailActivity.this, "Your coins has been updated.\nYou get " + mailDatas.get(currentMailCount).getGiftCoin() + " coins.", null, false, false);
                        SaveData.getInstance(MailActivity.this).add("coinfree", data);
                        break;
                    }
                }
            }
        };

        freeBook = new TaskListener() {
            @Override
            public void onCompleted(String data, Map<String, String> params) {
                loading(false);
                switch (data){
                    case "error":{
                        connectionError();
                        break;
                    }
                    default:{
                        // Each JSON row overwrites freeEpData, so with several rows the last one
                        // is kept. The checks below then run on that episode.
                        JSONArray jArray = LazyCode.jsonDecode(data);
                        if (jArray != null) {
                            try {
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);
                                    freeEpData = new DataEpisode(
                                            LazyCode.jsonElement(jObject, "id")
                                            , LazyCode.jsonElement(jObject, "serieseng")
                                            , LazyCode.jsonElement(jObject, "seriesmm")
                                            , LazyCode.jsonElement(jObject, "number")
                                            , LazyCode.jsonElement(jObject, "titleeng")
                                            , LazyCode.jsonElement(jObject, "titlemm")
                                            , LazyCode.jsonElement(jObject, "price")
                                            , LazyCode.jsonElement(jObject, "priceori")
                                            , LazyCode.jsonElement(jObject, "feature")
                                            , LazyCode.jsonElement(jObject, "featuretexteng")
                                            , LazyCode.jsonElement(jObject, "featuretextmm")
                                            , LazyCode.jsonElement(jObject, "size")
                                            , LazyCode.jsonElement(jObject, "page")
                                            , Integer.parseInt(LazyCode.jsonElement(jObject, "security"))
                                            , Integer.parseInt(LazyCode.jsonElement(jObject, "last"))
                                            , Integer.parseInt(LazyCode.jsonElement(jObject, "panelmode"))
                                            , Integer.parseInt(LazyCode.jsonElement(jObject, "audio"))
                                            , LazyCode.jsonElement(jObject, "rated")
                                    );
                                }
                                // There are three outcomes. A book that is downloading offers the
                                // download page, an owned book offers to read it now, and any
                                // other book goes to downloadBook. The first two mark the mail
                                // read here, and downloadBook does the same for the third.
                                if(BookChecker.getInstance(MailActivity.this).checkIsDownloading(freeEpData)){
                                    mailDatas.get(currentMailCount).setRead(true);
                                    mailAdapter.notifyDataSetChanged();
                                    sendRead(mailDatas.get(currentMailCount).getId());
                                    Runnable openDownloads = new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(MailActivity.this, DownloadActivity.class));
                                        }
                                    };
                                    LazyCode.showAlertSimple(MailActivity.this, "It's currently downloading.\nGo to download page?", openDownloads, true, false);
                                }else if(BookChecker.getInstance(MailActivity.this).checkIsOwn(freeEpData)){
                                    mailDatas.get(currentMailCount).setRead(true);
                                    mailAdapter.notifyDataSetChanged();
                                    sendRead(mailDatas.get(currentMailCount).getId());
                                    Runnable readNow = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The read-now action does nothing when no episode has
                                            // been parsed.
                                            if (freeEpData == null) {
                                                return;
                                            }
                                            // This screen is finished before the reader is
                                            // started, so backing out of the reader does not
                                            // return here.
                                            finish();
                                            System.gc();
                                            Runtime.getRuntime().gc();
                                            Intent movetoRead = new Intent(MailActivity.this, ComicViewActivity.class);
                                            movetoRead.putExtra("epdata", freeEpData);
                                            startActivity(movetoRead);
                                        }
                                    };
                                    LazyCode.showAlertSimple(MailActivity.this, "You have already bought this.\nRead Now?", readNow, true, false);
                                }else{
                                    // The id comes from the "episodeid" entry of the callback's
                                    // params map, not from the parsed episode.
                                    downloadBook(params.get("episodeid"));
                                }
                            } catch (JSONException e) {
                                connectionError();
                            }
                        }else{
                            connectionError();
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * The retry button reloads the current pageCount. That is 0 here, because only a first-page
     * failure reaches this method.
     */
    private void setUpRetryBtn(){
        loadingSpinner.destory();
        tvError.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvError.setVisibility(View.INVISIBLE);
                btnRetry.setVisibility(View.INVISIBLE);
                loadingSpinner.start();
                loadData();
            }
        });
    }

    private void setUpMails(){
        mailAdapter = new AdapterMail(this, R.layout.adapter_mail, mailDatas);
        // The row minimum height is screenHeight divided by 6.5 and truncated. For example, a
        // height of 1920 gives 295 pixels.
        mailAdapter.setMinHeight((int) (screenHeight / 6.5));
        mailListView = (ListViewStatic) findViewById(R.id.listmail);
        mailListView.setAdapter(mailAdapter);
        mailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, so a list short enough to fit on screen also
                // requests the next page. The non-zero total check keeps an empty list from
                // paging.
                if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0)
                {
                    if(!loadingMoreMails){
                        loadingMoreMails = true;
                        pageCount++;
                        loadData();
                    }
                }
            }
        });
        mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored for the gift callbacks, which run after their requests return and have no
                // position of their own.
                currentMailCount = position;
                // A coin gift is checked before a book gift, so a mail carrying both offers only
                // the coins. Gift mails that are already read fall through to the plain branch.
                if(mailDatas.get(position).getGiftCoin() > 0 && !mailDatas.get(position).getRead()){
                    gaTracker.send(new HitBuilders.EventBuilder().setCategory("mail").setAction("coin").setLabel(mailDatas.get(position).getId()).build());
                    new MaterialDialog.Builder(MailActivity.this)
                            .title(mailDatas.get(position).getTitle())
                            .content(mailDatas.get(position).getContent())
                            .typeface("zawgyi.ttf", "zawgyi.ttf")
                            .backgroundColor(ContextCompat.getColor(MailActivity.this, R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(MailActivity.this, R.color.graylight))
                            .titleColor(ContextCompat.getColor(MailActivity.this, R.color.graylight))
                            .positiveText("Collect")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Collecting starts the token request. The mail stays unread
                                    // until the top-up succeeds.
                                    tokenForTopUpCoin();
                                }
                            })
                            .show();
                }else if(mailDatas.get(position).getGiftBook() > 0 && !mailDatas.get(position).getRead()){
                    gaTracker.send(new HitBuilders.EventBuilder().setCategory("mail").setAction("book").setLabel(mailDatas.get(position).getId()).build());
                    new MaterialDialog.Builder(MailActivity.this)
                            .title(mailDatas.get(position).getTitle())
                            .content(mailDatas.get(position).getContent())
                            .typeface("zawgyi.ttf", "zawgyi.ttf")
                            .positiveText("Collect")
                            .backgroundColor(ContextCompat.getColor(MailActivity.this, R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(MailActivity.this, R.color.graylight))
                            .titleColor(ContextCompat.getColor(MailActivity.this, R.color.graylight))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // currentMailCount equals position at tap time and is used
                                    // here because it is also what the freeBook callback reads.
                                    getFreeBook(String.valueOf(mailDatas.get(currentMailCount).getGiftBook()));
                                }
                            })
                            .show();
                }else{
                    gaTracker.send(new HitBuilders.EventBuilder().setCategory("mail").setAction("normal").setLabel(mailDatas.get(position).getId()).build());
                    // A plain mail is marked read locally and on the server as soon as it is
                    // opened.
                    mailDatas.get(position).setRead(true);
                    mailAdapter.notifyDataSetChanged();
                    sendRead(mailDatas.get(position).getId());
                    new MaterialDialog.Builder(MailActivity.this)
                            .title(mailDatas.get(position).getTitle())
                            .content(mailDatas.get(position).getContent())
                            .typeface("zawgyi.ttf", "zawgyi.ttf")
                            .backgroundColor(ContextCompat.getColor(MailActivity.this, R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(MailActivity.this, R.color.graylight))
                            .titleColor(ContextCompat.getColor(MailActivity.this, R.color.graylight))
                            .positiveText("OK")
                            .show();
                }
            }
        });
    }

    private void getFreeBook(String id){
        // Touches stay blocked until the freeBook callback calls loading(false).
        loading(true);
        Map<String, String> params2 = new HashMap<String, String>();
        String fbid = "0", code = "0";
        if (SaveData.getInstance(this).get("fbid").matches("")) {
            code = SaveData.getInstance(this).get("code");
        } else {
            fbid = SaveData.getInstance(this).get("fbid");
        }
        params2.put("code", code);
        params2.put("fbid", fbid);
        // The mail's gift book number is sent as the episode id to request.
        params2.put("episodeid", id);
        phpConnect = new ApiConnect(this, "book/free", params2, freeBook);
        phpConnect.execute();
    }

    private void downloadBook(String episodeId){
        // "desk" holds episode ids joined by commas. With desk "4,9", id "12" gives "4,9,12",
        // while id "9" leaves it unchanged. An empty desk becomes just the id.
        String desk = SaveData.getInstance(this).get("desk");
        if (!desk.matches("")) {
            String[] deskArr = SaveData.getInstance(this).get("desk").split(",");
            Boolean add = false;
            for (int i = 0; i < deskArr.length; i++) {
                // matches treats episodeId as a regular expression, which behaves like an equality
                // test for ids that contain no regex characters.
                if (deskArr[i].matches(episodeId)) {
                    add = true;
                    break;
                }
            }
            if (!add) {
                SaveData.getInstance(this).add("desk", desk + "," + episodeId);
            }
        } else {
            SaveData.getInstance(this).add("desk", episodeId);
        }
        // The mail is marked read before the purchase screen opens, which receives the episode and
        // this screen's name.
        mailDatas.get(currentMailCount).setRead(true);
        mailAdapter.notifyDataSetChanged();
        sendRead(mailDatas.get(currentMailCount).getId());
        Intent movetoPurchase = new Intent(this, PurchaseAcitivity.class);
        movetoPurchase.putExtra("epdata", freeEpData);
        movetoPurchase.putExtra("screenname", screenName);
        startActivity(movetoPurchase);
    }

    private void tokenForTopUpCoin(){
        loading(true);
        Map<String, String> params1 = new HashMap<String, String>();
        // The "timestamp" reply goes to getTokenForCoin, which converts it into the token for the
        // top-up.
        params1.put("token", "1");
        phpConnect = new ApiConnect(this, "timestamp", params1, getTokenForCoin);
        phpConnect.execute();
    }

    private void topUpCoin(String amount, String token){
        // Touches are already blocked from tokenForTopUpCoin. This call keeps them blocked until
        // updatedCoin responds.
        loading(true);
        String fbid = "0", code = "0";
        if (SaveData.getInstance(MailActivity.this).get("fbid").matches("")) {
            code = SaveData.getInstance(MailActivity.this).get("code");
        } else {
            fbid = SaveData.getInstance(MailActivity.this).get("fbid");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        params.put("fbid", fbid);
        params.put("amount", amount);
        params.put("updatefreecoin", "1");
        // The token is passed through LazyCode.crytoString before it is sent. The "updatefreecoin"
        // flag is sent as "1".
        params.put("token", LazyCode.crytoString(token, true));
        phpConnect = new ApiConnect(MailActivity.this, "balancefreetopup", params, updatedCoin);
        phpConnect.execute();
    }

    /**
     * The request has no listener, so the screen ignores its result. It still replaces phpConnect
     * as the request to cancel.
     */
    private void sendRead(String mailId){
        Map<String, String> params = new HashMap<String, String>();
        params.put("mailid", mailId);
        phpConnect = new ApiConnect(this, "msgread", params, null);
        phpConnect.execute();
    }

    private void loading(Boolean show){
        if(show){
            // FLAG_NOT_TOUCHABLE blocks all touch on the window while a gift request runs. Each
            // gift path must end with loading(false), or the screen stays frozen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        }else{
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is reported on every resume, not only when the activity is created.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the latest request so its callback does not act on a finishing screen.
        if(phpConnect!=null){
            phpConnect.cancel(true);
            phpConnect = null;
        }
        // When this screen is the root of its task, for example after opening from a link, the
        // home screen is started so that leaving here does not exit the app.
        if (isTaskRoot()) {
            Intent main = new Intent(this, HomeActivity.class);
            startActivity(main);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the latest request. The spinner is stopped and released so it is not
        // touched again.
        if(phpConnect != null){
            phpConnect.cancel(true);
        }
        if(loadingSpinner != null){
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including Up, starts the home screen first when this activity is the task
        // root.
        if(isTaskRoot()){
            startActivity(new Intent(this, HomeActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    // the screen's connection-error alert
    private void connectionError() {
        // Used by the paging and gift callbacks. A first-page failure shows the retry button
        // instead while that button still exists.
        LazyCode.showAlertSimple(MailActivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
    }
}
