// Stand-in for the pwittchen swipe library's Swipe: tells swipes apart from the MotionEvents it is handed.
package com.github.pwittchen.swipe.library;

import android.view.MotionEvent;

public class Swipe {
    private static final int SWIPING_THRESHOLD = 20;
    private static final int SWIPED_THRESHOLD = 100;

    private SwipeListener listener;
    private float xDown, yDown;

    public void addListener(SwipeListener listener) {
        this.listener = listener;
    }

    // Past 20 px a move reports swiping; past 100 px the lift reports swiped, horizontal before
    // vertical. Returns true when a swiped callback ran.
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        float dx = event.getX() - xDown;
        float dy = event.getY() - yDown;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDown = event.getX();
                yDown = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(dx) > SWIPING_THRESHOLD) {
                    if (dx > 0) {
                        listener.onSwipingRight(event);
                    } else {
                        listener.onSwipingLeft(event);
                    }
                }
                if (Math.abs(dy) > SWIPING_THRESHOLD) {
                    if (dy > 0) {
                        listener.onSwipingDown(event);
                    } else {
                        listener.onSwipingUp(event);
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                boolean swiped = false;
                if (Math.abs(dx) > SWIPED_THRESHOLD) {
                    if (dx > 0) {
                        listener.onSwipedRight(event);
                    } else {
                        listener.onSwipedLeft(event);
                    }
                    swiped = true;
                }
                if (Math.abs(dy) > SWIPED_THRESHOLD) {
                    if (dy > 0) {
                        listener.onSwipedDown(event);
                    } else {
                        listener.onSwipedUp(event);
                    }
                    swiped = true;
                }
                return swiped;
            default:
                return false;
        }
    }
}
