/*
 * Binds DataEpisode entries to featured rows showing a cover, a series name or episode title, a
 * feature caption, an episode label and a coin price with discount and original-price states.
 * Unlike AdapterEpisode, it reads the language once at construction into the public language
 * field, so a change of language needs a new adapter or a write to that field. The discount is
 * still read from SaveData on every bind. Rows are reused through the EpisodeHolder in each row's
 * tag, and refreshData swaps the list that getCount and getView read.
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

public class AdapterFeature extends ArrayAdapter<DataEpisode>{
	
	Context context;
    int layoutResourceId;
    ArrayList<DataEpisode> data = new ArrayList<DataEpisode>();
    /**
     * getView compares this with "myanmar" to pick texts and fonts; any other value takes the
     * English branch.
     */
    public String language;
    int minHeight = 0;
    int minWidth = 0;
    
    public AdapterFeature(Context context, int layoutResourceId, ArrayList<DataEpisode> data) {
        super(context, layoutResourceId, data);
        // Read before context is stored, so SaveData receives the constructor argument directly.
        language = SaveData.getInstance(context).get("language");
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
            // The cast requires an Activity context.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight != 0)
            {
            	row.setMinimumHeight(minHeight);
            	// Fixes the row height at minHeight, not only a floor.
            	row.getLayoutParams().height = minHeight;
            }
            
            if(minWidth != 0)
            {
            	row.setMinimumWidth(minWidth);
            }

            holder = new EpisodeHolder();
            holder.cover = (ImageView) row.findViewById(R.id.imgepisodecover);
            holder.serieName = (TextViewPlus) row.findViewById(R.id.seriename);
            holder.epNumber = (TextViewPlus) row.findViewById(R.id.epnumber);
            holder.coinCost = (TextViewPlus) row.findViewById(R.id.coincost);
            holder.tvDiscount = (TextViewPlus) row.findViewById(R.id.tvdiscount);
            holder.coinCostOri = (TextViewStrikeThru) row.findViewById(R.id.coincostori);
            holder.featureText = (TextViewPlus) row.findViewById(R.id.featuretext);
            holder.llDiscount = (LinearLayout) row.findViewById(R.id.lldiscount);
            
            row.setTag(holder);
        } else {
            holder = (EpisodeHolder) row.getTag();
        }
     
        DataEpisode mdata = data.get(position);
        
        // This cover path starts from the database_address resource plus /img/comics/, not from
        // s3_link. Series "Dark Sky" episode 3 gives
        // <database_address>/img/comics/darksky/3/cover.jpg.
        String uri = context.getResources().getString(R.string.database_address)+"/img/comics/"+mdata.getSerieseng().toLowerCase().replaceAll("\\s+","")+"/"+mdata.getNumber()+"/"+"cover.jpg";
        
        Picasso.with(context)
        .load(uri)
        .placeholder(R.drawable.loadingpicture)
        .into(holder.cover);
        
        // Each branch sets the font and text of the series, caption, episode and both price
        // fields, so a recycled row is restyled for the current language.
        if(language.matches("myanmar"))
        {
        	holder.serieName.setCustomFont(context, "fonts/winsittway.ttf");
        	holder.serieName.setText(mdata.getSeriesmm());
        	
        	holder.featureText.setCustomFont(context, "fonts/winpinya.ttf");
        	holder.featureText.setText(mdata.getFeaturetextmm());
        	
        	holder.epNumber.setCustomFont(context, "fonts/winsittway.ttf");
        	
        	// When the episode has a title other than "-", that title replaces the series name and
        	// the episode label is blanked. Otherwise the series name stays and the label shows a
        	// fixed prefix plus the number.
        	if(!mdata.getTitleeng().matches("-")) {holder.serieName.setText(mdata.getTitlemm()); holder.epNumber.setText(" ");} else holder.epNumber.setText(" pOf "+mdata.getNumber());
        	
        	// A price of 0 or less shows the free label, and a non-numeric price makes
        	// Integer.parseInt throw.
        	if(Integer.parseInt(mdata.getPrice()) > 0) holder.coinCost.setText(mdata.getPrice()); else holder.coinCost.setText("tcrJh");
        	
        	holder.coinCost.setCustomFont(context, "fonts/winsittway.ttf");
        	holder.coinCostOri.setCustomFont(context, "fonts/winsittway.ttf");
        }else
        {
        	holder.serieName.setCustomFont(context, "fonts/bankgothic.ttf");
            holder.serieName.setText(mdata.getSerieseng());
            
            holder.featureText.setCustomFont(context, "fonts/centurygothic.TTF");
            holder.featureText.setText(mdata.getFeaturetexteng());
            
            holder.epNumber.setCustomFont(context, "fonts/bankgothic.ttf");
            
            if(!mdata.getTitleeng().matches("-")) {holder.serieName.setText(mdata.getTitleeng()); holder.epNumber.setText(" ");} else holder.epNumber.setText(" Ep "+mdata.getNumber());
        	
        	if(Integer.parseInt(mdata.getPrice()) > 0) holder.coinCost.setText(mdata.getPrice()); else holder.coinCost.setText("free");
        	
        	holder.coinCost.setCustomFont(context, "fonts/bankgothic.ttf");
        	
        	holder.coinCostOri.setCustomFont(context, "fonts/bankgothic.ttf");
        }
        
        // Shown only for a paid episode whose stored discount is neither empty nor "0". tvDiscount
        // shows the raw stored value with a percent sign, and coinCost becomes
        // LazyCode.percentCalcule of the price and that value.
        if(!SaveData.getInstance(context).get("discount").matches("") && !SaveData.getInstance(context).get("discount").matches("0") && Integer.parseInt(mdata.getPrice()) > 0)
        {
        	holder.llDiscount.setVisibility(View.VISIBLE);
        	holder.tvDiscount.setText(SaveData.getInstance(context).get("discount")+" %");
        	Integer d = LazyCode.percentCalcule(Integer.parseInt(mdata.getPrice()), Integer.parseInt(SaveData.getInstance(context).get("discount")));
        	holder.coinCost.setText(d.toString());
        }else holder.llDiscount.setVisibility(View.GONE);
        
        // The original price appears struck through only when the price is positive and lower than
        // getPriceOri. Both branches set visibility so recycled rows don't keep the old state.
        if(Integer.parseInt(mdata.getPrice()) > 0 && Integer.parseInt(mdata.getPrice()) < Integer.parseInt(mdata.getPriceOri())) { holder.coinCostOri.setVisibility(View.VISIBLE); holder.coinCost.append(" "); holder.coinCostOri.setText(mdata.getPriceOri());} else holder.coinCostOri.setVisibility(View.GONE);
        
        return row;
	}
	

    /**
     * Caches each row's child views in its tag so rebinding skips the lookups.
     */
    static class EpisodeHolder {
    	ImageView cover;
        TextViewPlus serieName;
        TextViewPlus epNumber;
        TextViewPlus coinCost;
        TextViewPlus tvDiscount;
        TextViewStrikeThru coinCostOri;
        TextViewPlus featureText;
        LinearLayout llDiscount;
	}
}
