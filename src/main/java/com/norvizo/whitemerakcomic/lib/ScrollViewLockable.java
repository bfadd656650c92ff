/*
 * Lets touch scrolling be switched off through the scrollable flag, which starts true. When the
 * flag is false, both touch handling and touch interception return false without calling
 * ScrollView.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose touch scrolling can be switched off. Scrolling from code still works.
 */
public class ScrollViewLockable extends ScrollView {
    private boolean scrollable = true;

    public ScrollViewLockable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, the touch is reported as not handled and ScrollView never sees it, so it
        // does not scroll.
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the view never takes a gesture from its children, so they keep getting the
        // touches.
        return scrollable && super.onInterceptTouchEvent(ev);
    }
}
