/*
 * Shows the screen reached after an episode, which arrives as the "epdata" extra: it loads the
 * user's earlier star rating for that episode, a horizontal list of the next episodes and a
 * shuffled list of most-downloaded episodes, and offers a share with a coin bonus. Every request
 * goes through ApiConnect and reports to a TaskListener field built in setUpListener, so that
 * method must run before any load method passes those fields. The next-episodes callback starts
 * the most-downloaded request, so the two lists load one after the other, and only a successful
 * most-downloaded reply hides the spinner and the blocker layout. preRate keeps the stored rating,
 * and on leaving, sendRating posts the bar's value only when it differs. Failures go to
 * connectionError, whose retry button calls refresh to clear both lists and send the requests
 * again.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.AdapterEpisodeRecycle;
import com.norvizo.whitemerakcomic.object.FbShare;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingActivity extends AppCompatActivity {
    /**
     * Built in preapareFbShare at the start of onCreate, then used to load the share bonus, to
     * share, and to receive activity results in onActivityResult.
     */
    FbShare fbShare;
    FbShare.ShareTaskListener fbShareTaskListener;

    // GA tracking
    private Tracker gaTracker;

    // fb event logger
    AppEventsLogger logger;

    // episode data
    DataEpisode epData;

    // for recycler view

    // next episodes
    private RecyclerView rvNextEpisodes;
    /**
     * The adapter is built over this same list, and the callback appends to it before calling
     * refreshData. Click handlers index into it by adapter position, so it must match what the
     * adapter shows, and refresh clears it so a retry does not add duplicates.
     */
    private ArrayList<DataEpisode> datasNextEpi = new ArrayList<>();
    private AdapterEpisodeRecycle adapterNextEpisode;
    // most downloaded
    private RecyclerView rvMostDownloaded;
    /**
     * Filled the same way as datasNextEpi, then shuffled after each load, so its order changes
     * from one load to the next.
     */
    private ArrayList<DataEpisode> datasMostDownloaded = new ArrayList<>();
    private AdapterEpisodeRecycle adapterMostDownloaded;

    private TextViewPlus tvNextEpi;
    private TextView tvAlert;
    private Button btnRetry;
    LoadingSpinner loadingSpinner;
    LinearLayout blocker;
    private TextViewPlus tvFbShare;

    // rating bar
    private SimpleRatingBar rating;

    // get arraydata from php
    private ApiConnect phpConnectBook;
    private ApiConnect phpConnectRate;
    private ApiConnect phpConnectStars;

    /**
     * Both stay null until setUpListener runs; a load started earlier would hand ApiConnect a null
     * listener.
     */
    private ApiConnect.TaskListener getNextEpisodes;
    private ApiConnect.TaskListener getMostDownloaded;

    // userid
    private String userid;

    /**
     * Stored rating as text, "0" when the server has none. sendRating parses it with
     * Float.parseFloat, so it must stay numeric text; with the default, leaving the bar at 0 stars
     * sends nothing.
     */
    String preRate = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        // GA tracking
        gaTracker = ((GATrackerApp) getApplication())
                .getDefaultTracker();

        // fb event logger
        logger = AppEventsLogger.newLogger(this);

        preapareFbShare();

        // Every request, click screen name and share label reads this object, so the load methods
        // need the extra to be present.
        epData = (DataEpisode) getIntent().getSerializableExtra("epdata");

        rvNextEpisodes = (RecyclerView) findViewById(R.id.rvnextepisodes);
        rvMostDownloaded = (RecyclerView) findViewById(R.id.rvmostdownloaded);
        tvNextEpi = (TextViewPlus) findViewById(R.id.tvnextepi);
        tvAlert = (TextView) findViewById(R.id.tvalert);
        btnRetry = (Button) findViewById(R.id.btnretry);
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        tvFbShare = (TextViewPlus) findViewById(R.id.tvFbShare);
        blocker = (LinearLayout) findViewById(R.id.layoutblock);
        rating = (SimpleRatingBar) findViewById(R.id.rating);

        // save data preference
        if(SaveData.getInstance(this).get("fbid").toString().equals("") || SaveData.getInstance(this).get("fbid").toString().equals(null)){
            userid = SaveData.getInstance(this).get("code");
        }else {
            userid = SaveData.getInstance(this).get("fbid");
        }

        // Adapters and listeners are set up before the network check so that a later refresh also
        // finds them ready, even when this first start is offline.
        setUpRecyclerView();
        setUpListener();

        // Offline, no request is sent and only the retry state shows; the retry button then sends
        // all three requests.
        if (LazyCode.isNetworkAvailable(this)) {
            loadNextData();
            loadRating();
            loadFbShareInfo();
        } else {
            connectionError();
        }

    }

    private void setUpListener() {
        // for rating
        getRating = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String,String> params) {
                // A "null" reply means no earlier rating, so preRate stays "0" and the bar keeps
                // its layout value.
                switch (result) {
                    case "error":
                        // An error or unreadable response shows the retry state.
                        connectionError();
                        break;
                    case "null":
                        preRate = "0";
                        break;
                    default:
                        JSONArray jA = LazyCode.jsonDecode(result);
                        if (jA != null) {
                            try {
                                // Only the first object's "stars" is read; e.g. [{"stars":"4"}]
                                // gives preRate "4" and a bar of 4.0. Setting the bar to the same
                                // value means sendRating sees no change until the user moves it.
                                preRate = LazyCode.jsonElement(jA.getJSONObject(0), "stars");
                                rating.setRating(Float.parseFloat(preRate));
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

        // when connection task finished
        getNextEpisodes = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String,String> params) {
                JSONArray jA;
                switch (result) {
                    case "error":
                        connectionError();
                        break;
                    case "null":
                        // A "null" reply means there is no following episode. The message shows
                        // only when the current episode's last value is 0, and the most-downloaded
                        // request is still sent so the second list loads.
                        if (epData.getLast() == 0) {
                            tvNextEpi.setVisibility(View.VISIBLE);
                            tvNextEpi.setText("New Episode Coming Soon!");
                        }

                        // ready for next query
                        loadMostDownloaded();
                        break;
                    default:
                        // The list and its heading are made visible before parsing, so they show
                        // even if the parse then fails.
                        rvNextEpisodes.setVisibility(View.VISIBLE);
                        tvNextEpi.setVisibility(View.VISIBLE);
                        jA = LazyCode.jsonDecode(result);
                        if (jA != null) {
                            try {
                                JSONObject jO;

                                // Each JSON object becomes one DataEpisode; security, last,
                                // panelmode and audio are parsed as ints, and the rest stay
                                // strings.
                                for (int i = 0; i < jA.length(); i++) {
                                    jO = jA.getJSONObject(i);
                                    datasNextEpi.add(new DataEpisode
                                            (LazyCode.jsonElement(jO, "id"),
                                                    LazyCode.jsonElement(jO, "serieseng"),
                                                    LazyCode.jsonElement(jO, "seriesmm"),
                                                    LazyCode.jsonElement(jO, "number"),
                                                    LazyCode.jsonElement(jO, "titleeng"),
                                                    LazyCode.jsonElement(jO, "titlemm"),
                                                    LazyCode.jsonElement(jO, "price"),
                                                    LazyCode.jsonElement(jO, "priceori"),
                                                    LazyCode.jsonElement(jO, "feature"),
                                                    LazyCode.jsonElement(jO, "featuretexteng"),
                                                    LazyCode.jsonElement(jO, "featuretextmm"),
                                                    LazyCode.jsonElement(jO, "size"),
                                                    LazyCode.jsonElement(jO, "page"),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "security")),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "last")),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "panelmode")),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "audio")),
                                                    LazyCode.jsonElement(jO, "rated")
                                            ));
                                }
                                // The most-downloaded request is sent only after this list parses,
                                // so a parse failure stops the chain in the retry state.
                                adapterNextEpisode.refreshData(datasNextEpi);

                                // ready for next query
                                loadMostDownloaded();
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

        // connect to php for get most downloaded
        getMostDownloaded = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String,String> params) {
                JSONArray jA;
                switch (result) {
                    case "error":
                    // Unlike the next-episodes reply, "null" counts as an error here, so an empty
                    // most-downloaded list ends in the retry state.
                    case "null":
                        connectionError();
                        break;
                    default:
                        jA = LazyCode.jsonDecode(result);
                        if (jA != null) {
                            try {
                                JSONObject jO;

                                for (int i = 0; i < jA.length(); i++) {
                                    jO = jA.getJSONObject(i);
                                    datasMostDownloaded.add(new DataEpisode
                                            (LazyCode.jsonElement(jO, "id"),
                                                    LazyCode.jsonElement(jO, "serieseng"),
                                                    LazyCode.jsonElement(jO, "seriesmm"),
                                                    LazyCode.jsonElement(jO, "number"),
                                                    LazyCode.jsonElement(jO, "titleeng"),
                                                    LazyCode.jsonElement(jO, "titlemm"),
                                                    LazyCode.jsonElement(jO, "price"),
                                                    LazyCode.jsonElement(jO, "priceori"),
                                                    LazyCode.jsonElement(jO, "feature"),
                                                    LazyCode.jsonElement(jO, "featuretexteng"),
                                                    LazyCode.jsonElement(jO, "featuretextmm"),
                                                    LazyCode.jsonElement(jO, "size"),
                                                    LazyCode.jsonElement(jO, "page"),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "security")),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "last")),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "panelmode")),
                                                    Integer.parseInt(LazyCode.jsonElement(jO, "audio")),
                                                    LazyCode.jsonElement(jO, "rated")
                                            ));
                                }
                                // shuffle the array
                                Collections.shuffle(datasMostDownloaded);

                                // This success branch is the only place that dismisses both the
                                // spinner and the blocker layout, which marks the end of the
                                // request chain.
                                adapterMostDownloaded.refreshData(datasMostDownloaded);
                                loadingSpinner.destory();
                                blocker.setVisibility(View.GONE);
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
     * Asks for the episodes after this one by book id and English series name; the reply goes to
     * getNextEpisodes.
     */
    private void loadNextData() {
        Map<String, String> params = new HashMap<>();
        params.put("bookid", epData.getId());
        params.put("series", epData.getSerieseng());
        phpConnectBook = new ApiConnect(this, "book/episode/next", params, getNextEpisodes);
        phpConnectBook.execute();
    }

    /**
     * The request sends only a fixed "check" value. Its task is stored in phpConnectBook, over the
     * next-episodes task, so quit, back and onDestroy cancel this later one.
     */
    private void loadMostDownloaded() {
        Map<String, String> params = new HashMap<>();
        params.put("check", "check");
        phpConnectBook = new ApiConnect(this, "book/episode/mostdownloaded", params, getMostDownloaded);
        phpConnectBook.execute();
    }

    /**
     * Both lists use the same item layout and a horizontal LinearLayoutManager; each click handler
     * turns the clicked view into a list index and opens the purchase screen.
     */
    private void setUpRecyclerView() {
        // next episodes
        adapterNextEpisode = new AdapterEpisodeRecycle(RatingActivity.this,
                R.layout.adapter_episode_horilist,datasNextEpi);
        LinearLayoutManager linearLayoutNameListManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        rvNextEpisodes.setLayoutManager(linearLayoutNameListManager);
        rvNextEpisodes.setAdapter(adapterNextEpisode);
        adapterNextEpisode.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getChildAdapterPosition gives the row index in datasNextEpi, which picks both
                // the episode extra and the series in the screen name.
                int i = rvNextEpisodes.getChildAdapterPosition(v);
                Intent intent = new Intent(RatingActivity.this, PurchaseAcitivity.class);
                // The screen name joins the current and clicked episodes; e.g. current series
                // "Hero", number "3", clicked series "Hero" gives "rating/hero/ep3/hero".
                intent.putExtra("epdata", datasNextEpi.get(i));
                // for ga tracking
                intent.putExtra("screenname", "rating/"+ epData.getSerieseng().toLowerCase() + "/ep"+ epData.getNumber() + "/"
                        + datasNextEpi.get(i).getSerieseng().toLowerCase());
                startActivity(intent);
            }
        });

        // most downloaded
        adapterMostDownloaded = new AdapterEpisodeRecycle(RatingActivity.this,
                R.layout.adapter_episode_horilist,datasMostDownloaded);
        LinearLayoutManager linearLayoutMostDownloadManager = new LinearLayoutManager
                (this,LinearLayoutManager.HORIZONTAL, false);
        rvMostDownloaded.setLayoutManager(linearLayoutMostDownloadManager);
        rvMostDownloaded.setAdapter(adapterMostDownloaded);
        adapterMostDownloaded.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup as the next-episodes click, but the index points into
                // datasMostDownloaded.
                int i = rvMostDownloaded.getChildAdapterPosition(v);
                Intent intent = new Intent(RatingActivity.this, PurchaseAcitivity.class);
                intent.putExtra("epdata", datasMostDownloaded.get(i));
                // for ga tracking
                intent.putExtra("screenname", "rating/"+ epData.getSerieseng().toLowerCase() + "/ep" + epData.getNumber() + "/"
                        + datasMostDownloaded.get(i).getSerieseng().toLowerCase());
                startActivity(intent);
            }
        });
    }
    // connection error
    private void connectionError() {
        // Only the spinner, alert text and retry button change; lists already filled stay until
        // refresh clears them.
        loadingSpinner.destory();
        tvAlert.setText("Connection Error!\nPlease Try Again");
        btnRetry.setVisibility(View.VISIBLE);
    }

    // retry button: show the loading state again and send the start's requests anew
    public void refresh(View view) {
        // The lists are cleared before reloading because the callbacks append to them rather than
        // replace them.
        loadingSpinner.start();
        tvAlert.setText("Loading...");
        btnRetry.setVisibility(View.GONE);
        datasNextEpi.clear();
        adapterNextEpisode.refreshData(datasNextEpi);
        datasMostDownloaded.clear();
        adapterMostDownloaded.refreshData(datasMostDownloaded);
        // All three requests go out again, including the rating select, which resets preRate from
        // the server.
        loadNextData();
        loadRating();
        loadFbShareInfo();
    }

    private ApiConnect.TaskListener getRating;

    /**
     * Asks the server for this user's stars on this book; the reply goes to getRating.
     */
    private void loadRating() {
        Map<String, String> params = new HashMap<>();
        params.put("bookid", epData.getId());
        params.put("userid", userid);
        phpConnectRate = new ApiConnect(RatingActivity.this, "book/rating/select", params, getRating);
        phpConnectRate.execute();
    }
    // send rating
    private void sendRating() {
        // Nothing is sent when the bar still shows the stored value; e.g. preRate "3" with the bar
        // at 3.0 returns here, while a bar at 4.5 sends stars "4.5".
        if (rating.getRating() == Float.parseFloat(preRate)) return;

        Map<String, String> params = new HashMap<>();
        params.put("bookid", epData.getId());
        params.put("userid", userid);
        params.put("stars", String.valueOf(rating.getRating()));
        // The insert is not kept in phpConnectRate, so onDestroy cancels only the select.
        new ApiConnect(RatingActivity.this,
                "book/rating/insert", params, null).execute();
    }

    /**
     * The share-result listener ignores its result; the object only needs a listener to be built.
     */
    private void preapareFbShare() {
        fbShareTaskListener = new FbShare.ShareTaskListener() {
            @Override
            public void onCompleted(Boolean result) {

            }
        };
        fbShare = new FbShare(RatingActivity.this, fbShareTaskListener);
    }

    /**
     * The "rating" tag goes to fbShare, and its reply of status and coin count is passed straight
     * to setFbShareInfo.
     */
    private void loadFbShareInfo() {
        FbShare.LoadTaskListener loadTaskListener = new FbShare.LoadTaskListener() {
            @Override
            public void onCompleted(Boolean status, int coins) {
                setFbShareInfo(status, coins);
            }
        };
        fbShare.loadFbShareInfo(loadTaskListener, "rating");
    }
    private void setFbShareInfo(Boolean status, int coins) {
        // The share hint shows only when the bonus is above 0; status is not read. The text
        // follows the saved "language" setting, and in the Myanmar branch the coin count first
        // goes through convertNumbersToZawgyi.
        if (coins > 0) {
            tvFbShare.setVisibility(View.VISIBLE);
            if(SaveData.getInstance(this).get("language").matches("myanmar")){
                tvFbShare.setText("\u1024\u1005\u102c\u1021\u102f\u102f\u1015\u1039\u1000\u102d\u102f\u102f Facebook \u1010\u103c\u1004\u1039 share \u104d \u1012\u1002\u1064\u102b\u1038 "+
                        LazyCode.convertNumbersToZawgyi(""+coins)+" \u101b\u101a\u1030\u101c\u102d\u102f\u102f\u1000\u1039\u1015\u102b!");
            }else{
                tvFbShare.setText("Share this book on facbook and get " + coins
                        + " coins bonus!");
            }
        }
    }

    /**
     * Logs the share to the analytics tracker and the app event logger, then shares the cover.
     */
    public void shareOnFb(View view) {
        // ga tracking
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("share").setAction("facebook")
                .setLabel(epData.getSerieseng().toLowerCase() + "/ep" + epData.getNumber())
                .build());

        // fb event tracking
        Bundle parameters = new Bundle();
        // Both events use the lower-cased series and episode number; e.g. series "Hero", number
        // "3" gives the tracker label "hero/ep3" and the content id "hero-3".
        parameters.putString("fb_content_type", "facebook");
        parameters.putString("fb_content_id",
                epData.getSerieseng().toLowerCase() + "-" + epData.getNumber());
        logger.logEvent("share", parameters);

        // The locally saved cover under the series folder at "3/cover" is preferred; without it
        // the share uses a URL such as database_address + "/img/comics/hero/3/cover.jpg".
        Bitmap bm = LazyCode.loadImageFromStorage(
                RatingActivity.this, epData.getSerieseng(), epData.getNumber() + "/cover");
        if(bm != null){
            fbShare.shareWithBm(bm);
        }else{
            fbShare.shareWithUrl(getResources().getString(R.string.database_address)
                    + "/img/comics/" + epData.getSerieseng().toLowerCase()
                    + "/" + epData.getNumber() + "/cover.jpg");
        }
    }

    // quit on press button
    public void quit(View view) {
        // send rating
        sendRating();
        // remove async task loadnextepisodes
        if(phpConnectBook != null){
            // Cancelling here keeps the pending request's callback from touching this finishing
            // screen; the rating insert is not stored in a field and is not cancelled.
            phpConnectBook.cancel(true);
            phpConnectBook = null;
        }
        if(phpConnectStars != null){
            phpConnectStars.cancel(true);
            phpConnectStars = null;
        }
        // sendRating runs first so the rating request is started before the screen finishes.
        finish();
        overridePendingTransition(R.anim.stand_still, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // Leaving by back sends the rating and cancels pending requests just as quit does.
        super.onBackPressed();
        // send rating
        sendRating();
        super.onBackPressed();
        // remove async task loadnextepisodes
        if(phpConnectBook != null){
            phpConnectBook.cancel(true);
            phpConnectBook = null;
        }
        if(phpConnectStars != null){
            phpConnectStars.cancel(true);
            phpConnectStars = null;
        }
        // The exit animation matches quit: the screen slides out to the right over a still one.
        overridePendingTransition(R.anim.stand_still, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onDestroy(){
        // The spinner is released and the field cleared so later code sees it gone.
        super.onDestroy();
        if (loadingSpinner != null){
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Pending loads are cancelled so that their replies do not reach this destroyed screen.
        if (phpConnectBook != null) phpConnectBook.cancel(true);
        if (phpConnectRate != null) phpConnectRate.cancel(true);
        // Runtime.gc only suggests a collection; the VM may ignore it.
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the callback manager held by fbShare, which the Facebook
        // SDK uses to deliver the outcome of dialogs it opened.
        fbShare.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
