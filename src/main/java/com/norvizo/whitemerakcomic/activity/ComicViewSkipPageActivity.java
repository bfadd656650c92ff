/*
 * Shows a horizontal strip of numbered page cells, one per page given in the "pages" extra. Each
 * cell is backed by an empty DataComic, so only the number of entries matters; the cells are
 * labelled 1 to n.
 */
package com.norvizo.whitemerakcomic.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataComic;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.ArrayList;

public class ComicViewSkipPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_view_skip_page);

        ArrayList<DataComic> arraydata = new ArrayList<>();

        // Without the extra the count is 0, and the strip is empty.
        int totalpages = getIntent().getIntExtra("pages", 0);

        for (int i = 0; i < totalpages; i++)
        {
            arraydata.add(new DataComic());
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycComicPages);
        AdapterSkipPages adapter = new AdapterSkipPages(arraydata);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * This is an inner class, so it can reach the activity. It reads only the size of the list it
     * was given.
     */
    public class AdapterSkipPages extends RecyclerView.Adapter<AdapterSkipPages.MyViewHolder> {

        private ArrayList<DataComic> datas;

        public AdapterSkipPages(ArrayList<DataComic> datas) {
            this.datas = datas;
        }

        @Override
        public ComicViewSkipPageActivity.AdapterSkipPages.MyViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comic_skip_page, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // Positions start at 0 and labels at 1, so position 0 shows "1".
            holder.tvPageNumber.setText(String.valueOf(position + 1));

            holder.tvPageNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public ImageView imgCover;
            public TextViewPlus tvPageNumber;

            /**
             * The cover and number views are looked up once for each inflated cell and reused when
             * the cell is bound again.
             */
            public MyViewHolder(View v) {
                super(v);
                imgCover = (ImageView) v.findViewById(R.id.imgcover);
                tvPageNumber = (TextViewPlus) v.findViewById(R.id.tvpagenumber);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //gc
        Runtime.getRuntime().gc();
    }
}
