/*
 * Shows episodes as rows, each with a cover loaded from storage by English series name and
 * "<number>/cover", a shadow image, a delete cross and a subscription mark. Callers set sizes
 * before rows are made, replace the list with refreshData and toggle the crosses with showCross;
 * both calls redraw through notifyDataSetChanged. getView reuses rows through a tag holder. On
 * each call it sets the cross and mark visibility again and picks the shadow by position, so a
 * recycled row does not carry those over from another episode.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.util.ArrayList;

public class AdapterBookShelf extends ArrayAdapter<DataEpisode> {
    int layoutResourceId;
    Context context;
    ArrayList<DataEpisode> data;
    int minHeight=0,minWidth=0;
    /**
     * Shared by all rows: when true, getView shows the cross on every non-null episode.
     */
    Boolean deleteState = false;
    public AdapterBookShelf(Context context, int layoutResourceId,
                            ArrayList<DataEpisode> data) {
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
    public void refreshData(ArrayList<DataEpisode> data){
        this.data = data;
        this.notifyDataSetChanged();
    }
    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount() {
        return data.size();
    }
    /**
     * Redraws the visible rows so the crosses appear or disappear at once rather than on the next
     * scroll.
     */
    public void showCross(Boolean show){
        deleteState = show;
        this.notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        episode holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight !=0) {
                row.setMinimumHeight(minHeight);
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth !=0) row.setMinimumWidth(minWidth);
            holder = new episode();

            holder.cover = (ImageView) row.findViewById(R.id.imgcover);
            holder.shadow = (ImageView) row.findViewById(R.id.imgshadow);
            holder.cross = (ImageView) row.findViewById(R.id.imgcross);
            holder.imgSub = (ImageView) row.findViewById(R.id.imgsubcribe);

            row.setTag(holder);
        } else {
            holder = (episode) row.getTag();
        }

        final DataEpisode de = data.get(position);
        // A null entry clears the cover and hides the cross and mark; the shadow is still set
        // below.
        if(de==null){
            holder.cover.setImageDrawable(null);
            holder.cross.setVisibility(View.GONE);
            holder.imgSub.setVisibility(View.GONE);
        }else{
            // For an episode numbered 3, the second argument is "3/cover", read under that
            // episode's English series name.
            Bitmap bitmap = LazyCode.loadImageFromStorage(context,de.getSerieseng(),de.getNumber() + "/cover");
            // A found bitmap must be made visible again because a recycled row may have had its
            // cover hidden; a missing one hides the cover instead of showing an empty frame.
            if(bitmap!=null){
                holder.cover.setImageBitmap(bitmap);
                holder.cover.setVisibility(View.VISIBLE);
            }else{
                holder.cover.setVisibility(View.GONE);
            }
            if(deleteState){
                holder.cross.setVisibility(View.VISIBLE);
            }else{
                holder.cross.setVisibility(View.GONE);
            }
            if(de.getSubcribe()){
                holder.imgSub.setVisibility(View.VISIBLE);
            }else {
                holder.imgSub.setVisibility(View.GONE);
            }
        }
        // The shadow cycles through three drawables by position: 0, 3, 6 get imgshadow1, 1, 4, 7
        // get imgshadow2, and the rest imgshadow3; for example, position 7 gives 7 % 3 = 1, so
        // imgshadow2.
        switch((position%3)){
            case 0:
                holder.shadow.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.imgshadow1, null));
                break;
            case 1:
                holder.shadow.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.imgshadow2, null));
                break;
            default:
                holder.shadow.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.imgshadow3, null));
                break;
        }
        return row;
    }

    static class episode{
        ImageView cover;
        ImageView shadow;
        ImageView cross;
        ImageView imgSub;
    }

}
