/*
 * Shows rows that each pair a coin picture, chosen by the entry's size code, with a dollar amount
 * and a coin count. No Context field is kept: inflation, image loading and fonts all use
 * parent.getContext(), so the list's own context has to be an Activity. Rows reuse a holder stored
 * as the view's tag, and refreshData replaces the list that getCount and getView read before
 * redrawing.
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
import com.norvizo.whitemerakcomic.data.DataCoinX;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AdapterCoinX extends ArrayAdapter<DataCoinX> {
    int layoutResourceId;
    ArrayList<DataCoinX> data;
    int  minHeight=0,minWidth=0;
    public String language;
    public AdapterCoinX(Context context, int layoutResourceId,
                        ArrayList<DataCoinX> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        // Fetched once at construction; later changes to the stored setting do not reach this
        // adapter instance.
        language    = SaveData.getInstance(context).get("language");
    }
    public void setMinHeight(int height){
        minHeight = height;
    }
    public void setMinWidth(int width){
        minWidth = width;
    }
    public void refreshData(ArrayList<DataCoinX> data){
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
        coinX holder;
        if (row == null) {
            // Casting the parent's context means the list must sit in an Activity for inflation to
            // work.
            LayoutInflater inflater = ((Activity) parent.getContext()).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight !=0) {
                row.setMinimumHeight(minHeight);
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth !=0) row.setMinimumWidth(minWidth);
            holder = new coinX();

            holder.imgCoin = (ImageView) row.findViewById(R.id.imgcoin);
            holder.tvDollar = (TextViewPlus) row.findViewById(R.id.tvdollar);
            holder.tvCoin = (TextViewPlus) row.findViewById(R.id.tvcoin);

            row.setTag(holder);
        } else {
            holder = (coinX) row.getTag();
        }
        final DataCoinX coin = data.get(position);
        // The size code selects one of six drawables, "xs" through "xxl", which Picasso loads into
        // the image view asynchronously; a code outside these six loads nothing.
        switch(coin.getSize()){
            case "xs":
                Picasso.with(parent.getContext()).load(R.drawable.coinx_xs).into(holder.imgCoin);
                break;
            case "s":
                Picasso.with(parent.getContext()).load(R.drawable.coinx_s).into(holder.imgCoin);
                break;
            case "m":
                Picasso.with(parent.getContext()).load(R.drawable.coinx_m).into(holder.imgCoin);
                break;
            case "l":
                Picasso.with(parent.getContext()).load(R.drawable.coinx_l).into(holder.imgCoin);
                break;
            case "xl":
                Picasso.with(parent.getContext()).load(R.drawable.coinx_xl).into(holder.imgCoin);
                break;
            case "xxl":
                Picasso.with(parent.getContext()).load(R.drawable.coinx_xxl).into(holder.imgCoin);
                break;
        }
        // Fonts are applied on every bind, not just when the row is created: diamante for the
        // price and limerick for the count.
        holder.tvDollar.setCustomFont(parent.getContext(),"fonts/diamante.ttf");
        // The value from getUsd is appended to "$" without formatting.
        holder.tvDollar.setText("$" + coin.getUsd());
        holder.tvCoin.setCustomFont(parent.getContext(), "fonts/limerick.ttf");
        // The US number format groups thousands with commas whatever the device locale, so 12500
        // coins shows as "12,500".
        holder.tvCoin.setText(NumberFormat.getNumberInstance(Locale.US).format(coin.getCoins()));

        return row;
    }
    static class coinX{
        ImageView imgCoin;
        TextViewPlus tvDollar;
        TextViewPlus tvCoin;
    }
}
