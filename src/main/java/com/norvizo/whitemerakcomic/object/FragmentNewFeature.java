/*
 * Builds a home screen with three parts inside a pull-to-refresh scroll view: a banner of featured
 * series with dot indicators, a horizontal list of saved bookmarks, and a stack of titled
 * horizontal series lists. After onCreateView binds the views, init wires the refresh and scroll
 * listeners, creates the two ApiConnect callbacks, shows the bookmarks and requests the features.
 * A successful feature response fills the banner and then requests a series page, and that
 * response replaces the titles and lists added to llMain. The shared fields pageCount,
 * loadingMoreSeries and llChildCount tie together pull to refresh, paging at the bottom of the
 * scroll and view replacement. The error views are kept only until the first series page arrives.
 */
package com.norvizo.whitemerakcomic.object;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.ComicViewActivity;
import com.norvizo.whitemerakcomic.activity.EpisodeActivity;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataBookmark;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.DataSerie;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the lifecycle methods, its public entry points are moveBackToTop and changeLanguage.
 */
public class FragmentNewFeature extends Fragment {

    private View v;
    Banner banner;
    NestedScrollView scView;
    LinearLayout llIndicator,llMain;
    LoadingSpinner loadingSpinner;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView rvBookMark;
    TextViewPlus tvBookMark,tvError;
    Button btnRetry;
    /**
     * Holds one dot per feature item; it is rebuilt on each successful feature response and passed
     * to the banner together with dataFeatures.
     */
    ArrayList<ImageView> indicators = new ArrayList<>();
    private Tracker gaTracker;
    private String screenName = "home/feature";
    /**
     * Banner items in wrapped order, with one extra copy at each end of the real features.
     */
    ArrayList<DataSerie> dataFeatures = new ArrayList<DataSerie>();
    ObjectAnimator scAni;
    /**
     * Zero-based page index sent as "page" with each series request. Pull to refresh resets it to
     * 0 and scrolling to the bottom increments it; both callbacks treat 0 as the first load when
     * they stop the refresh indicator and decide whether to offer retry.
     */
    int pageCount = 0;
    int screenWidth,screenHeight;
    Boolean loadingMoreSeries = true; // Guards against loading more series from the scroll listener while set
    String language = "";
    /**
     * Stays 0 until the first successful series response, which records how many llMain children
     * come from the layout; children past that index are the generated titles and lists.
     */
    int llChildCount = 0;
    /**
     * Kept index-for-index parallel to titleEngs and titleMms, and changeLanguage relies on that.
     */
    ArrayList<TextViewPlus> tvTitles = new ArrayList<TextViewPlus>();
    ArrayList<String> titleEngs,titleMms;
    /**
     * Holds only the most recently started request, so onDestroy can cancel only that one.
     */
    ApiConnect apiConnect;
    ApiConnect.TaskListener getFeatures,getSeries;
    AdapterBookMark.TaskListener gotToComicView;
    AdapterSeriesNew.TaskListener gotoEpisodes;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the container attaches the returned view
        // itself.
        v = inflater.inflate(R.layout.fragment_new_home_feature,container,false);

