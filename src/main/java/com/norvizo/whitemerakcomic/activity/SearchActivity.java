/*
 * Searches episodes as the user types and shows the hits in a grid. Each text change cancels the
 * request in flight and empties episodeDatas and the grid. Unless the box is empty, it then sends
 * the whole current text to book/search, and getEpisodes parses the returned array into
 * DataEpisode rows in that same list, which the adapter and click handler also read. Tapping a row
 * opens the purchase screen with that episode, and each resume reports the screen name to the
 * analytics tracker.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.AdapterEpisode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * One list shared by the adapter, the grid click handler and the reply parser; it is cleared
     * in place rather than replaced, so all three keep pointing at it.
     */
    ArrayList<DataEpisode> episodeDatas = new ArrayList<>();
    AdapterEpisode episodeAdapter;
    GridView gridView;
    LoadingSpinner loadingSpinner;
    ApiConnect.TaskListener getEpisodes;
    /**
     * Holds only the latest search request, so the next keystroke or quit can cancel it.
     */
    ApiConnect loadBooks;
    EditText etSearch;
    int screenWidth, screenHeight;
    private Tracker gaTracker;
    /**
     * Sent to analytics on resume and passed to the purchase screen as the screen it was opened
     * from.
     */
    String screenName = "home/search/";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        etSearch = (EditText) findViewById(R.id.etsearch);
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen size must be read before setUpGrid, which derives the cell height from
        // screenHeight.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        setUpGrid();

        // getEpisodes must exist before the first keystroke triggers loadData.
        setUpTaskListner();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The previous search is cancelled before clearing, so each query starts from an
                // empty grid.
                if (loadBooks != null) {
                    loadBooks.cancel(true);
                    loadBooks = null;
                }

                episodeDatas.clear();

                episodeAdapter.refreshData(episodeDatas);

                // An empty box leaves the grid empty and sends no request; deleting the last
                // letter just stops the spinner.
                if (etSearch.getText().toString().matches("")) {
                    loadingSpinner.destory();
                } else {
                    loadData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setUpTaskListner() {
        getEpisodes = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {

                // "error" only stops the spinner; the next keystroke searches again. "null" means
                // no matches, so the cleared grid stays empty.
                switch (response) {
                    case "error":
                        loadingSpinner.destory();
                        break;
                    case "null":
                        loadingSpinner.destory();
                        break;
                    default:

                        JSONArray json = LazyCode.jsonDecode(response);

                        if (json != null) {
                            try {
                                // Each object becomes one DataEpisode; security, last, panelmode
                                // and audio are parsed as ints, and the other fields stay strings.
                                for (int c = 0; c < json.length(); c++) {
                                    JSONObject jsonObject = json.getJSONObject(c);

                                    episodeDatas.add(new DataEpisode(
                                            LazyCode.jsonElement(jsonObject, "id")
                                            , LazyCode.jsonElement(jsonObject, "serieseng")
                                            , LazyCode.jsonElement(jsonObject, "seriesmm")
                                            , LazyCode.jsonElement(jsonObject, "number")
                                            , LazyCode.jsonElement(jsonObject, "titleeng")
                                            , LazyCode.jsonElement(jsonObject, "titlemm")
                                            , LazyCode.jsonElement(jsonObject, "price")
                                            , LazyCode.jsonElement(jsonObject, "priceori")
                                            , LazyCode.jsonElement(jsonObject, "feature")
                                            , LazyCode.jsonElement(jsonObject, "featuretexteng")
                                            , LazyCode.jsonElement(jsonObject, "featuretextmm")
                                            , LazyCode.jsonElement(jsonObject, "size")
                                            , LazyCode.jsonElement(jsonObject, "page")
                                            , Integer.parseInt(LazyCode.jsonElement(jsonObject, "security"))
                                            , Integer.parseInt(LazyCode.jsonElement(jsonObject, "last"))
                                            , Integer.parseInt(LazyCode.jsonElement(jsonObject, "panelmode"))
                                            , Integer.parseInt(LazyCode.jsonElement(jsonObject, "audio"))
                                            , LazyCode.jsonElement(jsonObject, "rated")
                                    ));
                                }

                                // Rows are appended to the list cleared on the keystroke, then the
                                // adapter is refreshed once for the whole batch.
                                episodeAdapter.refreshData(episodeDatas);

                                loadingSpinner.destory();
                            } catch (JSONException e) {
                                // A malformed entry drops the rows already parsed rather than
                                // showing partial results.
                                episodeDatas.clear();
                                loadingSpinner.destory();
                            }
                        } else {
                            loadingSpinner.destory();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Sends the whole current text, not just the change, as the keyword.
     */
    private void loadData() {
        loadingSpinner.start();

        Map<String, String> params = new HashMap<String, String>();

        params.put("keyword", etSearch.getText().toString());

        loadBooks = new ApiConnect(SearchActivity.this, "book/search", params, getEpisodes);
        loadBooks.execute();
    }

    private void setUpGrid() {
        episodeAdapter = new AdapterEpisode(this, R.layout.adapter_episode, episodeDatas);
        // Each cell is at least screenHeight / 2.5 tall; a 1920 px high screen gives 768 px.
        episodeAdapter.setMinHeight((int) (screenHeight / 2.5));

        gridView = (GridView) findViewById(R.id.gridsearch);
        gridView.setAdapter(episodeAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes episodeDatas directly, which lines up with the grid because
                // the adapter was built on the same list.
                openShop(episodeDatas.get(i));
            }
        });
    }

    private void openShop(DataEpisode episodeData) {
        Intent intent = new Intent(SearchActivity.this, PurchaseAcitivity.class);
        // The whole DataEpisode goes to the purchase screen as the "epdata" extra.
        intent.putExtra("epdata", episodeData);
        intent.putExtra("screenname", screenName);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A screen view is sent on each resume, including returns from the purchase screen.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Public with a View parameter, the form Android uses for an onClick handler set in a layout.
     */
    public void quitSearch(View v) {
        quit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        quit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any search still in flight is cancelled and the spinner stopped when the screen is
        // destroyed.
        if (loadBooks != null) loadBooks.cancel(true);
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Cancels and forgets any search in flight, then closes the screen.
     */
    private void quit() {
        if (loadBooks != null) {
            loadBooks.cancel(true);
            loadBooks = null;
        }

        finish();
    }
}
