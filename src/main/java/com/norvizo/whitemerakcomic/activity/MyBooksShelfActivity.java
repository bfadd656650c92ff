/*
 * Shows one series' downloaded episodes in a grid. The series comes from the "series" intent
 * extra, the episodes are sorted by descending episode number, and the grid is padded with null
 * cells. The list datas is shared by the adapter, the click listener, deleteBook and setUpShadow,
 * and setUpShadow has to run on it before setUpGrid binds it. A normal tap opens ComicViewActivity
 * with the episode. While delete mode is on (toggled from the menu), a tap asks for confirmation,
 * and deleteBook then removes the episode's files, its SaveData record and its grid entry, and
 * re-pads the list.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterBookShelf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyBooksShelfActivity extends AppCompatActivity {

    int screenWidth, screenHeight;
    GridView gridView;
    String series;

    ArrayList<DataEpisode> datas = new ArrayList<DataEpisode>();
    AdapterBookShelf adapterBook;
    private Tracker gaTracker;
    private String screenName = "home/collection/";
    Boolean deleteState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_books_shelf);

        gaTracker = ( (GATrackerApp) getApplication()).getDefaultTracker();
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);
        SpannableString stTitle;
        if(SaveData.getInstance(this).get("language").matches("myanmar"))  {
            stTitle = new SpannableString("udk,fydkif pmtkyf");
            stTitle.setSpan(new TypefaceSpan(this, "winsittway.ttf"), 0, stTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            stTitle = new SpannableString("My Books");
            stTitle.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, stTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        getSupportActionBar().setTitle(stTitle);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // The extra must be present, because its lowercase form is appended to the analytics
        // screen name.
        series = getIntent().getStringExtra("series");
        screenName += series.toLowerCase();
        ArrayList<DataEpisode> alldatas = SaveData.getInstance(this).loadBooks();
        if(alldatas != null) {
            for(DataEpisode data: alldatas) {
                // Keeps only the books whose English series name matches, ignoring case.
                if(data.getSerieseng().equalsIgnoreCase(series)) {
                    datas.add(data);
                }
            }
            Collections.sort(datas, new Comparator<DataEpisode>() {
                @Override
                public int compare(DataEpisode data1, DataEpisode data2) {
                    // Sorts descending by the parsed episode number, so "3" and "10" order as 10
                    // then 3. Every number must be an integer string.
                    return Integer.parseInt(data2.getNumber()) - Integer.parseInt(data1.getNumber());
                }
            });
        }

        // Padding has to happen before the adapter is built, so the grid opens with full rows.
        setUpShadow();
        setUpGrid();
    }

    private void setUpGrid() {
        adapterBook = new AdapterBookShelf(this, R.layout.adapter_book_shelf, datas);
        // Each cell is at least screenHeight/4.2 tall, for example 457 px on a 1920 px screen.
        adapterBook.setMinHeight((int)(screenHeight / 4.2));

        gridView = (GridView) findViewById(R.id.gridbooks);
        gridView.setAdapter(adapterBook);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Null padding cells are ignored in both normal mode and delete mode.
                if(datas.get(position) == null) return;
                if(deleteState) {
                    String title = "Delete Book?", typeface = "centurygothic.TTF";
                    // Builds text such as "Are you sure want to delete X - Ep 5?". It uses the
                    // English series name and the episode number.
                    String message = "Are you sure want to delete " + datas.get(position).getSerieseng() + " - Ep " + datas.get(position).getNumber() + "?\n(You can download it back for free.)";
                    String pos = "Yes", neg = "No";

                    // With the "myanmar" language setting, the title, message, typeface and button
                    // labels are all replaced, and the message uses the series' other name.
                    if(SaveData.getInstance(MyBooksShelfActivity.this).get("language").matches("myanmar")) {
                        title = "pmtkyf zsufrnf\u00bf";
                        message = datas.get(position).getSeriesmm() + " - pOf " + datas.get(position).getNumber() + " tm;zsufrnf\u00bf\n(\u00fepmtkyftm; tcrJh jyefvnf a'gif;vkyf &,lEdkifonf/)";
                        typeface = "winpinya.ttf";
                        pos = "\u1016\u103a\u1000\u1039\u1019\u100a\u1039";
                        neg = "\u1019\u1016\u103a\u1000\u1039\u1018\u1030\u1038";
                    }

                    new MaterialDialog.Builder(MyBooksShelfActivity.this)
                            .title(title)
                            .content(message)
                            .typeface(typeface, typeface)
                            .backgroundColor(ContextCompat.getColor(MyBooksShelfActivity.this, R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(MyBooksShelfActivity.this, R.color.graylight))
                            .titleColor(ContextCompat.getColor(MyBooksShelfActivity.this, R.color.graylight))
                            .positiveText(pos)
                            .negativeText(neg)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Reads the item at the tapped position when Yes is pressed,
                                    // not when the dialog opens.
                                    deleteBook(datas.get(position));
                                }
                            })
                            .show();
                    return;
                }

                Runtime.getRuntime().gc();
                Intent i = new Intent(MyBooksShelfActivity.this, ComicViewActivity.class);
                i.putExtra("epdata", datas.get(position));
                startActivity(i);
            }
        });
    }

    private void deleteBook(DataEpisode delData) {
        ContextWrapper cw = new ContextWrapper(this);
        // getDir returns the app-private directory for the series name, creating it if needed. The
        // episode folder is a subfolder named by the episode number.
        File directory = cw.getDir(delData.getSerieseng(), Context.MODE_PRIVATE);
        File episodeDir = new File(directory.getPath() + "/" + delData.getNumber());
        // Only the files directly inside the episode folder are deleted. The folder itself is left
        // in place.
        if (episodeDir.isDirectory())
        {
            String[] children = episodeDir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(episodeDir, children[i]).delete();
            }
        }

        SaveData.getInstance(MyBooksShelfActivity.this).deleteBook(delData);

        for(int i=0;i < datas.size();i++) {
            // Matches by id and removes only the first match. Null padding cells are skipped.
            if(datas.get(i) != null && datas.get(i).getId().matches(delData.getId())) {
                datas.remove(i);
                break;
            }
        }
        // Re-pads the list after the removal. For example, four books padded to nine entries drop
        // to eight, and one null is added to bring the list back to nine.
        setUpShadow();
        adapterBook.refreshData(datas);
    }

    private void setUpShadow() {

        // First rounds the size up to a multiple of 3, then fills up to at least nine cells. So
        // zero books give nine nulls, and ten books give twelve entries. Nulls already in the list
        // are counted toward the size.
        if(datas.size() % 3 == 1) {
            datas.add(null);
            datas.add(null);
        }
        else if(datas.size() % 3 == 2) {
            datas.add(null);
        }
        if(datas.size() < 9) {
            for(int i = datas.size(); i < 9; i++) {
                datas.add(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mybookshelf_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.itemdelete) {
            // Each press flips delete mode and tells the adapter to show or hide its cross marks.
            deleteState = !deleteState;
            adapterBook.showCross(deleteState);
        }
        else onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is "home/collection/" followed by the lowercase series name, and it is
        // sent on every resume.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
