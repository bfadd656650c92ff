/*
 * Tests the downloaded-books screens. One test puts episode 8 on the device with
 * ComicViewActivityTest.download and follows Home's floating menu through the series list and its
 * shelf into the reader. The other finishes MyBooksActivity right after start and checks that
 * adding its series stops part way.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyBooksActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void homeFabShowsTheSeriesThenItsShelfThenOpensTheEpisode() {
        ComicViewActivityTest.download(host, "8", true);
        host.back();
        host.top(HomeActivity.class);
        host.click("fabaction");
        host.click("My Books");
        host.top(MyBooksActivity.class);
        host.click("imgcover");
        // Each cover tap hands its selection to the next screen; the series and epData fields are
        // read straight off the activities.
        assertEquals("Rain Town", host.top(MyBooksShelfActivity.class).series);
        host.click("imgcover");
        assertEquals("8", host.top(ComicViewActivity.class).epData.getId());
    }

    @Test
    public void leavingWhileTheBooksAreAddedDropsTheRest() {
        // Ten series names give the screen enough to add that finishing at once leaves fewer than
        // ten entries across dataLeft and dataRight.
        SaveData.getInstance(Host.app()).add("series", "A,B,C,D,E,F,G,H,I,J");
        MyBooksActivity books = (MyBooksActivity) host.start(new Intent(Host.app(), MyBooksActivity.class), -1);
        books.finish();
        host.settle();
        assertTrue(books.dataLeft.size() + books.dataRight.size() < 10);
    }
}
