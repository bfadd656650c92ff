/*
 * An AnimationDrawable that reports when its animation starts and when it should end: start
 * schedules onAnimationStart right away and onAnimationFinish after the sum of all frame
 * durations. Subclasses supply both callbacks.
 */
package com.norvizo.whitemerakcomic.lib;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class AnimationDrawableCustom extends AnimationDrawable {

    Handler mAnimationHandler;

    @Override
    public void start() {
        super.start();

        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one, such as the main thread.
        mAnimationHandler = new Handler();

        mAnimationHandler.post(new Runnable() {
            @Override
            public void run() {
                onAnimationStart();
            }
        });

        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAnimationFinish();
            }
        }, getTotalDuration_2());
    }

    public abstract void onAnimationFinish();

    public abstract void onAnimationStart();

    /**
     * Three frames of 100 ms each give 300 ms.
     */
    public int getTotalDuration_2() {
        int iDuration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            iDuration += getDuration(i);
        }
        return iDuration;
    }

}
