/*
 * Shows items as rows of a network picture and a name in the language chosen by the stored
 * setting. The picture URL joins the database_address string resource, "/img/store/" and the
 * item's image path, and Picasso shows a loading placeholder until the image arrives. The language
 * is read once in the constructor. Rows reuse a tag holder, and refreshData swaps the list that
 * getCount and getView read.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataItemCat;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class AdapterCollectible extends ArrayAdapter<DataItemCat> {
    int layoutResourceId;
    Context context;
    public String language;
    ArrayList<DataItemCat> data;
    int minHeight=0,minWidth=0;

    public AdapterCollectible(Context context, int layoutResourceId,
                              ArrayList<DataItemCat> data) {
        super(context, layoutResourceId, data);
        // Read once here, so a language change applies only to adapters created afterwards.
        language = SaveData.getInstance(context).get("language");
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
    public void refreshData(ArrayList<DataItemCat> data){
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
        AdapterCollectible.hover holder;

        if (row == null) {
            // The Context passed to the constructor must be an Activity for this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight !=0) {
                row.setMinimumHeight(minHeight);
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth !=0) row.setMinimumWidth(minWidth);
            holder = new AdapterCollectible.hover();

            holder.itemPic = (ImageView) row.findViewById(R.id.itemPic);
            holder.itemName = (TextViewPlus) row.findViewById(R.id.itemName);

            row.setTag(holder);
        } else {
            holder = (AdapterCollectible.hover) row.getTag();
        }

        final DataItemCat item = data.get(position);

        // For an image path "a.png" this yields "<database_address>/img/store/a.png"; the path is
        // appended as given.
        String URL = context.getResources().getString(R.string.database_address) + "/img/store/" + item.getImgPath();
        Picasso.with(context).load(URL).
                placeholder(R.drawable.loadingpicture).into(holder.itemPic);
        // matches is a whole-string regular-expression test, so only exactly "myanmar" selects the
        // Myanmar name; every other value shows the English name.
        if(language.matches("myanmar")) {
            holder.itemName.setText(item.getNameMM());
        }else{
            holder.itemName.setText(item.getNameEng());
        }

        return row;
    }

    static class hover{
        ImageView itemPic;
        TextViewPlus itemName;
    }
}
