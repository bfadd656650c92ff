/*
 * Searches artists as the user types and opens the chosen artist's account screen. Every text
 * change cancels the pending search task and empties the shared artistDatas list that the adapter
 * displays. For non-empty text it then posts the keyword to the artist search endpoint, and the
 * task listener fills that same list from the JSON reply and refreshes the adapter. loadArtists
 * holds at most one running task, which quit and onDestroy also cancel. A screen-view hit goes to
 * the analytics tracker on each resume.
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
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataArtist;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.AdapterArtist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistSearchActivity extends AppCompatActivity {

    EditText etSearch;
    ListView listView;
    AdapterArtist artistAdapter;

    /**
     * Shared by the adapter and the click handler, so a row position indexes straight into this
     * list; it is cleared before each new search so it only holds the latest reply.
     */
    ArrayList<DataArtist> artistDatas = new ArrayList<>();

    int screenWidth,screenHeight;

    ApiConnect loadArtists;
    ApiConnect.TaskListener getArtists;
    LoadingSpinner loadingSpinner;
    private Tracker gaTracker;
    String screenName="home/artistsearch/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_search);

        etSearch = (EditText)findViewById(R.id.etsearch);
        loadingSpinner = (LoadingSpinner)findViewById(R.id.loadingSpinner);

        gaTracker = ((GATrackerApp)getApplication()).getDefaultTracker();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        setUpGrid();
        setUpTaskListner();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Cancelling the pending task and clearing the list before searching again means
                // each keystroke starts from an empty list.
                if(loadArtists != null){
                    loadArtists.cancel(true);
                    loadArtists = null;
                }

                artistDatas.clear();
                artistAdapter.refreshData(artistDatas);

                // Empty text, such as after deleting the last character, leaves the list empty and
                // stops the spinner instead of searching.
                if(etSearch.getText().toString().matches("")){
                    loadingSpinner.destory();
                }else{
                    loadData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    private void setUpTaskListner() {

        getArtists = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {

                // The reply chooses the branch: the literal words "error" or "null", or otherwise
                // JSON text expected to hold an array of artist objects.
                switch (result){

                    case "error":
                        // A failed search stops the spinner; the next keystroke searches again.
                        loadingSpinner.destory();
                        break;

                    case "null":
                        loadingSpinner.destory();
                        break;

                    default:
                        JSONArray jsonArray;
                        jsonArray= LazyCode.jsonDecode(result);
                        // A reply that does not decode to an array is handled like "error".
                        if(jsonArray == null){
                            loadingSpinner.destory();
                            return;
                        }
                        try {

                            JSONObject jsonObject;
                            // Each element becomes a DataArtist from its "id" and "code" fields,
                            // appended to artistDatas; an element that is not an object throws
                            // into the catch, leaving earlier rows in the list but the adapter not
                            // refreshed.
                            for(int i = 0; i < jsonArray.length(); i++){
                                jsonObject = jsonArray.getJSONObject(i);
                                artistDatas.add(new DataArtist(
                                        LazyCode.jsonElement(jsonObject,"id"),
                                        LazyCode.jsonElement(jsonObject,"code")
                                ));
                            }

                            artistAdapter.refreshData(artistDatas);
                            loadingSpinner.destory();

                        } catch (JSONException je) {
                            loadingSpinner.destory();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Always searches with the current text; loadArtists keeps the task so the next keystroke,
     * quitting or onDestroy can cancel it.
     */
    private void loadData(){

        loadingSpinner.start();
        Map<String, String> map = new HashMap<>();
        map.put("keyword",etSearch.getText().toString());

        loadArtists = new ApiConnect(this,"post/search/artist",
                map,getArtists);
        loadArtists.execute();
    }

    private void setUpGrid(){

        artistAdapter = new AdapterArtist(this,R.layout.adapter_artist,artistDatas);
        // Row height is a sixth of the screen height, e.g. 320 px on a 1920 px tall display.
        artistAdapter.setMinHeight(screenHeight/6);

        listView = (ListView) findViewById(R.id.gridsearch);
        listView.setAdapter(artistAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps directly into artistDatas because the adapter was built on that
                // same list.
                visitAccount(artistDatas.get(position));
            }
        });

    }

    private void visitAccount(DataArtist artist){
        Intent intent = new Intent(this, ArtistAccountAcitivity.class);
        intent.putExtra("artistId", artist.getId());
        intent.putExtra("artistCode", artist.getName());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from an artist's account screen sends another
        // screen-view hit.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void quitSearch(View v){
        quit();
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; quit then cancels any pending
        // search.
        super.onBackPressed();
        quit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers exits that do not pass through quit, such as the system destroying the activity.
        if(loadArtists != null){
            loadArtists.cancel(true);
            loadArtists = null;
        }

        if(loadingSpinner != null){
            loadingSpinner.destory();
            loadingSpinner = null;
        }

        Runtime.getRuntime().gc();
    }

    private void quit(){

        if(loadArtists != null){
            loadArtists.cancel(true);
            loadArtists = null;
        }

        finish();
    }
}
