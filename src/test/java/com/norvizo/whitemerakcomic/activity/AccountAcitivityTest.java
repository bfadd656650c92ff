/*
 * Drives the account screen of a freshly made account against the test server. Each test seeds the
 * server's database through Host.sql, signs in, opens AccountAcitivity and then checks what the
 * screen shows and what the server and SaveData hold afterwards. setUp runs Host.server() before
 * it makes the account, so the account is made with the server already started.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountAcitivityTest {
    private final Host host = new Host();
    private String code;

    @Before
    public void setUp() {
        Host.server();
        code = SplashActivityTest.newAccount();
    }

    /**
     * Signs in with the account made in setUp and taps btnCross on the screen that sign-in leaves.
     * It then starts the account activity directly and lets pending work finish before the test
     * looks at it.
     */
    private void open() {
        host.signIn(code);
        host.click("btnCross");
        host.start(new Intent(Host.app(), AccountAcitivity.class), -1);
        host.settle();
    }

    /** Scrolls to the end as a finger does; the frame that would report the scroll is not drawn here. */

    @Test
    public void accountShowsCodeAndCoinsAndSetsBirthdayAndPhoneOnce() throws Exception {
        // The three balances add up to the total the screen must show: 1200 + 300 + 50 = 1,550.
        Host.sql("UPDATE users SET bank = 1200, bankx = 300, bankfree = 50 WHERE code = ?", code);
        open();
        assertTrue(host.screen(), host.shows(code) && host.shows("1,550") && host.shows("No posts yet."));
        host.click("Add your birthday");
        ((DatePickerDialog) host.dialogs().get(0)).updateDate(1990, 2, 5);
        host.click("OK");
        // Clicking the new text proves the row now shows the saved date instead of the prompt.
        host.click("5-Mar-1990");
        host.click("Add your phone number");
        host.type("input", "0955501234");
        host.click("OK");
        host.click("0955501234");
        assertTrue(host.dialogs().isEmpty());
        // The values must reach both the server account and the local SaveData store, and the last
        // two assertions check each in turn.
        JSONObject user = new JSONObject(Host.api("user/accountcheck", "code", code, "fbid", "0"));
        assertEquals("5-Mar-1990 0955501234", user.getString("birthdate") + " " + user.getString("contact"));
        assertEquals("5-Mar-1990 0955501234", SaveData.getInstance(Host.app()).get("dob") + " " + SaveData.getInstance(Host.app()).get("phone"));
    }

    @Test
    public void pictureFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        open();
        host.click("imgprofile");
        host.click("Select Photo From Phone");
        File file = new File(Host.app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is 300x200, and the screen is expected to crop it square to its shorter
            // side, giving 200x200.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.answer(new Intent().setData(Uri.fromFile(file)));
        Drawable picture = ((ImageView) host.top().findViewById(R.id.imgprofile)).getDrawable();
        assertTrue(picture instanceof BitmapDrawable);
        assertEquals("200x200", picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight());
    }

    @Test
    public void myPostsPageInAtTheBottom() {
        // The recursive query counts i from 1 to 31 and inserts one post per value, so the account
        // owns 31 posts, one more than the first page of 30 holds.
        Host.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 31) INSERT INTO posts(userid, title, "
                + "description, imgcount, created_at, updated_at) SELECT u.id, 'Post ' || i, '-', 1, '2024-12-05 10:00:00', "
                + "'2024-12-05 10:00:00' FROM n, users u WHERE u.code = ?", code);
        open();
        ListView posts = host.top().findViewById(R.id.listArtist);
        assertEquals(30, posts.getAdapter().getCount());
        // Scrolling svaccount to its end asks for the next page, which adds the 31st post.
        host.scroll(host.find("svaccount"));
        assertEquals(31, posts.getAdapter().getCount());
    }

    @Test
    public void aFailedPostsLoadIsShownOnce() {
        host.signIn(code);
        host.click("btnCross");
        // Counting requests before the failure lets the test prove the failed load is sent exactly
        // once and not retried.
        long sent = host.sent("post/load");
        host.failing = "post/load";
        host.start(new Intent(Host.app(), AccountAcitivity.class), -1);
        host.settle();
        assertTrue(host.shows("Connection Error!. Please Try Again."));
        assertEquals(sent + 1, host.sent("post/load"));
    }
}
