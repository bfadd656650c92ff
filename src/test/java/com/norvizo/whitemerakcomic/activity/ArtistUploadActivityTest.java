/*
 * Checks the picture upload screen end to end. Pictures come in as answers from the gallery or the
 * camera, are listed in a RecyclerView that can drop and reorder them, and are posted with a title
 * after the terms are confirmed. Results are read back from the server's post list and from the
 * image files it serves, so the order and size of what was sent can be checked. Other tests cover
 * the title and picture checks, a banned account, and a failed upload that is posted again.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.object.RecyclerListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistUploadActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /** The camera app answers with a photo. */
    private void shoot() {
        // The photo arrives as a 200x200 bitmap in the "data" extra.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        host.answer(data);
    }

    /** The gallery app answers the pick with these pictures. */
    private void pick(int... sizes) throws IOException {
        // sizes is read as width and height pairs, so it needs an even count, and each pair
        // becomes a blank PNG in a temp file. The first item creates the ClipData and later ones
        // are added to it, so a call with no sizes answers with no clip at all.
        ClipData clip = null;
        for (int i = 0; i < sizes.length; i += 2) {
            File file = File.createTempFile("picture", ".png");
            ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "png", file);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) clip = new ClipData("pictures", new String[]{"image/png"}, item);
            else clip.addItem(item);
        }
        Intent data = new Intent();
        data.setClipData(clip);
        host.answer(data);
    }

    /** A finger holds the first view until it lifts, then moves it onto the second. */
    private void drag(RecyclerView list, View from, View to) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the centre of the first view. The target is the centre of the second
        // view pushed a further quarter of the distance between the two views, so the item crosses
        // the other item's midpoint.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        float toX = to.getLeft() + to.getWidth() / 2f + (to.getLeft() - from.getLeft()) / 4f;
        float toY = to.getTop() + to.getHeight() / 2f + (to.getTop() - from.getTop()) / 4f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The one-second hold before any move makes the press a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten steps of 20 milliseconds move the finger evenly from the start to the target.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        host.settle();
    }

    private static BufferedImage served(String url) throws IOException {
        return ImageIO.read(new URL(url));
    }

    @Test
    public void picturesArePickedOrderedAndUploaded() throws Exception {
        String me = Host.newUser();
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        host.click("uploadComic");
        host.top(ArtistUploadActivity.class);
        host.type("ettile", me + " upload");
        host.click("Gallery");
        // Three pictures are picked: 600x400, 300x500 and 100x100.
        pick(600, 400, 300, 500, 100, 100);
        RecyclerView photos = (RecyclerView) host.find("rcViewPhoto");
        assertEquals(3, photos.getAdapter().getItemCount());
        // The cross on the third row removes the 100x100 picture, leaving two.
        photos.getChildAt(2).findViewById(R.id.imgcross).performClick();
        host.settle();
        assertEquals(2, photos.getAdapter().getItemCount());
        // Dragging the 300x500 picture onto the first slot swaps the order to 300x500, then
        // 600x400.
        drag(photos, photos.getChildAt(1), photos.getChildAt(0));
        host.click("Post");
        host.click("Terms & Conditions");
        assertTrue(host.shows("Terms And Conditions | Terms and Conditions  Post only pictures you drew yourself."));
        host.top(TermsActivity.class).onBackPressed();
        host.settle();
        host.click("Confirm");
        assertTrue(host.shows("Upload Completed! Have Fun!"));
        host.click("OK");
        host.top(HomeActivity.class);
        JSONObject post = new JSONArray(Host.api("post/load", "page", "0", "userid", me)).getJSONObject(0);
        assertEquals(me + " upload", post.getString("title"));
        assertEquals("", post.getString("description"));
        assertEquals("2", post.getString("imgcount"));
        // Pictures are served under imglink by their index, with a thumb suffix for the thumbnail.
        BufferedImage first = served(post.getString("imglink") + "0.jpg"), thumb = served(post.getString("imglink") + "1thumb.jpg");
        // The first served picture is the one dragged to the front, at its full 300x500.
        assertEquals(300 + "x" + 500, first.getWidth() + "x" + first.getHeight());
        // The thumbnail of the second picture, 600x400, is scaled to a width of 400: 400 / 600 x
        // 400 = 266.7, rounded to 267.
        assertEquals(400 + "x" + 267, thumb.getWidth() + "x" + thumb.getHeight());
    }

    @Test
    public void theCrossRemovesItsOwnPictureAfterADrag() throws IOException {
        host.signIn(Host.newUser());
        host.click("btnCross");
        host.click("New Gens");
        host.click("uploadComic");
        host.click("Gallery");
        pick(600, 400, 300, 500, 100, 100);
        RecyclerView photos = (RecyclerView) host.find("rcViewPhoto");
        RecyclerListAdapter adapter = (RecyclerListAdapter) photos.getAdapter();
        // Copies the list as it stands before the drag, as [a, b, c].
        List<File> files = new ArrayList<>(adapter.getDatas());
        // After the drag the order is [b, a, c], so the cross on position 0 must remove b and
        // leave a and c.
        drag(photos, photos.getChildAt(1), photos.getChildAt(0));
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgcross).performClick();
        host.settle();
        assertEquals(Arrays.asList(files.get(0), files.get(2)), adapter.getDatas());
    }

    @Test
    public void noTitleNoPicturesAndABanStopTheUpload() throws IOException {
        // The test expects this account to be refused with the ban message once it confirms.
        host.signIn("Grey5005");
        host.click("btnCross");
        host.click("New Gens");
        host.click("uploadComic");
        host.click("Post");
        assertEquals("Please Enter Title!", ((TextView) host.find("ettile")).getError().toString());
        // A title made only of spaces gets the same error as an empty one.
        host.type("ettile", "   ");
        host.click("Post");
        assertEquals("Please Enter Title!", ((TextView) host.find("ettile")).getError().toString());
        host.type("ettile", "Grey art");
        host.click("Post");
        assertTrue(host.shows("Please Choose Pictures!"));
        host.click("OK");
        // With a title but no pictures the post is refused; one camera photo then lets it reach
        // the server.
        host.click("Camera");
        shoot();
        host.click("Post");
        host.click("Confirm");
        assertTrue(host.shows("You've been banned to post."));
    }

    @Test
    public void aFailedUploadClosesItsDialogAndPostingAgainSendsEveryPicture() throws IOException, org.json.JSONException {
        String me = Host.newUser();
        // Saving the code in SaveData lets the upload screen be started without going through
        // sign-in.
        SaveData.getInstance(Host.app()).add("code", me);
        host.start(new Intent(Host.app(), ArtistUploadActivity.class), -1);
        host.type("ettile", me + " retry");
        host.click("Camera");
        shoot();
        // The photo upload fails, so the first post must end in the error message, and OK must
        // close every dialog.
        host.failing = "post/uploadphoto";
        host.click("Post");
        host.click("Confirm");
        assertTrue(host.shows("Connection Error!"));
        host.click("OK");
        assertTrue(host.dialogs().isEmpty());
        // Posting again must send the picture anew: a served thumbnail for picture 0 shows that
        // the second attempt uploaded it.
        host.failing = null;
        host.click("Post");
        host.click("Confirm");
        assertTrue(host.shows("Upload Completed! Have Fun!"));
        String link = new JSONArray(Host.api("post/load", "page", "0", "userid", me)).getJSONObject(0).getString("imglink");
        assertTrue(served(link + "0thumb.jpg").getWidth() > 0);
    }
}
