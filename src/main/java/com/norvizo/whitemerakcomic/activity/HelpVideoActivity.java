/*
 * Plays a help video streamed from the database_address resource plus "/video/" plus the
 * "videolink" extra. A loading spinner runs until the player is prepared; the spinner is then
 * removed and playback starts. Leaving the screen removes the spinner if it is still set.
 */
package com.norvizo.whitemerakcomic.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;

public class HelpVideoActivity extends AppCompatActivity{

    VideoView helpVideo;
    LoadingSpinner loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_video);

        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        loadingSpinner.start();

        String videoPath = getResources().getString(R.string.database_address) +"/video/"+getIntent().getStringExtra("videolink");
        helpVideo = (VideoView) findViewById(R.id.helpvideo);
        helpVideo.setVideoPath(videoPath);
        helpVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // The spinner is removed only once the media is ready, so it covers the buffering
                // time.
                loadingSpinner.destory();
                helpVideo.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy may call destory on a spinner that onPrepared already removed; nulling the
        // field afterwards stops any further call.
        if (loadingSpinner!=null){
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Closes the player screen and returns to the help entry.
     */
    public void closeVideo(View v){
        finish();
    }
}
