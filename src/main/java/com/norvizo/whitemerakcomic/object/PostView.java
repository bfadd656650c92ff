/*
 * A horizontal pager of post images that updates a row of page indicators and opens the voting
 * screen when the user swipes past the last page. init sets the adapter and installs the page
 * listener. refresh swaps in new data and indicator views with a fresh adapter. The listener's
 * callbacks work through a drag flag: the scroll-state callback sets it when a drag starts on the
 * last page, and the scroll callback launches voting when it next sees the last index.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.PostVotingActivity;
import com.norvizo.whitemerakcomic.lib.TouchImageView;

import java.util.ArrayList;

public class PostView extends ViewPager{

    public PostView(Context context) {
        super(context);
    }

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This instance's adapter; each init or refresh replaces it.
     */
    private AdapterPostView adapterPostView;
    private ArrayList<String> datas = new ArrayList<>();

    private static int bannerCount;
    int currentPos = 0;
    ArrayList<ImageView> indicators = new ArrayList<>();
    /**
     * This is set the first time the voting screen opens and is never reset in this class, so the
     * screen opens at most once unless a caller clears it.
     */
    public boolean postVoteAppeared = false;

    public void init(Context context,ArrayList<String> inputdata, final String postId)
    {
        datas = inputdata;

        adapterPostView = new AdapterPostView(context, datas);

        setAdapter(adapterPostView);

        addOnPageChangeListener(new OnPageChangeListener() {

            // set when the user starts dragging while already on the last page
            boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                int lastIndex = adapterPostView.getCount() - 1;
                // Example with three pages: lastIndex is 2. A drag that starts on page 2 sets the
                // flag, and the next callback that reports position 2 launches voting. The flag is
                // cleared first, so one drag triggers at most one launch.
                if(lastPageChange && position == lastIndex){

                    lastPageChange = false;

                    if(!postVoteAppeared){
                        postVoteAppeared = true;
                        Intent openPostVoting = new Intent(getContext(), PostVotingActivity.class);
                        openPostVoting.putExtra("postid",postId);
                        getContext().startActivity(openPostVoting);
                        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);

                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPos = position;
                // Only refresh supplies indicators. All of them are switched off, then the
                // selected one is switched on, so the list needs at least as many entries as there
                // are pages.
                if(indicators.size() > 0){
                    for (int x = 0;x<indicators.size();x++) {
                        indicators.get(x).setImageResource(R.drawable.indicatoroff);
                    }
                    indicators.get(position).setImageResource(R.drawable.indicatoron);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int lastIndex = adapterPostView.getCount() - 1;
                // Settling or idle clears the flag.
                if(currentPos == lastIndex && state == SCROLL_STATE_DRAGGING){
                    lastPageChange = true;
                }else{
                    lastPageChange = false;
                }
            }


        });
    }

    public void refresh(ArrayList<String> inputdata,ArrayList<ImageView> indic){
        indicators = indic;
        datas = inputdata;
        adapterPostView = null;
        adapterPostView = new AdapterPostView(getContext(),inputdata);
        this.setAdapter(adapterPostView);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A TouchImageView is asked whether it can pan by -dx, so a zoomed image scrolls before
        // the pager takes the swipe.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
