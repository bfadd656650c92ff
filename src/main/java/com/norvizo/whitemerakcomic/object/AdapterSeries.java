/*
 * Shows a list of comic series as rows, each with a cover image loaded by URL, a title, a colored
 * background and an optional count badge. Rows are inflated once and reused through a holder
 * object stored in the row's tag. Tapping a row plays a highlight animation, opens the episode
 * screen for that series, and then clears its count. The title and badge use the Myanmar title and
 * font only when the saved "language" setting is exactly "myanmar", and the English ones
 * otherwise.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.EpisodeActivity;
import com.norvizo.whitemerakcomic.data.DataSerie;
import com.norvizo.whitemerakcomic.data.SaveData;

import java.util.ArrayList;

public class AdapterSeries extends ArrayAdapter<DataSerie> {

    Context context;
    int layoutResourceId;
    ArrayList<DataSerie> data = null;
    /**
     * Zero means no override. The two minimum sizes are applied only when getView inflates a new
     * row, so they must be set before rows are first created.
     */
    int minHeight = 0;
    int minWidth = 0;
    public String language;

    public AdapterSeries(Context context, int layoutResourceId, ArrayList<DataSerie> data)
    {
        super(context, layoutResourceId, data);

        // The language is read once here, so a later change to the saved setting is not seen by
        // this adapter.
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
    public void refreshData(ArrayList<DataSerie> data)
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
        Serie serie;

        // A reused row already carries its holder in the tag, so the findViewById lookups run only
        // once for each inflated row.
        if(row == null)
        {
            // The context must be an Activity because of this cast, and the same cast is repeated
            // when a row is clicked.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if(minHeight!=0)
            {
                row.setMinimumHeight(minHeight);
                // Setting the layout height as well as the minimum pins the row to exactly
                // minHeight instead of letting it grow.
                row.getLayoutParams().height = minHeight;
            }
            if(minWidth!=0)
            {
                row.setMinimumWidth(minWidth);
            }

            serie = new Serie();
            serie.seriePic = (ImageView)row.findViewById(R.id.imgseriecover);
            serie.serieName = (TextViewPlus)row.findViewById(R.id.tvserietitle);
            serie.imgBg = (ImageView)row.findViewById(R.id.imgbg);
            serie.wholeImg = (LinearLayout)row.findViewById(R.id.wholeImg);
            serie.selectRelative = (RelativeLayout)row.findViewById(R.id.selectRelative);
            serie.llNoti = (LinearLayout)row.findViewById(R.id.llnoti);
            serie.tvNoti = (TextViewPlus)row.findViewById(R.id.tvnoti);

            row.setTag(serie);
        }
        else
        {
            serie = (Serie)row.getTag();
        }

        // The background cycles through four colors by position, so position 5 gets index 5 % 4 =
        // 1, the second color.
        String[] rColor = new String[]{"#343046", "#07a58d", "#12698a", "#ef4723"};

        serie.imgBg.setBackgroundColor(Color.parseColor(rColor[position % rColor.length]));

        // A null entry gets only its background color, with no image, text or click handling.
        if (data.get(position) == null)
        {
            return row;
        }

        final DataSerie serieData = data.get(position);

        final Serie book = serie;

        // The cover URL is the s3_link resource plus the English title, lowercased with all
        // whitespace removed. For example, "Black Cat" gives "blackcat/cover.jpg".
        String serieImage = context.getResources().getString(R.string.s3_link) + serieData.getTitleeng().toLowerCase().replaceAll("\\s+", "") + "/cover.jpg";

        Picasso.with(this.context).load(serieImage).placeholder(R.drawable.loadingcover).into(serie.seriePic);

        // matches() needs the whole string to match, so only the exact value "myanmar" selects
        // this branch.
        if (language.matches("myanmar"))
        {
            serie.serieName.setCustomFont(context, "fonts/winsittway.ttf");
            serie.serieName.setText(serieData.getTitlemm());

            // getView must hold an integer string. A value of 1 or more shows the badge with that
            // text, and 0 or a negative value hides it.
            if (Integer.parseInt(serieData.getView())>0)
            {
                serie.llNoti.setVisibility(View.VISIBLE);
                serie.tvNoti.setCustomFont(context, "fonts/winsittway.ttf");
                serie.tvNoti.setText(serieData.getView());
            }
            else
            {
                serie.llNoti.setVisibility(View.GONE);
            }
        }
        else
        {
            serie.serieName.setCustomFont(context, "fonts/bankgothic.ttf");
            serie.serieName.setText(serieData.getTitleeng());

            if (Integer.parseInt(serieData.getView())>0)
            {
                serie.llNoti.setVisibility(View.VISIBLE);
                serie.tvNoti.setCustomFont(context, "fonts/bankgothic.ttf");
                serie.tvNoti.setText(serieData.getView());
            }
            else
            {
                serie.llNoti.setVisibility(View.GONE);
            }
        }

        // The activity starts when the animation starts, and the badge is cleared only when the
        // animation ends.
        serie.selectRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.light_left_right);
                book.wholeImg.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        Activity activity = (Activity) AdapterSeries.this.context;
                        Intent i = new Intent(getContext(), EpisodeActivity.class);
                        // putExtra only accepts this if DataSerie is Serializable or Parcelable.
                        i.putExtra("SerieData", serieData);
                        AdapterSeries.this.context.startActivity(i);
                        activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                    }

                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        book.llNoti.setVisibility(View.GONE);
                        // The count is reset on the shared data object, so any later rebind of
                        // this position hides the badge.
                        serieData.setView("0");
                    }
                });
            }
        });

        return row;
    }

    /**
     * Caches the child views of one row so a reused row skips the lookups.
     */
    static class Serie
    {
        ImageView seriePic;
        TextViewPlus serieName;
        ImageView imgBg;
        LinearLayout wholeImg;
        RelativeLayout selectRelative;
        LinearLayout llNoti;
        TextViewPlus tvNoti;
    }
}
