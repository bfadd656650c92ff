/*
 * Shows one cover image per string in the list, reading each bitmap through
 * LazyCode.loadImageFromStorage with the entry and "cover". Rows are inflated once, optionally
 * given a fixed minimum height and width, and reuse their ImageView through a ViewHolder kept in
 * the row tag.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.util.ArrayList;

public class AdapterBookLeft extends ArrayAdapter<String> {
    Context context;
    int layoutResourceId; int minHeight=0,minWidth=0;
    ArrayList<String> data;

    public AdapterBookLeft(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    public void setMinHeight(int minHeight){
        this.minHeight=minHeight;
    }

    public void setMinWidth(int minWidth){
        this.minWidth=minWidth;
    }

    /**
     * Replaces the list and always notifies, so the view redraws with the new covers at once.
     */
    public void refreshData(ArrayList<String> images) {
        this.data = images;
        this.notifyDataSetChanged();
    }

    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // Inflating with the parent attached gives the row layout params, so the height can be
            // forced as well as the minimum.
            if (minHeight!=0){
                row.setMinimumHeight(minHeight);
                row.getLayoutParams().height=minHeight;
            }
            if (minWidth!=0)
                row.setMinimumWidth(minWidth);
            holder = new ViewHolder();
            holder.cover = (ImageView) row.findViewById(R.id.imgcover);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // A null entry clears the image so a recycled row does not keep showing the previous
        // cover.
        if (data.get(position) != null){
            // The bitmap is read from storage on the calling thread at every bind, including
            // rebinds of recycled rows.
            holder.cover.setImageBitmap( LazyCode.loadImageFromStorage(context,data.get(position),"cover"));
        }else{
            holder.cover.setImageBitmap(null);
        }
        return row;
    }

    static class ViewHolder {
        ImageView cover;
    }

}
