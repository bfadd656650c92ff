// Stand-in for the pwittchen swipe library's SwipeListener: the moving and finished swipe callbacks.
package com.github.pwittchen.swipe.library;

import android.view.MotionEvent;

public interface SwipeListener {
    void onSwipingLeft(MotionEvent event);

    void onSwipedLeft(MotionEvent event);

    void onSwipingRight(MotionEvent event);

    void onSwipedRight(MotionEvent event);

    void onSwipingUp(MotionEvent event);

    void onSwipedUp(MotionEvent event);

    void onSwipingDown(MotionEvent event);

    void onSwipedDown(MotionEvent event);
}
