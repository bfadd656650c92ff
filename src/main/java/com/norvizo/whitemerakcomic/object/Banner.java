/*
 * Turns a ViewPager into an auto-advancing banner of series pages with page indicators and slowed
 * scrolling. init must run first: it swaps in a slower scroller, installs a single placeholder
 * page, starts the timer, and hooks touch and page-change listeners. refresh then installs the
 * real pages and indicators. A Timer posts to a Handler every 3 seconds to advance one page. When
 * the first or last page is reached, the pager jumps without animation to an inner page, which
 * gives a looping effect. start and onPaused create and tear down the timer, handler and runnable
 * together.
 */
package com.norvizo.whitemerakcomic.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataSerie;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Banner extends ViewPager
{
    private ArrayList<DataSerie> datas = new ArrayList<>();
    /**
     * These are static, so every Banner instance shares them.
     */
    private static AdapterBanner adapterBanner;
    private static int bannerCount;

    private ScrollerCustomDuration mScroller = null;

    int currentPos = 0;
    ArrayList<ImageView> indicators = new ArrayList<>();

    Timer timer;
    Handler handler;
    Runnable runnable;

    public Banner(Context context)
    {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init(final Context context)
    {
        try
        {
            // Reflection replaces ViewPager's private scroller with the slower one. If any step
            // throws, the exception is swallowed and the default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(),(Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);

            // Each scroll duration the pager requests is multiplied by 7. For example, 200 ms
            // becomes 1400 ms.
            mScroller.setScrollDurationFactor(7);
        }
        catch (Exception e){}

        // A single null entry serves as the only page until refresh supplies real data.
        datas.add(null);

        adapterBanner = new AdapterBanner(context, datas);
        setAdapter(adapterBanner);

        start();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Pressing down cancels the timer and starts a new one, so the next auto-advance
                // comes 3 seconds after the touch. Returning true consumes the down event before
                // the pager's own touch handling sees it.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Restart the auto-scroll timer on touch.
                    onPaused();
                    start();
                    return true;
                }
                return false;
            }
        });

        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // The end pages act as wrap points. Reaching page 0 jumps to size-2, and reaching
                // the last page jumps to page 1, both without animation.
                if (currentPos == 0)
                {
                    setCurrentItem(datas.size()-2, false);
                }
                if (currentPos == datas.size()-1)
                {
                    setCurrentItem(1, false);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                currentPos = position;

                if (indicators.size()>0)
                {
                    for (int i=0; i<indicators.size(); i++)
                    {
                        indicators.get(i).setImageResource(R.drawable.indicatoroff);
                    }
                    // Pages 1 through n map to indicators 0 through n-1. For example, page 0 gives
                    // -1, which wraps to the last indicator, and an index past the end wraps to 0.
                    position--;

                    if (position >= indicators.size())
                    {
                        position = 0;
                    }
                    if (position < 0)
                    {
                        position = indicators.size()-1;
                    }

                    if (indicators.get(position) != null)
                    {
                        indicators.get(position).setImageResource(R.drawable.indicatoron);
                    }
                }


            }
        });
    }

    public void refresh (ArrayList<DataSerie> datas, ArrayList<ImageView> indicators)
    {
        this.indicators = indicators;
        this.datas = datas;
        // A fresh adapter is built for the new list, and paging restarts at 1, the first page
        // after the leading wrap page.
        this.adapterBanner = null;
        adapterBanner = new AdapterBanner(getContext(), datas);
        setAdapter(adapterBanner);
        setCurrentItem(1);

        // Restarting the timer resets the 3-second wait from now.
        onPaused();
        start();
    }
    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    public void start()
    {
        // The guard stops repeated start calls from stacking several timers. onPaused must null
        // all three fields before start can run again.
        if (timer == null && handler == null && runnable == null)
        {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable advances one page from the current item and wraps to 0 once it
                    // reaches datas.size(). With 5 pages, item 4 gives 5, which becomes 0.
                    bannerCount = getCurrentItem()+1;
                    if (bannerCount>=datas.size())
                    {
                        bannerCount = 0;
                    }

                    setCurrentItem(bannerCount++, true);
                }
            };

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    // The timer thread only posts here. setCurrentItem runs on the Handler's
                    // thread, which is the thread that called start.
                    handler.post(runnable);
                }
            }, 3000, 3000);
        }
    }

    public void onPaused()
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (handler != null)
        {
            // Removing callbacks drops any advance already posted but not yet run.
            handler.removeCallbacks(runnable);
            handler = null;
        }
        if (runnable != null )
        {
            runnable = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the height of its tallest child, measured without a height limit. If no
        // child has a height, the original spec is kept.
        int height = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if(h > height) height = h;
        }

        if (height != 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stretches every scroll the pager starts by a multiplier. The default of 3 is replaced by 7
     * in init.
     */
    public class ScrollerCustomDuration extends Scroller
    {

        private double mScrollFactor = 3;

        public ScrollerCustomDuration(Context context) {
            super(context);
        }

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }


        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // The product is truncated to an int. For example, 250 × 7 = 1750 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
