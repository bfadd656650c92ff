/*
 * Shows one help entry, received as the serializable "data" extra, with its question and answer in
 * the saved language and a link to a video tutorial. Tapping the link logs an analytics event and
 * opens HelpVideoActivity with the entry's video link. When the entry has no video, the link text
 * is blanked. Each resume reports a screen view under "home/help/" followed by the entry id.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataHelp;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

public class HelpDetailActivity extends AppCompatActivity{
    String videoLink;
    DataHelp data;

    private Tracker gaTracker;
    String screenName = "home/help/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);

        gaTracker = ((GATrackerApp)getApplication()).getDefaultTracker();

        SpannableString s;
        // A saved language of "myanmar" selects the Myanmar title with the winsittway span; any
        // other value shows "Help" in bankgothic.
        if (SaveData.getInstance(this).get("language").matches("myanmar")){
            s = new SpannableString("tultnD");
            s.setSpan(new TypefaceSpan(this, "winsittway.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            s = new SpannableString("Help");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        getSupportActionBar().setTitle(s);

        data = (DataHelp) getIntent().getSerializableExtra("data");
        screenName += data.getId();
        // Holds the full video URL, but watchVideo passes the bare link and the video screen adds
        // the same prefix itself.
        videoLink = getResources().getString(R.string.database_address) +"/video/"+data.getVideoLink();

        TextViewPlus tvQuestion = (TextViewPlus) findViewById(R.id.tvquestion);
        TextViewPlus tvAnswer = (TextViewPlus) findViewById(R.id.tvAnswer);
        TextViewPlus tvVideoLink = (TextViewPlus) findViewById(R.id.tvvideolink);

        if (SaveData.getInstance(this).get("language").matches("myanmar")){
            tvQuestion.setText(data.getQuesMm());
            tvAnswer.setText(data.getAnsMm());
            tvVideoLink.setText("\u1014\u1019\u1030\u1014\u102c \u1017\u102e\u1012\u102e\u101a\u102d\u102f \u107e\u1000\u100a\u1039\u1037\u101b\u1014\u1039");
        }
        else {
            tvQuestion.setText(data.getQuesEng());
            tvAnswer.setText(data.getAnsEng());
            tvVideoLink.setText("Watch Video Tutorial");
        }

        // An empty video link clears the link text and paints it white.
        if (data.getVideoLink().matches("")){
            tvVideoLink.setText("");
            tvVideoLink.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Sends a help/video event labelled with the link, then opens the player with the bare link as
     * "videolink".
     */
    public void watchVideo(View v){
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("help")
                .setAction("video")
                .setLabel(data.getVideoLink())
                .build());
        Intent video = new Intent(this,HelpVideoActivity.class);
        video.putExtra("videolink",data.getVideoLink());
        startActivity(video);
    }

    @Override
    protected void onResume(){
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
