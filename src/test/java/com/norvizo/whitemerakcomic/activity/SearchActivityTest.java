/*
 * Checks the search screen against a local server: reached from home after signing in, queried by
 * typing, and a hit opened. Each keystroke sends one search, and an emptied field sends none and
 * clears the grid. A failed search is not retried and hides the spinner, and a search held while
 * the screen is recreated must not land on the old screen.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void searchFromHomeFindsEpisodesAndAHitOpensItsPage() {
        host.signIn("Red1001");
        // Back and then Cancel leave home on top so its Search menu can be used.
        host.back();
        host.click("Cancel");
        host.menu("Search");
        host.type("etsearch", "moon");
        assertTrue(host.screen(), host.shows("moon | Full Moon | free | New Moon | 10"));
        host.click("New Moon");
        host.top(PurchaseAcitivity.class);
        assertTrue(host.screen(), host.shows("New Moon | 2 pages | 0.1 MB | 10"));
    }

    @Test
    public void eachKeystrokeSearchesAndAnEmptyFieldSendsNothing() {
        host.start(new Intent(Host.app(), SearchActivity.class), -1);
        host.type("etsearch", "g");
        host.type("etsearch", "gr");
        assertTrue(host.screen(), host.shows("gr | Grey Sky | free"));
        // "g" and then "gr" make two sends, one per change of text.
        assertEquals(2, host.sent("book/search"));
        host.type("etsearch", "");
        // Clearing the field keeps the count at 2, and the grid is emptied.
        assertEquals(2, host.sent("book/search"));
        assertEquals(0, ((GridView) host.top().findViewById(R.id.gridsearch)).getCount());
    }

    @Test
    public void aFailedSearchIsNotRepeatedByItselfAndStopsTheSpinner() {
        host.start(new Intent(Host.app(), SearchActivity.class), -1);
        host.failing = "api/book/search";
        host.type("etsearch", "moon");
        assertEquals(1, host.sent("book/search"));
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.loadingSpinner).getVisibility());
    }

    @Test
    public void aSearchPendingWhenTheScreenTurnsDoesNotReachTheOldScreen() {
        host.whileRequestsWait(() -> {
            host.start(new Intent(Host.app(), SearchActivity.class), -1);
            ((EditText) host.find("etsearch")).setText("moon");
            // The held search belongs to the old screen; typing again on the new one must bring
            // fresh results.
            host.stack.get(0).recreate();
        });
        host.type("etsearch", "moon");
        assertTrue(host.screen(), host.shows("moon | Full Moon | free | New Moon | 10"));
    }
}
