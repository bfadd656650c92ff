/*
 * Shows episodes being downloaded, each row with a cover fetched from remote storage, a title, a
 * size line, a progress bar and action and close buttons. Each row is built for one position and
 * handed once to DownloaderManager.passIndicator with its progress bar, status text and buttons.
 * The close button removes that row's entry from the backing list and redraws. refreshData also
 * replaces the list and redraws.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.lib.DownloaderManager;
import com.norvizo.whitemerakcomic.lib.LoadingProgressBar;

import java.util.ArrayList;

public class AdapterDownload extends ArrayAdapter<DataEpisode> {
    int layoutResourceId;
    Context context;
    ArrayList<DataEpisode> data;
    int minHeight=0,minWidth=0;

    public AdapterDownload(Context context, int layoutResourceId, ArrayList<DataEpisode> data) {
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
        Book holder;

        // A row stays bound to the position it was inflated for (its close button and its
        // download's progress), so a row kept for another position is not reused.
        if (row == null || ((Book) row.getTag()).position != position) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight !=0) {
                row.setMinimumHeight(minHeight);
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth !=0) row.setMinimumWidth(minWidth);
            holder = new Book();
            // The check above compares against this stored position to decide whether a recycled
            // row can be kept.
            holder.position = position;

            holder.cover = (ImageView) row.findViewById(R.id.imgcover);
            holder.title = (TextViewPlus) row.findViewById(R.id.tvtitle);
            holder.download = (TextViewPlus) row.findViewById(R.id.tvdownload);
            holder.indicator = (LoadingProgressBar) row.findViewById(R.id.progress_bar);
            holder.btnAction = (Button) row.findViewById(R.id.btnaction);
            holder.btnClose = (Button) row.findViewById(R.id.btnclose);

            row.setTag(holder);
            holder.btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This removes the index captured when the row was inflated, and later entries
                    // shift down by one. For example, closing position 1 of [A, B, C] leaves [A,
                    // C], and C's old row then fails the position check and is inflated and
                    // registered again.
                    data.remove(position);
                    notifyDataSetChanged();
                }
            });
            // Reached only for newly inflated rows, so rebinding an existing row does not register
            // its views again.
            DownloaderManager.getInstance(context).passIndicator(holder.indicator, position, holder.download, holder.btnAction,holder.btnClose);
        } else {
            holder = (Book) row.getTag();
        }
        DataEpisode episode = data.get(position);
        // The cover URL is s3_link, then the English series name lowercased with all whitespace
        // removed, then "/<number>/cover.jpg"; "Night Watch" episode 5 gives
        // "<s3_link>nightwatch/5/cover.jpg".
        String URL = context.getResources().getString(R.string.s3_link)+episode.getSerieseng().toLowerCase().replaceAll("\\s+","")+"/"+episode.getNumber()+"/cover.jpg";
        Picasso.with(context).load(URL).placeholder(R.drawable.loadingpicture).into(holder.cover);
        holder.title.setText(episode.getSerieseng()+" Ep "+episode.getNumber());
        // Each rebind writes this line again, with "---" in place of the downloaded amount and the
        // episode's size in MB.
        holder.download.setText("Downloading: ---/" + episode.getSize() + "MB");

        return row;
    }

    static class Book{
        ImageView cover;
        TextViewPlus title;
        TextViewPlus download;
        LoadingProgressBar indicator;
        Button btnAction,btnClose;
        int position;
    }

}
