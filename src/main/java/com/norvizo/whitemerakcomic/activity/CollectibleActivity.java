/*
 * Shows a paged grid of collectible categories from the server. It appends each page to itemDatas,
 * which the adapter displays, and a tap on an item opens CollectibleDetailActivity with that
 * item's English name. loadData sends the request for pageCount. getCollectible parses the JSON
 * reply into DataItemCat objects and, on an error or unreadable reply, calls loadData again, up to
 * the cap kept by loadCount. A pull to refresh goes back to page 0, and the old list is cleared
 * only when the new first page arrives. Scrolling to the end asks for the next page, and
 * loadingMoreFeatures blocks further page requests until data comes back.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataItemCat;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterCollectible;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectibleActivity extends AppCompatActivity {

    private Tracker gaTracker;
    private String screenName = "collectible";

    TextViewPlus errorText;
    LoadingSpinner loadingSpinner;
    SwipeRefreshLayout mSwipeRefreshLayout;
    GridView gridView;
    ApiConnect loadCollectible;

    AdapterCollectible adapterCollectible;
    /**
     * The same list object is given to the adapter and passed again to refreshData, so changes
     * made here are what the grid shows.
     */
    ArrayList<DataItemCat> itemDatas = new ArrayList<>();

    ApiConnect.TaskListener getCollectible;

    /**
     * pageCount is the zero-based page sent to the server. loadCount counts the requests sent for
     * the current load, from the first page, a pull or a scroll, with their retries.
     */
    int pageCount = 0, loadCount = 0, screenWidth, screenHeight;
    /**
     * Set when a scroll asks for the next page and cleared only after a page of items is parsed.
     * On a "null" reply it stays set, so scrolling sends no further page requests.
     */
    Boolean loadingMoreFeatures = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collectible);

        errorText = (TextViewPlus) findViewById(R.id.collectible_error);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        // Check deeplink function
        Uri deepLink = getIntent().getData();
        if (deepLink != null && deepLink.isHierarchical()) {
            String userCode = SaveData.getInstance(this).get("code");
            if (userCode.matches("")) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            } else {
                AppEventsLogger.activateApp(this.getApplication());
                Fabric.with(this, new Crashlytics());
                String category = getIntent().getDataString().replace("ads://collectible/", "").replace("_", " ");
                if (!category.isEmpty()) {
                    Intent intent = new Intent(this, CollectibleDetailActivity.class);
                    intent.putExtra("category", category);
                    startActivity(intent);
                }
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Only the height is used, to size the grid items in setCollectible.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.collectible_swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Resetting both counters restarts paging and gives the refresh its own
                        // request budget.
                        pageCount = 0;
                        loadCount = 0;
                        loadData();
                    }
                }
        );

        ActionBar actionBar = getSupportActionBar();
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            actionBar.setTitle("WM \u1005\u1010\u102d\u102f\u1038\u1006\u102d\u102f\u1004\u1039");
        } else {
            SpannableString s = new SpannableString("WM Collectible");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        @ColorInt int colorArray[] = {
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorAccent)
        };

        // The adapter must exist before a reply calls refreshData, and the listener must exist
        // before loadData passes it to ApiConnect; the order of these three calls matters.
        setCollectible();
        setUpTaskListner();
        loadData();
    }

    private void loadData() {
        // Retries count toward the load they repeat. After four requests for one load, no more
        // are sent.
        if (loadCount > 3) return;
        loadCount++;
        // Started for each request, including retries; the listener destroys it on every
        // completion.
        loadingSpinner.start();
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageCount));
        loadCollectible = new ApiConnect(this, "collectibleload", params, getCollectible);
        loadCollectible.execute();
    }

    private void setUpTaskListner() {
        getCollectible = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Only a page-0 load stops the pull indicator, since later pages come from
                // scrolling.
                if (pageCount == 0)
                    mSwipeRefreshLayout.setRefreshing(false);
                if (loadingSpinner != null)
                    loadingSpinner.destory();
                switch (result) {
                    case "error":
                        // "error" retries the same page at once, with no delay, until the
                        // loadCount cap stops it.
                        loadData();
                        break;
                    case "null":
                        // "null" means there are no items: on page 0 the error text is shown; on
                        // later pages nothing is shown.
                        if (pageCount == 0)
                            errorText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        if (errorText.getVisibility() == View.VISIBLE) {
                            errorText.setVisibility(View.GONE);
                        }
                        JSONArray json = LazyCode.jsonDecode(result);
                        if (json != null) {
                            try {
                                // The old items are cleared only once first-page data arrives, so
                                // they stay on screen during the refresh; they are then replaced
                                // by the new page.
                                if (pageCount == 0 && itemDatas.size() > 0) {
                                    itemDatas.clear();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject item = json.getJSONObject(i);
                                    String id = LazyCode.jsonElement(item, "id"),
                                            nameeng = LazyCode.jsonElement(item, "nameeng"),
                                            namemm = LazyCode.jsonElement(item, "namemm"),
                                            imgpath = LazyCode.jsonElement(item, "imgpath");
                                    DataItemCat data = new DataItemCat(id, nameeng, namemm, imgpath);
                                    itemDatas.add(data);
                                }
                                // Called once per page, after all of that page's items are added.
                                adapterCollectible.refreshData(itemDatas);
                                if (loadingMoreFeatures)
                                    loadingMoreFeatures = false;
                            } catch (JSONException e1) {
                                // A malformed item or an unparseable reply retries the same page
                                // through loadData, within the same request cap.
                                loadData();
                            }
                        } else {
                            loadData();
                        }
                        break;
                }
            }
        };
    }

    private void setCollectible() {
        adapterCollectible = new AdapterCollectible(this, R.layout.adapter_collectible, itemDatas);
        // Example: a 1920-pixel-tall screen gives a minimum item height of 1920 / 3.2 = 600.
        adapterCollectible.setMinHeight((int)(screenHeight / 3.2));
        gridView = (GridView) findViewById(R.id.collectible_gridView);
        gridView.setAdapter(adapterCollectible);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is true when the last visible row is the last item. Example: first 0,
                // visible 6, total 6 triggers it. The totalItemCount check stops an empty grid,
                // before the first page arrives, from requesting page 1.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!loadingMoreFeatures) {
                        loadingMoreFeatures = true;
                        // The next page gets its own budget of four requests, because loadCount
                        // restarts at zero.
                        pageCount++;
                        loadCount = 0;
                        loadData();
                    }
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CollectibleActivity.this, CollectibleDetailActivity.class);
                // Uses the same "category" extra as the deep link, filled with the item's English
                // name.
                intent.putExtra("category", itemDatas.get(position).getNameEng());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the pending request and clears the field before finishing; when this is the task
        // root, HomeActivity is started so back stays in the app.
        if (loadCollectible != null) {
            loadCollectible.cancel(true);
            loadCollectible = null;
        }
        if (isTaskRoot()) {
            Intent intent = new Intent(CollectibleActivity.this, HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending request so its listener does not run against a destroyed activity,
        // then releases the spinner.
        if (loadCollectible != null) {
            loadCollectible.cancel(true);
            loadCollectible = null;
        }
        // Destory loading spinner
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Release in memory data
        Runtime.getRuntime().gc();
    }

    /**
     * The up button goes home only when this is the task root; onDestroy cancels the pending
     * request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isTaskRoot()) {
            Intent intent = new Intent(CollectibleActivity.this, HomeActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
