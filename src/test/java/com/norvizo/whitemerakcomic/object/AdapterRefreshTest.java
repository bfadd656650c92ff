/*
 * Checks, for each of seventeen list adapters, that refreshData replaces the data the adapter
 * serves, so a ListView attached to it reports the new list's size. Each adapter starts with one
 * element and is refreshed with three.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdapterRefreshTest {
    private final Host host = new Host();

    /**
     * The elements are null because only counts are read; no row is ever bound.
     */
    private static ArrayList list(int size) {
        return new ArrayList<>(Collections.nCopies(size, null));
    }

    /** Each list adapter shows as many rows as the list last given to refreshData holds. */
    @Test
    @SuppressWarnings("unchecked")
    public void rowsFollowTheListGivenToRefreshData() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SaveData.getInstance(a).add("language", "english");
        ArrayAdapter<?>[] adapters = {new AdapterArtist(a, 0, list(1)), new AdapterArtistPost(a, 0, list(1)),
                new AdapterBookLeft(a, 0, list(1)), new AdapterBookRight(a, 0, list(1)), new AdapterBookShelf(a, 0, list(1)),
                new AdapterCoinX(a, 0, list(1)), new AdapterCollectible(a, 0, list(1)), new AdapterCollectibleDetail(a, 0, list(1)),
                new AdapterComment(a, 0, list(1)), new AdapterDownload(a, 0, list(1)), new AdapterEpisode(a, 0, list(1)),
                new AdapterFeature(a, 0, list(1)), new AdapterHelp(a, 0, list(1)), new AdapterMail(a, 0, list(1)),
                new AdapterPostComment(a, 0, list(1)), new AdapterSeries(a, 0, list(1)), new Adapterleader(a, 0, list(1))};
        for (ArrayAdapter<?> adapter : adapters) {
            try {
                // AdapterArtistPost's refreshData takes an extra boolean, so it is called
                // directly. The others are looked up by reflection as refreshData(ArrayList), so
                // an adapter without that exact signature fails here with a wrapped
                // NoSuchMethodException.
                if (adapter instanceof AdapterArtistPost) ((AdapterArtistPost) adapter).refreshData(list(3), true);
                else adapter.getClass().getMethod("refreshData", ArrayList.class).invoke(adapter, list(3));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            // The count passes through the adapter, so 3 rather than 1 shows that the refreshed
            // list replaced the one given at construction. The class name is the failure message.
            ListView view = new ListView(a);
            view.setAdapter(adapter);
            assertEquals(adapter.getClass().getSimpleName(), 3, view.getCount());
        }
    }
}
