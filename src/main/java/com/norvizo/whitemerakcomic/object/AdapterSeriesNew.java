/*
 * Feeds series covers into a RecyclerView at a fixed item width, with an optional count tag on
 * each cover. Every series is listed twice in a row, and positions map back into the list by
 * modulo. A tap on an item reports that item's series through the optional TaskListener.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataSerie;

import java.util.ArrayList;

public class AdapterSeriesNew extends RecyclerView.Adapter<AdapterSeriesNew.book> {

    private ArrayList<DataSerie> datas;
    private Context context;
    private TaskListener taskListener;
    private int itemWidth = 0;
    private Boolean showTag;
    int layoutResourceId;

    public interface TaskListener{
        public void onCompleted(DataSerie data);
    }

    public class book extends RecyclerView.ViewHolder{
        public ImageView imgCover;
        public LinearLayout llTag;
        public TextViewPlus tvTag;

        public book(View v){
            super(v);
            imgCover = (ImageView)v.findViewById(R.id.imgcover);
            tvTag = (TextViewPlus)v.findViewById(R.id.tvTag);
            llTag = (LinearLayout)v.findViewById(R.id.llTag);
        }
    }

    public AdapterSeriesNew(Context context, int layoutResourceId, ArrayList<DataSerie> data, int itemWidth, Boolean showTag, TaskListener listener) {
        this.datas = data;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.itemWidth = itemWidth;
        this.showTag = showTag;
        taskListener = listener;
    }

    @Override
    public book onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);

        // This cast assumes the parent is a RecyclerView. Every item gets the same itemWidth no
        // matter what width its layout declares.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
        layoutParams.width = itemWidth;
        v.setLayoutParams(layoutParams);

        return new AdapterSeriesNew.book(v);
    }

    @Override
    public void onBindViewHolder(final book holder, final int position){
        // Positions run up to twice the list size and are folded back into the list. With 3
        // series, position 4 binds index 1.
        final DataSerie data = datas.get(position%datas.size());

        String coverUrl = context.getResources().getString(R.string.s3_link) + data.getTitleeng().toLowerCase().replaceAll("\\s+", "") + "/cover.jpg";

        Picasso.with(context).load(coverUrl).into(holder.imgCover);

        if (Integer.parseInt(data.getView())>0 && showTag)
        {
            holder.llTag.setVisibility(View.VISIBLE);
            holder.tvTag.setText(data.getView());
            // The tag text scales with item width using integer division. For example, 370 / 18
            // gives 20, in scaled pixels.
            holder.tvTag.setTextSize(itemWidth/18);
        }
        else
        {
            holder.llTag.setVisibility(View.GONE);
        }

        // With no listener, items get no click handler at all.
        if (taskListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taskListener.onCompleted(datas.get(position%datas.size()));
                }
            });
        }
    }
    @Override
    public int getItemCount()
    {
        // A null or empty list gives 0 items, so the modulo in onBindViewHolder never divides by
        // zero.
        return datas == null ? 0 : datas.size() * 2;
    }

    public void refreshData(ArrayList<DataSerie> data)
    {
        this.datas = data;
        notifyDataSetChanged();
    }
}
