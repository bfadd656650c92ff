/*
 * Stores the chosen display language under "language" as "myanmar" or "english", then opens
 * IntroActivity and finishes, so the picker leaves the back stack; a screen view is reported on
 * each resume.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;

public class LanguageActivity extends AppCompatActivity {

    private Tracker gaTracker;
    private String screenName = "splash";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
    }

    public void chooseMm(View v){
        // These exact values matter: the other screens switch to Myanmar text and fonts only when
        // the value matches "myanmar".
        SaveData.getInstance(this).add("language","myanmar");
        gotoIntroPage();
    }
    public void chooseEng(View v){
        SaveData.getInstance(this).add("language","english");
        gotoIntroPage();
    }
    private void gotoIntroPage(){
        Intent i = new Intent(this,IntroActivity.class);
        startActivity(i);
        finish();
    }
    private void startUsingApp(){
        Intent i;
        // An empty stored code opens WelcomeActivity; any other value opens HomeActivity.
        if(SaveData.getInstance(this).get("code").matches("")){
            i = new Intent(this, WelcomeActivity.class);
        }else{
            i = new Intent(this, HomeActivity.class);
        }

        startActivity(i);
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
