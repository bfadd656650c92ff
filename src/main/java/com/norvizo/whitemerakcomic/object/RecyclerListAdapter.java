/*
 * An adapter for a reorderable list of image files, where each row shows a photo and a cross that
 * deletes it. Rows are inflated with optional minimum sizes and bound by loading the file through
 * Picasso. The cross click, drag moves and dismissals each change the shared data list directly
 * and then call the matching notify method. getDatas returns that same list, so callers see the
 * current order and removals.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.helper.ItemTouchHelperAdapter;
import com.norvizo.whitemerakcomic.helper.OnStartDragListener;
import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RecyclerListAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ItemTouchHelperAdapter {

    private ArrayList<File> data = new ArrayList<>();
    private Context context;

    OnStartDragListener startListener;
    int minHeight = 0;
    int minWidth = 0;

    public RecyclerListAdapter(Context context,ArrayList<File> datas){
        this.context = context;
        this.data = datas;
    }

    /**
     * This constructor leaves context unset and data as an empty list until refreshData supplies
     * one.
     */
    public RecyclerListAdapter(OnStartDragListener listener){
        startListener = listener;
    }

    public void setMinHeight(int value){
        this.minHeight = value;
    }

    public void setMinWidth(int value){
        this.minWidth = value;
    }

    public void refreshData(ArrayList<File> newData){
        this.data = newData;
        this.notifyDataSetChanged();
    }

    public ArrayList<File> getDatas(){
        return this.data;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_photo,parent,false);
        // Zero means no minimum. A nonzero height also sets the layout height, so every row is
        // exactly that tall.
        if(minHeight != 0){
            view.setMinimumHeight(minHeight);
            view.getLayoutParams().height = minHeight;
        }

        if(minWidth != 0){
            view.setMinimumWidth(minWidth);
        }

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        int compare = 600;
        int[] outsize = LazyCode.checkFileOrientation(data.get(position),compare);

        // A null result loads the file at its own size. Otherwise the two entries are the target
        // width and height, and onlyScaleDown keeps smaller images from being enlarged.
        if(outsize == null){
            Picasso.with(holder.imgPhoto.getContext())
                    .load(data.get(position))
                    .placeholder(R.drawable.loadingcover)
                    .into(holder.imgPhoto);
        }else{
            Picasso.with(holder.imgPhoto.getContext())
                    .load(data.get(position))
                    .resize(outsize[0],outsize[1])
                    .onlyScaleDown()
                    .centerCrop()
                    .placeholder(R.drawable.loadingcover)
                    .into(holder.imgPhoto);
        }

        holder.imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at click time because earlier moves or removals may
                // have shifted this row since it was bound.
                data.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the rows in between. Moving 1 to 3 swaps (1,2) and then (2,3), so
        // the item lands at 3 and the items that were at 2 and 3 each move up one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data,i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }
}
