/*
 * A three-page intro tour, shown in the stored language, where each page pairs a caption with a
 * looping video from res/raw. pageCount (0 to 2) indexes the parallel info, command and video
 * arrays. goNext and goBack are reached from the Back/Next views or from horizontal swipes. Each
 * changes pageCount, then calls setText to relabel and changeVideo to fade to a cover colour and
 * swap the clip. Going past the last page stores the intro flag and opens WelcomeActivity or
 * HomeActivity, depending on whether a "code" value is stored.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.github.pwittchen.swipe.library.Swipe;
import com.github.pwittchen.swipe.library.SwipeListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

public class IntroActivity extends AppCompatActivity {
    TextViewPlus tvTitle,tvInfo,tvBack,tvNext;
    ImageView imgBack,imgNext;
    Swipe swipe;
    VideoView videoIntro;
    CountDownTimer ctTimer;

    /**
     * infosmm, infoseng and videos are parallel arrays indexed by pageCount; the infosmm strings
     * are drawn with the custom fonts set in onCreate, not the default typeface.
     */
    String[] infosmm = {"2csufEdkyf jrifuGif;us,f","bmomjyef (jrefrm  \u00b6\u00e1 t*Fvdyf)","ouf0ifvIyf&Sm; \u00bdkyfjyZmwfvrf;rsm;"};
    String[] infoseng = {"Double Tap Panel View","Translate (English <--> Myanmar)","Comics With Animation"};
    /**
     * Index 0 is the Back label, 1 the Next label, and 2 replaces Next on the last page.
     */
    String[] commandeng = {"Back","Next","Done"};
    String[] commandmm = {"aemufodkY","a&SUodkY","oHk;rnf"};
    /**
     * Stays within 0..2 because goNext leaves the tour instead of passing 2 and goBack ignores
     * calls at 0.
     */
    int pageCount = 0;
    int[] videos = {R.raw.panelview,R.raw.lanchange,R.raw.animation};
    private Tracker gaTracker;
    private String screenName = "splash/intro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        tvTitle = (TextViewPlus)findViewById(R.id.tvtitle);
        tvInfo = (TextViewPlus)findViewById(R.id.tvinfo);
        tvBack = (TextViewPlus)findViewById(R.id.tvback);
        tvNext = (TextViewPlus)findViewById(R.id.tvnext);
        imgBack = (ImageView)findViewById(R.id.imgback);
        imgNext = (ImageView)findViewById(R.id.imgnext);
        videoIntro = (VideoView)findViewById(R.id.videointro);

        // Only "myanmar" swaps fonts and text here; any other value keeps the layout's own text
        // for page 0.
        String language = SaveData.getInstance(this).get("language");
        if(language.matches("myanmar")){
            tvTitle.setCustomFont(this, "fonts/winsittway.ttf");
            tvTitle.setText("toHk;jyKyHk");
            tvInfo.setCustomFont(this, "fonts/winpinya.ttf");
            tvInfo.setText(infosmm[0]);
            tvBack.setCustomFont(this, "fonts/winpinya.ttf");
            tvBack.setText(commandmm[0]);
            tvNext.setCustomFont(this, "fonts/winpinya.ttf");
            tvNext.setText(commandmm[1]);
        }

        // Swiping left moves forward and swiping right moves back; null is passed because goNext
        // and goBack never read their View argument.
        swipe = new Swipe();
        swipe.addListener(new SwipeListener() {
            @Override
            public void onSwipingLeft(MotionEvent event) {

            }

            @Override
            public void onSwipedLeft(MotionEvent event) {
                goNext(null);
            }

            @Override
            public void onSwipingRight(MotionEvent event) {

            }

            @Override
            public void onSwipedRight(MotionEvent event) {
                goBack(null);
            }

            @Override
            public void onSwipingUp(MotionEvent event) {

            }

            @Override
            public void onSwipedUp(MotionEvent event) {

            }

            @Override
            public void onSwipingDown(MotionEvent event) {

            }

            @Override
            public void onSwipedDown(MotionEvent event) {

            }
        });

        // The dark red cover hides the view until the first clip is prepared, then onPrepared
        // makes it transparent.
        videoIntro.setBackgroundColor(android.graphics.Color.parseColor("#670000"));
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + videos[0]);
        videoIntro.setVideoURI(uri);
        videoIntro.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoIntro.setBackgroundColor(android.graphics.Color.parseColor("#00000000"));
            }
        });
        // Restarting on completion loops the current page's clip until the page changes.
        videoIntro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoIntro.start();
            }
        });

        videoIntro.start();

    }

    /**
     * Fades the background from transparent to the dark red over 200 ms, then after 250 ms loads
     * videos[pageCount]; its new prepared listener clears the cover again. pageCount is read when
     * the timer finishes, so two quick taps load only the latest page's clip. Each call replaces
     * ctTimer.
     */
    private void changeVideo(){
        int colorFrom = android.graphics.Color.parseColor("#00000000");
        int colorTo = android.graphics.Color.parseColor("#670000");

        ColorDrawable[] colorDrawables = {
                new ColorDrawable(colorFrom),
                new ColorDrawable(colorTo)
        };

        TransitionDrawable trans = new TransitionDrawable(colorDrawables);
        videoIntro.setBackground(trans);
        trans.startTransition(200);
        // Interval equals duration, so the work happens in onFinish.
        ctTimer = new CountDownTimer(250, 250) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + videos[pageCount]);
                videoIntro.setVideoURI(uri);
                videoIntro.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoIntro.setBackgroundColor(android.graphics.Color.parseColor("#00000000"));
                    }
                });

                videoIntro.start();
                ctTimer.cancel();
                ctTimer = null;
            }
        };
        ctTimer.start();
    }

    public void goNext(View v){
        // Example: from page 1, goNext moves to 2 and the label becomes Done; the next goNext
        // calls startUsingApp.
        if(pageCount>=2){
            startUsingApp();
        }else{
            pageCount++;
            // Back controls are shown as soon as the tour leaves page 0.
            if(tvBack.getVisibility()!=View.VISIBLE){
                tvBack.setVisibility(View.VISIBLE);
                imgBack.setVisibility(View.VISIBLE);
            }
            setText();
            changeVideo();
        }
    }
    public void goBack(View v){
        if(pageCount<=0){
        }else {
            pageCount--;
            // INVISIBLE keeps the layout space, so the Next controls do not shift when Back
            // disappears.
            if(pageCount==0){
                tvBack.setVisibility(View.INVISIBLE);
                imgBack.setVisibility(View.INVISIBLE);
            }
            setText();
            changeVideo();
        }
    }
    private void startUsingApp(){
        // Stores "1" under "intro" before routing.
        SaveData.getInstance(this).add("intro","1");
        Intent i;
        // An empty stored code opens WelcomeActivity; any other value opens HomeActivity. finish()
        // removes the tour from the back stack.
        if(SaveData.getInstance(this).get("code").matches("")){
            i = new Intent(this, WelcomeActivity.class);
        }else{
            i = new Intent(this, HomeActivity.class);
        }

        startActivity(i);
        finish();
    }

    /**
     * Must run after pageCount changes because it indexes the arrays with the current value; it
     * re-reads the language on each call.
     */
    private void setText(){
        String language = SaveData.getInstance(this).get("language");
        if(language.matches("myanmar")){
            tvInfo.setText(infosmm[pageCount]);
            tvBack.setText(commandmm[0]);
            if(pageCount>=2)
                tvNext.setText(commandmm[2]);
            else
                tvNext.setText(commandmm[1]);
        }else{
            tvInfo.setText(infoseng[pageCount]);
            tvBack.setText(commandeng[0]);
            if(pageCount>=2)
                tvNext.setText(commandeng[2]);
            else
                tvNext.setText(commandeng[1]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, not just the first.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        swipe.dispatchTouchEvent(event);
        // hand every touch to the swipe detector before normal dispatch
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a hint; the runtime may ignore it.
        Runtime.getRuntime().gc();
    }
}
