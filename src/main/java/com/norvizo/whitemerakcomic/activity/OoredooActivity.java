/*
 * Shows one episode's series, its title or episode number, and its price in MMK, taken from the
 * "bookdata" extra. The confirm button, the quit button and the back key all end in quit, which
 * sets the result before finishing. A screen view is sent to the shared tracker on every resume.
 */
package com.norvizo.whitemerakcomic.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

/**
 * Ooredoo billing for one episode ("bookdata"). The operator does not take payments here, so
 * confirming shows the refusal and the caller always gets RESULT_CANCELED.
 */
public class OoredooActivity extends AppCompatActivity {

    private Tracker gaTracker;
    private String screenName;

    TextViewPlus tvBookData;
    DataEpisode bookData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ooredoo);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        // A missing "screenname" extra gives null here, which Java string concatenation turns into
        // "nullooredoobilling".
        screenName = getIntent().getStringExtra("screenname") + "ooredoobilling";
        // The "bookdata" extra must be present, because the next lines read it without a check and
        // a null would throw.
        bookData = (DataEpisode) getIntent().getSerializableExtra("bookdata");

        tvBookData = (TextViewPlus) findViewById(R.id.tvBookData);
        String alert = bookData.getSerieseng() + "\n";
        // A title of exactly "-" means there is none, so the episode number is shown instead.
        if (bookData.getTitleeng().matches("-"))
            alert += "Episode " + bookData.getNumber() + "\n";
        else
            alert += bookData.getTitleeng() + "\n";
        alert += "\nPrice: " + bookData.getPrice() + " MMK";
        tvBookData.setText(alert);
    }

    public void confirm(View view) {
        // With yesNo false and runOnOk true, the dialog has one OK button and cannot be cancelled,
        // so OK and then quit is the only way out.
        LazyCode.showAlertSimple(this, "Ooredoo billing is not available.\nPlease choose other payments.", new Runnable() {
            @Override
            public void run() {
                quit(null);
            }
        }, false, true);
    }

    public void quit(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through quit so that the result is set before finish, not left at the default.
        quit(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs each time the screen returns to the front, so a view is counted on each
        // return, not once per launch.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
