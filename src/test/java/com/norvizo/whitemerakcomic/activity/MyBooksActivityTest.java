package com.norvizo.whitemerakcomic.activity;

import com.norvizo.whitemerakcomic.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
        assertEquals("Rain Town", host.top(MyBooksShelfActivity.class).series);
        host.click("imgcover");
        assertEquals("8", host.top(ComicViewActivity.class).epData.getId());
    }
}
