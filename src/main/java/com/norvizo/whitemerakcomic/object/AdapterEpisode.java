/*
 * Binds a list of DataEpisode entries to list rows that show a cover image, a title or episode
 * label, and a coin price with optional discount, original-price and subscription states. Callers
 * build it with an Activity context and a row layout, may set a minimum row size before rows are
 * inflated, and swap lists through refreshData, whose list both getCount and getView read. getView
 * reuses rows through the EpisodeHolder kept in each row's tag. On every bind it reads the
 * language, discount and subscribe values from SaveData, so changes there show on the next redraw.
 * A non-empty subscribe value blanks both price labels of a paid episode and swaps the coin icon
 * for the subscription image.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.util.ArrayList;

public class AdapterEpisode extends ArrayAdapter<DataEpisode>{
	
	Context context;
    int layoutResourceId;
    ArrayList<DataEpisode> data = new ArrayList<DataEpisode>();
    /**
     * Zero means no size is forced. Both values only affect rows inflated after they are set,
     * because recycled rows keep the size they were given.
     */
    int minHeight = 0;
    int minWidth = 0;
    
    public AdapterEpisode(Context context, int layoutResourceId, ArrayList<DataEpisode> data) {
        super(context, layoutResourceId, data);
        
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }
    

    public void setMinHeight(int height) {
    	this.minHeight = height;
    }
    
    public void setMinWidth(int width) {
    	this.minWidth = width;
    }

	/**
	 * Replaces the reference rather than the contents. The list handed to super stays the
	 * ArrayAdapter's own, so only getCount and getView see the new list.
	 */
	public void refreshData(ArrayList<DataEpisode> data){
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
        final EpisodeHolder holder;
        
        if (row == null) {
            // The cast requires context to be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight != 0)
            {
            	row.setMinimumHeight(minHeight);
            	// Writing the layout params height fixes the row at minHeight instead of only
            	// setting a floor. This relies on inflate with a parent giving the row layout
            	// params.
            	row.getLayoutParams().height = minHeight;
            }
            
            if(minWidth != 0)
            {
            	row.setMinimumWidth(minWidth);
            }

            holder = new EpisodeHolder();
            holder.cover = (ImageView) row.findViewById(R.id.imgepisodecover);
            
            holder.epNumber = (TextViewPlus) row.findViewById(R.id.epnumber);
            holder.coinCost = (TextViewPlus) row.findViewById(R.id.coincost);
            holder.tvDiscount = (TextViewPlus) row.findViewById(R.id.tvdiscount);
            holder.llDiscount = (LinearLayout) row.findViewById(R.id.lldiscount);
            holder.coinCostOri = (TextViewStrikeThru) row.findViewById(R.id.coincostori);
            holder.imgCoin = (ImageView) row.findViewById(R.id.imgCoin);
            row.setTag(holder);
        } else {
            holder = (EpisodeHolder) row.getTag();
        }
     
        DataEpisode mdata = data.get(position);
        
        // The cover path joins the s3_link string resource, the English series name lowercased
        // with all whitespace removed, the episode number and cover.jpg. For example, series "Dark
        // Sky" episode 3 gives <s3_link>darksky/3/cover.jpg.
        String uri = context.getResources().getString(R.string.s3_link)+mdata.getSerieseng().toLowerCase().replaceAll("\\s+","")+"/"+mdata.getNumber()+"/"+"cover.jpg";
        
        Picasso.with(context)
        .load(uri)
        .placeholder(R.drawable.loadingpicture)
        .into(holder.cover);
        
        // A title of "-" means the episode has no title, so the label falls back to a fixed prefix
        // plus the number. A price of 0 or less shows the free label, and a non-numeric price
        // makes Integer.parseInt throw NumberFormatException.
        if(SaveData.getInstance(context).get("language").matches("myanmar"))
        {
        	holder.epNumber.setCustomFont(context, "fonts/winsittway.ttf");
        	if(!mdata.getTitleeng().matches("-")) holder.epNumber.setText(mdata.getTitlemm()); else holder.epNumber.setText(" pOf "+mdata.getNumber());
        	holder.coinCost.setCustomFont(context, "fonts/winsittway.ttf");
        	holder.coinCostOri.setCustomFont(context, "fonts/winsittway.ttf");
        	if(Integer.parseInt(mdata.getPrice()) > 0) holder.coinCost.setText(mdata.getPrice()); else holder.coinCost.setText("tcrJh");
        }else
        {
        	if(!mdata.getTitleeng().matches("-")) holder.epNumber.setText(mdata.getTitleeng()); else holder.epNumber.setText(" Ep "+mdata.getNumber());
        	if(Integer.parseInt(mdata.getPrice()) > 0) holder.coinCost.setText(mdata.getPrice()); else holder.coinCost.setText("free");
        }
        
        // The discount applies only to a paid episode whose stored discount is neither empty nor
        // "0". In that case the coin text is overwritten with LazyCode.percentCalcule of the price
        // and that value.
        if(!SaveData.getInstance(context).get("discount").matches("") && !SaveData.getInstance(context).get("discount").matches("0") && Integer.parseInt(mdata.getPrice()) > 0)
        {
        	holder.llDiscount.setVisibility(View.VISIBLE);
        	holder.tvDiscount.setText(SaveData.getInstance(context).get("discount")+" %");
        	Integer d = LazyCode.percentCalcule(Integer.parseInt(mdata.getPrice()), Integer.parseInt(SaveData.getInstance(context).get("discount")));
        	holder.coinCost.setText(d.toString());
        }else holder.llDiscount.setVisibility(View.GONE);
        
        // The struck-through original price shows only when the price is positive and below
        // getPriceOri, and the appended space separates the two labels. Both branches set
        // visibility so a recycled row drops its earlier state.
        if(Integer.parseInt(mdata.getPrice()) > 0 && Integer.parseInt(mdata.getPrice()) < Integer.parseInt(mdata.getPriceOri())) { holder.coinCostOri.setVisibility(View.VISIBLE); holder.coinCost.append(" "); holder.coinCostOri.setText(mdata.getPriceOri());} else holder.coinCostOri.setVisibility(View.GONE);
        
        //Subcribe
        
        if(!SaveData.getInstance(context).get("subcribe").matches("") && Integer.parseInt(mdata.getPrice()) > 0) { holder.coinCostOri.setText(""); holder.coinCost.setText(""); holder.imgCoin.setImageResource(R.drawable.imgsubcribe);}
        
        return row;
	}
	

    /**
     * Holds each row's child views, looked up once at inflation, so a rebind skips findViewById.
     * It is stored in the row's tag and read back from there.
     */
    static class EpisodeHolder {
    	ImageView cover;
        TextViewPlus epNumber;
        TextViewPlus coinCost;
        TextViewPlus tvDiscount;
        LinearLayout llDiscount;
        TextViewStrikeThru coinCostOri;
        ImageView imgCoin;
	}
}