        scView = (NestedScrollView) v.findViewById(R.id.scrollView);
        llIndicator = (LinearLayout) v.findViewById(R.id.llindicator);
        banner = (Banner) v.findViewById(R.id.banner);
        loadingSpinner = (LoadingSpinner) v.findViewById(R.id.loadingSpinner);
        rvBookMark = (RecyclerView) v.findViewById(R.id.rvbookmark);
        tvBookMark = (TextViewPlus) v.findViewById(R.id.tvbookmark);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.episode_swipe_refresh_layout);
        llMain = (LinearLayout) v.findViewById(R.id.llmain);
        tvError = (TextViewPlus) v.findViewById(R.id.tverror);
        btnRetry = (Button) v.findViewById(R.id.btnretry);
        // The language is read once here; later switches arrive through changeLanguage.
        language = SaveData.getInstance(getActivity()).get("language");
        return v;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(v);
    }

    private void init(View v) {
        // Register Google Analytics for this screen
        gaTracker = ((GATrackerApp) getActivity().getApplication()).getDefaultTracker();
        // Screen size in pixels; it sets item widths and the title padding.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Initialize the brain of banner
        banner.init(getActivity().getApplicationContext());
        // Pull to refresh restarts from page 0 and re-requests only the features; the series
        // request follows from the feature callback.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageCount = 0;
                featureLoad();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,R.color.white, R.color.colorPrimary);
        loadingSpinner.start();
        // Must run before loadBookMark, because featureLoad passes getFeatures, which would still
        // be null otherwise.
        setUpTaskListner();
        loadBookMark();
        // Load the next page of series when scrolled to the bottom
        scView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scView != null) {
                    View view = scView.getChildAt(scView.getChildCount() - 1);
                    // Distance from the bottom of the last child to the bottom of the visible
                    // area. For example, child bottom 3000, padding 0, height 1800 and scrollY
                    // 1200 give 0, which is the exact bottom; only an exact 0 triggers a load.
                    int diff = (view.getBottom() + scView.getPaddingBottom()) - (scView.getHeight() + scView.getScrollY());
                    if (diff == 0 && !loadingMoreSeries) {
                        // The guard is set before the request so repeated scroll events at the
                        // bottom start no further requests; only a successful series response
                        // clears it.
                        loadingMoreSeries = true;
                        pageCount++;
                        seriesLoad();
                    }
                }
            }
        });
    }

    private void loadBookMark() {
        showBookMark();
        featureLoad();
    }

    /**
     * Rebuilds the bookmark list from SaveData on each call. The header and list are shown only
     * when at least one bookmark has a non-empty English series name; otherwise both are hidden.
     */
    private void showBookMark() {
        ArrayList<DataBookmark> books = SaveData.getInstance(getActivity()).loadBookmark();
        if (books != null && books.size() > 0) {
            ArrayList<DataBookmark> bookmarks = new ArrayList<>();
            for (int x = 0; x < books.size(); x++) {
                // matches("") is true only for the empty string, so entries with a blank series
                // name are dropped.
                if (!books.get(x).getSeriesEng().matches("")) {
                    bookmarks.add(books.get(x));
                }
            }
            if (bookmarks.size() > 0) {
                tvBookMark.setVisibility(View.VISIBLE);
                rvBookMark.setVisibility(View.VISIBLE);
                String font = "fonts/bankgothic.ttf";
                String title = "  Continue Reading";
                if (this.language.equals("myanmar")) {
                    font = "fonts/winpinya.ttf";
                    title = "  zwfvufp pmtkyfrsm;";
                }
                tvBookMark.setText(title);
                tvBookMark.setBackgroundColor(Color.TRANSPARENT);
                tvBookMark.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                tvBookMark.setCustomFont(getActivity(), font);
                tvBookMark.setPadding(0,screenHeight/80,0,0);
                // Create bookmark list
                // Calculate the size of series pic
                float picSize = Float.parseFloat("3.4");
                // Item width is the screen width divided by 3.4, truncated; for example, 1080 px
                // gives 317 px.
                int itemSeries = (int) (screenWidth/picSize);
                int itemSeriesHei = Math.round(Float.parseFloat("3.4"));
                createBookMarkList(bookmarks,itemSeries,itemSeriesHei);
            }else {
                tvBookMark.setVisibility(View.GONE);
                rvBookMark.setVisibility(View.GONE);
            }
        } else {
            tvBookMark.setVisibility(View.GONE);
            rvBookMark.setVisibility(View.GONE);

        }
    }

    private void createBookMarkList(ArrayList<DataBookmark> bookmarks,int size,int tagHei) {

        // Finds the saved episode whose English series name equals the bookmark's, ignoring case,
        // and whose number parses to the bookmark's number, then opens the reader with the first
        // match. With no saved episodes or no match, the tap does nothing.
        gotToComicView = new AdapterBookMark.TaskListener() {
            @Override
            public void onCompleted(DataBookmark dataBookmark) {
                ArrayList<DataEpisode> dataEpisodes = SaveData.getInstance(getActivity()).loadBooks();
                if (dataEpisodes != null) {
                    Iterator<DataEpisode> iterator = dataEpisodes.iterator();
                    while (iterator.hasNext()) {
                        DataEpisode episode = iterator.next();
                        if (episode.getSerieseng().equalsIgnoreCase(dataBookmark.getSeriesEng())) {
                            // The episode number is a string, so it must hold a decimal integer
                            // for Integer.parseInt.
                            int epNum = Integer.parseInt(episode.getNumber());
                            if (epNum == dataBookmark.getNumber()) {
                                Intent intent = new Intent(getActivity(), ComicViewActivity.class);
                                intent.putExtra("epdata", episode);
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                }
            }
        };
        AdapterBookMark adapterBookMark = new AdapterBookMark(getActivity(), R.layout.adapter_serie_new,bookmarks,size,false,gotToComicView);
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
        rvBookMark.setLayoutManager(horizontalLayoutManagaer);
        rvBookMark.setAdapter(adapterBookMark);
    }

    /**
     * Requests features with no parameters; each call replaces apiConnect.
     */
    private void featureLoad(){
        apiConnect = new ApiConnect(getActivity(),"book/serie/feature",null,getFeatures);
        apiConnect.execute();
    }
    /**
     * Sends the current pageCount and the saved user id; the response goes to getSeries.
     */
    private void seriesLoad(){
        Map<String,String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(pageCount));
        params.put("userid",SaveData.getInstance(getActivity()).get("id"));
        apiConnect = new ApiConnect(getActivity(),"book/serie/listing",params,getSeries);
        apiConnect.execute();
    }

    /**
     * Only creates the two callbacks and sends no request. Each callback treats "error" and "null"
     * as special results and parses anything else as a JSON array.
     */
    private void setUpTaskListner(){
        getFeatures = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                        // Only a first-page load stops the pull-to-refresh indicator.
                        if (pageCount == 0) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        switch (result) {
                                case "error":
                                    // Retry is offered only on the first page, and only until the
                                    // first series page succeeds, because that success nulls
                                    // tvError.
                                    if (pageCount == 0) {
                                        if (tvError != null) {
                                            setUpRetryBtn();
                                        }
                                    }
                                    break;
                                // An empty first-page result empties the banner and shows retry
                                // while the error views still exist.
                                case "null":
                                    if (pageCount == 0) {
                                        dataFeatures.clear();
                                        banner.refresh(dataFeatures,indicators);
                                        if (tvError != null) setUpRetryBtn();
                                    }
                                    break;
                                default:
                                        if (tvError != null) {
                                            tvError.setVisibility(View.GONE);
                                        }
                                        if (btnRetry != null) {
                                            btnRetry.setVisibility(View.GONE);
                                        }
                                        JSONArray jsonArray = LazyCode.jsonDecode(result);
                                        // A result that does not decode to an array re-requests
                                        // the features, and so does a JSONException below, each
                                        // time it happens.
                                        if (jsonArray != null) {
                                            try {
                                                // The features, the indicator list and the dot views
                                                // are cleared before rebuilding, so a refresh does
                                                // not append to the previous set.
                                                dataFeatures.clear();
                                                indicators.clear();
                                                llIndicator.removeAllViews();
                                                ArrayList<DataSerie> dataSeries = new ArrayList<DataSerie>();
                                                if (pageCount == 0) {
                                                    if (dataFeatures.size() > 0) {
                                                        mSwipeRefreshLayout.setRefreshing(false);
                                                        banner.refresh(dataFeatures,indicators);
                                                        return;
                                                    }
                                                }
                                                // One shared WRAP_CONTENT params object serves every
                                                // dot.
                                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                                for (int x = 0; x < jsonArray.length(); x++) {
                                                    JSONObject jsonObject = jsonArray.getJSONObject(x);
                                                    // Feature items pass "0" as the last constructor
                                                    // argument, where arrangeSeries passes the
                                                    // response's "total".
                                                    dataSeries.add(new DataSerie(LazyCode.jsonElement(jsonObject,"id"),
                                                            LazyCode.jsonElement(jsonObject,"titleeng"),
                                                            LazyCode.jsonElement(jsonObject,"titlemm"),
                                                            LazyCode.jsonElement(jsonObject,"descriptioneng"),
                                                            LazyCode.jsonElement(jsonObject,"descriptionmm"),
                                                            LazyCode.jsonElement(jsonObject,"colorcode"),
                                                            LazyCode.jsonElement(jsonObject,"creator"),"0"));
                                                    ImageView imageDot = new ImageView((FragmentNewFeature.this.getActivity().getApplicationContext()));
                                                    // Only the first dot starts in the on state.
                                                    if (x == 0) {
                                                        imageDot.setImageResource(R.drawable.indicatoron);
                                                    } else {
                                                        imageDot.setImageResource(R.drawable.indicatoroff);
                                                    }
                                                    imageDot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    imageDot.setLayoutParams(layoutParams);
                                                    // Overrides the FIT_CENTER set just before, so
                                                    // MATRIX is the scale type in effect.
                                                    imageDot.setScaleType(ImageView.ScaleType.MATRIX);
                                                    imageDot.setPadding(10,10,10,0);
                                                    llIndicator.addView(imageDot);
                                                    indicators.add(imageDot);
                                                }
                                                // Create Circle scroll
                                                dataFeatures.add(dataSeries.get(dataSeries.size() - 1));
                                                dataFeatures.addAll(dataSeries);
                                                dataFeatures.add(dataSeries.get(0));

                                                banner.refresh(dataFeatures,indicators);
                                                // The finished feature request is cancelled and
                                                // dropped before seriesLoad stores the series
                                                // request in apiConnect.
                                                if (apiConnect != null) {
                                                    apiConnect.cancel(true);
                                                    apiConnect = null;
                                                }
                                                // Series are requested only after the features
                                                // succeed, using the current pageCount.
                                                seriesLoad();

                                            } catch (JSONException e) {
                                                // Reload the features when the response can't be parsed
                                                featureLoad();
                                            }
                                        }else{
                                            featureLoad();
                                        }
                                }
            }
        };

        getSeries = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                    if (pageCount == 0) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    switch (result) {
                            case "error":
                                // On the first page, while the error views still exist, show
                                // retry. Otherwise the screen keeps what it shows; a pull
                                // refreshes it.
                                if (pageCount == 0 && tvError != null) {
                                    setUpRetryBtn();
                                    break;
                                }
                                break;
                            // Like "error", an empty result leaves loadingMoreSeries true, so
                            // scrolling to the bottom starts no more requests until a series
                            // response succeeds, for example after a pull to refresh.
                            case "null":
                                break;
                            default:
                                // The first success releases the spinner and nulls it, so later
                                // responses skip this step.
                                if (loadingSpinner != null) {
                                    loadingSpinner.destory();
                                    loadingSpinner = null;
                                }
                                // Nulling tvError and btnRetry ends the retry path for the rest of
                                // the fragment's life, because the callbacks check tvError before
                                // calling setUpRetryBtn.
                                if (tvError != null) {
                                    tvError.setVisibility(View.GONE);
                                    tvError = null;
                                    btnRetry.setVisibility(View.GONE);
                                    btnRetry = null;
                                }
                                JSONArray jsonArray = LazyCode.jsonDecode(result);
                                // A result that does not decode re-requests the same page.
                                if (jsonArray == null) {
                                    seriesLoad();
                                    return;
                                }
                                // For example, a layout with 3 children records 3. After page 0
                                // adds 4 titles and 4 lists, llMain has 11 children, and the next
                                // response removes index 3 repeatedly until 3 remain. If the
                                // layout gave llMain no children, the count stays 0 and nothing is
                                // ever removed.
                                if (llChildCount <= 0) {
                                    llChildCount = llMain.getChildCount();
                                } else {
                                    // Remove the series lists added after the fixed children
                                    while (llChildCount < llMain.getChildCount()) {
                                        llMain.removeViewAt(llChildCount);
                                    }
                                }
                                arrangeSeries(jsonArray);
                                // The guard is cleared only now, so the scroll listener requests
                                // the next page once the new lists are in place.
                                loadingMoreSeries = false;
                }
            }
        };
        
    }

    /**
     * Treats each array element as a titled group: it adds a title view, then decodes the group's
     * "series" string into a list. The title lists are rebuilt from scratch, matching the view
     * removal getSeries does just before calling this.
     */
    private void arrangeSeries(JSONArray jsonArray){
        String tags[] = {"#343046","#07a58d","#12698a","#ef4723"};
        tvTitles = new ArrayList<TextViewPlus>();
        titleEngs = new ArrayList<String>();
        titleMms = new ArrayList<String>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String titleEng = LazyCode.jsonElement(jsonObject,"titleeng");
                String titleMm = LazyCode.jsonElement(jsonObject,"titlemm");
                String font = "fonts/bankgothic.ttf";
                String title = titleEng;
                // Myanmar text and font are used only for the exact value "myanmar"; any other
                // language shows English.
                if (language.equals("myanmar")) {
                    font = "fonts/zawgyi.ttf";
                    title = titleMm;
                }
                titleEngs.add(titleEng);
                titleMms.add(titleMm);
                createTitle("  " + title,Color.TRANSPARENT,font);
                String seriesDataStr = LazyCode.jsonElement(jsonObject,"series");
                String size = LazyCode.jsonElement(jsonObject,"size");
                String tag = LazyCode.jsonElement(jsonObject,"tag");

                JSONArray seriesData = LazyCode.jsonDecode(seriesDataStr);
                // If a group's "series" string does not decode, its title stays in llMain with no
                // list after it.
                if (seriesData != null) {
                    ArrayList<DataSerie> dataSeries = new ArrayList<DataSerie>();
                    for (int x = 0; x < seriesData.length(); x++) {
                        JSONObject jsonSerieData = seriesData.getJSONObject(x);
                        dataSeries.add(new DataSerie(LazyCode.jsonElement(jsonSerieData,"id"),
                                LazyCode.jsonElement(jsonSerieData,"titleeng"),
                                LazyCode.jsonElement(jsonSerieData,"titlemm"),
                                LazyCode.jsonElement(jsonSerieData,"descriptioneng"),
                                LazyCode.jsonElement(jsonSerieData,"descriptionmm"),
                                LazyCode.jsonElement(jsonSerieData,"colorcode"),
                                LazyCode.jsonElement(jsonSerieData,"creator"),
                                LazyCode.jsonElement(jsonSerieData,"total")));
                    }

                        // For example, "2.5" on a 1080 px screen gives 432 px items, and the same
                        // size rounds to 3 for itemSeriesHei, which createSeriesList receives as
                        // tagHei.
                        float flSize = Float.parseFloat(size);
                        int itemSeries = (int) (screenWidth/flSize);
                        int tagNum = Integer.parseInt(tag);
                        Boolean isTag = false;
                        // Any positive "tag" turns on the adapter's tag flag.
                        if (tagNum > 0) {
                            isTag = true;
                        }
                        int itemSeriesHei = Math.round(Float.parseFloat(size));
                        createSeriesList(dataSeries,itemSeries,itemSeriesHei,isTag);
                }
            }
        } catch (JSONException e) {
            // A malformed group re-requests the same page; views already added for earlier groups
            // stay until that response's cleanup removes them.
            seriesLoad();
        }
    }

    /**
     * Appends one horizontal RecyclerView for a group to llMain. Its tap listener opens
     * EpisodeActivity for the tapped series, and its scroll listener jumps the position at both
     * ends.
     */
    private void createSeriesList(final ArrayList<DataSerie> dataSeries, int size, final int tagHei, Boolean isTag) {
        // Creating The RecyclerView
        gotoEpisodes = new AdapterSeriesNew.TaskListener() {
            @Override
            public void onCompleted(DataSerie dataSerie) {
                Intent intent = new Intent(getActivity(), EpisodeActivity.class);
                intent.putExtra("SerieData", dataSerie);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        };
        final AdapterSeriesNew adapterSeries = new AdapterSeriesNew(getActivity(), R.layout.adapter_serie_new,dataSeries,size,isTag,gotoEpisodes);
        RecyclerView mainList = new RecyclerView(getActivity());
        mainList.setHasFixedSize(true);
        // The row takes no part in the outer NestedScrollView's nested scrolling.
        mainList.setNestedScrollingEnabled(false);
        // The view is added before its params are read: addView supplies the
        // LinearLayout.LayoutParams the cast below needs, and before that getLayoutParams returns
        // null.
        llMain.addView(mainList);
        // Adding margin to RecyclerView
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mainList.getLayoutParams();
        param.setMargins(0,10,0,20);
        mainList.setLayoutParams(param);
        final LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);

        mainList.setLayoutManager(horizontalLayoutManagaer);
        mainList.setAdapter(adapterSeries);
        mainList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                int firstItemPos = horizontalLayoutManagaer.findFirstVisibleItemPosition();
                int lastItemPos = horizontalLayoutManagaer.findLastVisibleItemPosition();
                // Moving right, when the first visible position reaches a nonzero multiple of the
                // series count, for example 5 with 5 series, the list jumps back to position 0.
                if (dx >= 0) { //*** I am moving right***
                    if (firstItemPos != 0) {
                        if (firstItemPos % dataSeries.size() == 0) {
                            rv.getLayoutManager().scrollToPosition(0);
                        }
                    }

                } else { //***I am moving left***
                    // Moving left, when position 0 is first and the last visible position equals
                    // tagHei, the list jumps to tagHei plus half the adapter count; for example,
                    // tagHei 3 and 20 items give position 13.
                    if (firstItemPos == 0 && lastItemPos == tagHei) {
                        rv.getLayoutManager().scrollToPosition(tagHei + (adapterSeries.getItemCount()/2));
                    }
                }
            }
        });
    }

    /**
     * Adds a full-width title row to llMain and records it in tvTitles so changeLanguage can
     * change its text.
     */
    private void createTitle(String title,int backColor,String font) {
        TextViewPlus textViewPlus = new TextViewPlus(getActivity());
        textViewPlus.setText(title);
        textViewPlus.setBackgroundColor(backColor);
        textViewPlus.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        textViewPlus.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
        textViewPlus.setCustomFont(getActivity(),font);
        // Top padding scales with screen height; for example, 1920 px gives 24 px.
        textViewPlus.setPadding(0,screenHeight/80,0,0);
        // As in createSeriesList, the row is added first so the params read next exist and are
        // LinearLayout ones.
        llMain.addView(textViewPlus);
        // Adding margin to TextView
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) textViewPlus.getLayoutParams();
        param.setMargins(0,10,0,0);
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        textViewPlus.setLayoutParams(param);
        tvTitles.add(textViewPlus);
    }

    /**
     * When the view is scrolled down, animates it to the top over 500 ms and returns true; at the
     * top it does nothing and returns false.
     */
    public Boolean moveBackToTop() {
        if (scView.getScrollY() > 0) {
            // ObjectAnimator drives the scrollY property through the view's setScrollY.
            scAni = ObjectAnimator.ofInt(scView, "scrollY",0);
            scAni.setDuration(500);
            scAni.start();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Changes the text of the generated titles and the bookmark header without reloading data.
     */
    public void changeLanguage(String language) {
        if (this.language.equals(language)) {
            // No need to change. Already in the same language.
            return;
        }
        this.language = language;
        for (int x = 0; x < tvTitles.size(); x++) {
            // Here English is used only for the exact value "english"; any other value, not just
            // "myanmar", shows the Myanmar title and font.
            if (language.equals("english")) {
                tvTitles.get(x).setText("  " + titleEngs.get(x));
                // Load english font
                tvTitles.get(x).setCustomFont(getContext(),"fonts/bankgothic.ttf");
            }else {
                tvTitles.get(x).setText("  " + titleMms.get(x));
                // Load myanmar font
                tvTitles.get(x).setCustomFont(getContext(),"fonts/zawgyi.ttf");
            }
        }
        // A hidden header is left alone; showBookMark sets its text from language when it is next
        // shown.
        if (tvBookMark.getVisibility() == View.VISIBLE) {
            String font = "fonts/bankgothic.ttf";
            String title = "  Continue Reading";
            if (language.equals("myanmar")) {
                font = "fonts/winpinya.ttf";
                title = "  zwfvufp pmtkyfrsm;";
            }
            tvBookMark.setCustomFont(getActivity(),font);
            tvBookMark.setText(title);
        }
    }

    /**
     * Callers reach this only while tvError is non-null, which lasts until the first successful
     * series response, the same response that releases loadingSpinner.
     */
    private void setUpRetryBtn() {
        loadingSpinner.destory();
        tvError.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        // A tap restarts the whole chain from the feature request; each error sets the listener
        // again, replacing the previous one.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvError.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
                loadingSpinner.start();
                featureLoad();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is paused here and restarted in onResume.
        banner.onPaused();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start fragment for analytics
        gaTracker.setScreenName(screenName);
        // A screen view hit is sent under screenName on every resume.
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        banner.start();
        // Bookmarks are re-read on each resume so changes saved while away appear; on first
        // display this repeats the call made through init.
        showBookMark();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Only the request held in apiConnect is cancelled.
        if (apiConnect != null) apiConnect.cancel(true);
        Runtime.getRuntime().gc();
    }
}
