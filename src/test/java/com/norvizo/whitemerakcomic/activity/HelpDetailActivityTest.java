/*
 * Exercises HelpDetailActivity with a DataHelp built in memory. open() stores the language first
 * and then starts the screen, so the question and answer shown are the English or Myanmar pair.
 * The video test follows "Watch Video Tutorial" into HelpVideoActivity, fetches the video path
 * over HTTP, fires the player's prepared listener itself, and closes back to the detail screen.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataHelp;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpDetailActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * The language has to be saved before the start, because the screen picks its text from it.
     */
    private void open(String language, String videoLink) {
        SaveData.getInstance(Host.app()).add("language", language);
        DataHelp help = new DataHelp("7", "How do I buy coins?", "MM question", "Open the coin store.", "MM answer", videoLink);
        host.start(new Intent(Host.app(), HelpDetailActivity.class).putExtra("data", help), -1);
        host.settle();
    }

    @Test
    public void answerInEnglishAndItsVideoPlaysFromTheServerAndCloses() throws Exception {
        open("english", "coins.mp4");
        assertTrue(host.shows("[Help]") && host.shows("How do I buy coins? | Open the coin store. | Watch Video Tutorial"));
        host.click("Watch Video Tutorial");
        VideoView video = (VideoView) host.top(HelpVideoActivity.class).findViewById(R.id.helpvideo);
        ShadowVideoView player = shadowOf(video);
        // The short video name from DataHelp is expanded into a full server URL under /video/.
        assertEquals("http://127.0.0.1:8765/video/coins.mp4", player.getVideoPath());
        // A real request to that URL checks that the server answers with a video/ content type.
        assertTrue(new URL(player.getVideoPath()).openConnection().getContentType().startsWith("video/"));
        // The prepared callback is fired by the test, after which playback is started and the
        // spinner hidden.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.loadingSpinner).getVisibility());
        host.click("closevideo");
        host.top(HelpDetailActivity.class);
    }

    @Test
    public void answerInMyanmarWithoutVideoBlanksTheLink() {
        open("myanmar", "");
        assertTrue(host.shows("MM question | MM answer"));
        // An empty link leaves the video label blank rather than showing "Watch Video Tutorial".
        assertEquals("", ((android.widget.TextView) host.top().findViewById(R.id.tvvideolink)).getText().toString());
    }
}
