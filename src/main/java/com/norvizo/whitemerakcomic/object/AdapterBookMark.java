/*
 * Fills a RecyclerView with bookmarked books. Each item is forced to a fixed width and shows a
 * cover loaded from storage under the series name and book number. Taps are passed to an optional
 * TaskListener with the tapped bookmark, and refreshData swaps the list and redraws it.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataBookmark;
import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.util.ArrayList;

public class AdapterBookMark extends RecyclerView.Adapter<AdapterBookMark.BookViewHolder>{
    int layoutResourceId;
    private Boolean showTag;
    private ArrayList<DataBookmark> datas;
    private Context context;
    private int itemWidth=0;
    private TaskListener taskListener;

    public AdapterBookMark(Context context, int layoutResourceId, ArrayList<DataBookmark> datas, int itemWidth,Boolean showTag,TaskListener taskListener) {
        this.datas = datas;
        this.context=context;
        this.layoutResourceId = layoutResourceId;
        this.itemWidth=itemWidth;
        this.showTag=showTag;
        this.taskListener=taskListener;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        // Every item takes the width given to the constructor; a width of 0 would give items no
        // width.
        lp.width = itemWidth;
        v.setLayoutParams(lp);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, final int position) {
        DataBookmark book=datas.get(position);
        // The path is the book number + "/cover", so book number 4 reads "4/cover" under the
        // series name; a null result falls back to the loading cover drawable.
        Bitmap cover= LazyCode.loadImageFromStorage(context,book.getSeriesEng(),book.getNumber()+"/cover");
        if (cover!=null)
            holder.imgCover.setImageBitmap(cover);
        else
            holder.imgCover.setImageResource(R.drawable.loadingcover);
        // The tag row is hidden on every bind.
        holder.llTag.setVisibility(View.GONE);

        // Without a listener no click handler is set; with one, the handler reads datas at the
        // captured position when tapped.
        if (taskListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    taskListener.onCompleted(datas.get(position));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return datas==null ? 0 : datas.size();
    }

    /**
     * Replaces the list and redraws all items, since no finer change notification is sent.
     */
    public void refreshData(ArrayList<DataBookmark> datas) {
        this.datas=datas;
        notifyDataSetChanged();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder{
        public ImageView imgCover;
        public LinearLayout llTag;
        public TextViewPlus tvTag;
        public BookViewHolder(View itemView) {
            super(itemView);
            imgCover=(ImageView)itemView.findViewById(R.id.imgcover);
            tvTag=(TextViewPlus)itemView.findViewById(R.id.tvTag);
            llTag=(LinearLayout)itemView.findViewById(R.id.llTag);
        }
    }

    /**
     * Called with the tapped bookmark whenever a listener was passed to the constructor.
     */
    public interface TaskListener {
        void onCompleted(DataBookmark databook);
    }
}
