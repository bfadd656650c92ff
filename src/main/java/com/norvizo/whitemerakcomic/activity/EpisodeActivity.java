/*
 * Shows one comic series: a header with cover, title, creator and description, a Facebook share
 * banner, and a grid of its episodes loaded page by page. The screen is opened either from a
 * deep-link URI, where the series name is parsed from the URI and the series details are fetched
 * from the server, or from an in-app intent that carries the series as a parcelable. The series
 * header is filled in only when the share-info load calls back, so dataSerie must be set before
 * loadFbShareInfo runs. Episodes come in through loadData and the getEpisodes listener: page 0
 * replaces the list, and each scroll to the bottom requests the next page and appends it. Tapping
 * an episode opens the purchase screen.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.DataSerie;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterEpisode;
import com.norvizo.whitemerakcomic.object.FbShare;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeActivity extends AppCompatActivity{
    DataSerie dataSerie;
    AdapterEpisode episodeAdapter;
    /**
     * Zero-based page index sent as "page". It is raised by one each time the scroll view reaches
     * the bottom, and it decides whether a result replaces the list (0) or is appended to it.
     */
    int pageCount=0;
    String currentLanguage = "english";
    int screenWidth,screenHeight;
    ArrayList<DataEpisode> episodeDatas = new ArrayList<>();
    /**
     * Guards the scroll listener so that only one next-page request is in flight; it is cleared
     * after a page has been parsed.
     */
    Boolean loadingMoreEpisodes = false;
    /**
     * Series name sent to the server as "series" and "seriename"; it comes from the URI in the
     * deep-link path or from the English title otherwise.
     */
    String seriesName;
    /**
     * Kept so that onDestroy can cancel any request still pending.
     */
    ApiConnect loadSerie,loadEpisodes;
    ApiConnect.TaskListener getSerie, getEpisodes;
    NestedScrollView scView;
    GridView gridView;
    AppEventsLogger logger;

    private Tracker gaTracker;
    /**
     * Base screen path for analytics; the intent path appends the lowercased English title, so
     * "Red Moon" gives "home/series/red moon".
     */
    String screenName = "home/series/";

    FbShare fbShare;
    FbShare.ShareTaskListener fbShareTaskListener;
    LinearLayout llFbShare;
    TextViewPlus tvFbShare;
    Boolean fbShareAble;
    int fbShareBonus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode);

        tvFbShare = (TextViewPlus) findViewById(R.id.tvFbShare);
        llFbShare = (LinearLayout) findViewById(R.id.lLFbShare);

        logger = AppEventsLogger.newLogger(this);

        // Must run before either loadFbShareInfo call below, because that method uses the fbShare
        // object created here.
        preapareFbShare();

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);

        // Requires the application class to be GATrackerApp, or this cast throws.
        gaTracker = ((GATrackerApp)getApplication()).getDefaultTracker();
        Uri appLinkData = getIntent().getData();


        SpannableString s;
        // A hierarchical data URI means a deep link; any other launch is expected to carry a
        // "SerieData" extra.
        if (appLinkData != null && appLinkData.isHierarchical()) {
            SaveData saveData = SaveData.getInstance(this);
            // If the saved "code" value is empty, the user is sent to the splash screen instead,
            // and this activity finishes before any view setup happens.
            if (saveData.get("code").matches("")){
                Intent splashActivity = new Intent(this,SplashActivity.class);
                startActivity(splashActivity);
                finish();
                return;
            }
            else {
                // App-event activation and Crashlytics setup happen here only on the deep-link
                // path.
                AppEventsLogger.activateApp(getApplication());
                Fabric.with(this, new Crashlytics());
                seriesName = getIntent().getDataString().replace("ads://episode/","").replace("_"," ");
                s = new SpannableString(seriesName);
                s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                getSerie = new ApiConnect.TaskListener() {
                    @Override
                    public void onCompleted(String result, Map<String, String> params) {

                        // An "error" or "null" result, or a body that does not parse as a JSON
                        // object, simply sends the same series request again.
                        switch (result){
                            case "error":
                                loadSerieData();
                            break;
                            case "null":
                                loadSerieData();
                            break;
                            default:
                                JSONObject json = LazyCode.jsonParsing(result);

                                if (json == null){
                                    loadSerieData();
                                }
                                else {
                                    dataSerie = new DataSerie(
                                            LazyCode.jsonElement(json, "id"),
                                            LazyCode.jsonElement(json, "titleeng"),
                                            LazyCode.jsonElement(json,"titlemm"),
                                            LazyCode.jsonElement(json,"descriptioneng"),
                                            LazyCode.jsonElement(json, "descriptionmm"),
                                            LazyCode.jsonElement(json,"colorcode"),
                                            LazyCode.jsonElement(json,"creator"),
                                            "0"
                                    );

                                    // dataSerie is assigned before this call, which matters
                                    // because the share callback calls setUpSeries and that method
                                    // reads dataSerie.
                                    loadFbShareInfo();
                                }
                            break;
                        }
                    }
                };
                // getSerie must be assigned first, because loadSerieData passes the current
                // listener reference to ApiConnect.
                loadSerieData();

            }
        } else {
            dataSerie = getIntent().getParcelableExtra("SerieData");

            seriesName = dataSerie.getTitleeng();
            screenName += seriesName.toLowerCase();
            // A saved language of "myanmar" selects the Myanmar title with the winsittway span;
            // any other value selects the English title with bankgothic.
            if (SaveData.getInstance(this).get("language").matches("myanmar")){
                s = new SpannableString(dataSerie.getTitlemm());
                s.setSpan(new TypefaceSpan(this,"winsittway.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                s = new SpannableString(seriesName);
                s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            loadFbShareInfo();
        }
        //appbar title
        getSupportActionBar().setTitle(s);
        //get screen info
        DisplayMetrics metrics = new DisplayMetrics();
        // setUpEpisode sizes grid items from screenHeight, so the metrics must be read before it
        // is called.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        //initail grid view
        setUpEpisode();
        //load episodes from online and add them to the grid
        setUpTaskListner();
        // This comes after setUpTaskListner because loadData hands the getEpisodes reference to
        // ApiConnect; called earlier, it would pass null.
        loadData();

        scView = (NestedScrollView) findViewById(R.id.scrollView);
        scView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scView != null) {
                    // This detects the bottom when the last child's bottom plus padding equals the
                    // visible bottom. For example, a child bottom of 2000 with padding 0, a height
                    // of 800 and a scrollY of 1200 gives 0, which triggers the next page.
                    if ((scView.getChildAt(scView.getChildCount() - 1).getBottom() + scView.getPaddingBottom()) - (scView.getHeight() + scView.getScrollY()) == 0) {
                        // Bottom of scrollview
                        if (!loadingMoreEpisodes) {
                            loadingMoreEpisodes = true;
                            pageCount++;
                            loadData();
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the header from dataSerie in the saved language. It is called only from the share-info
     * callback.
     */
    private void setUpSeries(){
        TextViewPlus tvSerieTitle = (TextViewPlus) findViewById(R.id.tvserietitle);
        TextViewPlus tvCreator = (TextViewPlus) findViewById(R.id.tvcreator);
        TextViewPlus tvSerieDescription = (TextViewPlus) findViewById(R.id.tvseriedescription);
        ImageView img = (ImageView) findViewById(R.id.serieCover);

        // The cover URL is the s3_link resource plus the lowercased English title with whitespace
        // removed plus "/cover.jpg", so "Red Moon" gives ".../redmoon/cover.jpg". shareOnFb builds
        // the same URL.
        String imgUrl = getResources().getString(R.string.s3_link)+ dataSerie.getTitleeng().toLowerCase().replaceAll("\\s+","") + "/cover.jpg";

        Picasso.with(this).load(imgUrl).into(img);

        if (SaveData.getInstance(this).get("language").matches("myanmar")){
            // setCustomFont takes a path under "fonts/", whereas TypefaceSpan in onCreate is given
            // the bare file name.
            tvSerieTitle.setCustomFont(this,"fonts/winsittway.ttf");
            tvSerieTitle.setText(dataSerie.getTitlemm());
            tvSerieDescription.setCustomFont(this,"fonts/winsittway.ttf");
            tvSerieDescription.setText(dataSerie.getDesmm());
        }
        else {
            tvSerieTitle.setCustomFont(this,"fonts/bankgothic.ttf");
            tvSerieTitle.setText(dataSerie.getTitleeng());
            tvSerieDescription.setCustomFont(this,"fonts/bankgothic.ttf");
            tvSerieDescription.setText(dataSerie.getDeseng());
        }

        tvCreator.setText(dataSerie.getCreator());


    }

    private void setUpTaskListner(){
        getEpisodes = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {

                if (pageCount!=0){
                    if (loadingMoreEpisodes){
                    }
                }
                // An "error" result re-requests the same page. A "null" result on page 0 empties
                // the grid; on later pages it adds nothing.
                switch (result){
                    case "error":
                        loadData();
                        break;
                    case "null":
                        if (pageCount==0){
                            episodeDatas.clear();
                            episodeAdapter.refreshData(episodeDatas);
                        }
                        break;
                    default:

                        JSONArray jarray = LazyCode.jsonDecode(result);

                        if (jarray!= null){
                            try {
                                // On page 0 the existing items are cleared first, so a reload
                                // replaces the list instead of duplicating it; later pages append.
                                if (pageCount==0){
                                    if (episodeDatas.size()>0){
                                        episodeDatas.clear();
                                    }
                                }
                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject json_data = jarray.getJSONObject(i);
                                    episodeDatas.add(new DataEpisode(
                                            LazyCode.jsonElement(json_data, "id"),
                                            LazyCode.jsonElement(json_data, "serieseng"),
                                            LazyCode.jsonElement(json_data, "seriesmm"),
                                            LazyCode.jsonElement(json_data, "number"),
                                            LazyCode.jsonElement(json_data, "titleeng"),
                                            LazyCode.jsonElement(json_data, "titlemm"),
                                            LazyCode.jsonElement(json_data, "price"),
                                            LazyCode.jsonElement(json_data, "priceori"),
                                            LazyCode.jsonElement(json_data, "feature"),
                                            LazyCode.jsonElement(json_data,"featuretexteng"),
                                            LazyCode.jsonElement(json_data,"featuretextmm"),
                                            LazyCode.jsonElement(json_data, "size"),
                                            LazyCode.jsonElement(json_data, "page"),
                                            Integer.parseInt(LazyCode.jsonElement(json_data, "security")),
                                            Integer.parseInt(LazyCode.jsonElement(json_data, "last")),
                                            Integer.parseInt(LazyCode.jsonElement(json_data, "panelmode")),
                                            Integer.parseInt(LazyCode.jsonElement(json_data, "audio")),
                                            LazyCode.jsonElement(json_data, "rated")
                                    ));
                                }
                            // The adapter is given the activity's list after each change, so
                            // onItemClick can index episodeDatas by grid position.
                            episodeAdapter.refreshData(episodeDatas);
                            if (loadingMoreEpisodes){
                                // Clearing the flag here lets the next scroll to the bottom
                                // request the following page.
                                loadingMoreEpisodes = false;
                            }

                            } catch (JSONException e) {
                                // A malformed item makes the whole page be requested again; items
                                // added before the failure stay in the list.
                                loadData();
                            }
                        }
                        else {
                            loadData();
                        }
                        break;
                }

            }
        };
    }
    private void loadData(){
        Map<String,String> loadEpisodeVar = new HashMap<>();
        // The page number is sent as a decimal string, for example "0" for the first page.
        loadEpisodeVar.put("page",pageCount+"");
        loadEpisodeVar.put("series",seriesName);
        // In the deep-link path the series fetch may not have finished, so the id is sent only
        // once dataSerie exists; the name is always sent.
        if (dataSerie!=null){
            loadEpisodeVar.put("seriesid",dataSerie.getId());
        }
        loadEpisodeVar.put("userid", SaveData.getInstance(this).get("id"));
        loadEpisodes =  new ApiConnect(this,"book/episode/byserie",loadEpisodeVar,getEpisodes);
        loadEpisodes.execute();

    }

    private void loadSerieData(){
        Map<String,String> loadSerieVar = new HashMap<>();
        loadSerieVar.put("seriename",seriesName);
        loadSerieVar.put("userid",SaveData.getInstance(this).get("id"));
        loadSerie =  new ApiConnect(this,"book/serie/selectbyid",loadSerieVar,getSerie);
        loadSerie.execute();
    }

    private void setUpEpisode(){
        //inital grid
        episodeAdapter = new AdapterEpisode(this,R.layout.adapter_episode,episodeDatas);
        // The minimum item height is 40% of the screen height, so a 1920-pixel screen gives 768.
        episodeAdapter.setMinHeight((int)(screenHeight/2.5));
        gridView = (GridView) findViewById(R.id.gridepisode);
        gridView.setAdapter(episodeAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // position indexes the same list that the listener passes to refreshData.
                openShop(episodeDatas.get(position));
            }
        });
    }

    private void openShop(DataEpisode epData){
        Intent purchaseActivity = new Intent(this, PurchaseAcitivity.class);
        // The purchase screen gets the episode and this screen's analytics path.
        purchaseActivity.putExtra("epdata", epData);
        purchaseActivity.putExtra("screenname",screenName);
        startActivity(purchaseActivity);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void preapareFbShare(){
        // The share result is not used here.
        fbShareTaskListener = new FbShare.ShareTaskListener() {
            @Override
            public void onCompleted(Boolean status) {

            }
        };
        fbShare = new FbShare(this,fbShareTaskListener);
    }

    private void loadFbShareInfo(){
        FbShare.LoadTaskListener loadTaskListener = new FbShare.LoadTaskListener() {
            @Override
            public void onCompleted(Boolean status, int bonus) {
                // The header is filled whether or not sharing is offered; the banner and its click
                // handler appear only when status is true.
                setUpSeries();
                if (status){
                    llFbShare.setVisibility(llFbShare.VISIBLE);
                    llFbShare.setClickable(true);
                    llFbShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareOnFb(v);
                        }
                    });
                    tvFbShare.setVisibility(tvFbShare.VISIBLE);
                    // A positive bonus selects the message that states the amount (the Myanmar one
                    // converts its digits through LazyCode); zero or less shows the plain share
                    // text.
                    if (bonus>0){
                        if (SaveData.getInstance(EpisodeActivity.this).get("language").matches("myanmar")){
                            tvFbShare.setText("\u1024\u1005\u102c\u1021\u102f\u102f\u1015\u1039\u1000\u102d\u102f\u102f Facebook \u1010\u103c\u1004\u1039 share \u104d \u1012\u1002\u1064\u102b\u1038 "+ LazyCode.convertNumbersToZawgyi(bonus+"")+" \u101b\u101a\u1030\u101c\u102d\u102f\u102f\u1000\u1039\u1015\u102b!");
                        }
                        else {
                            tvFbShare.setText("Share this book on facbook and get "+ bonus + " coins bonus!");
                        }
                    }
                    else {
                        if (SaveData.getInstance(EpisodeActivity.this).get("language").matches("myanmar")){
                            tvFbShare.setText("\u1024\u1005\u102c\u1021\u102f\u102f\u1015\u1039\u1000\u102d\u102f\u102f Facebook \u1010\u103c\u1004\u1039 share \u101b\u1014\u1039");
                        }
                        else {
                            tvFbShare.setText("Share this book on facbook");
                        }
                    }

                }
            }
        };
        fbShare.loadFbShareInfo(loadTaskListener,"series");
    }

    /**
     * Logs the share to Google Analytics and to Facebook app events, keyed by the lowercased
     * English title, then shares the cover URL built as in setUpSeries.
     */
    public void shareOnFb(View v){
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("share")
                .setAction("facebook")
                .setLabel(dataSerie.getTitleeng().toLowerCase())
                .build());

        Bundle params = new Bundle();
        params.putString("fb_content_type", "facebook");
        params.putString("fb_content_id", dataSerie.getTitleeng().toLowerCase());
        logger.logEvent("share", params);

        String imgUrl = getResources().getString(R.string.s3_link)+ dataSerie.getTitleeng().toLowerCase().replaceAll("\\s+","") + "/cover.jpg";
        fbShare.shareWithUrl(imgUrl);
    }

    @Override
    protected void onResume(){
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // When this activity is the task root, as after a deep link opens it directly, the home
        // screen is started so that going back stays inside the app.
        super.onBackPressed();
        if (isTaskRoot()){
            Intent homeActivity = new Intent(this,HomeActivity.class);
            startActivity(homeActivity);
        }
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling pending requests keeps their listeners from acting on a destroyed activity.
        if (loadEpisodes!=null){
            loadEpisodes.cancel(true);
            loadEpisodes =null;
        }
        if (loadSerie!=null){
            loadSerie.cancel(true);
            loadSerie =null;
        }
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results on to the Facebook callback manager so that the share flow started by
        // fbShare receives its outcome.
        fbShare.getCallbackManager().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow, behaves like back.
        onBackPressed();
        return true;
    }
}
