/*
 * Shows comments, each row with the author's profile picture fetched by user id, the author's
 * name, the message and a date string. The picture URL is the s3_profile_pic string resource
 * followed directly by the user id and ".jpg", loaded by Picasso with a default profile
 * placeholder. refreshData replaces the list that getCount and getView read, then redraws.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataComment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class AdapterComment extends ArrayAdapter<DataComment> {
    int layoutResourceId;
    Context context;
    ArrayList<DataComment> data;
    int minHeight=0,minWidth=0;

    public AdapterComment(Context context, int layoutResourceId, ArrayList<DataComment> data) {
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
    public void refreshData(ArrayList<DataComment> data){
        this.data = data;
        this.notifyDataSetChanged();
    }

    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);
        if(minHeight !=0) {
            row.setMinimumHeight(minHeight);
            row.getLayoutParams().height = minHeight;
        }
        if(minWidth !=0) row.setMinimumWidth(minWidth);
        Content holder = new Content();
        holder.imgProfile = (CircleImageView) row.findViewById(R.id.imgprofile);
        holder.tvName = (TextViewPlus) row.findViewById(R.id.tvname);
        holder.tvMsg = (TextViewPlus) row.findViewById(R.id.tvmsg);
        holder.tvDate = (TextViewPlus) row.findViewById(R.id.tvdate);
        row.setTag(holder);
        // For a null entry, the freshly inflated row is returned with whatever its layout shows,
        // since nothing is bound.
        if(data.get(position)!=null){

            // No separator is inserted, so user id 42 gives "<s3_profile_pic>42.jpg"; any slash
            // has to be part of the resource string.
            String URL = context.getString(R.string.s3_profile_pic) + data.get(position).getUserid() +".jpg";
            Picasso.with(context).load(URL).placeholder(R.drawable.profiledefault).into(holder.imgProfile);
            // The name is encoded to Windows-1252 bytes and those bytes are decoded as UTF-8. A
            // name whose UTF-8 bytes had been read as Windows-1252 text comes back as the intended
            // characters, while characters Windows-1252 cannot encode become '?' first. The
            // message and date get no such step.
            holder.tvName.setText(new String(data.get(position).getName().getBytes(Charset.forName("Windows-1252")), Charset.forName("UTF-8")));
            holder.tvMsg.setText(data.get(position).getMessage());
            holder.tvDate.setText(data.get(position).getDate());
        }
        return row;
    }

    static class Content{
        CircleImageView imgProfile;
        TextViewPlus tvName,tvMsg,tvDate;
    }

}
