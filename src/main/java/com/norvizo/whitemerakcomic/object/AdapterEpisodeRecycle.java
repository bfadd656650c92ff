/*
 * Feeds episode cover images to a RecyclerView. onCreateViewHolder inflates the given layout into
 * a book holder, and onBindViewHolder loads each position's cover with Picasso. Row clicks are
 * forwarded to the listener passed to setClickListener. refreshData replaces the list that
 * getItemCount and onBindViewHolder read.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;

import java.util.ArrayList;

public class AdapterEpisodeRecycle extends RecyclerView.Adapter<AdapterEpisodeRecycle.book> {

	private ArrayList<DataEpisode> datas;
    private Context context;
    int layoutResourceId;
    View.OnClickListener mClickListener;

    /**
     * The row listener reads this field at click time, so a call made after rows exist still takes
     * effect for them.
     */
    public void setClickListener(View.OnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }
    
    public class book extends RecyclerView.ViewHolder {
  	     public ImageView imgCover;
  	     public book(View view) {
  	          super(view);
  	          imgCover = (ImageView) view.findViewById(R.id.imgepisodecover);
  	     }
  	}
 
    public AdapterEpisodeRecycle(Context c, int layoutResourceId, ArrayList<DataEpisode> listDisplay) {
    	this.datas = listDisplay;
        this.context = c;
        this.layoutResourceId = layoutResourceId;
    }
 
    @Override
    public book onCreateViewHolder(ViewGroup parent, int viewType) {
    	View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
    	final book viewHolder = new book(view);

    	// The view passed on is the row itself, so a receiver that needs the position has to
    	// derive it from that view.
    	viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mClickListener.onClick(v);
			}
    	});

    	return viewHolder;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onBindViewHolder(final book holder, int position) {
        // Builds the same cover path as AdapterEpisode: the s3_link resource, the lowercased
        // series name with whitespace stripped, the episode number, then cover.jpg.
        String uri = context.getResources().getString(R.string.s3_link)+datas.get(position).getSerieseng().toLowerCase().replaceAll("\\s+","")+"/"+datas.get(position).getNumber()+"/"+"cover.jpg";
        
        Picasso.with(context)
        .load(uri)
        .into(holder.imgCover);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
    
    public void refreshData(ArrayList<DataEpisode> data){
		this.datas = data;
        this.notifyDataSetChanged();
    }
}
