/*
 * Shows item detail rows with a picture, title, description and price. The text language comes
 * from the stored setting, read once in the constructor. The picture URL is built the same way as
 * in AdapterCollectible: database_address, "/img/store/", then the image path, loaded by Picasso
 * behind a placeholder. "myanmar" selects the Myanmar title and description, switches the price to
 * the winpinya font and appends " usyf". Any other value uses the English texts and appends "
 * MMK". Rows reuse a tag holder, and refreshData replaces the backing list.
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
import com.norvizo.whitemerakcomic.data.DataItemDetail;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class AdapterCollectibleDetail extends ArrayAdapter<DataItemDetail> {
    int layoutResourceId;
    Context context;
    public String language;
    ArrayList<DataItemDetail> data;
    int minHeight=0,minWidth=0;

    public AdapterCollectibleDetail(Context context, int layoutResourceId,
                              ArrayList<DataItemDetail> data) {
        super(context, layoutResourceId, data);
        // Fetched once, so every row of this adapter uses the same language branch.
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
    public void refreshData(ArrayList<DataItemDetail> data){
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
        AdapterCollectibleDetail.hover holder;

        if (row == null) {
            // The cast needs the constructor's Context to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight !=0) {
                row.setMinimumHeight(minHeight);
                // With both the minimum and the layout height set, the row is exactly minHeight
                // tall.
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth !=0) row.setMinimumWidth(minWidth);
            holder = new AdapterCollectibleDetail.hover();

            holder.itemPic = (ImageView) row.findViewById(R.id.item_pic);
            holder.titel = (TextViewPlus) row.findViewById(R.id.item_title);
            holder.desc = (TextViewPlus) row.findViewById(R.id.item_desc);
            holder.price = (TextViewPlus) row.findViewById(R.id.item_price);

            row.setTag(holder);
        } else {
            holder = (AdapterCollectibleDetail.hover) row.getTag();
        }

        final DataItemDetail DE = data.get(position);

        // An image path "b.jpg" yields "<database_address>/img/store/b.jpg".
        String URL = context.getResources().getString(R.string.database_address) + "/img/store/" + DE.getImgPath();
        Picasso.with(context).load(URL).
                placeholder(R.drawable.loadingpicture).into(holder.itemPic);
        // Only an exact whole-string "myanmar" takes this branch. Only this branch changes the
        // price font; the English branch keeps the font the layout gives.
        if(language.matches("myanmar")) {
            holder.titel.setText(DE.getNameMM());
            holder.desc.setText(DE.getDescMM());
            holder.price.setCustomFont(context,"fonts/winpinya.ttf");
            // A price of 1500 is shown as "1500 usyf".
            holder.price.setText(DE.getPrice()+" usyf");
        }else{
            holder.titel.setText(DE.getNameEng());
            holder.desc.setText(DE.getDescEng());
            holder.price.setText(DE.getPrice()+" MMK");
        }

        return row;
    }

    static class hover{
        ImageView itemPic;
        TextViewPlus titel,desc,price;
    }
}
