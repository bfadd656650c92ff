/*
 * Shows a leaderboard of posts as rows with vote count, title, artist column and profile picture,
 * reusing inflated rows through a holder in the row tag. A null entry in the list is drawn as a
 * header row with fixed labels and a dark background. The row at position 0 gets a light highlight
 * when it holds a post.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataPost;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class Adapterleader extends ArrayAdapter<DataPost> {

    Context context;
    int layoutResourceId;
    ArrayList<DataPost> data = null;
    int minHeight = 0;
    int minWidth = 0;
    /**
     * Read from saved settings at construction, but getView never uses it.
     */
    public String language;

    public Adapterleader(Context context, int layoutResourceId, ArrayList<DataPost> data)
    {
        super(context, layoutResourceId, data);

        language = SaveData.getInstance(context).get("language");

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    public void setMinHeight(int minHeight)
    {
        this.minHeight = minHeight;
    }
    public void setMinWidth(int minWidth)
    {
        this.minWidth = minWidth;
    }
    public void refreshData(ArrayList<DataPost> data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Post post;

        if(row == null)
        {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight!=0)
            {
                row.setMinimumHeight(minHeight);
                // A nonzero minHeight also fixes the layout height, and it is applied only to
                // newly inflated rows.
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth!=0)
            {
                row.setMinimumWidth(minWidth);
            }

            post = new Post();
            post.tvVote = (TextViewPlus)row.findViewById(R.id.tvvote);
            post.tvTitle = (TextViewPlus)row.findViewById(R.id.tvtitle);
            post.tvAritst = (TextViewPlus)row.findViewById(R.id.tvartist);
            post.imgArtist = (ImageView)row.findViewById(R.id.imgartist);
            post.llArtist = (LinearLayout)row.findViewById(R.id.llartist);

            row.setTag(post);
        }
        else
        {
            post = (Post)row.getTag();
        }

        final DataPost postData = data.get(position);

        // A null entry becomes the header. The image is hidden and each column gets a white label
        // in the brick font on the dark background.
        if (postData == null)
        {
            post.imgArtist.setVisibility(View.GONE);
            // The final argument is a layout weight of 0, so the artist label sizes to its text
            // instead of stretching.
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,0);
            post.tvAritst.setLayoutParams(params);

            post.llArtist.setBackgroundColor(Color.parseColor("#2c494b"));
            post.tvAritst.setTextColor(Color.WHITE);
            post.tvAritst.setText("Artist");
            post.tvAritst.setCustomFont(context, "fonts/brick.ttf");

            post.tvVote.setBackgroundColor(Color.parseColor("#2c494b"));
            post.tvVote.setTextColor(Color.WHITE);
            post.tvVote.setCustomFont(context, "fonts/brick.ttf");
            post.tvVote.setText("VOTE");

            post.tvTitle.setBackgroundColor(Color.parseColor("#2c494b"));
            post.tvTitle.setCustomFont(context, "fonts/brick.ttf");
            post.tvTitle.setTextColor(Color.WHITE);
            post.tvTitle.setText("TITLE");
        }
        else
        {
            // The artist column shows the post's code, not a name.
            post.tvAritst.setText(String.valueOf(data.get(position).getCode()));
            post.tvVote.setText(String.valueOf(data.get(position).getVote()));
            post.tvTitle.setText(data.get(position).getTitle());

            // The picture URL is the s3_profile_pic resource followed by the user id and ".jpg". A
            // placeholder shows while it loads or if it fails.
            String profile_pic = context.getString(R.string.s3_profile_pic) + data.get(position).getUserid() + ".jpg";

            Picasso.with(context).load(profile_pic).placeholder(R.drawable.profiledefault).into(post.imgArtist);

            // Only position 0 with real data gets the light background. A null at position 0 takes
            // the header branch instead.
            if (position==0)
            {
                post.tvVote.setBackgroundColor(Color.parseColor("#cedada"));
                post.tvTitle.setBackgroundColor(Color.parseColor("#cedada"));
                post.llArtist.setBackgroundColor(Color.parseColor("#cedada"));
            }
        }

        return row;
    }

    /**
     * Holds the row's child views so reused rows skip the findViewById lookups.
     */
    static class Post
    {
        TextViewPlus tvVote;
        TextViewPlus tvTitle;
        TextViewPlus tvAritst;
        ImageView imgArtist;
        LinearLayout llArtist;
    }
}
