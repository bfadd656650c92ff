/*
 * Tests delete mode on a series shelf. The test downloads episode 1 of a series and saves a
 * bookmark for it. It turns on Delete from the menu and taps the cover, where No must keep the
 * book. Yes must empty the episode's page folder, remove the saved book and its bookmark, and
 * clear the shelf slot.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.DataBookmark;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyBooksShelfActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void deleteModeAsksAndYesRemovesTheFilesTheBookAndItsBookmark() {
        ComicViewActivityTest.download(host, "1", false);
        SaveData data = SaveData.getInstance(Host.app());
        data.saveBookmark(new DataBookmark(1, 1, 0, "Star Hero", 1));
        File pages = new File(Host.app().getDir("Star Hero", 0), "1");
        // The downloaded pages live in the app directory named after the series, inside a
        // subfolder named by the episode id; four files are expected here.
        assertEquals(4, pages.list().length);
        host.start(new Intent(Host.app(), MyBooksShelfActivity.class).putExtra("series", "Star Hero"), -1);
        host.menu("Delete");
        host.click("imgcover");
        assertTrue(host.shows("Are you sure want to delete Star Hero - Ep 1? (You can download it back for free.)"));
        host.click("No");
        assertEquals(1, data.loadBooks().size());
        host.click("imgcover");
        host.click("Yes");
        assertEquals(0, pages.list().length);
        assertTrue(data.loadBooks().isEmpty() && data.loadBookmark().isEmpty());
        // The deleted slot is set to null in datas rather than removed, so with the only book gone
        // every entry is null.
        assertTrue(host.top(MyBooksShelfActivity.class).datas.stream().allMatch(e -> e == null));
    }
}
