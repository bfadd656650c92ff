/*
 * Reads plan prices and lengths from two parallel resource arrays, builds a DataSubInit and a
 * label for each, and lists the labels. plans and labels are filled in the same order, so a tapped
 * row's position picks its plan. A tap opens TelenorActivity with the screen name and the chosen
 * plan. A screen view is sent on every resume.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataSubInit;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;

import java.util.ArrayList;

/**
 * Subscription plans, from the resource arrays sub_amounts (MMK) and sub_months. A tapped plan
 * is paid through TelenorActivity.
 */
public class SubcriptionActivity extends AppCompatActivity {

    private Tracker gaTracker;
    // TelenorActivity reads "subdata" only when the screen name contains "subscription".
    private String screenName = "home/subscription/";

    ListView listSub;
    /**
     * Index i matches list row i, which is the only link between a tapped row and its plan.
     */
    ArrayList<DataSubInit> plans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcription);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString("Subscription");
        s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        int[] amounts = getResources().getIntArray(R.array.sub_amounts);
        int[] months = getResources().getIntArray(R.array.sub_months);
        ArrayList<String> labels = new ArrayList<>();
        // amounts sets the count, so months must have at least as many entries, and any extra
        // months are ignored.
        for (int i = 0; i < amounts.length; i++) {
            plans.add(new DataSubInit(amounts[i], months[i]));
            // For example, months 1 and amount 3000 give "1 Month - 3000 MMK", and months 3 and
            // amount 8000 give "3 Months - 8000 MMK".
            labels.add(months[i] + (months[i] == 1 ? " Month - " : " Months - ") + amounts[i] + " MMK");
        }

        listSub = (ListView) findViewById(R.id.listsub);
        // Each row is a single text line from labels.
        listSub.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listSub.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SubcriptionActivity.this, TelenorActivity.class);
                intent.putExtra("screenname", screenName);
                // DataSubInit is Serializable, which lets it travel as an intent extra.
                intent.putExtra("subdata", plans.get(position));
                // startActivity asks for no result, and this list stays below the payment screen.
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
