/*
 * Lists the episodes SaveData records as still downloading. When there are none, it shows a
 * message instead: either that nothing has been downloaded yet, or that all downloads have
 * finished. Before the list is shown, DownloaderManager removes completed downloads, and each row
 * gets a minimum height of a quarter of the screen. Closing the screen with the dismiss button or
 * Back opens HomeActivity when this activity is the root of its task.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.DownloaderManager;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.object.AdapterDownload;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;

public class DownloadActivity extends AppCompatActivity {

    ListView listView;
    int screenWidth, screenHeight;

    TextViewPlus tvInfo;
    AdapterDownload downloadAdapter;
    ArrayList<DataEpisode> downloadDatas = new ArrayList<>();
    private Tracker gaTracker;
    private String screenName = "home/download";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        tvInfo = (TextViewPlus) findViewById(R.id.tvinfo);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // loadDownloading may return null; null and an empty list both lead to the message branch.
        downloadDatas = SaveData.getInstance(this).loadDownloading();
        if (downloadDatas != null && downloadDatas.size() > 0) {
            tvInfo.setVisibility(View.GONE);

            //Remove any completed downloads
            DownloaderManager.getInstance(DownloadActivity.this).removeCompletedDownloads();
            downloadAdapter = new AdapterDownload(this, R.layout.adapter_download, downloadDatas);
            // On a screen 1920 px tall this gives rows at least 480 px high.
            downloadAdapter.setMinHeight(screenHeight / 4);

            listView = (ListView) findViewById(R.id.listdownloads);
            listView.setAdapter(downloadAdapter);
        } else {
            // A null book list means no book has been saved, so the "nothing downloaded" text
            // applies; otherwise books exist and every download has finished.
            if (SaveData.getInstance(this).loadBooks() == null) {
                // For the "myanmar" setting, tvInfo is switched to the bundled winpinya font
                // before its text is set.
                if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvInfo.setCustomFont(DownloadActivity.this, "fonts/winpinya.ttf");
                    tvInfo.setText("a'gif;vkyf qGJxm;jcif; r&dSao;yg/");
                } else
                    tvInfo.setText("No download at the moment.");
            } else {
                if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvInfo.setCustomFont(DownloadActivity.this, "fonts/winpinya.ttf");
                    tvInfo.setText("a'gif;vkyf tm;vHk;NyD;oGm;ygNyD/\n=udk,fydkifpmtkyf+ " +
                            "odkYoGm;a&muf zwf½IEdkifygonf/");
                } else
                    tvInfo.setText("All downloads have completed.\nPlease go to 'My Books' to start reading.");
            }
        }
    }

    public void dismiss(View view) {
        finish();
        // The check runs after finish(); when no activity lies below this one in the task,
        // HomeActivity is started so closing does not leave the app.
        if (isTaskRoot())
            startActivity(new Intent(this, HomeActivity.class));
    }

    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Falls back to HomeActivity the same way dismiss does when this activity is the task
        // root.
        super.onBackPressed();
        if (isTaskRoot())
            startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
