/*
 * Builds the card coin packages from three parallel resource arrays and shows them through
 * AdapterCoinX. Tapping any row only shows a message, and the list stays as it is. The action bar
 * gets the back icon and a title in the bankgothic font, and its home button behaves like the back
 * key. A screen view under a fixed name is sent on every resume.
 */
package com.norvizo.whitemerakcomic.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataCoinX;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterCoinX;

import java.util.ArrayList;

/**
 * Card coin store. It lists the coin packages of the resource arrays coinx_sizes, coinx_usd and
 * coinx_coins; card payment is not available, so a tapped package is refused.
 */
public class StripeActivity extends AppCompatActivity {

    private Tracker gaTracker;
    /**
     * The name is fixed because this screen reads no "screenname" extra.
     */
    private String screenName = "home/coinstore/visa";

    ListView listCoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString("Visa / Master");
        // The span covers the whole title, from 0 to its length.
        s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        String[] sizes = getResources().getStringArray(R.array.coinx_sizes);
        String[] usd = getResources().getStringArray(R.array.coinx_usd);
        int[] coins = getResources().getIntArray(R.array.coinx_coins);
        ArrayList<DataCoinX> packages = new ArrayList<>();
        // sizes sets the count, so usd and coins need at least as many entries and any extra
        // entries are ignored. For example, six sizes and five usd entries throw at index 5.
        for (int i = 0; i < sizes.length; i++)
            packages.add(new DataCoinX(sizes[i], usd[i], coins[i]));

        listCoin = (ListView) findViewById(R.id.listcoin);
        listCoin.setAdapter(new AdapterCoinX(this, R.layout.adapter_coinx, packages));
        listCoin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null action with both flags false gives a plain, cancellable OK message.
                LazyCode.showAlertSimple(StripeActivity.this, "Card payment is not available.\nPlease choose other payments.", null, false, false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above, handled like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
