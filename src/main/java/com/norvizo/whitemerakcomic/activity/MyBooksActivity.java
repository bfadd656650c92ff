/*
 * Shows the saved series names as two side-by-side lists. The names come from the comma-separated
 * "series" value in SaveData, and they are split alternately between the left and right lists.
 * Each name is added by its own delayed post on a shared Handler while a non-cancelable dialog is
 * showing. Tapping any non-null row opens MyBooksShelfActivity with that series name. If the
 * screen is opened through a hierarchical data URI while no "code" is saved, it hands off to
 * SplashActivity instead. onDestroy clears any posts still pending.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterBookLeft;
import com.norvizo.whitemerakcomic.object.AdapterBookRight;
import com.norvizo.whitemerakcomic.object.ListViewStatic;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class MyBooksActivity extends AppCompatActivity {

    int screenWidth, screenHeight;
    ArrayList<String> dataLeft = new ArrayList<String>();
    ArrayList<String> dataRight = new ArrayList<String>();
    ListViewStatic listLeft, listRight;
    AdapterBookLeft adapterLeft;
    AdapterBookRight adapterRight;
    Handler handler;
    private Tracker gaTracker;
    private String screenName = "home/collection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_books);
        init();
    }

    private void init() {
        Uri data = this.getIntent().getData();
        if (data != null && data.isHierarchical()) {
            // When the saved code is empty, the URI launch is redirected and the rest of init is
            // skipped by the return.
            if(SaveData.getInstance(MyBooksActivity.this).get("code").matches("")) {
                Intent i = new Intent(MyBooksActivity.this, SplashActivity.class);
                startActivity(i);
                finish();
                return;
            } else {
                AppEventsLogger.activateApp(getApplication());
                Fabric.with(this, new Crashlytics());
                this.getIntent().getDataString();
            }
        }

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

        // With no saved series, the adapters and click listeners are never created and both lists
        // stay unbound.
        if(!SaveData.getInstance(this).get("series").isEmpty()) {
            setUpBooks();
        }
    }

    private void setUpBooks() {

        // For example, "A,B,C" yields three entries.
        final String[] series = SaveData.getInstance(MyBooksActivity.this).get("series").split(",");

        // Both adapters must exist before the posted Runnables run, because each Runnable calls
        // refreshData on them.
        setUpLeftList();
        setUpRightList();

        handler = new Handler();
        final AlertDialog alertDialog = new AlertDialog.Builder(
                MyBooksActivity.this).create();

        alertDialog.setMessage("Preparing your books... Please Wait...");
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Entry i is posted i*100 ms later, so four entries finish after 300 ms. Even indexes go
        // left and odd indexes go right, so "A,B,C" gives A and C on the left and B on the right.
        for(int i = 0; i < series.length; i++) {

            final int index = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(index % 2 == 0) {
                        dataLeft.add(series[index]);
                        adapterLeft.refreshData(dataLeft);
                    }
                    else {
                        dataRight.add(series[index]);
                        adapterRight.refreshData(dataRight);
                    }
                    // Only the last post closes the dialog. It also adds null placeholders: one
                    // series puts a null in each list, and two series give the left list [A, null]
                    // against the right list [B].
                    if(index >= series.length -1) {
                        alertDialog.dismiss();
                        if(series.length == 1) {
                            dataRight.add(null);
                            dataLeft.add(null);
                        }
                        else if(series.length == 2) {
                            dataLeft.add(null);
                        }
                    }
                }
            }, (i) * 100);

        }

        // This runs before any posted Runnable, so both lists are still empty here.
        adapterLeft.refreshData(dataLeft);
        adapterRight.refreshData(dataRight);

    }

    private void setUpLeftList() {
        adapterLeft = new AdapterBookLeft(this, R.layout.adapter_book_left, dataLeft);
        // Each row is at least screenHeight/2.7 tall, for example 711 px on a 1920 px screen.
        adapterLeft.setMinHeight((int)(screenHeight / 2.7));
        listLeft = (ListViewStatic) findViewById(R.id.listbooksleft);
        listLeft.setAdapter(adapterLeft);

        listLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Placeholder rows hold null and do nothing when tapped.
                if(dataLeft.get(position) == null) return;
                Runtime.getRuntime().gc();
                Intent i = new Intent(MyBooksActivity.this, MyBooksShelfActivity.class);
                i.putExtra("series", dataLeft.get(position));
                startActivity(i);
            }
        });
    }

    private void setUpRightList() {
        adapterRight = new AdapterBookRight(this, R.layout.adapter_book_right, dataRight);
        adapterRight.setMinHeight((int)(screenHeight / 2.7));
        listRight = (ListViewStatic) findViewById(R.id.listbooksRight);
        listRight.setAdapter(adapterRight);
        ((LinearLayout.LayoutParams) listRight.getLayoutParams()).setMargins(0, (int) (screenHeight / 5.2), 0, 0);

        listRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(dataRight.get(position) == null) return;
                Runtime.getRuntime().gc();
                Intent i = new Intent(MyBooksActivity.this, MyBooksShelfActivity.class);
                i.putExtra("series", dataRight.get(position));
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a "home/collection" screen view on every resume, including returns from the
        // shelf screen.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Books still waiting to be added are dropped with the screen.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow, goes back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
