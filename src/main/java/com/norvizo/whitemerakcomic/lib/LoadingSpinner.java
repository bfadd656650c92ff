package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Image that spins while something loads. start() shows it and destory() stops and hides it;
 * both may be called any number of times, in any order.
 */
public class LoadingSpinner extends ImageView {

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setVisibility(View.VISIBLE);
        if (getAnimation() != null)
            return;
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void destory() {
        clearAnimation();
        setVisibility(View.INVISIBLE);
    }
}
