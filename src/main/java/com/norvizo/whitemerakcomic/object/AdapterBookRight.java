/*
 * Shows one cover image per row, loaded from storage by LazyCode.loadImageFromStorage with the
 * list's string at that position as the first argument and "cover" as the second. getView inflates
 * a row only when no recycled view is passed in, applies any nonzero size set beforehand, and
 * keeps the ImageView in a holder stored as the row's tag, so recycled rows skip the lookup.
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

public class AdapterBookRight extends ArrayAdapter<String> {
    int layoutResourceId;
    Context context;
    ArrayList<String> data;
    /**
     * Zero means no override; the setters only affect rows inflated after the call, because
     * recycled rows keep the sizes they were given.
     */
    int minHeight=0,minWidth=0;

    public AdapterBookRight(Context context, int layoutResourceId,
                            ArrayList<String> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }
    public void setMinHeight(int height){
        minHeight = height;
    }
    public void setMinWidth(int width){
        minWidth = width;
    }
    public void refreshData(ArrayList<String> data){
        this.data = data;
        this.notifyDataSetChanged();
    }
    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        episode holder;

        if (row == null) {
            // The cast requires the Context given to the constructor to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight !=0) {
                row.setMinimumHeight(minHeight);
                // Setting the layout height as well as the minimum fixes the row at exactly
                // minHeight instead of letting it grow past it.
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth !=0) row.setMinimumWidth(minWidth);
            holder = new episode();

            holder.cover = (ImageView) row.findViewById(R.id.imgcover);

            row.setTag(holder);
        } else {
            holder = (episode) row.getTag();
        }
        // A null entry clears the image, so a recycled row does not keep another position's cover.
        if(data.get(position)!=null){
            holder.cover.setImageBitmap(LazyCode.loadImageFromStorage(context,data.get(position), "cover"));
        }else{
            holder.cover.setImageBitmap(null);
        }
        return row;
    }

    static class episode{
        ImageView cover;
    }

}
