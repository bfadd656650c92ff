/*
 * Lists help questions with one TextViewPlus per row. It picks the Myanmar or English question
 * text by the language stored in SaveData when the adapter is built. Rows are reused through the
 * Question holder in the row tag, and optional minimum sizes apply to newly inflated rows.
 * refreshData swaps the list that getCount and getView read.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataHelp;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class AdapterHelp extends ArrayAdapter<DataHelp>{
	
	Context context;
    int layoutResourceId;
    ArrayList<DataHelp> data = new ArrayList<DataHelp>();
    public String language;
    int minHeight = 0;
    int minWidth = 0;
    
    public AdapterHelp(Context context, int layoutResourceId, ArrayList<DataHelp> data) {
        super(context, layoutResourceId, data);
        // Read once here, so later language changes don't reach this adapter.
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

	public void refreshData(ArrayList<DataHelp> data){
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
        final Question holder;
        
        if (row == null) {
            // The cast requires an Activity context.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight != 0)
            {
            	row.setMinimumHeight(minHeight);
            	// Fixes the row at minHeight rather than only setting a floor.
            	row.getLayoutParams().height = minHeight;
            }
            
            if(minWidth != 0)
            {
            	row.setMinimumWidth(minWidth);
            }

            holder = new Question();
            
            holder.tvQuestion = (TextViewPlus) row.findViewById(R.id.tvquestion);
            
            row.setTag(holder);
        } else {
            holder = (Question) row.getTag();
        }
     
        DataHelp mdata = data.get(position);
        
        // Set on every bind in either language, so both texts use the same font file.
        holder.tvQuestion.setCustomFont(context, "fonts/zawgyi.ttf");
        
        // String.matches treats its argument as a regex; for this plain word it behaves as
        // equality, so only "myanmar" selects the Myanmar text.
        if(language.matches("myanmar"))
        {
        	holder.tvQuestion.setText(mdata.getQuesMm());
        }else
        {
        	holder.tvQuestion.setText(mdata.getQuesEng());
        }

        return row;
	}
	

    /**
     * Holds the question view found at inflation and is stored in the row's tag.
     */
    static class Question {
    	TextViewPlus tvQuestion;
	}
}
