/*
 * Supplies banner pages for a ViewPager from a list of series. For a non-null series,
 * instantiateItem inflates a page, loads the banner image and opens the episode screen on tap. A
 * null entry shows the loading banner with no tap action. The inflated view itself serves as the
 * page key, which isViewFromObject and destroyItem rely on.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.EpisodeActivity;
import com.norvizo.whitemerakcomic.data.DataSerie;

import java.util.ArrayList;

public class AdapterBanner extends PagerAdapter {

    private ArrayList<DataSerie> datas;
    private LayoutInflater inflater;
    private Context context;

    public AdapterBanner(Context context, ArrayList<DataSerie> images) {
        this.context = context;
        this.datas = images;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        View myImageLayout = inflater.inflate(R.layout.banner, view, false);
        ImageView imageView = (ImageView) myImageLayout.findViewById(R.id.imgfeature);
        if (datas.get(position)==null){
            imageView.setImageResource(R.drawable.loadingbanner);
        }else{
            // The banner URL is the database_address string + "/img/banner/" + series id + ".jpg",
            // with the loading banner shown until Picasso delivers it.
            String bannerLink= context.getResources().getString(R.string.database_address)+"/img/banner/"+ datas.get(position).getId() +".jpg";
            Picasso.with(context).load(bannerLink)
                    .placeholder(R.drawable.loadingbanner)
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context, EpisodeActivity.class);
                    // The cast picks the Parcelable overload of putExtra, so DataSerie must
                    // implement Parcelable or this throws at tap time.
                    intent.putExtra("SerieData",(Parcelable) datas.get(position));
                    context.startActivity(intent);
                }
            });
        }
        // The page must be attached to the container before it is returned, because ViewPager
        // expects instantiateItem to add it.
        view.addView(myImageLayout, 0);
        return myImageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
