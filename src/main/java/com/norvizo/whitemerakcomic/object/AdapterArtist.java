/*
 * Fills a list or grid with artist rows, each showing a profile picture loaded by URL and the
 * artist's name. The adapter keeps its own list, which refreshData swaps before telling the view
 * to redraw, and getView reads that list. Rows are recycled through a holder stored in the view's
 * tag, so findViewById runs only when a row is first inflated.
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
import com.norvizo.whitemerakcomic.data.DataArtist;

import java.util.ArrayList;

public class AdapterArtist extends ArrayAdapter<DataArtist> {
    Context context;
    int layoutResourceId;
    ArrayList<DataArtist> data = null;
    /**
     * Zero means no minimum, and the rows keep the size from their layout.
     */
    int minHeight = 0;
    int minWidth = 0;

    public AdapterArtist(Context context, int layoutResourceId, ArrayList<DataArtist> data) {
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

    public void refreshData(ArrayList<DataArtist> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Artist holder;

        if (row == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // The minimum sizes are applied only when a row is inflated, so rows built before a
            // setter call keep their earlier size.
            if (minHeight != 0) {
                row.setMinimumHeight(minHeight);
                // Setting the layout height as well fixes the row at that height, not just a lower
                // limit; the params exist because inflate was given the parent.
                row.getLayoutParams().height = this.minHeight;
            }
            if (minWidth != 0) {
                row.setMinimumWidth(minWidth);
            }

            holder = new Artist();
            holder.imgProfile = (ImageView) row.findViewById(R.id.imgprofile);
            holder.tvName = (TextViewPlus) row.findViewById(R.id.tvname);

            row.setTag(holder);
        } else {
            holder = (Artist) row.getTag();
        }

        DataArtist artist = data.get(position);
        // The picture URL is the configured profile base plus the artist id and ".jpg", so id 42
        // gives base + "42.jpg".
        String imageUrl = context.getString(R.string.s3_profile_pic) + data.get(position).getId() + ".jpg";
        // The placeholder shows until the download finishes, and Picasso drops an earlier load
        // into the same recycled ImageView.
        Picasso.with(context).load(imageUrl).placeholder(R.drawable.profiledefault).into(holder.imgProfile);
        holder.tvName.setText(artist.getName());
        return row;
    }

    /**
     * Holds a row's looked-up views so recycled rows can be refilled without searching the
     * hierarchy again.
     */
    static class Artist {
        ImageView imgProfile;
        TextViewPlus tvName;
    }
}
