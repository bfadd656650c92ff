/*
 * Pages through a list of image URLs, with one zoomable TouchImageView per page loaded by Picasso
 * under a banner placeholder. instantiateItem creates the page view, adds it and returns it as the
 * page key. isViewFromObject matches that key by identity, and destroyItem removes it from the
 * container. The page count follows the list given to the constructor.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.lib.TouchImageView;

import java.util.ArrayList;

public class AdapterPostView extends PagerAdapter {
	private ArrayList<String> datas;
	private Context context;

	public AdapterPostView(Context context,ArrayList<String> listDisplay)
    {
    	this.context = context;
    	this.datas = listDisplay;
    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}	
	
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return this.datas.size();
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// A new view is made per page with no reuse; the ViewPager decides which pages stay alive
    	// and calls destroyItem for the rest.
    	TouchImageView imageView = new TouchImageView(container.getContext());
    	
    	Picasso.with(this.context)
        .load(datas.get(position))
        .placeholder(R.drawable.loadingbanner)
        .into(imageView);
        
    	// The view has to be added to the container before it is returned, because the pager only
    	// sees pages added here.
    	container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	
    	return imageView;

    }
}
