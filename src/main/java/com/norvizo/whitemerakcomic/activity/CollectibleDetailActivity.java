/*
 * Shows the collectible items of one category as a paged list and opens a detail screen for a
 * tapped item. The category comes from the "category" extra, or from the saved "loadcat" value
 * when that extra is unusable, and it is saved back each time. Each page is fetched with an
 * "collectibleitemload" request carrying page and category. The shared listener parses the reply
 * into itemDatas, the same list the adapter shows. pageCount and loadingMore tie the pieces
 * together: pull-to-refresh sets the page to 0, while reaching the bottom of the list moves to the
 * next page and blocks further scroll requests until a reply is parsed.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataItemDetail;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.AdapterCollectible;
import com.norvizo.whitemerakcomic.object.AdapterCollectibleDetail;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectibleDetailActivity extends AppCompatActivity {

    ListView itmeList;

    AdapterCollectible adapterCollectible;
    AdapterCollectibleDetail adapterCollectibleDetail;
    private String category;
    private String screenName = "collectibleItem";
    private Tracker gaTracker;

    LoadingSpinner loadingSpinner;


    ApiConnect loadCollectibleItem;
    ApiConnect.TaskListener getCollectibleItem;


    TextViewPlus errorText;

    SwipeRefreshLayout mSwipeRefreshLayout;


    ArrayList<DataItemDetail> itemDatas = new ArrayList<>();

    int pageCount = 0;
    Boolean loadingMore = false;

    int screenWidth, screenHeight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collectible_detail);

        category = getIntent().getStringExtra("category");
        // A missing extra, or the literal text "null", falls back to the category saved by an
        // earlier visit.
        if (category == null || category.matches("null")) {
            category = SaveData.getInstance(CollectibleDetailActivity.this).get("loadcat");
        }
        // The resolved category is stored so that a later launch with no usable extra can reuse
        // it.
        SaveData.getInstance(CollectibleDetailActivity.this).add("loadcat", category);

        errorText = (TextViewPlus) findViewById(R.id.item_error);
        itmeList = (ListView) findViewById(R.id.item_list);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        //FOR REFRESH
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.collectible_item_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh asks for page 0 again; its reply replaces the list instead of
                // appending to it.
                pageCount = 0;
                loadData();
            }
        });

        getSupportActionBar().setTitle(category);

        int[] colors = new int[]{
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorAccent)
        };

        // The adapter and the listener must exist before the first request, because loadData
        // passes getCollectibleItem to ApiConnect and the reply calls
        // adapterCollectibleDetail.refreshData.
        setCollectibleItem();
        setUpTaskListner();

        loadData();

    }

    /**
     * Each call starts the spinner, hides any earlier error and replaces loadCollectibleItem, so
     * the cancel calls reach only the latest request.
     */
    private void loadData() {
        loadingSpinner.start();
        errorText.setVisibility(View.GONE);

        Map<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(pageCount));
        map.put("category", category);

        loadCollectibleItem = new ApiConnect(this, "collectibleitemload", map, getCollectibleItem);
        loadCollectibleItem.execute();
    }

    private void setUpTaskListner() {
        getCollectibleItem = new ApiConnect.TaskListener() {

            @Override
            public void onCompleted(String result, Map<String, String> params) {

                // A page-0 reply, whether from the first load or a pull, ends the refresh
                // indicator.
                if (pageCount == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    if (loadingMore) {

                    }
                }

                loadingSpinner.destory();

                // The reply is "error", "null" or JSON text. Error messages appear only for page
                // 0, so a failed later page leaves the rows already shown. On these two replies
                // loadingMore keeps its value, so after a later page, scrolling requests nothing
                // more until a refresh reply is parsed.
                switch (result) {
                    case "error":
                        if (pageCount == 0) {
                            errorText.setText("Connection Error!");
                            errorText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "null":
                        if (pageCount == 0) {
                            errorText.setText("Comming Soon.......!");
                            errorText.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        JSONArray jsonArray = LazyCode.jsonDecode(result);
                        // Any non-"error", non-"null" reply hides an error left from an earlier
                        // page-0 attempt.
                        if (errorText.getVisibility() == View.VISIBLE) {
                            errorText.setVisibility(View.GONE);
                        }

                        if (jsonArray != null) {
                            try {
                                if (pageCount == 0) {
                                    // On page 0 the old rows are dropped before the new ones are
                                    // added. For example, a refresh that returns 5 rows while 10
                                    // are shown leaves 5.
                                    if (itemDatas.size() > 0) {
                                        itemDatas.clear();
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Each JSON object becomes one DataItemDetail, with its fields
                                    // read by key and appended after the rows from earlier pages.
                                    DataItemDetail dataItemDetail = new DataItemDetail(
                                            LazyCode.jsonElement(jsonObject, "id"),
                                            LazyCode.jsonElement(jsonObject, "nameeng"),
                                            LazyCode.jsonElement(jsonObject, "namemm"),
                                            LazyCode.jsonElement(jsonObject, "imgpath"),
                                            LazyCode.jsonElement(jsonObject, "desceng"),
                                            LazyCode.jsonElement(jsonObject, "descmm"),
                                            LazyCode.jsonElement(jsonObject, "price"),
                                            LazyCode.jsonElement(jsonObject, "phone")

                                    );

                                    itemDatas.add(dataItemDetail);
                                }

                                // The adapter is handed the same list it was built on, so it shows
                                // every page loaded so far.
                                adapterCollectibleDetail.refreshData(itemDatas);

                                // Clearing the guard lets the next bottom-of-list scroll request
                                // the following page.
                                if (loadingMore) {
                                    loadingMore = false;
                                }
                            } catch (JSONException e) {
                                // A parse failure is shown like "error"; loadingMore stays as it
                                // was.
                                if (pageCount == 0) {
                                    errorText.setText("Connection Error!");
                                    errorText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (pageCount == 0) {
                            errorText.setText("Connection Error!");
                            errorText.setVisibility(View.VISIBLE);
                        }
                }
            }
        };
    }


    private void setCollectibleItem() {

        adapterCollectibleDetail = new AdapterCollectibleDetail(this, R.layout.adapter_list_item, itemDatas);
        // The minimum row height is screen height / 3.5, cast to int. For example, 1920 px gives
        // 548 (548.57 truncated).
        adapterCollectibleDetail.setMinHeight((int) (screenHeight / 3.5));
        itmeList = (ListView) findViewById(R.id.item_list);
        itmeList.setAdapter(adapterCollectibleDetail);

        //scroll Lisener
        itmeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The last row is visible when first + visible equals total, for example 7 + 3 ==
                // 10. The zero check stops the check firing on an empty list. The guard stops
                // repeated requests while a page is pending.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && !loadingMore) {
                    loadingMore = true;
                    pageCount++;

                    loadData();
                }
            }
        });

        //ListView onCliecListener
        itmeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The position indexes itemDatas directly, because the adapter was built on that
                // same list.
                DataItemDetail adapterObj = itemDatas.get(position);

                Intent intent = new Intent(CollectibleDetailActivity.this, ItemDetailActivity.class);
                intent.putExtra("itmeObj", adapterObj);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The pending page request is cancelled so its reply does not update a closing screen.
        if (loadCollectibleItem != null) {
            loadCollectibleItem.cancel(true);
            loadCollectibleItem = null;
        }

        // When this screen is the only one in the task, the collectible list screen is started, so
        // going back leads there instead of leaving the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(CollectibleDetailActivity.this, CollectibleActivity.class);
            startActivity(intent);
        }
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending request and the spinner are released when the screen is destroyed.
        if (loadCollectibleItem != null) {
            loadCollectibleItem.cancel(true);
            loadCollectibleItem = null;
        }

        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }

        //gc
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This runs for any menu item: it cancels the request and, as root, opens the collectible
        // list before the default handling.
        if (loadCollectibleItem != null) {
            loadCollectibleItem.cancel(true);
            loadCollectibleItem = null;
        }

        if (isTaskRoot()) {
            Intent intent = new Intent(CollectibleDetailActivity.this, CollectibleActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);

    }
}
