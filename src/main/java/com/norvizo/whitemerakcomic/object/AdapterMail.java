/*
 * Shows mail entries as rows with a title, content and date, plus a background color that marks
 * read versus unread mail. Each row's child views are found once and cached in a Mail holder in
 * the row's tag, so recycled rows only rebind texts and color. refreshData replaces the list read
 * by getCount and getView.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataMail;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class AdapterMail extends ArrayAdapter<DataMail>{
	
	Context context;
    int layoutResourceId;
    ArrayList<DataMail> data = new ArrayList<DataMail>();
    public String language;
    int minHeight = 0;
    int minWidth = 0;
    
    public AdapterMail(Context context, int layoutResourceId, ArrayList<DataMail> data) {
        super(context, layoutResourceId, data);
        language = SaveData.getInstance(context).get("language");
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }
    

    /**
     * Zero leaves the layout size as it is. A nonzero height also fixes the layout height of rows
     * inflated afterwards.
     */
    public void setMinHeight(int height) {
    	this.minHeight = height;
    }
    
    public void setMinWidth(int width) {
    	this.minWidth = width;
    }

	public void refreshData(ArrayList<DataMail> data){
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
        final Mail holder;
        
        if (row == null) {
            // The cast requires an Activity context; any other Context throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight != 0)
            {
            	row.setMinimumHeight(minHeight);
            	row.getLayoutParams().height = minHeight;
            }
            
            if(minWidth != 0)
            {
            	row.setMinimumWidth(minWidth);
            }

            holder = new Mail();
            
            holder.bg = (ImageView) row.findViewById(R.id.imgbg);
            holder.title = (TextViewPlus) row.findViewById(R.id.tvmailtitle);
            holder.date = (TextViewPlus) row.findViewById(R.id.tvmaildate);
            holder.msg = (TextViewPlus) row.findViewById(R.id.tvmailmsg);
            
            row.setTag(holder);
        } else {
            holder = (Mail) row.getTag();
        }
     
        DataMail mdata = data.get(position);
        
        // All three texts are set on every bind, so a recycled row never shows the previous mail's
        // text.
        holder.title.setText(mdata.getTitle());
        holder.msg.setText(mdata.getContent());
        holder.date.setText(mdata.getDate());
        
        // Both branches set the color, so a reused row matches the current entry: blackalmost for
        // read mail, graydark for unread.
        if(mdata.getRead())
        {
        	holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.blackalmost));
        }else
        {
        	holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.graydark));
        }

        return row;
	}
	

    /**
     * Caches the row's views, found once at inflation and kept in the row's tag.
     */
    static class Mail {
    	TextViewPlus title;
    	ImageView bg;
    	TextViewPlus msg;
    	TextViewPlus date;
	}
}
